package com.obrivik.ui.swt.mainpanels.text.parts;

import com.obrivik.model.ScriptElement;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;

/**
 * Text part without a header. The header document of this text part is empty; the part consists solely of its body.
 */
public class NonElementTextPart extends ElementTextPart {

    public NonElementTextPart(DocumentFactory documentFactory, ScriptElement element, int textPropertyID) {
        super(documentFactory, element, textPropertyID);
    }

    /**
     * Nothing is appended, so this part adds no header text and no enumeration. Its header length
     * therefore stays zero.
     */
    @Override
    protected void buildHeader(StringBuilder header, Document document) {
        // no header
    }

    @Override
    public boolean supportsFontChanges() {
        return true;
    }

    @Override
    public boolean supportsFormattingPopup() {
        return false;
    }

}
