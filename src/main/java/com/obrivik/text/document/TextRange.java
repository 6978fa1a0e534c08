/*
 * Mutable pair of start and end offsets whose length is end minus start, and which counts as empty
 * whenever start is not below end. Callers change it in place by shifting, intersecting or taking
 * a union, and two ranges compare equal by value.
 */
package com.obrivik.text.document;

public class TextRange {
    private int fStart;
    private int fEnd;

    public TextRange(int start, int end) {
        fStart = start;
        fEnd = end;
    }

    public int getStart() {
        return fStart;
    }

    public void setStart(int start) {
        fStart = start;
    }

    public int getEnd() {
        return fEnd;
    }

    public void setEnd(int end) {
        fEnd = end;
    }

    public int getLength() {
        return fEnd - fStart;
    }

    public boolean isEmpty() {
        return fStart >= fEnd;
    }

    public void offsetBy(int offset) {
        fStart += offset;
        fEnd += offset;
    }

    public void intersect(int start, int end) {
        fStart = Math.max(fStart, start);
        // The end is clamped to at least the new start, so disjoint ranges become empty rather
        // than negative: (0,5) intersected with (8,10) gives (8,8).
        fEnd = Math.max(Math.min(fEnd, end), fStart);
    }

    public void intersect(TextRange other) {
        intersect(other.fStart, other.fEnd);
    }

    public void union(int start, int end) {
        // An empty argument leaves this range unchanged.
        if (start >= end) {
            return;
        }
        // An empty receiver takes the argument as is; otherwise (10,10) joined with (2,4) would
        // span (2,10).
        if (isEmpty()) {
            fStart = start;
            fEnd = end;
        } else {
            fStart = Math.min(fStart, start);
            fEnd = Math.max(fEnd, end);
        }
    }

    public void union(TextRange other) {
        union(other.fStart, other.fEnd);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (object == null || object.getClass() != getClass()) {
            return false;
        }

        TextRange other = (TextRange) object;
        return fStart == other.fStart && fEnd == other.fEnd;
    }

    @Override
    public int hashCode() {
        // Uses both offsets, as equals does: (1,2) hashes to 7921.
        return fStart * 7919 + fEnd;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("TextRange(");
        builder.append(fStart).append(", ").append(fEnd);
        builder.append(')');

        return builder.toString();
    }
}
