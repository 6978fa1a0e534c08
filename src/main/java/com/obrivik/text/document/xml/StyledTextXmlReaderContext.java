package com.obrivik.text.document.xml;

import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

/**
 * Provides services needed by {@link StyledTextXmlReader} to read a single
 * {@link StyledText} from an xml input stream.
 */
public interface StyledTextXmlReaderContext {
    /**
     * Returns a {@link CharacterStyle} for a given name.
     * This is used to add known {@link CharacterStyle}s to a
     * {@link StyledText} without asking the context {@link DataManager} for
     * existing {@link CharacterStyle}s.
     * @param name name of the style
     * @return the style with the given name or null if no such style is defined.
     */
    public CharacterStyle getCharacterStyle(String name);

    /**
     * Returns a {@link ParagraphStyle} for a given name. This is used to add
     * known {@link ParagraphStyle}s to a {@link StyledText} without asking the
     * context {@link DataManager} for existing {@link ParagraphStyle}s.
     * @param name name of the style
     * @return the style with the given name or null if no such style is defined.
     */
    public ParagraphStyle getParagraphStyle(String name);


    /**
     * @return the documentFactory to create a document for a StyledText to be read
     */
    public DocumentFactory getDocumentFactory();
}
