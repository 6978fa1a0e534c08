package com.obrivik.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Information about .properties files for a constant class.
 */
public class TranslationFileFamily {
	private static final Logger sLogger = Logger
			.getLogger(TranslationFileFamily.class);

	/** Constant class. */
	private final Class<?> fConstantClass;

	/** File base name. */
	private final String fFileBaseName;

	/** Creates new TranslationFileFamily for a class. */
	public TranslationFileFamily(Class<?> constantClass) {
		fConstantClass = constantClass;
		// The name comes from the simple class name. For example, com.x.MyConstants gives
		// "my_constants".
		fFileBaseName = getFileBaseName(fConstantClass.getName());
	}

	/** Gets the constant class. */
	public Class<?> getConstantClass() {
		return fConstantClass;
	}

	/** Gets the file base name. */
	public String getFileBaseName() {
		return fFileBaseName;
	}

	/**
	 * Loads translations for given locale. Returns null if nothing to load.
	 */
	public Map<String, String> loadTranslations(Locale locale) {
		Properties properties = loadProperties(locale);
		if (properties == null) {
			return null;
		}
		Map<String, String> translations = new HashMap<String, String>();
		for (Map.Entry<?, ?> entry : properties.entrySet()) {
			Object key = entry.getKey();
			Object value = entry.getValue();
			if (key != null && value != null) {
				translations.put(key.toString(), value.toString());
			}
		}
		return translations;
	}

	/** Loads properties of initialized instance. */
	public Properties loadProperties(Locale locale) {
		return loadProperties(locale, fConstantClass, fFileBaseName);
	}

	/**
	 * Loads top-most matching property file for a Locale, a constant class and
	 * a file base name.
	 * 
	 * @param locale
	 *            a Locale
	 * @param constantClass
	 *            a constant class
	 * @param fileBaseName
	 *            file base name
	 * 
	 * @return The loaded properties or null if no file found
	 */
	public static Properties loadProperties(Locale locale,
			Class<?> constantClass, String fileBaseName) {
		// For base "my_constants" and locale de_AT, the tries are "my_constants_de_AT.properties",
		// then "my_constants_de.properties", then "my_constants.properties".
		String fileNamePattern = fileBaseName + "%s.properties";
		List<String> strings = new ArrayList<String>();
		// The leading empty element produces the underscore before the language in the join. When
		// it is the only element left, it selects the base file.
		strings.add(""); //$NON-NLS-1$
		strings.add(locale.getLanguage());
		if (locale.getCountry().length() > 0) {
			strings.add(locale.getCountry());
		}
		Properties properties = new Properties();
		boolean success = false;
		while (!strings.isEmpty()) {
			String suffix = StringUtils.join(strings, '_');
			String fileName = String.format(fileNamePattern, suffix);
			InputStream inputStream = constantClass
					.getResourceAsStream(fileName);
			if (inputStream != null) {
				try {
					try {
						properties.load(inputStream);
						success = true;
						sLogger.trace("Loaded " + fileName);
					} catch (IOException cannotLoadFile) {
						// continue
						sLogger.warn("Failed to load " + fileName,
								cannotLoadFile);
					}
				} finally {
					try {
						inputStream.close();
					} catch (IOException exception) {
						// OK
					}
				}
				// the most specific file found wins
				if (success) {
					// Only one file is loaded, and less specific files are not merged in for keys
					// it lacks.
					break;
				}
			}
			// The most specific part is dropped before the next try.
			strings.remove(strings.size() - 1);
		}
		// Null means no file was found or none could be read.
		return success ? properties : null;
	}

	/** Computes "file base name" part of a class name. */
	private static String getFileBaseName(String className) {
		int index = className.lastIndexOf('.');
		if (index >= 0) {
			className = className.substring(index + 1);
		}
		StringBuilder fileBaseName = new StringBuilder();
		for (int i = 0, length = className.length(); i < length; i++) {
			char ch = className.charAt(i);
			if (Character.isUpperCase(ch)) {
				ch = Character.toLowerCase(ch);
				// Every uppercase letter after the first gets an underscore, even within a run.
				// For example, "ABCConstants" gives "a_b_c_constants".
				if (i > 0) {
					fileBaseName.append('_');
				}
			}
			fileBaseName.append(ch);
		}
		return fileBaseName.toString();
	}
}
