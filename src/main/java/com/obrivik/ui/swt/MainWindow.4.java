package com.obrivik.ui.swt;

import com.obrivik.edit.GlobalSelectionProvider;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.ui.swt.changes.BasicChangeManager;
import com.obrivik.ui.swt.dialogs.ExportLevelDialog;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.PanelViewContainer;
import com.obrivik.ui.swt.mainpanels.outline.OutlinePanel;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.mainpanels.util.ElementPropertyMenu;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButtonRow;
import com.obrivik.validation.FeatureSet;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

//////////////////////////////////////////////////////////////////////////////////////////
//
// The main window of the application
//
//////////////////////////////////////////////////////////////////////////////////////////
public class MainWindow extends DocumentWindow {
	// components for the main screen
	
	/**
	 * Current main tool bar / window toolbar.
	 */
	private MainToolBarView fMainToolBarView;
	
	/**
	 * View buttons
	 */
	private ViewButtonRow fViewButtons;
	
	/**
	 * Current context window management.
	 */
	private WorkContext fWorkContext; 
	
	/**
	 * View container
	 */
	private PanelViewContainer fPanelContainer;
	
	/**
	 * Current panel views. It is still possible that some panel is minimized or not in work context, therefore
	 * it does not occupy a shell position.
	 */
	private final List<PanelView> fPanelViews;
	
	/**
	 * Currently active main panel. This is the right parent for content specific actions. 
	 */
	private MainPanel fActiveMainPanel;
	
	/**
	 * Document shown in this window
	 */
	private final ScriptDocument fDocument;
	
	/**
	 * Document text scope
	 */
	private final DocumentTextScope fDocumentTextScope;
	
	/**
	 * For all panels the same global plot is used
	 */
	private PlotSelectionProvider fGlobalPlotProvider;
	
	/**
	 * Global element selection
	 */
	private final GlobalSelectionProvider fSelectionProvider;
	
	/**
	 * Actions for management / manipulation of elements on the element tree
	 */
	private final ElementManagementActions fElementActions;
	
	/**
	 * Menu for element properties (tags, colors)
	 */
	private ElementPropertyMenu fElementPropertyMenu;
		
	/**
	 * menu managers for View menu (specification of view visibility and layout)
	 */	
	private MenuManager fViewMenuManager;
	
	/**
	 * last exported text level type
	 */
	private ExportLevel fLastExportedTextLevel = ExportLevel.SCRIPT;
		
	@Override
	protected ExportOptions createExportOptions() {
		ExportOptions options = new ExportOptions();
		
		options.plot = fGlobalPlotProvider.getCurrentPlot();
		options.textScope = fDocumentTextScope.getTextScope();
		options.selectedElement = fSelectionProvider.getSelectedElement();
		
		// Changes are shown only when the feature bit 0x40000 is enabled and the document's
		// show-changes setting is on.
		options.showTextChanges = 
			(ObriVik.getFeatureSet().getEnabledFeatures() & 0x40000) != 0 &&
			fDocument.getValue(ScriptElementFactory.kShowChangesInfo);
		
		// The change manager is set only when changes are shown. Otherwise the field keeps
		// whatever ExportOptions starts with.
		if (options.showTextChanges) {
			options.changeManager = 
				new BasicChangeManager(
						fDocument.getRevisionManager(), 
						fDocument.getAuthorManager(), 
						fDocument.getChangeDisplaySettings());
			
			options.changeManager.setShowChanges(true);
		}
		
		return options;
	}
		
	/**
	 * Determines and shows a dialog for selecting the export level.
	 * @param title dialog title
	 * @param message dialog message
	 * @param allowedLevels export levels supported by the caller
	 * @return true for proceeding
	 */
	private boolean determineExportTextLevel(String title, String message, EnumSet<ExportLevel> allowedLevels) {
		// determine allowed export-level
		
		boolean levelStepsActivated = fDocument.isLevelStepsActivated();
		boolean levelScenesActivated = fDocument.isLevelScenesActivated();
		boolean levelFramesActivated = fDocument.isLevelFramesActivated();
		
		boolean ideasAvailable = (fDocument.getIdeas().size() > 0);
		boolean charactersAvailable = (fDocument.getCharacters().size() > 0);
		boolean charactersWithNonDefaults = fDocument.getCharacters().hasNonDefaultProperties(
			CompoundDocumentCreator.kCharacterProperties, new int [] {1});
		
		boolean locationsAvailable = (fDocument.getLocations().size() > 0);
		boolean locationsWithNonDefaults = fDocument.getLocations().hasNonDefaultProperties(
			CompoundDocumentCreator.kLocationProperties, new int [] {1});
		
		ScriptElementList plots = fDocument.getNonArchivePlots(false);
		boolean plotsAvailable = (plots.size() > 0);
		boolean plotsWithNonDefaults = plots.hasNonDefaultProperties(
			CompoundDocumentCreator.kPlotProperties, new int [] {1});
		
		boolean annotationsAvailable = ExportLevelMenuManager.hasAnnotations(fDocument, fDocument);
		// Each combined annotation level needs both annotations and the matching text level
		// activated.
		boolean annotationsAndScript = levelFramesActivated && annotationsAvailable;
		boolean annotationsAndTreatment = levelScenesActivated && annotationsAvailable;
		boolean annotationsAndExpose = levelStepsActivated && annotationsAvailable;
		
		EnumSet<ExportLevel> exportLevels = EnumSet.noneOf(ExportLevel.class);
		
		if (levelStepsActivated) exportLevels.add(ExportLevel.EXPOSE);
		if (levelScenesActivated) exportLevels.add(ExportLevel.TREATMENT);		
		if (levelFramesActivated) exportLevels.add(ExportLevel.SCRIPT);
		if (levelStepsActivated) exportLevels.add(ExportLevel.OUTLINES_STEPS);
		if (levelScenesActivated || levelFramesActivated) exportLevels.add(ExportLevel.OUTLINES_SCENES);
		// Combined outlines need steps plus at least one of scenes or frames.
		if (levelStepsActivated && (levelScenesActivated || levelFramesActivated)) exportLevels.add(ExportLevel.OUTLINES_STEPS_AND_SCENES);
		if (ideasAvailable) exportLevels.add(ExportLevel.IDEAS);
		if (charactersAvailable) exportLevels.add(ExportLevel.CHARACTERS_DESCRIPTIONS);
		if (charactersWithNonDefaults) exportLevels.add(ExportLevel.CHARACTERS_ALL_PROPERTIES);
		if (locationsAvailable) exportLevels.add(ExportLevel.LOCATIONS_DESCRIPTIONS);
		if (locationsWithNonDefaults) exportLevels.add(ExportLevel.LOCATIONS_ALL_PROPERTIES);
		if (plotsAvailable) exportLevels.add(ExportLevel.PLOTS_DESCRIPTIONS);
		if (plotsWithNonDefaults) exportLevels.add(ExportLevel.PLOTS_ALL_PROPERTIES);
		if (annotationsAvailable) exportLevels.add(ExportLevel.ANNOTATIONS_AUTO);
		if (annotationsAndExpose) exportLevels.add(ExportLevel.ANNOTATIONS_AND_EXPOSE);
		if (annotationsAndTreatment) exportLevels.add(ExportLevel.ANNOTATIONS_AND_TREATMENT);
		if (annotationsAndScript) exportLevels.add(ExportLevel.ANNOTATIONS_AND_SCRIPT);
		
		// check with allowed export levels. Remove any which is not supported by the required allowed levels
		
		exportLevels.retainAll(allowedLevels);
		
		// change last exported level if it is no longer available
		
		if (!exportLevels.contains(fLastExportedTextLevel)) {
			// The fallback takes the first level in ExportLevel declaration order, because EnumSet
			// iterates that way. With one level left, this sets it here and the dialog is skipped
			// below. With none left, EXPOSE is stored even though it is not in the set.
			if (exportLevels.size() > 0)
				fLastExportedTextLevel = exportLevels.iterator().next();
			else
				fLastExportedTextLevel = ExportLevel.EXPOSE;
		}
		
			
		// if multiple levels are possible, select wanted level in the dialog
		
		if (exportLevels.size() == 0)
			Logger.getLogger(getClass()).warn("No possible export levels");
		else if (exportLevels.size() == 1)
			return true;
		
		ExportLevelDialog dialog = new ExportLevelDialog(getShell(), fI18n, fLastExportedTextLevel, title, message, exportLevels);
		int result = dialog.open();
		// Both -1 and 1 count as cancel. The chosen level is stored only on a confirmed close, so
		// the next export starts from it.
		if (result == -1 || result == 1)
			return false;
		fLastExportedTextLevel = dialog.getExportLevel();
		
		return true;
	}
	
	private boolean confirmExportFinalDraft(Plot plot) {
		boolean containsTextOnScriptLevel = TextLevelManager.containsTextOnScriptLevel(fDocument, plot);
		boolean containsTextOnTreatmentLevel = TextLevelManager.containsTextOnTreatmentLevel(fDocument, plot);
		boolean containsTextOnExposeLevel = TextLevelManager.containsTextOnExposeLevel(fDocument, plot);
		
		// Script text alone is the only case that exports without asking. Any treatment or expose
		// text leads to a dialog below.
		if (containsTextOnScriptLevel && !containsTextOnTreatmentLevel && !containsTextOnExposeLevel)
			return true;
				
		// Expose text by itself is not enough here. Without script or treatment text the export is
		// refused with an error.
		if (!containsTextOnScriptLevel && ! containsTextOnTreatmentLevel) {
			// There is no text on script and treatment level: No export possible
			String message = fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_NO_TEXT_IN_TREATMENT_OR_SCRIPT_INFO);
			
			MessageDialog dlg = new MessageDialog(
				getShell(), 
				fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_NO_TEXT_IN_TREATMENT_OR_SCRIPT_TITLE),
				null,
				message,
				MessageDialog.ERROR,
				new String[] {fI18n.format(Messages.GENERAL_CANCEL)},
				0)
			{
				@Override
				protected int getShellStyle() {
					// SWT.SHEET shows the dialog attached to the main window on platforms that
					// support sheets.
					return super.getShellStyle() | SWT.SHEET;
				}
			};
			
			dlg.open();
			
			return false;
		}
		else {
			// Script or treatment text (and possibly some others) is contained.
			
			String title = fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_LABEL);
			
			String message = fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_DOCUMENT_CONTAINS_LABEL); 
			if (containsTextOnScriptLevel) 
				message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_BULLET_SCRIPT);
			if (containsTextOnTreatmentLevel)
				message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_BULLET_TREATMENT);
			if (containsTextOnExposeLevel)
				message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_BULLET_SYNOPSIS);
			message += "\n";
			
			if (containsTextOnTreatmentLevel) {
				message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_SCENE_SUMMARIES_INFO);
			}	
			message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_SCENE_TITLES_INFO);
			message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_SCRIPT_NOTES_INFO);
			
			int icon = MessageDialog.INFORMATION;
			String[] labels = new String [] {
				fI18n.format(Messages.MAIN_WINDOW_EXPORT),
				fI18n.format(Messages.GENERAL_CANCEL)
			};
			
			// Expose text is not exported, so the dialog switches to a warning icon and appends a
			// note about it.
			if (containsTextOnExposeLevel) {
				icon = MessageDialog.WARNING;
				message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_NO_SYNOPSIS_INFO);			
			}
			
			// Button 1 (Cancel) is the default. Only button 0 (Export) returns true, so closing
			// the dialog any other way cancels.
			MessageDialog dlg = new MessageDialog(
				getShell(), 
				title, 
				null, 
				message, 
				icon,
				labels, 
				1)
			{
				@Override
				protected int getShellStyle() {
					return super.getShellStyle() | SWT.SHEET;
				}
			};
			
			if (dlg.open() != 0)
				return false;
			
			return true;
		}		
	}
	
	private boolean confirmExportScriptOnly(Plot plot, String exportFormat) {
		// check if text is contained. Script level text is required (other levels are optional)
		
		boolean scriptContainsText = TextLevelManager.containsTextOnScriptLevel(fDocument, plot);
		// Script text is required for this exporter. The error dialog offers only Cancel, so the
		// result is always false.
		if (!scriptContainsText) { 
			String message = fI18n.format(Messages.MAIN_WINDOW_EXPORTER_ONLY_SUPPORTS_SCRIPT_BUT_IS_EMPTY).replaceAll(
				"%ExportFormat%",  
				exportFormat); 
			
			MessageDialog dlg = new MessageDialog(
				getShell(), 
				fI18n.format(Messages.MAIN_WINDOW_EXPORTER_ONLY_SUPPORTS_SCRIPT_BUT_EMPTY_TITLE),
				null,
				message,
				MessageDialog.ERROR,
				new String[] {fI18n.format(Messages.GENERAL_CANCEL)},
				0)
			{
				@Override
				protected int getShellStyle() {
					return super.getShellStyle() | SWT.SHEET;
				}
			};
			
			dlg.open();
			return false;
		}
		
		// check if text is contained on other levels as well
			
		boolean exposeAvailable = TextLevelManager.containsTextOnExposeLevel(fDocument, plot);
		boolean treatmentAvailable = TextLevelManager.containsTextOnTreatmentLevel(fDocument, plot);
		String title = "";
		String message = "";
		
		if (exposeAvailable && treatmentAvailable) {
			title = fI18n.format(Messages.MAIN_WINDOW_NO_EXPORT_FOR_EXPOSE_AND_TREATMENT_TITLE);
			message += fI18n.format(Messages.MAIN_WINDOW_NO_EXPORT_FOR_EXPOSE_AND_TREATMENT_MESSAGE);
		}
		else if (exposeAvailable) {
			title = fI18n.format(Messages.MAIN_WINDOW_NO_EXPORT_FOR_EXPOSE_TITLE);
			message += fI18n.format(Messages.MAIN_WINDOW_NO_EXPORT_FOR_EXPOSE_MESSAGE);
		}
		else if (treatmentAvailable) {
			title = fI18n.format(Messages.MAIN_WINDOW_NO_EXPORT_FOR_TREATMENT_TITLE);
			message += fI18n.format(Messages.MAIN_WINDOW_NO_EXPORT_FOR_TREATMENT_MESSAGE);
		}
		
		// An empty title means no expose or treatment text was found, so script-only export goes
		// ahead without asking.
		if (title.length() > 0) {
			// script level text + possibly other levels
				
			MessageDialog dlg = new MessageDialog(
				getShell(), 
				title,
				null,
				message,
				MessageDialog.WARNING,
				new String [] {
					fI18n.format(Messages.MAIN_WINDOW_EXPORT_SCRIPT_ONLY),
					fI18n.format(Messages.GENERAL_CANCEL)						
				},
				1)
			{
				@Override
				protected int getShellStyle() {
					return super.getShellStyle() | SWT.SHEET;
				}
			};
			// Only "export script only" (button 0) proceeds. Cancel is the default button.
			if (dlg.open() != 0) return false;
		}
		
		return true;
	}
	
	@Override
	public void focusControlChanged(Control aControl, Control aParent) {
		// Focus changes during shutdown are ignored.
		if (fQuitting) return;
		
		for (Control child : fPanelContainer.getChildren()) {
			// Only PanelView children of the container receive the focus change.
			if (child instanceof PanelView) {
				((PanelView)child).focusControlChanged(aControl, aParent);
			}
		}
		
	}
		
	public final void updateElementActionsForceStepCreation() {
		if (!isActiveMainPanelValid()) return;
		// Step actions are forced only when the active panel needs step creation and the
		// visible-feature bit 0x20 is set.
		fElementActions.setForceStepActions(
				fActiveMainPanel.needsStepCreation() && 
				(ObriVik.getFeatureSet().getVisibleFeatures() & 0x20) != 0);
	}
	
	public final int getRequestedElementLevels() {
		int result = 0;
		
		// The panel requests are ORed bitwise. For example, one panel asking for 1 and another for
		// 2 gives 3.
		for (PanelView panelView : fPanelViews) {
			if (panelView.getMainPanel() != null)
				result |= panelView.getMainPanel().getRequestedElementLevels();
		}
		
		// if no panel requests a level, use all activated levels (1 = steps, 2 = scenes, 4 = frames)
		
		if (result == 0) {
			// For example, with steps and frames activated and no panel request, the result is 1 |
			// 4 = 5.
			if (fDocument.isLevelStepsActivated())
				result |= 1;
			if (fDocument.isLevelScenesActivated())
				result |= 2;
			if (fDocument.isLevelFramesActivated())
				result |= 4;
		}
		
		return result;
	}
	
	public final void requestedElementLevelsChanged() {
		// Levels are combined over all panels, minimized ones included, but only non-minimized
		// panels are told about the change.
		int levels = getRequestedElementLevels();
		
		for (PanelView panelView : fPanelViews) {
			// Minimized panels are skipped. They receive no level update here.
			if (panelView.isMinimized()) continue;
			
			MainPanel mainPanel = panelView.getMainPanel();
			if (mainPanel != null)
				mainPanel.requestedElementLevelsChanged(levels);
		}
	}
	
	public final void notifySearchTermsListener() {
		// The toolbar or its search group may already be disposed, for example while the window is
		// closing. In that case the notification is dropped.
		if (fMainToolBarView == null || fMainToolBarView.isDisposed())
			return;
		
		SearchFieldView searchGroup = fMainToolBarView.getSearchGroup();
		if (searchGroup == null || searchGroup.isDisposed())
			return;
		
		searchGroup.notifySearchTermsListener();
	}
	
	public void updateViewButtons() {
		if (fViewButtons == null || fWorkContext == null) return;
		
		// The View menu is refilled before the buttons are updated, so both show the same panel
		// state.
		fillViewMenuManager(fViewMenuManager);
		
		boolean outlinePanelVisible = false;
		
		// Each work-context slot gets exactly one state. A slot with no PanelView at that index
		// becomes CLOSED, and if several views share an index the last one wins.
		for (int i=0; i<fWorkContext.getPanelCount(); i++) {
			boolean found = false;
			
			for (PanelView panelView : fPanelViews) {
				if (panelView.getPanelIndex() == i) {
					MainPanel mainPanel = panelView.getMainPanel();
					// A panel without a main panel, a minimized panel, or one the container does
					// not show counts as invisible.
					if (mainPanel == null || panelView.isMinimized() || !fPanelContainer.isVisible(panelView)) {
						fViewButtons.setButtonState(i, ViewButtonRow.ButtonState.INVISIBLE);
					}
					else {
						if (mainPanel == fActiveMainPanel)
							fViewButtons.setButtonState(i, ViewButtonRow.ButtonState.ACTIVE);
						else
							fViewButtons.setButtonState(i, ViewButtonRow.ButtonState.VISIBLE);
						
						if (mainPanel instanceof OutlinePanel) {
							outlinePanelVisible = true;
						}
					}
					found = true;
				}
			}
			
			if (!found)
				fViewButtons.setButtonState(i, ViewButtonRow.ButtonState.CLOSED);
		}
		
		// Tags and colors are enabled only while a visible, non-minimized outline panel exists.
		fElementPropertyMenu.setTagsEnabled(outlinePanelVisible);
		fElementPropertyMenu.setColorsEnabled(outlinePanelVisible);
		
		FeatureSet featureSet = ObriVik.getFeatureSet();
		// Feature flags are applied after the states are set, so they act on the final state of
		// each button.
		fViewButtons.adoptFeatures(
				featureSet.getEnabledFeatures(), 
				featureSet.getVisibleFeatures());
	}

	@Override
	protected boolean showTopSeperator() {
		return false;
	}

}
