package com.obrivik.text.autocorrect;

/**
 * Word knowledge of one language that the autocorrector asks while it turns straight quotes into
 * typographic ones.
 */
public interface AutoCorrectDictionary
{
	/**
	 * @return true if the word is a legitimate word with an apostrophe at the given place (for
	 *         example "'n" or "'twas"), so that its tick becomes an apostrophe and not a quote.
	 */
	boolean isApostropheWord(String word);
}
