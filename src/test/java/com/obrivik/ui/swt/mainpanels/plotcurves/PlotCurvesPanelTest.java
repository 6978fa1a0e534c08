/*
 * Drives the plot curves panel and the painter that draws its curves. The first test adds two
 * storylines to a new movie, opens the panel in a main window, answers the help dialog it opens
 * with, and reads the panel's private button row and enabled-curve map to check switch names, a
 * rename and switching a curve off. The second calls the painter's private path setup on a single
 * plot with set directions and compares the heights of two curve points. Both reuse the program
 * start and the event, field and dialog helpers of ElementPanelsTest.
 */
package com.obrivik.ui.swt.mainpanels.plotcurves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18nManager;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory.PanelID;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPanelsTest;
import com.obrivik.ui.swt.mainpanels.util.AddPlotAction;
import com.obrivik.ui.swt.mainpanels.util.PlotCurvePainter;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.BeforeClass;
import org.junit.Test;

/** J27: the plot curves panel draws one curve per storyline, each with its own switch. */
public class PlotCurvesPanelTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		// Started through ElementPanelsTest so the static helpers used below work in the program
		// it prepares.
		ElementPanelsTest.startProgram();
	}

	/**
	 * Each child of the button row is a composite whose first child is the switch; index 1, for
	 * example, is the second row's switch.
	 */
	private static Button switchOf(Composite buttons, int index) {
		return (Button) ((Composite) buttons.getChildren()[index]).getChildren()[0];
	}

	@Test
	public void curvesFollowTheStorylines() throws Exception {
		ScriptDocument document = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		document.setupFinished();
		Plot first = AddPlotAction.createPlot(document);
		AddPlotAction.addPlot(this, first, document, null);
		Plot second = AddPlotAction.createPlot(document);
		AddPlotAction.addPlot(this, second, document, null);
		MainWindow window = (MainWindow) ObriVik.createMainWindow(document, ContentType.OUTLINES);
		try {
			// the curves are not defined yet, which the panel explains once
			ElementPanelsTest.answerNextDialog(document.getI18n().format(Messages.PLOT_CURVES_PANEL_HELP_MESSAGE_BUTTON));
			// The answer is scheduled before this call because the dialog opens while the panel
			// opens; the timer presses its button once the dialog is visible.
			PlotCurvesPanel panel = (PlotCurvesPanel) window.forcePanelOpen(PanelID.PLOT_CURVES).getMainPanel();
			ElementPanelsTest.flushEvents();
			// Private field, read through the helper that also searches superclasses.
			Composite buttons = (Composite) ElementPanelsTest.field(panel, "fPlotButtons");

			// the archive storyline gets no curve
			assertEquals(2, buttons.getChildren().length);
			// The test expects the switches in the order the storylines were added.
			assertEquals(first.getName(), switchOf(buttons, 0).getText());
			assertEquals(second.getName(), switchOf(buttons, 1).getText());

			// The rename makes the panel update its switches, and their order afterwards is not
			// relied on: the swap below picks the switch that still shows the first storyline's
			// name.
			second.setName("Romance");
			ElementPanelsTest.flushEvents();
			assertEquals(2, buttons.getChildren().length);
			Button firstSwitch = switchOf(buttons, 0);
			Button secondSwitch = switchOf(buttons, 1);
			if (!firstSwitch.getText().equals(first.getName())) {
				firstSwitch = secondSwitch;
				secondSwitch = switchOf(buttons, 0);
			}
			assertEquals("Romance", secondSwitch.getText());

			// In SWT setSelection fires no listener, so the Selection event is sent by hand, as a
			// click does.
			firstSwitch.setSelection(false);
			firstSwitch.notifyListeners(SWT.Selection, new Event());
			// Keyed by the plot objects themselves; the first storyline maps to false once its
			// switch is off.
			Map<?, ?> enabled = (Map<?, ?>) ElementPanelsTest.field(panel, "fEnabledCurves");
			assertFalse((Boolean) enabled.get(first));
		} finally {
			// Marked saved so closing asks no question to save; the finally block closes the
			// window even when an assertion fails.
			document.setSaved();
			window.getShell().close();
			ElementPanelsTest.flushEvents();
		}
	}

	/**
	 * Scans the path for the point whose private segmentIndex equals the given index and returns
	 * its y; an AssertionError naming the index is thrown when no point has it.
	 */
	private static int heightOfPoint(List<?> path, int segmentIndex) throws Exception {
		for (Object segment : path) {
			if ((Integer) ElementPanelsTest.field(segment, "segmentIndex") == segmentIndex) {
				return (Integer) ElementPanelsTest.field(segment, "y");
			}
		}
		throw new AssertionError("no curve point " + segmentIndex);
	}

	/** A positive plot point after a negative impulse rises above it, as a positive climax rises to the top. */
	@Test
	public void positivePlotPointRisesAboveNegativeImpulse() throws Exception {
		ScriptDocument document = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		document.setupFinished();
		Plot plot = AddPlotAction.createPlot(document);
		// Impulse direction 1 and first plot point direction 0 are the pair this test expects to
		// place point 2 above point 1.
		plot.setValue(this, PropertyIDs.IMPULSE_DIRECTION, 1);
		plot.setValue(this, PropertyIDs.PLOT_POINT_ONE_DIRECTION, 0);
		PlotCurvePainter painter = new PlotCurvePainter(Display.getDefault(), new RGB(255, 255, 255));
		try {
			// setupPath is private, so it is looked up by its exact parameter types and made
			// accessible.
			Method setupPath = PlotCurvePainter.class.getDeclaredMethod("setupPath", ScriptElement.class, int.class,
					Rectangle.class, PlotCurvePainter.OffsetProvider.class);
			setupPath.setAccessible(true);
			// An 800 by 400 area at the origin, 0 as the int argument and no offset provider.
			List<?> path = (List<?>) setupPath.invoke(painter, plot, 0, new Rectangle(0, 0, 800, 400), null);
			// SWT's y grows downward, so a smaller y for point 2 means it is drawn higher than
			// point 1.
			assertTrue(heightOfPoint(path, 2) < heightOfPoint(path, 1));
		} finally {
			// The painter is built on the display, so it is disposed even when the reflective call
			// or the assertion throws.
			painter.dispose();
		}
	}
}
