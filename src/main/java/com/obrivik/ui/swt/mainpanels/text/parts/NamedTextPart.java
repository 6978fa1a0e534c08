/*
 * Shows an element's header from its property 0. The part listens to that one property, treats
 * changes to it as header changes, and builds the header from the property's localized value. The
 * header text, ending in a newline, is added at the end of the document.
 */
package com.obrivik.ui.swt.mainpanels.text.parts;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.text.document.Document;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;

/**
 * An {@link ElementTextPart} in which the header text is derived from a property.
 */
public class NamedTextPart extends ElementTextPart {

    public NamedTextPart(TextGenerator textGenerator, ScriptDocument doc, ScriptElement element) {
        super(textGenerator, doc, element);
    }

    @Override
    protected void registerPropertyListener(PropertyListener listener) {
        // The listener is tied to property 0, the same id used by isHeaderProperty and
        // buildHeader.
        fElement.addPropertyListener(0, listener);
    }

    @Override
    protected void unregisterPropertyListener(PropertyListener listener) {
        fElement.removePropertyListener(listener);
    }

    @Override
    protected boolean isHeaderProperty(int propertyId) {
        return propertyId == 0;
    }

    @Override
    protected void buildHeader(StringBuilder name, Document document) {
        Property property = fElement.findProperty(0);
        I18n i18n = fElement.getI18n();
        String s = property.valueAsLocalizedString(i18n);
        // An empty value falls back to the property's localized name in angle brackets, such as
        // "<Name>".
        if (s.length() > 0) {
            name.append(s);
        }
        else {
            name.append('<');
            name.append(property.getInfo().getLocalizedName(i18n));
            name.append('>');
        }
        name.append('\n');

        String headingText = name.toString();
        // Inserting at getTextLength appends the header after any text already in the document.
        document.insert(document.getTextLength(), headingText, getHeadingStyle(), getHeaderParagraphStyle());
    }

}
