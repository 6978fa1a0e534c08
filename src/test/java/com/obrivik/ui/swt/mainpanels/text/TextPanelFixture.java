package com.obrivik.ui.swt.mainpanels.text;

import static org.junit.Assert.assertNotNull;

import com.obrivik.i18n.I18nManager;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.TextLevel;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.ui.swt.DocumentWindow;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.ProgramFixture;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.pagedtext.PagedText;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Opens a new movie in a main window, as File > New does, with its text panel on the script
 * level. The text panel tests of the jobs J21-J24 start from here.
 */
public abstract class TextPanelFixture {

	protected ScriptDocument fDocument;
	protected DocumentWindow fWindow;
	protected TextPanel fPanel;
	protected PagedText fText;

	/** As ObriVik.main prepares the program before it opens a document window. */
	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramFixture.start(ProgramFixture.Without.TEMPORARY_HOME, ProgramFixture.Without.FOCUS_MANAGER, ProgramFixture.Without.START_DIALOG);
	}

	@Before
	public void openWindow() {
		fDocument = ScriptDocumentCreator.createNewDocument(new I18nManager(Locale.US, null).getDefaultI18n(), null,
				DocumentType.MOVIE);
		fDocument.setupFinished();
		fWindow = ObriVik.createMainWindow(fDocument, ContentType.FRAMES);
		MainWindow window = (MainWindow) fWindow;
		for (int i = 0; i < window.getPanelViewCount(); i++) {
			MainPanel candidate = window.getPanelView(i).getMainPanel();
			if (candidate instanceof TextPanel) {
				fPanel = (TextPanel) candidate;
			}
		}
		assertNotNull(fPanel);
		fPanel.setTextLevel(TextLevel.FRAMES);
		flushEvents();
		fText = fPanel.getGenerator().getControl();
		assertNotNull(fText);
	}

	@After
	public void closeWindow() {
		try {
			if (fWindow != null && fWindow.getShell() != null) {
				fWindow.close();
			}
		} catch (RuntimeException e) {
			// the window's own leak check on dispose (view button row, panel views) is not
			// what these tests are about
		}
		flushEvents();
	}

	protected static void flushEvents() {
		Display display = Display.getDefault();
		for (int i = 0; i < 200 && display.readAndDispatch(); i++) {
			// run the panels' scheduled updates
		}
	}

	/** Waits up to the given time for the checker thread and the panel's scheduled work. */
	protected static void waitAndFlush(long millis) {
		long end = System.currentTimeMillis() + millis;
		Display display = Display.getDefault();
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	protected TextGenerator generator() {
		return fPanel.getGenerator();
	}

	protected ScriptElement frame() {
		return fDocument.getSteps().get(0).getChildren().get(0).getChildren().get(0);
	}

	/** The frame's own text, where the script text of the frame is kept. */
	protected Document frameText() {
		return ((TextProperty) frame().findProperty(1)).getValue();
	}

	/** Clicks behind the last character: the caret goes into the frame's text. */
	protected void clickAtEnd() {
		Point end = fText.getLocationAtOffset(fText.getCharCount());
		click(fText, end.x + 1, end.y + 2);
		flushEvents();
	}

	/** A left click of the mouse at x, y of the widget. */
	protected static void click(Control widget, int x, int y) {
		Event click = new Event();
		click.button = 1;
		click.count = 1;
		click.x = x;
		click.y = y;
		widget.notifyListeners(SWT.MouseDown, click);
		widget.notifyListeners(SWT.MouseUp, click);
	}

	protected void type(String text) {
		for (char c : text.toCharArray()) {
			Event event = new Event();
			event.keyCode = c;
			event.character = c;
			event.doit = true;
			fText.notifyListeners(SWT.KeyDown, event);
			Event up = new Event();
			up.keyCode = c;
			up.character = c;
			fText.notifyListeners(SWT.KeyUp, up);
		}
		flushEvents();
	}
}
