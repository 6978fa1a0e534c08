package com.obrivik.text.autocorrect;

/**
 * Hands the autocorrector the dictionary of a document language.
 */
public interface AutoCorrectDictionaryProvider
{
	/**
	 * @return the dictionary for the language and country codes, or null if there is none.
	 */
	AutoCorrectDictionary getDictionary(String language, String country);
}
