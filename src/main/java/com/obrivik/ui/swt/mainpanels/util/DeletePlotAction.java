/*
 * Deletes the currently selected plot and updates every step, character and aspect that references
 * it. run() makes two passes over the plot's story parts. The first pass sorts the referencing
 * elements with checkPlotAssignment and, if any exist, asks the user in a dialog whether to delete
 * them or only drop the assignment. The second pass, inside one compound edit, strips the plot's
 * reference from each element with removePlotAssignment, which deletes an element once nothing
 * keeps it. It then posts a DeletePlotEdit for the plot itself.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.DeletePlotEdit;
import com.obrivik.edit.ElementManager;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.undo.UndoableEditEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class DeletePlotAction extends IconAction {
	
	private final I18n fI18n;
	private final ScriptDocument fDocument;
	private final PlotSelectionProvider fPlotProvider;
	private final Shell fShell;
	
	public DeletePlotAction(ScriptDocument document, PlotSelectionProvider plotProvider, Shell shell) {
		super("", "plot delete");
		
		fI18n = document.getI18n();
		fDocument = document;
		fPlotProvider = plotProvider;
		fShell = shell;
		
		setToolTipText("");
	}
	
	/**
	 * Returns null when no provider was given, which makes run() do nothing.
	 */
	protected Plot getCurrentPlot() {
		if (fPlotProvider != null) {
			return fPlotProvider.getCurrentPlot();
		} else {
			return null;
		}
	}
	
	public void run() {
		final Plot plot = getCurrentPlot();
		// The document itself can be the current plot and is never deleted here.
		if ((plot == null) || (plot == fDocument)) return;
		
		// check if there are any elements affected by the changes, and pop up a notice if so.
		// in any case, the plot will be removed as reference from all affected elements;
		// optionally, those elements which would end up without any reference will be deleted.
		boolean anyAssignments = false;
		// Set when some element that would be touched has no inclusive reference left to either
		// another plot or the story.
		boolean hasExclusiveElements = false;
		// Set when some element would keep only its inclusive story reference once this plot is
		// gone.
		boolean hasStoryElements = false;
		
		for (ScriptElement storyPart : plot.getChildren()) {
			// The scan can stop as soon as both flags are set, because anyAssignments is already
			// true by then and nothing else is computed.
			if (hasStoryElements && hasExclusiveElements) break;
			for (ScriptElement element : storyPart.getVisibleChildren()) {
				if (hasStoryElements && hasExclusiveElements) break;
				
				// Visible children are mapped to their step, so all later checks run on the step
				// and its character and aspect children.
				ScriptElement step = ElementManager.mapToStepIfNecessary(element);
				if (!plot.isVisible(step)) continue; // skip over those not owned by this plot
				
				anyAssignments = true;
				
				for (ScriptElement character : step.getChildren()) {
					if (hasStoryElements && hasExclusiveElements) break;
					if (!plot.isVisible(character)) continue; // skip over those not owned by this plot
					
					for (ScriptElement aspect : character.getChildren()) {
						if (hasStoryElements && hasExclusiveElements) break;
						if (!plot.isVisible(aspect)) continue; // skip over those not owned by this plot

						// Aspects are classified before their character, and characters before
						// their step, using the same two flag rules at each level.
						PlotAssignment assignment = checkPlotAssignment(aspect, plot);
						if (!assignment.hasOtherPlots && !assignment.hasStory) hasExclusiveElements = true;
						if (!assignment.hasOtherPlots && assignment.hasStory) hasStoryElements = true;
					}
					
					PlotAssignment assignment = checkPlotAssignment(character, plot);
					if (!assignment.hasOtherPlots && !assignment.hasStory) hasExclusiveElements = true;
					if (!assignment.hasOtherPlots && assignment.hasStory) hasStoryElements = true;
				}
		
				PlotAssignment assignment = checkPlotAssignment(step, plot);
				if (!assignment.hasOtherPlots && !assignment.hasStory) hasExclusiveElements = true;
				if (!assignment.hasOtherPlots && assignment.hasStory) hasStoryElements = true;
			}
		}
		
		// show a warning notice depending on the state.
		boolean deleteAssigned = false;
		if (anyAssignments) {
			// Cancel is always at index 0, so the dialog's result index maps directly onto this
			// list.
			List<String> choices = new ArrayList<String>(2);
			String msg;
			choices.add(fI18n.format(Messages.GENERAL_CANCEL));
			// With only exclusive elements, the sole action is to delete the plot together with
			// those elements.
			if (hasExclusiveElements && !hasStoryElements) {
				msg = fI18n.format(Messages.DELETE_PLOT_ACTION_WILL_DELETE_CONTAINED_ELEMENTS_INFO);
				choices.add(fI18n.format(Messages.DELETE_PLOT_ACTION_DELETE_PLOT_AND_ELEMENTS));
			} else if (hasStoryElements) {
				msg = fI18n.format(Messages.DELETE_PLOT_ACTION_DELETE_STORY_ELEMENTS_OR_REMOVE_ASSIGNMENT_INFO);
				if (hasExclusiveElements) {
					msg += "\n\n" + fI18n.format(Messages.DELETE_PLOT_ACTION_WILL_DELETE_EXCLUSIVE_ELEMENTS_INFO);
				}
				choices.add(fI18n.format(Messages.DELETE_PLOT_ACTION_DELETE_ALL_ELEMENTS));
				choices.add(fI18n.format(Messages.DELETE_PLOT_ACTION_REMOVE_PLOT_ASSIGNMENT));
			} else {				
				msg = fI18n.format(Messages.DELETE_PLOT_ACTION_DELETING_PLOT_REMOVES_ASSIGNMENT_INFO);
				if (hasExclusiveElements) {
					msg += "\n\n" + fI18n.format(Messages.DELETE_PLOT_ACTION_WILL_DELETE_EXCLUSIVE_ELEMENTS_INFO);
					choices.add(fI18n.format(Messages.DELETE_PLOT_ACTION_DELETE_PLOT_AND_ELEMENTS));
				} else {				
					choices.add(fI18n.format(Messages.DELETE_PLOT_ACTION_REMOVE_PLOT_ASSIGNMENT));
				}
			}
			
			int select = new MessageDialog(fShell, fI18n.format(Messages.DELETE_PLOT_ACTION_CONFIRM_DELETE_TITLE), null, 
					msg, MessageDialog.CONFIRM, choices.toArray(new String[choices.size()]), 
					0).open();
			
			// Index 0 (Cancel) and -1 both abort before any change is made. In every layout the
			// second button is at index 1 and sets deleteAssigned.
			if ((select == 0) || (select == -1)) return;
			else if (select == 1) deleteAssigned = true;
		}
		
		// process the deletion
		fDocument.startCompoundEdit();
		
		for (ScriptElement storyPart : plot.getChildren()) {
			for (ScriptElement element : storyPart.getVisibleChildren()) {
				ScriptElement step = ElementManager.mapToStepIfNecessary(element);
				if (!plot.isVisible(step)) continue; // skip over those not owned by this plot
				ScriptElementList characters = step.getChildren();
				// Going backwards keeps the remaining indices valid when removePlotAssignment
				// deletes a character from this list.
				for (int c=characters.size()-1; c>= 0; c--) { // iterating backwards since elements may get deleted
					ScriptElement character = characters.get(c);
					if (!plot.isVisible(character)) continue; // skip over those not owned by this plot
					ScriptElementList aspects = character.getChildren();
					for (int a=aspects.size()-1; a>= 0; a--) { // iterating backwards since elements may get deleted
						ScriptElement aspect = aspects.get(a);
						if (!plot.isVisible(aspect)) continue; // skip over those not owned by this plot
						
						// Children are handled before their parent, so an aspect is processed
						// before its character may be deleted.
						removePlotAssignment(aspect, plot, deleteAssigned);
					}
					removePlotAssignment(character, plot, deleteAssigned);
				}
				removePlotAssignment(step, plot, deleteAssigned);
			}
		}
		
		// The plot deletion is reported after all element changes, and still inside the compound
		// edit.
		fDocument.notifyUndoableEditHappened(plot, new UndoableEditEvent(this, new DeletePlotEdit(plot, fPlotProvider)));
		
		fDocument.endCompoundEdit();
	}
	
	/**
	 * Result of checkPlotAssignment, describing which inclusive references an element has besides
	 * the plot being deleted.
	 */
	private static class PlotAssignment {
		public boolean hasOtherPlots = false;
		public boolean hasStory = false;
	}
	
	/**
	 * Only inclusive references count. A reference equal to the document ID sets hasStory, and any
	 * other ID that is not the plot's sets hasOtherPlots. For example, references {story, plot}
	 * give hasStory=true and hasOtherPlots=false. An element without a reference-list PLOT
	 * property gets both flags false.
	 */
	private PlotAssignment checkPlotAssignment(ScriptElement element, Plot plot) {
		PlotAssignment result = new PlotAssignment();
		Property p = element.findProperty(PropertyIDs.PLOT);
		if ((p == null) || !(p instanceof ReferenceListProperty)) return result;
		
		ReferenceListProperty plotList = (ReferenceListProperty) p;
		for (ReferenceListProperty.Reference r : plotList.getValue()) {
			if (!r.isInclusion()) continue;
			if (r.getValue().equals(fDocument.getID())) result.hasStory = true;
			else if (!r.getValue().equals(plot.getID())) result.hasOtherPlots = true;
		}
		
		return result;
	}
	
	private void removePlotAssignment(ScriptElement element, Plot plotToRemove, boolean deleteAssigned) {
		Property p = element.findProperty(PropertyIDs.PLOT);
		if (p == null) return;
		if (!(p instanceof ReferenceListProperty)) return;
		
		ReferenceListProperty plotList = (ReferenceListProperty) p;
		List<ReferenceListProperty.Reference> value = plotList.getValue();
		// Every reference to the removed plot is dropped, inclusive or not, and going backwards
		// keeps the indices valid.
		for (int v = value.size() - 1; v >= 0; v--) {
			if (value.get(v).getValue().equals(plotToRemove.getID())) value.remove(v);
		}

		int otherPlots = 0;
		boolean story = false;
		// Counts the remaining inclusive references that resolve to an existing plot, and notes
		// whether one points to the document.
		for (int v = value.size() - 1; v >= 0; v--) {
			ReferenceListProperty.Reference r = value.get(v);
			if (!r.isInclusion()) continue;
			
			UUID refID = r.getValue();
			Plot refPlot = (Plot) fDocument.getPlots().find(refID);
			if (refPlot != null) otherPlots++;
			else if (fDocument.getID().equals(refID)) story = true;
		}
		
		// Example: with references {story, plot}, the plot entry is removed, leaving story=true
		// and otherPlots=0. The element is kept with its story reference if deleteAssigned is
		// false, and deleted if it is true. An element with no inclusive reference left is always
		// deleted.
		if ((otherPlots != 0) || (story && !deleteAssigned) ) {
			// if there are remaining inclusive references: update the list and leave the element intact.
			plotList.setValue(this, value);
		} else {
			// if there are no remaining inclusive references: delete the element.
			ElementManager.delete(this, element, fDocument, null, true);
		}
	}
}
