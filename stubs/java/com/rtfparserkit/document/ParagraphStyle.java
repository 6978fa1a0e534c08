/*
 * Stand-in: part of a small RTF document model that the published rtfparserkit does not contain.
 * Built by com.rtfparserkit.parser.builder.DocumentBuilder from the events of the published
 * rtfparserkit parser; it holds only what com.obrivik.importers.RichTextImporter reads.
 */
package com.rtfparserkit.document;

/**
 * Paragraph format: the left indent in twips (\li).
 */
public class ParagraphStyle {

	private final float fLeftIndent;

	public ParagraphStyle(float leftIndent) {
		fLeftIndent = leftIndent;
	}

	public float getLeftIndent() {
		return fLeftIndent;
	}
}
