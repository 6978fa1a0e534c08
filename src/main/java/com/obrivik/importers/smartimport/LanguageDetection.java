/*
 * Guesses the language of text fed through consumeString by counting how many of its
 * space-separated words appear in a small set of common words for each of English, German, French,
 * Spanish and Italian. Counts add up across calls until reset. getDetectedLanguage returns the
 * code of the language with most hits when those hits are at least a tenth of all words, and -1
 * otherwise.
 */
package com.obrivik.importers.smartimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class LanguageDetection {

	/**
	 * Shared static sets, filled once in the static block; "as" is added twice, so the English set
	 * holds 19 words. Lookups are exact matches against lowercased words.
	 */
	private static final HashSet<String> kEnglishWords = new HashSet<String>();
	private static final HashSet<String> kGermanWords = new HashSet<String>();
	private static final HashSet<String> kFrenchWords = new HashSet<String>();
	private static final HashSet<String> kSpanishWords = new HashSet<String>();
	private static final HashSet<String> kItalianWords = new HashSet<String>();

	static {
		kEnglishWords.add("the");
		kEnglishWords.add("be");
		kEnglishWords.add("of");
		kEnglishWords.add("and");
		kEnglishWords.add("a");
		kEnglishWords.add("to");
		kEnglishWords.add("in");
		kEnglishWords.add("he");
		kEnglishWords.add("have");
		kEnglishWords.add("it");
		kEnglishWords.add("that");
		kEnglishWords.add("they");
		kEnglishWords.add("i");
		kEnglishWords.add("with");
		kEnglishWords.add("as");
		kEnglishWords.add("as");
		kEnglishWords.add("not");
		kEnglishWords.add("on");
		kEnglishWords.add("she");
		kEnglishWords.add("at");

		kGermanWords.add("der");
		kGermanWords.add("die");
		kGermanWords.add("und");
		kGermanWords.add("in");
		kGermanWords.add("den");
		kGermanWords.add("von");
		kGermanWords.add("zu");
		kGermanWords.add("das");
		kGermanWords.add("mit");
		kGermanWords.add("sich");
		kGermanWords.add("des");
		kGermanWords.add("auf");
		kGermanWords.add("für");
		kGermanWords.add("ist");
		kGermanWords.add("im");
		kGermanWords.add("dem");
		kGermanWords.add("nicht");
		kGermanWords.add("ein");
		kGermanWords.add("eine");
		kGermanWords.add("als");

		kFrenchWords.add("de");
		kFrenchWords.add("la");
		kFrenchWords.add("le");
		kFrenchWords.add("et");
		kFrenchWords.add("les");
		kFrenchWords.add("des");
		kFrenchWords.add("en");
		kFrenchWords.add("un");
		kFrenchWords.add("du");
		kFrenchWords.add("une");
		kFrenchWords.add("que");
		kFrenchWords.add("est");
		kFrenchWords.add("pour");
		kFrenchWords.add("qui");
		kFrenchWords.add("dans");
		kFrenchWords.add("a");
		kFrenchWords.add("par");
		kFrenchWords.add("plus");
		kFrenchWords.add("pas");
		kFrenchWords.add("au");

		kSpanishWords.add("de");
		kSpanishWords.add("y");
		kSpanishWords.add("el");
		kSpanishWords.add("a");
		kSpanishWords.add("no");
		kSpanishWords.add("una");
		kSpanishWords.add("es");
		kSpanishWords.add("como");
		kSpanishWords.add("había");
		kSpanishWords.add("era");
		kSpanishWords.add("sin");
		kSpanishWords.add("ha");
		kSpanishWords.add("ya");
		kSpanishWords.add("yo");
		kSpanishWords.add("dos");
		kSpanishWords.add("ser");
		kSpanishWords.add("vez");
		kSpanishWords.add("casa");
		kSpanishWords.add("fue");
		kSpanishWords.add("está");

		kItalianWords.add("di");
		kItalianWords.add("e");
		kItalianWords.add("la");
		kItalianWords.add("a");
		kItalianWords.add("il");
		kItalianWords.add("non");
		kItalianWords.add("è");
		kItalianWords.add("per");
		kItalianWords.add("una");
		kItalianWords.add("le");
		kItalianWords.add("del");
		kItalianWords.add("i");
		kItalianWords.add("con");
		kItalianWords.add("da");
		kItalianWords.add("della");
		kItalianWords.add("ha");
		kItalianWords.add("sono");
		kItalianWords.add("più");
		kItalianWords.add("lo");
		kItalianWords.add("come");
	}

	/**
	 * Hit counter for one language; its ordering sorts higher detectedWords first.
	 */
	private static class FrequentWordDetection implements Comparable<FrequentWordDetection> {
		final HashSet<String> mostFrequentWords;
		final int language;
		long detectedWords;

		FrequentWordDetection(HashSet<String> mostFrequentWords, int language) {
			this.mostFrequentWords = mostFrequentWords;
			this.language = language;
		}

		@Override
		public int compareTo(FrequentWordDetection o) {
			// Reversed difference so higher counts sort first.
			return (int) (o.detectedWords - detectedWords);
		}

		public void detectWord(String word) {
			if (mostFrequentWords.contains(word)) {
				detectedWords++;
			}
		}
	}

	private long fWordCount;
	private final List<FrequentWordDetection> fLanguages = new ArrayList<FrequentWordDetection>();

	public LanguageDetection() {
		// Fills the list with fresh counters at zero.
		reset();
	}

	public void reset() {
		fWordCount = 0;
		fLanguages.clear();
		fLanguages.add(new FrequentWordDetection(kEnglishWords, 0));
		fLanguages.add(new FrequentWordDetection(kGermanWords, 1));
		fLanguages.add(new FrequentWordDetection(kFrenchWords, 2));
		fLanguages.add(new FrequentWordDetection(kSpanishWords, 3));
		// Italian is tagged -1, the same value getDetectedLanguage returns when nothing is
		// detected; the other languages use 0 to 3.
		fLanguages.add(new FrequentWordDetection(kItalianWords, -1));
	}

	public void consumeString(String s) {
		// Lowercases with the default locale, then splits on single spaces only, so punctuation
		// stays attached ("the," does not match) and tabs or newlines don't separate words; empty
		// pieces from repeated spaces are not counted.
		s = s.toLowerCase();
		for (String word : s.split(" ")) {
			if (word.length() > 0) {
				// Each non-empty word adds to the total, and one word may score for several
				// languages; "a" is in four sets.
				fWordCount++;
				for (FrequentWordDetection wa : fLanguages) {
					wa.detectWord(word);
				}
			}
		}
	}

	public int getDetectedLanguage() {
		if (fWordCount == 0) {
			return -1;
		}
		// Sorts the list in place; the sort is stable, so ties keep the current order, which is
		// the reset order before the first call and afterwards whatever the previous sort left.
		Collections.sort(fLanguages);
		// Integer percentage: 3 hits in 30 words gives 300/30 = 10 and passes, while 2 hits gives
		// 6 and leads to -1.
		if (fLanguages.get(0).detectedWords * 100 / fWordCount >= 10) {
			return fLanguages.get(0).language;
		}
		return -1;
	}
}
