/*
 * Checks saving and auto-save in a running program, one test at a time. Before each test openFile
 * copies the English sample story into a new temporary folder and opens it in a main window. After
 * each test closeWindows closes every window, so no test sees another's windows. Saves run either
 * by firing a menu item's Selection event (selectMenuItem) or by calling saveDocument directly
 * (saveAs). Each test checks the result by reading the file back through a fresh NativeImporter.
 * Each dialog a save opens is answered by a ProgramFixture.pressInNextDialog call made before the
 * step that opens it. The auto-save test reaches ObriVik's private statics by reflection.
 */
package com.obrivik.ui.swt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.autosave.AutosaveJobThread;
import com.obrivik.exporters.AbstractExporter;
import com.obrivik.exporters.ExporterFactory;
import com.obrivik.exporters.FileOutputStreamProvider;
import com.obrivik.exporters.NativeExporter;
import com.obrivik.importers.NativeImporter;
import com.obrivik.importers.utils.FileInputStreamProvider;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.compound_text.CompoundDocumentCreator;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J5: File > Save and Save As write the .dq file; a file changed on disk is not overwritten; the
 * auto-save writes the open documents to ~/.ObriVik/autosave, and after a crash the next start
 * offers them again.
 */
public class SaveAndAutosaveTest {

	/**
	 * The folder is new for each test, so a listing of its root that shows only Story.dq proves
	 * that a save left no other file behind.
	 */
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/**
	 * Set anew by openFile before each test: the window, the document it shows and the file it was
	 * opened from.
	 */
	private MainWindow fWindow;
	private ScriptDocument fDocument;
	private File fFile;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Runs once for the class; the tests then touch widgets and ObriVik directly on this
		// thread.
		ProgramFixture.start();
	}

	/** The English sample story, opened from a file of its own as File > Open does. */
	@Before
	public void openFile() throws Exception {
		// newFile has already created an empty Story.dq, which is why the copy below needs
		// REPLACE_EXISTING.
		fFile = fFolder.newFile("Story.dq");
		try (InputStream in = ScriptDocument.class.getResourceAsStream("testsample/Hansel_Gretel_en.dq")) {
			Files.copy(in, fFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The cast holds because a .dq file opens in a MainWindow.
		fWindow = (MainWindow) ObriVik.openOrImportDocument(fFile.getPath(), null, true);
		// Called after each step that drives the program, here and in selectMenuItem, before any
		// result is read.
		ProgramFixture.flush();
		fDocument = fWindow.getDocument();
	}

	@After
	public void closeWindows() {
		// Always closes index 0, so closing has to remove the window from getWindows; if it did
		// not, this loop would never end.
		while (!ObriVik.getWindows().isEmpty()) {
			ProgramFixture.close(ObriVik.getWindows().get(0));
		}
	}

	private String i18n(String key) {
		// Labels come from the window's own messages, so the menu lookups match whatever language
		// the window uses.
		return fWindow.getI18n().format(key);
	}

	private ScriptDocument read(File file) throws Exception {
		// Reads the file independently of the open document, so the assertions see what is on disk
		// rather than what is in memory.
		NativeImporter importer = new NativeImporter(new FileInputStreamProvider(file), fWindow.getI18n());
		return (ScriptDocument) importer.importDocument();
	}

	/** What Save As does with the file the file dialog gives. */
	private boolean saveAs(File file) {
		// Builds the native exporter the way Save As does and writes through a file output
		// provider. The result is false when the overwrite question is answered with Cancel, as
		// the tests below show.
		FileOutputStreamProvider output = new FileOutputStreamProvider();
		return fWindow.saveDocument(file.getPath(), true, output, new ExporterFactory(new CompoundDocumentCreator(),
				fWindow.getI18n()).createExporter(NativeExporter.getExporterInfo(), output));
	}

	/** Chooses the item of the window's menu bar as a click does. */
	private void selectMenuItem(String label) {
		MenuItem item = findMenuItem(fWindow.getShell().getMenuBar(), label);
		assertNotNull(label, item);
		// Sends the selection straight to the item; no real click or menu popup takes place.
		item.notifyListeners(SWT.Selection, new Event());
		ProgramFixture.flush();
	}

	private static MenuItem findMenuItem(Menu menu, String label) {
		// The Show event comes first so that menus filled only when shown have their items by the
		// time they are searched.
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			// Also matches items whose text carries shortcut text after a tab. The search goes
			// depth first into submenus; the first match wins, and null means no item has the
			// label.
			if (item.getText().equals(label) || item.getText().startsWith(label + "\t")) {
				return item;
			}
			if (item.getMenu() != null) {
				MenuItem found = findMenuItem(item.getMenu(), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void saveWritesTheEditsIntoTheFile() throws Exception {
		assertTrue(fDocument.isSaved());
		// Setting column 9 of the first step is the edit used throughout; it makes the document
		// unsaved.
		fDocument.getSteps().get(0).setValue(this, 9, "A changed outline");
		assertFalse(fDocument.isSaved());

		selectMenuItem(i18n(Messages.MAIN_WINDOW_SAVE));

		assertTrue(fDocument.isSaved());
		// The stored path is absolute even though the file was opened by fFile.getPath().
		assertEquals(fFile.getAbsolutePath(), fDocument.getFilePath());
		assertEquals("A changed outline", read(fFile).getSteps().get(0).getValue(9, ""));
		// the temporary file the save writes first is gone
		assertArrayEquals(new String[] { "Story.dq" }, fFolder.getRoot().list());
	}

	@Test
	public void saveAsMovesTheDocumentToTheNewFile() throws Exception {
		// The original bytes are kept to prove at the end that Save As left the old file
		// untouched.
		byte[] before = Files.readAllBytes(fFile.toPath());
		fDocument.getSteps().get(0).setValue(this, 9, "Saved elsewhere");
		File copy = new File(fFolder.getRoot(), "Copy.dq");

		assertTrue(saveAs(copy));

		assertEquals(copy.getAbsolutePath(), fDocument.getFilePath());
		assertEquals("Copy.dq", fDocument.getName());
		assertTrue(fDocument.isSaved());
		// The new file goes to the head of the recent files list.
		assertEquals(copy.getPath(), ObriVik.getRecentFiles().get(0));
		assertEquals("Saved elsewhere", read(copy).getSteps().get(0).getValue(9, ""));
		assertArrayEquals(before, Files.readAllBytes(fFile.toPath()));
	}

	@Test
	public void saveAsOntoAnExistingFileAsksFirst() throws Exception {
		// Other.dq already exists with foreign content, so Save As has to ask before replacing it.
		File other = fFolder.newFile("Other.dq");
		Files.write(other.toPath(), "someone else's".getBytes("UTF-8"));
		fDocument.getSteps().get(0).setValue(this, 9, "Not yet");

		// First answer Cancel: nothing is written and the edit stays unsaved. The second round
		// answers Overwrite and the file is replaced.
		ProgramFixture.pressInNextDialog(i18n(Messages.GENERAL_CANCEL));
		assertFalse(saveAs(other));
		assertEquals("someone else's", new String(Files.readAllBytes(other.toPath()), "UTF-8"));
		assertFalse(fDocument.isSaved());

		ProgramFixture.pressInNextDialog(i18n(Messages.MAIN_WINDOW_OVERWRITE));
		assertTrue(saveAs(other));
		assertEquals("Not yet", read(other).getSteps().get(0).getValue(9, ""));
	}

	@Test
	public void cancelledOverwriteLeavesSaveUnpressed() throws Exception {
		// newFile creates an empty file, and even an empty existing file brings up the overwrite
		// question.
		File other = fFolder.newFile("Other.dq");
		ProgramFixture.pressInNextDialog(i18n(Messages.GENERAL_CANCEL));
		assertFalse(saveAs(other));
		MenuItem save = findMenuItem(fWindow.getShell().getMenuBar(), i18n(Messages.MAIN_WINDOW_SAVE));
		// The Save action sits behind the menu item as its ActionContributionItem data; after a
		// cancelled overwrite its checked state must be false.
		assertFalse(((ActionContributionItem) save.getData()).getAction().isChecked());
	}

	@Test
	public void fileChangedOnDiskIsNotOverwritten() throws Exception {
		// Edit first, then replace the file on disk with the novel sample, so disk and document no
		// longer match.
		fDocument.getSteps().get(0).setValue(this, 9, "Mine");
		// another program writes the file
		try (InputStream in = ScriptDocument.class.getResourceAsStream("testsample/Hansel_Gretel_novel_en.dq")) {
			Files.copy(in, fFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		byte[] onDisk = Files.readAllBytes(fFile.toPath());

		// Cancel in the changed-file question leaves both the disk and the unsaved state as they
		// were.
		ProgramFixture.pressInNextDialog(i18n(Messages.GENERAL_CANCEL));
		selectMenuItem(i18n(Messages.MAIN_WINDOW_SAVE));
		assertArrayEquals(onDisk, Files.readAllBytes(fFile.toPath()));
		assertFalse(fDocument.isSaved());

		// or the changed file opens in a window of its own, and this document has no file any more
		ProgramFixture.pressInNextDialog(i18n(Messages.MAIN_WINDOW_OPEN_CHANGED_FILE));
		// This time the answer opens the file on disk instead; its bytes still stay unchanged.
		selectMenuItem(i18n(Messages.MAIN_WINDOW_SAVE));
		assertArrayEquals(onDisk, Files.readAllBytes(fFile.toPath()));
		assertEquals(2, ObriVik.getWindows().size());
		// The new window comes second in the list and holds the NOVEL document read from disk.
		ScriptDocument changed = (ScriptDocument) ObriVik.getWindows().get(1).getDocument();
		assertEquals(DocumentType.NOVEL, changed.getType());
		assertEquals(fFile.getAbsolutePath(), changed.getFilePath());
		// The document that was being edited loses its file path, so a later save cannot write
		// over the changed file.
		assertNull(fDocument.getFilePath());
		assertFalse(fDocument.isSaved());
	}

	@Test
	public void autosavedDocumentIsRestoredAfterACrash() throws Exception {
		File autosaveDirectory = new File(ObriVik.getAutosaveDirectory());
		// The directory lies under the fixture's home, so the test never touches a real user's
		// auto-save files.
		assertEquals(new File(ProgramFixture.sHome, ".ObriVik/autosave"), autosaveDirectory);
		// Collects everything AbstractExporter logs while auto-saving; the empty-log check below
		// depends on this appender.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(AbstractExporter.class).addAppender(appender);
		// as at a start: no edit yet
		ProgramFixture.setStatic("sLastEditTime", 0L);
		// Starts auto-save as the program does at start-up; the job thread is then fetched by
		// reflection so the finally block can stop it.
		ProgramFixture.callStatic("startAutosave", Display.getDefault());
		Field field = ObriVik.class.getDeclaredField("sAutosaveJobThread");
		field.setAccessible(true);
		AutosaveJobThread thread = (AutosaveJobThread) field.get(null);
		try {
			// A second, new movie document with no file, so two documents are open: the sample and
			// this one, edited after setupFinished.
			ScriptDocument story = ScriptDocumentCreator.createNewDocument(fDocument.getI18n(), null, DocumentType.MOVIE);
			story.setupFinished();
			ProgramFixture.openWindow(story, ContentType.OUTLINES);
			story.getSteps().get(0).setValue(this, 9, "Written before the crash");

			// both open documents
			assertTrue("auto-save", ProgramFixture.waitFor(() -> autosaveDirectory.list().length == 2, 60 * 1000));
			// the files are synced to the disk
			assertEquals("", log.toString());
		} finally {
			// Removed in finally so that later tests' log output is not collected here.
			Logger.getLogger(AbstractExporter.class).removeAppender(appender);
			// the program ends without its normal quit, which would empty the directory
			thread.quit();
			// quit only asks the thread to end; the loop waits in 100 ms steps until it has
			// actually stopped.
			while (thread.isAlive()) {
				ProgramFixture.waitFor(() -> !thread.isAlive(), 100);
			}
		}
		// The windows close while the auto-save files stay in the directory, as after a crash.
		closeWindows();

		// the next start offers the two documents again
		ProgramFixture.pressInNextDialog(i18n(Messages.AUTO_SAVE_BACKUPS_EXIST_OPEN_ALL));
		// The answer "open all" is queued before the check, which reads the directory and opens a
		// window for each file found.
		ProgramFixture.callStatic("checkForAutosaveFilesToRestore", autosaveDirectory);
		assertEquals(2, ObriVik.getWindows().size());
		ScriptDocument restored = null;
		// Window order is not relied on; the restored story is recognised by its first step's
		// column 9 text.
		for (DocumentWindow window : ObriVik.getWindows()) {
			ScriptDocument document = (ScriptDocument) window.getDocument();
			if ("Written before the crash".equals(document.getSteps().get(0).getValue(9, ""))) {
				restored = document;
			}
		}
		assertNotNull(restored);
		// saved again only where the user says
		assertFalse(restored.isSaved());
		// The restored document has no file of its own until the user saves it.
		assertNull(restored.getFilePath());
	}
}
