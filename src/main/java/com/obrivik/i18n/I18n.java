package com.obrivik.i18n;

import com.ibm.icu.text.MessageFormat;

import java.text.FieldPosition;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Context object keeping values of application parameters and Locale necessary
 * for message localization. It also implements localization.
 */
public class I18n {
	private final I18nManager fManager;
	private final Locale fLocale;
	private final Map<String, Object> fParameters;
	private Map<String, Object> fDefaultArguments;
	private final TranslationCache fTranslationCache;

	// ------------------------------------------------------------------------
	// Construction and initialization
	// ------------------------------------------------------------------------

	/** Internal constructor. */
	I18n(I18nManager manager, Locale locale, Map<String, Object> parameters,
			Map<String, Object> defaultArguments,
			TranslationCache translationCache) {
		fManager = manager;
		fLocale = locale;
		fTranslationCache = translationCache;
		// Null or empty parameters share the immutable empty map. Otherwise a copy is kept, so
		// later changes to the caller's map do not reach this instance.
		if (parameters == null || parameters.isEmpty()) {
			fParameters = Collections.emptyMap();
		} else {
			fParameters = new HashMap<String, Object>(parameters);
		}
		// This also copies, so default arguments never alias the caller's map.
		setDefaultArguments(defaultArguments);
	}

	// ------------------------------------------------------------------------
	// Public interface
	// ------------------------------------------------------------------------

	/** Returns the I18n manager for this I18n instance. */
	public I18nManager getManager() {
		return fManager;
	}

	/** Returns the Locale for this I18n instance. */
	public Locale getLocale() {
		return fLocale;
	}

	/** Returns the parameters for this I18n instance. */
	public Map<String, Object> getParameters() {
		// The view is read-only; fParameters is never changed after construction.
		return Collections.unmodifiableMap(fParameters);
	}

	/** Sets new default arguments. */
	public void setDefaultArguments(Map<String, Object> defaultArguments) {
		if (defaultArguments == null || defaultArguments.isEmpty()) {
			fDefaultArguments = Collections.emptyMap();
		} else {
			fDefaultArguments = new HashMap<String, Object>(defaultArguments);
		}
	}

	/**
	 * Recomputes the default arguments of this instance through the manager
	 * and clears the translation cache.
	 */
	public void updateDefaultArguments(Map<String, ?> arguments) {
		// With a null base, the new defaults come from the manager's defaults and the given
		// arguments only, not from this instance's own parameters.
		fManager.updateI18n(this, null, arguments);
		// The cache may be shared with the parent or with derived instances, so clearing it
		// affects all of them.
		fTranslationCache.clear();
	}

	/** Returns the default arguments for this I18n instance. */
	public Map<String, Object> getDefaultArguments() {
		return Collections.unmodifiableMap(fDefaultArguments);
	}

	/** Returns the translation cache. */
	public TranslationCache getTranslationCache() {
		return fTranslationCache;
	}

	/**
	 * Returns a I18n instance that is same as this one but has (some) parameter
	 * values replaced.
	 * 
	 * @param parameters
	 *            the changed parameter values
	 * @return The new I18n
	 */
	public I18n deriveI18n(Map<String, ?> parameters) {
		// The derived instance keeps this instance's locale and translation cache.
		return fManager.getI18n(this, parameters);
	}

	/**
	 * Formats localized string with given locale-specific pattern and default
	 * arguments.
	 * 
	 * @param pattern
	 *            a locale-specific identifier
	 * @return The String formatted with default arguments.
	 */
	public String format(String pattern) {
		return format(fLocale, pattern, null);
	}

	/**
	 * Formats localized string with given locale-specific pattern and map of
	 * named arguments. The arguments are used as external arguments to the
	 * MessageFormat.format() method, together with default arguments.
	 * 
	 * @param pattern
	 *            a localized pattern
	 * @param arguments
	 *            a map of named arguments
	 * @return The String formatted with appropriate arguments.
	 */
	public String format(String pattern, I18nArguments arguments) {
		return format(fLocale, pattern, arguments);
	}

	/**
	 * Formats localized string with given locale-specific pattern and map of
	 * named arguments and a locale. The arguments are used as external
	 * arguments to the MessageFormat.format() method, together with default
	 * arguments.
	 * 
	 * @param locale
	 *            the locale of pattern
	 * @param pattern
	 *            a localized pattern
	 * @param arguments
	 *            a map of named arguments
	 * @return The String formatted with appropriate arguments.
	 */
	public String format(Locale locale, String pattern,
			I18nArguments arguments) {
		// optimization
		if (pattern.indexOf('{') < 0) {
			// A pattern without '{' is returned as written, so quoting such as doubled apostrophes
			// is not unescaped.
			return pattern;
		}
		Map<String, Object> args;
		if (arguments != null) {
			// Arguments are looked up by name, so patterns use named placeholders such as {name}.
			args = new MergedMap<String, Object>(arguments.getMap(),
					fDefaultArguments);
		} else {
			args = fDefaultArguments;
		}
		StringBuffer resultBuffer = new StringBuffer();
		// The pattern is parsed on every call. The given locale may differ from fLocale.
		MessageFormat messageFormat = new MessageFormat(pattern, locale);
		messageFormat.format(args, resultBuffer, new FieldPosition(0));
		return resultBuffer.toString();
	}

	/**
	 * Formats localized string with given pattern localizable string and
	 * default arguments.
	 * 
	 * @param localizableString
	 *            instance of {@link LocalizableString}
	 * @return The String formatted with default arguments.
	 * 
	 * @see #format(LocalizableString, I18nArguments)
	 */
	public String format(LocalizableString localizableString) {
		return format(localizableString, null);
	}

	/**
	 * Formats localized string with given pattern localizable string and
	 * default arguments, and external arguments.
	 * 
	 * @param localizableString
	 *            instance of {@link LocalizableString}
	 * @param arguments
	 *            named arguments external arguments to MessageFormat
	 * @return The String formatted with all arguments.
	 */
	public String format(LocalizableString localizableString,
			I18nArguments arguments) {
		// When no translation exists, the string's id itself is formatted as the pattern.
		return format(fLocale, fTranslationCache
				.getLocalizedString(localizableString), arguments);
	}
}
