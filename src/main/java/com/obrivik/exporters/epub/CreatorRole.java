package com.obrivik.exporters.epub;

/**
 * Role of a contributor, written as its MARC relator code.
 */
public enum CreatorRole
{
	AUTHOR("aut"),
	EDITOR("edt"),
	ILLUSTRATOR("ill");

	private String fCode;

	private CreatorRole(String aCode)
	{
		fCode = aCode;
	}

	public String getCode()
	{
		return fCode;
	}
}
