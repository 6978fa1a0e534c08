package com.obrivik.textengine;

/**
 * Class specifying the underline of text: a line style and the color
 * of the line. Instances are immutable; the setters return a modified copy.
 *
 * @see TextStyle
 * @see StrikeThroughStyle
 */
public class UnderlineStyle
{
    /**
     * Never null, because the constructor rejects null.
     */
    private LineStyle fStyle;

    /**
     * Never null, because the constructor rejects null.
     */
    private Color fColor;

    /**
     * Create an underline style.
     *
     * @param style the line style
     * @param color the color of the line (this overrides the foreground color of the character)
     */
    public UnderlineStyle(LineStyle style, Color color) {
        super();
        if (style == null || color == null) {
            throw new NullPointerException();
        }
        fStyle = style;
        fColor = color;
    }

    /**
     * @return the line style of the underline
     */
    public LineStyle getStyle() {
        return fStyle;
    }

    /**
     * @return the color of the underline
     */
    public Color getColor() {
        return fColor;
    }

    /**
     * Return an {@link UnderlineStyle} with the given line style and the color of
     * <code>this</code>; <code>this</code> when the style is unchanged.
     */
    public UnderlineStyle setStyle(LineStyle style) {
        if (style.equals(fStyle)) {
            return this;
        }
        return new UnderlineStyle(style, fColor);
    }

    /**
     * Return an {@link UnderlineStyle} with the given color and the line style of
     * <code>this</code>; <code>this</code> when the color is unchanged.
     */
    public UnderlineStyle setColor(Color color) {
        if (color.equals(fColor)) {
            return this;
        }
        return new UnderlineStyle(fStyle, color);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj == null || (obj.getClass() != this.getClass()))
            return false;

        UnderlineStyle other = (UnderlineStyle) obj;

        return fStyle == other.fStyle && fColor.equals(other.fColor);
    }

    @Override
    public int hashCode() {
        return fStyle.hashCode() * 31 + fColor.hashCode();
    }

    @Override
    public String toString() {
        return "Underline(" + fStyle + ", " + fColor + ")";
    }
}
