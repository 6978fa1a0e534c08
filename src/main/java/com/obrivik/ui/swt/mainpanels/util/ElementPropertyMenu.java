/*
 * Fills a menu manager with property editors for the selected element: plots, tags, characters and
 * highlight colors. Each group can be left out through flags. The plot and character groups each
 * carry a create action. These actions remember the element selected when they run and attach the
 * new plot or character to it. Editors are created first, then the feature mask and the optional
 * selection provider are applied.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.PlotAssigner;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.property.CharacterPropertyEditor;
import com.obrivik.ui.swt.property.PlotPropertyEditor;
import com.obrivik.ui.swt.property.PropertyContribution;
import com.obrivik.ui.swt.property.PropertyContributionsEditor;
import com.obrivik.ui.swt.util.ShellProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;

/**
 * Displays a menu with property editor actions.
 */
public class ElementPropertyMenu extends ElementPropertyActions {
	/**
	 * The NO_ values are separate bits and can be OR-ed; for example, NO_TAGS | NO_COLORS (3)
	 * leaves only plots and characters.
	 */
	public static final int DEFAULT_FLAGS = 0;
	public static final int NO_TAGS = 1;
	public static final int NO_COLORS = 1 << 1;
	public static final int NO_CHARACTERS = 1 << 2;
	public static final int NO_STORYLINES = 1 << 3;

	public ElementPropertyMenu(MenuManager menuManager, ShellProvider shellProvider, ScriptDocument document, int flags) {
		super(document);
		createPropertyEditors(document.getI18n(), menuManager, shellProvider, flags);
		// Runs after the editors exist, because featuresChanged skips any editor that is still
		// null.
		featuresChanged(ObriVik.getFeatureSet().getVisibleFeatures());
	}

	public ElementPropertyMenu(MenuManager menuManager, ShellProvider shellProvider, ScriptDocument document,
			ScriptElementSelectionProvider selectionProvider, int flags) {
		this(menuManager, shellProvider, document, flags);
		// Attached last, so the immediate update reaches the editors that are already registered.
		setSelectionProvider(selectionProvider);
	}

	private void createPropertyEditors(final I18n i18n, MenuManager obriVikMenu, final ShellProvider provider, int flags) {
		// plots
		if ((flags & NO_STORYLINES) == 0) {
			Action addPlot = new AddPlotAction(fDocument, fPlotProvider) {
				// Save element that was selected when adding plot
				ScriptElement fElement;

				@Override
				public void run() {
					// Captures the selection at run time, because the selection may change while
					// the plot dialog is open.
					fElement = ElementPropertyMenu.this.fElement;
					final Action source = this;

					try {
						// Groups plot creation and its assignment into one compound edit. The
						// finally block closes the edit even when creation or the dialog throws.
						fDocument.startCompoundEdit();

						final Plot plot = createPlot(fDocument);

						CurrentPlotEditor.editPlot(this, plot, fDocument, provider.getShell(), false, true, new Runnable() {
							public void run() {
								addPlot(plot);
								// When nothing was selected, the plot is still created but is not
								// assigned to any element.
								if (fElement != null) {
									PlotAssigner.includePlot(source, fElement, plot.getID(), false);
								}
							}
						});
					} finally {
						fDocument.endCompoundEdit(i18n.format(Messages.ELEMENT_PROPERTY_MENU_CREATE_AND_ASSIGN_PLOT));
					}
				}
			};
			addPlot.setText(i18n.format(Messages.ELEMENT_PROPERTY_MENU_CREATE_PLOT));

			fPlotPropertyEditor = new PlotPropertyEditor(obriVikMenu, provider, fDocument, addPlot);
			fPropertyEditors.add(fPlotPropertyEditor);
		}

		// tags
		if ((flags & NO_TAGS) == 0) {
			PropertyContribution[] editors = getTagPropertyContributions();
			fTagsEditor = new PropertyContributionsEditor(obriVikMenu,
					i18n.format(Messages.ELEMENT_PROPERTY_MENU_TAGS), "tags", "document tag", editors); //$NON-NLS-1$ //$NON-NLS-2$
			for (PropertyContribution editor : editors)
				editor.addEditors(fPropertyEditors);
		}
		
		// characters
		if ((flags & NO_CHARACTERS) == 0) {
			fCharactersPropertyEditor = createCharacterEditor(obriVikMenu, new AddCharacterAction(
					i18n.format(Messages.ADD_CHARACTER_ACTION_LABEL)+"\u2026", provider, fDocument) {
				private ScriptElement fElement;

				public void run() {
					// Captures the selection before super.run is deferred through asyncExec, so
					// characterCreated assigns the character to the element that was selected when
					// the action ran.
					fElement = ElementPropertyMenu.this.fElement;

					Display.getCurrent().asyncExec(new Runnable() {

						public void run() {
							invokeSuperClassRun();
						}
					});
				}
				
				// The nested Runnable cannot call this action's super.run directly, so it goes
				// through this helper.
				private void invokeSuperClassRun()
				{
					super.run();
				}

				protected void configureCharacterDialog(CharacterPropertiesDialog dialog) {
					// Characters created here are not plot main characters
					dialog.setIsPlotMainCharacter(false);
				}

				@Override
				protected void characterCreated(com.obrivik.model.Character character) {
					if (fElement == null)
						return;

					// Uses the same container rule as the character editor, so a lone Frame's new
					// character goes to its parent when a plot provider is set.
					CharacterPropertyEditor.assignCharacter(this,
							getPropertyContainerForEditor(fElement, fCharactersPropertyEditor), PropertyIDs.CHARACTER_LIST,
							character.getID());
				}});
			fPropertyEditors.add(fCharactersPropertyEditor);
		}

		// colors
		if ((flags & NO_COLORS) == 0) {
			PropertyContribution[] colorEditors = getColorPropertyContributions();
			fColorsEditor = new PropertyContributionsEditor(obriVikMenu,
					i18n.format(Messages.ELEMENT_PROPERTY_MENU_HIGHLIGHTS), "colors", "format text highlight", colorEditors); //$NON-NLS-1$ //$NON-NLS-2$
			for (PropertyContribution contribution : colorEditors) {
				contribution.addEditors(fPropertyEditors);
			}
		}
	}
}
