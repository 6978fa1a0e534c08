/*
 * Serves the same byte range as a new ByteArrayInputStream on each getStream call, so every reader
 * starts at offset; the array is shared, not copied.
 */
package com.obrivik.importers.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayInputStreamProvider implements InputStreamProvider
{
	private final byte[] fBuffer;
	private final int fOffset;
	private final int fLength;
	
	
	public ByteArrayInputStreamProvider(byte[] buffer)
	{
		// Covers the whole array, from 0 to its length.
		this(buffer, 0, buffer.length);
	}
	
	public ByteArrayInputStreamProvider(byte[] buffer, int offset, int length)
	{
		fBuffer = buffer;
		fOffset = offset;
		fLength = length;
	}
	
	public InputStream getStream() throws IOException
	{
		return new ByteArrayInputStream(fBuffer, fOffset, fLength);
	}
}
