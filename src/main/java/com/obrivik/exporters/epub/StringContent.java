/*
 * Holds a string as EPUB content with a given media type and writes it to a stream as UTF-8 bytes.
 */
package com.obrivik.exporters.epub;

import java.io.IOException;
import java.io.OutputStream;

public class StringContent extends Content
{
	private String fContent;

	public StringContent(String aContent, String aMediaType)
	{
		super(aMediaType);
		fContent = aContent;
	}

	public String getContent()
	{
		return fContent;
	}

	@Override
	public void write(OutputStream aOutputStream) throws IOException
	{
		aOutputStream.write(fContent.toString().getBytes("UTF-8"));
	}
}
