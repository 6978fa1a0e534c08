package com.obrivik.text.style;

import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.StrikeThroughStyle;
import com.obrivik.textengine.UnderlineStyle;

/**
 * Value object representing character style attributes.
 *
 */
public class CharacterStyleData {

    /**
     * All fields are final and every setter returns either a new instance or this, so a
     * CharacterStyleData is never modified after construction and can be shared.
     */
    private final Font fFont;

    private final UnderlineStyle fUnderlined;

    private final StrikeThroughStyle fStrikeThrough;

    private final Color fForegroundColor;

    private final Color fBackgroundColor;

    private final String fLanguage;

    private final CapsStyle fCapsStyle;

    private final ErrorUnderlineSuppression fErrorUnderlineSuppression;

    /**
     * Default constructor.
     */
    public CharacterStyleData() {
        // Only the font is fixed here; every other attribute takes the defaults of the font
        // constructor.
        this(new Font("Courier Prime", Font.PLAIN, 12.0F));
    }

    /**
     * Creates character style data with default values.
     *
     * @param font base character font
     */
    public CharacterStyleData(Font font) {
        // Defaults are no underline, strike-through or language (all null), black on white,
        // regular caps and no suppressed error underlines.
        this(font,
                null,
                null,
                Color.BLACK,
                Color.WHITE,
                null,
                CapsStyle.REGULAR,
                ErrorUnderlineSuppression.NONE);
    }

    /**
     * Constructor
     *
     * @see CharacterStyleData#getFont()
     * @see CharacterStyleData#getUnderlined()
     * @see CharacterStyleData#getStrikeThrough()
     * @see CharacterStyleData#getForegroundColor()
     * @see CharacterStyleData#getBackgroundColor()
     * @see CharacterStyleData#getLanguage()
     * @see CharacterStyleData#getCapsStyle()
     */
    public CharacterStyleData(Font font, UnderlineStyle underlined,
                              StrikeThroughStyle strikeThrough, Color foregroundColor,
                              Color backgroundColor, String language, CapsStyle capsStyle,
                              ErrorUnderlineSuppression errorUnderlineSuppression) {
        // Font, both colors and caps style are required, and equals, hashCode and the setters call
        // methods on them without null checks. Underline, strike-through and language may be null.
        if (font == null) {
            throw new IllegalArgumentException();
        } else if (foregroundColor == null) {
            throw new IllegalArgumentException();
        } else if (backgroundColor == null) {
            throw new IllegalArgumentException();
        } else if (capsStyle == null) {
            throw new IllegalArgumentException();
        }

        fFont = font;
        fUnderlined = underlined;
        fStrikeThrough = strikeThrough;
        fForegroundColor = foregroundColor;
        fBackgroundColor = backgroundColor;
        fLanguage = language;
        fCapsStyle = capsStyle;
        fErrorUnderlineSuppression = errorUnderlineSuppression;
    }

    /**
     * The font used to render the characters.
     */
    public Font getFont() {
        return fFont;
    }

    /**
     * The underline style; may be null if no underline is used.
     */
    public UnderlineStyle getUnderlined() {
        return fUnderlined;
    }

    /**
     * The strike-through style; may be null if no strike-through is used.
     */
    public StrikeThroughStyle getStrikeThrough() {
        return fStrikeThrough;
    }

    /**
     * Foreground color; never <code>null</code>.
     */
    public Color getForegroundColor() {
        return fForegroundColor;
    }

    /**
     * Background color; never <code>null</code>.
     */
    public Color getBackgroundColor() {
        return fBackgroundColor;
    }

    /**
     * The language of the characters; may be <code>null</code>.
     */
    public String getLanguage() {
        return fLanguage;
    }

    /**
     * The caps style of the characters; never <code>null</code>.
     */
    public CapsStyle getCapsStyle() {
        return fCapsStyle;
    }

    /**
     * Specifies which error underlines are suppressed for the characters.
     */
    public ErrorUnderlineSuppression getErrorUnderlineSuppression() {
        return fErrorUnderlineSuppression;
    }

    /**
     * Sets the font style.
     *
     * @param font new font
     * @return a new CharacterStyleData object with the specified font or
     * <code>this</code> if the font is equal to the old one
     * @throws IllegalArgumentException if font is <code>null</code>
     * @see CharacterStyleData#getFont()
     */
    public CharacterStyleData setFont(Font font) {
        if (font == null)
            throw new IllegalArgumentException();
        // Returning this for an equal font lets callers detect a no-op with ==. The other setters
        // follow the same rule.
        if (fFont.equals(font))
            return this;
        return new CharacterStyleData(font, fUnderlined, fStrikeThrough,
                fForegroundColor, fBackgroundColor, fLanguage, fCapsStyle,
                fErrorUnderlineSuppression);
    }

    /**
     * Sets the underline style.
     *
     * @param underlined underline style or <code>null</code> if no underline is used
     * @return a new CharacterStyleData object with the specified underline style or
     * <code>this</code> if the underline style is equal to the old one
     * @see CharacterStyleData#getUnderlined()
     */
    public CharacterStyleData setUnderlined(UnderlineStyle underlined) {
        // Null-safe comparison, where null means no underline. Null to null is a no-op, and any
        // change to or from null builds a new instance.
        if (fUnderlined == null) {
            if (underlined == null) {
                return this;
            }
        } else if (fUnderlined.equals(underlined)) {
            return this;
        }
        return new CharacterStyleData(fFont, underlined, fStrikeThrough,
                fForegroundColor, fBackgroundColor, fLanguage, fCapsStyle,
                fErrorUnderlineSuppression);
    }

    /**
     * Sets the strike-through style.
     *
     * @param strikeThrough strike-through style or <code>null</code> if no strike-through is used
     * @return a new CharacterStyleData object with the specified strike-through style or
     * <code>this</code> if the strike-through style is equal to the old one
     * @see CharacterStyleData#getStrikeThrough()
     */
    public CharacterStyleData setStrikeThrough(StrikeThroughStyle strikeThrough) {
        // Same null-safe comparison as for the underline style.
        if (fStrikeThrough == null) {
            if (strikeThrough == null) {
                return this;
            }
        } else if (fStrikeThrough.equals(strikeThrough)) {
            return this;
        }
        return new CharacterStyleData(fFont, fUnderlined, strikeThrough,
                fForegroundColor, fBackgroundColor, fLanguage, fCapsStyle,
                fErrorUnderlineSuppression);
    }

    /**
     * Sets the foreground color.
     *
     * @param color new foreground color
     * @return a new CharacterStyleData object with the specified foreground color or
     * <code>this</code> if the color is equal to the old one
     * @throws IllegalArgumentException if color is <code>null</code>
     * @see CharacterStyleData#getForegroundColor()
     */
    public CharacterStyleData setForegroundColor(Color color) {
        if (color == null)
            throw new IllegalArgumentException();
        if (fForegroundColor.equals(color))
            return this;
        return new CharacterStyleData(fFont, fUnderlined, fStrikeThrough, color,
                fBackgroundColor, fLanguage, fCapsStyle, fErrorUnderlineSuppression);
    }

    /**
     * Sets the background color.
     *
     * @param color new background color
     * @return a new CharacterStyleData object with the specified background color or
     * <code>this</code> if the color is equal to the old one
     * @throws IllegalArgumentException if color is <code>null</code>
     * @see CharacterStyleData#getBackgroundColor()
     */
    public CharacterStyleData setBackgroundColor(Color color) {
        if (color == null)
            throw new IllegalArgumentException();
        if (fBackgroundColor.equals(color))
            return this;
        return new CharacterStyleData(fFont, fUnderlined, fStrikeThrough,
                fForegroundColor, color, fLanguage, fCapsStyle,
                fErrorUnderlineSuppression);
    }

    /**
     * Sets the language.
     *
     * @param language language
     * @return a new CharacterStyleData object with the specified language or
     * <code>this</code> if the language is equal to the old one
     */
    public CharacterStyleData setLanguage(String language) {
        // Same null-safe comparison as for the underline style. Strings compare case-sensitively,
        // so a language differing only in case still yields a new instance.
        if (fLanguage == null) {
            if (language == null) {
                return this;
            }
        } else if (fLanguage.equals(language)) {
            return this;
        }
        return new CharacterStyleData(fFont, fUnderlined, fStrikeThrough,
                fForegroundColor, fBackgroundColor, language, fCapsStyle,
                fErrorUnderlineSuppression);
    }

    /**
     * Sets the caps style
     *
     * @param style new caps style
     * @return a new CharacterStyleData object with the specified caps style or
     * <code>this</code> if the caps style is equal to the old one
     * @throws IllegalArgumentException if caps style is <code>null</code>
     * @see CharacterStyleData#getCapsStyle()
     */
    public CharacterStyleData setCapsStyle(CapsStyle style) {
        if (style == null)
            throw new IllegalArgumentException();
        if (fCapsStyle.equals(style))
            return this;
        return new CharacterStyleData(fFont, fUnderlined, fStrikeThrough,
                fForegroundColor, fBackgroundColor, fLanguage, style,
                fErrorUnderlineSuppression);
    }

    /**
     * Sets the error underline suppression.
     *
     * @param errorUnderlineSuppression new error underline suppression
     * @return a new CharacterStyleData object with the specified suppression or
     * <code>this</code> if the suppression is equal to the old one
     * @throws IllegalArgumentException if suppression is <code>null</code>
     * @see CharacterStyleData#getErrorUnderlineSuppression
     */
    public CharacterStyleData setErrorUnderlineSuppression(ErrorUnderlineSuppression errorUnderlineSuppression) {
        if (errorUnderlineSuppression == null) {
            throw new IllegalArgumentException();
        }
        if (fErrorUnderlineSuppression.equals(errorUnderlineSuppression)) {
            return this;
        }
        return new CharacterStyleData(fFont, fUnderlined, fStrikeThrough,
                fForegroundColor, fBackgroundColor, fLanguage, fCapsStyle,
                errorUnderlineSuppression);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        CharacterStyleData other = (CharacterStyleData) obj;
        // Nullable fields compare equal only when both are null.
        return fFont.equals(other.fFont) &&
                (fUnderlined == null ? other.fUnderlined == null
                        : fUnderlined.equals(other.fUnderlined)) &&
                (fStrikeThrough == null ? other.fStrikeThrough == null
                        : fStrikeThrough.equals(other.fStrikeThrough)) &&
                fForegroundColor.equals(other.fForegroundColor) &&
                fBackgroundColor.equals(other.fBackgroundColor) &&
                fCapsStyle.equals(other.fCapsStyle) &&
                (fLanguage == null ? other.fLanguage == null
                        : fLanguage.equals(other.fLanguage)) &&
                fErrorUnderlineSuppression.equals(other.fErrorUnderlineSuppression);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Combines field hashes with multiplier 13, a null field adding 0, and overflow simply
        // wraps. For example, font hash 1 with every other field hashing to 0 gives 13^7 =
        // 62748517. This must cover the same fields as equals.
        int result = fFont.hashCode();
        result = result * 13 + (fUnderlined != null ? fUnderlined.hashCode() : 0);
        result = result * 13 + (fStrikeThrough != null ? fStrikeThrough.hashCode() : 0);
        result = result * 13 + fForegroundColor.hashCode();
        result = result * 13 + fBackgroundColor.hashCode();
        result = result * 13 + (fLanguage != null ? fLanguage.hashCode() : 0);
        result = result * 13 + fCapsStyle.hashCode();
        result = result * 13 + fErrorUnderlineSuppression.hashCode();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Null underline, strike-through and language are left out, as is suppression NONE. Font,
        // both colors and caps style are always listed.
        StringBuilder sb = new StringBuilder();
        sb.append("CharacterStyleData(");
        sb.append(fFont);
        if (fUnderlined != null) {
            sb.append(", ").append(fUnderlined);
        }
        if (fStrikeThrough != null) {
            sb.append(", ").append(fStrikeThrough);
        }
        sb.append(", fg: ").append(fForegroundColor);
        sb.append(", bg: ").append(fBackgroundColor);
        if (fLanguage != null) {
            sb.append(", ").append(fLanguage);
        }
        sb.append(", caps: ").append(fCapsStyle);
        if (fErrorUnderlineSuppression != ErrorUnderlineSuppression.NONE) {
            sb.append(", suppressed errors: ").append(fErrorUnderlineSuppression);
        }
        sb.append(')');
        return sb.toString();
    }

}
