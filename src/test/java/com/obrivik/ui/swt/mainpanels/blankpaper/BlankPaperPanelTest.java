/*
 * Types into the blank paper panel of a new movie document and checks that the text is stored in
 * property 1 of the document and that the panel's right status shows the caret's page out of the
 * total. Keys reach the paged text widget, taken from the panel's private editor, as synthetic
 * KeyDown events. The window is closed in finally after the document is marked saved.
 */
package com.obrivik.ui.swt.mainpanels.blankpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18nManager;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.property.TextProperty;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory.PanelID;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPanelsTest;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.PagedTextEditor;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.BeforeClass;
import org.junit.Test;

/** J27: the blank paper panel writes free text on pages and shows the caret's page. */
public class BlankPaperPanelTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		ElementPanelsTest.startProgram();
	}

	private static void type(PagedText text, String keys) {
		for (char c : keys.toCharArray()) {
			Event key = new Event();
			key.character = c;
			// A carriage return is sent with SWT.CR as its key code, so the widget treats it as
			// Enter; every other char serves as its own key code.
			key.keyCode = c == '\r' ? SWT.CR : c;
			text.notifyListeners(SWT.KeyDown, key);
		}
	}

	@Test
	public void typedTextFillsPages() throws Exception {
		ScriptDocument document = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		document.setupFinished();
		MainWindow window = (MainWindow) ObriVik.createMainWindow(document, ContentType.OUTLINES);
		try {
			BlankPaperPanel panel = (BlankPaperPanel) window.forcePanelOpen(PanelID.BLANK_PAPER).getMainPanel();
			ElementPanelsTest.flushEvents();
			// The paged text widget is reached through the panel's private editor field.
			PagedText text = ((PagedTextEditor) ElementPanelsTest.field(panel, "fTextEditor")).getControl();
			text.setFocus();
			type(text, "Once upon a time");
			ElementPanelsTest.flushEvents();
			TextProperty paper = (TextProperty) document.findProperty(1);
			assertEquals("Once upon a time", paper.getValue().getText().trim());
			// A single line fits on the first page, hence Page 1 of 1.
			assertEquals("Page 1 of 1", panel.getRightStatusMessage());

			// Eighty Enter presses add enough lines to spill past the first page; the caret then
			// sits on the last page, so the status shows that page out of the total.
			for (int i = 0; i < 80; i++) {
				type(text, "\r");
			}
			ElementPanelsTest.flushEvents();
			assertTrue(text.countPages() > 1);
			assertEquals("Page " + text.countPages() + " of " + text.countPages(), panel.getRightStatusMessage());
		} finally {
			document.setSaved();
			window.getShell().close();
			ElementPanelsTest.flushEvents();
		}
	}
}
