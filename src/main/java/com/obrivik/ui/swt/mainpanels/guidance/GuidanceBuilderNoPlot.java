/*
 * Base for the guidance shown when there is no plot to guide. It keeps the panel and whether the
 * document runs in single-plot mode, and builds the action that adds a plot and can make it the
 * main one.
 */
package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.model.Plot;
import com.obrivik.ui.swt.mainpanels.util.AddPlotAction;
import com.obrivik.ui.swt.mainpanels.util.CurrentPlotEditor;

import org.eclipse.jface.action.Action;

abstract class GuidanceBuilderNoPlot implements GuidanceBuilder {

	protected final GuidancePanel fGuidancePanel;
	protected final boolean fSinglePlot;

	GuidanceBuilderNoPlot(GuidancePanel guidancePanel, boolean isSinglePlot) {
		fGuidancePanel = guidancePanel;
		fSinglePlot = isSinglePlot;
	}

	/**
	 * With forceMainPlot set, no local plot provider is passed, and once the editor's callback
	 * runs the new plot is added and set as the main plot.
	 */
	protected final Action createAddPlotAction(final boolean forceMainPlot) {
		return new AddPlotAction(fGuidancePanel.fDocument,
				forceMainPlot ? null : fGuidancePanel.fLocalPlotProvider) {
			public void run() {
				fDocument.startCompoundEdit();
				// Creation and editing share one compound edit; the finally block ends it even if
				// either step throws.
				try {
					final Plot plot = createPlot(fDocument);

					CurrentPlotEditor.editPlot(this, plot, fDocument,
							fGuidancePanel.getShell(), forceMainPlot, true,
							new Runnable() {
								// Inside this Runnable, this refers to the Runnable itself, which
								// is passed as the source to addPlot and setMainPlot.
								public void run() {
									addPlot(this, plot, fDocument,
											fPlotProvider);
									if (forceMainPlot) {
										fDocument.setMainPlot(this, plot);
									}
								}
							});
				} finally {
					fDocument.endCompoundEdit();
				}
			}

			protected boolean shouldSelectAddedPlot() {
				return true;
			}
		};
	}

}
