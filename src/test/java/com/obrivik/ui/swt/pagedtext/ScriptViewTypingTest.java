package com.obrivik.ui.swt.pagedtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18nManager;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.TextLevel;
import com.obrivik.model.property.TextProperty;
import com.obrivik.textengine.FontFamilyInfo;
import com.obrivik.ui.swt.DocumentWindow;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.ProgramFixture;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J21: typing into the script view of a document's main window changes the text of its frame.
 */
public class ScriptViewTypingTest {

	private ScriptDocument fDocument;
	private DocumentWindow fWindow;
	private PagedText fText;

	/**
	 * As ObriVik.main prepares the program before it opens a document window; the font manager
	 * keeps its listeners, so the script's font must be installed.
	 */
	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramFixture.start(ProgramFixture.Without.QUIET_FONT_MANAGER, ProgramFixture.Without.TEMPORARY_HOME, ProgramFixture.Without.FOCUS_MANAGER, ProgramFixture.Without.START_DIALOG);
		// without the script's font the program stops at a "font replaced" message box
		boolean scriptFont = false;
		for (FontFamilyInfo family : ObriVik.getFontManager().getFontFamilies()) {
			scriptFont |= family.getFamilyName().equals("Courier Prime");
		}
		assertTrue("font Courier Prime (Debian fonts-courier-prime) is installed", scriptFont);
	}

	/** A new movie opened in a main window on its script, as File > New does. */
	@Before
	public void openWindow() {
		fDocument = ScriptDocumentCreator.createNewDocument(new I18nManager(Locale.US, null).getDefaultI18n(), null,
				DocumentType.MOVIE);
		fDocument.setupFinished();
		fWindow = ObriVik.createMainWindow(fDocument, ContentType.FRAMES);
		TextPanel panel = null;
		MainWindow window = (MainWindow) fWindow;
		for (int i = 0; i < window.getPanelViewCount(); i++) {
			MainPanel candidate = window.getPanelView(i).getMainPanel();
			if (candidate instanceof TextPanel) {
				panel = (TextPanel) candidate;
			}
		}
		assertNotNull(panel);
		panel.setTextLevel(TextLevel.FRAMES);
		flushEvents();
		fText = panel.getGenerator().getControl();
		assertNotNull(fText);
	}

	@After
	public void closeWindow() {
		if (fWindow != null && fWindow.getShell() != null) {
			// the edits are dropped, so closing asks nothing
			fDocument.setSaved(true);
			fWindow.getShell().close();
		}
		flushEvents();
	}

	private static void flushEvents() {
		Display display = Display.getDefault();
		for (int i = 0; i < 200 && display.readAndDispatch(); i++) {
			// run the panels' scheduled updates
		}
	}

	private void key(int keyCode, char character) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.character = character;
		event.doit = true;
		fText.notifyListeners(SWT.KeyDown, event);
		Event up = new Event();
		up.keyCode = keyCode;
		up.character = character;
		fText.notifyListeners(SWT.KeyUp, up);
	}

	@Test
	public void typingIntoTheScriptChangesTheFrameText() {
		ScriptElement frame = fDocument.getSteps().get(0).getChildren().get(0).getChildren().get(0);
		String before = ((TextProperty) frame.findProperty(1)).getValue().getText();

		// click at the end of the text: the caret goes to the frame, the only text part
		Point end = fText.getLocationAtOffset(fText.getCharCount());
		Event click = new Event();
		click.button = 1;
		click.count = 1;
		click.x = end.x + 1;
		click.y = end.y + 2;
		fText.notifyListeners(SWT.MouseDown, click);
		fText.notifyListeners(SWT.MouseUp, click);
		flushEvents();

		for (char c : "Rain".toCharArray()) {
			key(c, c);
		}
		flushEvents();

		String after = ((TextProperty) frame.findProperty(1)).getValue().getText();
		assertTrue(after, after.contains("Rain"));
		assertEquals(before.length() + 4, after.length());
		assertTrue(fText.getText(0, fText.getCharCount() - 1).contains("Rain"));
	}
}
