/*
 * Gives the styled-text XML reader what it needs while building text for a script document. Style
 * references, read as UUID strings, resolve through the TextSettings' create-if-needed calls, and
 * documents come from the supplied DocumentFactory. The script document is only held for callers
 * of getScriptDocument; nothing here reads it.
 */
package com.obrivik.importers.utils;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.xml.StyledTextXmlReaderContext;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

public class ScriptDocumentStyledTextXmlContext implements StyledTextXmlReaderContext
{
	private final ScriptDocument fDocument;
	private final DocumentFactory fDocumentFactory;
	private final TextSettings fTextSettings;


	public ScriptDocumentStyledTextXmlContext(ScriptDocument document, TextSettings textSettings, DocumentFactory documentFactory)
	{
		fDocument = document;
		fDocumentFactory = documentFactory;
		fTextSettings = textSettings;
	}

	public final ScriptDocument getScriptDocument()
	{
		return fDocument;
	}
	
	@Override
	public CharacterStyle getCharacterStyle(String uuidString)
	{
		return fTextSettings.createCharacterStyleIfNeeded(uuidString);
	}

	@Override
	public ParagraphStyle getParagraphStyle(String uuidString)
	{
		return fTextSettings.createParagraphStyleIfNeeded(uuidString);
	}

	@Override
	public DocumentFactory getDocumentFactory()
	{
		return fDocumentFactory;
	}
}
