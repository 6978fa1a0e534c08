package com.obrivik.textengine;

/**
 * Class holding metrics for a certain font and size combination.
 * 
 */
public final class FontMetrics {

    /**
     * The distance from the baseline to the top of the
     * hightest gylph that has been rendered so far.
     */
    private final double fAscent;

    /**
     * The distance from the baseline to the bottom of the
     * lowest gylph that has been rendered so far.
     */
    private final double fDescent;

    private final double fAverageCharWidth;

    /**
     * The typographical leading.
     */
    private final double fLeading;

    /**
     * The distance between two text lines.
     */
    private final double fHeight;

    /**
     * Internal constructor.
     * @param ascent
     * @param descent
     * @param averageCharWidth
     * @param leading
     * @param height
     */
    FontMetrics(double ascent, double descent, double averageCharWidth,
            double leading, double height) {
        // Package-private constructor, so instances are created only inside this package.
        fAscent = ascent;
        fDescent = descent;
        fAverageCharWidth = averageCharWidth;
        fLeading = leading;
        fHeight = height;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof FontMetrics)) {
            return false;
        }
        FontMetrics m = (FontMetrics) object;
        // Exact comparison of doubles. Values computed along different paths may differ in the
        // last bit and compare unequal.
        return (fAscent == m.fAscent)
                && (fDescent == m.fDescent)
                && (fAverageCharWidth == m.fAverageCharWidth)
                && (fLeading == m.fLeading)
                && (fHeight == m.fHeight);
    }

    public double getAscent() {
        return fAscent;
    }

    public double getAverageCharWidth() {
        return fAverageCharWidth;
    }

    public double getDescent() {
        return fDescent;
    }
    
    public double getHeight() {
        return fHeight;
    }

    public double getLeading() {
        return fLeading;
    }

    @Override
    public int hashCode() {
        // Each value is truncated to int before the XOR, so metrics differing only in fractions
        // share a hash. For example, ascent 12.7 and 12.2 both contribute 12. Equal objects still
        // hash equal.
        return (int) fAscent ^ (int) fDescent ^ (int) fAverageCharWidth ^ (int) fLeading ^ (int) fHeight;

    }
}
