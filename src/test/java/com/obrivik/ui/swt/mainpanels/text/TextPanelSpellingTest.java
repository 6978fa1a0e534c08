package com.obrivik.ui.swt.mainpanels.text;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.text.languagetool.LanguageToolFactory;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.TextLayout;
import com.obrivik.textengine.TextStyleRange;
import com.obrivik.ui.swt.pagedtext.TextStyleFilter;
import com.obrivik.ui.swt.pagedtext.TextStyleFilterEvent;

import org.junit.Test;
import org.languagetool.rules.RuleMatch;

/**
 * J23: in the script text a misspelled word is underlined once the checker has looked at its
 * paragraph, and quotes are made typographic while typing.
 */
public class TextPanelSpellingTest extends TextPanelFixture {

	/** Sees the paragraph styles after the panel's own filters, as they are painted. */
	private static class UnderlineRecorder implements TextStyleFilter {
		TextStyleRange fRange;

		public void filterStyles(TextStyleFilterEvent event) {
			TextLayout layout = event.layout.getTextLayout();
			int index = layout.getText().indexOf("tset");
			if (index >= 0) {
				fRange = layout.getStyleRange(index);
			}
		}
	}

	@Test
	public void misspelledWordIsUnderlinedInTheScript() {
		UnderlineRecorder recorder = new UnderlineRecorder();
		fText.addTextStyleFilter(recorder);
		clickAtEnd();
		type("It is a tset of the rain.");
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end
				&& (recorder.fRange == null || recorder.fRange.underlineStyle == null)) {
			fText.redraw();
			waitAndFlush(250);
		}
		assertNotNull(recorder.fRange);
		assertNotNull(recorder.fRange.underlineStyle);
		assertTrue(recorder.fRange.underlineStyle.getStyle() == LineStyle.ERROR);
	}

	/** A word learned from the spelling menu is no longer marked in the document's text. */
	@Test
	public void learnedWordIsNoLongerMarked() throws Exception {
		String text = "He has a tset.";
		RuleMatch tset = null;
		for (RuleMatch match : new LanguageToolFactory().createLanguageTool("en_US").check(text)) {
			if (match.getFromPos() == 9 && match.getToPos() == 13) {
				tset = match;
			}
		}
		assertNotNull(tset);
		assertFalse(generator().ignoreSpellCheckRule(tset.getRule(), text, 9, 13));
		fDocument.addIgnoredWord("tset");
		assertTrue(generator().ignoreSpellCheckRule(tset.getRule(), text, 9, 13));
	}

	@Test
	public void quotesBecomeTypographicWhileTyping() {
		clickAtEnd();
		type("He said \"yes\" and it's done");
		String text = frameText().getText();
		assertTrue(text, text.contains("\u201Cyes\u201D and it\u2019s done"));
	}
}
