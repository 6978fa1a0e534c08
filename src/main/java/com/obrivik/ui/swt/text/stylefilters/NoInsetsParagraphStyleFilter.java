/*
 * Paragraph style filter that removes spacing and indents from every paragraph style and adds room
 * on the left for numbering. The constructor reads the numbering indent, and whether to replace
 * tab stops, once from the document's default text settings, so an existing instance does not pick
 * up later settings changes. Each distinct style data is converted once and the result cached.
 * Later paragraphs with equal style data get the very same ParagraphStyle object back.
 */
package com.obrivik.ui.swt.text.stylefilters;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.ui.swt.text.AbstractParagraphStyleFilter;
import com.obrivik.ui.swt.text.ParagraphStyleFilter;
import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class NoInsetsParagraphStyleFilter extends AbstractParagraphStyleFilter {
    public NoInsetsParagraphStyleFilter(ScriptDocument document) {
        fNumberIndent = document.getDefaultTextSettings().getCurrentTemplate().getLeftNumberingIndent();
        // Default tab stops replace the paragraph's own only when the document is not set to use
        // the new tab stop layout.
        fOverrideTabStops = !document.getDefaultTextSettings()
                .getValue(ScriptElementFactory.kLayoutUseNewTabStopsPropertyInfo);
    }

    @Override
    public ParagraphStyle filterParagraphStyle(ParagraphStyleFilter.Info info) {
        ParagraphStyle style = info.getStyle();
        // A paragraph without a style passes through as null.
        if (style == null) {
            return style;
        }

        ParagraphStyleData styleData = style.getStyleData();
        ParagraphStyle result = fReplacedStyles.get(styleData);
        if (result == null) {
            result = new ParagraphStyle(styleData);

            // Shift the left indent to leave room for the numbering and drop all other insets.
            result.setLeftIndent(result.getLeftIndent().add(fNumberIndent));
            result.setFirstLineIndent(Length.ZERO);
            result.setRightIndent(Length.ZERO);
            result.setLineSpacing(Length.ZERO);
            result.setParagraphSpacingTop(Length.ZERO);
            result.setParagraphSpacingBottom(Length.ZERO);
            if (fOverrideTabStops) {
                ArrayList tabs = new ArrayList<>();
                TextSettingsTemplate.addDefaultTabStops(tabs);
                result.setTabStops(Collections.unmodifiableList(tabs));
            }
            fReplacedStyles.put(styleData, result);
        }

        return result;
    }

    private final Length fNumberIndent;
    private final boolean fOverrideTabStops;
    private final HashMap<ParagraphStyleData, ParagraphStyle> fReplacedStyles =
        new HashMap<ParagraphStyleData, ParagraphStyle>();
}
