package com.obrivik.text.changes;

import com.obrivik.text.document.TextRange;

/** A record of a change to a uniform range of text. */
public class TextChange implements Cloneable {
    /** The TextChange's starting and ending offsets. */
    private final TextRange fTextRange;
    /**
     * Callers must pass non-null info, since isType, hashCode and equals call methods on it.
     */
    private final TextChangeInfo fTextChangeInfo;
    /**
     * Constructs a new TextChange with the specified starting offset,
     * ending offset and TextChangeInfo.
     * @param start starting offset
     * @param end ending offset
     * @param info The original change info associated with this TextChange.
     */
    public TextChange(final int start, final int end, final TextChangeInfo info) {
        fTextRange = new TextRange(start, end);
        fTextChangeInfo = info;
    }
    /**
     * Clones the TextChange.
     * @return clone of the TextChange
     */
    @Override
    public TextChange clone() {
        // A fresh TextRange gives the clone independent offsets, while the TextChangeInfo is
        // shared.
        return new TextChange(getStart(), getEnd(), fTextChangeInfo);
    }
    /** @return start offset of change range */
    public final int getStart() {
        return fTextRange.getStart();
    }
    /** @return end offset of change range */
    public final int getEnd() {
        return fTextRange.getEnd();
    }
    /** @return length of change range */
    public final int getLength() {
        return fTextRange.getLength();
    }
    /** @return true if TextChange has empty range */
    public final boolean isEmpty() {
        return fTextRange.isEmpty();
    }
    /** @param offset to set as the starting offset of the TextChange */
    final void setStart(final int offset) {
        // Package-private, so only code in this package can move offsets, which
        // MutableTextChangeList depends on to keep its ordering.
        fTextRange.setStart(offset);
    }
    /** @param offset to set as the ending offset of the TextChange */
    final void setEnd(final int offset) {
        fTextRange.setEnd(offset);
    }
    /** @param delta to add to starting and ending offsets */
    final void offsetBy(final int delta) {
        fTextRange.offsetBy(delta);
    }
    /** @return the TextChangeInfo associated with this TextChange */
    public final TextChangeInfo getTextChangeInfo() {
        return fTextChangeInfo;
    }
    /** Tells if this TextChange has a particular type compared to the given Type enumeration value.
     *  @param type the TextChangeInfo.Type to compare this TextChange's type to
     * @return if this TextChange has a particular type.
     */
    public final boolean isType(final TextChangeInfo.Type type) {
        return fTextChangeInfo.getType().equals(type);
    }
    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal changes hash alike.
        return fTextRange.hashCode() * 13 + fTextChangeInfo.hashCode();
    }
    /**
     * The equals method returns true if this TextChange has the same start and
     * end offsets and TextChangeInfo as another TextChange object.
     * @param o Object to compare for equality with this TextChange
     * @return if this TextChange has the same offsets and TextChangeInfo
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // Exact class match, so an instance of a subclass never equals a TextChange.
        if (o != null && o.getClass() == getClass()) {
            final TextChange otherTextChangeRange = (TextChange) o;
            return (fTextRange.equals(otherTextChangeRange.fTextRange)
                    && fTextChangeInfo.equals(otherTextChangeRange.fTextChangeInfo));
        } else {
            return false;
        }
    }
    /**
     * Return the string representation of this TextChange.
     * @return this TextChange formatted as a String
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("TextChangeRange(");
        builder.append(fTextRange).append(", ").append(fTextChangeInfo);
        return builder.append(')').toString();
    }
}
