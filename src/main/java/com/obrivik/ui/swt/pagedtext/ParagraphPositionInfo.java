/*
 * Value holding a page, a paragraph and a double position, ordered by page, then paragraph, then
 * position.
 */
package com.obrivik.ui.swt.pagedtext;

public class ParagraphPositionInfo implements Comparable<ParagraphPositionInfo> {

	private int fPage;
	private int fParagraph;
	private double fPosition;

	public ParagraphPositionInfo(int page, int paragraph, double position) {
		fPage = page;
		fParagraph = paragraph;
		fPosition = position;
	}

	public int getPage() {
		return fPage;
	}

	public int getParagraph() {
		return fParagraph;
	}

	public double getPosition() {
		return fPosition;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o != null && o.getClass() == getClass()) {
			ParagraphPositionInfo info = (ParagraphPositionInfo)o;
			return fPage == info.fPage && fParagraph == info.fParagraph && fPosition == info.fPosition;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The position is scaled by 10 and truncated, so 2.31 and 2.35 add the same term.
		return fPage * 17 * 17 * 17 + fParagraph * 17 + (int)(10.0 * fPosition);
	}

	public int compareTo(ParagraphPositionInfo rhs) {
		if (fPage != rhs.fPage)
			return fPage - rhs.fPage;
		if (fParagraph != rhs.fParagraph)
			return fParagraph - rhs.fParagraph;
		// Positions are compared in hundredths, truncated toward zero: 1.005 against 1.0 gives
		// (int)0.5 = 0, so differences under 0.01 compare as equal.
		return (int)(100.0 * fPosition - 100.0 * rhs.fPosition);
	}

	/**
	 * Same as compareTo but skips the paragraph, so entries on one page compare by position alone.
	 */
	public int comparePagePosition(ParagraphPositionInfo rhs) {
		if (fPage != rhs.fPage)
			return fPage - rhs.fPage;
		return (int)(100.0 * fPosition - 100.0 * rhs.fPosition);
	}

}
