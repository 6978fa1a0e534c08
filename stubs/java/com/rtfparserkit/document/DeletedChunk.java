/*
 * Stand-in: part of a small RTF document model that the published rtfparserkit does not contain.
 * Built by com.rtfparserkit.parser.builder.DocumentBuilder from the events of the published
 * rtfparserkit parser; it holds only what com.obrivik.importers.RichTextImporter reads.
 */
package com.rtfparserkit.document;

import java.util.Date;

/**
 * Text deleted while changes were tracked (\deleted).
 */
public class DeletedChunk extends Chunk {

	private final Author fAuthor;
	private final Date fDate;

	public DeletedChunk(CharacterStyle style, Author author, Date date) {
		super(style);
		fAuthor = author;
		fDate = date;
	}

	public Author getAuthor() {
		return fAuthor;
	}

	public Date getDate() {
		return fDate;
	}
}
