/*
 * Sub-filter that gives every occurrence of a search string in a paragraph a highlight background.
 * The search string, case sensitivity and whole-word mode are set through the setters and read
 * afresh on each filter call, so a change applies from the next pass on. Matches are found left to
 * right without overlap and passed to modifyStyles together with the shared style cache.
 */
package com.obrivik.ui.swt.text.stylefilters;

import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.textengine.Color;
import com.obrivik.util.StringUtils;

import java.util.EnumSet;
import java.util.HashMap;

public class SearchStringSubFilter implements ChainedCharacterStyleFilter.SubFilter {

    private static final CharacterStyleData SEARCH_TEMPLATE = new CharacterStyleData()
            .setBackgroundColor(new Color(0xb2, 0xf0, 0xff));
    private static final EnumSet<CharacterStyle.Property> SEARCH_TEMPLATE_PROPERTIES = EnumSet.of(
            CharacterStyle.Property.BACKGROUND_COLOR);

    public SearchStringSubFilter() {
    }

    public final void setSearchString(String searchString) {
        fSearchString = searchString;
    }

    public final String getSearchString() {
        return fSearchString;
    }

    public final void setCaseSensitive(boolean caseSensitive) {
        fCaseSensitive = caseSensitive;
    }

    public final void setWholeWordsOnly(boolean wholeWordsOnly) {
        fWholeWordsOnly = wholeWordsOnly;
    }

    @Override
    public void filterCharacterStyles(
            Paragraph paragraph, String text, MutableCharacterStyleRunList styles,
            HashMap<CharacterStyleData, CharacterStyle> cachedStyles) {
        // A null or empty search string leaves the styles untouched.
        if ((fSearchString == null) || (fSearchString.length() == 0)) {
            return;
        }

        String searchString = fSearchString;
        // Both the needle and the local copy of the text are upper-cased char by char, so indices
        // still fit the text. The caller's string is not affected.
        if (!fCaseSensitive) {
            searchString = StringUtils.toUpperCaseEachChar(searchString);
            text = StringUtils.toUpperCaseEachChar(text);
        }

        int searchStringLength = searchString.length();
        int offset = 0;
        while (offset >= 0) {
            int result = text.indexOf(searchString, offset);
            if (result < 0) {
                break;
            }
            // The next search starts after this match, so matches never overlap: "aa" in "aaaa" is
            // found at 0 and 2 only.
            offset = result + searchStringLength;
            boolean wholeWord = true;
            // A whole word needs a non-letter, non-digit or the text edge on both sides. Searching
            // "cat" in "cats cat" rejects index 0 because 's' follows it, and accepts index 5
            // because offset 8 is past the end.
            if (fWholeWordsOnly) {
                int prefixIndex = result - 1;
                wholeWord = isNotLetterOrDigit(text, prefixIndex) &&
                    isNotLetterOrDigit(text, offset);
            }

            if (wholeWord) {
                styles.modifyStyles(result, offset - result, SEARCH_TEMPLATE, SEARCH_TEMPLATE_PROPERTIES, cachedStyles);
            }
        }
    }

    private static boolean isNotLetterOrDigit(String text, int index) {
        // Positions before the start or past the end count as word boundaries.
        if ((index < 0) || (index >= text.length())) {
            return true;
        }
        
        return !Character.isLetterOrDigit(text.charAt(index));
    }

    private String fSearchString;
    private boolean fCaseSensitive = false;
    private boolean fWholeWordsOnly = false;
}
