/*
 * Stand-in: part of a small RTF document model that the published rtfparserkit does not contain.
 * Built by com.rtfparserkit.parser.builder.DocumentBuilder from the events of the published
 * rtfparserkit parser; it holds only what com.obrivik.importers.RichTextImporter reads.
 */
package com.rtfparserkit.document;

/**
 * A run of text with one character format.
 */
public class Chunk implements Element {

	private final StringBuilder fText = new StringBuilder();
	private final CharacterStyle fStyle;

	public Chunk(CharacterStyle style) {
		fStyle = style;
	}

	public void append(String text) {
		fText.append(text);
	}

	public String getText() {
		return fText.toString();
	}

	public CharacterStyle getStyle() {
		return fStyle;
	}
}
