/*
 * Adds or removes a plot reference on script elements, and deletes elements that would be left
 * visible in no plot and not in the story. Inclusion resolves the element through
 * Plot.getPlotVisibilityElement and hands off to the inherited includeReference. Removal first
 * does a depth-first check of whether dropping the plot would leave the element or any descendant
 * invisible everywhere. If so, it may first assign the subtree to the story, then asks the user to
 * confirm before removing bottom-up. The Plot overload wraps all of this in one compound edit
 * titled after the plot.
 */
package com.obrivik.edit;

import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceListProperty.Reference;
import com.obrivik.ui.swt.util.ShellProvider;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public class PlotAssigner extends ReferenceAssigner {

	/**
	 * The reference is added to the visibility element, not necessarily to the element passed in.
	 */
	public static final void includePlot(Object client, ScriptElement element, UUID plotID, boolean recursively) {
		element = elementToChange(element);
		includeReference(client, element, PropertyIDs.PLOT, plotID, getInclusionFlags(recursively));
	}

	public static final void removePlotOrDeleteElement(Object client, ScriptDocument document, ScriptElement element, UUID plotID, boolean recursively, ShellProvider shellProvider) {
		I18n i18n = document.getI18n();
		element = elementToChange(element);
		boolean reallyRemoves = removingPlotDeletesElementOrChild(element, plotID);
		// The document's own ID serves as the story's plot reference, so including the subtree in
		// the story can keep elements from being deleted. The check is then repeated against the
		// updated references.
		if (recursively && reallyRemoves) {
			// first include in story
			includeReferenceRecursively(client, element, PropertyIDs.PLOT, document.getID(), getInclusionFlags(true));
			// and try again: perhaps this fixes deletion?
			reallyRemoves = removingPlotDeletesElementOrChild(element, plotID);
			if (reallyRemoves) {
				Logger.getLogger(PlotAssigner.class).warn("Removing an element from the Archive, but elements would still be without any storyline assignment even after assigning them to the story! These elements are deleted!");
			}
		}
		// Confirmation is asked only when some element would be deleted; any button other than OK
		// returns before the plot is removed.
		if (reallyRemoves) {
			MessageBox messageBox = new MessageBox(shellProvider.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
			messageBox.setText(i18n.format(com.obrivik.ui.swt.property.Messages.PLOT_PROPERTY_EDITOR_0).replace("%Element%", element.getEnumerationLabel()));
			// A plot ID equal to the document ID means the story itself is being removed, so the
			// story-specific message is shown.
			if (plotID.equals(document.getID())) {
				messageBox.setMessage(i18n.format(com.obrivik.ui.swt.property.Messages.PLOT_PROPERTY_EDITOR_DELETE_FROM_STORY));
			} else {
				messageBox.setMessage(i18n.format(com.obrivik.ui.swt.property.Messages.PLOT_PROPERTY_EDITOR_DELETE_FROM_ALL_PLOTS));
			}
			int chosenButton = messageBox.open();
			if (chosenButton != SWT.OK) {
				return;
			}
		}

		removePlotOrDeleteElementRecursively(client, document, element, plotID);
		// Ancestors are processed only when no deletion was predicted. Each one loses the plot
		// through the private overload, which still deletes an ancestor that is then visible
		// nowhere.
		if (!reallyRemoves && recursively) {
			ScriptElement parent = element.getParent();
			while (parent != null) {
				removePlotOrDeleteElement(client, document, parent, plotID);
				parent = parent.getParent();
			}
		}
	}

	public static void removePlotOrDeleteElement(Object client, ScriptDocument document, ScriptElement element, Plot plot, ShellProvider shellProvider) {
		I18n i18n = document.getI18n();
		try {
			// The compound edit groups every change into one undoable step. It is ended in finally
			// so it closes even when the user cancels or the removal throws.
			document.startCompoundEdit();
			// The plot's archive property value is used as the recursive flag.
			removePlotOrDeleteElement(client, document, element, plot.getID(), plot.getValue(ScriptElementFactory.kArchivePropertyInfo), shellProvider);
		} finally {
			String titlePattern = i18n.format(com.obrivik.ui.swt.Messages.OUTLINE_REMOVE_FROM_PLOT);
			String title = null;
			if (plot instanceof ScriptDocument) {
				title = titlePattern.replace("%Plot%", i18n.format(com.obrivik.ui.swt.Messages.OUTLINE_STORY));
			} else {
				title = titlePattern.replace("%Plot%", plot.getName());
			}
			document.endCompoundEdit(title);
		}
	}

	/**
	 * Children are visited from the last index down, so deleting a child does not shift the ones
	 * not yet visited. If every child was deleted, the element itself is deleted; otherwise it
	 * loses its own reference.
	 */
	static final void removePlotOrDeleteElementRecursively(Object client, ScriptDocument document, ScriptElement element, UUID plotID) {
		if (element.hasChildren()) {
			ScriptElementList elements = element.getChildren();
			for (int i = elements.size() - 1; i >= 0; i--) {
				removePlotOrDeleteElementRecursively(client, document, elements.get(i), plotID);
			}
			if (elements.size() == 0) {
				ElementManager.delete(client, element, document, null, true);
				return;
			}
		}
		removePlotOrDeleteElement(client, document, element, plotID);
	}

	/**
	 * A prediction that uses removeOrExcludeReference to compute the remaining list and never
	 * calls setValue on it; it returns true at the first descendant that would end up invisible.
	 * Outside a document root, it falls back to checking for an empty list.
	 */
	static final boolean removingPlotDeletesElementOrChild(ScriptElement element, UUID plotID) {
		if (element.hasChildren()) {
			for (ScriptElement child : element.getChildren()) {
				if (removingPlotDeletesElementOrChild(child, plotID)) {
					return true;
				}
			}
		}
		Property property = element.findProperty(PropertyIDs.PLOT);
		if (!(property instanceof ReferenceListProperty)) {
			return false;
		}
		ReferenceListProperty referenceProperty = (ReferenceListProperty) property;
		List<Reference> reference = removeOrExcludeReference(referenceProperty, plotID);
		ScriptElement root = element.getRootElement();
		if (root instanceof ScriptDocument) {
			return ((ScriptDocument) root).countVisibleInPlotsAndStory(reference) == 0;
		}
		return reference.isEmpty();
	}

	/**
	 * Returns the element whose plot visibility is actually changed for the given element.
	 */
	private static ScriptElement elementToChange(ScriptElement element) {
		return Plot.getPlotVisibilityElement(element);
	}

	/**
	 * Elements without a reference-list plot property are left untouched; otherwise the reduced
	 * list is stored, or the element is deleted when no plot or story would show it.
	 */
	private static final void removePlotOrDeleteElement(Object client, ScriptDocument document, ScriptElement element, UUID plotID) {
		Property property = element.findProperty(PropertyIDs.PLOT);
		if (!(property instanceof ReferenceListProperty)) {
			return;
		}
		ReferenceListProperty referenceProperty = (ReferenceListProperty) property;
		List<Reference> reference = removeOrExcludeReference(referenceProperty, plotID);
		if (document.countVisibleInPlotsAndStory(reference) == 0) {
			// no longer visible in any plot or the story -> delete
			ElementManager.delete(client, element, document, null, true);
		} else {
			referenceProperty.setValue(client, reference);
		}
	}

	private static int getInclusionFlags(boolean recursively) {
		return INCLUDE_IN_CHILDREN | INCLUDE_IN_ELEMENT;
	}
}
