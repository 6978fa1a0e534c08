package com.obrivik.textengine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version information of the library, read from "version.properties".
 */
public class LibraryVersion {

    private int fMajor = 0;
    private int fMinor = 0;
    private int fMicro = 0;
    private String fPreRelease = null;
    private String fRevision = null;

    private String fString;

    /**
     * @param clazz the class to which the "version.properties" file 
     *              is relative.
     */
    public LibraryVersion(Class<?> clazz) {
        Properties props = new Properties();
        InputStream is = clazz.getResourceAsStream("version.properties"); //$NON-NLS-1$
        // A missing resource leaves the properties empty, so the version becomes "0.0.0".
        if (is != null) {
            try {
                // The stream is closed whether or not loading succeeded. Failures here are only
                // printed.
                props.load(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // A missing key yields "0". A non-numeric value is printed and the field keeps 0; the
            // same holds for minor and micro.
            fMajor = Integer.valueOf(props.getProperty("version.major", "0")); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            fMinor = Integer.valueOf(props.getProperty("version.minor", "0")); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            fMicro = Integer.valueOf(props.getProperty("version.micro", "0")); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        fPreRelease = props.getProperty("version.pre.release"); //$NON-NLS-1$
        fRevision = props.getProperty("version.revision"); //$NON-NLS-1$

        // recreate complete version string
        fString = Integer.toString(fMajor) + '.' + fMinor + '.' + fMicro;
        // Example: major 2, minor 9, micro 5, pre-release "8" and revision "92756" give
        // "2.9.5_8.92756". Empty strings add nothing.
        if (fPreRelease != null && fPreRelease.length() > 0) {
            fString = fString + '_' + fPreRelease;
        }
        if (fRevision != null && fRevision.length() > 0) {
            fString = fString + '.' + fRevision;
        }
    }

    /**
     * @return the major part of the version as int
     */
    public int getMajor() {
        return fMajor;
    }
    /**
     * @return the minor part of the version as int
     */
    public int getMinor() {
        return fMinor;
    }

    /**
     * @return the micro part of the version as int
     */
    public int getMicro() {
        return fMicro;
    }

    /**
     * The pre/release part (if any) of the version.
     * @return part of the version or <code>null</code>
     */
    public String getPreRelease() {
        return fPreRelease;
    }

    /**
     * @return the complete version string (e.g.
     *         <code>2.9.5_8.92756</code>)
     */
    public String getString() {
        return fString;
    }
}
