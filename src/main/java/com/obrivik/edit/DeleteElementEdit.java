/*
 * Undoable removal of a script element from its container, performed on construction. Container
 * and index are recorded first so undo can reinsert at the same spot, and after removal the
 * selection moves to a visible sibling or the parent.
 */
package com.obrivik.edit;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;

public class DeleteElementEdit extends ElementManagerEdit<ScriptElement> {
    private int                                  fIndex;
    private final ScriptElementSelectionProvider fSelectionProvider;
    private ScriptElementList                    fContainer;

    public DeleteElementEdit(ScriptElement element,
            ScriptElementSelectionProvider selectionProvider) {
        super(element.getI18n(), element, false);

        fSelectionProvider = selectionProvider;

        fContainer = fElement.getContainer();
        // Read before redo removes the element, so undo reinserts it at the position it held, e.g.
        // index 2 again.
        fIndex = fContainer.indexOf(fElement);

        redo();
    }

    @Override
    public String getPresentationName() {
        return fI18n.format(Messages.DELETE_ELEMENT).replaceAll("%ElementName%",
                fElement.getTypeLabel());
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();

        ScriptElement prevVisSibling = fElement.getPreviousVisibleSibling();
        ScriptElement nextVisSibling = fElement.getNextVisibleSibling();
        ScriptElement parent = fElement.getParent();
        // Document and station parents count as no parent, so with no visible sibling the provider
        // is given null.
        if ((parent instanceof ScriptDocument) || (parent instanceof Station)) {
            parent = null;
        }

        fContainer.remove(fElement);

        if (fSelectionProvider != null) {
            // Next visible sibling first, then previous, then the parent.
            if (nextVisSibling != null) {
                fSelectionProvider.selectElement(nextVisSibling, 0);
            } else if (prevVisSibling != null) {
                fSelectionProvider.selectElement(prevVisSibling, 0);
            } else {
                fSelectionProvider.selectElement(parent, 0);
            }
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();

        fContainer.add(fIndex, fElement);

        if (fSelectionProvider != null) {
            fSelectionProvider.selectElement(fElement, 0);
        }
    }
}
