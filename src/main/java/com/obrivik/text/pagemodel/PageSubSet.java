package com.obrivik.text.pagemodel;

/**
 * Describes a subset of pages, used for page properties such as margins.
 * Possible page subsets are:
 * <ul>
 * <li>odd pages
 * <li>even pages
 * <li>first page
 * <li>second page
 * </ul>
 */
public enum PageSubSet {
	
	/** all odd pages */
	ODD,
	
	/** all even pages */
	EVEN,
	
	/** the first page */
	FIRST,
	
	/** the second page */
	SECOND;
	
	/**
	 * Returns the page subset the specified page fits best in.
	 * @param pageIndex the index of the page to find the matching page subset for
	 * @return the page subset the specified page fits best in
	 */
	static public PageSubSet forPageIndex(int pageIndex) {
		// Indices are zero-based, so even indices from 2 up are odd page numbers. Negative indices
		// are accepted, and -1 maps to EVEN.
		if (pageIndex == 0)
			return FIRST;
		else if (pageIndex == 1)
			return SECOND;
		else if (pageIndex % 2 == 0)
			return ODD;
		else
			return EVEN;
	}

}
