package com.obrivik.ui.swt.mainpanels.text.operations;

import com.obrivik.text.document.Paragraph;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;

/**
 * Removes empty lines.
 * Handles the cases when the range spans multiple parts (if the range covers
 * more than one part), but also operates on only part of a part.
 */
public class OperationHandlerRemoveEmptyLines implements OperationHandler {

	@Override
    public void handlePart(ElementTextPart part, int partOffset, int partLength, boolean wholeText,
            TextRangeOperation operation) {

        for (ElementTextPart.TextPartInfo info : part.getTextPartsForCompoundRange(part.getOffset() + partOffset, partLength)) {
            // iterate backwards so that empty lines are removed
            // from the end of the document and the offsets of
            // those paragraphs, that are yet to be processed, stay
            // valid
            int firstPartParIndex = info.document.paragraphIndexForOffset(info.offset);
            int lastPartParIndex = info.document.paragraphIndexForOffset(info.offset + info.length);
            for (int i = lastPartParIndex; i >= firstPartParIndex; i--) {
                Paragraph p = info.document.paragraphAt(i);
                // A paragraph counts as empty only when its whole text is the single line break; a
                // paragraph holding spaces or other characters is kept.
                if (p.getTextLength() == 1 && p.getText().equals("\n")) {
                    info.document.remove(p.getDocumentOffset(), 1);
                    
                    // Each removed line break shortens the text by one character, so the
                    // operation's end offset moves back by one to keep covering the same text.
                    operation.setEndOffset(
                            operation.getEndOffset() - 1, false);
                }
            }
        }
    }

}
