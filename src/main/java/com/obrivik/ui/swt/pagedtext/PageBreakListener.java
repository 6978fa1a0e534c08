package com.obrivik.ui.swt.pagedtext;

/**
 * Implemented by content that adds paragraphs around page breaks (e.g. "(MORE)" and
 * "(CONT'D)") and reserves room for them.
 */
public interface PageBreakListener {

	public static class StyledPageBreakInfo {
		public PagedTextPageContentProvider.StyledParagraph leadingParagraph;
		public PagedTextPageContentProvider.StyledParagraph trailingParagraph;
	}

	StyledPageBreakInfo getPageBreakInfo(int pageIndex, boolean leaveParagraphIntact);

	double getReservedLeadingHeight(int pageIndex);

	double getReservedTrailingHeight(int pageIndex);
}
