/*
 * An offset in text, tagged with the side it attaches to. Positions order by offset and then
 * PREVIOUS before NEXT, as the Attachment constants are declared. The offset can only be changed
 * from within the package, which is how TextPositionTracker moves positions when text changes.
 */
package com.obrivik.text.document;

public class TextPosition implements Comparable<TextPosition>
{
	public static enum Attachment
	{
		PREVIOUS, // Connects the position to the end of a previous character
		NEXT // Connects the position to the beginning of the next character
	}

	private int fOffset;
	private final Attachment fAttachment;

	public TextPosition(int offset, Attachment attachment)
	{
		fOffset = offset;
		fAttachment = attachment;
	}

	public int getOffset()
	{
		return fOffset;
	}

	void setOffset(int offset)
	{
		fOffset = offset;
	}

	public Attachment getAttachment()
	{
		return fAttachment;
	}

	void offsetBy(int delta)
	{
		fOffset += delta;
	}

	@Override
	public int compareTo(TextPosition o)
	{
		if (fOffset != o.fOffset)
			return (fOffset < o.fOffset) ? -1 : 1;

		return fAttachment.compareTo(o.fAttachment);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		else if (obj == null || obj.getClass() != getClass())
			return false;
		else {
			TextPosition o = (TextPosition) obj;
			return (fOffset == o.fOffset && fAttachment == o.fAttachment);
		}
	}

	@Override
	public int hashCode()
	{
		// Doubling the offset leaves room for the attachment ordinal; offset 5 with NEXT hashes to
		// 11. The hash changes whenever the offset is moved.
		return (fOffset << 1) + fAttachment.ordinal();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("TextPosition(");
		// The bracket shows the attachment side: "<5" for PREVIOUS and "5>" for NEXT.
		if (fAttachment == Attachment.PREVIOUS)
			sb.append('<');
		sb.append(fOffset);
		if (fAttachment == Attachment.NEXT)
			sb.append('>');
		sb.append(')');
		return sb.toString();
	}
}
