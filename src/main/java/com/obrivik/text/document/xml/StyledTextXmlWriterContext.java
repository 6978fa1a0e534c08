/*
 * Lets a styled text XML writer ask which styles to serialize and whether to embed image data, and
 * shares a set of image refs.
 */
package com.obrivik.text.document.xml;

import com.obrivik.text.document.ImageDataPool;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

import java.util.HashSet;

public interface StyledTextXmlWriterContext {
    boolean shallWriteCharacterStyle(CharacterStyle style);
    boolean shallWriteParagraphStyle(ParagraphStyle style);
    
    HashSet<ImageDataPool.ImageDataRef> getImageDataRefs();
    boolean shallWriteEmbeddedImageData();
}
