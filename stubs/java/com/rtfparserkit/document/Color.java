/*
 * Stand-in: part of a small RTF document model that the published rtfparserkit does not contain.
 * Built by com.rtfparserkit.parser.builder.DocumentBuilder from the events of the published
 * rtfparserkit parser; it holds only what com.obrivik.importers.RichTextImporter reads.
 */
package com.rtfparserkit.document;

/**
 * An RGB colour of the document's colour table.
 */
public class Color {

	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color WHITE = new Color(255, 255, 255);

	private final int fRed;
	private final int fGreen;
	private final int fBlue;

	public Color(int red, int green, int blue) {
		fRed = red;
		fGreen = green;
		fBlue = blue;
	}

	public int getRed() {
		return fRed;
	}

	public int getGreen() {
		return fGreen;
	}

	public int getBlue() {
		return fBlue;
	}
}
