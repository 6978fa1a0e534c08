package com.obrivik.text.autocorrect;

import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Document;

/**
 * Class represents an area a auto correct function may change.
 */
public final class AutoCorrectScope
{
	/** Document the correction is applied to */
	private final Document fDocument;
	/** Information about the text change for which a correction is necessary */
	private final TextChangeInfo fTextChangeInfo;
	/** Offset where a correction might influence the start of an auto
	 * correct scope */
	private final int fStart;
	/** Offset where a correction might influence the end of an auto
	 * correct scope */
	private int fEnd;


	/**
	 * Creates a new auto correct scope.
	 *
	 * @param document Document the correction is applied to
	 * @param startOffset Offset where a correction might influence
	 *                    the start of an auto correct scope
	 * @param endOffset Offset where a correction might influence
	 *                  the end of an auto correct scope
	 */
	public AutoCorrectScope(Document document, int startOffset, int endOffset)
	{
		// TextChangeInfo.NULL stands in when no change information is available.
		this(document, TextChangeInfo.NULL, startOffset, endOffset);
	}

	/**
	 * Creates a new auto correct scope.
	 *
	 * @param document Document the correction is applied to
	 * @param typeChangeInfo Information about the text change
	 * @param startOffset Offset where a correction might influence the
	 *                    start of an auto correct scope
	 * @param endOffset Offset where a correction might influence the
	 *                  end of an auto correct scope
	 */
	public AutoCorrectScope(Document document, TextChangeInfo typeChangeInfo, int startOffset, int endOffset)
	{
		fDocument = document;
		fTextChangeInfo = typeChangeInfo;
		fStart = startOffset;
		fEnd = endOffset;
	}


	/**
	 * Returns the document the correction is applied to
	 *
	 * @return Document
	 */
	public Document getDocument()
	{
		return fDocument;
	}

	/**
	 * Returns information about the text change
	 *
	 * @return TextChangeInfo
	 */
	public TextChangeInfo getTextChangeInfo()
	{
		return fTextChangeInfo;
	}

	/**
	 * Returns the offset where a correction might influence the start
	 * of an auto correct scope
	 *
	 * @return Offset
	 */
	public int getStart()
	{
		return fStart;
	}

	/**
	 * Returns the offset where a correction might influence the end
	 * of an auto correct scope
	 *
	 * @return Offset
	 */
	public int getEnd()
	{
		return fEnd;
	}


	/**
	 * Sets the offset where a correction might influence the end
	 * of an auto correct scope
	 *
	 * @param offset Offset
	 */
	public void setEnd(int offset)
	{
		// Only the end can move; the start stays fixed for the life of the scope.
		fEnd = offset;
	}


	/**
	 * Returns the character at the given position
	 * (Null character outside of the auto correct scope)
	 *
	 * @param pos Position
	 *
	 * @return Character
	 */
	public char charAt(int pos)
	{
		// The scope is the half-open range [start, end). Positions outside it yield '\0', so
		// callers can scan neighbours without their own bounds checks.
		if (pos < fStart || pos >= fEnd)
			return 0;

		return fDocument.charAt(pos);
	}

	/**
	 * Returns the text in the specified range. The range will
	 * be trimmed to the auto correct scope.
	 *
	 * @param offset Start offset
	 * @param length Range length
	 *
	 * @return Text
	 */
	public String getText(int offset, int length)
	{
		// The range is clipped to the scope. With scope 10..20, getText(5, 8) returns offsets
		// 10..13 (3 chars), and getText(18, 5) returns 18..20.
		int end = Math.min(offset + length, fEnd);
		offset = Math.max(offset, fStart);

		// A range wholly outside the scope, or of zero length, gives an empty string.
		if (offset >= end)
			return "";

		return fDocument.getText(offset, end - offset);
	}
}
