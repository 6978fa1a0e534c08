package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.SignificantEditDetector;
import com.obrivik.i18n.I18n;
import com.obrivik.model.property.Messages;
import com.obrivik.undo.AbstractUndoableEdit;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;
import com.obrivik.undo.UndoManager;
import com.obrivik.undo.UndoableEdit;

/**
 * Helper class that handles undo/redo for a modified string.
 * <p>
 * The modification process is usually controlled by the actual widget implementation.
 * Subclasses must override setString() and getString() to modify the string edited by the widget.
 * After creating an instance of the modifier you must call startModification() to initiate
 * the modification process (the default implementation reads the initial string from the widget).
 * Then the modified string must be reported by calling stringModified(). The reported string
 * will be recorded in a local edit history.
 * When the edit operation was finished applyModification() must be called.
 * If the edit operation must be cancelled (e.g. because of Cancel operation in dialog) cancelModification()
 * must be called to restore the initial string.
 */
public abstract class StringModifier {
    private I18n fI18n;
    
    /**
     * Rule: fEditHistory is null exactly when no modification is in progress. fInitialString and
     * fCurrentString are then null, or hold values reported before the start.
     */
    private String fInitialString;
    private String fCurrentString;
    protected EditHistory fEditHistory;
    private SignificantEditDetector fSignificantEditDetector;
    
    /**
     * Set whenever the modifier itself writes to the widget (start, cancel, undo, redo). A write
     * that reports back through stringModified is then not recorded as a new user edit.
     */
    private boolean fIgnoreModification= false;
    
    
    /**
     * Create a new StringModifier.
     * @param acc The i18n provider.
     */
    public StringModifier(final I18n acc)
        {
        fI18n= acc;
        }
    
    
    /**
     * Modify the string edited by the widget using this modifier.
     * Don't call this method directly, but use stringModified() to report changes.
     * This method usually has to be implemented by the individual implementation.
     * @param newString The desired new string for the widget.
     */
    protected abstract void setString(String newString);
    
    
    /**
     * Return the current string of the widget.
     * This method usually has to be implemented by the individual implementation.
     * @return The string currently in the widget.
     */
    protected abstract String getString();
    
    
    /**
     * Return a human readable name for the property modifier by this editor.
     * This method usually has to be implemented by the individual implementation.
     * @return The name of the property edited by the editor.
     */
    protected abstract String getPropertyName();
    
    
    
    /**
     * Called when either the undo or redo state of this editor changes.
     * This should be used to update the states of undo and redo actions that
     * used the methods canUndo(), canRedo(), undo() and redo()
     * of this editor.
     */
    protected abstract void notifyEditStateChanged();
    
    
    
    
    /**
     * Start the state of the modification.
     * Only after setting the state a StringModifier can be used.
     * This method reads the initial string
     * from the widget, implementations can override this behaviour
     * by overriding startModification(boolean readInitial).
     */
    public final void startModification()
        {
        startModification(true);
        }
    
    
    /**
     * Start the state of the modification.
     * Only after setting the state a StringModifier can be used.
     * @param readInitial Whether this method should read the initial string from the widget.
     */
    public void startModification(final boolean readInitial)
        {
        // A second start without stopModification() in between fails. Callers must stop before
        // restarting.
        if (fEditHistory != null)
            throw new RuntimeException("startModification() called twice.");
        if (readInitial)
            {
            fInitialString= getString();
            // Write the initial string back with recording suppressed. The echo updates
            // fCurrentString but adds no edit.
            try
                {
                fIgnoreModification= true;
                setString(fInitialString);
                }
            finally
                {
                fIgnoreModification= false;
                }
            }
        // When readInitial is false, fInitialString keeps whatever stringModified reported before
        // the start, or null.
        fCurrentString= fInitialString;
        fEditHistory= new EditHistory(fI18n);
        fSignificantEditDetector= new SignificantEditDetector();
        }
    
    
    /**
     * Stops the modification process.
     */
    public void applyModification()
        {
        stopModification();
        }
    
    
    /**
     * Reset the state of the modification process to the initial string.
     * The undo history will be deleted by this operation
     */
    public void cancelModification()
        {
        try
            {
            fIgnoreModification= true;
            // With no known initial string the widget is left unchanged.
            if (fInitialString != null)
                setString(fInitialString);
            }
        finally
            {
            fIgnoreModification= false;
            }
        // Stopping after the restore discards the whole undo history, so cancelled edits cannot be
        // redone.
        stopModification();
        }
    
    
    /**
     * Return the string as it is currently edited by the widget.
     * @return The modified string.
     */
    public final String getModifiedString()
        {
        return fCurrentString;
        }
    
    
    /**
     * Return whether the modification process was started.
     * @return Whether the modification process is currently ongoing.
     */
    public boolean modificationStarted()
        {
        return fEditHistory != null;
        }
    
    
    /**
     * Return whether the editor has pending edits that can be undone.
     * @return Whether the editor has pending edits that can be undone.
     */
    public boolean canUndo()
        {
        return fEditHistory != null  &&  fEditHistory.canUndo();
        }
    
    
    /**
     * Return whether the editor has undone edits that can be redone.
     * @return Whether the editor has undone edits that can be redone.
     */
    public boolean canRedo()
        {
        return fEditHistory != null  &&  fEditHistory.canRedo();
        }
    
    
    /**
     * Undo the information from the last local update.
     */
    public void undo()
        {
        if (canUndo())
            fEditHistory.undo();
        }


    /**
     * Reverse the information from the last local undo update.
     */
    public void redo()
        {
        if (canRedo())
            fEditHistory.redo();
        }
    
    
    /**
     * Notify the modifier that the string has been modified by the widget.
     * @param newString The new string.
     */
    public void stringModified(final String newString)
        {
        // Before the start, reports only define the initial string and nothing is recorded.
        if (fEditHistory == null)
            {
            fInitialString= newString;
            }
        else if (!fIgnoreModification)
            {
            final UndoableEdit edit= new StringEdit(this, fI18n, fCurrentString, newString, fSignificantEditDetector.isSignificantEdit());
            fEditHistory.addEdit(edit);
            }
        // Updated even while recording is suppressed. The old string of the next edit then always
        // matches the widget contents.
        fCurrentString= newString;
        }
    
    
    /**
     * Call to end the modification process.
     * Should be called to clean up after modification has been finished.
     */
    public void stopModification()
        {
        fInitialString= null;
        fCurrentString= null;
        if (fEditHistory != null)
            {
            // end() and then die(). Dying edits drop their reference to this
            // modifier, so stale edits cannot write into the widget.
            fEditHistory.end();
            fEditHistory.die();
            fEditHistory= null;
            }
        fSignificantEditDetector= null;
        }
    
    
    
    
    /**
     * The UndoManager fEditHistory keeps the edit history of the StringModifier.
     */
    protected class EditHistory extends UndoManager {
        private static final long serialVersionUID = 1L;

        public EditHistory(final I18n acc)
            {
            super(acc);
            }
        
        @Override
        public boolean addEdit(final UndoableEdit edit)
            {
            // Listeners are told only about edits the history actually accepted.
            if (super.addEdit(edit))
                {
                notifyEditStateChanged();
                return true;
                }
            else
                return false;
            }


        @Override
        public synchronized void undo() throws CannotRedoException
            {
            super.undo();
            notifyEditStateChanged();
            }


        @Override
        public synchronized void redo() throws CannotRedoException
            {
            super.redo();
            notifyEditStateChanged();
            }
        }
    

    /**
     * StringEdit is a class that can record and re-set all edits of a StringModifier.
     * To undo or redo an edit the modifier inside the edit will be called.
     */
    private static class StringEdit extends AbstractUndoableEdit {
        private static final long serialVersionUID = 1L;

        private StringModifier fEditor;
        private String fOldString;
        private String fNewString;
        private boolean fIsSignificant;


        public StringEdit(final StringModifier editor, final I18n i18n, final String oldString, final String newString, final boolean isSignificant)
            {
            super(i18n);
            fEditor= editor;
            fOldString= oldString;
            fNewString= newString;
            fIsSignificant= isSignificant;
            }
        
        
        @Override
        public void die()
            {
            super.die();
            fEditor= null;
            }
        
        
        @Override
        public void undo() throws CannotUndoException
            {
            super.undo();
            setEditorStringNoUndo(fOldString);
            }
        
        
        @Override
        public void redo() throws CannotRedoException
            {
            super.redo();
            setEditorStringNoUndo(fNewString);
            }
        
        
        @Override
        public boolean isSignificant()
            {
            return fIsSignificant;
            }
        
        
        @Override
        public boolean addEdit(final UndoableEdit edit)
            {
            // Merge rule: the last edit absorbs a following non-significant edit from the same
            // modifier and then counts as significant. For example, "" to "a" followed by a
            // non-significant "a" to "ab" becomes one edit "" to "ab", and a single undo restores
            // "".
            if (edit.isSignificant())
                return false;
            if (edit instanceof StringEdit)
                {
                final StringEdit other= (StringEdit)edit;
                // Edits from different modifiers are never merged, because undoing one would write
                // into the wrong widget.
                if (other.fEditor != fEditor)
                    return false;
                else
                    {
                    fNewString= other.fNewString;
                    fIsSignificant= true;
                    return true;
                    }
                }
            else
                return false;
            }
        
        
        @Override
        public String getPresentationName()
            {
            // After die() the editor reference is gone, so the generic name is used instead of the
            // property name.
            if (fEditor == null)
                return super.getPresentationName();
            else
                return fI18n.format(Messages.PROPERTIES_EDIT_NAME).replace("%PropertyName%", fEditor.getPropertyName());
            }
        
        
        /**
         * Set the provided String for the widget without adding the new state
         * to the undo manager.  Used for undo/redo implementation.
         * @param value The string that should be set.
         */
        private void setEditorStringNoUndo(final String value)
            {
            // Recording is suppressed while writing, so undo and redo do not add edits of their
            // own. The finally block clears the flag even if setString throws.
            try
                {
                fEditor.fIgnoreModification= true;
                fEditor.setString(value);
                }
            finally
                {
                fEditor.fIgnoreModification= false;
                }
            }
        }


}
