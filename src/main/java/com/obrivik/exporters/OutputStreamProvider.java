package com.obrivik.exporters;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides an OutputStream for a text exporter.
 */
public interface OutputStreamProvider {

	/**
	 * Gets the stream to use for the text export.
	 *
	 * @return The stream.
	 * @throws IOException if an error occurs when the stream is instantiated.
	 */
	public OutputStream getStream() throws IOException;
}
