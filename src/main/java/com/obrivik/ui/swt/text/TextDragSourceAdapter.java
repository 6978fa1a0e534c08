package com.obrivik.ui.swt.text;

import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.itext.rtf.RTFWriter;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Control;

/**
 * Drag source adapter for a text editor: drags the selected text as styled text, RTF and plain
 * text. The selection at drag start is kept in the control's "DRAG_START_DATA", so that
 * {@link TextDropTargetAdapter} sees a drop into the same control as a move.
 */
public class TextDragSourceAdapter extends DragSourceAdapter {

	protected final TextEditor fTextEditor;
	protected TextSelection fSelection;

	public TextDragSourceAdapter(TextEditor textEditor) {
		fTextEditor = textEditor;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		TextSelection selection = fTextEditor.getSelection();
		if (selection == null || selection.isEmpty()) {
			event.doit = false;
			return;
		}
		fSelection = new TextSelection(selection);
		fTextEditor.getControl().setData("DRAG_START_DATA", fSelection);
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		DocumentPart part = fTextEditor.getDocument().getPart(fSelection.getStart(), fSelection.getLength());
		if (new StyledTextTransfer(fTextEditor.getDocumentFactory()).isSupportedType(event.dataType)) {
			event.data = part;
		} else if (RTFTransfer.getInstance().isSupportedType(event.dataType)) {
			event.data = new RTFWriter(fTextEditor.getI18n()).getSelectionAsRtf(part);
		} else if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
			// Without the "embedded object" placeholder characters, as in TextEditor.copy; empty
			// text is no valid plain text data.
			String text = part.getText().replace("\uFFFC", "");
			if (text.length() > 0) {
				event.data = text;
			} else {
				event.doit = false;
			}
		}
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		Control control = fTextEditor.getControl();
		if (control != null && !control.isDisposed()) {
			control.setData("DRAG_START_DATA", null);
		}
		fSelection = null;
	}
}
