/*
 * Shows the document's plots that are not archived in a list, shows the chosen plot in a PlotView,
 * and provides sorting, add, delete, duplicate, import and report actions plus a status line of
 * step and scene counts. A document listener re-sorts when the global storyline sort mode or a
 * relevant time property changes. It also batches detection, visibility and level events into one
 * delayed status update. When the global plot selection is the document itself (the "All Plots"
 * case), selection inside this panel goes through a private provider so other panels keep their
 * selection. When a single plot is selected globally, that plot is forced into the panel and the
 * tool bar is hidden. The listener is added in the constructor and removed in disposed().
 */
package com.obrivik.ui.swt.mainpanels.plots;

import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.SortElementListEdit;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.sorting.IdeaSortMode;
import com.obrivik.model.sorting.StorylineSortMode;
import com.obrivik.ui.swt.ImportElementActions;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesPanel;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesView;
import com.obrivik.ui.swt.mainpanels.properties_common.SortModeAction;
import com.obrivik.ui.swt.mainpanels.util.AddPlotAction;
import com.obrivik.ui.swt.mainpanels.util.DeletePlotAction;
import com.obrivik.ui.swt.mainpanels.util.DuplicatePlotAction;
import com.obrivik.ui.swt.mainpanels.util.ElementColumnImageProvider;
import com.obrivik.ui.swt.mainpanels.util.PlotColorIconGenerator;
import com.obrivik.undo.UndoableEditEvent;

import java.util.Comparator;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class PlotsPanel extends ElementPropertiesPanel {

	/**
	 * Gives each list row the plot's color icon. Only a PLOT_COLOR change on a Plot marks a row
	 * for redraw, so other property changes leave the icons as they are.
	 */
	private class PlotElementColumnImageProvider implements ElementColumnImageProvider {
		
		@Override
		public Image getElementColumnImage(ScriptElement element) {
			return PlotColorIconGenerator.getIconForPlot(element, getDisplay(), false);
		}
		
		@Override
		public void addAffectedElementsForPropertyChange(PropertyEvent event, Set<ScriptElement> affectedElements) {
			PropertyContainer propertyContainer = event.getPropertyContainer();
			int propertyID = event.getPropertyID();
			if (propertyID == PropertyIDs.PLOT_COLOR && propertyContainer instanceof Plot) {
				affectedElements.add((Plot) propertyContainer);
			}
		}
		
	}

	private Action fDuplicatePlotAction;
	private PlotView fPlotView;
	private ScriptDocumentListener fDocumentListener;
	private PlotSelectionProvider fLocalPlotProvider;
	
	public PlotsPanel(Composite parent, PanelView panelView, MainPanelFactory.PanelID panelID, ScriptDocument document, ScriptElementSelectionProvider globalElementSelectionProvider, PlotSelectionProvider globalPlotSelectionProvider) {
		super(parent, panelView, panelID, document, globalElementSelectionProvider, globalPlotSelectionProvider, document.getPlots(), document.getPlotOptionPropertyInfo());
		
		// For a sort-mode change, the stored mode is applied again. For creation or modification
		// time changes on a Plot, the list is re-sorted only when the current mode orders by that
		// same time, so unrelated edits cause no re-sort.
		fDocumentListener = new ScriptDocumentAdapter() {

			@Override
			public void propertyChanged(ScriptElement element, PropertyEvent event) {
				switch (event.getPropertyID()) {
				case PropertyIDs.GLOBAL_STORYLINES_SORTING:	// Global storyline sort mode
					setSortMode(fDocument.getGlobalStorylineSortMode());
					break;
				case PropertyIDs.CREATION_TIME:	// Creation time
					if (element instanceof Plot) {
						if (fSortMode == StorylineSortMode.BY_CREATION_TIME_NEWEST_FIRST
								|| fSortMode == StorylineSortMode.BY_CREATION_TIME_OLDEST_FIRST) {
							updateSorting();
						}
					}
					break;
				case PropertyIDs.MODIFICATION_TIME:	// Modification time
					if (element instanceof Plot) {
						if (fSortMode == StorylineSortMode.BY_MODIFICATION_TIME) {
							updateSorting();
						}
					}
					break;
				}
			}
			
			@Override
			public void characterDetectionFinished() {
				// Relies on fPlotView, which createPropertiesView assigns, already existing when
				// detection finishes.
				fPlotView.updateCharactersList();
			}
			
			@Override
			public void plotDetectionFinished() {
				scheduleStatusViewUpdate();
			}
			
			@Override
			public void plotVisibilityChanged(Plot plot, ScriptElement element, boolean visible) {
				scheduleStatusViewUpdate();
			}
			
			@Override
			public void activatedLevelsChanged() {
				scheduleStatusViewUpdate();
			}
			
			
		};
		fDocument.addListener(fDocumentListener);
		
		/*
		 * Use another plot selection provider in this panel if the "All Plots"
		 * item is currently selected. This allows changing the selection in
		 * the plots panel without affecting the current selection in other panels.
		 */
		fLocalPlotProvider = new PlotSelectionProvider();
		// A selection in the local provider only repaints the panel color; it does not reach the
		// global provider.
		fLocalPlotProvider.addPlotListener(new PlotSelectionListener() {

			@Override
			public void plotSelected(PlotSelectionProvider source, Plot newSelection, int modifiers) {
				notifyPanelColorChanged();
			}
		});
		
		// Initialize sort mode actions
		I18n i18n = fDocument.getI18n();
		// All five actions write the same GLOBAL_STORYLINES_SORTING document property. The
		// listener above turns that change into setSortMode, so a menu choice takes effect through
		// the document rather than directly.
		int propertyID = PropertyIDs.GLOBAL_STORYLINES_SORTING;
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.CHARACTER_PANEL_SORT_ALPHABETICALLY), fDocument, propertyID, StorylineSortMode.ALPHABETICALLY));
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME), fDocument, propertyID, StorylineSortMode.BY_CREATION_TIME_NEWEST_FIRST));
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME_OLDEST_FIRST), fDocument, propertyID, StorylineSortMode.BY_CREATION_TIME_OLDEST_FIRST));
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.IDEAS_PANEL_SORT_BY_MODIFICATION_TIME), fDocument, propertyID, StorylineSortMode.BY_MODIFICATION_TIME));
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.CHARACTER_PANEL_SORT_MANUALLY), fDocument, propertyID, StorylineSortMode.MANUALLY));
		// No change event has fired yet, so the stored mode is applied directly once.
		setSortMode(fDocument.getGlobalStorylineSortMode());
		
		createGearAndSortMenu();
		// The reports menu returns a listener that is tied to this panel's disposal, so the
		// storyline report entries go away with the panel.
		addDisposeListener(panelView.getMainWindow().getReportsMenuManager().addStorylinesReportsActions(fGearMenuManager));
		appendImportElementsAction();
		
	}

	@Override
	protected void disposed() {
		super.disposed();
		
		// Without this, the document would keep calling into a disposed panel and its views.
		fDocument.removeListener(fDocumentListener);
	}
	
	@Override
	protected boolean acceptsElement(ScriptElement element) {
		if (!(element instanceof Plot)) {
			return false;
		}
		Plot plot = (Plot) element;
		// Archived plots are left out; a plot without the ARCHIVE value defaults to false and is
		// shown.
		if (plot.getValue(PropertyIDs.ARCHIVE, false)) {
			return false;
		}
		return true;
	}
	
	@Override
	protected String getElementLabel() {
		return fI18n.format(Messages.PLOTS_PANEL_PLOT);
	}
	
	@Override
	protected String getElementLabelPlural() {
		return fI18n.format(Messages.PLOTS_PANEL_PLOTS);
	}
	
	@Override
	protected Action createImportElementsAction() {
		return ImportElementActions.createImportStorylinesAction(fDocument, fI18n.format(Messages.PLOTS_PANEL_IMPORT_STORYLINES_MENU));
	}

	@Override
	protected String getNoElementText() {
		return fI18n.format(Messages.PLOTS_PANEL_NO_PLOTS_MESSAGE);
	}

	@Override
	protected String getElementDescription() {
		return fI18n.format(Messages.PLOTS_PANEL_SELECTED_PLOT);
	}
	
	@Override
	protected String getElementNameInUseMessage() {
		return fI18n.format(Messages.PLOTS_PANEL_NAME_IN_USE);
	}
	
	@Override
	protected String getMergeElementsMessage() {
		return fI18n.format(Messages.PLOTS_PANEL_MERGE_PLOTS);
	}

	@Override
	protected String getDeleteOtherElementMessage() {
		return fI18n.format(Messages.PLOTS_PANEL_DELETE_OTHER_PLOT);
	}
	
	@Override
	protected String getInvalidEmptyNameMessage() {
		return fI18n.format(Messages.PLOTS_PANEL_EMPTY_NAME_TEXT);
	}
	
	@Override
	protected String getCreateElementToolTip() {
		return fI18n.format(Messages.PLOTS_PANEL_CREATE_PLOT);
	}
	
	@Override
	protected String getCreateElementIconName() {
		return "plot add";
	}
	
	@Override
	protected String getDeleteElementIconName() {
		return "plot delete";
	}
	
	@Override
	protected String getSearchContextName() {
		return "plots";
	}
	
	@Override
	protected Comparator<String> getComparator() {
		return fDocument.getStorylineComparator();
	}
	
	@Override
	protected void applySortingAndSetManually() {
		// The current sorted order is first recorded as an undoable reorder of the plot list. Only
		// then is the mode set to MANUALLY, so the order the user saw becomes the manual order and
		// one undo restores the previous order.
		fDocument.undoableEditHappened(new UndoableEditEvent(this, new SortElementListEdit(fI18n, fDocument.getPlots(), fDocument.getSortedStorylines())));
		fDocument.setValue(this, PropertyIDs.GLOBAL_STORYLINES_SORTING, StorylineSortMode.MANUALLY.ordinal());
	}

	@Override
	protected ScriptElement createNewElement(ScriptDocument document) {
		return AddPlotAction.createPlot(document);
	}
	
	@Override
	protected boolean canMergeElements() {
		// Merging is turned off for plots, whatever the base panel offers.
		return false;
	}
	
	@Override
	protected ElementPropertiesView createPropertiesView(Composite parent, ScriptDocument document) {
		// Kept so the document listener can refresh the character list after detection.
		fPlotView = new PlotView(parent, 0, document);
		return fPlotView;
	}
	
	@Override
	protected ElementColumnImageProvider getElementColumnImageProvider() {
		return new PlotElementColumnImageProvider();
	}
	
	@Override
	protected Action createAddElementAction(ScriptDocument document) {
		// The base add step is wrapped so that the new plot, the possible main-plot change and the
		// turning points form one undo step named after the action text.
		return new AddPlotAction(document, null) {
			
			@Override
			public void addPlot(Plot newPlot) {
				
				try {
					// Finish all open text editing operations.
					applyCellEditorValue();
					
					// The finally block ends the compound edit even if adding throws, so the
					// document never stays in an open compound edit.
					document.startCompoundEdit();
					
					super.addPlot(newPlot);

					// Take the first non-archive plot as main plot
					boolean mainPlot = document.countNonArchivePlots() == 1;
					// The count is taken after the add. In a document with no plots outside the
					// archive, the new plot makes the count 1, so it becomes the main plot and its
					// turning points are set up as a main plot.
					if (mainPlot) {
						document.setMainPlot(this, newPlot);
					}
					initTurningPoints(this, newPlot, fDocument.getType(), mainPlot);
					
				} finally {
					document.endCompoundEdit(getText());
				}
				
				// Editing starts only after the compound edit is closed.
				editNewElement(newPlot);
			}
			
		};
	}
	
	@Override
	protected Action createDeleteElementAction(ScriptDocument document, ElementGetter getter) {
		Action action = new DeletePlotAction(document, null, getShell()) {
			
			@Override
			protected Plot getCurrentPlot() {
				// The getter is asked when the action runs, so it deletes whatever element the
				// panel supplies at that moment.
				return (Plot) getter.getElement();
			}
			
		};
		action.setText(fI18n.format(Messages.CURRENT_PLOT_EDITOR_DELETE_PLOT));
		return action;
	}
	
	@Override
	protected void addExtraActions(ScriptDocument document, ToolBarManager toolBarManager) {
		// Created once and reused if the tool bar is rebuilt; setElement keeps its enabled state
		// in step with the shown element.
		if (fDuplicatePlotAction == null) {
			fDuplicatePlotAction = new DuplicatePlotAction(document, null, getShell()) {
				
				@Override
				protected Plot getCurrentPlot() {
					return (Plot) PlotsPanel.this.getElement();
				}

				@Override
				protected boolean showPlotDialog() {
					// Don't show the plot creation dialog when duplicating a plot.
					return false;
				}

				@Override
				public void addPlot(Plot newPlot) {
					super.addPlot(newPlot);
					
					editNewElement(newPlot);
				}
				
			};
		}
		
		toolBarManager.add(fDuplicatePlotAction);
	}
	
	/*
	 * Methods related to the current selection
	 */
	
	@Override
	public void createInterface() {
		// plotSelected calls setElement and changes tool bar visibility, and both need the widgets
		// that the base class creates here.
		super.createInterface();
		
		// Set element according to current plot selection
		// only AFTER the rest of the view has been created.
		plotSelected(fPlotSelectionProvider, fPlotSelectionProvider.getCurrentPlot(), 0);
	}
	
	@Override
	public void setElement(ScriptElement currentStoryline) {
		// A single global plot takes priority. If global plot A is selected and a click asks for
		// B, the panel still shows A. A null request passes through unchanged.
		Plot selectedPlot = fPlotSelectionProvider.getCurrentPlot();
		
		// If a single plot is selected globally, show that plot in the panel.
		if ((!(selectedPlot instanceof ScriptDocument)) && currentStoryline != null && currentStoryline != selectedPlot) {
			currentStoryline = selectedPlot;
		}
		
		if (currentStoryline instanceof Plot) {
			// Keeps the local provider in line with the shown plot, or empty for anything that is
			// not a Plot, so getPlotSelectionProvider hands out an accurate selection in the "All
			// Plots" case.
			fLocalPlotProvider.setCurrentPlot((Plot) currentStoryline, 0);
		} else {
			fLocalPlotProvider.setCurrentPlot(null, 0);
		}

		super.setElement(currentStoryline);
		
		if (fDuplicatePlotAction != null) {
			// Duplicating needs a source plot, so the action is enabled only while an element is
			// shown.
			fDuplicatePlotAction.setEnabled(getElement() != null);
		}
		
		updateStatusView(true, false);
	}
	
	/*
	 * Methods related to plot selection
	 */
	
	@Override
	public void plotSelected(PlotSelectionProvider source, Plot selectedPlot, int modifiers) {
		// Read before any change so that setElementSelectionInterfaceVisible can compare the old
		// visibility with the new one.
		boolean wasVisibleBefore = toolBarCanBeVisible();
		
		if (!(selectedPlot instanceof ScriptDocument)) {
			// No tool bar when a single plot is selected
			setElementSelectionInterfaceVisible(wasVisibleBefore, false);
			setElement(selectedPlot);
			
		} else {
			// No tool bar if there are no non-archive plots
			setElementSelectionInterfaceVisible(wasVisibleBefore, (fDocument.countNonArchivePlots() > 0));
		}
		
		notifyPanelColorChanged();
		notifyDynamicPanelNameChanged();
		
		// The base handling runs last, after the panel's element and visibility reflect the new
		// selection.
		super.plotSelected(source, selectedPlot, modifiers);
	}
	
	@Override
	public PlotSelectionProvider getPlotSelectionProvider() {
		// In the "All Plots" case, callers get the local provider, so selections made through this
		// panel stay out of the global selection.
		if (fPlotSelectionProvider.getCurrentPlot() instanceof ScriptDocument) {
			return fLocalPlotProvider;
		} else {
			return fPlotSelectionProvider;
		}
	}
	
	@Override
	public boolean needsGlobalPlotSelection() {
		return true;
	}
	
	@Override
	protected boolean toolBarCanBeVisible() {
		// While a single plot is selected globally, the tool bar is never shown, whatever the base
		// class allows.
		if (fPlotSelectionProvider.getCurrentPlot() instanceof ScriptDocument) {
			return super.toolBarCanBeVisible();
		} else {
			return false;
		}
	}
	
	/*
	 *  Methods related to the status view
	 */
	
	private boolean fStatusViewUpdateScheduled = false;
	
	/**
	 * Debounce: the first call starts a 500 ms timer, and later calls before it fires return at
	 * once. The runnable clears the flag, so the next event after the update schedules a new one.
	 */
	private void scheduleStatusViewUpdate() {
		if (fStatusViewUpdateScheduled) {
			return;
		}
		
		fStatusViewUpdateScheduled = true;
		getDisplay().timerExec(500, new Runnable() {
			
			@Override
			public void run() {
				// The timer can fire after the panel has been disposed; updating the status view
				// then is skipped.
				if (isDisposed()) {
					return;
				}
				fStatusViewUpdateScheduled = false;
				updateStatusView(true, false);
			}
		});
	}
	
	@Override
	protected String getLeftStatusMessage() {
		// The status text is empty unless a plot is shown.
		if (!(getElement() instanceof Plot)) {
			return "";
		}
		
		// Create plot status text
		Plot currentPlot = (Plot) getElement();
		// Counts the steps visible in the plot, and scenes only under those visible steps. For
		// example, with 3 steps, 2 of them visible and each holding 2 visible scenes, the counts
		// are steps 2 and scenes 4. Scenes under a hidden step are never counted.
		int steps = 0;
		int scenes = 0;
		for (ScriptElement step : fDocument.getSteps()) {
			if (currentPlot.isVisible(step)) {
				++steps;
			
				// Also count visible scenes of this step
				for (ScriptElement scene : step.getChildren()) {
					if (currentPlot.isVisible(scene)) {
						++scenes;
					}
				}
			}
		}
		
		// Create text even if there are 0 steps or 0 scenes
		String stepStatus;
		// The singular message is used only for exactly 1. Zero uses the count message, so "0"
		// still appears.
		if (steps == 1) {
			stepStatus = fI18n.format(Messages.PLOTS_PANEL_STATUS_ONE_STEP);
		} else {
			// replaceAll treats its first argument as a pattern; the placeholder has no special
			// pattern characters, so it matches literally.
			stepStatus = fI18n.format(Messages.PLOTS_PANEL_STATUS_STEP_COUNT).replaceAll("%StepCount%", Integer.toString(steps));
		}
		
		String sceneStatus;
		if (scenes == 1) {
			sceneStatus = fI18n.format(Messages.PLOTS_PANEL_STATUS_ONE_SCENE);
		} else {
			sceneStatus = fI18n.format(Messages.PLOTS_PANEL_STATUS_SCENE_COUNT).replaceAll("%SceneCount%", Integer.toString(scenes));
		}
		
		boolean enableStepsLevel = fDocument.isLevelStepsActivated();
		// The frames level also counts as the scene level for the status text.
		boolean enableScenesLevel = fDocument.isLevelScenesActivated() || fDocument.isLevelFramesActivated();
		String levelStatus;
		// If neither level is active, the else branch still picks the scene-level text.
		if (enableStepsLevel && enableScenesLevel) {
			levelStatus = fI18n.format(Messages.PLOTS_PANEL_STATUS_ALL_LEVELS);
		} else if (enableStepsLevel) {
			levelStatus = fI18n.format(Messages.PLOTS_PANEL_STATUS_STEP_LEVEL);
		} else {
			levelStatus = fI18n.format(Messages.PLOTS_PANEL_STATUS_SCENE_LEVEL);
		}
		
		// The level text holds %Steps% and %Scenes% placeholders, and these are filled with the
		// two count texts built above.
		return levelStatus.replaceAll("%Steps%", stepStatus).replaceAll("%Scenes%", sceneStatus);
	}
	
	@Override
	protected void addElementActions(MenuManager menuManager, final ScriptElement element) {
		super.addElementActions(menuManager, element);
		
		// Unlike the tool bar duplicate action, this menu entry is bound to the element the menu
		// was opened for, not to the panel's current element.
		if (element != null && element instanceof Plot) {
			menuManager.add(new DuplicatePlotAction(fDocument, null, getShell()) {
				
				@Override
				protected Plot getCurrentPlot() {
					return (Plot) element;
				}

				@Override
				protected boolean showPlotDialog() {
					// Don't show the plot creation dialog when duplicating a plot.
					return false;
				}

				@Override
				public void addPlot(Plot newPlot) {
					super.addPlot(newPlot);
					
					editNewElement(newPlot);
				}
				
			});
		}
	}
	
}
