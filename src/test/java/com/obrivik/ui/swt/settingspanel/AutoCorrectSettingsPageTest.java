/*
 * Holds two independent tests. The first builds the application autocorrect page over a
 * VolatileSettings and finds its check boxes by walking the widget tree. It unticks the apostrophe
 * option and fires a Selection event so the page stores the change, then runs text through an
 * AutoCorrector that reads those same settings. The second binds the general document settings
 * page to a settings container, disposes the page's shell, and then adds to the contributor list,
 * expecting the addition to go through after the page is gone.
 */
package com.obrivik.ui.swt.settingspanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrivik.edit.EditManager;
import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.text.autocorrect.AutoCorrectScope;
import com.obrivik.text.autocorrect.AutoCorrector;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextRange;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.settings.VolatileSettings;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * J28: switching off "replace apostrophe" on the autocorrect page of the preferences stores it in
 * the application settings, and typing then keeps the straight apostrophe; the general page of
 * the document settings lets go of the contributor list once it is closed.
 */
public class AutoCorrectSettingsPageTest {

	@Test
	public void switchedOffApostropheIsNoLongerReplaced() {
		Display display = Display.getDefault();
		// As the program does at start.
		ObriVik.initPlatform();
		WidgetFactory.init(display);
		I18n i18n = new I18nManager(Locale.US, null).getDefaultI18n();
		VolatileSettings appSettings = new VolatileSettings();
		Shell shell = new Shell(display);
		try {
			AutoCorrectAppSettingsView page = new AutoCorrectAppSettingsView(shell, i18n, appSettings);
			List<Button> options = new ArrayList<Button>();
			collectCheckBoxes(page, options);
			// Single quotes, double quotes, en dash, em dash, apostrophe, ellipsis.
			assertEquals(6, options.size());
			// The apostrophe box is the fifth one found in the depth-first walk.
			Button apostrophe = options.get(4);
			assertTrue(apostrophe.getSelection());
			// setSelection alone fires no event, so a Selection event is sent by hand for the
			// page's listener to write the setting.
			apostrophe.setSelection(false);
			apostrophe.notifyListeners(SWT.Selection, new Event());

			// The double quotes still become typographic while "It's" keeps its straight
			// apostrophe; the trailing space is part of both input and expectation.
			assertEquals("It's \u201Cfine\u201D. ", type(i18n, appSettings, "It's \"fine\". "));
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void closedGeneralPageNoLongerFollowsTheContributors() {
		Display display = Display.getDefault();
		ObriVik.initPlatform();
		WidgetFactory.init(display);
		IconFactory.init(display);
		I18n i18n = new I18nManager(Locale.US, null).getDefaultI18n();
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(i18n, null, DocumentType.MOVIE);
		DocumentSettingsContainer settings = new DocumentSettingsContainer(i18n, new EditManager(i18n));
		Shell shell = new Shell(display);
		// The page is bound to the container first, and disposing the shell then disposes the page
		// with it.
		new GeneralDocumentSettingsView(shell, doc).setDocumentSettings(settings);
		shell.dispose();
		// e.g. an undo in the panel after its page is gone
		settings.getContributors().add(ScriptElementFactory.createContributor(null, doc));
		// The list holds exactly the one added contributor, with no failure from the closed page.
		assertEquals(1, settings.getContributors().size());
	}

	/**
	 * Appends the string one character at a time at the end of the text, passing each character
	 * through correctTextToInsert with a scope covering all the text so far. It then runs
	 * correctRange once over the whole text and returns the result. A fresh movie document
	 * supplies the document-level autocorrect settings.
	 */
	private static String type(I18n i18n, VolatileSettings appSettings, String typed) {
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(i18n, null, DocumentType.MOVIE);
		AutoCorrector corrector = new AutoCorrector(appSettings, doc.getAutoCorrectSettings());
		corrector.setDocumentLanguage(0);
		Document text = new DefaultDocumentFactory(i18n).createDocument();
		for (int i = 0; i < typed.length(); i++) {
			int offset = text.getTextLength();
			text.insert(offset, corrector.correctTextToInsert(new AutoCorrectScope(text, 0, offset), offset, typed.substring(i, i + 1)));
		}
		int length = text.getTextLength();
		corrector.correctRange(new AutoCorrectScope(text, 0, length), new TextRange(0, length), length);
		return text.getText();
	}

	/**
	 * Depth-first walk: check-style Buttons are collected in child order, and any other Composite
	 * is searched recursively, so the result order follows the widget tree.
	 */
	private static void collectCheckBoxes(Composite composite, List<Button> result) {
		for (Control child : composite.getChildren()) {
			if (child instanceof Button && (child.getStyle() & SWT.CHECK) != 0) {
				result.add((Button) child);
			} else if (child instanceof Composite) {
				collectCheckBoxes((Composite) child, result);
			}
		}
	}
}
