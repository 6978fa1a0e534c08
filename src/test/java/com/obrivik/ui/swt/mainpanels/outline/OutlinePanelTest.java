package com.obrivik.ui.swt.mainpanels.outline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obrivik.edit.ElementManager;
import com.obrivik.i18n.I18nManager;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.Step;
import com.obrivik.model.sorting.CharacterSortMode;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.DocumentWindow;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.ProgramFixture;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.PanelView.PanelState;
import com.obrivik.ui.swt.mainpanels.properties_common.SortModeAction;
import com.obrivik.ui.swt.mainpanels.properties_common.SortModeActionManager;
import com.obrivik.ui.swt.mainpanels.util.AddPlotAction;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J25: the outline panel of a main window shows a document's steps and scenes, edits an outline in
 * place and resets colours in one undoable edit.
 */
public class OutlinePanelTest {

	private ScriptDocument fDocument;
	private DocumentWindow fWindow;
	private OutlinePanel fPanel;

	/** As ObriVik.main prepares the program before it opens a document window. */
	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramFixture.start(ProgramFixture.Without.TEMPORARY_HOME, ProgramFixture.Without.FOCUS_MANAGER, ProgramFixture.Without.START_DIALOG);
	}

	/**
	 * A movie with two steps: the first holds two scenes, the second one scene; opened in a main
	 * window that shows the outline.
	 */
	@Before
	public void openWindow() {
		fDocument = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		fDocument.setupFinished();
		fWindow = ObriVik.createMainWindow(fDocument, ContentType.OUTLINES);
		fPanel = findOutlinePanel((MainWindow) fWindow);
		assertNotNull(fPanel);

		ScriptElement firstStep = fDocument.getSteps().get(0);
		fPanel.fElementManager.insertScene(firstStep.getChildren().get(0), null, fDocument, fPanel.fSelectionProvider, false);
		fPanel.fElementManager.insertStep(firstStep, null, fDocument, fPanel.fSelectionProvider, false, true);
		firstStep.setValue(this, 9, "Arrival");
		fDocument.getSteps().get(1).setValue(this, 9, "Departure");
		flushEvents();
	}

	@After
	public void closeWindow() {
		// closed as the user closes it, without the question to save
		fDocument.setSaved();
		fWindow.getShell().close();
		flushEvents();
	}

	private static OutlinePanel findOutlinePanel(MainWindow window) {
		for (int i = 0; i < window.getPanelViewCount(); i++) {
			MainPanel panel = window.getPanelView(i).getMainPanel();
			if (panel instanceof OutlinePanel) {
				return (OutlinePanel) panel;
			}
		}
		return null;
	}

	private static void flushEvents() {
		Display display = Display.getDefault();
		for (int i = 0; i < 100 && display.readAndDispatch(); i++) {
			// run the panels' scheduled updates
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A scene's row is its first frame. */
	private static ScriptElement sceneOfRow(TreeItem item) {
		ScriptElement element = (ScriptElement) item.getData();
		return element instanceof Frame ? element.getParent() : element;
	}

	private String outlineText(TreeItem item) {
		return item.getText(fPanel.getColumnManager().getOutlineColumnIndex());
	}

	@Test
	public void rowsShowTheStepsWithTheirScenes() {
		fPanel.fTreeViewer.expandAll();
		TreeItem[] steps = fPanel.fTreeViewer.getTree().getItems();

		assertEquals(2, steps.length);
		assertSame(fDocument.getSteps().get(0), steps[0].getData());
		assertSame(fDocument.getSteps().get(1), steps[1].getData());
		assertEquals("Arrival", outlineText(steps[0]));
		assertEquals("Departure", outlineText(steps[1]));
		assertEquals(2, steps[0].getItemCount());
		assertEquals(1, steps[1].getItemCount());
		assertSame(fDocument.getSteps().get(0).getChildren().get(1), sceneOfRow(steps[0].getItem(1)));
		assertSame(fDocument.getSteps().get(1).getChildren().get(0), sceneOfRow(steps[1].getItem(0)));
	}

	@Test
	public void outlineCellEditChangesTheElement() {
		ScriptElement secondStep = fDocument.getSteps().get(1);
		String column = fPanel.getI18n().format(Messages.OUTLINE_CELL_MODIFIER_OUTLINE_COLUMN_LABEL);

		assertTrue(fPanel.fTreeViewer.getCellModifier().canModify(secondStep, column));
		fPanel.fTreeViewer.getCellModifier().modify(secondStep, column, "Farewell");
		flushEvents();

		assertEquals("Farewell", secondStep.getValue(9, ""));
		assertEquals("Farewell", outlineText(fPanel.fTreeViewer.getTree().getItem(1)));
	}

	@Test
	public void resetOfColoursIsUndoneInOneStep() {
		fPanel.fTreeViewer.expandAll();
		TreeItem stepRow = fPanel.fTreeViewer.getTree().getItem(0);
		ScriptElement step = (ScriptElement) stepRow.getData();
		ScriptElement sceneRow = (ScriptElement) stepRow.getItem(1).getData();
		Color red = new Color(200, 0, 0);
		step.setValue(this, 385, red);
		sceneRow.setValue(this, 384, red);

		new ResetColorsAction("Reset colours", "reset colors any", fPanel, null).run();
		assertNull(step.getValue(385, (Color) null));
		assertNull(sceneRow.getValue(384, (Color) null));

		fDocument.getEditManager().undo();
		assertEquals(red, step.getValue(385, (Color) null));
		assertEquals(red, sceneRow.getValue(384, (Color) null));
	}

	@Test
	public void removingStorylinesKeepsStepInStory() {
		Plot storyline = AddPlotAction.createPlot(fDocument);
		AddPlotAction.addPlot(this, storyline, fDocument, null);
		ScriptElement step = fDocument.getSteps().get(0);
		ElementManager.assignPlot(step, storyline, fDocument);
		assertTrue(storyline.isVisible(step));

		new ResetStorylinesAction("Remove storylines", "reset storylines any", fPanel, null).run();

		assertFalse(storyline.isVisible(step));
		assertTrue(fDocument.isVisible(step));
	}

	/**
	 * Leaving the maximized panel rebuilds the columns; the step's enumeration cell then shows the
	 * painted label alone, not the outline text its row held under the old columns.
	 */
	@Test
	public void rebuiltColumnsShowOnlyTheEnumerationLabel() {
		ScriptElement step = fDocument.getSteps().get(1);
		step.setValue(this, 9, "Departure from the castle at dawn");
		fWindow.getShell().setSize(1000, 700);
		fPanel.getPanelView().setPanelState(PanelState.NORMAL);
		for (int i = 0; i < 20; i++) {
			// the column layout follows the resize
			flushEvents();
			sleep(50);
		}
		assertEquals(0, fPanel.getColumnManager().getEnumerationColumnIndex());
		assertEquals(1, fPanel.getColumnManager().getOutlineColumnIndex());

		Tree tree = fPanel.fTreeViewer.getTree();
		tree.redraw();
		tree.update();
		Rectangle cell = tree.getItem(1).getBounds(0);
		Rectangle area = tree.getClientArea();
		Image image = new Image(tree.getDisplay(), area.width, area.height);
		GC gc = new GC(tree);
		gc.copyArea(image, 0, 0);
		gc.setFont(fPanel.fOutlineModel.getLabelProvider().getFont(step, 0));
		int labelEnd = tree.getItem(1).getTextBounds(0).x + gc.stringExtent(step.getEnumerationLabel()).x + 4;
		gc.dispose();
		ImageData pixels = image.getImageData();
		image.dispose();

		// right of the label the cell is plain background
		Set<Integer> colours = new HashSet<Integer>();
		for (int x = labelEnd; x < cell.x + cell.width - 2; x++) {
			for (int y = cell.y + 2; y < cell.y + cell.height - 2; y++) {
				colours.add(pixels.getPixel(x, y));
			}
		}
		assertTrue(labelEnd < cell.x + cell.width - 10);
		assertEquals(1, colours.size());
	}

	/**
	 * The mood column shows itself each time a step gets a mood through an action, also after the
	 * user has hidden it: its automatic showing is kept.
	 */
	@Test
	public void moodColumnKeepsShowingItselfAfterBeingHidden() throws Exception {
		Field field = ColumnManager.class.getDeclaredField("fMoodColumnConfig");
		field.setAccessible(true);
		ColumnVisibilityConfiguration mood = (ColumnVisibilityConfiguration) field.get(fPanel.getColumnManager());
		Action moodAction = new Action("Mood") {};
		ScriptElement step = fDocument.getSteps().get(0);
		for (int value = 0; value < 2; value++) {
			step.setValue(moodAction, 7, value);
			assertTrue("shown after mood change " + value, mood.fRegularVisibleAction.isChecked());
			// the user hides the column again
			mood.fRegularVisibleAction.setChecked(false);
			mood.fRegularVisibleAction.run();
		}
	}

	/** The characters column's sort menu names each dialogue length mode after what it sorts by. */
	@Test
	public void characterSortMenuNamesTheDialogueLengthModes() throws Exception {
		Field field = ColumnManager.class.getDeclaredField("fCharacterSortModeManager");
		field.setAccessible(true);
		for (SortModeAction action : (SortModeActionManager<?>) field.get(fPanel.getColumnManager())) {
			if (action.getSortMode() == CharacterSortMode.BY_TOTAL_DIALOG_LENGTH) {
				assertEquals(fDocument.getI18n().format(Messages.CHARACTER_PANEL_SORT_BY_DIALOG_LENGTH), action.getText());
			} else if (action.getSortMode() == CharacterSortMode.BY_ELEMENT_DIALOG_LENGTH) {
				assertEquals(fDocument.getI18n().format(Messages.OUTLINE_CHARACTER_SORT_BY_DIALOG_ELEMENT), action.getText());
			}
		}
	}

	/**
	 * J20: adding a step while the steps level is off keeps the steps shown in the outline. The
	 * focus is taken out of the outline first, so the new step does not open in the outline's editor:
	 * without a window manager, that editor, opened twice as the columns change, may lose its focus
	 * while it opens.
	 */
	@Test
	public void addingStepWithStepsLevelOffShowsTheSteps() throws InterruptedException {
		fDocument.setLevelStepsActivated(this, false);
		Shell shell = fWindow.getShell();
		shell.forceActive();
		for (int i = 0; i < 100 && shell.getDisplay().getActiveShell() != shell; i++) {
			flushEvents();
			Thread.sleep(20);
		}
		shell.forceFocus();
		flushEvents();
		((MainWindow) fWindow).getElementActions().getInsertStepAction().run();
		flushEvents();

		assertTrue(fDocument.getValue(ScriptElementFactory.kForceStepsPropertyInfo));
		assertTrue(fPanel.fTreeViewer.getTree().getItem(0).getData() instanceof Step);
	}
}
