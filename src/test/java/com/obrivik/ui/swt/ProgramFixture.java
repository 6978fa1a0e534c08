package com.obrivik.ui.swt;

import com.obrivik.font.FontManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ContentType;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.languagetool.LanguageToolFactory;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.settings.DefaultSettings;
import com.obrivik.ui.swt.startdialog.StartDialog;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.ListenerList;
import com.obrivik.util.RecentItems;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Prepares the program in the test's JVM as ObriVik.main does before its first window, without
 * the single-instance socket, the start dialog and the background threads; the user's home is a
 * temporary folder. Tests that start with less name the steps they leave out ({@link Without}).
 */
public final class ProgramFixture {

	public static File sHome;

	private ProgramFixture() {
	}

	/** Where a test's start differs from the full start below. */
	public enum Without {
		/** the font manager keeps its listeners: a missing font stops the run at a modal notice */
		QUIET_FONT_MANAGER,
		/** the user's own home and preferences instead of a temporary folder */
		TEMPORARY_HOME,
		/** no focus manager, which follows the focus between the windows */
		FOCUS_MANAGER,
		/** no start dialog standing by while documents are open */
		START_DIALOG
	}

	/** As ObriVik.main prepares the program, less the steps named. */
	public static void start(Without... omitted) throws Exception {
		java.util.EnumSet<Without> without = java.util.EnumSet.noneOf(Without.class);
		without.addAll(java.util.Arrays.asList(omitted));
		if (!without.contains(Without.TEMPORARY_HOME)) {
			sHome = Files.createTempDirectory("obrivik-home").toFile();
			System.setProperty("user.home", sHome.getPath());
		}
		Display display = Display.getDefault();
		ObriVik.sGlobalSettings = new DefaultSettings("ObriVik/documents");
		ObriVik.sDocumentSettingsRoot = "ObriVik/documents";
		ObriVik.initPlatform();
		ObriVik.initI18n();
		ObriVik.initXmlObjectManager();
		WidgetFactory.init(display);
		IconFactory.init(display, IconFactory.IconSizeMode.AUTO);
		callStatic("initActions");
		ArrayList<DocumentWindow> windows = new ArrayList<DocumentWindow>();
		setStatic("sParentShell", new Shell(display));
		setStatic("sWindows", windows);
		setStatic("sListeners", new ListenerList<Object>());
		setStatic("sValidationListeners", new ListenerList<Object>());
		setStatic("sIdleRunnables", new ArrayList<Runnable>());
		setStatic("sCompoundDocumentCreator", new CompoundDocumentCreator());
		setStatic("sLanguageToolChecker", new LanguageToolChecker(new LanguageToolFactory()));
		ObriVik.initFontManager(display);
		ObriVik.ensureFontDiscoveryFinished();
		if (!without.contains(Without.QUIET_FONT_MANAGER)) {
			// the missing-font notice is a modal message box
			Field listeners = FontManager.class.getDeclaredField("fListeners");
			listeners.setAccessible(true);
			((ListenerList<?>) listeners.get(ObriVik.getFontManager())).clear();
		}
		OneTimeInfos.sGlobalSettings = ObriVik.sGlobalSettings;
		// the outline of a new window shows its help text only on first use
		OneTimeInfos.setStoryOutlineInfoShown(true);
		ObriVik.sRecentFiles = new RecentItems(ObriVik.sGlobalSettings.getRootPreferences(), "recent-file");
		ObriVik.initFeatureSet();
		Keybindings.init(display);
		if (!without.contains(Without.FOCUS_MANAGER)) {
			FocusManager.init(display, windows, false);
		}
		if (!without.contains(Without.START_DIALOG)) {
			// a document opened from a file closes the start dialog
			Field i18n = ObriVik.class.getDeclaredField("sI18n");
			i18n.setAccessible(true);
			setStatic("sStartDialog", new StartDialog((I18n) i18n.get(null), ObriVik.sRecentFiles, ObriVik.getFeatureSet(), false));
		}
	}

	static MainWindow openWindow(ObriVikDocument document, ContentType content) {
		MainWindow window = (MainWindow) ObriVik.createMainWindow(document, content);
		flush();
		return window;
	}

	/** Closes the window as the user does, without the question to save. */
	static void close(DocumentWindow window) {
		if (window.getShell() != null) {
			window.getDocument().setSaved(true);
			try {
				window.getShell().close();
			} catch (SWTException e) {
				// OutlinePanel.setFocus asks a disposed tree for the focus when the window closes
				// with the focus in the outline; not what these tests are about
			}
		}
		flush();
	}

	static <T extends MainPanel> T panel(MainWindow window, Class<T> type) {
		for (int i = 0; i < window.getPanelViewCount(); i++) {
			MainPanel panel = window.getPanelView(i).getMainPanel();
			if (type.isInstance(panel)) {
				return type.cast(panel);
			}
		}
		return null;
	}

	static <T> T find(Control control, Class<T> type) {
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void flush() {
		Display display = Display.getDefault();
		for (int i = 0; i < 300 && display.readAndDispatch(); i++) {
			// the windows' scheduled updates
		}
	}

	/** Runs the event loop until the condition holds; false after the time. */
	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		Display display = Display.getDefault();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		return true;
	}

	/**
	 * Presses the button with the label in the next dialog that opens, as the user does; the
	 * dialog's own event loop runs the check.
	 */
	static void pressInNextDialog(String label) {
		Display display = Display.getDefault();
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof org.eclipse.jface.dialogs.Dialog) {
						Button button = findButton(shell, label);
						if (button != null) {
							button.notifyListeners(SWT.Selection, new Event());
							return;
						}
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	private static Button findButton(Control control, String label) {
		if (control instanceof Button && label.equals(((Button) control).getText())) {
			return (Button) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Button found = findButton(child, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void setStatic(String name, Object value) throws Exception {
		Field field = ObriVik.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Calls one of ObriVik's private static steps of the start. */
	static Object callStatic(String name, Object... args) throws Exception {
		for (Method method : ObriVik.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
