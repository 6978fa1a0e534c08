/*
 * German counterpart of the English no-plot guidance with the same layout. Multi-plot mode gives
 * only a hint to pick or add a storyline in the toolbar; single-plot mode adds a button that
 * creates the main storyline through createAddPlotAction(true).
 */
package com.obrivik.ui.swt.mainpanels.guidance;

class GuidanceBuilderNoPlotGerman extends GuidanceBuilderNoPlot {

	GuidanceBuilderNoPlotGerman(final GuidancePanel guidancePanel, boolean isSinglePlot){
		super(guidancePanel, isSinglePlot);
	}

	public GuidancePart getFirstPart() {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		if (!fSinglePlot) {
			part.addText("\n\nDie Storytelling-Guidance bezieht sich immer konkret auf eine Storyline. Bitte stellen Sie in der Auswahl der Toolbar eine Storyline ein oder fügen Sie eine neue hinzu.");
		} else {
			part.addText("\n\nEs ist noch keine Haupt-Storyline angelegt. Die Storytelling-Guidance bezieht sich in ObriVik PLUS immer auf die Haupt-Storyline. ");
			part.addButton("Haupt-Storyline anlegen", createAddPlotAction(true));
		}
		return part;
	}

}
