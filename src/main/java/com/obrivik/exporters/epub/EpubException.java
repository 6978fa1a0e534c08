package com.obrivik.exporters.epub;

/**
 * A book that cannot be written as EPUB (no or several main titles, an unusable cover image, a
 * malformed resource name). Checked, and deliberately no IOException, so callers can tell the two
 * apart.
 */
public class EpubException extends Exception {

	private static final long serialVersionUID = 1L;

	public EpubException(String message) {
		super(message);
	}

	public EpubException(Throwable cause) {
		super(cause);
	}
}
