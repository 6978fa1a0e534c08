package com.obrivik.undo;

import java.util.ArrayList;
import java.util.List;

import com.obrivik.i18n.I18n;

/**
 * Collects several edits into one. While it is in progress, edits are added to it;
 * after {@link #end()} it can be undone (its edits in reverse order) and redone
 * (in order). An ended compound edit without any edit can still be undone.
 */
public class CompoundEdit extends AbstractUndoableEdit
{
    private static final long serialVersionUID = 1L;

    /**
     * The collected edits, oldest first.
     */
    protected final List<UndoableEdit> fEdits = new ArrayList<UndoableEdit>();

    private boolean fInProgress = true;

    public CompoundEdit(I18n i18n) {
        super(i18n);
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        for (int i = fEdits.size() - 1; i >= 0; i--) {
            fEdits.get(i).undo();
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        for (UndoableEdit edit : fEdits) {
            edit.redo();
        }
    }

    protected UndoableEdit lastEdit() {
        return fEdits.isEmpty() ? null : fEdits.get(fEdits.size() - 1);
    }

    /**
     * Kills the collected edits, the latest first.
     */
    @Override
    public void die() {
        for (int i = fEdits.size() - 1; i >= 0; i--) {
            fEdits.get(i).die();
        }
        super.die();
    }

    /**
     * While in progress, the edit is merged into the last one, takes the last one's place or
     * is appended.
     *
     * @return false once the compound edit has ended
     */
    @Override
    public boolean addEdit(UndoableEdit anEdit) {
        if (!fInProgress) {
            return false;
        }
        UndoableEdit last = lastEdit();
        if (last == null) {
            fEdits.add(anEdit);
        } else if (!last.addEdit(anEdit)) {
            if (anEdit.replaceEdit(last)) {
                fEdits.remove(fEdits.size() - 1);
            }
            fEdits.add(anEdit);
        }
        return true;
    }

    /**
     * Ends the collection; from now on the edit can be undone and redone.
     */
    public void end() {
        fInProgress = false;
    }

    public boolean isInProgress() {
        return fInProgress;
    }

    @Override
    public boolean canUndo() {
        return !fInProgress && super.canUndo();
    }

    @Override
    public boolean canRedo() {
        return !fInProgress && super.canRedo();
    }

    @Override
    public boolean isSignificant() {
        for (UndoableEdit edit : fEdits) {
            if (edit.isSignificant()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getPresentationName() {
        UndoableEdit last = lastEdit();
        return last != null ? last.getPresentationName() : super.getPresentationName();
    }

    @Override
    public String getUndoPresentationName() {
        UndoableEdit last = lastEdit();
        return last != null ? last.getUndoPresentationName() : super.getUndoPresentationName();
    }

    @Override
    public String getRedoPresentationName() {
        UndoableEdit last = lastEdit();
        return last != null ? last.getRedoPresentationName() : super.getRedoPresentationName();
    }

    /**
     * Removes and returns the only edit this compound edit holds.
     *
     * @return the edit, or null (and nothing is removed) unless exactly one edit was collected
     */
    public UndoableEdit detachOnlyEdit() {
        if (fEdits.size() != 1) {
            return null;
        }
        return fEdits.remove(0);
    }
}
