package com.obrivik.undo;

/**
 * A change that can be taken back and made again. Edits are collected by an
 * {@link UndoManager}; {@link #addEdit} and {@link #replaceEdit} let an edit
 * merge with the edit recorded before it.
 */
public interface UndoableEdit
{
    /**
     * Takes the change back.
     *
     * @throws CannotUndoException if {@link #canUndo()} is false
     */
    public void undo() throws CannotUndoException;

    public boolean canUndo();

    /**
     * Makes the change again after an undo.
     *
     * @throws CannotRedoException if {@link #canRedo()} is false
     */
    public void redo() throws CannotRedoException;

    public boolean canRedo();

    /**
     * The edit is dropped from the history; afterwards it can be neither undone nor redone.
     */
    public void die();

    /**
     * Asks this edit to absorb the given, later edit.
     *
     * @return true if this edit now stands for both
     */
    public boolean addEdit(UndoableEdit anEdit);

    /**
     * Asks this edit to take the place of the given, earlier edit.
     *
     * @return true if the earlier edit is to be removed from the history
     */
    public boolean replaceEdit(UndoableEdit anEdit);

    /**
     * An insignificant edit is undone and redone together with the significant edit next to it.
     */
    public boolean isSignificant();

    public String getPresentationName();

    public String getUndoPresentationName();

    public String getRedoPresentationName();
}
