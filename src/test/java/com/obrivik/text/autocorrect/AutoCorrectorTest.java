package com.obrivik.text.autocorrect;

import static org.junit.Assert.assertEquals;

import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextRange;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.languagetool.LanguageToolDictionaryProvider;
import com.obrivik.text.languagetool.LanguageToolFactory;
import com.obrivik.ui.swt.settings.VolatileSettings;

import java.util.Locale;

import org.junit.Test;

/**
 * J23: while typing, straight quotes and apostrophes become typographic ones in the quote style of
 * the document language; the language's dictionary tells apostrophe words ("'twas", "'n") from
 * quotations.
 */
public class AutoCorrectorTest {

	private static final int kEnglish = 0;
	private static final int kGerman = 1;

	@Test
	public void quotesAndApostrophesBecomeTypographicInEnglishAndGerman() {
		assertEquals("\u201CIt\u2019s late,\u201D she said. \u2018Yes,\u2019 \u2019twas late. ",
				type(kEnglish, "\"It's late,\" she said. 'Yes,' 'twas late. "));
		assertEquals("\u201EWie geht\u2019s?\u201C, fragte er. \u201ASo\u2018 ist \u2019n Witz. ",
				type(kGerman, "\"Wie geht's?\", fragte er. 'So' ist 'n Witz. "));
	}

	/** A quoted word that ends in an apostrophe keeps that apostrophe inside the quotes. */
	@Test
	public void apostropheAtTheEndOfAQuotedWordBecomesTypographic() {
		assertEquals("He was \u2018singin\u2019\u2019 all night. ", type(kEnglish, "He was 'singin'' all night. "));
	}

	/**
	 * Types the text character by character, as TextListener hands each insertion and then the typed
	 * range to the autocorrector, with the caret behind the text.
	 */
	private static String type(int language, String typed) {
		I18n i18n = new I18nManager(Locale.US, null).getDefaultI18n();
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(i18n, null, DocumentType.MOVIE);
		AutoCorrector corrector = new AutoCorrector(new VolatileSettings(), doc.getAutoCorrectSettings());
		corrector.setDictionaryProvider(new LanguageToolDictionaryProvider(new LanguageToolFactory()));
		corrector.setDocumentLanguage(language);

		Document text = new DefaultDocumentFactory(i18n).createDocument();
		for (int i = 0; i < typed.length(); i++) {
			int offset = text.getTextLength();
			String insertion = corrector.correctTextToInsert(new AutoCorrectScope(text, 0, offset), offset, typed.substring(i, i + 1));
			text.insert(offset, insertion);
		}
		int length = text.getTextLength();
		corrector.correctRange(new AutoCorrectScope(text, 0, length), new TextRange(0, length), length);
		return text.getText();
	}
}
