/*
 * Builds new plots for a script document and registers each one as an undoable creation appended
 * to the document's plot list, optionally selecting it afterwards. createPlot derives an index
 * from the plots whose ARCHIVE flag is not set, and uses that index to pick the default name and
 * color. It also writes the initial turning-point values without undo records. run creates a plot
 * and adds it right away. editAndAddPlot instead opens CurrentPlotEditor inside a compound edit
 * and hands it a callback that performs the add.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.CreateElementEdit;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.ColorProperty;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.undo.UndoableEditEvent;

import org.eclipse.swt.widgets.Shell;

public class AddPlotAction extends IconAction
{
    /**
     * Document that receives new plots; also compared against the provider's current plot in
     * shouldSelectAddedPlot.
     */
    protected final ScriptDocument fDocument;
    protected final PlotSelectionProvider fPlotProvider;


    public AddPlotAction(ScriptDocument doc, PlotSelectionProvider plotProvider)
    {
        this(doc, plotProvider, doc.getI18n().format(Messages.ADD_PLOT_ACTION_LABEL), "plot add");
    }

    protected AddPlotAction(ScriptDocument doc, PlotSelectionProvider plotProvider, String actionLabel, String id)
    {
        super(actionLabel, id);

        fDocument = doc;
        fPlotProvider = plotProvider;
    }

    @Override
    public void run()
    {
        Plot plot = createPlot(fDocument);
        addPlot(plot);
    }

    public static final Plot createPlot(ScriptDocument document)
    {
        ScriptElementList plotList = document.getPlots();

        // Example: 5 plots, 2 of them with ARCHIVE set, give index 3; this index picks both the
        // default name and the color.
        int plotIndex = plotList.size();

        // plots flagged by property 157 don't count for the index
        for (ScriptElement el : plotList)
            if (el.getValue(PropertyIDs.ARCHIVE, false))
                plotIndex--;

        Plot plot = ScriptElementFactory.createPlot(null, document, true);

        plot.setName(CurrentPlotEditor.validPlotName(null, plotIndex,
                plot.getI18n()));

        // set a neat color
        ColorProperty colorProp = (ColorProperty) plot.findProperty(
                ScriptElementFactory.kPlotColorPropertyInfo.getID());
        // Set without undo records while the plot is not yet part of the document.
        colorProp.setValueNoUndo(null, IconFactory.getColorFromSetOrRandom(
                IconFactory.sPredefinedPlotColors, plotIndex));

        // Initial turning-point values, also written without undo records.
        plot.setValueNoUndo(null, PropertyIDs.MID_POINT_DIRECTION, -1);
        plot.setValueNoUndo(null, PropertyIDs.KLIMAX_DIRECTION, 3);

        return plot;
    }

    protected void addPlot(Plot plot)
    {
        // Passing null as the provider makes the static addPlot skip selection.
        if (shouldSelectAddedPlot())
            addPlot(this, plot, fDocument, fPlotProvider);
        else addPlot(this, plot, fDocument, null);
    }

    public static void editAndAddPlot(final Object initiator,
            final ScriptDocument document, final Shell shell,
            final PlotSelectionProvider plotSelectionProvider)
    {
        editAndAddPlot(initiator, document, shell, false, plotSelectionProvider);
    }

    public static void editAndAddPlot(final Object initiator,
            final ScriptDocument document, final Shell shell, boolean createNewPlotLabel,
            final PlotSelectionProvider plotSelectionProvider)
    {
        // Brackets the creation and editing in one compound edit; the finally block closes it even
        // if createPlot or editPlot throws.
        document.startCompoundEdit();
        try
        {
            final Plot plot = createPlot(document);

            // The plot is added only through the Runnable passed here, which calls the static
            // addPlot.
            CurrentPlotEditor.editPlot(initiator, plot, document, shell, createNewPlotLabel,
                    true, new Runnable(){
                        public void run()
                        {
                            addPlot(initiator, plot, document, plotSelectionProvider);
                        }
                    });
        }
        finally { document.endCompoundEdit(); }
    }

    /**
     * Sets the turning point values of the plot to -1
     * (for novels also the additional ones).
     */
    public static void initTurningPoints(Object initiator, Plot plot,
            DocumentType docType, boolean asSuggestedOptional)
    {
        // When asSuggestedOptional is false, nothing is changed.
        if (asSuggestedOptional)
        {
            plot.setValue(initiator, PropertyIDs.MID_POINT_DIRECTION, -1);
            plot.setValue(initiator, PropertyIDs.KLIMAX_DIRECTION, -1);

            // Only novels also reset the two pinch-point values.
            if (docType == DocumentType.NOVEL)
            {
                plot.setValue(initiator, PropertyIDs.PINCH_POINT_ONE_DIRECTION, -1);
                plot.setValue(initiator, PropertyIDs.PINCH_POINT_TWO_DIRECTION, -1);
            }
        }
    }

    public static void addPlot(Object initiator, Plot plot, ScriptDocument document,
            PlotSelectionProvider plotSelectionProvider)
    {
        ScriptElementList plotList = document.getPlots();

        // Reports the creation as an undoable edit attributed to initiator, at index
        // plotList.size(), the append position of the list.
        document.notifyUndoableEditHappened(plot,
                new UndoableEditEvent(initiator, new CreateElementEdit(
                        plot, plotList, plotList.size(), null, 0)));

        // select new plot if set up to do so
        if (plotSelectionProvider != null)
            plotSelectionProvider.setCurrentPlot(plot, 0);
    }

    protected boolean shouldSelectAddedPlot()
    {
        // True only when a provider exists and its current plot is not the document object itself.
        return (fPlotProvider != null
                && fPlotProvider.getCurrentPlot() != fDocument);
    }
}
