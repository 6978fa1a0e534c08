/*
 * Drives the File menu's imports and exports through a running program, the way a user reaches
 * them. Each test opens a document window, registers its answers to the dialogs it expects, and
 * then runs a menu entry or saveDocument, which opens those dialogs. The registrations must come
 * first because the dialogs open from within that call. JFace dialogs are found by polling the
 * shells on a timer. System dialogs are detected by the display's pre-external-dispatch event and
 * answered with posted key events. Results are checked on files in a temporary folder, which some
 * tests count to prove that nothing was written.
 */
package com.obrivik.ui.swt.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obrivik.exporters.ExportFormatsTest;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.PDFExporter;
import com.obrivik.exporters.epub.EpubExporter;
import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.model.Character;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.TextDocument;
import com.obrivik.ui.swt.DocumentWindow;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.ProgramFixture;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.dialogs.pick_elements.PickCharactersDialog;

/**
 * The File menu's imports and exports as the user reaches them in a document window: the menu
 * entry, the export-level, confirmation, EPUB and pick-elements dialogs, and the system file
 * dialog, which is answered by typing a path into it.
 */
public class FileMenuImportExportTest {

	/**
	 * Each test gets a new empty folder, deleted afterwards, so file counts in it show only what
	 * that test wrote.
	 */
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/**
	 * Default US texts, used to build the test scripts.
	 */
	private final I18n fI18n = new I18nManager(Locale.US, null).getDefaultI18n();
	/**
	 * The program's own I18n, read in startProgram, so labels match the menus and dialogs exactly.
	 */
	private static I18n sI18n;

	/**
	 * As ObriVik.main prepares the program before it opens a document window; the font manager
	 * keeps its listeners and the trial notice counts as shown.
	 */
	@BeforeClass
	public static void startProgram() throws Exception {
		// Starts the program with the three listed fixture adjustments left out.
		ProgramFixture.start(ProgramFixture.Without.QUIET_FONT_MANAGER, ProgramFixture.Without.TEMPORARY_HOME, ProgramFixture.Without.FOCUS_MANAGER);
		OneTimeInfos.setInformedTestModeStarted(true);
		// Reads the private static field by name, so renaming it in ObriVik makes every test fail
		// here with NoSuchFieldException.
		Field i18n = ObriVik.class.getDeclaredField("sI18n");
		i18n.setAccessible(true);
		sI18n = (I18n) i18n.get(null);
	}

	@After
	public void closeWindows() {
		// Loops over an array copy, so closing a window does not disturb the iteration even if it
		// changes the window list.
		for (DocumentWindow window : ObriVik.getWindows().toArray(new DocumentWindow[0])) {
			// closed as the user closes it, without the question to save
			window.getDocument().setSaved(true);
			window.getShell().close();
		}
		// Lets the close events run before the next test opens a window.
		flushEvents();
	}

	private DocumentWindow open(ScriptDocument doc) {
		DocumentWindow window = ObriVik.createMainWindow(doc, ContentType.FRAMES);
		flushEvents();
		return window;
	}

	private static void flushEvents() {
		Display display = Display.getDefault();
		// Dispatches at most 200 pending events and stops as soon as the queue is empty; it does
		// not wait for timers.
		for (int i = 0; i < 200 && display.readAndDispatch(); i++) {
			// run the panels' scheduled updates
		}
	}

	/** Keeps the event loop running until the condition holds (at most 30 s). */
	private static void waitFor(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// With no event pending the thread sleeps until an event or timer wakes it, so the
			// loop does not spin while an export runs in the background.
			if (!display.readAndDispatch())
				display.sleep();
		}
		// The final check decides the outcome, so a condition that becomes true exactly at the
		// deadline still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/* the user's answers to dialogs */

	/** Once a dialog of the given class opens, answer runs with it. */
	private static <T extends Window> void whenOpened(final Class<T> dialogClass, final Consumer<T> answer) {
		final Display display = Display.getDefault();
		// Polls every 100 ms, including while a modal dialog runs its own event loop.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// A JFace Window stores itself as its shell's data, which lets the shell be
					// matched to the dialog class; the visibility check waits until the dialog is
					// actually showing.
					if (dialogClass.isInstance(shell.getData()) && shell.isVisible()) {
						answer.accept(dialogClass.cast(shell.getData()));
						// Returning ends the polling, so each registration answers exactly one
						// dialog.
						return;
					}
				}
				// No dialog yet, so the check is repeated 100 ms later without any limit.
				display.timerExec(100, this);
			}
		});
	}

	/** Presses the button with the given label in the dialog. */
	private static void press(Window dialog, String label) {
		Button button = findButton(dialog.getShell(), label);
		assertNotNull(label, button);
		// Sends the selection event straight to the button's listeners instead of simulating a
		// mouse click.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Searches depth first and returns the first button whose text equals the label exactly, or
	 * null if there is none.
	 */
	private static Button findButton(Composite parent, String label) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && label.equals(((Button) child).getText()))
				return (Button) child;
			if (child instanceof Composite) {
				Button button = findButton((Composite) child, label);
				if (button != null)
					return button;
			}
		}
		return null;
	}

	/**
	 * Returns the first control of the type in depth-first order; the pick-characters test relies
	 * on this giving the dialog's list table.
	 */
	public static <T extends Control> T findControl(Composite parent, Class<T> type) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Composite) {
				T control = findControl((Composite) child, type);
				if (control != null)
					return control;
			}
		}
		return null;
	}

	/**
	 * The next system file dialog gets the path typed in and confirmed: in the open dialog into
	 * its location field (Ctrl+L), in the save dialog over the suggested name.
	 */
	private static void answerFileDialog(final boolean save, final String path) {
		final Display display = Display.getDefault();
		whenSystemDialogOpens(() -> {
			// In the save dialog Ctrl+A selects the suggested name so the typed path replaces it;
			// in the open dialog Ctrl+L opens the location field.
			key(SWT.CTRL, save ? 'a' : 'l');
			// The 500 ms pauses give the dialog time to react before each next step.
			display.timerExec(500, () -> {
				for (char c : path.toCharArray())
					key(0, c);
				display.timerExec(500, () -> key(0, '\r'));
			});
		});
	}

	/** The next system dialog (file dialog, message box) gets the keys typed once it shows. */
	private static void whenSystemDialogOpens(final Runnable keys) {
		final Display display = Display.getDefault();
		display.addListener(SWT.PreExternalEventDispatch, new Listener() {
			public void handleEvent(Event event) {
				// The listener removes itself at once, so only the next system dialog gets these
				// keys.
				display.removeListener(SWT.PreExternalEventDispatch, this);
				// The keys are posted 1.5 s later so the native dialog is showing and has focus
				// when they arrive.
				display.timerExec(1500, keys);
			}
		});
	}

	private static void key(int modifier, char character) {
		// A modifier is held down around the character, and released after it, so Ctrl+L arrives
		// as one chord.
		if (modifier != 0)
			post(SWT.KeyDown, modifier, (char) 0);
		// Enter needs the CR key code; every other character is sent with key code 0 and
		// identified by its character alone.
		post(SWT.KeyDown, character == '\r' ? SWT.CR : 0, character);
		post(SWT.KeyUp, character == '\r' ? SWT.CR : 0, character);
		if (modifier != 0)
			post(SWT.KeyUp, modifier, (char) 0);
	}

	private static void post(int type, int keyCode, char character) {
		Event event = new Event();
		event.type = type;
		event.keyCode = keyCode;
		event.character = character;
		// Posted events go through the operating system's input queue, so they reach whichever
		// window has focus.
		Display.getDefault().post(event);
	}

	/** The program's own texts, as its menus and dialogs show them. */
	private static String format(String key) {
		return sI18n.format(key);
	}

	/** The action of the File menu entry under the given submenu path. */
	private void runFileMenuEntry(DocumentWindow window, String... labels) {
		// Finds the File menu by its shown label. Each label except the last names a submenu, and
		// the last names the action to run.
		IMenuManager menu = (IMenuManager) find(window.getMenuBarManager(), format(Messages.MAIN_WINDOW_FILE));
		for (int i = 0; i < labels.length - 1; i++)
			menu = (IMenuManager) find(menu, labels[i]);
		IContributionItem item = find(menu, labels[labels.length - 1]);
		((ActionContributionItem) item).getAction().run();
	}

	private static IContributionItem find(IMenuManager menu, String label) {
		for (IContributionItem item : menu.getItems()) {
			// Submenus are matched by their menu text and actions by their action text; the first
			// match in menu order is taken.
			if (item instanceof MenuManager && label.equals(((MenuManager) item).getMenuText()))
				return item;
			if (item instanceof ActionContributionItem && label.equals(((ActionContributionItem) item).getAction().getText()))
				return item;
		}
		throw new AssertionError("no menu entry " + label);
	}

	private File file(String name) {
		return new File(fFolder.getRoot(), name);
	}

	private static String pdfText(File file) throws Exception {
		PDDocument pdf = PDDocument.load(file);
		try {
			// Extracts the text of all pages; the finally block closes the PDF even if extraction
			// fails.
			return new PDFTextStripper().getText(pdf);
		} finally {
			pdf.close();
		}
	}

	/* J9 */

	@Test
	public void exportAsPdfAsksForTheLevelAndAddsTheExtension() throws Exception {
		DocumentWindow window = open(ExportFormatsTest.createScript(fI18n));
		whenOpened(ExportLevelDialog.class, dialog -> {
			// At the script level the step text is left out, which the final assertion checks.
			dialog.setExportLevel(ExportLevel.SCRIPT);
			press(dialog, format(Messages.MAIN_WINDOW_EXPORT_PICK_LEVEL_BUTTON));
		});
		File pdf = file("story.pdf");
		// The typed path has no extension, so story.pdf appearing shows that the export adds .pdf.
		answerFileDialog(true, file("story").getPath());
		runFileMenuEntry(window, format(Messages.MAIN_WINDOW_EXPORT_AS_PDF));
		// The file is written after the menu action returns, so the test keeps the event loop
		// running until it has content.
		waitFor(() -> pdf.length() > 0);
		String text = pdfText(pdf);
		assertTrue(text, text.contains(ExportFormatsTest.kFirstAction));
		assertTrue(text, !text.contains(ExportFormatsTest.kStepText));
	}

	@Test
	public void cancellingTheLevelDialogStopsTheExport() throws Exception {
		DocumentWindow window = open(ExportFormatsTest.createScript(fI18n));
		// No file dialog answer is registered, because cancelling the level dialog must end the
		// export before any file dialog.
		whenOpened(ExportLevelDialog.class, dialog -> press(dialog, format(Messages.GENERAL_CANCEL)));
		// no file dialog follows
		assertFalse(((MainWindow) window).saveDocument(true, PDFExporter.getExporterInfo()));
		// The empty folder shows that no file was created.
		assertEquals(0, fFolder.getRoot().list().length);
	}

	@Test
	public void exportOverAnExistingFileAsksFirst() throws Exception {
		DocumentWindow window = open(ExportFormatsTest.createScript(fI18n));
		File pdf = file("story.pdf");
		// An existing file with known content, so an overwrite would be visible.
		Files.write(pdf.toPath(), "old".getBytes(StandardCharsets.US_ASCII));
		// The level dialog is confirmed with its preset level.
		whenOpened(ExportLevelDialog.class, dialog -> press(dialog, format(Messages.MAIN_WINDOW_EXPORT_PICK_LEVEL_BUTTON)));
		answerFileDialog(true, pdf.getPath());
		boolean[] asked = { false };
		// The overwrite question is a MessageDialog; cancelling it must leave the old file
		// untouched.
		whenOpened(MessageDialog.class, dialog -> {
			asked[0] = true;
			press(dialog, format(Messages.GENERAL_CANCEL));
		});
		assertFalse(((MainWindow) window).saveDocument(true, PDFExporter.getExporterInfo()));
		assertTrue(asked[0]);
		assertEquals("old", new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII));
	}

	/* J10, J11 */

	@Test
	public void exportAsMenuWritesRtfWordAndDocx() throws Exception {
		DocumentWindow window = open(ExportFormatsTest.createScript(fI18n));
		// Each row holds the label key, the name typed into the file dialog, and the file
		// expected. For example, story becomes story.rtf, story.doc stays as typed, and story
		// becomes story.docx.
		String[][] entries = { { Messages.MAIN_WINDOW_EXPORT_RTF_MENU_LABEL, "story", "story.rtf" },
				{ Messages.MAIN_WINDOW_EXPORT_DOC_MENU_LABEL, "story.doc", "story.doc" },
				{ Messages.MAIN_WINDOW_EXPORT_OOXML_MENU_LABEL, "story", "story.docx" } };
		for (String[] entry : entries) {
			// Each answer fires only once, so every export in the loop registers a new one.
			whenOpened(ExportLevelDialog.class, dialog -> {
				dialog.setExportLevel(ExportLevel.SCRIPT);
				press(dialog, format(Messages.MAIN_WINDOW_EXPORT_PICK_LEVEL_BUTTON));
			});
			answerFileDialog(true, file(entry[1]).getPath());
			runFileMenuEntry(window, format(Messages.MAIN_WINDOW_EXPORT_AS), format(entry[0]));
			File written = file(entry[2]);
			// Waits for each file before the next entry runs, so one export's dialogs are not
			// answered with the next export's answers.
			waitFor(() -> written.length() > 0);
		}
		// Word 2003 is RTF under the .doc name
		assertTrue(new String(Files.readAllBytes(file("story.doc").toPath()), StandardCharsets.US_ASCII).startsWith("{\\rtf"));
		// A DOCX file is a zip archive whose main part is word/document.xml.
		try (ZipFile docx = new ZipFile(file("story.docx"))) {
			assertNotNull(docx.getEntry("word/document.xml"));
		}
	}

	/* J12 */

	@Test
	public void exportAsFinalDraftAsksBeforeLeavingTheSynopsisOut() throws Exception {
		DocumentWindow window = open(ExportFormatsTest.createScript(fI18n));
		// the synopsis text is not exported: the user confirms
		whenOpened(MessageDialog.class, dialog -> press(dialog, format(Messages.MAIN_WINDOW_EXPORT)));
		File fdx = file("story.fdx");
		// Typed without an extension; .fdx is expected to be added.
		answerFileDialog(true, file("story").getPath());
		runFileMenuEntry(window, format(Messages.MAIN_WINDOW_EXPORT_AS), format(Messages.MAIN_WINDOW_EXPORT_FINAL_DRAFT_MENU_LABEL));
		waitFor(() -> fdx.length() > 0);
		String xml = new String(Files.readAllBytes(fdx.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains(ExportFormatsTest.kSecondAction));
		// The step text is absent, as the confirmed question announced.
		assertTrue(xml, !xml.contains(ExportFormatsTest.kStepText));
	}

	/* J13 */

	@Test
	public void exportAsEpubTakesTheTableOfContentsLevels() throws Exception {
		DocumentWindow window = open(ExportFormatsTest.createScript(fI18n));
		whenOpened(ExportLevelDialog.class, dialog -> {
			dialog.setExportLevel(ExportLevel.SCRIPT);
			press(dialog, format(Messages.MAIN_WINDOW_EXPORT_PICK_LEVEL_BUTTON));
		});
		// The EPUB dialog opens after the level dialog, and its table-of-contents setting is set
		// to 2.
		whenOpened(EpubExportArgumentsDialog.class, dialog -> {
			dialog.setTocLevels(2);
			press(dialog, format(Messages.MAIN_WINDOW_EXPORT));
		});
		File epub = file("story.epub");
		answerFileDialog(true, file("story").getPath());
		runFileMenuEntry(window, format(Messages.MAIN_WINDOW_EXPORT_AS), format(Messages.MAIN_WINDOW_EXPORT_EPUB_MENU_LABEL));
		waitFor(() -> epub.length() > 0);
		try (ZipFile zip = new ZipFile(epub)) {
			// The mimetype entry of the archive must hold exactly this text.
			assertEquals("application/epub+zip", new String(zip.getInputStream(zip.getEntry("mimetype")).readAllBytes(), StandardCharsets.US_ASCII));
		}
		// the choice is kept for the next export of this document
		assertEquals(2, ((MainWindow) window).getDocumentSettings().getInt("epub toc levels", 0));
	}

	@Test
	public void epubDialogRefusesACoverThatIsNoImage() throws Exception {
		DocumentWindow window = open(ExportFormatsTest.createScript(fI18n));
		// A text file given as the cover image, which the dialog must refuse.
		File notAnImage = file("cover.txt");
		Files.write(notAnImage.toPath(), "text".getBytes(StandardCharsets.US_ASCII));
		whenOpened(ExportLevelDialog.class, dialog -> press(dialog, format(Messages.MAIN_WINDOW_EXPORT_PICK_LEVEL_BUTTON)));
		boolean[] keptOpen = { false };
		whenOpened(EpubExportArgumentsDialog.class, dialog -> {
			dialog.setCoverImagePath(notAnImage.getPath());
			// the message about the cover is confirmed, the dialog stays
			whenSystemDialogOpens(() -> key(0, '\r'));
			press(dialog, format(Messages.MAIN_WINDOW_EXPORT));
			// Pressing Export with an invalid cover must leave the dialog open; this is recorded
			// before Cancel closes it.
			keptOpen[0] = dialog.getShell() != null && !dialog.getShell().isDisposed();
			press(dialog, format(Messages.GENERAL_CANCEL));
		});
		assertFalse(((MainWindow) window).saveDocument(true, EpubExporter.getExporterInfo()));
		assertTrue(keptOpen[0]);
		// Only cover.txt is in the folder, so no EPUB was written.
		assertEquals(1, fFolder.getRoot().list().length);
	}

	/* J14 */

	@Test
	public void exportTextByLevelTakesTheFormatFromTheName() throws Exception {
		// the program's I18n, whose default arguments name the text levels in the menu
		DocumentWindow window = open(ExportFormatsTest.createScript(sI18n));
		// The extension is typed, and it alone selects RTF as the format.
		File rtf = file("story_script.rtf");
		answerFileDialog(true, rtf.getPath());
		// The menu entry's label is the level's name followed by an ellipsis.
		runFileMenuEntry(window, format(Messages.MAIN_WINDOW_EXPORT_TEXT), format(Messages.EXPORT_LEVEL_DIALOG_SCRIPT) + "\u2026");
		waitFor(() -> rtf.length() > 0);
		String text = new String(Files.readAllBytes(rtf.toPath()), StandardCharsets.US_ASCII);
		assertTrue(text, text.startsWith("{\\rtf") && text.contains(ExportFormatsTest.kFirstAction));
	}

	/* J6 */

	@Test
	public void importAsMovieTreatmentOpensTheTextInScenes() throws Exception {
		DocumentWindow window = open(ExportFormatsTest.createScript(fI18n));
		// Two scene headings, each followed by one action paragraph.
		File txt = file("treatment.txt");
		Files.write(txt.toPath(), ("INT. KITCHEN - DAY\n\n" + ExportFormatsTest.kFirstAction + "\n\n"
				+ "EXT. GARDEN - NIGHT\n\n" + ExportFormatsTest.kSecondAction + "\n").getBytes(StandardCharsets.US_ASCII));
		// An open dialog, answered through its location field.
		answerFileDialog(false, txt.getPath());
		runFileMenuEntry(window, format(Messages.MAIN_WINDOW_IMPORT), format(Messages.DOCUMENT_TYPE_MOVIE),
				format(Messages.START_DIALOG_TREATMENT) + "\u2026");
		// The import opens the document in a new window; waiting for the second window shows it is
		// there.
		waitFor(() -> ObriVik.getWindows().size() == 2);
		ScriptDocument imported = (ScriptDocument) ObriVik.getWindows().get(1).getDocument();
		assertSame(DocumentType.MOVIE, imported.getType());
		// The imported document is named after the file it came from.
		assertEquals("treatment.txt", imported.getName());
		// Joins the text of every scene under every step with "|" separators, so both actions can
		// be looked for in one string.
		String scenes = "";
		for (ScriptElement step : imported.getSteps())
			for (ScriptElement scene : step.getChildren())
				scenes += ExportFormatsTest.textOf(scene).getText() + "|";
		assertTrue(scenes, scenes.contains(ExportFormatsTest.kFirstAction) && scenes.contains(ExportFormatsTest.kSecondAction));
	}

	/** As "Add character" does. */
	private void addCharacter(ScriptDocument doc, String name) {
		Character character = ScriptElementFactory.createCharacter(null, doc);
		character.setValue(this, 178, true);
		character.setName(name);
		// The move into the character list runs inside a compound edit.
		doc.startCompoundEdit();
		// The character is appended at the end of the list.
		character.moveIntoContainer(this, doc.getCharacters(), doc.getCharacters().size(), null);
		doc.endCompoundEdit();
	}

	/* J7 */

	@Test
	public void importCharactersFromFileAddsThePickedOnes() throws Exception {
		ScriptDocument source = ExportFormatsTest.createScript(fI18n);
		addCharacter(source, "ANNA");
		addCharacter(source, "BORIS");
		// The source, with two characters, is saved to a .dq file for the import to read.
		File dq = ExportFormatsTest.export(source, fI18n, file("source.dq"), null);
		// A separate target document, which starts without characters, as the later count of 1
		// shows.
		ScriptDocument doc = ExportFormatsTest.createScript(fI18n);
		DocumentWindow window = open(doc);
		// Starts as true, so the assertion below also fails if the dialog never opened.
		boolean[] okEnabledBeforePick = { true };
		whenOpened(PickCharactersDialog.class, dialog -> {
			okEnabledBeforePick[0] = findButton(dialog.getShell(), format(Messages.GENERAL_OK)).isEnabled();
			Table table = findControl(dialog.getShell(), Table.class);
			// Programmatic selection sends no event in SWT, so the selection event is sent by hand
			// to let the dialog see the pick.
			table.select(0);
			table.notifyListeners(SWT.Selection, new Event());
			press(dialog, format(Messages.GENERAL_OK));
		});
		answerFileDialog(false, dq.getPath());
		runFileMenuEntry(window, format(Messages.MAIN_WINDOW_IMPORT), format(Messages.MAIN_WINDOW_IMPORT_ELEMENTS_FROM_FILE),
				format(Messages.MAIN_WINDOW_IMPORT_CHARACTERS));
		// The import finishes after the menu action returns, so the test waits until a character
		// has arrived.
		waitFor(() -> doc.getCharacters().size() > 0);
		assertFalse("OK before a character is picked", okEnabledBeforePick[0]);
		// Only the picked first row, ANNA, was added, and BORIS was not.
		assertEquals(1, doc.getCharacters().size());
		assertEquals("ANNA", doc.getCharacters().get(0).getName());
	}

	/* J16: the report window's own export */

	@Test
	public void reportWindowExportsItsText() throws Exception {
		ScriptDocument doc = ExportFormatsTest.createScript(fI18n);
		addCharacter(doc, "Anna");
		DocumentWindow window = open(doc);
		// Generating the cast report opens a second window that holds a text document.
		runFileMenuEntry(window, format(Messages.MAIN_WINDOW_GENERATE_TEXT), format(Messages.MAIN_WINDOW_REPORT_CAST_ACTION));
		flushEvents();
		DocumentWindow reportWindow = ObriVik.getWindows().get(1);
		assertTrue(reportWindow.getDocument() instanceof TextDocument);
		File pdf = file("cast.pdf");
		// Typed without an extension; .pdf is expected to be added.
		answerFileDialog(true, file("cast").getPath());
		runFileMenuEntry(reportWindow, format(Messages.MAIN_WINDOW_EXPORT_AS_PDF));
		waitFor(() -> pdf.length() > 0);
		String text = pdfText(pdf);
		// The character was added as Anna, and the exported report is expected to show the name in
		// capitals.
		assertTrue(text, text.contains("ANNA"));
	}
}
