/*
 * Stand-in: part of a small RTF document model that the published rtfparserkit does not contain.
 * Built by com.rtfparserkit.parser.builder.DocumentBuilder from the events of the published
 * rtfparserkit parser; it holds only what com.obrivik.importers.RichTextImporter reads.
 */
package com.rtfparserkit.document;

/**
 * Character format of a chunk. Colours are never null: black text on white when the document
 * names none.
 */
public class CharacterStyle {

	public enum UnderlineStyle {
		NONE, SINGLE, DOUBLE, WORD, THICK, DOTTED, DASHED, DASH_DOTTED, DASH_DOT_DOTTED, LONG_DASHED,
		THICK_DOTTED, THICK_DASHED, THICK_DASH_DOTTED, THICK_DASH_DOT_DOTTED, THICK_LONG_DASHED,
		WAVE, HEAVY_WAVE, DOUBLE_WAVE
	}

	private final boolean fBold;
	private final boolean fItalic;
	private final boolean fStrikeOut;
	private final UnderlineStyle fUnderlined;
	private final Color fForegroundColor;
	private final Color fBackgroundColor;

	public CharacterStyle(boolean bold, boolean italic, boolean strikeOut, UnderlineStyle underlined, Color foregroundColor, Color backgroundColor) {
		fBold = bold;
		fItalic = italic;
		fStrikeOut = strikeOut;
		fUnderlined = underlined;
		fForegroundColor = foregroundColor;
		fBackgroundColor = backgroundColor;
	}

	public boolean getBold() {
		return fBold;
	}

	public boolean getItalic() {
		return fItalic;
	}

	public boolean getStrikeOut() {
		return fStrikeOut;
	}

	public UnderlineStyle getUnderlined() {
		return fUnderlined;
	}

	public Color getForegroundColor() {
		return fForegroundColor;
	}

	public Color getBackgroundColor() {
		return fBackgroundColor;
	}
}
