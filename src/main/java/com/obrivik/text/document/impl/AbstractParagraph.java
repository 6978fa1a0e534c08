package com.obrivik.text.document.impl;

import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

/** An abstract base for implementations of <code>Paragraph</code> objects. */
public abstract class AbstractParagraph extends AbstractDocumentPart implements Paragraph
{
	/**
	 * The start of this paragraph in the containing document. It is protected and mutable so the
	 * owner can shift it.
	 */
	protected int fDocumentOffset;
	/**
	 * Its length is 1 for an unterminated paragraph and 2 for a terminated one, and it doubles as
	 * the paragraph count.
	 */
	protected SingleParagraphStyleRunList fParagraphStyleRunList;
	
	
	
	
	public AbstractParagraph(int documentOffset, ParagraphStyle paragraphStyle,
		boolean terminatedWithLineBreak)
	{
		fDocumentOffset = documentOffset;
		// updateParagraphStyle does not read fDocumentOffset, so the order of these two lines does
		// not matter.
		updateParagraphStyle(paragraphStyle, terminatedWithLineBreak);
	}
	
	
	
	
	/**********************************************************************************************************
	 * 
	 * Document offset inquiries.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public int getDocumentOffset()
	{
		return fDocumentOffset;
	}
	
	
	@Override
	public int getDocumentEndOffset()
	{
		// The text length includes any trailing line break, so the end offset lies after it.
		return fDocumentOffset + getTextLength();
	}
	
	
	
	/***********************************************************************************************************
	 * 
	 * Paragraph enumeration.
	 * 
	 ***********************************************************************************************************/
	
	@Override
	public int countParagraphs()
	{
		return fParagraphStyleRunList.getLength();
	}
	
	/** Index 0 is this paragraph; index 1 exists only for terminated paragraphs and is the empty paragraph after the
	line break. */
	@Override
	public Paragraph paragraphAt(int index)
	{
		if (index == 0)
			return this;
		else if (index == 1 && fParagraphStyleRunList.getLength() > 1)
			return new EmptyParagraph(getDocumentEndOffset(), fParagraphStyleRunList.getStyle());
		else
			throw new IndexOutOfBoundsException();
	}
	
	
	@Override
	public boolean containsParagraph(Paragraph p)
	{
		return p == this;
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Paragraph lookup.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public int paragraphIndexForOffset(int offset)
	{
		int length = getTextLength();
		
		if (offset < 0 || offset > length)
			throw new IndexOutOfBoundsException();
		
		// The end offset belongs to the empty paragraph after a line break. For "ab\n", offsets 0
		// to 2 give 0 and offset 3 gives 1. For an unterminated paragraph it is always 0.
		return offset == length ? fParagraphStyleRunList.getLength() - 1 : 0;
	}
	
	
	
	/***********************************************************************************************************
	 * 
	 * Text property queries.
	 * 
	 ***********************************************************************************************************/
	
	@Override
	public CharacterStyleRunList getCharacterStyles(int offset, int length)
	{
		return getCharacterStylesNoCopy().subList(offset, length);
	}
	
	
	@Override
	public CharacterStyleRunList getCharacterStylesNoCopy(int offset, int length)
	{
		return getCharacterStylesNoCopy().subListNoCopy(offset, length);
	}
	
	
	@Override
	public CharacterStyle getCharacterStyle(int offset)
	{
		return getCharacterStylesNoCopy().styleAtOffset(offset);
	}
	
	
	
	/***********************************************************************************************************
	 * 
	 * Paragraph property queries.
	 * 
	 ***********************************************************************************************************/
	
	/** Returns a paragraph style run list containing the style for this paragraph. */
	@Override
	public ParagraphStyleRunList getParagraphStyles()
	{
		return fParagraphStyleRunList;
	}
	
	
	/** Sets the style of this paragraph. */
	void setParagraphStyle(ParagraphStyle paragraphStyle)
	{
		// Only the style changes; the 1-or-2 length that marks termination is kept.
		fParagraphStyleRunList = new SingleParagraphStyleRunList(paragraphStyle, fParagraphStyleRunList.getLength());
	}
	
	
	/** Returns the requested part of this paragraph's style run list. */
	@Override
	public ParagraphStyleRunList getParagraphStylesForParagraphRange(int paragraphOffset, int paragraphCount)
	{
		return fParagraphStyleRunList.subList(paragraphOffset, paragraphCount);
	}
	
	
	/** Returns the style of this paragraph.  Same as <code>getParagraphStyles().runAt(0).getStyle()</code>. */
	@Override
	public ParagraphStyle getParagraphStyle()
	{
		return fParagraphStyleRunList.getStyle();
	}
	
	
	
	/***********************************************************************************************************
	 * 
	 * Miscellaneous stuff.
	 * 
	 ***********************************************************************************************************/
	
	/** Updates the <code>fParagraphStyleRunList</code> to keep the current paragraph style, with a length depending on
	whether the specified text ends with a line break.  The value of <code>fDocumentOffset</code> is not used. */
	protected void updateParagraphStyle(CharSequence text)
	{
		int l = text.length();
		// Empty text counts as unterminated.
		updateParagraphStyle(getParagraphStyle(), l > 0 && text.charAt(l - 1) == '\n');
	}
	
	
	/** Sets the single paragraph style run to have the indicated style and length.  Length will be 1 for non terminated
	paragraphs, and 2 for terminated ones. */
	protected void updateParagraphStyle(ParagraphStyle paragraphStyle, boolean newlineTerminated)
	{
		fParagraphStyleRunList = new SingleParagraphStyleRunList(paragraphStyle, newlineTerminated ? 2 : 1);
	}
}
