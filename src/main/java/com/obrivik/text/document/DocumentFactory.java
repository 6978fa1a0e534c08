/*
 * Creates the objects of the document model: documents with or without explicit default styles,
 * plain and mutable document parts, paragraphs, text-object lists and image objects. A part or
 * paragraph is built either from a single style pair or from full run, object and change lists
 * describing the same text.
 */
package com.obrivik.text.document;

import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.util.Length;

import java.net.URL;

import org.eclipse.swt.graphics.ImageData;

public interface DocumentFactory {
   
   Document createDocument();
   
   Document createDocument(ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle);
   
   DocumentPart createDocumentPart(String text, CharacterStyleRunList characterStyles, ParagraphStyle initialParagraphStyle, TextObjectList textObjects, TextChangeList changeInfos);
   
   DocumentPart createDocumentPart(String text, CharacterStyle characterStyle, ParagraphStyle paragraphStyle);
   
   MutableDocumentPart createMutableDocumentPart(ParagraphStyle initialParagraphStyle);
   
   Paragraph createParagraph(String text, CharacterStyleRunList characterStyles, ParagraphStyle paragraphStyle, TextObjectList objects, TextChangeList changeInfos);
   
   MutableTextObjectList createMutableTextObjectList();
   
   /**
    * Images come in two kinds: referenced by URL, or embedded, given either a file extension alone
    * or SWT ImageData with its raw bytes; every kind takes width, height and margins.
    */
   ImageObject createReferencedImage(URL url, Length width, Length height, Margins margins);
   
   ImageObject createEmbeddedImage(String extension, Length width, Length height, Margins margins);
   
   ImageObject createEmbeddedImage(ImageData imageData, byte[] bytes, Length width, Length height, Margins margins);
   
}
