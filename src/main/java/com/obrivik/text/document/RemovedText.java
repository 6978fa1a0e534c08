package com.obrivik.text.document;

import com.obrivik.text.changes.TextChangeContext;

/**
 * This class represents text marked as removed. It implements TextObject to allow including inside text. For removed text
 * this object represents a data storage for the removed text.
 */
public abstract class RemovedText implements ToolKitTextObject
{
	/**
	 * Is this RemovedText representing a simple text insertion/removal.
	 *
	 * @return true if complex.
	 */
	public abstract boolean isComplex();

	public abstract Document getRemovedText(TextChangeContext changeContext);

	public abstract int getTextLength(TextChangeContext changeContext);

	/**
	 * Get the substring of the original text.
	 *
	 * @param offset
	 *            offset.
	 * @param length
	 *            length.
	 * @param changeContext
	 *            change context.
	 * @return the text substring.
	 */
	public abstract String getText(int offset, int length, TextChangeContext changeContext);

	/**
	 * Merge with previous RemovedText contents.
	 *
	 * @param previous
	 *            previous RemovedText.
	 * @param changeContext
	 *            change context.
	 */
	public abstract void mergeAtStart(RemovedText previous, TextChangeContext changeContext);

	/**
	 * Merge with following RemovedText contents.
	 *
	 * @param next
	 *            next RemovedText.
	 * @param changeContext
	 *            change context.
	 */
	public abstract void mergeAtEnd(RemovedText next, TextChangeContext changeContext);

	/**
	 * Removed text occupies no horizontal space.
	 */
	@Override
	public int getWidth()
	{
		return 0;
	}

	/**
	 * Ascent and descent pass their inputs back unchanged, so removed text never alters line
	 * height.
	 */
	@Override
	public int getAscent(int top)
	{
		return top;
	}

	@Override
	public int getDescent(int bottom)
	{
		return bottom;
	}

	/**
	 * The object serves as its own toolkit object.
	 */
	@Override
	public Object getToolKitObject()
	{
		return this;
	}
}
