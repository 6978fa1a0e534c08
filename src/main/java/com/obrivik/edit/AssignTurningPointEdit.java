/*
 * Undoable assignment of a script element to a turning point, applied on construction. One toggle
 * serves both directions: it installs the stored element, then keeps the one it replaced for the
 * next call.
 */
package com.obrivik.edit;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.TurningPoint;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;

public class AssignTurningPointEdit extends ElementManagerEdit<TurningPoint> {
    private ScriptElement                        fAssignedElement;
    private final ScriptElementSelectionProvider fSelectionProvider;

    public AssignTurningPointEdit(TurningPoint turningPoint, ScriptElement element,
            ScriptElementSelectionProvider selectionProvider) {
        super(turningPoint.getI18n(), turningPoint, false);

        fSelectionProvider = selectionProvider;
        fAssignedElement = element;

        // The assignment is applied here, so a newly built edit already reflects the changed
        // turning point.
        redo();
    }

    @Override
    public String getPresentationName() {
        return fI18n.format(Messages.EDIT_ASSIGN_TURNING_POINT).replaceAll("%ElementName%",
                fElement.getName());
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();

        toggleAssignedElement();
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();

        toggleAssignedElement();
    }

    private void toggleAssignedElement() {
        ScriptElement oldElement = fElement.getAssignedElement();

        fElement.assignElementNoUndo(fAssignedElement);
        selectElement();

        // Example: turning point assigned A, edit built with B; redo assigns B and stores A, undo
        // assigns A and stores B, so repeated undo and redo keep alternating.
        fAssignedElement = oldElement;
    }

    private void selectElement() {
        if (fSelectionProvider != null) {
            fSelectionProvider.selectElement(fElement, 0);
        }
    }
}
