package com.obrivik.textengine;

/**
 * Class for storing glyph metrics.
 */
public final class GlyphMetrics {

    /**
     * Ascent from baseline.
     * Given in pixels (with fractions).
     */
    public float ascent;

    /*
     * Descent from baseline.
     * Given in pixels (with fractions).
     */
    public float descent;

    /**
     * Advance in x direction.
     * Given in pixels (with fractions).
     */
    public float width;

    public GlyphMetrics(float ascent, float descent, float width) {
        // Only construction is checked. The fields are public and can later be set to any value.
        if (ascent < 0 || descent < 0 || width < 0) {
            throw new IllegalArgumentException("ascent: " + ascent + ", descent: " + descent
                    + ", width: " + width);
        }
        this.ascent = ascent;
        this.descent = descent;
        this.width = width;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof GlyphMetrics)) {
            return false;
        }
        GlyphMetrics m = (GlyphMetrics) object;
        return m.ascent == this.ascent
                && m.descent == this.descent
                && m.width == this.width;
    }

    @Override
    public int hashCode() {
        // Scaling by 100 keeps two decimals in each term, e.g. width 1.25 contributes 125. Equal
        // objects hash equal.
        return (int) (ascent * 100) ^ (int) (descent * 100) ^ (int) (width * 100);
    }

    @Override
    public String toString() {
        return "GlyphMetrics {" + ascent + ", " + descent + ", " + width + "}";
    }
}
