/*
 * Carries one numbering result from the paged content's layout to listeners: the footnote, the
 * index of the page it landed on, the number text it got there and the scope that numbering
 * belongs to. All fields are public and set once by the constructor.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.text.document.Footnote;
import com.obrivik.text.pagemodel.FootnoteNumberScope;

import java.util.EventObject;

/**
 * Tells which number the layout gave a footnote on which page.
 */
public class FootnoteNumberEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public Footnote footnote;
	public int pageIndex;
	public String footnoteNumber;
	public FootnoteNumberScope numberingScope;

	public FootnoteNumberEvent(PagedTextContent source, Footnote footnote, int pageIndex, String footnoteNumber,
			FootnoteNumberScope numberingScope) {
		super(source);
		this.footnote = footnote;
		this.pageIndex = pageIndex;
		this.footnoteNumber = footnoteNumber;
		this.numberingScope = numberingScope;
	}
}
