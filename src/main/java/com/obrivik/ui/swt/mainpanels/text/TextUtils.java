/*
 * Provides static helpers that test paragraphs and offsets in a Document for emptiness and for
 * line ends.
 */
package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;

public class TextUtils {
    public static boolean paragraphIsEmpty(Document document, int startOffset) {
        // Offsets outside the text count as empty, including an offset equal to the text length,
        // which is the end of the document.
        if (startOffset < 0 || startOffset >= document.getTextLength()) {
            return true;
        }

        int index = document.paragraphIndexForOffset(startOffset);
        return paragraphIsEmpty(document.paragraphAt(index));
    }

    public static boolean paragraphIsEmpty(Paragraph paragraph) {
        int paragraphLength = paragraph.getTextLength();
        // A paragraph holding only its newline counts as empty, just like one with no characters
        // at all.
        return paragraphLength == 0
            || (paragraphLength == 1 && "\n".equals(paragraph.getText()));
    }

    public static boolean isAtParagraphEnd(Document document, int offset) {
        if (offset < 0) {
            return false;
        }

        // The document end counts as a paragraph end, even though there is no newline character
        // there.
        return (offset == document.getTextLength())
            || "\n".equals(document.getText(offset, 1));
    }
}
