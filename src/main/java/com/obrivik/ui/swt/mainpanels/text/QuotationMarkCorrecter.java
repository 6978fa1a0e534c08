/*
 * Keeps a table of quotation-mark sets keyed by language code and then by country code, and
 * selects one set for the current locale. The constructor fills the table and then calls setLocale
 * with the JVM default locale. getQuotationMarks tries the exact country first, then the
 * language-wide entry stored under an empty country, and finally fDefaultMarks. setLocale caches
 * its result, and getDefaultQuotationMarks returns that cached set.
 */
package com.obrivik.ui.swt.mainpanels.text;

import java.util.HashMap;
import java.util.Locale;

/**
 * Depending on the locale, the automatic correction of quotation marks is
 * configured.
 */
public class QuotationMarkCorrecter {

	/**
	 * A non-static inner class whose instances are immutable. The two codes record the table keys
	 * the set is stored under.
	 */
	public class QuotationMarks {
		public final String languageCode;
		public final String countryCode;
		public final String doubleStart;
		public final String doubleEnd;
		public final String singleStart;
		public final String singleEnd;
		QuotationMarks(String languageCode, String countryCode, String doubleStart, String doubleEnd, String singleStart, String singleEnd) {
			this.languageCode = languageCode;
			this.countryCode = countryCode;
			this.doubleStart = doubleStart;
			this.doubleEnd = doubleEnd;
			this.singleStart = singleStart;
			this.singleEnd = singleEnd;
		}
	}

	/**
	 * Returned when a language has no entry. It is also registered under language "en" with an
	 * empty country.
	 */
	private final QuotationMarks fDefaultMarks = new QuotationMarks("en", "", "\u201C", "\u201D", "\u2018", "\u2019");

	/**
	 * The outer key is the language code and the inner key is the country code. An empty country
	 * string marks the language-wide entry.
	 */
	private final HashMap<String, HashMap<String, QuotationMarks>> fQuotationMarks;
	private String fLanguageCode;
	private String fCountryCode;
	private QuotationMarks fCurrentQuotationMarks;

	public QuotationMarkCorrecter() {
		fQuotationMarks = new HashMap<String, HashMap<String, QuotationMarks>>();
		addQuotationMarks(new QuotationMarks("de", "", "\u201E", "\u201C", "\u201A", "\u2018"));
		addQuotationMarks(new QuotationMarks("de", "DE", "\u201E", "\u201C", "\u201A", "\u2018"));
		addQuotationMarks(fDefaultMarks);
		addQuotationMarks(new QuotationMarks("en", "EN", "\u201C", "\u201D", "\u2018", "\u2019"));
		addQuotationMarks(new QuotationMarks("fr", "", "\u00AB", "\u00BB", "\u2039", "\u203A"));
		addQuotationMarks(new QuotationMarks("fr", "FR", "\u00AB", "\u00BB", "\u2039", "\u203A"));
		addQuotationMarks(new QuotationMarks("es", "", "\u00AB", "\u00BB", "\u2039", "\u203A"));
		addQuotationMarks(new QuotationMarks("es", "ES", "\u00AB", "\u00BB", "\u2039", "\u203A"));
		// getCountry may return an empty string, which then matches the language-wide entry
		// directly.
		Locale locale = Locale.getDefault();
		setLocale(locale.getLanguage(), locale.getCountry());
	}

	/**
	 * A later set with the same language and country replaces the earlier one.
	 */
	private void addQuotationMarks(QuotationMarks quotationMarks) {
		HashMap<String, QuotationMarks> langQuotationMarks = fQuotationMarks.get(quotationMarks.languageCode);
		if (langQuotationMarks == null) {
			langQuotationMarks = new HashMap<String, QuotationMarks>();
			fQuotationMarks.put(quotationMarks.languageCode, langQuotationMarks);
		}
		langQuotationMarks.put(quotationMarks.countryCode, quotationMarks);
	}

	/**
	 * Returns the set chosen by the last setLocale call, which is not necessarily fDefaultMarks.
	 */
	public QuotationMarks getDefaultQuotationMarks() {
		return fCurrentQuotationMarks;
	}

	/**
	 * For example, ("de", "AT") finds the "de" map, has no "AT" entry, and returns the "de"/""
	 * set. ("it", "IT") finds no map and returns fDefaultMarks.
	 */
	public QuotationMarks getQuotationMarks(String languageCode, String countryCode) {
		HashMap<String, QuotationMarks> langQuotationMarks = fQuotationMarks.get(languageCode);
		if (langQuotationMarks != null) {
			QuotationMarks quotationMarks = langQuotationMarks.get(countryCode);
			if (quotationMarks == null) {
				quotationMarks = langQuotationMarks.get("");
			}
			if (quotationMarks != null) {
				return quotationMarks;
			}
		}

		return fDefaultMarks;
	}

	public void setLocale(String languageCode, String countryCode) {
		fLanguageCode = languageCode;
		fCountryCode = countryCode;
		// Caches the lookup so that getDefaultQuotationMarks does not repeat it.
		fCurrentQuotationMarks = getQuotationMarks(fLanguageCode, fCountryCode);
	}

}
