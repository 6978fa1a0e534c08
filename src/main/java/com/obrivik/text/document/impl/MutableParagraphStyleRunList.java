/*
 * Paragraph style variant of the generic run list: it creates ParagraphStyleRun instances and adds
 * copy helpers. subList copies a character range of runs, while subListNoCopy returns this list
 * itself when the range covers everything.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.document.ParagraphStyleRun;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.style.ParagraphStyle;

/**
 * Mutable list implementation of {@link ParagraphStyleRunList}
 */
public class MutableParagraphStyleRunList
        extends MutableGenericStyleRunList<ParagraphStyle, ParagraphStyleRun, ParagraphStyleRunList>
        implements ParagraphStyleRunList, Cloneable {
    public MutableParagraphStyleRunList() {
        // empty
    }

    public MutableParagraphStyleRunList(final ParagraphStyle style, final int length) {
        super(style, length);
    }

    public MutableParagraphStyleRunList(final ParagraphStyleRunList offsetList, final int fromRun, final int length) {
        super(offsetList, fromRun, length);
    }

    public MutableParagraphStyleRunList(final Iterable<ParagraphStyleRun> list) {
        super(list);
    }

    public MutableParagraphStyleRunList subList(final int fromRun, final int length) {
        return new MutableParagraphStyleRunList(this, fromRun, length);
    }

    public MutableParagraphStyleRunList subListNoCopy(final int fromRun, final int length) {
        // A whole-range request returns this same instance, so changes to the result change this
        // list.
        if (fromRun == 0 && length == getLength())
            return this;
        else
            return new MutableParagraphStyleRunList(this, fromRun, length);
    }

    public MutableParagraphStyleRunList clone() {
        // Builds a new list holding the same run objects, taken as they are without merging.
        return new MutableParagraphStyleRunList(fRuns);
    }

    protected ParagraphStyleRun createRun(final ParagraphStyle style, final int length) {
        return new ParagraphStyleRun(style, length);
    }

    /**
     * A single shared empty instance, exposed through the read-only interface type.
     */
    public static final ParagraphStyleRunList EMPTY_LIST = new MutableParagraphStyleRunList();
}
