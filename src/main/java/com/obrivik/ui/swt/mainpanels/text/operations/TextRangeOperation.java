package com.obrivik.ui.swt.mainpanels.text.operations;

import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;

/**
 * Iterates over the range and calls an operation on the
 * {@link ElementTextPart}s that cover the given range.
 */
public class TextRangeOperation extends TextRange {

	public TextRangeOperation(TextGenerator gen, int startOffset, int endOffset) {
		super(gen, startOffset, endOffset);
    }

    /**
     * Returns false without calling the handler when the range is not valid.
     */
    public boolean iterateTextRange(OperationHandler op) {
        if (!isValid()) {
            return false;
        }

		for (int partN = fFirstPartIndex; partN <= fLastPartIndex; ++partN) {
			ElementTextPart part = fGenerator.getPart(partN);
            int partStartOffset = fStartOffset - part.getOffset();
            int partEndOffset = fEndOffset - part.getOffset();
            // The part starts after the range end, so it and every later part lie outside the
            // range.
            if (partEndOffset < 0) {
                break;
            }

	        // The range may begin before this part or end after it; both ends are clamped to the
	        // part, header included.
	        if (partStartOffset < 0) {
	            partStartOffset = 0;
	        }
	        if (partEndOffset > part.getLength()) {
	            partEndOffset = part.getLength();
	        }
            
			int trimmedPartLength = partEndOffset - partStartOffset;
			// Can only happen when stored part offsets disagree with part lengths; the offsets are
			// validated before failing.
			if (trimmedPartLength < 0) {
			    fGenerator.validatePartOffsets();
			    throw new RuntimeException(
			            "trimmed part length: " + trimmedPartLength + 
			            ", part inserted: " + part.isInserted() +
			            ", part length: " + part.getLength());
			}

			// The text follows the header; it is whole when the range covers it to the part end.
			int headerLength = part.getLength() - part.getTextLength();
			boolean wholeText = (partStartOffset <= headerLength && partEndOffset >= part.getLength());

			op.handlePart(part, partStartOffset, trimmedPartLength, wholeText, this);
		}

		return true;
    }
}
