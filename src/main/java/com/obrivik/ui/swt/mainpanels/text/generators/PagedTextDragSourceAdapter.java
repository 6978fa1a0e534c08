/*
 * Supplies drag data for the generator's editor: drag requests of the generator's script document
 * type get a new document built from the selected range, and all other types go to the inherited
 * text handling.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.ui.swt.ScriptDocumentTransfer;
import com.obrivik.ui.swt.text.TextDragSourceAdapter;

import org.eclipse.swt.dnd.DragSourceEvent;

public class PagedTextDragSourceAdapter extends TextDragSourceAdapter {

	//
	// ATTRIBUTES
	//

	private final TextGenerator		fTextGenerator;

	//
	// INITIALIZE
	//

	PagedTextDragSourceAdapter(TextGenerator generator) {
		super(generator.getEditor());
		fTextGenerator = generator;
	}

	//
	// API
	//

	/**
	 * Overwritten to handle ScriptDocumentTransfer
	 */
	@Override
	public void dragSetData(DragSourceEvent event) {

		// Special transfer?
		if (new ScriptDocumentTransfer(
			fTextGenerator.getClipboardContentType(),
			fTextGenerator.getCompoundDocumentCreator(),
			fTextGenerator.getI18n()).isSupportedType(event.dataType)) {
			// Copy and cut are actually identical during drag.
			event.data = fTextGenerator.extractRangeIntoNewDocument(fSelection.getStart(), fSelection.getEnd());
			// Returning here skips the inherited handler, so the extracted document is the only
			// data set for this type.
			return;
		}

		// Normal transfer?
		super.dragSetData(event);
	}
}
