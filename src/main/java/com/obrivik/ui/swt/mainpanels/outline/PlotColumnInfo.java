package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The storyline column. Its cells are painted by DecoratingLabelProvider.paintElementPlots as one
 * stripe per shown storyline; the tool tip names the storylines the element is assigned to.
 */
class PlotColumnInfo extends ElementTypeColumnInfo {

	private final ColumnManager fColumnManager;
	private final ScriptDocument fDocument;

	public PlotColumnInfo(ColumnManager columnManager, ScriptDocument document, int width) {
		super("", 0, width, false, null); //$NON-NLS-1$
		fColumnManager = columnManager;
		fDocument = document;
	}

	@Override
	public ScriptElement[] affectedElementsForChangedProperty(LabelProvider labelProvider, ScriptElement element, int propertyID) {
		// Storylines changed on a scene also refresh its frames, which may show the scene's
		// storylines.
		if (propertyID != PropertyIDs.PLOT) {
			return null;
		}
		List<ScriptElement> changed = new ArrayList<ScriptElement>();
		changed.add(element);
		if (element instanceof Scene) {
			changed.addAll(element.getChildren());
		}
		return changed.toArray(new ScriptElement[changed.size()]);
	}

	@Override
	public boolean isAffectedByAddedOrRemovedElement(LabelProvider labelProvider, ScriptElement element) {
		// Every added or removed storyline moves the stripes of all rows.
		return element instanceof Plot;
	}

	@Override
	public String getCellToolTip(Object element) {
		if (!(element instanceof ScriptElement)) {
			return null;
		}
		ScriptElement scriptElement = fColumnManager.propertyElementForElement((ScriptElement) element);
		Property property = scriptElement.findProperty(PropertyIDs.PLOT);
		if (!(property instanceof ReferenceListProperty)) {
			return null;
		}
		ReferenceListProperty plotList = (ReferenceListProperty) property;
		StringBuilder names = new StringBuilder();
		for (ScriptElement plot : fDocument.getSortedStorylines()) {
			if (plot.getValue(PropertyIDs.ARCHIVE, false) || !plotList.containsReference(plot.getID())) {
				continue;
			}
			if (names.length() > 0) {
				names.append('\n');
			}
			names.append(plot.getName());
		}
		return names.length() > 0 ? names.toString() : null;
	}
}
