package com.obrivik.text.document.impl;

import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.style.CharacterStyle;

/**
 * Adds the insert and append overloads that take no character style. Text inserted this way gets
 * the style of the existing text at the insertion point.
 */
public abstract class AbstractDocument extends AbstractMutableDocumentPart implements Document
{
	/************************************************************************************************************
	 * 
	 * Cloning.
	 * 
	 ************************************************************************************************************/
	
	@Override
	public abstract Document clone();
	
	
	
	/************************************************************************************************************
	 * 
	 * Insertion and appending using the character style at the insertion offset.
	 * 
	 ************************************************************************************************************/
	
	@Override
	public int insert(int offset, TextObject object)
	{
		return insert(offset, object, (TextChangeInfo)null);
	}
	
	@Override
	public int insert(int offset, String s)
	{
		// The length is read once, so the bounds check and the style lookup see the same value.
		final int documentTextLength = getTextLength();
		// offset == getTextLength() is allowed, so this also serves as the append path.
		if (offset < 0 || offset > documentTextLength)
			throw new IndexOutOfBoundsException();
		
		// The style is taken from the text as it is before the insertion.
		return insert(offset, s, styleAtOffsetOrDefault(offset, documentTextLength));
	}
	
	@Override
	public int insert(int offset, String s, TextChangeInfo changeInfo)
	{
		final int documentTextLength = getTextLength();
		if (offset < 0 || offset > documentTextLength)
			throw new IndexOutOfBoundsException();
		
		return insert(offset, s, styleAtOffsetOrDefault(offset, documentTextLength), changeInfo);
	}
	
	@Override
	public int insert(int offset, TextObject object, TextChangeInfo changeInfo)
	{
		final int documentTextLength = getTextLength();
		if (offset < 0 || offset > documentTextLength)
			throw new IndexOutOfBoundsException();
		
		return insert(offset, object, styleAtOffsetOrDefault(offset, documentTextLength), changeInfo);
	}
	
	@Override
	public final int append(String s)
	{
		// The end offset is read when called, so appended text gets the style of the current last
		// character, or the default style when the document is empty.
		return insert(getTextLength(), s);
	}
	
	@Override
	public final int append(TextObject object)
	{
		return insert(getTextLength(), object);
	}
	
	/** Returns the character style at <code>offset</code> if <code>offset < getTextLength()</code> otherwise this
	method will return the character style of the last character if <code>offset == getTextLength()</code>, but only if
	<code>getTextLength() > 0</code>, otherwise it will return
	<code>{@link #getDefaultCharacterStyle()}</code>. */
	@Override
	public CharacterStyle styleAtOffsetOrDefault(int offset)
	{
		return styleAtOffsetOrDefault(offset, getTextLength());
	}
	
	/** Faster version if you have the text length handy. */
	private CharacterStyle styleAtOffsetOrDefault(int offset, int documentTextLength)
	{
		// An empty document has no character to take a style from.
		if (documentTextLength == 0)
			return getDefaultCharacterStyle();
		
		// At the end offset there is no character, so the last one is used instead. For example,
		// with length 5 and offset 5, this returns the style of character 4.
		return getCharacterStyle(offset < documentTextLength ? offset : documentTextLength - 1);
	}
}
