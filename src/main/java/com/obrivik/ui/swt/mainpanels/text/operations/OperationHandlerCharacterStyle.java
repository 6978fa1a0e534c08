/*
 * Copies the matching slice of a character style run list onto each underlying document that a
 * selected range of an element text part spans.
 */
package com.obrivik.ui.swt.mainpanels.text.operations;

import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart.TextPartInfo;

public class OperationHandlerCharacterStyle implements OperationHandler {
	private final CharacterStyleRunList fStyleRunList;
	private final int fCompoundOffset;

	public OperationHandlerCharacterStyle(CharacterStyleRunList styleRunList, int compoundOffset) {
		fStyleRunList = styleRunList;
		fCompoundOffset = compoundOffset;
	}

	@Override
	public void handlePart(ElementTextPart part, int partOffset, int length, boolean wholeText,
			TextRangeOperation rangeOp) {
		TextPartInfo[] infoList = part.getTextPartsForCompoundRange(part.getOffset() + partOffset, length);
		for (TextPartInfo tpi : infoList) {
			// The piece's compound offset is made relative to the run list's start. For example,
			// with fCompoundOffset 100 and a piece at compound offset 104 of length 3, runs 4 to 7
			// are written at the piece's own document offset.
			int offset = tpi.compoundOffset - fCompoundOffset;
			CharacterStyleRunList srl = fStyleRunList.subList(offset, tpi.length);
			tpi.document.setCharacterStyles(tpi.offset, srl);
		}
	}
}
