/*
 * Stand-in: part of a small RTF document model that the published rtfparserkit does not contain.
 * Built by com.rtfparserkit.parser.builder.DocumentBuilder from the events of the published
 * rtfparserkit parser; it holds only what com.obrivik.importers.RichTextImporter reads.
 */
package com.rtfparserkit.document;

import java.util.Date;

/**
 * A comment (\chatn with its \annotation group); its paragraphs are joined by newlines.
 */
public class Annotation implements Element {

	private final String fAuthor;
	private final String fText;
	private final Date fDate;

	public Annotation(String author, String text, Date date) {
		fAuthor = author;
		fText = text;
		fDate = date;
	}

	public String getAuthor() {
		return fAuthor;
	}

	public String getText() {
		return fText;
	}

	public Date getDate() {
		return fDate;
	}
}
