/*
 * Highlights each occurrence of the current search string in a paragraph by giving those
 * characters a light background color, on top of the styles that the earlier filters in the chain
 * return. The final entry point lets the chained parent filter run first and then passes its
 * result and the paragraph to the search step. The search string, case sensitivity, whole-word
 * mode and the letter-or-digit test all come from the shared SearchMatchManager. The incoming run
 * list is copied only once a match is accepted, so a paragraph with no match gets back the same
 * list.
 */
package com.obrivik.ui.swt.mainpanels.text.spell_check;

import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.text.CharacterStyleFilter;
import com.obrivik.ui.swt.text.SearchMatchManager;
import com.obrivik.ui.swt.text.stylefilters.ChainedCharacterStyleFilter;
import com.obrivik.util.StringUtils;

import java.util.EnumSet;

public class SearchStringCharacterStyleFilter extends ChainedCharacterStyleFilter {

  private final CharacterStyleData SEARCH_TEMPLATE = new CharacterStyleData()
                                                         .setBackgroundColor(new Color(178, 240, 255));
  /**
   * Limits modifyStyles to the background color, so the font, color and other properties of
   * matched text stay as the earlier filters left them.
   */
  private final EnumSet<CharacterStyle.Property> SEARCH_TEMPLATE_PROPERTIES = EnumSet.of(CharacterStyle.Property.BACKGROUND_COLOR);

  private final SearchMatchManager fSearchMatchManager;

  public SearchStringCharacterStyleFilter(SearchMatchManager searchMatchManager) {
    fSearchMatchManager = searchMatchManager;
  }

  @Override
  public final CharacterStyleRunList filterCharacterStyles(CharacterStyleFilter.Info info) {
    // The parent filter runs first, so the search highlight is applied to the styles it returns
    // rather than the other way round.
    return filterCharacterStyles(super.filterCharacterStyles(info), info.getParagraph());
  }

  protected CharacterStyleRunList filterCharacterStyles(CharacterStyleRunList styles,
                                                        Paragraph paragraph) {
    return filterCharacterStylesSearchString(styles, paragraph);
  }

  protected CharacterStyleRunList filterCharacterStylesSearchString(CharacterStyleRunList styles,
                                                                    Paragraph paragraph) {
    if (!fSearchMatchManager.hasSearchString()) {
      return styles;
    }
    MutableCharacterStyleRunList modified = null;
    String text = paragraph.getText();
    String search = fSearchMatchManager.getSearchString();
    // Without case sensitivity both sides are upper-cased char by char, so "Word" matches "word"
    // and the indices still fit the paragraph.
    if (!fSearchMatchManager.getSearchCaseSensitive()) {
      search = StringUtils.toUpperCaseEachChar(search);
      text = StringUtils.toUpperCaseEachChar(text);
    }
    int index = 0;
    int docOffset = paragraph.getDocumentOffset();
    while (index >= 0) {
      // Matches never overlap, because the search resumes at the end of the previous match: "aa"
      // in "aaaa" is found at 0 and 2, not at 1.
      index = text.indexOf(search, index);
      if (index < 0) {
        break;
      }
      int end = index + search.length();
      boolean accept = false;
      if (fSearchMatchManager.getSearchWholeWords()) {
        int start = index;
        // Whole-word mode tests the characters just before and just after the match in document
        // coordinates: a match at 4..8 in a paragraph at document offset 100 tests offsets 103 and
        // 108.
        if (fSearchMatchManager.isNotLetterOrDigit(start - 1 + docOffset)
            && fSearchMatchManager.isNotLetterOrDigit(end + docOffset)) {
          accept = true;
        }
      } else {
        accept = true;
      }
      if (accept) {
        if (modified == null) {
          // The copy is made lazily on the first accepted match, so unmatched paragraphs cost no
          // allocation.
          modified = new MutableCharacterStyleRunList(styles);
        }
        modified.modifyStyles(index, end - index, SEARCH_TEMPLATE, SEARCH_TEMPLATE_PROPERTIES, null);
      }
      index = end;
    }
    return modified != null ? modified : styles;
  }
}
