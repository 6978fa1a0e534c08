/*
 * Holds a paragraph's text in a StringBuilder next to a character style run list, a text object
 * list and a text change list that cover the same characters. Each edit checks its bounds, changes
 * the text, then removes, inserts or replaces the same range in the three lists so they stay
 * aligned with the text. insert, remove and replace then call updateParagraphStyle with the new
 * text. Getters come in copying and NoCopy forms, the latter returning the live lists. Paragraphs
 * are ordered by fDocumentOffset, which the owner sets through setDocumentOffset.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.changes.MutableTextChangeList;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.ParagraphStyleRun;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;

/**
 * Mutable Paragraph class
 */
class MutableParagraph extends AbstractParagraph implements Comparable<MutableParagraph> {
    public MutableParagraph(final ParagraphStyle style) {
        super(0, style, false);
    }

    /**
     * Package-private; this is the only value compareTo uses for ordering.
     */
    void setDocumentOffset(final int documentOffset) {
        fDocumentOffset = documentOffset;
    }

    @Override
    public boolean isEmpty() {
        return fText.length() == 0;
    }

    @Override
    public int getTextLength() {
        return fText.length();
    }

    @Override
    public String getText() {
        return fText.toString();
    }

    @Override
    public String getText(final int offset, final int length) {
        return fText.substring(offset, offset + length);
    }

    @Override
    public char charAt(final int pos) {
        return fText.charAt(pos);
    }

    @Override
    public CharacterStyleRunList getCharacterStyles() {
        // Returns the clone() result, unlike the NoCopy getter below, which hands out the field
        // itself.
        return fCharacterStyles.clone();
    }

    @Override
    public MutableCharacterStyleRunList getCharacterStyles(final int offset, final int length) {
        return fCharacterStyles.subList(offset, length);
    }

    @Override
    public CharacterStyleRunList getCharacterStylesNoCopy() {
        // The live list: anything done to it changes this paragraph's styles directly.
        return fCharacterStyles;
    }

    @Override
    public MutableCharacterStyleRunList getCharacterStylesNoCopy(final int offset, final int length) {
        return fCharacterStyles.subListNoCopy(offset, length);
    }

    @Override
    public MutableTextObjectListImpl getTextObjects() {
        return fTextObjects.clone();
    }

    @Override
    public MutableTextObjectListImpl getTextObjects(final int offset, final int length, final boolean isPartialLength) {
        return fTextObjects.subList(offset, length, isPartialLength);
    }

    @Override
    public MutableTextObjectListImpl getTextObjectsNoCopy() {
        return fTextObjects;
    }

    @Override
    public TextObjectList getTextObjectsNoCopy(final int offset, final int length, final boolean isPartialLength) {
        return fTextObjects.subListNoCopy(offset, length, isPartialLength);
    }

    @Override
    public TextChangeList getTextChanges() {
        return fTextChanges.clone();
    }

    @Override
    public TextChangeList getTextChanges(final int offset, final int length, final boolean isPartialLength) {
        return fTextChanges.subList(offset, length, isPartialLength);
    }

    @Override
    public TextChangeList getTextChangesNoCopy() {
        return fTextChanges;
    }

    @Override
    public TextChangeList getTextChangesNoCopy(final int offset, final int length, final boolean isPartialLength) {
        return fTextChanges.subListNoCopy(offset, length, isPartialLength);
    }

    public boolean isMutable() {
        return true;
    }

    public int compareTo(final MutableParagraph paragraph) {
        // Orders by document offset; e.g. offsets 10 and 4 give 6, so the paragraph at 4 sorts
        // first.
        return fDocumentOffset - paragraph.fDocumentOffset;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this)
            return true;

        // Requires the exact same class.
        if (other == null || other.getClass() != getClass())
            return false;

        final MutableParagraph otherParagraph = (MutableParagraph) other;
        // Cheap checks come first: text length and the four list sizes are compared before any
        // element-by-element loop.
        final int count = fText.length();

        if (count != otherParagraph.fText.length())
            return false;

        final ParagraphStyleRunList otherParagraphStyleRunList = otherParagraph.getParagraphStyles();
        final CharacterStyleRunList otherStyles = otherParagraph.getCharacterStylesNoCopy();
        final TextObjectList otherObjects = otherParagraph.getTextObjectsNoCopy();
        final TextChangeList otherChanges = otherParagraph.getTextChangesNoCopy();

        // check run list metrics
        if (otherParagraphStyleRunList.countRuns() != fParagraphStyleRunList.countRuns())
            return false;

        if (otherStyles.countRuns() != fCharacterStyles.countRuns())
            return false;

        if (otherObjects.countObjects() != fTextObjects.countObjects())
            return false;

        if (otherChanges.countChanges() != fTextChanges.countChanges())
            return false;

        // compare paragraph style
        for (int i = 0; i < otherParagraphStyleRunList.countRuns(); ++i) {
            final ParagraphStyleRun r1 = fParagraphStyleRunList.runAt(i);
            final ParagraphStyleRun r2 = otherParagraphStyleRunList.runAt(i);

            if (r1.getLength() != r2.getLength())
                return false;

            // Styles are compared through their style data rather than through the style objects
            // themselves.
            if (!r1.getStyle().getStyleData().equals(r2.getStyle().getStyleData()))
                return false;
        }

        // compare text
        for (int i = 0; i < count; ++i)
            if (fText.charAt(i) != otherParagraph.fText.charAt(i))
                return false;

        // compare text objects
        for (int i = 0; i < otherObjects.countObjects(); ++i) {
            if (otherObjects.offsetAt(i) != fTextObjects.offsetAt(i))
                return false;

            // Each object must sit at the same offset and have contents that contentsEqual
            // accepts.
            if (!fTextObjects.objectAt(i).contentsEqual(otherObjects.objectAt(i)))
                return false;
        }

        // compare text changes
        for (int i = 0; i < otherChanges.countChanges(); ++i)
            if (!fTextChanges.changeAt(i).equals(otherChanges.changeAt(i)))
                return false;

        // compare styles
        for (int i = 0; i < otherStyles.countRuns(); ++i) {
            final CharacterStyleRun r1 = fCharacterStyles.runAt(i);
            final CharacterStyleRun r2 = otherStyles.runAt(i);

            if (r1.getLength() != r2.getLength())
                return false;

            if (!r1.getStyle().getStyleData().equals(r2.getStyle().getStyleData()))
                return false;
        }

        return true;
    }

    public void insert(final int pos,
                       final String text,
                       final CharacterStyleRunList styles,
                       final TextObjectList objects,
                       final TextChangeList textChanges) {
        // pos may equal the text length, which appends.
        if (pos < 0 || pos > getTextLength())
            throw new IndexOutOfBoundsException();

        // styles must cover exactly the inserted text so the style runs keep the text's total
        // length.
        if (styles.getLength() != text.length())
            throw new IllegalArgumentException();

        fText.insert(pos, text);
        fCharacterStyles.insert(pos, styles);
        // The object list is first widened by the inserted length, then the given objects are
        // placed at pos; a null objects argument skips only the second step.
        fTextObjects.insertRange(pos, text.length());
        if (objects != null)
            fTextObjects.insert(pos, objects);
        // Same two steps for changes: widen the domain, then set the given changes at pos unless
        // textChanges is null.
        fTextChanges.insertDomainRange(pos, text.length());
        if (textChanges != null)
            fTextChanges.setChanges(pos, textChanges);

        // Called after every edit that changes the text length, so paragraph styling follows the
        // new text.
        updateParagraphStyle(fText);
    }

    public void remove(final int offset, final int length) {
        if (offset < 0 || length < 0 || offset + length > getTextLength())
            throw new IndexOutOfBoundsException();

        // Replacing with an empty string deletes the range; each list then drops the same range so
        // all stay aligned with the text.
        fText.replace(offset, offset + length, "");
        fCharacterStyles.remove(offset, length);
        fTextObjects.removeRange(offset, length);
        fTextChanges.removeDomainRange(offset, length);

        updateParagraphStyle(fText);
    }

    public void replace(final int offset,
                        final int length,
                        final String text,
                        final CharacterStyleRunList styles,
                        final TextObjectList objects,
                        final TextChangeList textChanges) {
        if (offset < 0 || length < 0 || offset + length > getTextLength())
            throw new IndexOutOfBoundsException();

        if (styles.getLength() != text.length())
            throw new IllegalArgumentException();

        // Text and styles are replaced in one call each, while objects and changes are removed and
        // re-inserted as ranges because the new text may differ in length from length.
        fText.replace(offset, offset + length, text);
        fCharacterStyles.replace(offset, length, styles);
        fTextObjects.removeRange(offset, length);
        fTextObjects.insertRange(offset, text.length());
        if (objects != null)
            fTextObjects.insert(offset, objects);
        fTextChanges.removeDomainRange(offset, length);
        fTextChanges.insertDomainRange(offset, text.length());
        if (textChanges != null)
            fTextChanges.setChanges(offset, textChanges);

        updateParagraphStyle(fText);
    }

    public void replaceAll(final char search, final char replacement) {
        // Equal characters leave nothing to do.
        if (search == replacement)
            return;

        // A one-for-one character swap keeps the length, so styles, objects and changes need no
        // shifting and updateParagraphStyle is not called.
        for (int i = getTextLength() - 1; i >= 0; --i)
            if (fText.charAt(i) == search)
                fText.setCharAt(i, replacement);
    }

    public void setCharacterStyles(final int offset, final CharacterStyleRunList styles) {
        // Styles overwrite a range of their own length, so the text and the other lists are
        // untouched.
        if (offset < 0 || (offset + styles.getLength() > getTextLength()))
            throw new IndexOutOfBoundsException();

        fCharacterStyles.replace(offset, styles.getLength(), styles);
    }

    public void setTextChanges(final int offset, final int length, final TextChangeList textChanges) {
        // The changes must fit inside the range; removing and re-inserting a domain range of the
        // same length resets that span before setChanges places the new changes at offset.
        if (length < textChanges.getLength())
            throw new IllegalArgumentException();

        if (offset < 0 || (offset + length > getTextLength()))
            throw new IndexOutOfBoundsException();

        fTextChanges.removeDomainRange(offset, length);
        fTextChanges.insertDomainRange(offset, length);
        fTextChanges.setChanges(offset, textChanges);
    }

    /**
     * The edit methods keep the three lists below spanning this text's length.
     */
    private StringBuilder fText = new StringBuilder();

    private MutableCharacterStyleRunList fCharacterStyles = new MutableCharacterStyleRunList();

    private MutableTextObjectListImpl fTextObjects = new MutableTextObjectListImpl();

    private MutableTextChangeList fTextChanges = new MutableTextChangeList();
}
