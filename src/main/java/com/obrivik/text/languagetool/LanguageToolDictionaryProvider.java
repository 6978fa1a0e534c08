/*
 * Supplies autocorrect dictionaries that decide whether a word is an accepted apostrophe form,
 * choosing a word list by the locale built from language and country. The base dictionary only
 * checks its fixed set. The German variant also asks the LanguageTool tagger whether a trailing
 * apostrophe replaces the elided e of a first person singular verb. No dictionary is returned when
 * the factory knows no language for the locale.
 */
package com.obrivik.text.languagetool;

import com.obrivik.text.autocorrect.AutoCorrectDictionary;
import com.obrivik.text.autocorrect.AutoCorrectDictionaryProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.languagetool.AnalyzedToken;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;

public class LanguageToolDictionaryProvider implements AutoCorrectDictionaryProvider {

    private static final String[] sEnglishApostropheWords = { "'n'", "'t", "'T", "'twas", "'Twas" };
    private static final String[] sGermanApostropheWords = { "'n'", "'n", "'ne", "'nen", "'s" };
    private static final String[] sFrenchApostropheWords = { "'n'" };
    private static final String[] sSpanishApostropheWords = { "'n'" };

    private final LanguageToolFactory fLanguageToolFactory;

    public LanguageToolDictionaryProvider(LanguageToolFactory languageToolFactory) {
        fLanguageToolFactory = languageToolFactory;
    }

    @Override
    public AutoCorrectDictionary getDictionary(String language, String country) {
        // E.g. language de and country DE give de_DE, a key matched below; any other locale falls
        // through to a dictionary with an empty word set.
        String locale = language + '_' + country;

        Language langTool = fLanguageToolFactory.getLanguage(locale);
        if (langTool == null) {
            return null;
        }

        // Only these four locales get apostrophe words, and only German also checks verb forms.
        if ("de_DE".equals(locale)) {
            return new GermanDictionary(langTool, sGermanApostropheWords);
        }
        else if ("en_US".equals(locale)) {
            return new Dictionary(langTool, sEnglishApostropheWords);
        }
        else if ("es_ES".equals(locale)) {
            return new Dictionary(langTool, sSpanishApostropheWords);
        }
        else if ("fr_FR".equals(locale)) {
            return new Dictionary(langTool, sFrenchApostropheWords);
        }
        else {
            return new Dictionary(langTool, null);
        }
    }

    private static class Dictionary implements AutoCorrectDictionary {

        protected final Language fLanguage;
        protected final Set<String> fApostropheWords;

        public Dictionary(Language language, String[] apostropheWords) {
            fLanguage = language;

            // A null array leaves the set empty, so isApostropheWord is then false for every word.
            fApostropheWords = new HashSet<>();
            if (apostropheWords != null) {
                fApostropheWords.addAll(Arrays.asList(apostropheWords));
            }
        }

        @Override
        public boolean isApostropheWord(String word) {
            if (fApostropheWords.contains(word)) {
                return true;
            }
            return false;
        }
    }


    private static class GermanDictionary extends Dictionary {

        public GermanDictionary(Language language, String[] apostropheWords) {
            super(language, apostropheWords);
        }

        @Override
        public boolean isApostropheWord(String word) {
            if (fApostropheWords.contains(word)) {
                return true;
            }

            int wlen = word.length();

            // only words with a trailing but no leading apostrophe
            if (word.charAt(0) != '\'' && word.charAt(wlen - 1) == '\'') {
                StringBuffer sbuf = new StringBuffer(word);
                // the apostrophe must stand for an elided 'e' of a first person singular verb form
                sbuf.setCharAt(wlen - 1, 'e');
                // E.g. for hab' the tagger is asked about habe with this verb prefix, and only if
                // that matches is hab checked on its own.
                if (isWord(sbuf.toString(), "VER:1:SIN:")) {
                    // and the word without the apostrophe must not be a word of its own
                    sbuf.setLength(wlen - 1);
                    // An empty prefix matches any non-null tag, so any tagged reading at all
                    // counts as a word here.
                    if (isWord(sbuf.toString(), "")) {
                        return false;
                    }
                    return true;
                }
            }

            return false;
        }

        private boolean isWord(String word, String posPrefix) {
            List<AnalyzedTokenReadings> readingsList;
            try {
                // The word is tagged as a one-token list, so the first reading set belongs to it;
                // any failure while tagging counts as not a word.
                readingsList = fLanguage.getTagger().tag(Arrays.asList(word));
            }
            catch (Throwable t) {
                return false;
            }
            if (readingsList.isEmpty()) {
                return false;
            }

            List<AnalyzedToken> readings = readingsList.get(0).getReadings();
            for (AnalyzedToken reading : readings) {
                String posTag = reading.getPOSTag();
                if (posTag != null && posTag.startsWith(posPrefix)) {
                    return true;
                }
            }
            return false;
        }
    }

}
