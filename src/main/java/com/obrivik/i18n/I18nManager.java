package com.obrivik.i18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Class holding registered localizations and creating instances of
 * {@link I18n} which can perform localizations.
 * <p>
 * Applications get instances of {@link I18n} for the particular locale and
 * parameters they are working with and use this instance for resolving
 * arguments and strings.
 * <p>
 * Default arguments registered for particular parameter values are affecting
 * instances derived from {@link I18n} instances using those parameters or their
 * special combinations. In case when the {@link I18n} instance is derived from
 * another {@link I18n} instance, its parameters are added to the parameters
 * already defined in the "parent" {@link I18n} instance.
 */
public class I18nManager {
	private final I18n fDefaultI18n;
	/**
	 * Entries are ordered by key count. Sets with more keys are applied later and override those
	 * with fewer.
	 */
	private final SortedMap<List<String>, ParameterSet> fParameterSets;
	private final Map<String, I18n> fI18ns;

	/**
	 * Creates new I18n support for the default Locale. There are no
	 * default arguments.
	 */
	public I18nManager() {
		this(Locale.getDefault(), null);
	}

	public I18nManager(Locale documentLocale,
			Map<String, Object> defaultArguments) {
		fDefaultI18n = new I18n(this, documentLocale, null, defaultArguments,
				new TranslationCache(documentLocale));
		fParameterSets = new TreeMap<List<String>, ParameterSet>(
				new ParameterKeysComparator());
		fI18ns = new HashMap<String, I18n>();
		// The default instance is registered under its locale id, so registerLocale for the same
		// locale throws.
		fI18ns.put(getLocaleId(documentLocale), fDefaultI18n);
	}

	/**
	 * Returns the default {@link I18n} for the manager's locale, without any
	 * parameters.
	 * 
	 * @return The default {@link I18n}
	 */
	public I18n getDefaultI18n() {
		return fDefaultI18n;
	}

	/** Registers new locale representing document. */
	public I18n registerLocale(Locale documentLocale,
			Map<String, Object> defaultArguments) {
		// The id holds only language and country, so locales that differ only in variant share one
		// id.
		String localeId = getLocaleId(documentLocale);
		if (fI18ns.get(localeId) != null) {
			throw new IllegalArgumentException("Locale " + localeId
					+ " already registered.");
		}
		I18n i18n = new I18n(this, documentLocale, null, defaultArguments,
				new TranslationCache(documentLocale));
		fI18ns.put(localeId, i18n);
		return i18n;
	}

	public Map<String, I18n> getRegisteredI18ns() {
		return Collections.unmodifiableMap(fI18ns);
	}

	/** Returns I18n for given locale. */
	public I18n getI18n(String localeId) {
		I18n i18n = fI18ns.get(localeId);
		if (i18n == null) {
			throw new IllegalArgumentException("Locale " + localeId
					+ " not registered.");
		}
		return i18n;
	}

	/** Returns I18n for given locale. */
	public I18n getI18n(Locale documentLocale) {
		return getI18n(getLocaleId(documentLocale));
	}

	/**
	 * Returns a new {@link I18n} instance with new parameters, derived from
	 * the default instance.
	 * 
	 * @param parameters
	 *            the parameters map
	 * @return The new {@link I18n}
	 */
	public I18n getI18n(Map<String, ?> parameters) {
		return getI18n(null, parameters);
	}

	/**
	 * Gets new parameter values for the particular derived I18n instance. This
	 * determines all default arguments for the new I18n.
	 * 
	 * @param parent
	 *            parent I18n instance
	 * @param changedParameters
	 *            changed parameter values
	 * @return I18n instance with new parameter values
	 */
	public I18n getI18n(I18n parent, Map<String, ?> changedParameters) {
		// Parent parameters go in first, and changed parameters override them. A null
		// changedParameters fails in putAll.
		Map<String, Object> parameters = new HashMap<String, Object>();
		I18n parentI18n;
		if (parent != null) {
			parameters.putAll(parent.getParameters());
			parentI18n = parent;
		} else {
			// Without a parent, parameters start empty and the default instance supplies the
			// locale and cache.
			parentI18n = fDefaultI18n;
		}
		Locale locale = parentI18n.getLocale();
		parameters.putAll(changedParameters);
		return internalGetI18n(locale, parameters, parentI18n
				.getTranslationCache());
	}

	/**
	 * Updates default arguments for given {@link I18n} instance by changed
	 * parameters. An optional base instance can be specified and new default
	 * arguments are set to the {@link I18n} instance instead of old ones.
	 * 
	 * @param i18n
	 *            I18n instance
	 * @param base
	 *            optional "parent of parent" instance
	 * @param changedParameters
	 *            the changed parameter values
	 */
	public void updateI18n(I18n i18n, I18n base,
			Map<String, ?> changedParameters) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		I18n parentI18n;
		if (base != null) {
			parameters.putAll(base.getParameters());
			parentI18n = base;
		} else {
			parentI18n = fDefaultI18n;
		}
		// Only base's parameters and the changed ones count; the updated instance's own parameters
		// are not used.
		parameters.putAll(changedParameters);
		synchronized (fParameterSets) {
			// The result starts from the default instance's arguments, whatever arguments i18n or
			// base held before.
			Map<String, Object> defaultArguments = new HashMap<String, Object>(
					fDefaultI18n.getDefaultArguments());
			Set<String> parameterKeys = parameters.keySet();
			// Smaller key sets come first. For example, defaults for {doctype=x} are applied, then
			// those for {doctype=x, steplabel=y} overwrite any names the two share.
			for (ParameterSet parameterSet : fParameterSets.values()) {
				// A set applies only when all its keys are present, and then only if the values
				// match a registered combination exactly.
				if (parameterKeys.containsAll(parameterSet.getKeys())) {
					Map<String, Object> arguments = parameterSet
							.getDefaultArguments(parameters);
					if (arguments != null) {
						defaultArguments.putAll(arguments);
					}
				}
			}
			i18n.setDefaultArguments(defaultArguments);
		}
	}

	/**
	 * Adds new default arguments for given set of parameter values. Arguments
	 * registered earlier for the same parameter values are replaced.
	 * 
	 * @param parametersValues
	 *            a set of parameters
	 * @param defaultArguments
	 *            new default arguments
	 */
	public void addParameterizedDefaultArguments(
			Map<String, ?> parametersValues,
			Map<String, Object> defaultArguments) {
		synchronized (fParameterSets) {
			// The keys are sorted, so the same key set given in any order maps to one
			// ParameterSet. The list is fresh and not shared, as ParameterSet requires.
			List<String> parameterKeys = getParametersKeys(parametersValues);
			ParameterSet parameterSet = fParameterSets.get(parameterKeys);
			if (parameterSet == null) {
				parameterSet = new ParameterSet(parameterKeys);
				fParameterSets.put(parameterKeys, parameterSet);
			}
			// The arguments are copied, and an earlier registration for the same values is
			// replaced.
			parameterSet.addDefaultArguments(parametersValues,
					new HashMap<String, Object>(defaultArguments));
		}
	}

	/**
	 * Returns string representing the Locale.
	 * 
	 * @param locale
	 *            the new I18n Locale
	 * @return The locale as string
	 */
	public static String getLocaleId(Locale locale) {
		String language = locale.getLanguage();
		String country = locale.getCountry();
		// For example, English in the United States gives "en-US", and French with no country
		// gives "fr".
		return (country.length() > 0) ? language + '-' + country : language;
	}

	// ------------------------------------------------------------------------
	// Implementation
	// ------------------------------------------------------------------------

	/** Creates I18n for internally ordered parameters. */
	private I18n internalGetI18n(Locale locale, Map<String, Object> parameters,
			TranslationCache translationCache) {
		I18n i18n;
		synchronized (fParameterSets) {
			Map<String, Object> defaultArguments = new HashMap<String, Object>(
					fDefaultI18n.getDefaultArguments());
			Set<String> parameterKeys = parameters.keySet();
			for (ParameterSet parameterSet : fParameterSets.values()) {
				if (parameterKeys.containsAll(parameterSet.getKeys())) {
					Map<String, Object> arguments = parameterSet
							.getDefaultArguments(parameters);
					if (arguments != null) {
						defaultArguments.putAll(arguments);
					}
				}
			}
			// A new instance is made on every call and is not kept in fI18ns.
			i18n = new I18n(this, locale, parameters, defaultArguments,
					translationCache);
		}
		return i18n;
	}

	/**
	 * Returns list of all parameter keys in the properties map. The keys are
	 * ordered alphabetically.
	 */
	private static List<String> getParametersKeys(Map<String, ?> parameters) {
		List<String> result = new ArrayList<String>(parameters.keySet());
		Collections.sort(result);
		return result;
	}

	/** Keeps set of keys and default arguments for given set of parameters. */
	private static class ParameterSet {
		private List<String> fKeys;
		/**
		 * Keys are the parameter values listed in fKeys order.
		 */
		private Map<List<Object>, Map<String, Object>> fDefaultArguments;

		/**
		 * Creates new ParameterSet. A caller must ensure that the keys list
		 * cannot be changed after calling this constructor.
		 */
		public ParameterSet(List<String> keys) {
			fKeys = keys;
			fDefaultArguments = new HashMap<List<Object>, Map<String, Object>>();
		}

		// ------------------------------------------------------------------------
		// Public interface
		// ------------------------------------------------------------------------

		/** Returns list of parameter keys in this parameters set. */
		public List<String> getKeys() {
			return fKeys;
		}

		/** Registers new default arguments for a properties. */
		public void addDefaultArguments(Map<String, ?> parameters,
				Map<String, Object> defaultArguments) {
			List<Object> parameterValues = getParameterValues(parameters);
			fDefaultArguments.put(parameterValues, defaultArguments);
		}

		/** Returns default arguments for a properties. */
		public Map<String, Object> getDefaultArguments(
				Map<String, Object> parameters) {
			return fDefaultArguments.get(getParameterValues(parameters));
		}

		// ------------------------------------------------------------------------
		// Implementation
		// ------------------------------------------------------------------------

		/** Creates list of values corresponding with parameter keys in the List. */
		private List<Object> getParameterValues(Map<String, ?> parameters) {
			int size = fKeys.size();
			List<Object> parameterValues = new ArrayList<Object>(size);
			for (int i = 0; i < size; i++) {
				// A missing key yields null, so an absent parameter and one mapped to null look
				// the same.
				parameterValues.add(parameters.get(fKeys.get(i)));
			}
			return parameterValues;
		}
	}

	/** Compares arrays of parameter keys. */
	private static class ParameterKeysComparator
			implements
				Comparator<List<String>> {
		/**
		 * Compares arrays of sorted keys. The arrays with smaller sizes are
		 * ordered first, the arrays of same sizes are compared by elements.
		 */
		public int compare(List<String> keys0, List<String> keys1) {
			int length = keys0.size();
			// Sizes are never negative, so subtraction cannot overflow. For example, ["a","b"]
			// against ["c"] gives 1, so the one-key list sorts first.
			int result = length - keys1.size();
			if (result == 0) {
				for (int i = 0; i < length; i++) {
					result = compareStrings(keys0.get(i), keys1.get(i));
					if (result != 0) {
						break;
					}
				}
			}
			return result;
		}

		/** Small helper method comparing possibly null strings. */
		private static int compareStrings(String s0, String s1) {
			// Null sorts before any string.
			if (s0 == null) {
				return (s1 == null) ? 0 : -1;
			}
			if (s1 == null) {
				return 1;
			}
			return s0.compareTo(s1);
		}
	}
}
