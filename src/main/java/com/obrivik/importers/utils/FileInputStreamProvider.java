/*
 * Opens a new FileInputStream on the stored file for each getStream call, so each caller reads
 * from the start and must close its own stream.
 */
package com.obrivik.importers.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileInputStreamProvider implements InputStreamProvider
{
	private final File fFile;
	

	
	public FileInputStreamProvider(File file)
	{
		fFile = file;
	}

	
	@Override
	public InputStream getStream() throws IOException
	{
		return new FileInputStream(fFile);
	}
	
	public final File getFile()
	{
		return fFile;
	}
}
