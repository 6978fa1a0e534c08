package com.obrivik.edit;

import com.obrivik.i18n.I18n;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;
import com.obrivik.undo.UndoableEdit;

/**
 * Implements
 * {@link com.obrivik.undo.UndoableEdit com.obrivik.undo.UndoableEdit}
 * default behavior.
 * Handles undo/redo logic (via a simple {@link #fDone boolean}) and removes the
 * need for implementing rarely needed methods ({@link #addEdit addEdit},
 * {@link #die die}, ...).
 */
public abstract class AbstractUndoableEdit implements UndoableEdit {
	
	protected final I18n fI18n;
	
	/**
	 * Undo/redo logic: Used in {@link #undo() undo()},
	 * {@link #redo() redo()}, {@link #canUndo() canUndo()} and
	 * {@link #canRedo() canRedo()}.
	 */
	protected boolean fDone;
	
	/**
	 * Initializes with {@link #fDone fDone} set to <code>false</code>.
	 */
	protected AbstractUndoableEdit(final I18n i18n) {
		this(i18n, false);
	}
	
	/**
	 * @param i18n the i18n service responsible for this document
	 * @param done initial status of done flag
	 */
	protected AbstractUndoableEdit(final I18n i18n, final boolean done) {
		fI18n = i18n;
		fDone = done;
	}
	
	/**
	 * Returning false keeps every edit a separate history entry; subclasses override this to merge
	 * later edits into themselves.
	 */
	public boolean addEdit(final UndoableEdit anEdit) {
		return false;
	}

	public boolean replaceEdit(final UndoableEdit anEdit) {
		return false;
	}

	public boolean canRedo() {
		// Exactly one of canUndo and canRedo holds at any time, so an edit created with done false
		// can only be redone first.
		return !fDone;
	}

	public boolean canUndo() {
		return fDone;
	}
	
	public void die() {
		// nothing to do
	}
	
	public abstract String getPresentationName();

	public String getRedoPresentationName() {
		return fI18n.format(Messages.EDIT_REDO)
				.replace("%EditLabel%", getPresentationName());
	}

	public String getUndoPresentationName() {
		return fI18n.format(Messages.EDIT_UNDO)
				.replace("%EditLabel%", getPresentationName());
	}
	
	public boolean isSignificant() {
		return true;
	}
	
	public void redo() throws CannotRedoException {
		if (canRedo()) {
			// Only the flag changes here; subclasses call super first, so a refused undo or redo
			// throws before they touch the model.
			fDone = true;
		} else {
			throw new CannotRedoException();
		}
	}

	public void undo() throws CannotUndoException {
		if (canUndo()) {
			fDone = false;
		} else {
			throw new CannotUndoException();
		}
	}
}
