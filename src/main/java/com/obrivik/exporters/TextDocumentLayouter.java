/*
 * A page content iterable that also requires disposal and exposes the page model used for layout.
 */
package com.obrivik.exporters;

import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.ui.swt.pagedtext.PageContentIterable;

public abstract class TextDocumentLayouter implements PageContentIterable {

	@Override
	public abstract void dispose();

	public abstract PageModel getPageModel();

}
