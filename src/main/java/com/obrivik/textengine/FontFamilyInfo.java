package com.obrivik.textengine;

/**
 * Holds the information about a font family: plain, bold, italic and bold-italic font.
 * 
 * The object is immutable.
 */
public class FontFamilyInfo {
	
	/**
	 * Constructor with font files for different styles.
	 * 
	 * @param plain The mandatory plain font.
	 * @param bold The optional bold font, or null.
	 * @param italic The optional italic font, or null.
	 * @param boldItalic The optional bold-italic font, or null.
	 */
	public FontFamilyInfo(FontFileInfo plain, FontFileInfo bold, FontFileInfo italic, FontFileInfo boldItalic) {
		// The plain face is required; family name, display name, fixed-width check and resolver
		// fallbacks all depend on it.
		if (plain == null) {
			throw new IllegalArgumentException("plain font must not be null");
		}
		fPlainFont = plain;
		fBoldFont = bold;
		fItalicFont = italic;
		fBoldItalicFont = boldItalic;
	}
	
	/**
	 * Constructor with font file information array.
	 * 
	 * @param fonts An array of four fonts: plain, bold, italic and bold-italic.
	 * 				The plain font is mandatory and may not be null. Others may be null.
	 */
	public FontFamilyInfo(FontFileInfo[] fonts) {
		// Needs at least four entries in the order plain, bold, italic, bold-italic; a shorter
		// array throws ArrayIndexOutOfBoundsException, and extra entries are ignored.
		this(fonts[0], fonts[1], fonts[2], fonts[3]);
	}
	
	/**
	 * @return The family name of the font.
	 */
	public String getFamilyName() {
		// Family-level properties come from the plain face only.
		return fPlainFont.getFontInfo().getFamilyAndStyle().getName();
	}
	
	/**
	 * @param locale Language string of the client.
	 * @return The family display name of the font.
	 */
	public String getFamilyDisplayName(String locale) {
		return fPlainFont.getFontInfo().getFamilyDisplayName(locale);
	}
	
	/**
	 * @return True if the plain font is fixed width.
	 */
	public boolean isFixedWidth() {
		return fPlainFont.getFontInfo().isFixedWidth();
	}
	
	/**
	 * @return The plain font (not optional).
	 */
	public FontFileInfo getPlainFont() {
		return fPlainFont;
	}
	
	/**
	 * @return The bold font (optional - may be null).
	 */
	public FontFileInfo getBoldFont() {
		return fBoldFont;
	}
	
	/**
	 * @return The italic font (optional - may be null).
	 */
	public FontFileInfo getItalicFont() {
		return fItalicFont;
	}
	
	/**
	 * @return The bold-italic font (optional - may be null).
	 */
	public FontFileInfo getBoldItalicFont() {
		return fBoldItalicFont;
	}
	
	/**
	 * @return Array of information about the four fonts: plain, bold, italic and bold-italic. Some of them may be null.
	 */
	public FontFileInfo[] getFonts() {
		// Returns a fresh array on each call, so changing it does not affect this object.
		return new FontFileInfo[] {
			fPlainFont, fBoldFont, fItalicFont, fBoldItalicFont
		};
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		
		FontFamilyInfo that = (FontFamilyInfo)obj;
		// The plain face is compared directly because it is never null; the optional faces compare
		// null-safely.
		return this.fPlainFont.equals(that.fPlainFont)
			&& (this.fBoldFont != null ? this.fBoldFont.equals(that.fBoldFont) : that.fBoldFont == null)
			&& (this.fItalicFont != null ? this.fItalicFont.equals(that.fItalicFont) : that.fItalicFont == null)
			&& (this.fBoldItalicFont != null ? this.fBoldItalicFont.equals(that.fBoldItalicFont) : that.fBoldItalicFont == null);
	}
	
	@Override
	public int hashCode() {
		// An absent face adds nothing, and each slot uses its own multiplier, so the same file in
		// different slots hashes differently.
		int code = fPlainFont.hashCode();
		if (fBoldFont != null) code = code * 17 + fBoldFont.hashCode();
		if (fItalicFont != null) code = code * 19 + fItalicFont.hashCode();
		if (fBoldItalicFont != null) code = code * 23 + fBoldItalicFont.hashCode();
		return code;
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder("FontFamilyInfo(");
		// Absent faces print as "null".
		buffer.append(fPlainFont).append(", ");
		buffer.append(fBoldFont).append(", ");
		buffer.append(fItalicFont).append(", ");
		buffer.append(fBoldItalicFont);
		buffer.append(')');
		return buffer.toString();
	}

	private FontFileInfo fPlainFont;
	private FontFileInfo fBoldFont;
	private FontFileInfo fItalicFont;
	private FontFileInfo fBoldItalicFont;
}
