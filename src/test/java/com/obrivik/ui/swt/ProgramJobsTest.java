package com.obrivik.ui.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.exporters.ExportLevel;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.TextDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.TextProperty;
import com.obrivik.ui.swt.dialogs.AboutDialog;
import com.obrivik.ui.swt.dialogs.TestModeDialog;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory.PanelID;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.reports.TextDocumentWindow;
import com.obrivik.ui.swt.settingspanel.DocumentSettingsPanel;
import com.obrivik.ui.swt.startdialog.StartDialog;
import com.obrivik.ui.swt.startdialog.StartMode;
import com.obrivik.ui.swt.startdialog.StartWith;
import com.obrivik.validation.FeatureSet;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.concurrent.Callable;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program as one whole: ObriVik.main runs with its event loop on a thread of its own, as
 * after the README's start command, and the tests drive it as a user does: start dialog, menus, dialogs.
 */
public class ProgramJobsTest {

	private static Display sDisplay;

	@BeforeClass
	public static void startProgram() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("obrivik-home").toString());
		// the trial's time service and the coupon list are asked on this machine
		System.setProperty("obrivik.time.hosts", "localhost");
		System.setProperty("obrivik.coupons.url", "http://localhost:9/");
		Thread ui = new Thread(() -> Main.main(new String[] { "--no-updates" }), "ui");
		ui.setDaemon(true);
		ui.start();
		waitFor(() -> Display.findDisplay(ui) != null);
		sDisplay = Display.findDisplay(ui);
		waitFor(() -> sync(ObriVik::isStartPanelOpen));
		// a first start shows the welcome and crash log pages before the new document page; the
		// default button is "Continue" there and "New" on the last page
		waitFor(() -> {
			sDisplay.asyncExec(() -> {
				Shell shell = findShell(StartDialog.class);
				if (shell != null) {
					shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
				}
			});
			Thread.sleep(300);
			return sync(() -> !ObriVik.getWindows().isEmpty());
		});
	}

	/** J1: the start opens a new movie document in a main window with its default panels. */
	@Test
	public void startOpensNewMovieWithDefaultPanels() throws Exception {
		MainWindow window = (MainWindow)sync(() -> ObriVik.getWindows().get(0));
		assertTrue(sync(() -> window.getShell().isVisible()));
		assertEquals(DocumentType.MOVIE, window.getDocument().getType());
		EnumSet<PanelID> panels = sync(() -> {
			EnumSet<PanelID> ids = EnumSet.noneOf(PanelID.class);
			for (int i = 0; i < window.getWorkContext().getPanelCount(); i++) {
				ids.add(window.getWorkContext().getPanelID(i));
			}
			return ids;
		});
		assertTrue(panels.toString(), panels.containsAll(EnumSet.of(PanelID.STORY_TELLING, PanelID.OUTLINE, PanelID.TEXT,
				PanelID.ANNOTATIONS, PanelID.NOTES, PanelID.PLOTS, PanelID.CHARACTERS, PanelID.LOCATIONS,
				PanelID.PLOT_CURVES, PanelID.HELP)));
		int open = sync(() -> {
			int count = 0;
			for (int i = 0; i < window.getPanelViewCount(); i++) {
				PanelView view = window.getPanelView(i);
				if (view.getMainPanel() != null && view.isVisible()) {
					count++;
				}
			}
			return count;
		});
		assertTrue(open > 0);
	}

	/** J2: the start dialog's new document of each kind opens in a window of its own. */
	@Test
	public void newDocumentOfEachKind() throws Exception {
		for (StartWith startWith : StartWith.values()) {
			int count = sync(() -> ObriVik.getWindows().size());
			sDisplay.asyncExec(() -> ObriVik.startDocument(StartMode.NEW_DOCUMENT, DocumentType.NOVEL, startWith));
			waitFor(() -> sync(() -> ObriVik.getWindows().size()) == count + 1);
			ScriptDocument document = (ScriptDocument)sync(() -> ObriVik.getWindows().get(count).getDocument());
			assertEquals(DocumentType.NOVEL, document.getType());
			if (startWith == StartWith.SCRIPT) {
				assertTrue(document.isLevelFramesActivated());
			} else if (startWith == StartWith.CHARACTERS) {
				assertEquals(1, document.getCharacters().size());
			}
		}
	}

	/**
	 * J3, J29: a .dq file opens in a window; on close the window stores its state, and the next
	 * opening of the file restores it.
	 */
	@Test
	public void openedFileRestoresWindowState() throws Exception {
		File file = sampleFile();
		MainWindow window = openFile(file);
		assertEquals(file.getPath(), window.getDocument().getFilePath());
		assertTrue(sync(() -> ObriVik.getRecentFiles().size()) > 0);
		sync(() -> {
			window.getShell().setSize(1100, 720);
			return window.forcePanelOpen(PanelID.CHARACTERS);
		});
		waitFor(() -> sync(() -> window.getShell().getSize().x) == 1100);
		// the shell moves as the window system lets it; the bounds it has are stored
		Rectangle bounds = sync(() -> window.getShell().getBounds());
		sync(() -> {
			window.getShell().close();
			return null;
		});
		assertTrue(sync(() -> window.getShell() == null));

		MainWindow reopened = openFile(file);
		assertEquals(bounds, sync(() -> reopened.getShell().getBounds()));
		assertTrue(sync(() -> {
			for (int i = 0; i < reopened.getPanelViewCount(); i++) {
				if (reopened.getPanelView(i).getMainPanel().getPanelID() == PanelID.CHARACTERS) {
					return true;
				}
			}
			return false;
		}));
	}

	/** J8: File > Convert to novel opens the converted document in a new window. */
	@Test
	public void convertToNovel() throws Exception {
		MainWindow window = (MainWindow)sync(() -> ObriVik.getWindows().get(0));
		int count = sync(() -> ObriVik.getWindows().size());
		selectMenuItem(window, window.getI18n().format(Messages.CONVERT_TO_NOVEL_DOCUMENT));
		waitFor(() -> sync(() -> ObriVik.getWindows().size()) == count + 1);
		DocumentWindow converted = sync(() -> ObriVik.getWindows().get(count));
		assertEquals(DocumentType.NOVEL, ((ScriptDocument)converted.getDocument()).getType());
		assertEquals(DocumentType.MOVIE, window.getDocument().getType());
	}

	/** J15: printing lays the chosen level out in pages first and offers that page range. */
	@Test
	public void printLayoutCountsPages() throws Exception {
		MainWindow window = openFile(sampleFile());
		int pages = sync(() -> new CompoundDocumentCreator()
				.createTextDocumentLayouter(window.getDocument(), ExportLevel.SCRIPT, window.createExportOptions()).countPages());
		assertTrue(Integer.toString(pages), pages >= 1);
	}

	/** J16: Extras > Cast generates the report and shows it in a report window. */
	@Test
	public void castReportOpensInReportWindow() throws Exception {
		MainWindow window = openFile(sampleFile());
		int count = sync(() -> ObriVik.getWindows().size());
		selectMenuItem(window, window.getI18n().format(Messages.MAIN_WINDOW_REPORT_CAST_ACTION));
		waitFor(() -> sync(() -> ObriVik.getWindows().size()) == count + 1);
		DocumentWindow report = sync(() -> ObriVik.getWindows().get(count));
		assertTrue(report instanceof TextDocumentWindow);
		String text = sync(() -> ((TextProperty)((TextDocument)report.getDocument()).findProperty(1)).getValue().getText());
		assertTrue(text, text.toUpperCase().contains("GRETEL"));
	}

	/**
	 * J28: File > Document settings shows the fields of its page, when opened again too (OK only hides
	 * it); a title typed there changes the document, and undo takes it back.
	 */
	@Test
	public void documentSettingChangeIsUndone() throws Exception {
		MainWindow window = openFile(sampleFile());
		ScriptDocument document = window.getDocument();
		Callable<String> title = () -> document.getDocumentTitles().get(0).getName();
		String name = sync(title);
		String settings = window.getI18n().format(Messages.MAIN_WINDOW_DOCUMENT_SETTINGS);
		selectMenuItem(window, settings);
		waitFor(() -> sync(() -> findShell(DocumentSettingsPanel.class)) != null);
		waitFor(() -> sync(() -> isShown(findText(findShell(DocumentSettingsPanel.class), name))));
		// the panel edits copies and applies them on OK in one edit
		sync(() -> {
			Shell panel = findShell(DocumentSettingsPanel.class);
			findText(panel, name).setText("THE WITCH");
			findButton(panel, IDialogConstants.OK_ID).notifyListeners(SWT.Selection, new Event());
			return null;
		});
		selectMenuItem(window, settings);
		waitFor(() -> sync(() -> findShell(DocumentSettingsPanel.class)) != null);
		waitFor(() -> sync(() -> isShown(findText(findShell(DocumentSettingsPanel.class), "THE WITCH"))));
		sync(() -> {
			findButton(findShell(DocumentSettingsPanel.class), IDialogConstants.CANCEL_ID).notifyListeners(SWT.Selection, new Event());
			return null;
		});
		assertEquals("THE WITCH", sync(title));
		sync(() -> {
			document.getEditManager().undo();
			return null;
		});
		assertEquals(name, sync(title));
	}

	/** J30: without a licence the program runs in test mode and says so in a dialog over the first window. */
	@Test
	public void trialStartsInTestMode() throws Exception {
		assertEquals(FeatureSet.Mode.TEST, sync(() -> ObriVik.getFeatureSet().getMode()));
		waitFor(() -> sync(() -> findShell(TestModeDialog.class)) != null);
		// each window opened before the first dialog is closed brings its own
		waitFor(() -> sync(() -> {
			Shell shell = findShell(TestModeDialog.class);
			if (shell != null) {
				((TestModeDialog)shell.getData()).close();
			}
			return shell == null;
		}));
		waitFor(() -> sync(OneTimeInfos::getInformedTestModeStarted));
	}

	/** J35: Help > About shows the About dialog, which closes again. */
	@Test
	public void aboutDialog() throws Exception {
		sDisplay.asyncExec(ObriVik.sAboutAction::run);
		waitFor(() -> sync(() -> findShell(AboutDialog.class)) != null);
		sync(() -> ((AboutDialog)findShell(AboutDialog.class).getData()).close());
		assertFalse(sync(() -> findShell(AboutDialog.class) != null));
	}

	private static File sampleFile() throws Exception {
		File file = new File(Files.createTempDirectory("obrivik-docs").toFile(), "Hansel.dq");
		try (InputStream in = ScriptDocument.class.getResourceAsStream("testsample/Hansel_Gretel_en.dq")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	private static MainWindow openFile(File file) throws Exception {
		int count = sync(() -> ObriVik.getWindows().size());
		sDisplay.asyncExec(() -> ObriVik.openDocument(file.getPath(), null));
		waitFor(() -> sync(() -> ObriVik.getWindows().size()) == count + 1);
		return (MainWindow)sync(() -> ObriVik.getWindows().get(count));
	}

	/** Shows the menus of the window's menu bar and selects the item with the text, as a click does. */
	private static void selectMenuItem(MainWindow window, String text) throws Exception {
		MenuItem item = sync(() -> findMenuItem(window.getShell().getMenuBar(), text));
		assertNotNull(text, item);
		sDisplay.asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
	}

	private static MenuItem findMenuItem(Menu menu, String text) {
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			if (text.equals(item.getText())) {
				return item;
			}
			if (item.getMenu() != null) {
				MenuItem found = findMenuItem(item.getMenu(), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The button a JFace dialog made for the id. */
	private static Button findButton(Composite parent, int id) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Button && Integer.valueOf(id).equals(control.getData())) {
				return (Button)control;
			}
			if (control instanceof Composite) {
				Button found = findButton((Composite)control, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Text findText(Composite parent, String text) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Text && text.equals(((Text)control).getText())) {
				return (Text)control;
			}
			if (control instanceof Composite) {
				Text found = findText((Composite)control, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The toolkit shows the control on the screen, with a size (a widget tree can hold it unseen). */
	private static boolean isShown(Control control) {
		return control.getSize().x > 0 && control.getSize().y > 0 && GTK.gtk_widget_get_mapped(control.handle);
	}

	private static Shell findShell(Class<?> dialogClass) {
		for (Shell shell : sDisplay.getShells()) {
			if (!shell.isDisposed() && shell.isVisible() && dialogClass.isInstance(shell.getData())) {
				return shell;
			}
		}
		return null;
	}

	private static <T> T sync(Callable<T> callable) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		sDisplay.syncExec(() -> {
			try {
				result[0] = callable.call();
			} catch (Exception x) {
				failure[0] = x;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T)result[0];
		return t;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60 * 1000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
