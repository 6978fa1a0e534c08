/*
 * Binds a set of property editors to whichever script element is selected and keeps their enabled
 * state, visibility and target element in step with it. A selection provider pushes each new
 * element into setElement. setElement picks, for every editor in fPropertyEditors, the element it
 * should edit through getPropertyContainerForEditor. A plot provider feeds the current plot to the
 * plot editor. Subclasses create the editors and add them to fPropertyEditors before a selection
 * provider is attached, because update only reaches editors already in the list.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionEvent;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.Station;
import com.obrivik.model.StationProxy;
import com.obrivik.model.Step;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.property.CharacterPropertyEditor;
import com.obrivik.ui.swt.property.ColorPropertyActionEditor;
import com.obrivik.ui.swt.property.DramaturgyIconPropertyEditor;
import com.obrivik.ui.swt.property.EmoticonPropertyEditor;
import com.obrivik.ui.swt.property.OptionPropertyActionEditor;
import com.obrivik.ui.swt.property.PlotPropertyEditor;
import com.obrivik.ui.swt.property.PropertyContribution;
import com.obrivik.ui.swt.property.PropertyContributionsEditor;
import com.obrivik.ui.swt.property.PropertyEditor;
import com.obrivik.ui.swt.property.ReferenceListPropertyEditor;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.DefaultColorSelectionModels;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;

public class ElementPropertyActions implements ScriptElementSelectionListener, PlotSelectionListener {
	protected final ScriptDocument fDocument;
	protected ScriptElementSelectionProvider fSelectionProvider;
	protected PlotSelectionProvider fPlotProvider;
	/**
	 * Holds only a Step, Scene, Frame, Station or StationProxy, or null; setElement clears it for
	 * any other type.
	 */
	protected ScriptElement fElement;
	/**
	 * Every editor listed here has its property container reset on each selection change and
	 * cleared on dispose.
	 */
	protected final List<PropertyEditor> fPropertyEditors;

	protected PlotPropertyEditor fPlotPropertyEditor;
	protected ReferenceListPropertyEditor fCharactersPropertyEditor;
	protected PropertyContributionsEditor fTagsEditor;
	protected PropertyContributionsEditor fColorsEditor;

	/**
	 * These two flags are combined with the element type in setElement, so disabling tags or
	 * colors stays in effect across selection changes.
	 */
	private boolean fTagsEnabled = true;
	private boolean fColorsEnabled = true;

	public ElementPropertyActions(ScriptDocument document) {
		fDocument = document;
		fPropertyEditors = new ArrayList<PropertyEditor>();
	}

	/**
	 * Re-reads the provider's current selection; with no provider every editor is detached.
	 */
	protected final void update() {
		if (fSelectionProvider != null) {
			setElement(fSelectionProvider.getSelectedElement());
		} else {
			setElement(null);
		}
	}
	
	/**
	 * Each editor's visibility follows one bit of the feature mask: 0x8000 for tags, 2 for
	 * characters and 0x200000 for colors. Editors a subclass did not create are skipped.
	 */
	public void featuresChanged(final int features) {
		if (fTagsEditor != null)
			fTagsEditor.setVisible((features & 0x8000) != 0);
		if (fCharactersPropertyEditor != null)
			fCharactersPropertyEditor.setVisible((features & 2) != 0);
		if (fColorsEditor != null)
			fColorsEditor.setVisible((features & 0x200000) != 0);
	}

	
	/**
	 * Builds fresh editors on every call: one contribution that groups four option editors, plus
	 * an emoticon editor and a dramaturgy-icon editor.
	 */
	protected final PropertyContribution[] getTagPropertyContributions() {
		final I18n i18n = fDocument.getI18n();
		// Build composite editor
		final List<OptionPropertyActionEditor> compositeEditors = new ArrayList<OptionPropertyActionEditor>();
		compositeEditors.add(new OptionPropertyActionEditor(i18n, ScriptElementFactory.kMoodPropertyInfo));
		compositeEditors.add(new OptionPropertyActionEditor(i18n, ScriptElementFactory.kThumbRatingPropertyInfo));
		compositeEditors.add(new OptionPropertyActionEditor(i18n, ScriptElementFactory.kEditStatePropertyInfo));
		compositeEditors.add(new OptionPropertyActionEditor(i18n, ScriptElementFactory.kLiveCyclePropertyInfo));
		
		final PropertyContribution[] editors = new PropertyContribution[] {
			new PropertyContribution() {
				// Puts the four option editors into one submenu, with a separator before each
				// editor after the first, so four editors get three separators.
				public void fill(ContributionManager contributionManager) {
					BetterMenuManager tagsMenuManager = new BetterMenuManager(Messages.OUTLINE_COLUMN_LABEL_OVERVIEW);
					for (int i = 0; i < compositeEditors.size(); i++) {
						if (i > 0)
							tagsMenuManager.add(new Separator());
						compositeEditors.get(i).fill(tagsMenuManager);
					}
					contributionManager.add(tagsMenuManager);
				}
				// Reports the grouped option editors as its own, so getPropertyContainerForEditor
				// routes them through the tags rule.
				@Override
				public boolean hasEditor(PropertyEditor editor) { return compositeEditors.contains(editor); }
				// Registers all four grouped editors, so each one receives the selected element's
				// container.
				@Override
				public void addEditors(List<PropertyEditor> editorColl) { editorColl.addAll(compositeEditors); }
			},
			new EmoticonPropertyEditor(),
			new DramaturgyIconPropertyEditor()
		};
		return editors;
	}
	
	/**
	 * Returns a background-color editor and a foreground-color editor, each with its matching
	 * default color selection model.
	 */
	protected final PropertyContribution[] getColorPropertyContributions() {
		final I18n i18n = fDocument.getI18n();
		return new PropertyContribution[] {
			new ColorPropertyActionEditor(i18n, ScriptElementFactory.kOverviewBgColorPropertyInfo,
					DefaultColorSelectionModels.getBackgroundColorSelectionModel(i18n)),
			new ColorPropertyActionEditor(i18n, ScriptElementFactory.kOverviewFgColorPropertyInfo,
					DefaultColorSelectionModels.getForegroundColorSelectionModel(i18n))
		};
	}

	
	/**
	 * Unhooks both providers before detaching the editors, so no selection or plot callback
	 * reaches an editor that is already detached.
	 */
	public void dispose() {
		setPlotProvider(null);
		setSelectionProvider(null);
		for (PropertyEditor editor : fPropertyEditors)
			editor.setPropertyContainer(null);
		if (fPlotPropertyEditor != null)
			fPlotPropertyEditor.dispose();
	}

	/**
	 * Moves the listener from the old provider to the new one, then syncs to the new provider's
	 * current selection; passing null detaches every editor.
	 */
	public void setSelectionProvider(ScriptElementSelectionProvider provider) {
		if (fSelectionProvider != null)
			fSelectionProvider.removeSelectionListener(this);
		fSelectionProvider = provider;
		if (fSelectionProvider != null)
			fSelectionProvider.addSelectionListener(this);
		update();
	}

	/**
	 * Pushes the new provider's current plot at once, with event type 0. The null branch has no
	 * effect, because plotSelected ignores a null provider.
	 */
	public void setPlotProvider(PlotSelectionProvider plotProvider) {
		if (fPlotProvider != null)
			fPlotProvider.removePlotListener(this);
		fPlotProvider = plotProvider;
		if (fPlotProvider != null) {
			fPlotProvider.addPlotListener(this);
			plotSelected(fPlotProvider, fPlotProvider.getCurrentPlot(), 0);
		} else {
			plotSelected(null, null, 0);
		}
	}

	/**
	 * Tags are enabled only for Step, Scene and Frame; colors are also enabled for Station and
	 * StationProxy. Any other element, or null, detaches every editor and disables both groups.
	 */
	public void setElement(ScriptElement element) {
		final boolean isScriptPart = element instanceof Step || element instanceof Scene ||
				element instanceof Frame;
		final boolean isStation = element instanceof Station || element instanceof StationProxy;
		
		if (isScriptPart || isStation) {
			for (PropertyEditor editor : fPropertyEditors) {
				editor.setPropertyContainer(getPropertyContainerForEditor(element, editor));
			}
			fElement = element;
			if (fTagsEditor != null)
				fTagsEditor.setEnabled(fTagsEnabled && isScriptPart);
			if (fColorsEditor != null)
				fColorsEditor.setEnabled(fColorsEnabled);
		} else {
			for (PropertyEditor editor : fPropertyEditors) {
				editor.setPropertyContainer(null);
			}
			fElement = null;
			if (fTagsEditor != null)
				fTagsEditor.setEnabled(false);
			if (fColorsEditor != null)
				fColorsEditor.setEnabled(false);
		}
	}
	
	/**
	 * Chooses the element an editor writes to. Plot and character editors on a Frame that is alone
	 * in its container edit the parent, but only when a plot provider is set. Tag and color
	 * editors on a Scene with children edit its first child: for a Scene with children A and B,
	 * they target A. Every other case edits the element itself.
	 */
	protected ScriptElement getPropertyContainerForEditor(ScriptElement element, PropertyEditor editor) {
		final ScriptElement container;
		if ((editor == fPlotPropertyEditor || editor == fCharactersPropertyEditor) && fPlotProvider != null) {
			if (element instanceof Frame && element.isAloneInContainer(null))
				container = element.getParent();
			else
				container = element;
		} else if (fTagsEditor != null && fTagsEditor.hasEditor(editor)) {
			if (element instanceof Scene && element.hasChildren())
				container = element.getChildren().get(0);
			else
				container = element;
		} else if (fColorsEditor != null && fColorsEditor.hasEditor(editor)) {
			if (element instanceof Scene && element.hasChildren())
				container = element.getChildren().get(0);
			else
				container = element;
		} else {
			container = element;
		}
		return container;
	}

	// ============================================================================
	// ScriptElementSelectionListener Interface
	// ============================================================================

	public void elementSelected(ScriptElementSelectionEvent e) {
		setElement(e.element);
	}

	// ============================================================================
	// PlotSelectionListener Interface
	// ============================================================================

	public void plotSelected(PlotSelectionProvider provider, Plot plot, int eventType) {
		// A null provider leaves the context plot unchanged.
		if (fPlotPropertyEditor != null && provider != null) {
			fPlotPropertyEditor.setContextPlot(plot);
		}
	}

	/**
	 * A locked numbering gives an unlock action. Otherwise a lock action is returned that stays
	 * disabled unless the element has a numbering to lock.
	 */
	public static Action createLockUnlockNumberingAction(ScriptElement element, ScriptDocument document) {
		if (element.getLockedEnumeration() != null) {
			return new UnlockNumberingAction(document, element);
		} else {
			final Action action = new LockNumberingAction(document, element);
			action.setEnabled(element.hasEnumeration());
			return action;
		}
	}

	public static Action createSetNumberingAction(ScriptElement element, ScriptDocument document) {
		return new SetNumberingAction(document, element);
	}

	/**
	 * Creates the toolbar variant of the character editor; it takes no add-character action.
	 */
	protected ReferenceListPropertyEditor createCharacterEditor(ToolBarManager toolBarManager) {
		return new CharacterPropertyEditor(fDocument, toolBarManager,
				IconFactory.getIcon("people"),
				IconFactory.getHoverIcon("people"),
				IconFactory.getDisabledIcon("people"),
				false,
				fDocument.getCharacterOptionPropertyInfo());
	}

	/**
	 * Creates the menu variant of the character editor, which also offers addCharacter.
	 */
	protected ReferenceListPropertyEditor createCharacterEditor(MenuManager peopleMenuManager, Action addCharacter) {
		return new CharacterPropertyEditor(fDocument, peopleMenuManager,
				IconFactory.getIcon("people"),
				IconFactory.getHoverIcon("people"),
				IconFactory.getDisabledIcon("people"),
				fDocument.getCharacterOptionPropertyInfo(), addCharacter);
	}

	// ============================================================================
	// Configuration
	// ============================================================================

	public void setTagsEnabled(boolean enable) {
		fTagsEnabled = enable;
		// Uses the same type test as setElement, so a toolbar call cannot enable tags for a
		// station.
		if (fTagsEditor != null)
			fTagsEditor.setEnabled(fTagsEnabled && (fElement instanceof Step || fElement instanceof Scene || fElement instanceof Frame));
	}

	public void setColorsEnabled(boolean enable) {
		fColorsEnabled = enable;
		// A non-null fElement is always an accepted type, so this matches the colors rule in
		// setElement.
		if (fColorsEditor != null)
			fColorsEditor.setEnabled(fColorsEnabled && fElement != null);
	}
}
