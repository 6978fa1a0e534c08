/*
 * Models a list that holds no changes: the count and length are zero, index and offset lookups
 * give null, and slicing gives back this same instance. Its iterator reports nothing to visit.
 */
package com.obrivik.text.changes;

import java.util.Iterator;

/** Empty special-case class. */
class EmptyTextChangeList implements TextChangeList {
    @Override
    public Iterator<TextChange> iterator() {
        return new Iterator<TextChange>() {
                @Override
                public boolean hasNext() {
                    return false;
                }
                @Override
                public TextChange next() {
                    // Any loop that checks hasNext first never gets here, since hasNext is false;
                    // a direct call yields null.
                    return null;
                }
                @Override
                public void remove() {
                    // do nothing
                }
            };
    }
    @Override
    public boolean equals(final Object that) {
        if (this == that) {
            return true;
        }
        // Equality rests only on the other list being empty, whatever its class, so an empty
        // MutableTextChangeList compares equal to this one.
        if (that != null && that instanceof TextChangeList) {
            return ((TextChangeList) that).countChanges() == 0;
        }
        return false;
    }
    @Override
    public int hashCode() {
        // Equal to an empty MutableTextChangeList, so it hashes as that list does.
        return 1;
    }
    @Override
    public int countChanges() {
        return 0;
    }
    @Override
    public TextChange changeAt(final int index) {
        return null;
    }
    /**
     * Any slice of an empty list is empty, so this one instance answers for every start, length
     * and rebase.
     */
    @Override
    public TextChangeList subList(final int start, final int length, final boolean rebase) {
        return this;
    }
    @Override
    public TextChangeList subListNoCopy(final int start, final int length, final boolean rebase) {
        return this;
    }
    @Override
    public TextChange changeAtOffset(final int offset) {
        return null;
    }
    @Override
    public int getLength() {
        return 0;
    }
}
