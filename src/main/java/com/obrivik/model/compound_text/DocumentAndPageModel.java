/*
 * Holder with final fields that bundles a generated text document with the page model, text
 * settings and title-page flag it was built with, so they travel as one value.
 */
package com.obrivik.model.compound_text;

import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.pagemodel.PageModel;

/**
 * A {@linkplain Document} together with its {@linkplain PageModel}.
 */
public class DocumentAndPageModel {
	public final Document document;
	public final PageModel pageModel;
	public final TextSettings textSettings;
	public final boolean titlePage;

	public DocumentAndPageModel(Document document,
			PageModel pageModel,
			TextSettings textSettings,
			boolean titlePage) {
		super();
		this.document = document;
		this.pageModel = pageModel;
		this.textSettings = textSettings;
		this.titlePage = titlePage;
	}
}
