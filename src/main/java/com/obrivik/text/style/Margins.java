/*
 * Holds four mutable Length margins for left, right, top and bottom, none of which can ever be
 * null: the constructor and every setter throw NullPointerException on null. Because of that rule,
 * equals, hashCode and toString dereference the fields without checks. The no-argument constructor
 * starts all four sides at Length.ZERO. clone is shallow, so a copy shares the same Length
 * objects, but a setter on one copy only replaces that copy's field and leaves the other
 * untouched.
 */
package com.obrivik.text.style;

import com.obrivik.util.Length;

/**
 * Represents four margin widths used for page layout.
 *
 */
public class Margins implements Cloneable {

    /**
     * Left margin
     */
    private Length fLeftMargin;

    /**
     * Right margin
     */
    private Length fRightMargin;

    /**
     * Top margin
     */
    private Length fTopMargin;

    /**
     * Bottom margin
     */
    private Length fBottomMargin;

    /**
     * zero-size margins
     */
    public Margins() {
        // Goes through the full constructor, so the same null checks apply to the default values.
        this(Length.ZERO, Length.ZERO, Length.ZERO, Length.ZERO);
    }


    /**
     * @param leftMargin   left margin
     * @param rightMargin  right margin
     * @param topMargin    top margin
     * @param bottomMargin bottom margin
     */
    public Margins(Length leftMargin, Length rightMargin, Length topMargin, Length bottomMargin) {
        // All four arguments are checked before any field is assigned, so a null argument never
        // leaves a half-built object behind.
        if (leftMargin == null || rightMargin == null || topMargin == null || bottomMargin == null) {
            throw new NullPointerException();
        }
        fLeftMargin = leftMargin;
        fRightMargin = rightMargin;
        fTopMargin = topMargin;
        fBottomMargin = bottomMargin;
    }

    public Length getLeftMargin() {
        return fLeftMargin;
    }

    public void setLeftMargin(Length leftMargin) {
        // Keeps the never-null rule that equals, hashCode and toString depend on; the other
        // setters follow the same pattern.
        if (leftMargin == null) {
            throw new NullPointerException();
        }
        fLeftMargin = leftMargin;
    }

    public Length getRightMargin() {
        return fRightMargin;
    }

    public void setRightMargin(Length rightMargin) {
        if (rightMargin == null) {
            throw new NullPointerException();
        }
        fRightMargin = rightMargin;
    }

    public Length getTopMargin() {
        return fTopMargin;
    }

    public void setTopMargin(Length topMargin) {
        if (topMargin == null) {
            throw new NullPointerException();
        }
        fTopMargin = topMargin;
    }

    public Length getBottomMargin() {
        return fBottomMargin;
    }

    public void setBottomMargin(Length bottomMargin) {
        if (bottomMargin == null) {
            throw new NullPointerException();
        }
        fBottomMargin = bottomMargin;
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
        Margins other = (Margins) obj;
        // Uses only the four fields, the same ones hashCode combines, so objects that compare
        // equal here get the same hash code.
        return fLeftMargin.equals(other.fLeftMargin) &&
                fRightMargin.equals(other.fRightMargin) &&
                fTopMargin.equals(other.fTopMargin) &&
                fBottomMargin.equals(other.fBottomMargin);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Folds the sides in left, right, top, bottom order with multiplier 13; for example, side
        // hashes 1, 2, 3 and 4 give ((1*13+2)*13+3)*13+4 = 2578, and larger values wrap on int
        // overflow.
        int result = fLeftMargin.hashCode();
        result = result * 13 + fRightMargin.hashCode();
        result = result * 13 + fTopMargin.hashCode();
        result = result * 13 + fBottomMargin.hashCode();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Margins clone() {
        try {
            return (Margins) super.clone();
        } catch (CloneNotSupportedException e) {
            // This should never happen, because we are cloneable
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The output looks like PageMargins{left=a, right=b, top=c, bottom=d}, with each value
        // printed through its Length's toString.
        StringBuilder sb = new StringBuilder();
        sb.append("PageMargins{");
        sb.append("left=");
        sb.append(fLeftMargin);
        sb.append(", right=");
        sb.append(fRightMargin);
        sb.append(", top=");
        sb.append(fTopMargin);
        sb.append(", bottom=");
        sb.append(fBottomMargin);
        sb.append('}');
        return sb.toString();
    }
}
