/*
 * Handles drops into a text editor, picking copy or move while a drag is in progress and inserting
 * the dropped content at the caret when it lands. A drag that started in this editor is recognised
 * by the control's "DRAG_START_DATA" value, the TextSelection the drag began from. Its presence
 * makes the default operation a move, and drop later removes that source text. drop removes and
 * then inserts inside one compound edit labelled as a paste, so both steps form a single edit.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.model.ScriptDocument;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.ui.swt.pagedtext.PagedText;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Control;

/**
 * Drop target adapter for a text editor.
 */
public class TextDropTargetAdapter extends DropTargetAdapter {

	protected final ScriptDocument fDocument;
	protected final TextEditor fTextEditor;
	protected final Control fControl;

	public TextDropTargetAdapter(ScriptDocument document, TextEditor textEditor) {
		fDocument = document;
		fTextEditor = textEditor;
		fControl = textEditor.getControl();
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		selectDragOperation(event);
		selectDragTransfer(event);
	}

	@Override
	public void dragOperationChanged(DropTargetEvent event) {
		selectDragOperation(event);
	}

	private void selectDragOperation(DropTargetEvent event) {
		if (event.detail == DND.DROP_DEFAULT) {
			// No drag-start data means the drag came from outside this control, so the default
			// becomes a copy; a drag started here defaults to a move.
			if (fControl.getData("DRAG_START_DATA") == null) {
				event.detail = DND.DROP_COPY;
			} else {
				event.detail = DND.DROP_MOVE;
			}
		}
	}

	@Override
	public void dragOver(DropTargetEvent event) {
		event.feedback = DND.FEEDBACK_SCROLL | DND.FEEDBACK_SELECT;
		// drop() inserts at the caret. SWT's drop effect moves the caret of a StyledText; a
		// PagedText has none, so the caret follows the pointer here.
		if (fControl instanceof PagedText && event.detail != DND.DROP_NONE) {
			PagedText text = (PagedText) fControl;
			text.setCaretOffset(text.getOffsetAtLocation(text.toControl(event.x, event.y)));
		}
	}

	protected void selectDragTransfer(DropTargetEvent event) {
		for (int dataIndex = 0; dataIndex < event.dataTypes.length; dataIndex++) {
			if (isSupportedTransferData(event.dataTypes[dataIndex])) {
				// The first supported type, in the order the drag source offers them, becomes the
				// data type used by canInsert and insert.
				event.currentDataType = event.dataTypes[dataIndex];
				// In dragEnter this runs after selectDragOperation, so the copy or move chosen
				// there stays; only a detail still left at DROP_DEFAULT becomes a move.
				if (event.detail == DND.DROP_DEFAULT) {
					event.detail = DND.DROP_MOVE;
				}
				break;
			}
		}
	}

	protected boolean isSupportedTransferData(TransferData transferData) {
		if (new StyledTextTransfer(fTextEditor.getDocumentFactory()).isSupportedType(transferData)) {
			return true;
		} else if (TextTransfer.getInstance().isSupportedType(transferData)) {
			return true;
		}

		return false;
	}

	@Override
	public void drop(DropTargetEvent event) {
		if (event.detail == DND.DROP_NONE) {
			return;
		}

		TextSelection dragStartSelection = (TextSelection) fControl.getData("DRAG_START_DATA");
		int dropOffset = fTextEditor.getSelection().getCaret();

		// A drop inside its own source range only restores the source selection. For a move, the
		// whole range from start to end counts as inside. For a copy, the start itself does not:
		// with a source of 10..15, a copy dropped at 10 inserts a duplicate before it, while one
		// dropped at 12 does nothing.
		if ((event.detail == DND.DROP_MOVE && dragStartSelection != null && dragStartSelection.getStart() <= dropOffset && dropOffset <= dragStartSelection
				.getEnd()) || (event.detail == DND.DROP_COPY && dragStartSelection != null && dragStartSelection.getStart() < dropOffset && dropOffset <= dragStartSelection
				.getEnd())) {
			fTextEditor.setSelection(dragStartSelection, true);
			return;
		}

		if (!canInsert(event)) {
			return;
		}

		fDocument.startCompoundEdit();
		try {
			if (dragStartSelection != null && event.detail == DND.DROP_MOVE) {
				// The shift is measured from the document length before and after remove, rather
				// than taken from the selection, so it matches what the overridable remove
				// actually deleted. Example: source 10..15 and a drop at 30 give lengthDiff 5, so
				// the drop lands at 25.
				int oldLength = fTextEditor.getDocument().getTextLength();
				remove(dragStartSelection.getStart(), dragStartSelection.getEnd());
				int lengthDiff = oldLength - fTextEditor.getDocument().getTextLength();
				if (dropOffset > dragStartSelection.getStart()) {
					// Adjust drop offset if the start offset was behind the
					// drop offset:
					dropOffset = Math.max(dragStartSelection.getStart(), dropOffset - lengthDiff);
				}
			}

			insert(event, dropOffset);
		} finally {
			// Running in finally closes the compound edit even if insert throws.
			fDocument.endCompoundEdit(fDocument.getI18n().format(Messages.TEXT_EDITOR_PASTE));
		}
	}

	protected void remove(int start, int end) {
		fTextEditor.getDocument().remove(start, end - start);
	}

	protected boolean canInsert(DropTargetEvent event) {
		TransferData transferData = event.currentDataType;
		// The styled transfer is checked first, so when the type matches it, event.data must be a
		// DocumentPart. If the data doesn't fit its type, drop returns before any compound edit
		// starts.
		if (new StyledTextTransfer(fTextEditor.getDocumentFactory()).isSupportedType(transferData)) {
			return event.data instanceof DocumentPart;
		} else if (TextTransfer.getInstance().isSupportedType(transferData)) {
			return event.data instanceof String;
		}

		return false;
	}

	protected void insert(DropTargetEvent event, int offset) {
		TransferData transferData = event.currentDataType;
		if (new StyledTextTransfer(fTextEditor.getDocumentFactory()).isSupportedType(transferData)) {
			DocumentPart part = (DocumentPart) event.data;
			// Collapsing the selection to the offset makes the paste insert there instead of
			// replacing whatever the editor had selected.
			fTextEditor.setSelection(new TextSelection(offset, offset), true);
			fTextEditor.pasteDocumentPart(part);
		} else if (TextTransfer.getInstance().isSupportedType(transferData)) {
			String text = (String) event.data;
			fTextEditor.setSelection(new TextSelection(offset, offset), true);
			fTextEditor.pastePlainText(text);
		}
	}
}
