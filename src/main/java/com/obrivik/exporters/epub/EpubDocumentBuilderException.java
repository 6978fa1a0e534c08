package com.obrivik.exporters.epub;

/**
 * Unchecked wrapper for an IOException or EpubException raised while the document builder writes
 * a part of the book.
 */
public class EpubDocumentBuilderException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EpubDocumentBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
