package com.obrivik.ui.swt;

import static org.junit.Assert.assertEquals;

import com.obrivik.i18n.I18nManager;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.pagedtext.PagedText;

import java.util.Locale;

import org.eclipse.swt.widgets.Control;
import org.junit.BeforeClass;
import org.junit.Test;

/** J29: fullscreen (F11) and back leaves the text panel as it was. */
public class FullscreenTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramFixture.start();
	}

	/**
	 * In fullscreen the text keeps its scroll position when the toolbar hides itself, and after
	 * fullscreen the toolbar area takes no more room than before.
	 */
	@Test
	public void fullscreenAndBackKeepsTextPanel() throws Exception {
		ScriptDocument document = ScriptDocumentCreator.createNewDocument(new I18nManager(Locale.US, null).getDefaultI18n(),
				null, DocumentType.MOVIE);
		document.setupFinished();
		MainWindow window = ProgramFixture.openWindow(document, ContentType.STEPS);
		TextPanel panel = ProgramFixture.panel(window, TextPanel.class);
		PagedText text = panel.getGenerator().getControl();
		PanelView view = panel.getPanelView();
		ProgramFixture.waitFor(() -> false, 500);
		int toolBarHeight = toolBarHeight(panel);
		// as the F11 action does
		view.goFullscreen();
		ProgramFixture.waitFor(() -> false, 500);
		int topPixel = text.getTopPixel();
		// the fullscreen toolbar hides itself after 1.5 s
		ProgramFixture.waitFor(() -> false, 2000);
		assertEquals(topPixel, text.getTopPixel());
		view.restore();
		ProgramFixture.waitFor(() -> false, 1000);
		assertEquals(toolBarHeight, toolBarHeight(panel));
		ProgramFixture.close(window);
	}

	/** The room the panel's toolbar area takes above the text. */
	private static int toolBarHeight(TextPanel panel) {
		Control area = panel.getToolBarArea().getParent();
		return area.isVisible() ? area.getSize().y : 0;
	}
}
