/*
 * Declares one callback taking a ScriptDocument, a target Document, four character styles and two
 * paragraph styles.
 */
package com.obrivik.ui.swt.mainpanels.text.help;

import com.obrivik.model.ScriptDocument;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

public interface ScriptHelpGenerator
{
    /**
     * By parameter name, exampleHeader and exampleContens each get both a character style and a
     * paragraph style, while baseStyle and exampleStyle are character styles only.
     */
    public void generateHelpContens( ScriptDocument document,
        Document text,
        CharacterStyle baseStyle,
        CharacterStyle exampleStyle,
        CharacterStyle exampleContensStyle,
        CharacterStyle exampleHeaderStyle,
        ParagraphStyle exampleHeaderParagraphStyle,
        ParagraphStyle exampleContensParagraphStyle );
}
