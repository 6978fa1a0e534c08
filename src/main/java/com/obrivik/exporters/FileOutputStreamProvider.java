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
	 * Opens and truncates the file right away. On FileNotFoundException the error is only logged
	 * and fStream keeps its previous value, which is null for a new provider.
	 */
	public void setFile(File file) {
		fFile = file;
		try {
			fStream = new FileOutputStream(fFile);
		} catch (FileNotFoundException e) {
			Logger.getLogger(FileOutputStreamProvider.class).error("Failed to create FileOutputStream", e);
		}
		
	}

	public File getFile() {
		return fFile;
	}
	
	@Override
	public FileOutputStream getStream() throws IOException {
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
}
