/*
 * Drives a main window on the sample movie through document-wide replace, find next and the rename
 * actions, and checks the texts of every frame in the model before and after. Each test gets a
 * fresh sample window from openSample, and closeWindow marks the document saved before it closes
 * the window. Modal dialogs are filled by driveNextDialog, which has to be armed before the call
 * that opens the dialog, because that call does not return until the dialog is done. Widgets are
 * found by walking the control tree with find, private fields are read by reflection through
 * field, and flush processes pending SWT events for a set time.
 */
package com.obrivik.ui.swt.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.TextLevel;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.ui.swt.EditActionsWithRename;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.ProgramFixture;
import com.obrivik.ui.swt.mainpanels.text.FindReplaceGroup;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.util.MenuCombo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J19 in a main window on the sample movie: replace all in the document through the text panel's
 * find bar and the replace dialog, and the Edit menu's rename character and rename location.
 */
public class FindReplaceRenameTest {

	/**
	 * The document of the window opened for the current test; closeWindow marks it saved.
	 */
	private ScriptDocument fDocument;
	private MainWindow fWindow;
	/**
	 * Localised label of the dialogs' replace everywhere button, which findButton matches by exact
	 * text.
	 */
	private String fReplaceEverywhere;

	/** As ObriVik.main prepares the program, without the single-instance socket. */
	@BeforeClass
	public static void startProgram() throws Exception {
		// Fixes the default locale, so the localised labels and the plain toUpperCase calls in the
		// assertions follow US rules.
		Locale.setDefault(Locale.US);
		ProgramFixture.start(ProgramFixture.Without.TEMPORARY_HOME, ProgramFixture.Without.FOCUS_MANAGER);
	}

	@Before
	public void openSample() {
		ObriVik.openSampleDocument(DocumentType.MOVIE);
		// The test takes the last window in the program's list as the one the sample just opened
		// in.
		fWindow = (MainWindow) ObriVik.getWindows().get(ObriVik.getWindows().size() - 1);
		fDocument = fWindow.getDocument();
		// Formatted through the document's own I18n, so the label matches what its dialogs show.
		fReplaceEverywhere = fDocument.getI18n().format(Messages.CHARACTER_PANEL_REPLACE_EVERYWHERE);
		// Lets the new window lay out and settle before the test touches its widgets.
		flush(500);
	}

	@After
	public void closeWindow() {
		// Marks the test's edits as saved before the shell is closed, so the close does not meet
		// unsaved changes.
		fDocument.setSaved(true);
		fWindow.getShell().close();
		flush(100);
	}

	@Test
	public void replaceAllInDocumentChangesFramesAndUndoesInOneStep() throws Exception {
		// Property 1 of every frame, in story order; the sample has to mention home, or the
		// replace would prove nothing.
		List<String> before = frameTexts(1);
		assertTrue(String.join("\n", before), String.join("\n", before).contains("home"));

		// Edit > Find shows the text panel's find bar; its "replace all in document" opens the dialog
		fWindow.getEditActions().getFindAction().run();
		// Gives the find bar time to appear before the control tree is searched for it.
		flush(200);
		FindReplaceGroup bar = find(fWindow.getShell(), FindReplaceGroup.class);
		assertNotNull(bar);
		((Text) field(bar, "fSearchText")).setText("home");
		((Text) field(bar, "fReplaceWithText")).setText("hearth");
		// In this mode the bar's replace opens the search and replace dialog instead of replacing
		// in place, and the driver armed below fills that dialog.
		bar.setReplaceMode(FindReplaceGroup.ReplaceMode.REPLACE_ALL_IN_DOCUMENT);
		// Armed before bar.replace, since the dialog opens inside that call; the check confirms
		// that the bar handed its search term to the dialog.
		driveNextDialog(SearchAndReplaceDialog.class, dialog -> {
			assertEquals("home", ((Text) field(dialog, "fOldNameText")).getText());
		});
		// The assertions that follow rely on this call returning only once the driver has pressed
		// replace everywhere or closed the dialog.
		bar.replace();

		String after = String.join("\n", frameTexts(1));
		// The text is lower-cased for the check, so capitalised mentions must be gone too.
		assertFalse(after, after.toLowerCase().contains("home"));
		assertTrue(after.contains("hearth"));

		// A single undo restoring every frame shows that the whole replace was recorded as one
		// edit.
		fDocument.getEditManager().undo();
		assertEquals(before, frameTexts(1));
	}

	@Test
	public void renameCharacterRenamesElementAndDialogueNames() throws Exception {
		// The first character of the document; its name must appear in upper case somewhere in the
		// frame texts, which the rename then has to change.
		ScriptElement character = fDocument.getCharacters().get(0);
		String oldName = character.getName();
		String script = String.join("\n", frameTexts(1));
		assertTrue(oldName + " in " + script, script.contains(oldName.toUpperCase()));

		// Selects the old name in the dialog's combo by exact match and types the new name.
		driveNextDialog(ReplaceCharacterNameDialog.class, dialog -> {
			MenuCombo combo = (MenuCombo) field(dialog, "fOldNameCombo");
			for (int i = 0; i < combo.getItemCount(); i++) {
				if (combo.getItem(i).equals(oldName)) {
					combo.select(i);
				}
			}
			((Text) field(dialog, "fNewNameText")).setText("Rumpel");
		});
		// Runs the action whose dialog the driver fills; the checks below expect it to return only
		// after the dialog has closed.
		fWindow.getEditActions().getRenameCharacterAction().run();

		assertEquals("Rumpel", character.getName());
		script = String.join("\n", frameTexts(1));
		// A word-boundary match, so the old name inside a longer word does not fail the test; (?s)
		// lets .* run across the joined lines.
		assertFalse(script, script.matches("(?s).*\\b" + oldName.toUpperCase() + "\\b.*"));
		assertTrue(script, script.contains("RUMPEL"));
	}

	@Test
	public void renameLocationRenamesLocationAndSceneHeadings() throws Exception {
		ScriptElement location = null;
		// Picks the first location whose upper-cased name appears in property 278 of some frame,
		// so the rename has texts to change.
		String headings = String.join("\n", frameTexts(278));
		for (ScriptElement candidate : fDocument.getLocations()) {
			String name = candidate.getName();
			// Null and empty names are skipped, since an empty name is contained in any text.
			if (location == null && name != null && name.length() > 0 && headings.contains(name.toUpperCase())) {
				location = candidate;
			}
		}
		// Fails with the searched texts as message when no location name occurs in them.
		assertNotNull(headings, location);
		String oldName = location.getName();

		driveNextDialog(SearchAndReplaceDialog.class, dialog -> {
			MenuCombo combo = (MenuCombo) field(dialog, "fOldNameCombo");
			for (int i = 0; i < combo.getItemCount(); i++) {
				if (combo.getItem(i).equals(oldName)) {
					combo.select(i);
				}
			}
			((Text) field(dialog, "fNewNameText")).setText("Candy Cottage");
		});
		// Opens the rename dialog that the driver armed above fills with Candy Cottage.
		fWindow.getEditActions().getRenameLocationAction().run();

		List<String> names = new ArrayList<String>();
		for (ScriptElement candidate : fDocument.getLocations()) {
			names.add(candidate.getName());
		}
		assertTrue(names.toString(), names.contains("Candy Cottage"));
		// The old name must be gone from every location, not merely joined by the new one.
		assertFalse(names.toString(), names.contains(oldName));
		headings = String.join("\n", frameTexts(278));
		assertFalse(headings, headings.contains(oldName.toUpperCase()));
		// The expected heading shows the new name as typed, not upper-cased, between INT. and -
		// NIGHT.
		assertTrue(headings, headings.contains("INT. Candy Cottage - NIGHT"));
	}

	@Test
	public void replaceAllInDocumentIgnoringCaseAfterDottedCapitalI() throws Exception {
		Document text = null;
		int index = -1;
		// Finds the first paragraph in property 1 of any frame that contains home; index < 0 stops
		// the paragraph scans once one is found, though the outer loops still run.
		for (ScriptElement step : fDocument.getSteps()) {
			for (ScriptElement scene : step.getChildren()) {
				for (ScriptElement frame : scene.getChildren()) {
					Document candidate = ((TextProperty) frame.findProperty(1)).getValue();
					for (int i = 0; index < 0 && i < candidate.countParagraphs(); i++) {
						if (candidate.paragraphAt(i).getText().contains("home")) {
							text = candidate;
							index = i;
						}
					}
				}
			}
		}
		// The paragraph's offset in its document is where the name goes in, so the paragraph
		// starts with it.
		Paragraph paragraph = text.paragraphAt(index);
		// a Turkish name before the word: its lower case is one char longer
		text.insert(paragraph.getDocumentOffset(), "\u0130da: ");
		String before = text.paragraphAt(index).getText();

		// An empty fill: the dialog already carries the terms, and the driver only waits and
		// presses replace everywhere.
		driveNextDialog(SearchAndReplaceDialog.class, dialog -> {});
		// Opens the replace dialog straight from the edit actions with home and hearth; the check
		// below expects case to be ignored.
		EditActionsWithRename.runReplaceDialog(fDocument, "home", "hearth", false, false, false, false);

		// Example: lower-cased, "İda: home" puts home at 6 instead of 5; the expected text comes
		// from a case-ignoring replaceAll on the original string, so it holds no such shift.
		assertEquals(before.replaceAll("(?i)home", "hearth"), text.paragraphAt(index).getText());
	}

	/** Find next (Ctrl+G) with the find bar open searches the bar's term, not the selected text. */
	@Test
	public void findNextKeySearchesTheTermOfTheFindBar() throws Exception {
		// Switches the text panel to frames and returns its paged text widget.
		PagedText text = scriptText();
		fWindow.getEditActions().getFindAction().run();
		flush(200);
		FindReplaceGroup bar = find(fWindow.getShell(), FindReplaceGroup.class);
		((Text) field(bar, "fSearchText")).setText("home");
		// Selects text that differs from the bar's term, so a search of the selection can be told
		// apart from a search of the term.
		text.setSelection(0, 3);
		Event key = new Event();
		key.keyCode = 'g';
		// The control character that Ctrl+G produces, with MOD1 as the platform's command
		// modifier.
		key.character = 7;
		key.stateMask = SWT.MOD1;
		// Sent straight to the widget's listeners, as SWT would deliver the key press.
		text.notifyListeners(SWT.KeyDown, key);
		flush(200);

		// The bar's term is unchanged, so the key press did not copy the selection into it.
		assertEquals("home", bar.getSearchString());
		Point selection = text.getSelection();
		// getText is read with an inclusive end here, so y - 1 covers exactly the selected chars.
		assertEquals("home", text.getText(selection.x, selection.y - 1).toLowerCase());
	}

	/** A dotted capital I, two chars when lower-cased, before the match does not shift it. */
	@Test
	public void findNextAfterADottedCapitalISelectsTheWholeMatch() throws Exception {
		PagedText text = scriptText();
		// The first frame of the first scene of the first step; the text goes in at offset 0 of
		// its property 1.
		ScriptElement frame = fDocument.getSteps().get(0).getChildren().get(0).getChildren().get(0);
		((TextProperty) frame.findProperty(1)).getValue().insert(0, "\u0130zmir Quokka. ");
		// Lets the panel redraw the changed frame before the search.
		flush(300);
		fWindow.getEditActions().getFindAction().run();
		flush(200);
		FindReplaceGroup bar = find(fWindow.getShell(), FindReplaceGroup.class);
		((Text) field(bar, "fSearchText")).setText("quokka");
		// The caret is put at the very start, so the search runs from the top of the text.
		text.setSelection(0);
		bar.findNext();

		Point selection = text.getSelection();
		// Example: lower-cased, "İzmir Quokka." puts Quokka at 7 instead of 6, so the selection
		// must cover exactly the six chars with the capital Q.
		assertEquals("Quokka", text.getText(selection.x, selection.y - 1));
	}

	/** The script text of the window's text panel. */
	private PagedText scriptText() {
		TextPanel panel = null;
		// If several panel views show a text panel, the last one wins.
		for (int i = 0; i < fWindow.getPanelViewCount(); i++) {
			if (fWindow.getPanelView(i).getMainPanel() instanceof TextPanel) {
				panel = (TextPanel) fWindow.getPanelView(i).getMainPanel();
			}
		}
		// Frame level, so the widget shows the frame texts that the tests edit and search.
		panel.setTextLevel(TextLevel.FRAMES);
		flush(300);
		// The generator's control is the paged text widget the panel displays.
		return panel.getGenerator().getControl();
	}

	/** The text property of every frame, in story order. */
	private List<String> frameTexts(int propertyId) {
		// Walks the steps, their scenes and the scenes' frames, collecting the plain text of the
		// given property; each frame must hold a TextProperty under that id, or the cast fails.
		List<String> texts = new ArrayList<String>();
		for (ScriptElement step : fDocument.getSteps()) {
			for (ScriptElement scene : step.getChildren()) {
				for (ScriptElement frame : scene.getChildren()) {
					texts.add(((TextProperty) frame.findProperty(propertyId)).getValue().getText());
				}
			}
		}
		return texts;
	}

	/**
	 * Lets a fill step throw checked exceptions, as the reflective field reads do.
	 */
	interface DialogFill {
		void fill(Window dialog) throws Exception;
	}

	/**
	 * When the next dialog of the type opens, fills it as the user does and presses "replace
	 * everywhere" once the dialog has counted the mentions.
	 */
	private void driveNextDialog(Class<? extends Window> type, DialogFill fill) {
		// Polls on the UI thread through timerExec, so it keeps running while the dialog spins the
		// event loop.
		Display display = Display.getDefault();
		display.timerExec(100, new Runnable() {
			// fDialog is set once the dialog is found, fFilled holds when it was filled, and
			// fTries counts down the polls left.
			private Window fDialog;
			private long fFilled;
			private int fTries = 100;

			@Override
			public void run() {
				try {
					if (fDialog == null) {
						for (Shell shell : display.getShells()) {
							// The dialog is recognised by the JFace Window stored as its shell's
							// data, and only once the shell is visible.
							if (shell.isVisible() && type.isInstance(shell.getData())) {
								fDialog = (Window) shell.getData();
								// Filled once only, because later polls take the else branch.
								fill.fill(fDialog);
								fFilled = System.currentTimeMillis();
							}
						}
					} else {
						// The button is looked up again on every poll by its localised label.
						Button button = findButton(fDialog.getShell(), fReplaceEverywhere);
						// as the user waits for the dialog's count of the mentions
						if (button != null && button.isEnabled() && System.currentTimeMillis() - fFilled > 1500) {
							button.notifyListeners(SWT.Selection, new Event());
							return;
						}
					}
				} catch (Exception e) {
					// Wraps checked exceptions from the fill; thrown inside a timer runnable, it
					// leaves through the event loop that ran the timer.
					throw new RuntimeException(e);
				}
				// Example: 100 tries at 100 ms each give the dialog about ten seconds before the
				// driver gives up.
				if (--fTries > 0) {
					display.timerExec(100, this);
				} else if (fDialog != null) {
					// Giving up closes the dialog, so the blocked action returns and the test
					// fails on its asserts instead of hanging; if no dialog ever appeared, nothing
					// is closed.
					fDialog.close();
				}
			}
		});
	}

	/**
	 * The first button in the tree whose text equals the label exactly, or null.
	 */
	private static Button findButton(Control control, String label) {
		Button button = find(control, Button.class, label);
		return button;
	}

	private static <T> T find(Control control, Class<T> type) {
		return find(control, type, null);
	}

	/**
	 * Depth-first, parent before children, returning the first control of the type; with a label,
	 * the control is also cast to Button to compare its text, so a label goes only with Button as
	 * the type.
	 */
	private static <T> T find(Control control, Class<T> type, String label) {
		if (type.isInstance(control) && (label == null || label.equals(((Button) control).getText()))) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Object field(Object object, String name) throws Exception {
		// Looks in the object's class and then each superclass in turn, returning the first field
		// of that name after making it accessible; NoSuchFieldException is thrown only when no
		// class in the chain declares it.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Dispatches events for the whole given time, sleeping 10 ms whenever the queue is empty; an
	 * interrupt ends it early.
	 */
	private static void flush(long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Find next wraps to the start past the scene numbers, which no text property holds. */
	@Test
	public void findNextThatWrapsSkipsTheSceneNumbers() throws Exception {
		PagedText text = scriptText();
		// The last frame of the last scene of the last step gets "Room 3. " at the start of its
		// text.
		List<ScriptElement> scenes = fDocument.getSteps().get(fDocument.getSteps().size() - 1).getChildren();
		List<ScriptElement> frames = scenes.get(scenes.size() - 1).getChildren();
		((TextProperty) frames.get(frames.size() - 1).findProperty(1)).getValue().insert(0, "Room 3. ");
		flush(300);
		fWindow.getEditActions().getFindAction().run();
		flush(200);
		FindReplaceGroup bar = find(fWindow.getShell(), FindReplaceGroup.class);
		((Text) field(bar, "fSearchText")).setText("3");
		// The caret goes after the last char, so the next find has to wrap to the start.
		text.setSelection(text.getCharCount());
		bar.findNext();

		Point selection = text.getSelection();
		// Five chars before the match, "Room " begins, so this checks that the selection is the
		// inserted 3 and not a scene number shown in the widget.
		assertEquals("Room 3", text.getText(selection.x - 5, selection.y - 1));
	}
}
