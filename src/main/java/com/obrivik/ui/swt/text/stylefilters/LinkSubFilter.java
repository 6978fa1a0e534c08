package com.obrivik.ui.swt.text.stylefilters;

import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.UnderlineStyle;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkSubFilter implements ChainedCharacterStyleFilter.SubFilter {
    public LinkSubFilter() {
    }

    @Override
    public void filterCharacterStyles(Paragraph paragraph, String text,
                                      MutableCharacterStyleRunList styles,
                                      HashMap<CharacterStyleData, CharacterStyle> cachedStyles) {
        Pattern pattern = Pattern.compile("(\\S+)");
        Matcher matcher = pattern.matcher(text);
        int offset = 0;
        // find(offset) resets the matcher and searches from the end of the previous token, so each
        // token is visited once.
        while (matcher.find(offset)) {
            int start = matcher.start();
            offset = matcher.end();
            // Kept in its original case; isLink upper-cases it so that the prefix test ignores case.
            String link = text.substring(start, offset);
            if (!isLink(link)) {
                continue;
            }
            while (link.length() > 0) {
                char ch = link.charAt(link.length() - 1);
                if (Character.isLetter(ch) || Character.isDigit(ch)) {
                    break;
                }
                link = link.substring(0, link.length() - 1);
            }
            if (!isLink(link)) {
                continue;
            }
            styles.modifyStyles(start, link.length(), LINK_TEMPLATE, LINK_TEMPLATE_PROPERTIES, cachedStyles);
        }
    }

    private boolean isLink(String link) {
        String upper = link.toUpperCase();
        return upper.startsWith("WWW.") || upper.startsWith("HTTP://") || upper.startsWith("HTTPS://");
    }

    static final Color LINK_COLOR = new Color(0, 0, 255);
    static final CharacterStyleData LINK_TEMPLATE = new CharacterStyleData()
            .setForegroundColor(LINK_COLOR)
            .setUnderlined(new UnderlineStyle(LineStyle.SQUIGGLE, LINK_COLOR));
    static final EnumSet<CharacterStyle.Property> LINK_TEMPLATE_PROPERTIES =
        EnumSet.of(CharacterStyle.Property.FOREGROUND_COLOR, CharacterStyle.Property.UNDERLINE_STYLE,
                CharacterStyle.Property.UNDERLINE_COLOR);
}
