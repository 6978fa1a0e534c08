/*
 * Gives a part whose referenced element is missing a placeholder heading drawn in red, using a
 * localized message chosen by the element's type and ending in a newline.
 */
package com.obrivik.ui.swt.mainpanels.text.parts;

import com.obrivik.i18n.I18n;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.Messages;

/**
 * Text part class used when referencing an element which is missing. A special "empty" element heading, drawn in
 * red, is then created.
 */
public class MissingElementTextPart extends ElementTextPart {

    public MissingElementTextPart(DocumentFactory documentFactory, ScriptElement element) {
        super(documentFactory, element);
    }

    @Override
    protected CharacterStyle getHeadingStyle() {
        // Works on a copy, so setting red leaves the inherited style object unchanged.
        CharacterStyle style = new CharacterStyle(super.getHeadingStyle());
        style.setForegroundColor(new Color(0xff, 0, 0));
        return style;
    }

    @Override
    protected void buildHeader(StringBuilder header, Document document) {
        I18n i18n = fElement.getI18n();
        // Step and Scene get their own messages; any other element type uses the generic one.
        if (fElement instanceof Step) {
            header.append(i18n.format(Messages.TEXTS_EMPTY_STEP_HEADING));
        } else if (fElement instanceof Scene) {
            header.append(i18n.format(Messages.TEXTS_EMPTY_SCENE_HEADING));
        } else {
            header.append(i18n.format(Messages.TEXTS_EMPTY_ELEMENT_HEADING));
        }
        header.append('\n');
        String headerText = header.toString();
        // Whatever the builder already held is inserted with the message at the document's end, in
        // the red heading style.
        document.insert(document.getTextLength(), headerText, getHeadingStyle(), getHeaderParagraphStyle());
    }

}
