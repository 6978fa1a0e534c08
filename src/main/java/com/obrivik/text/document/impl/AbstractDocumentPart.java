package com.obrivik.text.document.impl;

import com.obrivik.text.changes.MutableTextChangeList;
import com.obrivik.text.changes.TextChange;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

/**
Implements some useful miscellaneous methods for document data structures.
*/
public abstract class AbstractDocumentPart implements DocumentPart
{
	/**********************************************************************************************************
	 * 
	 * Explicitly overriding methods from Object.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public String toString()
	{
		// Builds the whole text and both style lists, so the cost grows with the size of the part.
		StringBuilder b = new StringBuilder(getClass().getSimpleName());
		b.append("(\"")
		.append(getText())
		.append("\", ")
		.append(getParagraphStyles())
		.append(", ")
		.append(getCharacterStyles())
		.append(')');
		return b.toString();
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Text inquiries.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public String getText()
	{
		return getText(0, getTextLength());
	}
	
	
	@Override
	public char charAt(int offset)
	{
		// Builds the whole text on every call. An offset out of range throws from String.charAt.
		return getText().charAt(offset);
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Properties of a given text offset/range.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public CharacterStyle getCharacterStyle(int offset)
	{
		// The end offset is rejected here because no character exists there.
		if (offset < 0 || offset >= getTextLength())
			throw new IndexOutOfBoundsException();
		
		Paragraph paragraph = paragraphAt(paragraphIndexForOffset(offset));
		// Paragraphs take offsets relative to their own start.
		return paragraph.getCharacterStyle(offset - paragraph.getDocumentOffset());
	}
	
	
	@Override
	public ParagraphStyleRunList getParagraphStyles()
	{
		return getParagraphStylesForParagraphRange(0, countParagraphs());
	}
	
	
	@Override
	public ParagraphStyle getParagraphStyleAtOffset(int offset)
	{
		// A zero-length range always covers exactly one paragraph. offset == getTextLength() is
		// accepted and gives the last paragraph at that offset.
		return getParagraphStylesForTextRange(offset, 0).runAt(0).getStyle();
	}
	
	
	@Override
	public ParagraphStyleRunList getParagraphStylesForTextRange(int offset, int length)
	{
		// The range may end exactly at the text length.
		if (offset < 0 || length < 0 || offset + length > getTextLength())
			throw new IndexOutOfBoundsException("offset: " + offset + ", length: " + length + ", offset + length: " +
				(offset + length) + ", getTextLength(): " + getTextLength());
		
		int paragraphIndex = paragraphIndexForOffset(offset);
		// The count includes the paragraphs at both ends. A range that ends exactly at a
		// paragraph's start still includes that paragraph. For example, with paragraphs at 0 and
		// 10, offset 3 and length 7 give indices 0 and 1, so the count is 2.
		int paragraphCount = paragraphIndexForOffset(offset + length) - paragraphIndex + 1;
		return getParagraphStylesForParagraphRange(paragraphIndex, paragraphCount);
	}
	
	
	@Override
	public ParagraphStyleRunList getParagraphStylesForParagraphRange(int paragraphIndex, int paragraphCount)
	{
		if (paragraphIndex < 0 || paragraphCount < 0 || paragraphIndex + paragraphCount > countParagraphs())
			throw new IndexOutOfBoundsException();
		
		MutableParagraphStyleRunList ret = new MutableParagraphStyleRunList();
		for (int i = paragraphIndex; i < paragraphIndex + paragraphCount; i++)
		{
			Paragraph p = paragraphAt(i);
			// Paragraph style runs are measured in paragraphs, so each paragraph adds a run of
			// length 1.
			ret.append(p.getParagraphStyle(), 1);
		}
		return ret;
	}
	
	
	/** Returns the index of the last paragraph whose document offset is not greater than <code>offset</code>.  Note
	that <code>offset == this.getTextLength()</code> is permitted. */
	@Override
	public int paragraphIndexForOffset(int offset)
	{
		return paragraphIndexForOffset(offset, countParagraphs());
	}
	
	
	/** Returns the paragraph at <code>paragraphIndexForOffset(offset)</code>.  Note that this means the
	<code>offset</code> parameter by itself doesn't tell you whether the offset is on the beginning or the end of any
	paragraphs, you have to check <code>paragraph.getDocumentOffset()</code>. */
	@Override
	public Paragraph getParagraphAtOffset(int offset)
	{
		return paragraphAt(paragraphIndexForOffset(offset));
	}
	
	
	/** Binary search over the paragraph document offsets. */
	private int paragraphIndexForOffset(int offset, int paragraphCount)
	{
		// Assumes paragraphs are in ascending document offset order. With no paragraphs, high is
		// -1, the loop is skipped and 0 is returned.
		int low = 0;
		int high = paragraphCount - 1;
		while (low < high)
		{
			// Rounds up, so low = mid always moves forward. With low 2 and high 3, mid is 3.
			// Rounding down would leave low at 2 forever.
			int mid = (low + high + 1) / 2;
			// Finds the last paragraph starting at or before offset. When empty paragraphs share
			// an offset, the one with the highest index wins. For example, with starts 0, 5, 5 and
			// offset 5, the result is 2.
			if (offset < paragraphAt(mid).getDocumentOffset())
				high = mid - 1;
			else
				low = mid;
		}
		return low;
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Text change inquiries.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public TextObject textObjectAt(int offset)
	{
		// Looks at a one-character range and gives null when no object starts there.
		TextObjectList list = getTextObjectsNoCopy(offset, 1, false);
		return list.countObjects() > 0 ? list.objectAt(0) : null;
	}
	
	
	@Override
	public TextChangeInfo textChangeInfoAt(int offset)
	{
		TextChangeList list = getTextChangesNoCopy(offset, 1, false);
		return list.countChanges() > 0 ? list.changeAt(0).getTextChangeInfo() : null;
	}
	
	
	@Override
	public TextChange textChangeAt(int offset)
	{
		// The cheap single-offset check comes first, so the full change list is only fetched when
		// a change exists.
		return textChangeInfoAt(offset) == null ? null : getTextChangesNoCopy().changeAtOffset(offset);
	}
	
	
	
	/*******************************************************************************************************************
	 * 
	 * Returns an immutable part of the document ranging from <code>offset</code> to <code>offset + length</code>.
	 * 
	 *******************************************************************************************************************/

	@Override
	public DocumentPart getPart(int offset, int length)
	{
		return new ImmutableDocumentPart(this, offset, length);
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Prefix and suffix tests.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public boolean startsWith(String s)
	{
		// Checked first so that getText is never asked for more text than exists.
		if (getTextLength() < s.length())
			return false;
		
		return getText(0, s.length()).equals(s);
	}
	
	
	@Override
	public boolean endsWith(String s)
	{
		int l = getTextLength();
		if (l < s.length())
			return false;
		
		// Compares the tail. For example, with length 10 and a 3-character s, it reads getText(7,
		// 3).
		return getText(l - s.length(), s.length()).equals(s);
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Visiting methods.
	 * 
	 **********************************************************************************************************/
	
	/** Visits the paragraph pieces within the given text range.  Equivalent to calling <code>visitParagraphParts(v,
	offset, length, false)</code>, see more docs about that method for an explanation.
	@throws IllegalArgumentException if <code>offset</code> or <code>length</code> is negative or
	<code>offset + length > getTextLength()</code> */
	protected boolean visitParagraphParts(ParagraphVisitor v, int offset, int length)
	{
		return visitParagraphParts(v, offset, length, false);
	}
	
	
	/** Visits the paragraph pieces within the given text range.  If <code>includeEnd</code> is <code>true</code> and
	the non-empty text range ends at the end of a paragraph that is followed by another one, then the visitor will be
	called "one more time" with the following paragraph and a zero length.
	@throws IllegalArgumentException if <code>offset</code> or <code>length</code> is negative or
	<code>offset + length > getTextLength()</code> */
	protected boolean visitParagraphParts(ParagraphVisitor v, int offset, int length, boolean includeEnd)
	{
		// Unlike the other range checks in this class, this one throws IllegalArgumentException.
		if (offset < 0 || length < 0 || offset + length > getTextLength())
			throw new IllegalArgumentException("offset: " + offset + "length: " + length + ", offset + length: " +
				(offset + length) + ", getTextLength(): " + getTextLength());
		
		// An empty range visits nothing, even when includeEnd is true.
		if (length == 0)
			return false;
		
		int paragraphCount = countParagraphs();
		int paragraphIndex = paragraphIndexForOffset(offset, paragraphCount);
		while (length > 0 && paragraphIndex < paragraphCount)
		{
			Paragraph p = paragraphAt(paragraphIndex);
			
			int paragraphOffset = offset - p.getDocumentOffset();
			int paragraphTextLength = p.getTextLength();
			if (paragraphOffset >= paragraphTextLength)
			{
				paragraphIndex ++;
				continue;
			}
			
			// Clips the part to the paragraph's end. For example, with paragraph length 8,
			// paragraphOffset 5 and length 10, the part length is 3.
			int paragraphPartLength = Math.min(length, paragraphTextLength - paragraphOffset);
			// A visitor returning true stops the walk, and true is passed back to the caller.
			if (v.visitParagraphPart(p, paragraphOffset, paragraphPartLength))
				return true;
			
			offset += paragraphPartLength;
			length -= paragraphPartLength;
			paragraphIndex ++;
		}
		// The extra zero-length visit happens only when the range stopped exactly at the previous
		// paragraph's end and a following paragraph exists.
		if (includeEnd && paragraphIndex > 0 && paragraphIndex < paragraphCount &&
			paragraphAt(paragraphIndex - 1).getDocumentEndOffset() == offset)
		{
			return v.visitParagraphPart(paragraphAt(paragraphIndex), 0, 0);
		}
		
		return false;
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Text replacement support.
	 * 
	 **********************************************************************************************************/
	
	/** Normalizes text for use in an insert/replace call, so that the results of this call can be given e.g. to
	<code>insert()</code> or <code>replace()</code>.
	@throws IndexOutOfBoundsException if <code>paragraphStyle == null</code> and <code>offset < 0 || offset >
	getTextLength()</code>. */
	protected DocumentPart normalizeText(int offset, String s, CharacterStyle characterStyle,
		ParagraphStyle paragraphStyle)
	{
		// The offset is checked only when the paragraph style has to be looked up there.
		if (paragraphStyle == null)
		{
			if (offset < 0 || offset > getTextLength())
				throw new IndexOutOfBoundsException();
			paragraphStyle = paragraphAt(paragraphIndexForOffset(offset)).getParagraphStyle();
		}
		// One character style run covers the whole string, so lengths always match here.
		return ImmutableDocumentPart.normalizeText(s, new MutableCharacterStyleRunList(characterStyle, s.length()),
			paragraphStyle, new MutableTextObjectListImpl(), new MutableTextChangeList());
	}
	
	
	/** Normalizes text for use in an insert/replace call, so that the results of this call can be given e.g. to
	<code>insert()</code> or <code>replace()</code>.
	@param paragraphStyle the paragraph style to use, if <code>null</code> then the paragraph style at the offset is
	used.
	@throws IndexOutOfBoundsException if <code>paragraphStyle == null</code> and <code>offset < 0 || offset >
	getTextLength()</code>.
	@throws IllegalArgumentException if the text length doesn't match the character style run list length. */
	protected final DocumentPart normalizeText(int offset, String s, CharacterStyleRunList characterStyles,
		ParagraphStyle paragraphStyle)
	{
		return normalizeText(offset, s, characterStyles, paragraphStyle, new MutableTextObjectListImpl());
	}
	
	
	/** Normalizes text for use in an insert/replace call, so that the results of this call can be given e.g. to
	<code>insert()</code> or <code>replace()</code>.
	@param paragraphStyle the paragraph style to use, if <code>null</code> then the paragraph style at the offset is
	used.
	@param objects text objects to associate with the text.
	@throws IndexOutOfBoundsException if <code>paragraphStyle == null</code> and <code>offset < 0 || offset >
	getTextLength()</code>.
	@throws IllegalArgumentException if the text length doesn't match the character style run list length. */
	protected final DocumentPart normalizeText(int offset, String s, CharacterStyleRunList characterStyles,
		ParagraphStyle paragraphStyle, TextObjectList objects)
	{
		return normalizeText(offset, s, characterStyles, paragraphStyle, objects, new MutableTextChangeList());
	}
	
	
	/** Normalizes text for use in an insert/replace call, so that the results of this call can be given e.g. to
	<code>insert()</code> or <code>replace()</code>.
	@param paragraphStyle the paragraph style to use, if <code>null</code> then the paragraph style at the offset is
	used.
	@param objects text objects to associate with the text.
	@param changes text changes to associate with the returned data.
	@throws IndexOutOfBoundsException if <code>paragraphStyle == null</code> and <code>offset < 0 || offset >
	getTextLength()</code>.
	@throws IllegalArgumentException if the text length doesn't match the character style run list length. */
	protected final DocumentPart normalizeText(int offset, String s, CharacterStyleRunList characterStyles,
		ParagraphStyle paragraphStyle, TextObjectList objects, TextChangeList changes)
	{
		// The length check comes first, so a mismatch is reported even when the offset is invalid.
		if (s.length() != characterStyles.getLength())
			throw new IllegalArgumentException("Text length (" + s.length() + ") doesn't match character styles " +
				"length (" + characterStyles.getLength() + ")");
		
		if (paragraphStyle == null)
		{
			if (offset < 0 || offset > getTextLength())
				throw new IndexOutOfBoundsException();
			paragraphStyle = paragraphAt(paragraphIndexForOffset(offset)).getParagraphStyle();
		}
		
		return ImmutableDocumentPart.normalizeText(s, characterStyles, paragraphStyle, objects, changes);
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Inner classes.
	 * 
	 **********************************************************************************************************/
	
	/** Call-back interface for traversing paragraph pieces.
	@see AbstractDocumentPart#visitParagraphParts(ParagraphVisitor, int, int). */
	protected static interface ParagraphVisitor
	{
		/** Visits a single paragraph part.
		@param p the paragraph being visited.
		@param offset the offset of the part starting at zero.
		@param length the length of the part.  If <code>length == 0</code> then the visitor is being visited because the
		text range has advanced right to the end of the previous paragraph.
		@return <code>true</code> if the visitor has completed, or <code>false</code> if the visitor should be called
		again for another paragraph part. */
		public boolean visitParagraphPart(Paragraph p, int offset, int length);
	}
}
