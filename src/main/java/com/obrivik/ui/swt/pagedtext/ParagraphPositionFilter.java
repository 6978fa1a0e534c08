package com.obrivik.ui.swt.pagedtext;

/**
 * Interface for document layout filters
 */
public interface ParagraphPositionFilter {

	/**
	 * Takes a paragraph position from the paginator and returns the position to use instead.
	 */
	public ParagraphPositionInfo getParagraphOffset(
			PageContentLayouter paginator, ParagraphPositionInfo position);
}
