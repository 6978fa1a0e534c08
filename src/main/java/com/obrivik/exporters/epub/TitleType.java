/*
 * Title kinds, each carrying the lowercase code string that getCode returns.
 */
package com.obrivik.exporters.epub;

public enum TitleType
{
	MAIN("main"),
	SUBTITLE("subtitle"),
	SHORT("short"),
	COLLECTION("collection"),
	EDITION("edition"),
	EXPANDED("expanded");

	private String fCode;

	private TitleType(String aCode)
	{
		fCode = aCode;
	}

	public String getCode()
	{
		return fCode;
	}
}
