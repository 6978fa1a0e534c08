package com.obrivik.ui.swt.mainpanels.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.text.document.Document;
import com.obrivik.text.style.PageType;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.util.ToolBarMenuManager;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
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

	/** After "no colour" in the text colour menu, the colour button applies no colour, not the one before. */
	@Test
	public void textColourButtonAfterNoColourAppliesNoColour() {
		clickAtEnd();
		type("Rain");
		int end = fText.getCaretOffset();
		generator().getEditor().setSelection(new TextSelection(end - 4, end), false);
		// as the focus manager tells the panel when the user clicks into the text
		fWindow.getShell().forceActive();
		fText.forceFocus();
		fPanel.focusControlChanged(fText);
		flushEvents();
		ToolBarMenuManager colourMenu = toolBarMenu(fWindow.getShell(), "format text color overlay");
		assertNotNull(colourMenu);
		IContributionItem[] items = colourMenu.getItems();
		int rain = frameText().getText().indexOf("Rain");
		// a default colour, then "no colour" (the last item)
		((ActionContributionItem) items[1]).getAction().run();
		flushEvents();
		Color coloured = frameText().styleAtOffsetOrDefault(rain).getForegroundColor();
		((ActionContributionItem) items[items.length - 1]).getAction().run();
		flushEvents();
		Color none = frameText().styleAtOffsetOrDefault(rain).getForegroundColor();
		assertNotEquals(coloured, none);

		colourMenu.getAction().run();
		flushEvents();
		assertEquals(none, frameText().styleAtOffsetOrDefault(rain).getForegroundColor());
	}

	private static ToolBarMenuManager toolBarMenu(Control control, String id) {
		if (control instanceof ToolBar) {
			for (ToolItem item : ((ToolBar) control).getItems()) {
				if (item.getData() instanceof ToolBarMenuManager && id.equals(((ToolBarMenuManager) item.getData()).getId())) {
					return (ToolBarMenuManager) item.getData();
				}
			}
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				ToolBarMenuManager found = toolBarMenu(child, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
