/*
 * Walks a document part paragraph by paragraph and emits it as callbacks for a subclass to render:
 * paragraph starts, page breaks, styled text, line separators, and embedded annotations,
 * footnotes, images or other text objects. For each paragraph the calls come in a fixed order:
 * appendParagraph, a page break if one is forced before, the content split by character style run
 * and text object position, then a page break if one is forced after. end is called once, after
 * the last paragraph.
 */
package com.obrivik.exporters;

import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.impl.TextUtils;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;

public abstract class DocumentPartVisitor {
    public void visitDocumentPart(DocumentPart documentPart) {
        int numParagraphs = documentPart.countParagraphs();
        for (int i = 0; i < numParagraphs; i++) {
            Paragraph originalParagraph = documentPart.paragraphAt(i);
            ParagraphStyle paragraphStyle = originalParagraph.getParagraphStyle();
            // appendParagraph gets the original paragraph even when the text below is upper-cased,
            // and it is called before any forced page break.
            appendParagraph(originalParagraph);

            if (PageType.ANY.equals(paragraphStyle.getForcePageBreakBefore())) {
                appendPageBreak();
            }

            Paragraph paragraph = originalParagraph;
            // flag bit 1: paragraph is rendered in upper case
            if ((originalParagraph.getParagraphStyle().getFlags() & ParagraphStyle.ALL_CAPS) != 0) {
                // From here on, the text, text objects and style runs are all read from the
                // converted paragraph.
                paragraph = TextUtils.toUpperCase(originalParagraph);
            }

            String text = paragraph.getText();
            TextObjectList textObjects = paragraph.getTextObjects();
            // Carried across style runs, so each text object is emitted once, in offset order, by
            // the run that contains it.
            int textObjectIndex = 0;
            int startIndex = 0;
            Iterable<CharacterStyleRun> iter = paragraph.getCharacterStyles();
            for (CharacterStyleRun characterStyle : iter) {
                int count = characterStyle.getLength();
                textObjectIndex = exportTextChunkAndObjects(text, characterStyle.getStyle(), startIndex, count, textObjects, textObjectIndex);
                startIndex += count;
            }

            if (PageType.ANY.equals(paragraphStyle.getForcePageBreakAfter())) {
                appendPageBreak();
            }
        }

        end();
    }

    protected abstract void appendParagraph(Paragraph paragraph);
    protected abstract void appendText(String text, CharacterStyle characterStyle);
    protected abstract void appendAnnotation(AnnotationTextObject ato);
    protected abstract void appendFootnote(Footnote footnote);
    protected abstract void appendImage(ImageObject imageObject);
    protected void appendTextObject(TextObject tobj) {}
    protected abstract void appendPageBreak();
    protected abstract void appendLineSeparator(CharacterStyle characterStyle);
    protected abstract void end();

    /**
     * Emits count characters from startIndex, splits them at each text object whose offset falls
     * inside the run, and returns the index of the next object not yet emitted. Example: a run
     * covering 0..10 with one object at offset 4 emits chunk 0..4, appends the object, moves to
     * index 5 and sets count to 5, so the next pass emits 5..10.
     */
    private int exportTextChunkAndObjects(String text, CharacterStyle characterStyle, int startIndex, int count, TextObjectList textObjects, int startObjectIndex) {
        if (count <= 0) {
            return startObjectIndex;
        }

        int objectIndex = startObjectIndex;
        int currentIndex = startIndex;
        int end = currentIndex + count;
        while (currentIndex < end) {
            int chunkLength = count;
            int textObjectOffset = -1;
            if (objectIndex < textObjects.countObjects()) {
                textObjectOffset = textObjects.offsetAt(objectIndex);
                // An object at or beyond the run's end leaves chunkLength at the remaining count,
                // so that object is left for a later run.
                if (textObjectOffset < currentIndex + count) {
                    chunkLength = textObjectOffset - currentIndex;
                }
            }

            exportTextChunk(text.substring(currentIndex, currentIndex + chunkLength), characterStyle);
            currentIndex += chunkLength;
            // An object exactly at the current position, including at the start of the run, first
            // produces an empty chunk, which emits nothing, and is then appended.
            if (textObjectOffset == currentIndex) {
                TextObject tobj = textObjects.objectAt(objectIndex);
                if (tobj instanceof AnnotationTextObject) {
                    appendAnnotation((AnnotationTextObject)tobj);
                } else if (tobj instanceof Footnote) {
                    appendFootnote((Footnote)tobj);
                } else if (tobj instanceof ImageObject) {
                    appendImage((ImageObject)tobj);
                } else {
                    appendTextObject(tobj);
                }
                ++objectIndex;
                ++currentIndex;  // +1 for the character of the text object; count then is the rest of the run
                count = end - currentIndex;
            }
        }

        return objectIndex;
    }

    private void exportTextChunk(String originalTextChunk, CharacterStyle characterStyle) {
        /*
         * Character 0xfffc are those inserted automatically in text
         * where images were positioned.
         */
        String text = originalTextChunk.replaceAll("\n", "").replaceAll("\uFFFC", "");

        int length = text.length();
        int index = 0;
        while (index < length) {
            int numberOfCharacters = length - index;

            /*
             * Character 2028 means line separation
             */
            int position = text.indexOf('\u2028', index);
            if (position == index) {
                appendLineSeparator(characterStyle);
                ++index;
            } else {
                // When no separator follows, indexOf returns -1, so the rest of the text goes out
                // in one call.
                if (position > index) {
                    numberOfCharacters = position - index;
                }

                appendText(text.substring(index, index + numberOfCharacters), characterStyle);
                index += numberOfCharacters;
            }
        }
    }
}
