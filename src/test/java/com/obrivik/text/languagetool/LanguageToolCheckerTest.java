/*
 * Exercises LanguageToolChecker and LanguageToolFactory on short English sentences held in
 * DefaultDocumentFactory documents. The instance checkText hands its result to a listener, which
 * the test moves onto a blocking queue so it can wait for it. The static checkText overload runs a
 * given JLanguageTool directly and returns the matches. Matches are found by their from and to
 * offsets in the paragraph text; for example, "tset" in "This is a tset." spans 10 to 14.
 */
package com.obrivik.text.languagetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18nManager;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.DefaultDocumentFactory;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.languagetool.JLanguageTool;
import org.languagetool.rules.RuleMatch;
import org.junit.Test;

/**
 * J23: the background checker finds misspelled words of a paragraph, with suggestions, for the
 * document languages the program offers.
 */
public class LanguageToolCheckerTest {

	/**
	 * Inserts the text at offset 0 of an empty document, which gives a single paragraph for these
	 * one-line inputs.
	 */
	private static Document document(String text) {
		Document document = new DefaultDocumentFactory(new I18nManager(Locale.US, null).getDefaultI18n()).createDocument();
		document.insert(0, text);
		return document;
	}

	/**
	 * Linear search for the match with exactly these start and end offsets; returns null when no
	 * match has both.
	 */
	private static RuleMatch matchAt(List<RuleMatch> matches, int from, int to) {
		for (RuleMatch match : matches) {
			if (match.getFromPos() == from && match.getToPos() == to) {
				return match;
			}
		}
		return null;
	}

	@Test
	public void misspelledEnglishWordGetsASpellingMatchWithSuggestions() throws Exception {
		// The checker is quit in finally so that it is stopped even when an assertion fails.
		LanguageToolChecker checker = new LanguageToolChecker(new LanguageToolFactory());
		try {
			Paragraph paragraph = document("This is a tset.").paragraphAt(0);
			String text = "This is a tset.";
			final BlockingQueue<LanguageToolChecker.CheckResult> results = new LinkedBlockingQueue<LanguageToolChecker.CheckResult>();
			// A null return means no result is ready yet; the listener delivers it later, and the
			// queue lets the test wait for it.
			assertNull(checker.checkText("en_US", paragraph, text, paragraph.getTextObjects(), new LanguageToolChecker.ResultListener() {
				public boolean resultAvailable(LanguageToolChecker.CheckResult result) {
					results.add(result);
					return true;
				}
			}));
			// Waits up to two minutes; poll returns null on timeout, and the next assertion turns
			// that into a failure.
			LanguageToolChecker.CheckResult result = results.poll(120, TimeUnit.SECONDS);
			assertNotNull(result);
			RuleMatch match = matchAt(result.getMatches(), 10, 14);
			assertNotNull(result.getMatches().toString(), match);
			// The match on "tset" must come from the dictionary-based spelling rule and must offer
			// "test".
			assertTrue(match.getRule().isDictionaryBasedSpellingRule());
			assertTrue(match.getSuggestedReplacements().contains("test"));
			// kept for the unchanged text, without a new check
			assertSame(result, checker.checkText("en_US", paragraph, text, paragraph.getTextObjects(), null));
		} finally {
			checker.quit();
		}
	}

	/** Every document language gets its tool in one program run. */
	@Test
	public void toolsForAllFourDocumentLanguagesInOneRun() {
		// One factory serves all four languages, so each language must still be available after
		// the tools for the earlier ones were made.
		LanguageToolFactory factory = new LanguageToolFactory();
		for (String language : new String[] { "en_US", "de_DE", "fr_FR", "es_ES" }) {
			assertTrue(language, factory.isLanguageAvailable(language));
			assertNotNull(language, factory.createLanguageTool(language));
		}
	}

	/** Script words such as the program's own name are left alone once the tool has the ignore list. */
	@Test
	public void ignoreListKeepsScriptWordsFromTheSpellingRule() throws Exception {
		LanguageToolFactory factory = new LanguageToolFactory();
		String text = "ObriVik has a tset.";
		Paragraph paragraph = document(text).paragraphAt(0);
		JLanguageTool plain = factory.createLanguageTool("en_US");
		JLanguageTool withIgnoreList = factory.createLanguageTool("en_US", LanguageToolChecker.sIgnoreWords);
		// The same text is checked twice. Without the ignore list, the program name at 0 to 7 is
		// flagged; with sIgnoreWords it is not, while "tset" at 14 to 18 is still flagged.
		assertNotNull(matchAt(LanguageToolChecker.checkText(plain, text, paragraph.getTextObjects()), 0, 7));
		List<RuleMatch> matches = LanguageToolChecker.checkText(withIgnoreList, text, paragraph.getTextObjects());
		assertNull(matchAt(matches, 0, 7));
		assertNotNull(matchAt(matches, 14, 18));
	}

	/** The placeholder of a text object is left out of the check, and the matches point behind it. */
	@Test
	public void matchesBehindATextObjectKeepTheirDocumentOffsets() throws Exception {
		Document document = document("This is a tset.");
		// The annotation at offset 5 adds one position, so the paragraph text is 16 long and
		// "tset" moves from 10–14 to 11–15.
		document.insert(5, new AnnotationTextObject("note"), document.getDefaultCharacterStyle());
		Paragraph paragraph = document.paragraphAt(0);
		String text = paragraph.getText();
		assertEquals(16, text.length());
		List<RuleMatch> matches = LanguageToolChecker.checkText(new LanguageToolFactory().createLanguageTool("en_US"), text,
				paragraph.getTextObjects());
		// The match must be reported at 11 to 15, its document offsets, even though the object's
		// placeholder is left out of what the tool checks.
		assertNotNull(matches.toString(), matchAt(matches, 11, 15));
	}
}
