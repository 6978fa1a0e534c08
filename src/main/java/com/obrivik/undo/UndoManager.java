package com.obrivik.undo;

import com.obrivik.edit.Messages;
import com.obrivik.i18n.I18n;

/**
 * Edit history. While it has not been ended, it keeps a position between the edits
 * that can be undone and those that can be redone: {@link #undo()} goes back to (and
 * including) the last significant edit before the position, {@link #redo()} forward
 * to the next significant one. Adding an edit drops everything that could be redone.
 * After {@link #end()} it behaves like an ended {@link CompoundEdit}.
 */
public class UndoManager extends CompoundEdit implements UndoableEditListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Index in fEdits at which the next edit will be added; the edits before it can be undone.
     */
    private int fIndexOfNextAdd = 0;

    private int fLimit = 100;

    public UndoManager(I18n i18n) {
        super(i18n);
    }

    public synchronized int getLimit() {
        return fLimit;
    }

    /**
     * Sets the largest number of edits kept; a negative limit keeps all.
     */
    public synchronized void setLimit(int limit) {
        fLimit = limit;
        trimForLimit();
    }

    /**
     * Kills and removes every edit.
     */
    public synchronized void discardAllEdits() {
        for (UndoableEdit edit : fEdits) {
            edit.die();
        }
        fEdits.clear();
        fIndexOfNextAdd = 0;
    }

    /**
     * Drops edits beyond the limit, keeping those nearest to the current position.
     */
    protected void trimForLimit() {
        if (fLimit < 0) {
            return;
        }
        int size = fEdits.size();
        if (size <= fLimit) {
            return;
        }
        int halfLimit = fLimit / 2;
        int keepFrom = fIndexOfNextAdd - 1 - halfLimit;
        int keepTo = fIndexOfNextAdd - 1 + halfLimit;
        if (keepTo - keepFrom + 1 > fLimit) {
            keepFrom++;
        }
        if (keepFrom < 0) {
            keepTo -= keepFrom;
            keepFrom = 0;
        }
        if (keepTo >= size) {
            int delta = size - keepTo - 1;
            keepTo += delta;
            keepFrom += delta;
        }
        trimEdits(keepTo + 1, size - 1);
        trimEdits(0, keepFrom - 1);
    }

    /**
     * Kills and removes the edits from index from to index to, both included.
     */
    protected void trimEdits(int from, int to) {
        if (from > to) {
            return;
        }
        for (int i = to; i >= from; i--) {
            fEdits.get(i).die();
            fEdits.remove(i);
        }
        if (fIndexOfNextAdd > to) {
            fIndexOfNextAdd -= to - from + 1;
        } else if (fIndexOfNextAdd >= from) {
            fIndexOfNextAdd = from;
        }
    }

    /**
     * @return the significant edit the next {@link #undo()} goes back to, or null
     */
    protected UndoableEdit editToBeUndone() {
        for (int i = fIndexOfNextAdd - 1; i >= 0; i--) {
            UndoableEdit edit = fEdits.get(i);
            if (edit.isSignificant()) {
                return edit;
            }
        }
        return null;
    }

    /**
     * @return the significant edit the next {@link #redo()} goes forward to, or null
     */
    protected UndoableEdit editToBeRedone() {
        for (int i = fIndexOfNextAdd; i < fEdits.size(); i++) {
            UndoableEdit edit = fEdits.get(i);
            if (edit.isSignificant()) {
                return edit;
            }
        }
        return null;
    }

    protected void undoTo(UndoableEdit edit) throws CannotUndoException {
        boolean done = false;
        while (!done) {
            UndoableEdit next = fEdits.get(--fIndexOfNextAdd);
            next.undo();
            done = next == edit;
        }
    }

    protected void redoTo(UndoableEdit edit) throws CannotRedoException {
        boolean done = false;
        while (!done) {
            UndoableEdit next = fEdits.get(fIndexOfNextAdd++);
            next.redo();
            done = next == edit;
        }
    }

    @Override
    public synchronized boolean canUndo() {
        if (isInProgress()) {
            UndoableEdit edit = editToBeUndone();
            return edit != null && edit.canUndo();
        }
        return super.canUndo();
    }

    @Override
    public synchronized void undo() throws CannotUndoException {
        if (isInProgress()) {
            UndoableEdit edit = editToBeUndone();
            if (edit == null) {
                throw new CannotUndoException();
            }
            undoTo(edit);
        } else {
            super.undo();
        }
    }

    @Override
    public synchronized boolean canRedo() {
        if (isInProgress()) {
            UndoableEdit edit = editToBeRedone();
            return edit != null && edit.canRedo();
        }
        return super.canRedo();
    }

    @Override
    public synchronized void redo() throws CannotRedoException {
        if (isInProgress()) {
            UndoableEdit edit = editToBeRedone();
            if (edit == null) {
                throw new CannotRedoException();
            }
            redoTo(edit);
        } else {
            super.redo();
        }
    }

    /**
     * Drops the edits that could be redone, then adds the edit (it may merge with the last one).
     *
     * @return true while the manager is in progress
     */
    @Override
    public synchronized boolean addEdit(UndoableEdit anEdit) {
        trimEdits(fIndexOfNextAdd, fEdits.size() - 1);
        boolean added = super.addEdit(anEdit);
        if (isInProgress()) {
            added = true;
        }
        fIndexOfNextAdd = fEdits.size();
        trimForLimit();
        return added;
    }

    /**
     * Ends the history; the edits that could still be redone are dropped.
     */
    @Override
    public synchronized void end() {
        super.end();
        trimEdits(fIndexOfNextAdd, fEdits.size() - 1);
    }

    @Override
    public synchronized String getUndoPresentationName() {
        if (isInProgress()) {
            if (canUndo()) {
                return editToBeUndone().getUndoPresentationName();
            }
            return formatName(Messages.EDIT_UNDO, "");
        }
        return super.getUndoPresentationName();
    }

    @Override
    public synchronized String getRedoPresentationName() {
        if (isInProgress()) {
            if (canRedo()) {
                return editToBeRedone().getRedoPresentationName();
            }
            return formatName(Messages.EDIT_REDO, "");
        }
        return super.getRedoPresentationName();
    }

    @Override
    public void undoableEditHappened(UndoableEditEvent e) {
        addEdit(e.getEdit());
    }
}
