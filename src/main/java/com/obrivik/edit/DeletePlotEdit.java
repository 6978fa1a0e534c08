/*
 * Undoable removal of a plot from its container, performed on construction; the index recorded
 * beforehand lets undo reinsert it at its old position and make it the current plot again.
 */
package com.obrivik.edit;

import com.obrivik.model.Plot;
import com.obrivik.model.ScriptElementList;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;

public class DeletePlotEdit extends ElementManagerEdit<Plot> {
    private int                         fIndex;
    private final PlotSelectionProvider fSelectionProvider;
    private ScriptElementList           fContainer;

    public DeletePlotEdit(Plot plot, PlotSelectionProvider selectionProvider) {
        super(plot.getI18n(), plot, false);

        fSelectionProvider = selectionProvider;

        fContainer = fElement.getContainer();
        fIndex = fContainer.indexOf(fElement);

        redo();
    }

    @Override
    public String getPresentationName() {
        // replace treats both the placeholder and the plot name literally, unlike the replaceAll
        // used by the other edits.
        return fI18n.format(Messages.DELETE_PLOT).replace("%Name%", fElement.getName());
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();

        // Deleting changes no selection; only undo informs the provider.
        fContainer.remove(fElement);
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();

        fContainer.add(fIndex, fElement);
        
        if (fSelectionProvider != null) {
            fSelectionProvider.setCurrentPlot(fElement, 0);
        }
    }
}
