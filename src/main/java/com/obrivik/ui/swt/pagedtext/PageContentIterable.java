package com.obrivik.ui.swt.pagedtext;

/**
 * Paged content that can be walked page by page.
 */
public interface PageContentIterable {

	void dispose();

	int countPages();

	void iteratePages(PageContentIterator iterator);

	void iteratePages(int firstPageIndex, int lastPageIndex, PageContentIterator iterator);
}
