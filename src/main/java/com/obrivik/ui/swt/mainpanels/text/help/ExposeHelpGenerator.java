/*
 * Declares one callback that takes a ScriptDocument, a Document and two character styles, with no
 * paragraph styles.
 */
package com.obrivik.ui.swt.mainpanels.text.help;

import com.obrivik.model.ScriptDocument;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;

public interface ExposeHelpGenerator
{
    /**
     * The ScriptDocument is a separate argument from the Document text.
     */
    public void generateHelpContens( ScriptDocument document,
        Document text,
        CharacterStyle paragraphDescriptionStyle,
        CharacterStyle exampleContensStyle );
}
