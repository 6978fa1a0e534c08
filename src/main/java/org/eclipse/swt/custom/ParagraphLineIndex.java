package org.eclipse.swt.custom;

/**
 * Class to make a paragraph、line index
 *
 */
class ParagraphLineIndex implements Comparable<ParagraphLineIndex>
{
	/**
	 * Paragraph index
	 */
	private int fParagraph;
	/**
	 * Line index
	 */
	private int fLine;

	/**
	 * Constructs a new ParagraphLineIndex object 而用 paragraph index 和 line index
	 *
	 * @param paragraph paragraph index
	 * @param line line index
	 */
	public ParagraphLineIndex(int paragraph, int line) 
	{
		super();
		fParagraph = paragraph;
		fLine = line;
	}

	/**
	 * Gets paragraph index
	 *
	 * @return int 
	 */
	public int getParagraph() 
	{
		return fParagraph;
	}

	/**
	 * Gets line index
	 *
	 * @return int 
	 */
	public int getLine() 
	{
		return fLine;
	}


	/**
	 * 实现equals方法
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (obj == this) 
		{
			return true;
		}

		// Comparing exact classes keeps equals symmetric if subclasses appear.
		if (obj == null || obj.getClass() != getClass()) 
		{
			return false;
		}
		
		ParagraphLineIndex idx = (ParagraphLineIndex)obj;
		return fParagraph == idx.fParagraph && fLine == idx.fLine;
	}

	/**
	 * 实现hashcode方法
	 */
	@Override
	public int hashCode() 
	{
		// Equal indexes always hash equally, but different pairs can collide. For example, (0, 17)
		// and (1, 0) both give 17.
		return fParagraph * 17 + fLine;
	}

	@Override
	public int compareTo(ParagraphLineIndex o) 
	{
		// Orders by paragraph first, then by line. The result is zero only when both match, which
		// agrees with equals.
		if (fParagraph == o.fParagraph) 
		{
			return fLine - o.fLine;
		} 
		else 
		{
			return fParagraph - o.fParagraph;
		}
	}


}
