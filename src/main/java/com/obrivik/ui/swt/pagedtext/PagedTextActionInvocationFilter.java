package com.obrivik.ui.swt.pagedtext;

public interface PagedTextActionInvocationFilter {

	/**
	 * Returns false to swallow the action bound to a key.
	 */
	boolean filterActionInvocation(PagedText pagedText, int action);
}
