package com.obrivik.textengine;

/**
 * Class specifying the style of text that is
 * a strike through line, and can be used in a character's
 * text style to indicate this feature.
 * 
 * Currently only drawing a single line using a given text
 * color is supported.
 *
 * @see TextStyle
 */
public class StrikeThroughStyle
{
    /**
     * Never null, because the constructor rejects null.
     */
    private Color fColor;

    /**
     * Create a strike through style using black as color.
     */
    public StrikeThroughStyle() {
        // The default color is black.
        this(Color.BLACK);
    }

    /**
     * Create a strike through style with a given color specified.
     * When assigned to a {@link TextStyle}, the given foreground color of the character will be
     * used (this overrides the foreground color of the character).
     *
     * @param color the foreground color for the strike through line (RGB)
     */
    public StrikeThroughStyle(Color color) {
        super();
        if (color == null) {
            throw new NullPointerException();
        }
        fColor = color;
    }

    /**
     * Return the color used for strike through.
     *
     * @return the color used for strike through.
     */
    public Color getColor() {
        return fColor;
    }

    /**
     * Return a new {@link StrikeThroughStyle} object with given color specified but
     * other attributes equal to those of <code>this</code>. The result may
     * be equal to <code>this</code>.
     *
     * @param color the color to be used
     *
     * @return a new, modified {@link StrikeThroughStyle}
     */
    public StrikeThroughStyle setColor(Color color) {
        // Instances are immutable, so callers must use the returned object. A null color throws
        // here too, from the equals call. An equal color returns this without allocating.
        if (color.equals(fColor)) {
            return this;
        }
        return new StrikeThroughStyle(color);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        // Requires an exact class match, so a subclass instance never equals a plain
        // StrikeThroughStyle.
        if (obj == null || (obj.getClass() != this.getClass()))
            return false;

        StrikeThroughStyle other = (StrikeThroughStyle) obj;

        return fColor.equals(other.fColor);
    }

    @Override
    public int hashCode() {
        return fColor.hashCode();
    }

    @Override
    public String toString() {
        return "StrikeThrough(" + fColor + ")";
    }
}
