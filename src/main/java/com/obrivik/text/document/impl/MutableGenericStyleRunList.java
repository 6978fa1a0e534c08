/*
 * Keeps the styling of a piece of text as an ordered list of runs, each a style plus a length,
 * with fLength caching the sum of all run lengths. Edits go through insert and remove. Both find
 * the affected run by walking run lengths from the start, then split, extend, truncate or merge
 * runs so that neighbouring runs of equal style tend to become one. Runs are never changed in
 * place: edits rebuild them through the subclass's createRun and store them back into fRuns.
 * append, replace and resize are built on insert and remove, and the range constructor copies its
 * slice through insert.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.document.GenericStyleRun;
import com.obrivik.text.document.GenericStyleRunList;
import com.obrivik.util.BetterArrayList;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class MutableGenericStyleRunList<Style, StyleRun extends GenericStyleRun<Style>, StyleRunList extends GenericStyleRunList<Style, StyleRun, StyleRunList>>
        implements Iterable<StyleRun> {
    public MutableGenericStyleRunList() {
    }

    public MutableGenericStyleRunList(final Style style, final int length) {
        // A zero length leaves the list empty with no run, so this path never stores a run of
        // length zero.
        if (length < 0 || style == null)
            throw new IllegalArgumentException();
        if (length > 0) {
            fRuns.add(createRun(style, length));
            fLength = length;
        }
    }

    /**
     * Takes the runs exactly as given, without merging neighbours of equal style; the cast to
     * StyleRun is unchecked.
     */
    public MutableGenericStyleRunList(final Iterable<StyleRun> list) {
        for (final GenericStyleRun<Style> run : list) {
            fRuns.add((StyleRun) run);
            fLength += run.getLength();
        }
    }

    /**
     * fromRun is used as a character offset into list, not as a run index. Example: runs [A3,B4],
     * fromRun 5, length 2: the first loop skips A and leaves fromRun 2 at run 1, then copies
     * min(2, 4-2)=2 of B, giving [B2].
     */
    public MutableGenericStyleRunList(final StyleRunList list, int fromRun, int length) {
        if (length == 0)
            return;

        if (length < 0)
            throw new IllegalArgumentException();

        if (fromRun < 0 || fromRun + length > list.getLength())
            throw new IndexOutOfBoundsException();

        final int offsetRunCount = list.countRuns();

        // A request for the whole list reuses the run objects directly and skips insert.
        if (fromRun == 0 && length == list.getLength()) {
            for (int idxRun = 0; idxRun < offsetRunCount; ++idxRun) {
                final GenericStyleRun<Style> run = list.runAt(idxRun);
                fRuns.add((StyleRun) run);
                fLength += run.getLength();
            }
            return;
        }

        int nextRun = 0;
        while (nextRun < offsetRunCount) {
            final GenericStyleRun<Style> run = list.runAt(nextRun);
            if (fromRun < run.getLength())
                break;
            fromRun -= run.getLength();
            ++nextRun;
        }

        // Only the first copied run can be entered part way, so fromRun is reset to 0 after it;
        // each insert at fLength merges with the previous copied run when the styles match.
        while (length > 0) {
            final GenericStyleRun<Style> r = list.runAt(nextRun);
            final int runLength = Math.min(length, r.getLength() - fromRun);
            insert(fLength, r.getStyle(), runLength);
            fromRun = 0;
            length -= runLength;
            ++nextRun;
        }
    }

    public int getLength() {
        return fLength;
    }

    public int countRuns() {
        return fRuns.size();
    }

    public StyleRun runAt(final int index) {
        return fRuns.get(index);
    }

    /**
     * Get the style at an offset
     *
     * @param offset zero-based offset within this run list
     * @return the {@link Style} at an offset
     */
    public Style styleAtOffset(int offset) {
        // offset == fLength is out of range too, so an empty list always throws here.
        if (offset < 0 || offset >= fLength)
            throw new IndexOutOfBoundsException();

        // Example: runs [A3,B4], offset 4: 4 is not below 3, so it becomes 1, and 1 < 4 selects B.
        for (final GenericStyleRun<Style> run : fRuns) {
            final int runLength = run.getLength();

            if (offset < runLength) {
                return run.getStyle();
            } else {
                offset -= runLength;
            }
        }

        throw new AssertionError("Total style run length and fLength mismatch");
    }

    public Iterator<StyleRun> iterator() {
        return new RunIterator();
    }

    public void append(final Style style, final int length) {
        insert(fLength, style, length);
    }

    public void append(final Iterable<StyleRun> list) {
        insert(fLength, list);
    }

    public void insert(int offset, final Style style, final int length) {
        if (offset < 0 || offset > fLength)
            throw new IndexOutOfBoundsException();

        if (length < 0 || style == null)
            throw new IllegalArgumentException();

        if (length == 0)
            return;

        final int count = fRuns.size();

        // Appending is handled on its own because the search loop below finds no run containing
        // fLength; a style equal to the last run extends it, e.g. [A3] plus A2 gives [A5].
        if (offset == fLength) {
            final GenericStyleRun<Style> lastRun = count > 0 ? fRuns.get(count - 1) : null;
            if (lastRun != null && lastRun.getStyle().equals(style)) {
                fRuns.remove(count - 1);
                fRuns.add(createRun(style, lastRun.getLength() + length));
            } else {
                fRuns.add(createRun(style, length));
            }

            fLength += length;
            return;
        }

        for (int runIndex = 0; runIndex < count; ++runIndex) {
            final GenericStyleRun<Style> run = fRuns.get(runIndex);

            if (offset >= run.getLength()) {
                offset -= run.getLength();
                continue;
            }

            // Inserting inside, or at the start of, a run of the same style only lengthens that
            // run.
            if (run.getStyle().equals(style)) {
                fRuns.set(runIndex, createRun(style, run.getLength() + length));
            } else if (offset > 0) {
                // split existing run and insert new in between
                fRuns.set(runIndex, createRun(run.getStyle(), offset));  // set old accordingly
                // Example: [A3,B4] insert(5, A, 2): offset becomes 2 inside B, so B is split
                // around the new run, giving [A3,B2,A2,B2].
                fRuns.add(runIndex + 1, createRun(style, length));
                fRuns.add(runIndex + 2, createRun(run.getStyle(), run.getLength() - offset));  // new one after
            } else {
                // merge into previous if available
                if (runIndex > 0 && fRuns.get(runIndex - 1).getStyle().equals(style)) {
                    // offset 0 is the boundary between the previous run and this one; if the
                    // previous run already has this style it is lengthened instead of a new run
                    // being added.
                    --runIndex;
                    final GenericStyleRun<Style> previousRun = fRuns.get(runIndex);
                    fRuns.set(runIndex, createRun(style, previousRun.getLength() + length));
                } else {
                    fRuns.add(runIndex, createRun(style, length));
                }
            }

            fLength += length;
            return;
        }

        assert false;
    }

    public void insert(int offset, final Iterable<StyleRun> list) {
        // offset advances by each run's length so the runs land one after another in their
        // original order.
        for (final GenericStyleRun<Style> r : list) {
            insert(offset, r.getStyle(), r.getLength());
            offset += r.getLength();
        }
    }

    public void remove(int offset, int length) {
        if (length == 0)
            return;

        if (length < 0)
            throw new IllegalArgumentException();

        if ((offset < 0) || ((offset + length) > fLength))
            throw new IndexOutOfBoundsException();

        // find start index and offset
        final int count = fRuns.size();
        // First loop: startIndex becomes the run containing offset, and offset becomes the
        // position inside it, i.e. how much of that run is kept before the removed range.
        int startIndex = 0;
        while (startIndex < count) {
            final GenericStyleRun<Style> run = fRuns.get(startIndex);
            if (offset < run.getLength())
                break;
            offset -= run.getLength();
            ++startIndex;
        }

        final int suffixOffset = offset;

        // find end index and remaining (unremoved) characters contained in this run
        int endIndex = startIndex;
        int remaining = length;
        // Second loop: endIndex is the first run not fully consumed, and remaining is how many
        // characters to cut from its start; a removal ending exactly at a run end moves endIndex
        // past that run with remaining 0.
        while (remaining > 0) {
            final GenericStyleRun<Style> run = fRuns.get(endIndex);
            if (offset + remaining < run.getLength())
                break;
            remaining -= (run.getLength() - offset);
            offset = 0;
            ++endIndex;
        }

        // adjust to new length
        fLength -= length;

        // edit run list now
        if (startIndex == endIndex || (startIndex + 1 == endIndex && remaining == 0 && suffixOffset > 0)) {
            // One run shrinks when the removal lies strictly inside it, or starts part way in and
            // ends exactly at its end. Example: [A5,B2] remove(2,3): suffixOffset 2, remaining 0,
            // endIndex 1, so A5 becomes A2.
            final GenericStyleRun<Style> run = fRuns.get(startIndex);
            fRuns.set(startIndex, createRun(run.getStyle(), run.getLength() - length));
        } else if (startIndex + 1 == endIndex && suffixOffset > 0 && remaining > 0) {
            // this is the simple case where start and end run can just be truncated
            final GenericStyleRun<Style> startRun = fRuns.get(startIndex);
            // Example: [A3,B4] remove(1,4): suffixOffset 1, A gives up 2, leaving remaining 2 in
            // B, so the runs become A1 and B2.
            fRuns.set(startIndex, createRun(startRun.getStyle(), suffixOffset));

            final GenericStyleRun<Style> endRun = fRuns.get(endIndex);
            fRuns.set(endIndex, createRun(endRun.getStyle(), endRun.getLength() - remaining));
        } else {
            // mergeStart is the run kept just before the gap (the start run if part of it stays,
            // otherwise the one before it, or -1); mergeEnd is the run just after the gap, or
            // count if none.
            int mergeStart = suffixOffset > 0 ? startIndex : startIndex - 1;
            int mergeEnd = remaining > 0 ? endIndex : endIndex;

            GenericStyleRun<Style> startRun = mergeStart >= 0 ? fRuns.get(mergeStart) : null;
            GenericStyleRun<Style> endRun = mergeEnd < count ? fRuns.get(mergeEnd) : null;

            // Kept neighbours of the same style become one run. Example: [A3,B4,A2] remove(3,4):
            // suffixOffset 0 gives mergeStart 0 (A3), mergeEnd is 2 (A2), remaining 0, and
            // lengthMerge = 3 + 2 - 0 = 5.
            if (startRun != null && endRun != null && startRun.getStyle().equals(endRun.getStyle())) {
                fRuns.removeRange(mergeStart, mergeEnd);

                final int lengthStart = suffixOffset > 0 ? suffixOffset : startRun.getLength();
                final int lengthMerge = lengthStart + endRun.getLength() - remaining;

                fRuns.set(mergeStart, createRun(startRun.getStyle(), lengthMerge));
            } else {
                // With different styles, each neighbour is trimmed in place and the runs between
                // them are dropped.
                if (suffixOffset > 0)
                    fRuns.set(mergeStart, createRun(startRun.getStyle(), suffixOffset));

                if (remaining > 0)
                    fRuns.set(mergeEnd, createRun(endRun.getStyle(), endRun.getLength() - remaining));

                fRuns.removeRange(mergeStart + 1, mergeEnd);
            }
        }
    }

    public void replace(int offset, int length, StyleRunList replacement) {
        // Removing first and inserting at the same offset puts the replacement where the removed
        // range began.
        remove(offset, length);
        insert(offset, replacement);
    }

    public void clear() {
        fRuns.clear();
        fLength = 0;
    }

    public void resize(final int newLength) {
        if (newLength < 0)
            throw new IllegalArgumentException();

        if (newLength == fLength)
            return;

        if (newLength == 0) {
            clear();
        } else if (newLength < getLength()) {
            // Shrinking is a removal of the tail.
            remove(newLength, fLength - newLength);
        } else {
            // growing length
            if (fLength == 0)
                throw new IllegalArgumentException();

            // modify last style run
            final int runIndex = fRuns.size() - 1;
            // Growing needs a last run whose style is extended, which is why an empty list is
            // rejected above; e.g. [A3,B2] resized to 8 becomes [A3,B5].
            final GenericStyleRun<Style> lastRun = fRuns.get(runIndex);
            fRuns.set(runIndex, createRun(lastRun.getStyle(), lastRun.getLength() + (newLength - fLength)));
            fLength = newLength;
        }
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this)
            return true;

        // Requires the exact same class, so an instance of another subclass is never equal.
        if (other == null || other.getClass() != getClass())
            return false;

        final MutableGenericStyleRunList<Style, StyleRun, StyleRunList> otherList = (MutableGenericStyleRunList<Style, StyleRun, StyleRunList>) other;

        if (fLength != otherList.fLength || fRuns.size() != otherList.fRuns.size())
            return false;

        final int count = fRuns.size();
        for (int i = 0; i < count; ++i) {
            if (!fRuns.get(i).equals(otherList.fRuns.get(i))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the run hashes with factor 17 and, like equals, depends only on the runs; e.g. run
        // hashes 2 and 3 give (0*17+2)*17+3 = 37.
        int hash = 0;
        for (final StyleRun r : fRuns) {
            hash = hash * 17 + r.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append('[');
        boolean first = true;
        for (final StyleRun r : this) {
            if (first)
                first = false;
            else
                builder.append(", ");
            builder.append(r);
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Subclasses build the concrete run type here; every run that an edit stores is created
     * through this method.
     */
    protected abstract StyleRun createRun(final Style style, final int length);

    /**
     * Protected so subclasses can read the runs, e.g. to copy them; its lengths must always add up
     * to fLength.
     */
    protected BetterArrayList<StyleRun> fRuns = new BetterArrayList<StyleRun>();

    private int fLength = 0;

    /**
     * Reads fRuns live by index, so edits made during iteration are seen rather than detected;
     * removal through the iterator is not supported.
     */
    private class RunIterator implements Iterator<StyleRun> {
        public boolean hasNext() {
            return fIndex < fRuns.size();
        }

        public StyleRun next() {
            if (fIndex >= fRuns.size())
                throw new NoSuchElementException();
            return fRuns.get(fIndex++);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        private int fIndex = 0;
    }
}
