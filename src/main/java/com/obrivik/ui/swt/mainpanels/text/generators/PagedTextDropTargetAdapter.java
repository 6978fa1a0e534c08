/*
 * Adapts drag and drop on the paged text to the text generator. Drops of script document data,
 * whose transfer type comes from the generator's clipboard content type, are inserted as whole
 * documents through the generator. All other transfer types go to the inherited text handling.
 * Removal of dragged text is also routed through the generator, with a guard for part boundaries.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.model.ScriptDocument;
import com.obrivik.ui.swt.ScriptDocumentTransfer;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.text.TextDropTargetAdapter;

import org.apache.log4j.Logger;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

public class PagedTextDropTargetAdapter extends TextDropTargetAdapter
{
	private static final Logger sLogger = Logger.getLogger(PagedTextDropTargetAdapter.class);
	private final TextGenerator fTextGenerator;
	
	PagedTextDropTargetAdapter(ScriptDocument scriptDocument, TextGenerator textGenerator)
	{
		super(scriptDocument, textGenerator.getEditor());
	
		fTextGenerator = textGenerator;
	}


	@Override
	protected boolean isSupportedTransferData(TransferData transferData)
	{
		// The transfer is rebuilt on each check from the generator's current content type, creator
		// and i18n, and the same is done in canInsert and insert.
		String clipboardContentType = fTextGenerator.getClipboardContentType();
		ScriptDocumentTransfer dialogTransfer = new ScriptDocumentTransfer(clipboardContentType, fTextGenerator.getCompoundDocumentCreator(), fTextGenerator.getI18n());
		if (dialogTransfer.isSupportedType(transferData))
		{
			return true;
		}
		return super.isSupportedTransferData(transferData);
	}


	@Override
	protected void remove(int offset, int lastNewCharacterOffset)
	{
		// Finds the part that contains the last removed offset, so the range can be checked
		// against that part's start.
		int partIndex = fTextGenerator.findPart(lastNewCharacterOffset);
		ElementTextPart part = fTextGenerator.getPart(partIndex);
		if (sLogger.isTraceEnabled())
			sLogger.trace("remove(start=" + offset + ", end=" + lastNewCharacterOffset + ") text length=" + fTextGenerator.getTextLength() + ", part=" + partIndex + ", part count=" + fTextGenerator.countParts()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (part != null)
		{
			int partStartOffset = part.getOffset();
			// For example, with a part starting at 40 and lastNewCharacterOffset 41, the end
			// becomes 40, so the part's delimiter character is not removed.
			if (partStartOffset == lastNewCharacterOffset-1)
				--lastNewCharacterOffset;  //  do not remove last character of part if it's the part delimiter (-> moves part to next line!)
		}
		fTextGenerator.remove(offset, lastNewCharacterOffset, false, true);
	}


	@Override
	protected boolean canInsert(DropTargetEvent event)
	{
		TransferData transferData = event.currentDataType;
		String clipboardContentType = fTextGenerator.getClipboardContentType();
		ScriptDocumentTransfer dialogTransfer = new ScriptDocumentTransfer(clipboardContentType, fTextGenerator.getCompoundDocumentCreator(), fTextGenerator.getI18n());
		if (dialogTransfer.isSupportedType(transferData))
		{
			// For a script document transfer, the drop is accepted only when the event data was
			// actually decoded as a ScriptDocument.
			return event.data instanceof ScriptDocument;
		}
		return super.canInsert(event);
	}


	@Override
	protected void insert(DropTargetEvent event, int offset)
	{
		if (sLogger.isTraceEnabled())
			sLogger.trace("insert(insertPos=" + offset + ") text length=" + fTextGenerator.getTextLength()); //$NON-NLS-1$ //$NON-NLS-2$
		TransferData transferData = event.currentDataType;
		String clipboardContentType = fTextGenerator.getClipboardContentType();
		ScriptDocumentTransfer dialogTransfer = new ScriptDocumentTransfer(clipboardContentType, fTextGenerator.getCompoundDocumentCreator(), fTextGenerator.getI18n());
		if (dialogTransfer.isSupportedType(transferData))
		{
			// Reaches this branch only for the script document transfer type, whose data canInsert
			// checked to be a ScriptDocument.
			ScriptDocument scriptDocument = (ScriptDocument)event.data;
			fTextGenerator.insertDocument(offset, scriptDocument);
		}
		else
			super.insert(event, offset);
	}
}
