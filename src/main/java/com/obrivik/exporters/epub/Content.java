package com.obrivik.exporters.epub;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One file of the book: its media type and its bytes. The type may be null for files that are not
 * listed in the manifest (mimetype, container.xml).
 */
public abstract class Content {

	private String fType;

	protected Content(String type) {
		fType = type;
	}

	public String getType() {
		return fType;
	}

	/**
	 * Writes the bytes to the stream and leaves it open (it is the archive's stream).
	 */
	public abstract void write(OutputStream outputStream) throws IOException;
}
