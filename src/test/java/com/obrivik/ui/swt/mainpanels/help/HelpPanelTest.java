/*
 * Drives the help panel's embedded browser in a movie window: the full page set with its index, a
 * narrowing search and its highlights, back and forward through the history, the overview popup
 * opened from a link, and German pages whose index anchors must equal the English ones. The
 * browser renders asynchronously, so page and pageText poll script results while flushing events,
 * and overview polls a private static field for the popup shell. Private fields and methods are
 * reached by reflection, and each test closes its window in finally after marking the document
 * saved.
 */
package com.obrivik.ui.swt.mainpanels.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18nManager;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory.PanelID;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPanelsTest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J27: the help panel shows the help pages with their index, narrows them to a search, goes back
 * and forth through its history and opens the main window overview from a link.
 */
public class HelpPanelTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		ElementPanelsTest.startProgram();
	}

	/**
	 * Text of the page body, or an empty string while no body exists yet.
	 */
	public static String pageText(Browser browser, String expected) {
		return page(browser, "return document.body ? document.body.innerText : '';", expected);
	}

	/**
	 * Runs the script up to 50 times with a flush before each run and stops once the result
	 * contains the expected text; when it never does, the last result is returned and the caller's
	 * asserts fail on it.
	 */
	private static String page(Browser browser, String script, String expected) {
		String text = "";
		for (int i = 0; i < 50; i++) {
			ElementPanelsTest.flushEvents();
			text = (String) browser.evaluate(script);
			if (text != null && text.contains(expected)) {
				break;
			}
		}
		return text;
	}

	/**
	 * Tries up to 20 flushes until the static overview shell is set and returns null if it never
	 * is.
	 */
	private static Shell overview() throws Exception {
		Field field = HelpPanel.class.getDeclaredField("sMainWindowOverviewShell");
		field.setAccessible(true);
		for (int i = 0; i < 20 && field.get(null) == null; i++) {
			ElementPanelsTest.flushEvents();
		}
		return (Shell) field.get(null);
	}

	private static MainWindow newMovieWindow() throws Exception {
		ScriptDocument document = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		document.setupFinished();
		return (MainWindow) ObriVik.createMainWindow(document, ContentType.OUTLINES);
	}

	@Test
	public void pagesSearchHistoryAndOverview() throws Exception {
		MainWindow window = newMovieWindow();
		ScriptDocument document = window.getDocument();
		try {
			HelpPanel panel = (HelpPanel) window.forcePanelOpen(PanelID.HELP).getMainPanel();
			Browser browser = (Browser) ElementPanelsTest.field(panel, "fBrowser");
			Set<?> index = (Set<?>) ElementPanelsTest.field(panel, "fIndexLinks");
			String all = pageText(browser, "Getting started");
			assertTrue(all.contains("Getting started"));
			assertTrue(all.contains("Document types movie"));
			// The number of index links with all pages shown, the baseline for the narrowed and
			// restored searches.
			int allEntries = index.size();

			panel.globalSearchTermsChanged("tool tips", "help");
			String found = pageText(browser, "describes global settings tool tips");
			assertTrue(found.contains("describes global settings tool tips"));
			// both search terms are marked in the shown page
			String marked = page(browser, "return document.body.innerHTML;", "class=\"highlight\">tips<");
			// Each term is wrapped in its own highlight span, and the space between them stays
			// unmarked.
			assertTrue(marked.contains("<span class=\"highlight\">tool</span> <span class=\"highlight\">tips</span>"));
			assertFalse(found.contains("Document types movie"));
			assertTrue(index.contains("#global_settings_tool-tips"));
			// Fewer index entries than the baseline show that the pages were narrowed.
			assertTrue(index.size() < allEntries);

			// a search of one letter shows all pages again
			panel.globalSearchTermsChanged("t", "help");
			pageText(browser, "Getting started");
			// The index is back at the baseline count after the one-letter search.
			assertEquals(allEntries, index.size());

			// back returns to the search before, forward to all pages again
			Action back = (Action) ElementPanelsTest.field(panel, "fNavigateBackAction");
			Action forward = (Action) ElementPanelsTest.field(panel, "fNavigateForwardAction");
			// After two searches the newest entry is shown, so back is enabled and forward is not.
			assertTrue(back.isEnabled());
			assertFalse(forward.isEnabled());
			back.run();
			pageText(browser, "describes global settings tool tips");
			assertTrue(index.contains("#global_settings_tool-tips"));
			assertTrue(index.size() < allEntries);
			assertTrue(forward.isEnabled());
			forward.run();
			pageText(browser, "Getting started");
			assertEquals(allEntries, index.size());

			// Clicks the link whose href is SHOWOVERVIEW from script, as a user click would.
			browser.execute("document.querySelector('a[href=\"SHOWOVERVIEW\"]').click();");
			Shell shell = overview();
			// The popup's title must be the localised overview title.
			assertEquals(document.getI18n().format(Messages.HELP_PANEL_MAIN_WINDOW_POPUP_TITLE), shell.getText());
			shell.close();
		} finally {
			document.setSaved();
			window.getShell().close();
			ElementPanelsTest.flushEvents();
		}
	}

	@Test
	public void germanInterfaceShowsGermanPagesWithTheEnglishAnchors() throws Exception {
		MainWindow window = newMovieWindow();
		ScriptDocument document = window.getDocument();
		// Kept so that finally can restore it even if an assert fails.
		Locale locale = Locale.getDefault();
		try {
			// German is the default only while the panel opens, so the panel picks the German
			// pages and later code sees the old locale again.
			Locale.setDefault(Locale.GERMAN);
			HelpPanel panel = (HelpPanel) window.forcePanelOpen(PanelID.HELP).getMainPanel();
			Locale.setDefault(locale);
			Browser browser = (Browser) ElementPanelsTest.field(panel, "fBrowser");
			Set<?> index = (Set<?>) ElementPanelsTest.field(panel, "fIndexLinks");
			String all = pageText(browser, "Erste Schritte");
			// A German heading confirms that the German contents were loaded.
			assertTrue(all.contains("Änderungen nachverfolgen"));
			// Copied, because the panel's index set is refilled in place when the contents change.
			Set<Object> german = new HashSet<>(index);

			// the English pages, read by the same code, give the same index anchors
			Method read = HelpPanel.class.getDeclaredMethod("readContents", String.class);
			Method update = HelpPanel.class.getDeclaredMethod("updateContents");
			read.setAccessible(true);
			update.setAccessible(true);
			// Reads the English contents by name and rebuilds the shown pages from them.
			read.invoke(panel, "contents_en");
			update.invoke(panel);
			pageText(browser, "Getting started");
			// Equal sets mean that every anchor is the same in both languages.
			assertEquals(index, german);
		} finally {
			// Restored again, since the earlier restore is skipped if opening the panel throws.
			Locale.setDefault(locale);
			document.setSaved();
			window.getShell().close();
			ElementPanelsTest.flushEvents();
		}
	}
}
