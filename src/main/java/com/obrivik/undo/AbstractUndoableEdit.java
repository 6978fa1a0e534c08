package com.obrivik.undo;

import java.io.Serializable;

import com.obrivik.edit.Messages;
import com.obrivik.i18n.I18n;

/**
 * Default implementation of {@link UndoableEdit}. An edit is created as done
 * (its change has already been applied) and alive. Subclasses call
 * <code>super.undo()</code> / <code>super.redo()</code> first, so that a refused
 * operation throws before the model is touched.
 */
public class AbstractUndoableEdit implements UndoableEdit, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * May be null (for edits that are never shown); only the presentation names use it.
     */
    protected final I18n fI18n;

    private boolean fHasBeenDone = true;

    private boolean fAlive = true;

    public AbstractUndoableEdit(I18n i18n) {
        fI18n = i18n;
    }

    @Override
    public void undo() throws CannotUndoException {
        if (!canUndo()) {
            throw new CannotUndoException();
        }
        fHasBeenDone = false;
    }

    @Override
    public boolean canUndo() {
        return fAlive && fHasBeenDone;
    }

    @Override
    public void redo() throws CannotRedoException {
        if (!canRedo()) {
            throw new CannotRedoException();
        }
        fHasBeenDone = true;
    }

    @Override
    public boolean canRedo() {
        return fAlive && !fHasBeenDone;
    }

    @Override
    public void die() {
        fAlive = false;
    }

    @Override
    public boolean addEdit(UndoableEdit anEdit) {
        return false;
    }

    @Override
    public boolean replaceEdit(UndoableEdit anEdit) {
        return false;
    }

    @Override
    public boolean isSignificant() {
        return true;
    }

    /**
     * Empty here; subclasses name their change.
     */
    @Override
    public String getPresentationName() {
        return "";
    }

    @Override
    public String getUndoPresentationName() {
        return formatName(Messages.EDIT_UNDO, getPresentationName());
    }

    @Override
    public String getRedoPresentationName() {
        return formatName(Messages.EDIT_REDO, getPresentationName());
    }

    /**
     * Puts the edit's name into the "%EditLabel%" place of the undo or redo text.
     */
    String formatName(String pattern, String presentationName) {
        return fI18n.format(pattern).replace("%EditLabel%", presentationName).trim();
    }

    @Override
    public String toString() {
        return super.toString() + " hasBeenDone: " + fHasBeenDone + " alive: " + fAlive;
    }
}
