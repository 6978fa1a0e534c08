/*
 * Offers the document's sorted locations as the element pool for location quick selection.
 * addControls puts the "all used" controls into the given panel, then adds a separate two-column
 * filter panel to the parent's parent for the storyline-only controls. For a plot it passes the
 * plot's frames, the LOCATION property id and a DirectRefernceTester to collectElements; for any
 * text level it yields an empty list.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.edit.ElementManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.TextLevel;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class LocationSelectionWidgetsExtender extends AbstractSelectionWidgetsExtender {

	public LocationSelectionWidgetsExtender(final ScriptDocument document) {
		super(document, new ElementSource() {
			@Override
			public ScriptElementList getAllElements() {
				return document.getSortedLocations();
			}
		});
	}

	@Override
	public void addControls(Composite parent, I18n i18n) {
		addAllUsedControls(parent, i18n);
		// The filter panel sits in the parent's parent, so it appears beside the given panel
		// rather than inside it.
		Composite filterPanel = new Composite(parent.getParent(), SWT.NONE);
		filterPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout filterPanelLayout = new GridLayout(2, false);
		filterPanelLayout.marginWidth = 0;
		filterPanelLayout.marginHeight = 0;
		filterPanel.setLayout(filterPanelLayout);

		addStorylineOnlyControls(filterPanel, i18n);
	}

	@Override
	protected List<ScriptElement> collectForPlot(Plot plot) {
		return collectElements(ElementManager.getAllFrames(plot), PropertyIDs.LOCATION, new DirectRefernceTester());
	}

	@Override
	protected List<ScriptElement> collectForTextLevel(TextLevel level) {
		// Locations are not collected per text level, so this selection is always empty.
		return new ScriptElementList();
	}
}
