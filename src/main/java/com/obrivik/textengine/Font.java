package com.obrivik.textengine;

import org.eclipse.swt.graphics.FontData;

/**
 * Immutable class of font information.
 */
public class Font {

	/**
	 * BOLD_ITALIC is BOLD | ITALIC, and STYLE_MASK keeps exactly those two bits.
	 */
	public static final int PLAIN			= 0x00;
	public static final int BOLD			= 0x01;
	public static final int ITALIC			= 0x02;
	public static final int BOLD_ITALIC		= 0x03;
	public static final int STYLE_MASK		= 0x03;
	
	/**
	 * Constructor with font name, style (plain, bold or italic) and size.
	 * 
	 * @param name Font name (family).
	 * @param style Font style (combination of PLAIN, BOLD and / or ITALIC). Other flag bits are ignored. 
	 * @param size Height of font (cell by default, see {@link Font#setScriptLevel(ScriptLevel)}).
	 */
	public Font(String name, int style, float size) {
		this(name, style, size, ScriptLevel.NORMAL);
	}
	
	/**
	 * Constructor with font name, style (plain, bold or italic) and size.
	 * 
	 * @param name Font name (family).
	 * @param style Font style (combination of PLAIN, BOLD and / or ITALIC). Other flag bits are ignored. 
	 * @param size Height of font (cell by default, see {@link Font#setScriptLevel(ScriptLevel)}).
	 * @param scaleLevel Font script level (normal, sub- or superscript).
	 */
	public Font(String name, int style, float size, ScriptLevel scaleLevel) {
		this(new FontFamilyAndStyle(name, style), size, scaleLevel);
	}
	
	public Font(FontFamilyAndStyle familyAndStyle, float size, ScriptLevel scaleLevel) {
		// The size must be strictly positive; a zero or negative size throws.
		if (familyAndStyle == null || size <= 0.0f) {
			throw new IllegalArgumentException();
		}
		fFamilyAndStyle = familyAndStyle;
		fSize = size;
		fScriptLevel = scaleLevel;
	}
	
	public Font(FontData fontData) {
		// SWT's BOLD and ITALIC bits have the same values as BOLD and ITALIC here, so the style
		// passes straight through; FontFamilyAndStyle masks any other bits. The integer SWT height
		// becomes the size.
		this(fontData.getName(), fontData.getStyle(), fontData.getHeight(), ScriptLevel.NORMAL);
	}
	
	public FontFamilyAndStyle getFamilyAndStyle() {
		return fFamilyAndStyle;
	}

	public String getName() {
		return fFamilyAndStyle.getName();
	}
	
	public int getStyle() {
		return fFamilyAndStyle.getStyle();
	}
	
	public float getSize() {
		return fSize;
	}
	
	public boolean isBold() {
		return fFamilyAndStyle.isBold();
	}
	
	public boolean isItalic() {
		return fFamilyAndStyle.isItalic();
	}

	public ScriptLevel getScriptLevel() {
		return fScriptLevel;
	}
	
	public Font setName(String name) {
		// Returns this if the name is unchanged; a null name throws NullPointerException here.
		if (name.equals(fFamilyAndStyle.getName())) {
			return this;
		}
		return new Font(name, fFamilyAndStyle.getStyle(), fSize, fScriptLevel);
	}
	
	/**
	 * Masked before the comparison, so, for example, setStyle(0x05) on a bold font returns this.
	 */
	public Font setStyle(int style) {
		style &= STYLE_MASK;
		if (style == fFamilyAndStyle.getStyle()) {
			return this;
		}
		return new Font(fFamilyAndStyle.getName(), style, fSize, fScriptLevel);
	}
	
	public Font setSize(float size) {
		if (size <= 0.0f) {
			throw new IllegalArgumentException();
		}
		// Exact float comparison; any different positive size produces a new instance.
		if (size == fSize) {
			return this;
		}
		return new Font(fFamilyAndStyle, size, fScriptLevel);
	}
	
	public Font setBold(boolean bold) {
		int style = fFamilyAndStyle.getStyle();
		return this.setStyle(bold ? (style | BOLD) : (style & ~BOLD));
	}
	
	public Font setItalic(boolean italic) {
		int style = fFamilyAndStyle.getStyle();
		return this.setStyle(italic ? (style | ITALIC) : (style & ~ITALIC));
	}

	public Font setScriptLevel(ScriptLevel scriptLevel) {
		if (scriptLevel == fScriptLevel) {
			return this;
		}
		return new Font(fFamilyAndStyle, fSize, scriptLevel);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		
		Font that = (Font)obj;
		// Sizes compare exactly; the hash uses (int)(size * 100), e.g. 12.5 becomes 1250.
		return this.fFamilyAndStyle.equals(that.fFamilyAndStyle) && this.fSize == that.fSize && this.fScriptLevel == that.fScriptLevel;
	}
	
	@Override
	public int hashCode() {
		return fFamilyAndStyle.hashCode() * 17 ^ (int)(fSize * 100) ^ (fScriptLevel.ordinal() << 16);
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("Font(");
		fFamilyAndStyle.appendNameAndStyleToStringBuilder(buf);
		// The size is not printed; the script level appears only when it is not NORMAL.
		if (fScriptLevel != ScriptLevel.NORMAL) {
			buf.append(' ').append(fScriptLevel);
		}
		buf.append(')');
		return buf.toString();
	}

	private FontFamilyAndStyle fFamilyAndStyle;
	private float fSize;
	private ScriptLevel fScriptLevel;
}
