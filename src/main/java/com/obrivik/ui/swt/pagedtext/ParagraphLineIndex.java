/*
 * Immutable paragraph and line pair with value equality, hashing and ordering by paragraph first,
 * then line. add returns a new shifted index.
 */
package com.obrivik.ui.swt.pagedtext;

class ParagraphLineIndex implements Comparable<ParagraphLineIndex> {

	private int fParagraph;
	private int fLine;

	public ParagraphLineIndex(int paragraph, int line) {
		fParagraph = paragraph;
		fLine = line;
	}

	public int getParagraph() {
		return fParagraph;
	}

	public int getLine() {
		return fLine;
	}

	public ParagraphLineIndex add(int paragraphDelta, int line) {
		return new ParagraphLineIndex(fParagraph + paragraphDelta, fLine + line);
	}

	@Override
	public boolean equals (Object object) {
		if (object == this)
			return true;
		if (object == null) return false;
		if (object.getClass() == getClass()) {
			ParagraphLineIndex rhs = (ParagraphLineIndex)object;
			return fParagraph == rhs.fParagraph && fLine == rhs.fLine;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return fParagraph * 17 + fLine;
	}

	public int compareTo(ParagraphLineIndex rhs) {
		// Sign comes from subtraction: (2,5) against (2,9) gives -4, and (3,0) against (2,9) gives
		// 1.
		if (fParagraph == rhs.fParagraph)
			return fLine - rhs.fLine;
		return fParagraph - rhs.fParagraph;
	}

}
