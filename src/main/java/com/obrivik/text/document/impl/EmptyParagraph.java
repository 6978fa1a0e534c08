/*
 * Stands for a paragraph with no text at all. Every query answers as for zero length: an empty
 * string, shared empty constant lists for styles, objects and changes, and no mutation.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.ParagraphStyle;

/**
 * Implementation of an empty paragraph without any text.
 */
class EmptyParagraph extends AbstractParagraph {
	EmptyParagraph(int documentOffset, ParagraphStyle paragraphStyle) {
		// ImmutableParagraph passes whether its text ends in a newline for this argument; an empty
		// paragraph has no newline, so false is passed.
		super(documentOffset, paragraphStyle, false);
	}

	public final boolean isEmpty() {
		return true;
	}

	public final int getTextLength() {
		return 0;
	}

	public final String getText() {
		return "";
	}

	public final String getText(int index, int length) {
		// The only valid range is offset 0 with length 0; for example getText(0, 1) throws
		// IndexOutOfBoundsException.
		if(index == 0 && length == 0)
			return "";
		else
			throw new IndexOutOfBoundsException();
	}

	public final CharacterStyleRunList getCharacterStyles() {
		// The copy and no-copy variants return the same shared constant, so anything done to it is
		// seen by every empty paragraph.
		return MutableCharacterStyleRunList.EMPTY_LIST;
	}

	public final CharacterStyleRunList getCharacterStylesNoCopy() {
		return MutableCharacterStyleRunList.EMPTY_LIST;
	}

	public final TextObjectList getTextObjects() {
		return TextObjectList.EMPTY_LIST;
	}

	/**
	 * The range and shift arguments are ignored because an empty list stays empty for any range.
	 */
	public final TextObjectList getTextObjects(int index, int length, boolean shiftIndices) {
		return TextObjectList.EMPTY_LIST;
	}

	public final TextObjectList getTextObjectsNoCopy() {
		return TextObjectList.EMPTY_LIST;
	}

	public final TextObjectList getTextObjectsNoCopy(
			int index, int length, boolean shiftIndices) {
		return TextObjectList.EMPTY_LIST;
	}

	public TextChangeList getTextChanges() {
		return TextChangeList.EMPTY_LIST;
	}

	public TextChangeList getTextChanges(int offset, int length,
			boolean performShift) {
		return TextChangeList.EMPTY_LIST;
	}

	public TextChangeList getTextChangesNoCopy() {
		return TextChangeList.EMPTY_LIST;
	}

	public TextChangeList getTextChangesNoCopy(int offset, int length,
			boolean performShift) {
		return TextChangeList.EMPTY_LIST;
	}

	public final boolean isMutable() {
		return false;
	}
}
