/*
 * Checks the storytelling guidance panel on a new movie document. The guidance text must follow
 * whether a main storyline exists and which storyline is current, and the first visible text field
 * must write the theme into the document. A fresh document and outlines window is set up before
 * each test and closed after it, with the document marked saved first. The guidance is read from
 * the panel's private styled text, and events are flushed after each model change so the panel can
 * update.
 */
package com.obrivik.ui.swt.mainpanels.guidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18nManager;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory.PanelID;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPanelsTest;
import com.obrivik.ui.swt.mainpanels.util.AddPlotAction;

import java.util.Locale;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J27: the storytelling guidance panel guides the main storyline and keeps what is entered in
 * its fields in the document.
 */
public class GuidancePanelTest {

	/**
	 * The document and window of the current test, made fresh in openWindow.
	 */
	private ScriptDocument fDocument;
	private MainWindow fWindow;

	@BeforeClass
	public static void startProgram() throws Exception {
		ElementPanelsTest.startProgram();
	}

	@Before
	public void openWindow() {
		fDocument = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		fDocument.setupFinished();
		fWindow = (MainWindow) ObriVik.createMainWindow(fDocument, ContentType.OUTLINES);
	}

	@After
	public void closeWindow() {
		fDocument.setSaved();
		fWindow.getShell().close();
		ElementPanelsTest.flushEvents();
	}

	/**
	 * Depth-first search returning the first visible Text; the theme test relies on the theme
	 * field being the first such Text in the panel.
	 */
	private static Text findText(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text && child.isVisible()) {
				return (Text) child;
			}
			if (child instanceof Composite) {
				Text text = findText((Composite) child);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	@Test
	public void guidanceForTheMainStorylineKeepsTheTheme() throws Exception {
		GuidancePanel panel = (GuidancePanel) fWindow.forcePanelOpen(PanelID.STORY_TELLING).getMainPanel();
		ElementPanelsTest.flushEvents();
		StyledText guidance = (StyledText) ElementPanelsTest.field(panel, "fStyledText");
		// without a storyline the guidance asks for one
		assertTrue(guidance.getText().contains("refers to a particular storyline"));
		assertFalse(guidance.getText().contains("Guidance for the main storyline"));

		// The plot is created, added to the document and then made its main plot, with the test
		// itself passed as the source.
		Plot storyline = AddPlotAction.createPlot(fDocument);
		AddPlotAction.addPlot(this, storyline, fDocument, null);
		fDocument.setMainPlot(this, storyline);
		ElementPanelsTest.flushEvents();
		assertTrue(guidance.getText().contains("Guidance for the main storyline"));

		Text theme = findText(panel);
		assertNotNull(theme);
		theme.setText("Love conquers all");
		// Setting the text alone stores the value under 204, with no flush or focus change; the
		// empty string is the default when nothing is set.
		assertEquals("Love conquers all", fDocument.getValue(204, ""));
	}

	@Test
	public void aSubStorylineGetsItsOwnGuidance() throws Exception {
		// The main plot is created and set first, and the sub plot is added after it.
		Plot main = AddPlotAction.createPlot(fDocument);
		AddPlotAction.addPlot(this, main, fDocument, null);
		fDocument.setMainPlot(this, main);
		Plot sub = AddPlotAction.createPlot(fDocument);
		AddPlotAction.addPlot(this, sub, fDocument, null);
		// Opened after both plots exist, so the panel starts on the main storyline.
		GuidancePanel panel = (GuidancePanel) fWindow.forcePanelOpen(PanelID.STORY_TELLING).getMainPanel();
		ElementPanelsTest.flushEvents();
		StyledText guidance = (StyledText) ElementPanelsTest.field(panel, "fStyledText");
		assertTrue(guidance.getText().contains("Guidance for the main storyline"));

		// as the storyline choice in the main toolbar does (after its one-time info)
		OneTimeInfos.setPlotModeInfoShown(true);
		// Making the sub plot current switches the guidance to the sub-storyline text; 0 is passed
		// as it stands.
		fWindow.getPlotSelectionProvider().setCurrentPlot(sub, 0);
		ElementPanelsTest.flushEvents();
		assertTrue(guidance.getText().contains("Guidance for a sub-storyline"));
	}
}
