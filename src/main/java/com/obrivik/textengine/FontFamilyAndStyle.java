/*
 * Value key combining a font family name with style bits, usable in hash maps. The constructor
 * rejects a null name and keeps only the BOLD and ITALIC bits. equals and hashCode compare name
 * and style, and appendNameAndStyleToStringBuilder produces the shared text form used by toString
 * and by Font.toString.
 */
package com.obrivik.textengine;

import java.io.Serializable;

/**
 * Simple immutable object class which holds the string identifying the font and style and can be used in hash maps etc.
 */
public final class FontFamilyAndStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public FontFamilyAndStyle(String name, int style) {
		if (name == null) {
			throw new IllegalArgumentException();
		}
		
		fName = name;
		// Masking discards other flag bits, e.g. style 0x07 is stored as 0x03, so extra bits never
		// affect equality or hashing.
		fStyle = style & Font.STYLE_MASK;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// instanceof also rejects null; the class is final, so no subclass can break symmetry.
		if (!(obj instanceof FontFamilyAndStyle)) {
			return false;
		}
		
		FontFamilyAndStyle that = (FontFamilyAndStyle)obj;
		return that.fName.equals(fName) && that.fStyle == fStyle;
	}
	
	public String getName() {
		return fName;
	}
	
	public int getStyle() {
		return fStyle;
	}
	
	public boolean isBold() {
		return (fStyle & Font.BOLD) != 0;
	}
	
	public boolean isItalic() {
		return (fStyle & Font.ITALIC) != 0;
	}
	
	@Override
	public int hashCode() {
		// Styles of one name differ only by the style value, e.g. "Arial" bold and italic hashes
		// differ by 1.
		return fName.hashCode() + fStyle;
	}
	
	/**
	 * Returns the given builder for chaining; name "Arial" with style 3 appends "Arial" in quotes
	 * followed by " bold italic".
	 */
	public StringBuilder appendNameAndStyleToStringBuilder(StringBuilder stringBuilder) {
		stringBuilder.append('"').append(fName).append('"');
		if ((fStyle & Font.BOLD) != 0) {
			stringBuilder.append(" bold");
		}
		if ((fStyle & Font.ITALIC) != 0) {
			stringBuilder.append(" italic");
		}
		return stringBuilder;
	}
	
	@Override
	public String toString() {
		return appendNameAndStyleToStringBuilder(new StringBuilder("FontFamilyAndStyle(")).append(')').toString();
	}
	
	private String fName;
	private int fStyle;
}
