/*
 * Builds a wrapping flat toolbar of property editors for the selected element and ties the
 * editors' lifetime to the toolbar widget. The constructor creates plot, character and tag
 * editors, fills the toolbar, applies the feature mask and then attaches the selection provider.
 * No color editor is created here, so the color-related steps in the base class are skipped.
 * Unless setPlotProvider is called, no plot provider is set, so plot and character editors always
 * edit the selected element itself.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.property.PlotPropertyEditor;
import com.obrivik.ui.swt.property.PropertyContribution;
import com.obrivik.ui.swt.property.PropertyContributionsEditor;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Displays a toolbar with property editor actions.
 */
public class ElementPropertyToolBar extends ElementPropertyActions {

	public ElementPropertyToolBar(Composite parent, ScriptDocument document, ScriptElementSelectionProvider provider) {
		super(document);

		// build toolbar
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		toolBar.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		toolBar.setFont(WidgetFactory.getSystemSmallFont());
		ToolBarManager toolBarManager = new ToolBarManager(toolBar);
		createPropertyEditors(document.getI18n(), toolBarManager);
		// Forces the toolbar items to be created from the contributions that were just added.
		toolBarManager.update(true);

		// Disposing the toolbar unhooks the providers and detaches every editor, with no separate
		// dispose call needed.
		toolBar.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}});

		featuresChanged(ObriVik.getFeatureSet().getVisibleFeatures());
		// Attached last so the first update targets editors that are already registered and have
		// their visibility set.
		setSelectionProvider(provider);
	}

	private void createPropertyEditors(final I18n i18n, ToolBarManager toolBarManager) {
		// Built without a create-plot action, unlike the menu variant.
		fPlotPropertyEditor = new PlotPropertyEditor(toolBarManager, fDocument, false);
		fPropertyEditors.add(fPlotPropertyEditor);

		fCharactersPropertyEditor = createCharacterEditor(toolBarManager);
		fPropertyEditors.add(fCharactersPropertyEditor);

		PropertyContribution[] editors = getTagPropertyContributions();
		fTagsEditor = new PropertyContributionsEditor(toolBarManager,
				i18n.format(Messages.ELEMENT_PROPERTIES_TOOL_BAR_TAGS),
				"tags", "document tag", i18n.format(Messages.ELEMENT_PROPERTIES_TOOL_BAR_TAGS_TOOL_TIP), false, editors); //$NON-NLS-1$ //$NON-NLS-2$
		for (PropertyContribution editor : editors)
			editor.addEditors(fPropertyEditors);
	}
}
