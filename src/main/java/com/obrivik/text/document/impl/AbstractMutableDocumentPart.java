/*
 * Supplies the convenience forms of a mutable document part's reading, inserting, appending,
 * replacing, removing and restyling calls by reducing each to a small set of abstract primitives.
 * Whole-content getters pass the range 0 to getTextLength() to their ranged forms. String-based
 * insert and replace first turn the text and styles into a DocumentPart through normalizeText,
 * then hand that part to the DocumentPart insert or replace, with or without change info. Append
 * calls insert at the current text length, and setText is a replace of the whole current text.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.changes.MutableTextChangeList;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.MutableDocumentPart;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

public abstract class AbstractMutableDocumentPart extends AbstractDocumentPart implements MutableDocumentPart
{
	@Override
	public boolean isMutable()
	{
		return true;
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Character style data acquisition.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public CharacterStyleRunList getCharacterStyles()
	{
		// The range always starts at 0 and spans getTextLength(), so an empty part yields a range
		// of length 0.
		return getCharacterStyles(0, getTextLength());
	}
	
	
	@Override
	public CharacterStyleRunList getCharacterStylesNoCopy()
	{
		return getCharacterStylesNoCopy(0, getTextLength());
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Text change data acquisition.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public TextChangeList getTextChanges()
	{
		// The trailing false is passed through unchanged to the ranged form, the same as in the
		// other whole-content getters below.
		return getTextChanges(0, getTextLength(), false);
	}
	
	
	@Override
	public TextChangeList getTextChangesNoCopy()
	{
		return getTextChangesNoCopy(0, getTextLength(), false);
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Text object data acquisition.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public TextObjectList getTextObjects()
	{
		return getTextObjects(0, getTextLength(), false);
	}
	
	
	@Override
	public TextObjectList getTextObjectsNoCopy()
	{
		return getTextObjectsNoCopy(0, getTextLength(), false);
	}
	
	
	
	/*******************************************************************************************************************
	 * 
	 * Insertion.
	 * 
	 *******************************************************************************************************************/
	
	@Override
	public int insert(int offset, String s, CharacterStyle characterStyle)
	{
		// With a null paragraph style, normalizeText checks that offset lies in
		// 0..getTextLength(), throwing IndexOutOfBoundsException otherwise, and takes the style of
		// the paragraph found by paragraphIndexForOffset(offset).
		return insert(offset, normalizeText(offset, s, characterStyle, null));
	}
	
	@Override
	public int insert(int offset, String s, CharacterStyle characterStyle, TextChangeInfo changeInfo)
	{
		return insert(offset, normalizeText(offset, s, characterStyle, null), changeInfo);
	}
	
	
	@Override
	public int insert(int offset, String s, CharacterStyle characterStyle, ParagraphStyle paragraphStyle)
	{
		// With an explicit paragraph style, normalizeText skips its offset check, so an
		// out-of-range offset is only caught by the DocumentPart insert.
		return insert(offset, normalizeText(offset, s, characterStyle, paragraphStyle));
	}
	
	@Override
	public int insert(int offset, String s, CharacterStyle characterStyle, ParagraphStyle paragraphStyle,
		TextChangeInfo changeInfo)
	{
		return insert(offset, normalizeText(offset, s, characterStyle, paragraphStyle), changeInfo);
	}
	
	
	/**
	 * The run-list forms throw IllegalArgumentException before any bounds check when s.length()
	 * differs from the run list length; for example "ab" with a run list of length 3 fails.
	 */
	@Override
	public int insert(int offset, String s, CharacterStyleRunList characterStyles)
	{
		return insert(offset, normalizeText(offset, s, characterStyles, null));
	}
	
	
	@Override
	public int insert(int offset, String s, CharacterStyleRunList characterStyles, ParagraphStyle paragraphStyle)
	{
		return insert(offset, normalizeText(offset, s, characterStyles, paragraphStyle));
	}
	
	
	/**
	 * The objects list is handed to normalizeText together with an empty change list, and the
	 * paragraph style again comes from the offset.
	 */
	@Override
	public int insert(int offset, String s, CharacterStyleRunList characterStyles, TextObjectList objects)
	{
		return insert(offset, normalizeText(offset, s, characterStyles, null, objects));
	}
	
	@Override
	public int insert(int offset, DocumentPart part)
	{
		// The cast makes the null select the TextChangeInfo overload, so all DocumentPart inserts
		// end in the same abstract call.
		return insert(offset, part, (TextChangeInfo)null);
	}
	
	@Override
	public int insert(int offset, TextObject object, CharacterStyle characterStyle)
	{
		return insert(offset, object, characterStyle, null);
	}
	
	
	
	/*******************************************************************************************************************
	 * 
	 * Removal.
	 * 
	 *******************************************************************************************************************/
	
	@Override
	public int remove(int offset, int length)
	{
		// Removal without change info passes null to the three-argument remove.
		return remove(offset, length, null);
	}
	
	
	
	/*******************************************************************************************************************
	 * 
	 * Appending.
	 * 
	 *******************************************************************************************************************/
	
	@Override
	public final int append(String s, CharacterStyle characterStyle)
	{
		// Appending passes the current text length as offset, which normalizeText accepts, and
		// paragraphIndexForOffset picks the last paragraph whose offset is not past the end; for
		// "ab\n", held as paragraphs at 0 and 3, the empty paragraph at 3 supplies the style.
		return insert(getTextLength(), s, characterStyle);
	}
	
	
	@Override
	public final int append(String s, CharacterStyle characterStyle, TextChangeInfo changeInfo)
	{
		return insert(getTextLength(), s, characterStyle, changeInfo);
	}
	
	
	@Override
	public final int append(String s, CharacterStyle characterStyle, ParagraphStyle paragraphStyle)
	{
		return insert(getTextLength(), s, characterStyle, paragraphStyle);
	}
	
	
	@Override
	public final int append(String s, CharacterStyle characterStyle, ParagraphStyle paragraphStyle,
		TextChangeInfo changeInfo)
	{
		return insert(getTextLength(), s, characterStyle, paragraphStyle, changeInfo);
	}
	
	
	@Override
	public final int append(String s, CharacterStyleRunList characterStyles)
	{
		return insert(getTextLength(), s, characterStyles);
	}
	
	@Override
	public final int append(String s, CharacterStyleRunList characterStyles, ParagraphStyle paragraphStyle)
	{
		return insert(getTextLength(), s, characterStyles, paragraphStyle);
	}
	
	@Override
	public final int append(String s, CharacterStyleRunList characterStyles, TextObjectList objects)
	{
		return insert(getTextLength(), s, characterStyles, objects);
	}
	
	@Override
	public final int append(DocumentPart part)
	{
		// The part is inserted at the end through insert(int, DocumentPart), so it carries null
		// change info.
		return insert(getTextLength(), part);
	}
	
	
	
	/*******************************************************************************************************************
	 * 
	 * Replacement of textual content.
	 * 
	 *******************************************************************************************************************/
	
	@Override
	public int replace(int offset, int length, String s, CharacterStyle characterStyle)
	{
		// For replacement the style lookup uses offset, the start of the replaced range, not its
		// end; so replacing "b\nc" in "ab\ncd" takes the first paragraph's style.
		return replace(offset, length, normalizeText(offset, s, characterStyle, null));
	}
	
	@Override
	public int replace(int offset, int length, String s, CharacterStyle characterStyle, TextChangeInfo changeInfo)
	{
		return replace(offset, length, normalizeText(offset, s, characterStyle, null), changeInfo);
	}
	
	
	@Override
	public int replace(int offset, int length, String s, CharacterStyle characterStyle,
		ParagraphStyle paragraphStyle)
	{
		return replace(offset, length, normalizeText(offset, s, characterStyle, paragraphStyle));
	}
	
	
	@Override
	public int replace(int offset, int length, String s, CharacterStyle characterStyle, ParagraphStyle paragraphStyle,
		TextChangeInfo changeInfo)
	{
		return replace(offset, length, normalizeText(offset, s, characterStyle, paragraphStyle), changeInfo);
	}
	
	
	@Override
	public int replace(int offset, int length, String s, CharacterStyleRunList characterStyles)
	{
		return replace(offset, length, normalizeText(offset, s, characterStyles, null));
	}
	
	
	@Override
	public int replace(int offset, int length, String s, CharacterStyleRunList characterStyles,
		ParagraphStyle paragraphStyle)
	{
		return replace(offset, length, normalizeText(offset, s, characterStyles, paragraphStyle));
	}
	
	
	@Override
	public int replace(int offset, int length, String s, CharacterStyleRunList characterStyles, TextObjectList objects)
	{
		return replace(offset, length, normalizeText(offset, s, characterStyles, null, objects));
	}
	
	/**
	 * Without change info the four-argument replace receives null, matching the removal and
	 * insertion shortcuts.
	 */
	@Override
	public int replace(int offset, int length, DocumentPart part)
	{
		return replace(offset, length, part, null);
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Setting text.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public void setText(String s, CharacterStyle characterStyle)
	{
		// Wrapping the single style in a run list of length s.length() guarantees normalizeText's
		// length check passes; the whole range 0..getTextLength() is replaced, so on an empty part
		// this acts as an insert at 0 that takes the first paragraph's style.
		replace(0, getTextLength(), s, new MutableCharacterStyleRunList(characterStyle, s.length()));
	}
	
	
	@Override
	public void setText(String s, CharacterStyle characterStyle, ParagraphStyle paragraphStyle)
	{
		replace(0, getTextLength(), s, new MutableCharacterStyleRunList(characterStyle, s.length()), paragraphStyle);
	}
	
	
	@Override
	public void setText(String s, CharacterStyleRunList characterStyles)
	{
		replace(0, getTextLength(), s, characterStyles);
	}
	
	
	@Override
	public void setText(String s, CharacterStyleRunList characterStyles, ParagraphStyle paragraphStyle)
	{
		replace(0, getTextLength(), s, characterStyles, paragraphStyle);
	}
	
	
	/**
	 * The text objects reach normalizeText with a null paragraph style, so the first paragraph's
	 * style is kept for the new text.
	 */
	@Override
	public void setText(String s, CharacterStyleRunList characterStyles, TextObjectList objects)
	{
		replace(0, getTextLength(), s, characterStyles, objects);
	}
	
	
	@Override
	public void setText(DocumentPart part)
	{
		replace(0, getTextLength(), part);
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Paragraph style modification.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public void setParagraphStyle(int offset, ParagraphStyle paragraphStyle)
	{
		setParagraphStyles(offset, new SingleParagraphStyleRunList(paragraphStyle));
	}

	@Override
	public void setParagraphStyle(int offset, int length, ParagraphStyle style)
	{
		// In this package's paragraph style run lists each paragraph counts as one unit
		// (getParagraphStylesForParagraphRange appends a run of 1 per paragraph), and length is
		// used unchanged as the run length.
		setParagraphStyles(offset, new MutableParagraphStyleRunList(style, length));
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Text change modification.
	 * 
	 **********************************************************************************************************/
	
	/** Sets the text change info for text in a given range.
	@see #setTextChanges(int, int, TextChangeList). */
	@Override
	public void setTextChanges(int offsetInList, int length, TextChangeInfo info)
	{
		// The single change is placed at 0 in a fresh list, relative to that list's start, and
		// setTextChanges then applies it at offsetInList; for offsetInList 5 and length 3 the
		// change covers list range 0..3 and lands on document range 5..8.
		MutableTextChangeList list = new MutableTextChangeList();
		list.setChange(0, length, info);
		setTextChanges(offsetInList, length, list);
	}
}
