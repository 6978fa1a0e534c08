/*
 * Stores one paragraph's text together with its style runs, text objects and text changes exactly
 * as given to the constructor. Whole-list getters return the stored lists; ranged getters delegate
 * to subListNoCopy on them. Passing the same list instances to several paragraphs or to a part
 * therefore shares them.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.ParagraphStyle;

class ImmutableParagraph extends AbstractParagraph
{
	private String fText;
	private CharacterStyleRunList fCharacterStyles;
	private TextObjectList fTextObjects;
	private TextChangeList fTextChanges;

	ImmutableParagraph(int documentOffset, ParagraphStyle paragraphStyle, String text,
			CharacterStyleRunList characterStyles, TextObjectList textObjects,
			TextChangeList textChanges)
	{
		// The superclass receives whether the text ends in '\n', so a paragraph built without a
		// trailing newline, such as the last one from normalizeText, reports false.
		super(documentOffset, paragraphStyle, text.endsWith("\n"));
		fText = text;
		fCharacterStyles = characterStyles;
		fTextObjects = textObjects;
		fTextChanges = textChanges;
	}

	//
	// TextObject methods
	//
	public boolean isEmpty()
	{
		return fText.length() == 0;
	}

	public int getTextLength()
	{
		return fText.length();
	}

	//
	// Text-related methods
	//
	public String getText()
	{
		return fText;
	}

	public String getText(int index, int length)
	{
		// The range is checked only by substring, which throws when index plus length goes past
		// the text.
		return fText.substring(index, index + length);
	}

	public CharacterStyleRunList getCharacterStyles()
	{
		// Both style getters hand out the stored list itself, not a copy.
		return fCharacterStyles;
	}

	public CharacterStyleRunList getCharacterStylesNoCopy()
	{
		return fCharacterStyles;
	}

	//
	// Text object methods
	//
	public TextObjectList getTextObjects()
	{
		return fTextObjects;
	}

	public TextObjectList getTextObjects(int index, int length, boolean shiftIndices)
	{
		// With shiftIndices true, object offsets become relative to index, e.g. an object at 12
		// with index 10 is reported at 2.
		return fTextObjects.subListNoCopy(index, length, shiftIndices);
	}

	public TextObjectList getTextObjectsNoCopy()
	{
		return fTextObjects;
	}

	public TextObjectList getTextObjectsNoCopy(int index, int length, boolean shiftIndices)
	{
		return fTextObjects.subListNoCopy(index, length, shiftIndices);
	}

	//
	// Change methods
	//
	public TextChangeList getTextChanges() {
		return fTextChanges;
	}

	public TextChangeList getTextChanges(int offset, int length, boolean shiftIndexes) {
		return fTextChanges.subListNoCopy(offset, length, shiftIndexes);
	}

	public TextChangeList getTextChangesNoCopy() {
		return fTextChanges;
	}

	public TextChangeList getTextChangesNoCopy(int offset, int length, boolean shiftIndexes) {
		return fTextChanges.subListNoCopy(offset, length, shiftIndexes);
	}

	//
	// Helper methods
	//
	public boolean isMutable()
	{
		return false;
	}
}
