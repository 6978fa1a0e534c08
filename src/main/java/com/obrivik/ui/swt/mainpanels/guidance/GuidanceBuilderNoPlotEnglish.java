/*
 * Builds the English no-plot guidance as a single part at index 0. In multi-plot mode it asks the
 * user to pick or create a storyline; in single-plot mode it offers a button whose action creates
 * a storyline and sets it as the main one.
 */
package com.obrivik.ui.swt.mainpanels.guidance;

class GuidanceBuilderNoPlotEnglish extends GuidanceBuilderNoPlot {

	GuidanceBuilderNoPlotEnglish(final GuidancePanel guidancePanel, boolean isSinglePlot){
		super(guidancePanel, isSinglePlot);
	}

	public GuidancePart getFirstPart() {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		if (!fSinglePlot) {
			part.addText("\n\nThe storytelling guidance always refers to a particular storyline. Please select a storyline from the drop-down in the toolbar, or create a new one.");
		} else {
			part.addText("\n\nThere is no main storyline defined. The storytelling guidance always refers to the main storyline in ObriVik PLUS.");
			part.addButton("Create main storyline", createAddPlotAction(true));
		}
		return part;
	}

}
