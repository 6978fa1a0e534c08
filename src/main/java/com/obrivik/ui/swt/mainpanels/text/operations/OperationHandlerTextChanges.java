/*
 * Copies slices of one text change list into the documents of the part sections that a range
 * operation visits.
 */
package com.obrivik.ui.swt.mainpanels.text.operations;

import com.obrivik.text.changes.TextChangeList;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;

/**
 * Sets the relevant sections of the given text TextChanges.
 */
public class OperationHandlerTextChanges implements OperationHandler {

	private final TextChangeList fTextChanges;
    private final int fCompoundOffset;

    public OperationHandlerTextChanges(TextChangeList textChanges, int compoundOffset) {
        fTextChanges = textChanges;
        fCompoundOffset = compoundOffset;
    }

    @Override
    public void handlePart(ElementTextPart part, int partOffset, int partLength, boolean wholeText,
            TextRangeOperation operation) {

        for (ElementTextPart.TextPartInfo textPart : part.getTextPartsForCompoundRange(part.getOffset() + partOffset, partLength)) {
            // The list starts at fCompoundOffset, so with a list starting at 100, a section at
            // compound offset 130 with length 20 takes the entries from 30 to 50.
            TextChangeList textChanges = fTextChanges.subList(
                    textPart.compoundOffset - fCompoundOffset, textPart.length, true);
            textPart.document.setTextChanges(textPart.offset, textPart.length, textChanges);
        }
    }

}
