package com.obrivik.text.changes;

/**
 * A TextChangeList is a mapping from non-overlapping ranges in a domain
 * to uniform TextChangeInfo instances.  Changes are ordered by starting offset.
 */
public interface TextChangeList extends Iterable<TextChange> {
    /** Empty list - efficient simulation of empty list. */
    public static final TextChangeList EMPTY_LIST = new EmptyTextChangeList();
    /**
     * Returns count of all changes in the list.
     * @return total number of changes appearing on the TextChangeList
     */
    int countChanges();
    /**
     * Return the change at a specified 0-origin index in the list of changes.
     * @param index 0-origin index of the change to return
     * @return the change at the specified index
     */
    TextChange changeAt(int index);
    /**
     * Creates a TextChangeList containing the changes within the region of the
     * given length starting at startOffset, clipped to that region.  If rebase
     * is false, the intervals keep their offsets.  If rebase is true, the
     * intervals are adjusted so the region starts at zero offset.
     * @param startOffset start offset of region to slice
     * @param length length of region to slice
     * @param rebase whether to rebase changes to start at offset 0
     * @return the resulting subrange TextChangeList
     */
    TextChangeList subList(int startOffset, int length, boolean rebase);
    /**
     * Creates a TextChangeList with the changes within a region, possibly
     * without copying them.
     * @param startOffset start offset of region to slice
     * @param length length of region to slice
     * @param rebase whether to rebase results to start at offset 0
     * @return TextChangeList of the changes within the region
     */
    TextChangeList subListNoCopy(int startOffset, int length, boolean rebase);
    /** @return the TextChange, if any, that covers fromOffset */
    TextChange changeAtOffset(int fromOffset);
    /** @return the ending offset of this TextChangeList */
    int getLength();
}
