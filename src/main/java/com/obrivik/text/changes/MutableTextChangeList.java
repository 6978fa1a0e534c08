package com.obrivik.text.changes;

import com.obrivik.util.BetterArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * MutableTextChangeList holds an ordered list of non-overlapping TextChanges.
 * Offsets shift when domain ranges are inserted, and are collapsed when domain
 * ranges are removed.
 */
public class MutableTextChangeList implements TextChangeList, Cloneable {
    /**
     * Stores the ordered list of non-overlapping changes.
     * Invariant: any change at index n has change.end <= changes.get(n+1).start.
     */
    private final BetterArrayList<TextChange> fChanges = new BetterArrayList<TextChange>();
    /**
     * Creates an empty MutableTextChangeList.
     */
    public MutableTextChangeList() {
    }
    /**
     * Creates a MutableTextChangeList that is a copy of the source list.
     * @param list MutableTextChangeList (or TextChangeList) to copy
     */
    public MutableTextChangeList(final TextChangeList list) {
        this();
        // Each change is cloned so later offset edits here never move the source's changes. The
        // TextChangeInfo is shared; its fields are final and its setters return new instances.
        for (TextChange change : list) {
            fChanges.add(change.clone());
        }
    }
    /**
     * Clones this MutableTextChangeList.
     * @return clone of this list
     */
    @Override
    public MutableTextChangeList clone() {
        return new MutableTextChangeList(this);
    }
    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object that) {
        if (this == that) {
            return true;
        }
        if (that != null && that instanceof TextChangeList) {
            final TextChangeList thatChangeList = (TextChangeList) that;
            final int n = countChanges();
            if (thatChangeList.countChanges() != n) {
                return false;
            }
            for (int i = 0; i < n; i++) {
                if (!changeAt(i).equals(thatChangeList.changeAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int hash = 1;
        final int n = countChanges();
        for (int i = 0; i < n; i++) {
            hash = 31 * hash + changeAt(i).hashCode();
        }
        return hash;
    }
    /** {@inheritDoc} */
    @Override
    public final Iterator<TextChange> iterator() {
        return fChanges.iterator();
    }
    /** {@inheritDoc} */
    @Override
    public final int countChanges() {
        return fChanges.size();
    }
    /** {@inheritDoc} */
    @Override
    public final TextChange changeAt(final int index) {
        return fChanges.get(index);
    }
    /** {@inheritDoc} */
    @Override
    public final MutableTextChangeList subList(final int start, final int length, final boolean rebase) {
        final MutableTextChangeList list = new MutableTextChangeList();
        // Skip through changes until the first one is found ending at or after start.
        // Add it to the list and proceed until a change is found that starts at or after start+length,
        // at which point the selected region is exausted.  Intermediate changes are added in their entirety.
        // For overlapping changes, bound the copied offsets to the selected region.
        int i = findInsertionIndex(start);	// Point to first change ending >= start.
        final int n = countChanges();
        if (i == n) {
            return list;		// Nothing to copy.
        }
        // The first candidate may start before start or end exactly at it. It is clipped on both
        // sides, and if it ended at start its length becomes 0 and it is dropped.
        TextChange change = fChanges.get(i++);
        if (change.getStart() >= start + length) {
            return list;		// Nothing to copy.
        }
        change = change.clone();
        if (change.getStart() < start) {
            change.setStart(start);	// Bound start to offset region.
        }
        if (change.getEnd() > start + length) {
            change.setEnd(start + length);	// Bound end at offset region.
        }
        if (change.getLength() > 0) {
            list.fChanges.add(change);	// Add first clipped range to result list.
        }
        // Later changes start at or after start by the ordering invariant, so only their end needs
        // clipping.
        while (i < n) {
            change = fChanges.get(i++);
            if (change.getStart() >= start + length) {
                break;	// Nothing further to copy.
            }
            change = change.clone();
            if (change.getEnd() > start + length) {
                change.setEnd(start + length);	// Bound trailing change region to the selected region.
            }
            if (change.getLength() > 0) {
                list.fChanges.add(change);	// Add complete change, or clipped last change.
            }
        }
        if (rebase) {
            // Every kept change starts at or after start, so removing [0, start) only shifts them
            // down. With start 10, [12, 15) becomes [2, 5).
            list.removeDomainRange(0, start);
        }
        return list;
    }
    /**
     * Returns a noncopy sublist.  In this implementation a copy is made.
     * @param start offset at which to start slice
     * @param length length of slice
     * @param rebase whether to rebase offsets to start at zero
     * @return sublist starting at [start] with length [length]
     */
    @Override
    public final MutableTextChangeList subListNoCopy(final int start, final int length, final boolean rebase) {
        // This always copies, so the result shares no TextChange objects with this list.
        return subList(start, length, rebase);
    }
    /** {@inheritDoc} */
    @Override
    public final TextChange changeAtOffset(final int offset) {
        final int n = fChanges.size();
        int index = findInsertionIndex(offset);
        // Ranges are half-open: a change ending exactly at offset does not cover it, and an offset
        // in a gap yields null.
        while (index < n) {
            final TextChange change = fChanges.get(index++);
            if (change.getStart() > offset) {
                break;
            }
            if (change.getEnd() > offset) {
                return change;
            }
        }
        return null;
    }
    /** {@inheritDoc} */
    @Override
    public final int getLength() {
        final int n = countChanges();
        // This is the end of the last change, not the sum of change lengths, so gaps count toward
        // it.
        return n > 0 ? fChanges.get(n - 1).getEnd() : 0;
    }
    /**
     * Sets a list of TextChanges in this list at a specified offset.
     * @param offset offset at which to set changes
     * @param changeList changes to set
     */
    public final void setChanges(final int offset, final TextChangeList changeList) {
        final int n = changeList.countChanges();
        if (n == 0) {
            return;			// Nothing to copy.
        }
        for (int i = 0; i < n; i++) {
            final TextChange newChange = changeList.changeAt(i);
            // Each entry is shifted by offset and applied through setChange, so it overlays
            // whatever is already there.
            setChange(offset + newChange.getStart(), offset + newChange.getEnd(), newChange.getTextChangeInfo());
        }
    }
    /**
     * Returns list of TextChange objects covered by this TextChangeList.
     * @return list of text range changes for this TextChangeList.
     */
    public final List<TextChange> getChanges() {
        final List<TextChange> list = new ArrayList<TextChange>(fChanges.size());
        for (TextChange change : fChanges) {
            // Clones keep the returned changes independent of this list's offsets.
            list.add(change.clone());
        }
        return list;
    }
    /**
     * Sets the region from start to end with a new uniform TextChangeInfo, overlaying any
     * and all ranges covered by that region, splitting as needed.  If TextChangeInfo passed
     * is null, then existing changes are cleared for the range.
     * @param start starting offset of region to set
     * @param end ending offset of region to set
     * @param textAttributes new uniform attributes to set in region, or null to clear
     */
    public final void setChange(final int start, final int end, final TextChangeInfo textAttributes) {
        if (start >= end) {
            return;
        }
        boolean setStart = false;
        boolean setEnd = false;
        // Splitting at both edges first means every change touching [start, end) lies wholly
        // inside or outside it, so whole entries can be removed.
        if (splitAt(start)) {
            setStart = true;
        }
        if (splitAt(end)) {
            setEnd = true;
        }
        int firstChangeIndex = findInsertionIndex(start);
        int endChangeIndex = firstChangeIndex;
        final int n = fChanges.size();
        // findInsertionIndex can return a change ending exactly at start. That change lies outside
        // the region, so firstChangeIndex moves past it.
        for (int i = firstChangeIndex; i < n; i++) {
            final TextChange change = fChanges.get(i);
            if (change.getEnd() == start) {
                firstChangeIndex++;	// First impacted at or after start.
            } else if (change.getStart() >= end) {
                break;		// First untouched change after region of impact.
            }
            endChangeIndex = i + 1;
        }
        // Replace any/all impacted changes with the new uniform range.
        if (endChangeIndex > firstChangeIndex) {
            // Remove the completely encapsulated ranges.
            fChanges.removeRange(firstChangeIndex, endChangeIndex);
        }
        // Add the uniform replacement range.
        if (textAttributes != null) {
            fChanges.add(firstChangeIndex, new TextChange(start, end, textAttributes));
            // A new range may merge with compatible neighbours on either side, whether or not a
            // split happened. After clearing, the gap keeps neighbours apart, so no merge is
            // attempted.
            setStart = setEnd = true;
        } else {
            setStart = setEnd = false;
        }
        if (setStart) {
            mergeCompatibleChanges(start);
        }
        if (setEnd) {
            mergeCompatibleChanges(end);
        }
    }
    /**
     * Insert a space in the domain - offset changes by length for all changes at or beyond offset.
     * @param offset offset at which to insert space
     * @param length length of inserted space
     */
    public final void insertDomainRange(final int offset, final int length) {
        if (length <= 0) {
            return;
        }
        final int end = offset + length;
        final int index = findInsertionIndex(offset);
        int n = fChanges.size();
        // If every change ends before offset, nothing at or beyond it needs shifting.
        if (index >= n) {
            return;		// Inserted range goes nowhere.
        }
        int i = index;
        TextChange change = fChanges.get(i);
        // A change ending exactly at offset stays put, and one starting at offset is shifted
        // whole. Only a change strictly enclosing offset is split, and the inserted space is left
        // uncovered: [2, 8) with 3 inserted at 5 becomes [2, 5) and [8, 11).
        if (change.getEnd() > offset) {
            if (change.getStart() < offset) {
                // Insert into the middle of a range.
                // Use existing range to split out trailing section.
                fChanges.add(i + 1, new TextChange(end, change.getEnd() + length, change.getTextChangeInfo()));
                // Truncate the initial run at the insertion point.
                change.setEnd(offset);
                // Skip both halves, since the trailing half already carries the shift. n counts
                // the added entry.
                i += 2;
                n++;
            }
        } else {
            i++;
        }
        // Offset succeeding changes by range length.
        while (i < n) {
            fChanges.get(i++).offsetBy(length);
        }
    }
    /**
     * Remove a space in the domain - offset changes by -length for all text ranges beyond start.
     * Impacted ranges are altered/consolidated to reflect the transformation.
     * @param start offset at which space starts
     * @param length length of space
     */
    public final void removeDomainRange(final int start, final int length) {
        if (length <= 0) {
            return;
        }
        final int end = start + length;
        final int index = findInsertionIndex(start);
        if (index >= fChanges.size()) {
            return;		// Removed range goes nowhere.
        }
        // Splitting at both edges makes the removed region cover whole entries. For [0, 4) and [6,
        // 10), removing 5 at 2 gives [0, 2), [2, 4), [6, 7) and [7, 10). The middle two are
        // dropped and [7, 10) shifts to [2, 5).
        splitAt(start);
        splitAt(end);
        // index was found before splitting. splitAt(start) put the head [x, start) at that index,
        // and the end == start test below skips it.
        int firstChangeIndex = index;
        int endChangeIndex = firstChangeIndex;
        int n = fChanges.size();
        for (int i = index; i < n; i++) {
            final TextChange change = fChanges.get(i);
            if (change.getEnd() == start) {
                firstChangeIndex++;	// First impacted at or after start.
            } else if (change.getStart() >= end) {
                break;		// First untouched change after region of impact.
            }
            endChangeIndex = i + 1;
        }
        // Remove any/all completely encapsulated ranges.
        if (endChangeIndex > firstChangeIndex) {
            fChanges.removeRange(firstChangeIndex, endChangeIndex);
            final int removed = endChangeIndex - firstChangeIndex;
            endChangeIndex -= removed;
            n -= removed;
        }
        // Offset succeeding changes by range length.
        for (int i = endChangeIndex; i < n; i++) {
            fChanges.get(i).offsetBy(-length);
        }
        mergeCompatibleChanges(start);		// May need to merge previous change with first remaining post change.
    }
    /**
     * Splits existing range into two ranges at offset if an existing range strictly encloses the offset.
     * @param offset offset at which to split
     * @return if a split existed and was split
     */
    private boolean splitAt(final int offset) {
        // Only a change strictly containing offset is split. One starting or ending at offset is
        // left alone, and false is returned. The head [start, offset) is inserted before the
        // existing object, which keeps the tail.
        final int index = findInsertionIndex(offset);
        if (index < fChanges.size()) {
            // Split change around specified offset.
            final TextChange change = fChanges.get(index);
            if (change.getStart() < offset && change.getEnd() > offset) {
                fChanges.add(index, new TextChange(change.getStart(), offset, change.getTextChangeInfo()));
                change.setStart(offset);
                return true;
            }
        }
        return false;
    }
    /**
     * Looks at the change at offset end, and the succeeding change, and merges
     * the changes if they are compatible.
     * @param offset offset at which runs end
     */
    private void mergeCompatibleChanges(final int offset) {
        int index = findInsertionIndex(offset);
        // A change at index and one after it are both required.
        if (index >= fChanges.size() - 1) {
            return;			// No following run available.
        }
        final TextChange leadingChange = fChanges.get(index);
        if (leadingChange.getStart() > offset) {
            return;			// No change ends at the specified offset.
        }
        final TextChange trailingChange = fChanges.get(index + 1);
        if (trailingChange.getStart() > leadingChange.getEnd()) {
            return;			// Changes aren't adjacent.
        }
        final TextChangeInfo leadingChangeInfo = leadingChange.getTextChangeInfo();
        final TextChangeInfo trailingChangeInfo = trailingChange.getTextChangeInfo();
        // Time stamp and context are ignored here, so adjacent changes with the same author,
        // revision and type merge even when made at different times.
        if (!leadingChangeInfo.isCompatible(trailingChangeInfo)) {
            return;			// Changes aren't the same type or from the same revision.
        }
        // If the leading change is older, then the later, trailing change prevails in the overlap.
        // If the trailing change is older, then the later, leading change prevails in the overlap.
        if (leadingChangeInfo.getTimeStamp() < trailingChangeInfo.getTimeStamp()) {
            trailingChange.setStart(leadingChange.getStart());
            fChanges.remove(index);		// Remove leading change in favor of trailing change.
        } else {
            leadingChange.setEnd(trailingChange.getEnd());
            fChanges.remove(index + 1);	// Remove trailing change in favor of extended leading range.
        }
    }
    /**
     * Searches for the index of the first TextChange ending at or after offset.
     * @param offset offset to search for
     * @return the index of the first change whose end is at or after offset, or the list size
     */
    private int findInsertionIndex(final int offset) {
        final int n = fChanges.size();
        if (n == 0) {
            return 0;		// Special case.
        }
        int low = 0;
        // Binary search on end offsets, which ascend because of the ordering invariant. With ends
        // 5, 9 and 20, offset 5 gives 0, offset 10 gives 2 and offset 21 gives 3.
        int high = n;			// High is exclusive, since last possible insertion index is n.
        while (low < high) {
            final int i = (low + high) / 2;
            if (offset > fChanges.get(i).getEnd()) {
                low = i + 1;
            } else {
                high = i;
            }
        }
        return low;
    }
}
