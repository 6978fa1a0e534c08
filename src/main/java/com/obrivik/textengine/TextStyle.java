package com.obrivik.textengine;

/**
 * TextStyle defines a set of styles that can be applied to ranges of text. 
 */
public class TextStyle implements Cloneable {
	
	public Font font;
	public Color foreground;
	public Color background;
	public UnderlineStyle underlineStyle;
	public StrikeThroughStyle strikeThroughStyle;
	/**
	 * Sent to the native layout with the run's font style; it lays out and draws the run in
	 * capitals while the text itself stays as it is.
	 */
	public CapsStyle capsStyle = CapsStyle.REGULAR;
	public int rise;
	public GlyphMetrics metrics;
	/**
	 * Compared in equals but not printed by toString or mixed into hashCode.
	 */
	public Object data;

	/**
	 * Constructs a new, unintialized style that by default will
	 * borrow all characteristics from its base, usually a TextLayout.
	 */
	public TextStyle() {
		// empty
	}
	
	/**
	 * Constructs a new TextStyle with the specified font, foreground color, and background color.
	 * 
	 * @param font the font for the style. If not specified, the TextStyle will borrow the TextLayout font.
	 * @param foreground the foreground color for the style
	 * @param background the background color for the style
	 */
	public TextStyle(Font font, Color foreground, Color background) {
		this.font = font;
		this.foreground = foreground;
		this.background = background;
	}
	
	/**
	 * Constructs a new TextStyle by cloning the style attributes of the provided style.  
	 * Unspecified attributes are constructed according to the default constructor.
	 *  
	 * @param style the style to clone 
	 * @throws IllegalArgumentException
	 * 		<li> when style is null </li>
	 */
	public TextStyle(TextStyle style) {
		if (style == null) {
			throw new IllegalArgumentException();
		}		
		// Copies references only. Fonts, colors and styles are shared with the source, not
		// duplicated.
		this.font = style.font;
		this.foreground = style.foreground;
		this.background = style.background;
		this.underlineStyle = style.underlineStyle;
		this.strikeThroughStyle = style.strikeThroughStyle;
		this.capsStyle = style.capsStyle;
		this.metrics = style.metrics;
		this.rise = style.rise;
		this.data = style.data;
	}
	
	@Override
	public boolean equals(Object o) {
		// The identity check comes first, so a style with glyph metrics still equals itself
		// despite the rule below.
		if (o == this) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof TextStyle)) {
			return false;
		}
		TextStyle style = (TextStyle) o;
		if (foreground != null) {
			if (!foreground.equals(style.foreground)) {
				return false;
			}
		} else if (style.foreground != null) {
			return false;
		}
		if (background != null) {
			if (!background.equals(style.background)) {
				return false;
			}
		} else if (style.background != null) {
			return false;
		}
		if (font != null) {
			if (!font.equals(style.font)) {
				return false;
			}
		} else if (style.font != null) {
			return false;
		}
		// styles with glyph metrics never compare equal to other styles
		if (metrics != null || style.metrics != null) {
			return false;
		}
		if (rise != style.rise) {
			return false;
		}
		if (underlineStyle != null) {
			if (!underlineStyle.equals(style.underlineStyle)) {
				return false;
			}
		} else if (style.underlineStyle != null) {
			return false;
		}
		if (strikeThroughStyle != null) {
			if (!strikeThroughStyle.equals(style.strikeThroughStyle)) {
				return false;
			}
		} else if (style.strikeThroughStyle != null) {
			return false;
		}
		if (capsStyle != style.capsStyle) {
			return false;
		}
		if (data != null) {
			if (!data.equals(style.data)) {
				return false;
			}
		} else if (style.data != null) {
			return false;
		}
		return true;
	}
	
	@Override
	public Object clone() {
		try {
			// Shallow copy: the clone shares every referenced object with this style.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// cannot happen since TextStyle implements Cloneable
			return null;
		}
	}
	
	@Override
	public int hashCode() {
		// XOR of the non-null field hashes and rise. data is left out, which still keeps equal
		// styles hashing equally, since equals compares every hashed field.
		int code = 0;
		if (foreground != null) {
			code ^= foreground.hashCode();
		}
		if (background != null) {
			code ^= background.hashCode();
		}
		if (font != null) {
			code ^= font.hashCode();
		}
		if (metrics != null) {
			code ^= metrics.hashCode();
		}
		if (underlineStyle != null) {
			code ^= underlineStyle.hashCode();
		}
		if (strikeThroughStyle != null) {
			code ^= strikeThroughStyle.hashCode();
		}
		code ^= rise;
		return code;
	}
	
	/**
	 * Two runs share one continuous underline when their underline styles are equal. When neither
	 * has one, their foregrounds must also match. A null style never adheres.
	 */
	boolean isAdherentUnderline(TextStyle style) {
		if (this == style) {
			return true;
		}
		if (style == null) {
			return false;
		}
		if (underlineStyle != null) {
			if (!underlineStyle.equals(style.underlineStyle)) {
				return false;
			}
		} else {
			if (style.underlineStyle != null) {
				return false;
			}
			if (foreground != null) {
				if (!foreground.equals(style.foreground)) {
					return false;
				}
			} else if (style.foreground != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same rule as for underlines, applied to strike-through.
	 */
	boolean isAdherentStrikeout(TextStyle style) {
		if (this == style) {
			return true;
		}
		if (style == null) {
			return false;
		}
		if (strikeThroughStyle != null) {
			if (!strikeThroughStyle.equals(style.strikeThroughStyle)) {
				return false;
			}
		} else {
			if (style.strikeThroughStyle != null) {
				return false;
			}
			if (foreground != null) {
				if (!foreground.equals(style.foreground)) {
					return false;
				}
			} else if (style.foreground != null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer("TextStyle {");
		// Marks the end of the prefix, so a separator is added only before the second and later
		// entries.
		int start = buffer.length();
		if (font != null) {
			if (buffer.length() > start) {
				buffer.append(", ");
			}
			buffer.append("font=");
			buffer.append(font);
		}
		if (foreground != null) {
			if (buffer.length() > start) {
				buffer.append(", ");
			}
			buffer.append("foreground=");
			buffer.append(foreground);
		}
		if (background != null) {
			if (buffer.length() > start) {
				buffer.append(", ");
			}
			buffer.append("background=");
			buffer.append(background);
		}
		if (underlineStyle != null) {
			if (buffer.length() > start) {
				buffer.append(", ");
			}
			buffer.append("underline=");
			// An underline style not listed here prints nothing between "underline=" and the
			// color.
			switch (underlineStyle.getStyle()) {
				case SINGLE: {
					buffer.append("single");
					break;
				}
				case DOUBLE: {
					buffer.append("double");
					break;
				}
				case SQUIGGLE: {
					buffer.append("squiggle");
					break;
				}
				case ERROR: {
					buffer.append("error");
					break;
				}
			}
			buffer.append(", underlineColor=");
			buffer.append(underlineStyle.getColor());
		}
		if (strikeThroughStyle != null) {
			if (buffer.length() > start) {
				buffer.append(", ");
			}
			buffer.append("striked through");
			buffer.append(", strikeoutColor=");
			buffer.append(strikeThroughStyle.getColor());
		}
		if (rise != 0) {
			if (buffer.length() > start) {
				buffer.append(", ");
			}
			buffer.append("rise=");
			buffer.append(rise);
		}
		if (metrics != null) {
			if (buffer.length() > start) {
				buffer.append(", ");
			}
			buffer.append("metrics=");
			buffer.append(metrics);
		}
		buffer.append("}");
		return buffer.toString();
	}
}
