package com.obrivik.textengine;

/**
 * A {@link TextStyle} together with the range of text it applies to.
 */
public class TextStyleRange extends TextStyle {

	/**
	 * The start offset of the range.
	 */
	public int start;

	/**
	 * The length of the range.
	 */
	public int length;

	/**
	 * The font style of the range (SWT.NORMAL, SWT.BOLD, SWT.ITALIC).
	 */
	public int fontStyle;

	/**
	 * Creates an empty range with an uninitialized style.
	 */
	public TextStyleRange() {
		// empty
	}

	/**
	 * Creates a range with the attributes of the given style; a null style gives an
	 * uninitialized style. The range values are copied when the style is a range itself.
	 */
	public TextStyleRange(TextStyle style) {
		super(style != null ? style : new TextStyle());
		if (style instanceof TextStyleRange) {
			TextStyleRange range = (TextStyleRange) style;
			start = range.start;
			length = range.length;
			fontStyle = range.fontStyle;
		}
	}

	@Override
	public String toString() {
		return "TextStyleRange {" + start + ", " + length + ", fontStyle=" + fontStyle + ", " + super.toString() + "}";
	}
}
