package com.obrivik.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import com.obrivik.i18n.LocalizableString;
import com.obrivik.i18n.TranslationFileFamily;
import com.obrivik.model.MessagesDocumentLanguage;

/**
 * Issue 11: every key of every Messages class and of the document-language files has a text in the
 * shipped resources.
 */
public class MessageBundlesTest {

	/** Every class of the program that loads an NLS bundle. */
	private static final String[] kMessagesClasses = {
		"com.obrivik.autosave.Messages",
		"com.obrivik.autoupdate.Messages",
		"com.obrivik.edit.Messages",
		"com.obrivik.exporters.Messages",
		"com.obrivik.importers.Messages",
		"com.obrivik.jobthread.Messages",
		"com.obrivik.model.Messages",
		"com.obrivik.model.property.Messages",
		"com.obrivik.model.structure.Messages",
		"com.obrivik.model.textsettings.Messages",
		"com.obrivik.text.document.itext.rtf.Messages",
		"com.obrivik.ui.swt.Messages",
		"com.obrivik.ui.swt.changes.Messages",
		"com.obrivik.ui.swt.property.Messages",
		"com.obrivik.ui.swt.reports.Messages",
		"com.obrivik.ui.swt.settingspanel.Messages",
		"com.obrivik.ui.swt.text.Messages",
		"com.obrivik.ui.swt.util.Messages",
		"com.obrivik.util.Messages",
		"com.obrivik.validation.Messages",
	};

	@Test
	public void everyMessagesKeyHasAText() throws Exception {
		for (String className : kMessagesClasses) {
			Class<?> messages = Class.forName(className);
			int keys = 0;
			for (Field field : messages.getDeclaredFields()) {
				int mods = field.getModifiers();
				if (!Modifier.isStatic(mods) || !Modifier.isPublic(mods) || field.getType() != String.class) {
					continue;
				}
				String value = (String) field.get(null);
				String key = className + "." + field.getName();
				assertNotNull(key, value);
				assertFalse(key + " reads " + value, value.startsWith("NLS missing message"));
				keys++;
			}
			assertTrue(className + " declares keys", keys > 0);
		}
	}

	@Test
	public void placeholdersAndLinksAreThere() {
		assertEquals("Undo %EditLabel%", com.obrivik.edit.Messages.EDIT_UNDO);
		assertTrue(com.obrivik.ui.swt.Messages.MAIN_WINDOW_WINDOW_TITLE_PATTERN.contains("%DocName%"));
		// The About dialog opens the licence when the clicked link text equals ABOUT_LICENSE.
		assertTrue(com.obrivik.ui.swt.Messages.ABOUT_MESSAGE.contains(
				"<a>" + com.obrivik.ui.swt.Messages.ABOUT_LICENSE + "</a>"));
		// Image paths named by messages exist beside the class that loads them.
		assertNotNull(com.obrivik.ui.swt.Messages.class.getResource(
				com.obrivik.ui.swt.Messages.START_DIALOG_SWITCH_VERSION_IMAGE));
		assertNotNull(com.obrivik.ui.swt.Messages.class.getResource(
				com.obrivik.ui.swt.Messages.HELP_PANEL_MAIN_WINDOW_IMAGE_FILE));
	}

	@Test
	public void everyDocumentLanguageHasEveryString() throws Exception {
		TranslationFileFamily files = new TranslationFileFamily(MessagesDocumentLanguage.class);
		for (Locale locale : new Locale[] { Locale.US, Locale.GERMANY, Locale.FRANCE, new Locale("es", "ES") }) {
			Map<String, String> translations = files.loadTranslations(locale);
			assertNotNull(locale.toString(), translations);
			for (Field field : MessagesDocumentLanguage.class.getDeclaredFields()) {
				if (field.getType() == LocalizableString.class) {
					String text = translations.get(field.getName());
					assertNotNull(locale + " " + field.getName(), text);
					assertFalse(locale + " " + field.getName(), text.isEmpty());
				}
			}
		}
		assertEquals("NUIT", files.loadTranslations(Locale.FRANCE).get("TIME_OF_DAY_NIGHT"));
	}
}
