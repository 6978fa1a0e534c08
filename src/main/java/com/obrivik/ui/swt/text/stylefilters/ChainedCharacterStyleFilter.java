/*
 * Runs an ordered list of sub-filters over a paragraph's character style runs so that several
 * independent styling passes combine into one result. filterCharacterStyles copies the incoming
 * runs into a mutable list and hands that same list to each sub-filter in the order they were
 * added, so each pass sees the changes made by the ones before it. It then returns that list. One
 * style cache, kept across calls, is shared by all sub-filters, so equal style data maps to one
 * CharacterStyle object.
 */
package com.obrivik.ui.swt.text.stylefilters;

import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.ui.swt.text.AbstractCharacterStyleFilter;
import com.obrivik.ui.swt.text.CharacterStyleFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Chain sub-filters together for more complicated filtering.
 */
public class ChainedCharacterStyleFilter extends AbstractCharacterStyleFilter {
    public ChainedCharacterStyleFilter() {
    }

    @Override
    public CharacterStyleRunList filterCharacterStyles(CharacterStyleFilter.Info info) {
        CharacterStyleRunList result = info.getStyles();
        // With no sub-filters the incoming list is returned as is, without making a copy.
        if (fSubFilters.size() == 0) {
            return result;
        }

        MutableCharacterStyleRunList styles =
            new MutableCharacterStyleRunList(result);

        Paragraph paragraph = info.getParagraph();
        String text = paragraph.getText();

        for (SubFilter filter : fSubFilters) {
            filter.filterCharacterStyles(paragraph, text, styles, fCachedStyles);
        }

        return styles;
    }

    /**
     * Null is rejected. The same filter may be added twice, and it then runs twice per paragraph.
     */
    public boolean addSubFilter(SubFilter filter) {
        if (filter == null) {
            throw new IllegalArgumentException();
        }
        return fSubFilters.add(filter);
    }

    public boolean removeSubFilter(SubFilter filter) {
        return fSubFilters.remove(filter);
    }

    public boolean containsSubFilter(SubFilter filter) {
        return fSubFilters.contains(filter);
    }

    public interface SubFilter {
        void filterCharacterStyles(Paragraph paragraph, String text,
                                   MutableCharacterStyleRunList styles,
                                   HashMap<CharacterStyleData, CharacterStyle> cachedStyles);
    }

    /**
     * Cache so that sub-filters don't have to cache their output.
     */
    private final HashMap<CharacterStyleData, CharacterStyle> fCachedStyles =
        new HashMap<CharacterStyleData, CharacterStyle>();

    private final List<SubFilter> fSubFilters = new ArrayList<SubFilter>();
}
