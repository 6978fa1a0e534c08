package com.obrivik.exporters;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Provider implementation that gets an {@link FileOutputStream} from a file specified via setter method.
 * close() must be invoked after stream is not used anymore. 
 *
 */
public class FileOutputStreamProvider implements OutputStreamProvider, Closeable {

	public FileOutputStreamProvider() {
	}
	
	public FileOutputStreamProvider(File file) {
		setFile(file);
	}

	/**
	 * Opens and truncates the file right away. On FileNotFoundException the error is logged,
	 * fStream is cleared and getStream() throws until setFile() succeeds.
	 */
	public void setFile(File file) {
		fFile = file;
		fOpenError = null;
		try {
			fStream = new FileOutputStream(fFile);
		} catch (FileNotFoundException e) {
			Logger.getLogger(FileOutputStreamProvider.class).error("Failed to create FileOutputStream", e);
			fStream = null;
			fOpenError = e;
		}
		
	}

	public File getFile() {
		return fFile;
	}
	
	@Override
	public FileOutputStream getStream() throws IOException {
		if (fOpenError != null) {
			throw new IOException("Failed to create FileOutputStream", fOpenError);
		}
		return fStream;
	}

	/**
	 * Closes the contained stream. After close(), getStream() returns null until setFile() is called again.
	 */
	@Override
	public void close() throws IOException {
		if (fStream != null) {
			fStream.close();
			// Clearing the field makes a repeated close() do nothing.
			fStream = null;
		}
	}

	private File fFile;
	private FileOutputStream fStream;
	private FileNotFoundException fOpenError;
}
