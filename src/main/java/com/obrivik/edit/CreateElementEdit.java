/*
 * Undoable insertion of a script element into a list at a given position, performed on
 * construction. The selection from before creation is kept so undo can restore it; without one,
 * undo falls back to a sibling or the parent.
 */
package com.obrivik.edit;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;

public class CreateElementEdit extends ElementManagerEdit<ScriptElement> {
    private int                                   fIndex;
    private final ScriptElementSelectionProvider  fSelectionProvider;
    private final ScriptElement                   fPreviousSelection;
    private ScriptElementList                     fContainer;
    private int                                   fExtraSelectionFlags;

    public CreateElementEdit(ScriptElement element, ScriptElementList container,
            ScriptElementSelectionProvider provider, int selectionFlags) {
        // Inserting at the current size appends the element, e.g. index 3 in a three-element list.
        this(element, container, container.size(), provider, selectionFlags);
    }

    public CreateElementEdit(ScriptElement element, ScriptElementList container, int index,
            ScriptElementSelectionProvider provider, int selectionFlags) {
        super(element.getI18n(), element, true);

        fSelectionProvider = provider;
        if (fSelectionProvider != null) {
            // Captured before create runs, because create moves the selection to the new element.
            fPreviousSelection = fSelectionProvider.getSelectedElement();
        } else {
            fPreviousSelection = null;
        }

        fContainer = container;
        fIndex = index;
        fExtraSelectionFlags = selectionFlags;

        create(true);
    }

    @Override
    public String getPresentationName() {
        return fI18n.format(Messages.CREATE_ELEMENT).replaceAll("%ElementName%",
                fElement.getTypeLabel());
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();

        create(false);
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();

        // Siblings and parent are read before removal, while the element still sits in the list.
        ScriptElement selectionElement = fPreviousSelection;
        ScriptElement prevVisSibling = fElement.getPreviousSibling();
        ScriptElement nextVisSibling = fElement.getNextSibling();
        ScriptElement parent = fElement.getParent();
        if (parent instanceof ScriptDocument) {
            // A top-level element has no selectable parent, so the last fallback passes null to
            // the provider.
            parent = null;
        }

        fContainer.remove(fElement);

        if (fSelectionProvider != null) {
            // Order of choice: earlier selection, next sibling, previous sibling, then parent.
            if (selectionElement != null) {
                fSelectionProvider.selectElement(selectionElement, 0);
            } else if (nextVisSibling != null) {
                fSelectionProvider.selectElement(nextVisSibling, 0);
            } else if (prevVisSibling != null) {
                fSelectionProvider.selectElement(prevVisSibling, 0);
            } else {
                fSelectionProvider.selectElement(parent, 0);
            }
        }
    }

    private void create(boolean selectElement) {
        fContainer.add(fIndex, fElement);

        if (fSelectionProvider != null) {
            if (selectElement) {
                // Only the first insertion carries the new-element flag plus the caller's extra
                // flags; redo selects with 0.
                fSelectionProvider.selectElement(fElement, ScriptElementSelectionListener.kNewElement | fExtraSelectionFlags);
            } else {
                fSelectionProvider.selectElement(fElement, 0);
            }
        }
    }
}
