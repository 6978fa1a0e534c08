/*
 * Builds a push-button action that locks numbering for a single element, or for the whole document
 * when no element is given, and hands the result over as an undoable edit. The button text comes
 * from the menu message keys. The edit's label comes from the matching action keys. Both labels
 * are picked by the same rules: first whether an element is set, then which of the document's
 * levels are active. The text is fixed when the action is built, so updateText must be called
 * after the level settings change.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.LockNumberingEdit;
import com.obrivik.edit.Messages;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.undo.UndoableEditEvent;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Shared implementation of the lock numbering action.
 * The visible label of the action changes depending on
 * the element or setting.
 * 
 */
public class LockNumberingAction extends Action {

    final ScriptDocument fDocument;
    final ScriptElement fElement;
    
    public LockNumberingAction(ScriptDocument document) {
        this(document, null);
    }
    
    public LockNumberingAction(ScriptDocument document, ScriptElement element) {
        // The label is computed before the fields are assigned, so the static helper works from
        // the constructor parameters.
        super(getLockAllElementsString(document, element), IAction.AS_PUSH_BUTTON);
        fDocument = document;
        fElement = element;
    }
    
    @Override
    public void run() {
        
        // The label is recomputed here, so the edit reflects the level settings at run time.
        String label = getLockAllElementsStringAction(fDocument, fElement);
        
        LockNumberingEdit edit;
        
        // A null element selects the document-wide edit.
        if (fElement != null) {
            edit = new LockNumberingEdit(fDocument, fElement, label);
        } else {
            edit = new LockNumberingEdit(fDocument, label);
        }
        
        fDocument.undoableEditHappened(new UndoableEditEvent(this, edit));
    }

    public void updateText() {
        setText(getLockAllElementsString(fDocument, fElement));
    }
    
    private static String getLockAllElementsString(ScriptDocument document, ScriptElement element) {

        I18n i18n = document.getI18n();
      
        if (element != null) {
            return i18n.format(Messages.ACTION_LOCK_NUMBERING);
        }
        
        // With steps on, scenes off and frames on, this gives ALL. With only steps on, it gives
        // ALL_STEPS. With steps off, it falls through to ALL_SCENES even if frames are on.
        if (document.isLevelStepsActivated() && 
                (document.isLevelScenesActivated() || document.isLevelFramesActivated())) {
            return i18n.format(Messages.MENU_LOCK_NUMBERING_ALL);
        }
        
        if (document.isLevelStepsActivated()) {
            return i18n.format(Messages.MENU_LOCK_NUMBERING_ALL_STEPS);
        }
        
        return i18n.format(Messages.MENU_LOCK_NUMBERING_ALL_SCENES);
    }
    
    public static String getLockAllElementsStringAction(ScriptDocument document, ScriptElement element) {

        I18n i18n = document.getI18n();
      
        if (element != null) {
            return i18n.format(Messages.ACTION_LOCK_NUMBERING);
        }
        
        if (document.isLevelStepsActivated() && 
                (document.isLevelScenesActivated() || document.isLevelFramesActivated())) {
            return i18n.format(Messages.ACTION_LOCK_NUMBERING_ALL);
        }
        
        if (document.isLevelStepsActivated()) {
            return i18n.format(Messages.ACTION_LOCK_NUMBERING_ALL_STEPS);
        }
        
        return i18n.format(Messages.ACTION_LOCK_NUMBERING_ALL_SCENES);
    }
}
