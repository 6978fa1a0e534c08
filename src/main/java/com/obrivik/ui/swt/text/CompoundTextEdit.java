/*
 * Groups edits under a name and brackets each undo and redo of the group with started and finished
 * undo-progress events on the document. Both numeric event arguments are 0, and the boolean tells
 * undo (true) from redo (false).
 */
package com.obrivik.ui.swt.text;

import com.obrivik.i18n.I18n;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextUndoProgressEvent;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;
import com.obrivik.util.NamedCompoundEdit;

/**
 * Undo progress informer CompoundEdit for the text document.
 * 
 */
public class CompoundTextEdit extends NamedCompoundEdit {

	private static final long serialVersionUID= 1L;

	private final Document fDocument;

	public CompoundTextEdit(I18n aI18n, String aId, Document aDocument) {
		super(aI18n, aId);
		fDocument= aDocument;
	}

	@Override
	public void redo() throws CannotRedoException {
		// The check comes before the started event, so a refused redo throws without leaving
		// listeners a started event with no finished one.
		if (!canRedo())
			throw new CannotRedoException();

		TextUndoProgressEvent event= new TextUndoProgressEvent(fDocument, false, 0, 0);
		fDocument.fireUndoProgressEventStarted(event);
		try {
			super.redo();
		} finally {
			fDocument.fireUndoProgressEventFinished(event);
		}
	}

	@Override
	public void undo() throws CannotUndoException {
		if (!canUndo())
			throw new CannotUndoException();

		TextUndoProgressEvent event= new TextUndoProgressEvent(fDocument, true, 0, 0);
		fDocument.fireUndoProgressEventStarted(event);
		try {
			super.undo();
		} finally {
			fDocument.fireUndoProgressEventFinished(event);
		}
	}

}
