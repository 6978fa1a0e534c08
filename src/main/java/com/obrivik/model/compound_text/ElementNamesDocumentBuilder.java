package com.obrivik.model.compound_text;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

/**
 * DocumentBuilder that wraps another document builder. This builder
 * adds the element names to the document.  
 */
class ElementNamesDocumentBuilder extends WrappedDocumentBuilder {
	private final String fPrependString;
	private CharacterStyle fHeadingStyle;
	private ParagraphStyle fParagraphStyle;

	public ElementNamesDocumentBuilder(DocumentBuilder delegate, String prependString) {
		super(delegate);
		fPrependString = prependString;
	}

	@Override
	public void init(PageModel pageModel,
			ParagraphStyle defaultParagraphStyle,
			CharacterStyle defaultCharacterStyle, TextSettings textSettings,
			boolean generateFormulas) {
		super.init(pageModel, defaultParagraphStyle, defaultCharacterStyle,
				textSettings, generateFormulas);

		// Bold is set on a new style built from the default, so the default character style stays
		// unchanged.
		fHeadingStyle = new CharacterStyle(defaultCharacterStyle);
		fHeadingStyle.setBold(true);
		fParagraphStyle = defaultParagraphStyle;
	}

	@Override
	public void beginElement(ScriptElement element) {
		// The text goes through this builder after the delegate's beginElement, so it belongs to
		// the element. Prefix "Scene " and label "3" give "Scene 3" followed by an empty line.
		super.beginElement(element);

		if (fPrependString != null && fPrependString.length() > 0)
			appendElementText(fPrependString, fHeadingStyle, fParagraphStyle);

		String enumerationLabel = element.getEnumerationLabel();
		appendElementText(enumerationLabel + "\n\n", fHeadingStyle, fParagraphStyle);
	}
}
