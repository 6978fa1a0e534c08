/*
 * Enum of three operating systems, each holding a fixed lowercase name that getFileName returns.
 */
package com.obrivik.update;

public enum OsType
{
    WINDOWS("windows"),
    MAC_OS_X("macosx"),
    LINUX("linux");

    private String fFileName;

    private OsType(String fileName)
    {
        fFileName = fileName;
    }

    public String getFileName()
    {
        return fFileName;
    }
}
