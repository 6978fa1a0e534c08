package com.obrivik.i18n;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class creating and caching maps of translation files and allowing
 * atomic and thread-safe requests of localized strings.
 */
public class TranslationCache {
	/** Localization context. */
	private final Locale fLocale;

	/** Cache of maps of translations. */
	private final Map<TranslationFileFamily, Map<String, String>> fTranslations;

	/**
	 * Creates new cache.
	 * 
	 * @param locale
	 *            the localization locale
	 */
	public TranslationCache(Locale locale) {
		fLocale = locale;
		fTranslations = new HashMap<TranslationFileFamily, Map<String, String>>();
	}

	/** Returns the locale of this localization context. */
	public Locale getLocale() {
		return fLocale;
	}

	/** Returns the localized string for this localizable string. */
	public String getLocalizedString(LocalizableString localizableString) {
		Map<String, String> translations = getTranslations(localizableString
				.getTranslationFiles());
		String key = localizableString.getId();
		String value = translations.get(key);
		// A missing translation falls back to the id itself.
		return (value != null) ? value : key;
	}

	/** Clears the underlying cache. */
	public void clear() {
		synchronized (fTranslations) {
			fTranslations.clear();
		}
	}

	/** Gets a map of translations corresponding to given file family. */
	private Map<String, String> getTranslations(TranslationFileFamily classKey) {
		Map<String, String> translations;
		// Only the lookup is locked. Loading happens outside the lock so slow file reads do not
		// block other lookups, which means two threads may load the same family at once.
		synchronized (fTranslations) {
			translations = fTranslations.get(classKey);
		}
		if (translations != null) {
			return translations;
		}
		translations = classKey.loadTranslations(fLocale);
		if (translations == null) {
			// optimization: do not repeat loading trials
			translations = new HashMap<String, String>();
		}
		synchronized (fTranslations) {
			Map<String, String> otherTranslations = fTranslations
					.get(classKey);
			// If another thread stored a map first, that map is used instead, so every caller gets
			// one shared map per family.
			if (otherTranslations != null) {
				translations = otherTranslations;
			} else {
				fTranslations.put(classKey, translations);
			}
		}
		return translations;
	}
}
