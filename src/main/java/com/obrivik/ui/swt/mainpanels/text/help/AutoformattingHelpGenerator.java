/*
 * Declares one callback that receives a Document together with paragraph and character styles to
 * apply.
 */
package com.obrivik.ui.swt.mainpanels.text.help;

import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

public interface AutoformattingHelpGenerator
{
    /**
     * It returns void, so any output can only go into the passed Document or styles.
     */
    public void generateHelpContens( Document text,
        ParagraphStyle normalParagraphStyle,
        ParagraphStyle detailParagraphStyle,
        CharacterStyle paragraphDescriptionStyle,
        CharacterStyle exampleHeaderStyle,
        CharacterStyle exampleContensStyle );
}
