package com.obrivik.ui.swt.mainpanels.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.text.document.Document;
import com.obrivik.text.style.PageType;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.text.TextSelection;

import org.eclipse.jface.action.IAction;
import org.junit.Test;

/**
 * J21: formatting in the script text of the text panel changes the text and style of the frame.
 */
public class TextPanelFormattingTest extends TextPanelFixture {

	@Test
	public void boldAndDialogueStyleInTheScriptChangeTheFrame() {
		clickAtEnd();
		type("Rain");
		int end = fText.getCaretOffset();
		generator().getEditor().setSelection(new TextSelection(end - 4, end), false);
		// as the toolbar's check button does: checked first, then run
		IAction bold = generator().getEditor().getAction(TextEditor.ActionID.BOLD);
		bold.setChecked(true);
		bold.run();
		flushEvents();

		Document text = frameText();
		int rain = text.getText().indexOf("Rain");
		assertTrue(text.getText(), rain >= 0);
		assertTrue(text.styleAtOffsetOrDefault(rain).getFont().isBold());
		assertFalse(rain > 0 && text.styleAtOffsetOrDefault(rain - 1).getFont().isBold());

		generator().applyParagraphStyleToSelection(generator().getTextSettings().getParagraphStyle("dialog"));
		flushEvents();
		Document after = frameText();
		assertEquals("dialog", after.paragraphAt(after.countParagraphs() - 1).getParagraphStyle().getName());
	}

	/** A page break inside a paragraph splits it; at its end the paragraph only gets the break. */
	@Test
	public void pageBreakSplitsTheParagraphOnlyInsideIt() {
		clickAtEnd();
		type("Rain falls");
		int paragraphs = frameText().countParagraphs();

		fText.setCaretOffset(fText.getCaretOffset() - 5);
		generator().insertPageBreak();
		flushEvents();
		Document text = frameText();
		assertEquals(paragraphs + 1, text.countParagraphs());
		assertEquals(PageType.ANY, text.paragraphAt(paragraphs - 1).getParagraphStyle().getForcePageBreakAfter());
		assertTrue(text.paragraphAt(paragraphs).getText().startsWith("falls"));
		assertEquals(2, fText.countPages());

		fText.setCaretOffset(fText.getCharCount() - 1);
		generator().insertPageBreak();
		flushEvents();
		assertEquals(paragraphs + 1, frameText().countParagraphs());
	}
}
