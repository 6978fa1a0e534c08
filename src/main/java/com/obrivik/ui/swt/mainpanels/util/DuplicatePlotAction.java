/*
 * Duplicates the current plot under a new name built from a message template. It creates the new
 * plot inside a compound edit, then runs a runnable that copies the plot's properties, adds the
 * new plot and gives it a manual reference on every element that manually referenced the original.
 * Because showPlotDialog returns true, the runnable is handed to CurrentPlotEditor.editPlot
 * instead of being run directly. The new plot itself comes from createPlot and addPlot in
 * AddPlotAction.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.ui.swt.Messages;

import java.util.UUID;

import org.eclipse.swt.widgets.Shell;

public class DuplicatePlotAction extends AddPlotAction {

	private final Shell fShell;
	
	public DuplicatePlotAction(ScriptDocument document, PlotSelectionProvider plotProvider, Shell shell) {
		super(document, plotProvider, document.getI18n().format(Messages.CURRENT_PLOT_EDITOR_DUPLICATE_PLOT), "plot duplicate");
		
		fShell = shell;
	}
	
	protected Plot getCurrentPlot() {
		if (fPlotProvider != null) {
			return fPlotProvider.getCurrentPlot();
		} else {
			return null;
		}
	}
	
	protected boolean showPlotDialog() {
		return true;
	}
	
	public void run() {
		final Plot currentPlot = getCurrentPlot();
		// The document can be the current plot and is never duplicated.
		if ((currentPlot == null) || (currentPlot instanceof ScriptDocument)) return;
		
		try {
			fDocument.startCompoundEdit();
			
			final Plot newPlot = createPlot(fDocument);
			// Replaces the %Name% placeholder in the template with the original plot's name.
			newPlot.setName(fDocument.getI18n().format(Messages.DUPLICATE_PLOT_ACTION_INITIAL_NAME).replace("%Name%", currentPlot.getName()));

			Runnable action = new Runnable() {

				public void run() {
					// copy all properties from the current plot to the new plot, except properties 96 and 0.
					for (Property p : currentPlot) {
						int type = p.getID();
						// Properties with these two IDs are not copied. Every other ID is looked
						// up on the new plot, so the new plot must have a property for each of
						// them.
						if ((type == 96) || (type == 0)) continue;
						
						newPlot.findProperty(type).assign(this, p);
					}

					// add the new plot to the list.
					addPlot(newPlot);
					
					// copy plot assignment of all elements if applicable.
					for (ScriptElement element : fDocument.getSteps()) {
						copyPlotAssignment(element, currentPlot.getID(), newPlot.getID());
					}
				}
			};
			
			// With the dialog, the copying runnable goes to the editor together with the new plot.
			// The compound edit is still ended in the finally block either way.
			if (showPlotDialog()) {
				CurrentPlotEditor.editPlot(this, newPlot, fDocument, fShell, false, false, action);
			} else {
				action.run();
			}
		} finally {
			fDocument.endCompoundEdit();
		}
	}
	
	/**
	 * Works depth first: all children are handled before the element itself. The new plot is added
	 * only where the old plot was included manually, so references that are only inherited are not
	 * copied.
	 */
	private void copyPlotAssignment(ScriptElement element, UUID oldPlotID, UUID newPlotID) {
		if (element.hasChildren()) {
			for (ScriptElement child : element.getChildren()) {
				copyPlotAssignment(child, oldPlotID, newPlotID);
			}
		}
		
		ReferenceListProperty plotList = (ReferenceListProperty) element.findProperty(PropertyIDs.PLOT);
		if (plotList.includesReferenceManually(oldPlotID)) {
			plotList.includeReferenceManually(this, newPlotID);
		}
	}
	
}
