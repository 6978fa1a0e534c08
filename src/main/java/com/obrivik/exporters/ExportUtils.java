/*
 * Estimates how much vertical room a page model's headers or footers need. Both methods scan the
 * header or footer of four page types and take the largest spacing among them. They then add the
 * font sizes, in points, of the leading non-empty paragraphs of the first one that has text.
 */
package com.obrivik.exporters;

import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.pagemodel.PageFooter;
import com.obrivik.text.pagemodel.PageHeader;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.util.Length;

public class ExportUtils {
    /**
     * Example: page types 0 and 2 have spacings of 10 and 14 points, and the type-0 header has two
     * non-empty paragraphs that start in 12-point type, which gives 12 + 12 + 14 = 38 points. Each
     * paragraph counts only the font size at its first character.
     */
    public static Length computeHeaderHeight(PageModel pageModel) {
        Length maxSpacing = Length.ZERO;
        Length spacingBelowText = Length.ZERO;
        boolean textFound = false;
        // Page types are the indices 0 to 3; an index with no header is skipped.
        for (int pageType = 0; pageType < 4; ++pageType) {
            PageHeader ph = pageModel.getPageHeader(pageType);
            if (ph != null) {
                if (ph.getSpacing().compareTo(maxSpacing) > 0) {
                    maxSpacing = ph.getSpacing();
                }

                Document headerTextDocument = ph.getText();
                if (!textFound && headerTextDocument.getTextLength() > 0) {
                    for (int i = 0; i < headerTextDocument.countParagraphs(); ++i) {
                        Paragraph paragraph = headerTextDocument.paragraphAt(i);
                        // Scanning stops at the first empty paragraph, so lines after a blank one
                        // add nothing.
                        if (paragraph.getTextLength() == 0) {
                            break;
                        }

                        CharacterStyle characterStyle = headerTextDocument.getCharacterStyle(paragraph.getDocumentOffset());

                        spacingBelowText = spacingBelowText.add(new Length(characterStyle.getFont().getSize(), Length.Unit.POINT));
                    }

                    // Only the first header with text contributes line heights. Spacing is still
                    // scanned in every page type.
                    textFound = true;
                }
            }
        }

        return spacingBelowText.add(maxSpacing);
    }

    public static Length computeFooterHeight(PageModel pageModel) {
        Length maxSpacing = Length.ZERO;
        Length spacingBelowText = Length.ZERO;
        boolean textFound = false;
        for (int pageType = 0; pageType < 4; ++pageType) {
            PageFooter pf = pageModel.getPageFooter(pageType);
            if (pf != null) {
                if (pf.getSpacing().compareTo(maxSpacing) > 0) {
                    maxSpacing = pf.getSpacing();
                }

                // Only the bottom text of a footer is measured; otherwise the computation matches
                // computeHeaderHeight.
                Document footerTextDocument = pf.getBottomText();
                if (!textFound && footerTextDocument.getTextLength() > 0) {
                    for (int i = 0; i < footerTextDocument.countParagraphs(); ++i) {
                        Paragraph paragraph = footerTextDocument.paragraphAt(i);
                        if (paragraph.getTextLength() == 0) {
                            break;
                        }

                        CharacterStyle characterStyle = footerTextDocument.getCharacterStyle(paragraph.getDocumentOffset());

                        spacingBelowText = spacingBelowText.add(new Length(characterStyle.getFont().getSize(), Length.Unit.POINT));
                    }

                    textFound = true;
                }
            }
        }

        return spacingBelowText.add(maxSpacing);
    }
}
