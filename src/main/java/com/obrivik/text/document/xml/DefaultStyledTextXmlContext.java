/*
 * Supplies the shared state for reading and writing styled text XML: the global character and
 * paragraph styles given at construction, indexed by name, a document factory, and a set of image
 * data references. The writer side asks whether a style must be serialized, which is false for the
 * global style objects. The reader side resolves style names back to those same global objects.
 */
package com.obrivik.text.document.xml;

import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.ImageDataPool;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultStyledTextXmlContext implements StyledTextXmlWriterContext,
                                                    StyledTextXmlReaderContext {
    /**
     * Holds every global style object of both kinds, named or not; membership here decides whether
     * a style is written.
     */
    private Set<Object> fGlobalStyles = new HashSet<>();
    private Map<String, CharacterStyle> fCharacterStyles = new HashMap<>();
    private Map<String, ParagraphStyle> fParagraphStyles = new HashMap<>();
    private final DocumentFactory fDocumentFactory;
    private final HashSet<ImageDataPool.ImageDataRef> fImageDataRefs;
    
    public DefaultStyledTextXmlContext(Collection<CharacterStyle> globalCharacterStyles,
                                       Collection<ParagraphStyle> globalParagraphStyles,
                                       DocumentFactory documentFactory) {
        fDocumentFactory = documentFactory;
        
        if (globalCharacterStyles != null) {
            fGlobalStyles.addAll(globalCharacterStyles);
            
            // Unnamed styles stay out of the name map but remain in the global set; with duplicate
            // names the last style iterated wins the map entry.
            for (CharacterStyle style : globalCharacterStyles) {
                if (style.getName() != null) {
                    fCharacterStyles.put(style.getName(), style);
                }
            }
        }
        
        if (globalParagraphStyles != null) {
            fGlobalStyles.addAll(globalParagraphStyles);
            
            for (ParagraphStyle style : globalParagraphStyles) {
                if (style.getName() != null) {
                    fParagraphStyles.put(style.getName(), style);
                }
            }
        }
        
        // Starts empty and is handed out directly by getImageDataRefs, not copied, so whatever one
        // caller adds is seen by every later caller of this context.
        fImageDataRefs = new HashSet<>();
    }
    
    // -------------------------------------------------------------------------
    // StyledTextXmlWriterContext
    // -------------------------------------------------------------------------
    
    @Override
    public boolean shallWriteCharacterStyle(CharacterStyle style) {
        // Only a global style object itself is skipped. A local style that merely shares a global
        // style's name is written, since the reader would turn a bare name into the global style.
        if (fCharacterStyles.get(style.getName()) == style) {
            return false;
        }
        
        // Reached for a style that is not the map entry under its name; e.g. an unnamed global
        // style, or one displaced by a duplicate name, is found here and still skipped.
        return !fGlobalStyles.contains(style);
    }
    
    @Override
    public boolean shallWriteParagraphStyle(ParagraphStyle style) {
        if (fParagraphStyles.get(style.getName()) == style) {
            return false;
        }
        
        return !fGlobalStyles.contains(style);
    }
    
    @Override
    public CharacterStyle getCharacterStyle(String name) {
        return fCharacterStyles.get(name);
    }
    
    @Override
    public ParagraphStyle getParagraphStyle(String name) {
        return fParagraphStyles.get(name);
    }
    
    @Override
    public DocumentFactory getDocumentFactory() {
        return fDocumentFactory;
    }

    @Override
    public HashSet<ImageDataPool.ImageDataRef> getImageDataRefs() {
        return fImageDataRefs;
    }
    
    @Override
    public boolean shallWriteEmbeddedImageData() {
        return true;
    }
}
