/*
 * Exercises the element panels of a main window the way a user does: a panel is opened with
 * forcePanelOpen, its private add and delete actions are run, names are changed through the list's
 * cell editor check, and the dialogs this brings up are answered by a timer. Each test gets a new
 * movie document and window from openWindow, and closeWindow marks it saved and closes it. A
 * shared counter, raised in closeWindow, stops answers still pending from one test from pressing
 * buttons in the next. The start, event flushing, field lookup and dialog answering helpers are
 * public, so other panel tests reuse them.
 */
package com.obrivik.ui.swt.mainpanels.properties_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18nManager;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;
import com.obrivik.ui.swt.DocumentWindow;
import com.obrivik.ui.swt.EditTransfersTest;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.ProgramFixture;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory.PanelID;
import com.obrivik.ui.swt.mainpanels.util.DragAndDropController;
import com.obrivik.ui.swt.mainpanels.util.ScriptElementListView;

import java.lang.reflect.Field;
import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J26: the characters, locations, ideas and storylines panels of a main window: adding elements,
 * renaming onto a name in use (merge dialog), empty names (delete offer), sort modes and the
 * delete dialog of a storyline.
 */
public class ElementPanelsTest {

	private ScriptDocument fDocument;
	private MainWindow fWindow;

	/** As ObriVik.main prepares the program before it opens a document window. */
	@BeforeClass
	public static void startProgram() throws Exception {
		// Runs once for the class; other test classes call it as well, so they share the same
		// prepared program.
		ProgramFixture.start(ProgramFixture.Without.TEMPORARY_HOME, ProgramFixture.Without.FOCUS_MANAGER, ProgramFixture.Without.START_DIALOG);
	}

	@Before
	public void openWindow() {
		fDocument = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		fDocument.setupFinished();
		DocumentWindow window = ObriVik.createMainWindow(fDocument, ContentType.OUTLINES);
		fWindow = (MainWindow) window;
	}

	@After
	public void closeWindow() {
		// Raising the count ends every answer still pending from this test: each scheduled answer
		// compares the count it saw with this one and stops once they differ.
		sDialogAnswers++;
		// Marked saved so closing the shell asks no question to save.
		fDocument.setSaved();
		fWindow.getShell().close();
		flushEvents();
	}

	public static void flushEvents() {
		Display display = Display.getDefault();
		// runs the panels' scheduled updates and their short timers
		for (int i = 0; i < 40; i++) {
			while (display.readAndDispatch()) {
				// dispatch what is queued
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public static Object field(Object object, String name) throws Exception {
		// Climbs from the object's class through its superclasses, so a private field declared in
		// a base class is found; the first class that declares the name wins.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		// Reached only after every class up to Object lacks the field.
		throw new NoSuchFieldException(name);
	}

	private ElementPropertiesPanel openPanel(PanelID id) {
		ElementPropertiesPanel panel = (ElementPropertiesPanel) fWindow.forcePanelOpen(id).getMainPanel();
		// Flushed so the panel's scheduled updates have run before the test uses it.
		flushEvents();
		return panel;
	}

	/**
	 * Counts finished tests; answerNextDialog captures it to tie each answer to the test that
	 * scheduled it.
	 */
	private static int sDialogAnswers;

	/** Presses the button of the next dialog that opens in this test, as the user does. */
	public static void answerNextDialog(final String buttonText) {
		final Display display = Display.getDefault();
		final int answers = sDialogAnswers;
		// First try after 100 ms, then one every 100 ms: with fTries at 50 the answer tries 50
		// times, about 5 seconds, before giving up.
		display.timerExec(100, new Runnable() {
			private int fTries = 50;

			@Override
			public void run() {
				// A test has ended since this answer was scheduled, so nothing is pressed.
				if (answers != sDialogAnswers) {
					return;
				}
				for (Shell shell : display.getShells()) {
					Button button = findButton(shell, buttonText);
					// A shell without a parent is top-level, so only a visible shell opened on
					// another one counts; the first matching shell in the display's order wins.
					if (shell.getParent() != null && shell.isVisible() && button != null) {
						button.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
						return;
					}
				}
				// Nothing to press yet: try again later while tries remain.
				if (--fTries > 0) {
					display.timerExec(100, this);
				}
			}
		});
	}

	/**
	 * Depth-first through nested composites; the first button in child order whose text equals the
	 * given text exactly is returned, otherwise null.
	 */
	private static Button findButton(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText())) {
				return (Button) child;
			}
			if (child instanceof Composite) {
				Button button = findButton((Composite) child, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	/** Renames the panel's current element in its list, as an inline edit of the name cell does. */
	private static void renameInList(ElementPropertiesPanel panel, ScriptElement element, String name) throws Exception {
		ScriptElementListView list = (ScriptElementListView) field(panel, "fElementListView");
		Property nameProperty = element.findProperty(0);
		// Every rename in these tests expects false from this check; the dialog it leads to is
		// answered by the timer scheduled before the call.
		assertFalse(list.confirmApplyCellEditorValue(nameProperty, name));
		flushEvents();
	}

	@Test
	public void renamingOntoNameInUseMergesCharacters() throws Exception {
		ElementPropertiesPanel panel = openPanel(PanelID.CHARACTERS);
		Action add = (Action) field(panel, "fAddElementAction");
		// Two runs give two new characters, the second of them added last.
		add.run();
		add.run();
		flushEvents();
		assertEquals(2, fDocument.getCharacters().size());
		ScriptElement first = fDocument.getCharacters().get(0);
		ScriptElement second = fDocument.getCharacters().get(1);
		// A full name on the first character only, to see whether the merge carries it to the
		// survivor.
		first.setValue(this, PropertyIDs.CHARACTER_FULL_NAME, "Anna Lind");
		// the new character is the current one, as a click in the list makes it
		panel.setElement(second);

		answerNextDialog(panel.getI18n().format(Messages.CHARACTER_PANEL_MERGE_CHARACTERS));
		// The lower-cased name of the first character, so the clash must be found regardless of
		// case.
		renameInList(panel, second, first.getName().toLowerCase());

		assertEquals(1, fDocument.getCharacters().size());
		// The renamed second character survives the merge and takes the first one's full name.
		assertSame(second, fDocument.getCharacters().get(0));
		assertEquals(first.getName().toLowerCase(), second.getName());
		assertEquals("Anna Lind", second.getValue(PropertyIDs.CHARACTER_FULL_NAME, ""));

		// the merge, the removal and the rename are one step to undo
		fDocument.getEditManager().undo();
		// Undo brings back both characters and takes the full name off the survivor.
		assertEquals(2, fDocument.getCharacters().size());
		assertEquals("", second.getValue(PropertyIDs.CHARACTER_FULL_NAME, ""));
	}

	@Test
	public void nameInUseCanDeleteTheOtherOrCancel() throws Exception {
		ElementPropertiesPanel panel = openPanel(PanelID.LOCATIONS);
		Action add = (Action) field(panel, "fAddElementAction");
		add.run();
		add.run();
		flushEvents();
		ScriptElement first = fDocument.getLocations().get(0);
		ScriptElement second = fDocument.getLocations().get(1);
		// names without common parts, so no other mention asks to be replaced as well
		first.setName("Harbour");
		second.setName("Castle");
		String secondName = second.getName();
		panel.setElement(second);

		// Cancel leaves both locations and the old name.
		answerNextDialog(panel.getI18n().format(Messages.GENERAL_CANCEL));
		renameInList(panel, second, first.getName());
		assertEquals(2, fDocument.getLocations().size());
		assertEquals(secondName, second.getName());

		answerNextDialog(panel.getI18n().format(Messages.LOCATION_PANEL_DELETE_OTHER_LOCATION));
		// "harbour" differs from "Harbour" only in case, so it clashes again; this time the other
		// location is deleted and the rename keeps the lower-case form.
		renameInList(panel, second, "harbour");
		assertEquals(1, fDocument.getLocations().size());
		assertEquals("harbour", second.getName());
	}

	@Test
	public void emptyNameOffersToDeleteTheIdea() throws Exception {
		ElementPropertiesPanel panel = openPanel(PanelID.NOTES);
		((Action) field(panel, "fAddElementAction")).run();
		flushEvents();
		ScriptElement idea = fDocument.getIdeas().get(0);
		panel.setElement(idea);
		Action delete = (Action) field(panel, "fDeleteElementAction");

		// The dialog's button is found by the delete action's own text.
		answerNextDialog(delete.getText());
		// A name of two spaces counts as empty and brings up the offer to delete.
		renameInList(panel, idea, "  ");

		assertEquals(0, fDocument.getIdeas().size());
	}

	@Test
	public void sortModesOrderTheList() throws Exception {
		ElementPropertiesPanel panel = openPanel(PanelID.CHARACTERS);
		Action add = (Action) field(panel, "fAddElementAction");
		add.run();
		add.run();
		flushEvents();
		fDocument.getCharacters().get(0).setName("Zoe");
		fDocument.getCharacters().get(1).setName("Adam");
		ScriptElementListView list = (ScriptElementListView) field(panel, "fElementListView");

		// Actions are picked by their label, so the test follows the messages of the document's
		// locale.
		for (SortModeAction action : panel.fSortModeActions) {
			if (action.getText().equals(panel.getI18n().format(Messages.CHARACTER_PANEL_SORT_ALPHABETICALLY))) {
				action.run();
			}
		}
		flushEvents();
		// Alphabetical order puts Adam before Zoe although Zoe was added first.
		assertEquals("Adam", list.getVisibleElementAt(0).getName());
		assertEquals("Zoe", list.getVisibleElementAt(1).getName());

		for (SortModeAction action : panel.fSortModeActions) {
			if (action.getText().equals(panel.getI18n().format(Messages.CHARACTER_PANEL_SORT_MANUALLY))) {
				action.run();
				assertTrue(action.isChecked());
			}
		}
		flushEvents();
		// Manual order brings back the added order, with Zoe first.
		assertEquals("Zoe", list.getVisibleElementAt(0).getName());
	}

	@Test
	public void deletingStorylineAsksAndKeepsItsSteps() throws Exception {
		ElementPropertiesPanel panel = openPanel(PanelID.PLOTS);
		// a new document holds only its archive storyline
		((Action) field(panel, "fAddElementAction")).run();
		flushEvents();
		// One storyline was added to the archive storyline, so there are two.
		assertEquals(2, fDocument.getPlots().size());
		com.obrivik.model.Plot storyline = (com.obrivik.model.Plot) fDocument.getPlots().get(1);
		panel.setElement(storyline);
		// The test expects the new storyline to be the main one.
		assertSame(storyline, fDocument.getMainPlot());
		ScriptElement step = fDocument.getSteps().get(0);
		com.obrivik.edit.ElementManager.assignPlot(step, storyline, fDocument);
		Action delete = (Action) field(panel, "fDeleteElementAction");

		answerNextDialog(panel.getI18n().format(Messages.GENERAL_CANCEL));
		delete.run();
		// Cancel keeps both storylines.
		assertEquals(2, fDocument.getPlots().size());

		answerNextDialog(panel.getI18n().format(Messages.DELETE_PLOT_ACTION_REMOVE_PLOT_ASSIGNMENT));
		delete.run();
		// Removing the assignment deletes the storyline but leaves the step in the document with
		// its parent.
		flushEvents();
		assertEquals(1, fDocument.getPlots().size());
		assertTrue(fDocument.getSteps().contains(step));
		assertNotNull(step.getParent());
	}

	@Test
	public void storylinePropertiesSetMainStorylineAndRemoveAssignments() throws Exception {
		ElementPropertiesPanel panel = openPanel(PanelID.PLOTS);
		((Action) field(panel, "fAddElementAction")).run();
		flushEvents();
		com.obrivik.model.Plot storyline = (com.obrivik.model.Plot) fDocument.getPlots().get(1);
		panel.setElement(storyline);
		ScriptElement step = fDocument.getSteps().get(0);
		com.obrivik.edit.ElementManager.assignPlot(step, storyline, fDocument);
		Object view = field(panel, "fElementPropertiesView");

		Button mainStoryline = (Button) field(view, "fMainPlotButton");
		assertTrue(mainStoryline.getSelection());
		mainStoryline.setSelection(false);
		// setSelection fires nothing, so the Selection event is sent by hand; afterwards the
		// storyline is no longer main.
		mainStoryline.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		assertFalse(storyline == fDocument.getMainPlot());

		answerNextDialog(panel.getI18n().format(Messages.PLOTS_PANEL_REMOVE_MANUAL_ASSIGNMENTS_BUTTON_LABEL));
		((Button) field(view, "fRemoveManualAssignmentButton")).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		// After the manual assignment is removed the step no longer shows in the storyline but
		// still shows in the document.
		assertFalse(storyline.isVisible(step));
		assertTrue(fDocument.isVisible(step));
	}

	@Test
	public void searchNarrowsTheIdeasToThoseHoldingEveryTerm() throws Exception {
		ElementPropertiesPanel panel = openPanel(PanelID.NOTES);
		Action add = (Action) field(panel, "fAddElementAction");
		add.run();
		add.run();
		flushEvents();
		ScriptElement storm = fDocument.getIdeas().get(0);
		storm.setName("Storm at sea");
		fDocument.getIdeas().get(1).setName("Quiet harbour");
		ScriptElementListView list = (ScriptElementListView) field(panel, "fElementListView");

		// Upper-case terms split by two spaces: only ideas holding every term stay, so "Storm at
		// sea" is kept, "Quiet harbour" is dropped, and the current element becomes the remaining
		// idea.
		panel.globalSearchTermsChanged("SEA  storm", "ideas");
		assertSame(storm, list.getVisibleElementAt(0));
		assertEquals(null, list.getVisibleElementAt(1));
		assertSame(storm, panel.getElement());

		// another panel's search leaves the list alone
		panel.globalSearchTermsChanged("harbour", "characters");
		assertEquals(null, list.getVisibleElementAt(1));

		// Empty terms show all ideas again.
		panel.globalSearchTermsChanged("", "ideas");
		assertEquals(2, list.getItems().length);
	}

	@Test
	public void deletedCharacterIsRememberedAsDeleted() throws Exception {
		ElementPropertiesPanel panel = openPanel(PanelID.CHARACTERS);
		((Action) field(panel, "fAddElementAction")).run();
		flushEvents();
		ScriptElement character = fDocument.getCharacters().get(0);
		character.setName("Anna");
		panel.setElement(character);
		// Private document field that records deleted names.
		com.obrivik.model.StringListProperty deleted =
				(com.obrivik.model.StringListProperty) field(fDocument, "fManuallyDeletedCharacters");

		((Action) field(panel, "fDeleteElementAction")).run();
		flushEvents();
		assertEquals(0, fDocument.getCharacters().size());
		// The name was "Anna", yet it is looked up as "anna".
		assertTrue(deleted.contains("anna"));

		// Undo brings the deleted character back.
		fDocument.getEditManager().undo();
		assertEquals(1, fDocument.getCharacters().size());
	}

	@Test
	public void characterAfterSingleLetterWordIsDetected() throws Exception {
		ElementPropertiesPanel panel = openPanel(PanelID.CHARACTERS);
		// The first frame of the first scene of the first step.
		ScriptElement frame = fDocument.getSteps().get(0).getChildren().get(0).getChildren().get(0);
		// an action line, as typed into the frame's script text
		((com.obrivik.model.property.TextProperty) frame.findProperty(1)).getValue().append("A JOHN walks in and sits down.");
		flushEvents();
		ScriptElementListView list = (ScriptElementListView) field(panel, "fElementListView");

		assertEquals(1, fDocument.getCharacters().size());
		// "JOHN" after the single-letter word "A" is found and listed as "John".
		assertEquals("John", fDocument.getCharacters().get(0).getName());
		assertEquals("John", list.getVisibleElementAt(0).getName());
	}

	/** A name holding a dollar sign is copied and pasted as it is, in one step to undo. */
	@Test
	public void copyAndPasteOfACharacterNamedWithADollarSign() throws Exception {
		ElementPropertiesPanel panel = openPanel(PanelID.CHARACTERS);
		((Action) field(panel, "fAddElementAction")).run();
		flushEvents();
		ScriptElement character = fDocument.getCharacters().get(0);
		character.setName("CASH $");
		panel.setElement(character);
		// A clipboard of its own, disposed in the finally block even if copy or paste throws.
		org.eclipse.swt.dnd.Clipboard clipboard = new org.eclipse.swt.dnd.Clipboard(Display.getDefault());
		try {
			panel.performAction(com.obrivik.ui.swt.mainpanels.MainPanel.ActionID.COPY, clipboard);
			panel.performAction(com.obrivik.ui.swt.mainpanels.MainPanel.ActionID.PASTE, clipboard);
		} finally {
			clipboard.dispose();
		}
		flushEvents();
		assertEquals(2, fDocument.getCharacters().size());
		// Only the start of the pasted name is checked, so the dollar sign must come through
		// unchanged while a suffix may be added.
		assertTrue(fDocument.getCharacters().get(1).getName().startsWith("CASH $"));

		fDocument.getEditManager().undo();
		// Undo takes away the pasted character in one step.
		assertEquals(1, fDocument.getCharacters().size());
	}

	/** A copy dropped on the upper half of a row lands before that row. */
	@Test
	public void copyDroppedBeforeARowLandsBeforeIt() throws Exception {
		ElementPropertiesPanel panel = openPanel(PanelID.CHARACTERS);
		Action add = (Action) field(panel, "fAddElementAction");
		add.run();
		add.run();
		add.run();
		flushEvents();
		// The middle one of three characters.
		ScriptElement target = fDocument.getCharacters().get(1);
		ScriptElementListView list = (ScriptElementListView) field(panel, "fElementListView");
		TableItem row = null;
		for (TableItem item : list.getItems()) {
			if (item.getData() == target) {
				row = item;
			}
		}
		Rectangle bounds = row.getBounds();
		// One pixel inside the row's top-left corner, which lies in its upper half.
		Point point = list.toDisplay(bounds.x + 1, bounds.y + 1);

		// A copy drop at that point; the dragged element is not carried by the event.
		DropTargetEvent event = EditTransfersTest.dndEvent(DropTargetEvent.class, list, point.x, point.y, DND.DROP_COPY, null);
		event.item = row;
		// The dragged element is handed over through the shared controller instead.
		DragAndDropController.getInstance().setSourceElement(fDocument.getCharacters().get(2));
		ElementDropTargetListener listener = new ElementDropTargetListener(panel, fDocument);
		listener.dragOver(event);
		listener.drop(event);
		flushEvents();

		assertEquals(4, fDocument.getCharacters().size());
		// The copy of the third character lands at index 1, so the target moves to index 2 and the
		// count goes from 3 to 4.
		assertSame(target, fDocument.getCharacters().get(2));
	}
}
