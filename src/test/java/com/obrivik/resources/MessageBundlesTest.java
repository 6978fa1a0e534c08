package com.obrivik.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import com.obrivik.i18n.I18n;
import com.obrivik.i18n.LocalizableString;
import com.obrivik.i18n.TranslationFileFamily;
import com.obrivik.model.DocumentType;
import com.obrivik.model.MessagesDocumentLanguage;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.ui.swt.ObriVik;

/**
 * Every key of every Messages class and of the document-language files has a text in the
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

	/**
	 * No text is its own key in words (the whole key, three words or more, e.g. "Document
	 * property idea" for DOCUMENT_PROPERTY_IDEA), except menu commands whose key was written as the
	 * command; and every %Name% or {name} placeholder is one that some code fills, or a default
	 * argument that both default-argument files (English and German) give.
	 */
	@Test
	public void textsAreNoKeysAndTheirPlaceholdersAreFilled() throws Exception {
		String code;
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			code = files.filter(f -> f.toString().endsWith(".java")).map(MessageBundlesTest::read)
					.collect(Collectors.joining("\n"));
		}
		Properties english = TranslationFileFamily.loadProperties(Locale.US, ObriVik.class, "messages_default_arguments");
		Properties german = TranslationFileFamily.loadProperties(Locale.GERMANY, ObriVik.class, "messages_default_arguments");
		Pattern placeholder = Pattern.compile("%(\\w+)%|\\{(\\w+)\\}");
		for (String className : kMessagesClasses) {
			for (Field field : Class.forName(className).getDeclaredFields()) {
				if (field.getType() != String.class || !Modifier.isPublic(field.getModifiers())) {
					continue;
				}
				String key = field.getName(), value = (String) field.get(null);
				String keyWords = key.replaceAll("([a-z])([A-Z])", "$1_$2").replace('_', ' ').toLowerCase();
				boolean command = key.matches("(ADD_NEW|CLEAR|CONVERT_TO|DELETE_SELECTED|TOGGLE)_.*");
				assertFalse(key + " reads " + value, !command && keyWords.split(" ").length >= 3
						&& value.toLowerCase().replaceAll("[^a-z0-9 ]", "").trim().equals(keyWords));
				Matcher m = placeholder.matcher(value);
				while (m.find()) {
					String filled = m.group(1) != null ? "\"" + m.group() + "\"" : "\"" + m.group(2) + "\"";
					String argument = "I18N_ARGUMENT_" + m.group(2);
					assertTrue(key + " has " + m.group() + " that no code fills", code.contains(filled)
							|| english.containsKey(argument) && german.containsKey(argument));
				}
			}
		}
		// JobThread puts the reason into the error text at %Error%; ValidateJob fills it only for
		// activation failures, not for the internet text.
		assertTrue(com.obrivik.autoupdate.Messages.UPDATE_ERROR_MESSAGE.contains("%Error%"));
		assertTrue(com.obrivik.validation.Messages.VALIDATION_ERROR_OCCURRED.contains("%Error%"));
		assertTrue(com.obrivik.autosave.Messages.AUTO_SAVE_ERROR_MESSAGE.contains("%Error%"));
		assertFalse(com.obrivik.validation.Messages.VALIDATION_NEEDS_INTERNET_NO_DEVICE.contains("%Error%"));
	}

	private static String read(Path file) {
		try {
			return new String(Files.readAllBytes(file), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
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
		// The save dialog's title is MAIN_WINDOW_SAVE, where a mnemonic & shows as it is.
		assertFalse(com.obrivik.ui.swt.Messages.MAIN_WINDOW_SAVE.contains("&"));
	}

	/**
	 * A novel's text levels read as the start dialog names them, in the Texts panel and in
	 * the document settings, whose tab names the level in the inactive-level message; a movie's stay.
	 */
	@Test
	public void aNovelNamesItsTextLevelsAsTheStartDialogDoes() throws Exception {
		ObriVik.initI18n();
		Field field = ObriVik.class.getDeclaredField("sI18n");
		field.setAccessible(true);
		I18n novel = ScriptElementFactory.getI18nForDocumentType((I18n) field.get(null), DocumentType.NOVEL);
		I18n movie = ScriptElementFactory.getI18nForDocumentType((I18n) field.get(null), DocumentType.MOVIE);
		String scriptTab = com.obrivik.ui.swt.settingspanel.Messages.DocumentSettingsPanel_LayoutScript;
		assertEquals(novel.format(com.obrivik.ui.swt.Messages.START_DIALOG_NOVEL), novel.format(scriptTab));
		assertEquals(novel.format(com.obrivik.ui.swt.Messages.START_DIALOG_CONCEPT),
				novel.format(com.obrivik.ui.swt.Messages.TEXTS_TREATMENT));
		assertEquals("The novel is shown", novel.format(com.obrivik.ui.swt.Messages.TEXTS_SCRIPT_IS_ACTIVE));
		assertEquals("The script is shown", movie.format(com.obrivik.ui.swt.Messages.TEXTS_SCRIPT_IS_ACTIVE));
		assertEquals("The text level Script is not active in this document.", movie.format(
				com.obrivik.ui.swt.Messages.TEXT_LEVEL_INACTIVE_VIEW_MESSAGE).replaceAll("%TextLevel%", movie.format(scriptTab)));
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
