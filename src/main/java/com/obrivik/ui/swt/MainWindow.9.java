package com.obrivik.ui.swt;
import com.obrivik.edit.GlobalSelectionProvider;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.ui.swt.dialogs.PickTextLevelDialog;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.PanelViewContainer;
import com.obrivik.ui.swt.mainpanels.PanelViewListener;
import com.obrivik.ui.swt.mainpanels.outline.OutlinePanel;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.mainpanels.util.ElementPropertyMenu;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButtonRow;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButtonRowContainer;
import com.obrivik.ui.swt.settings.DocumentSettings;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.settingspanel.DocumentSettingsPanel;
import com.obrivik.util.RecentItems;
import com.obrivik.validation.FeatureSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

public class MainWindow extends DocumentWindow {
	
	/** Inhalt des Fensters; Parent u.a. des View-Button-Containers. */
	private Composite fContents;

	private final FullscreenBehavior fFullscreenBehavior;

	private ViewButtonRowContainer fViewButtonContainer;
	
	private ViewButtonRow fViewButtons;
	/** Die im MainWindow angezeigten work contexts. */
	private List<WorkContext> fWorkContexts;
	/** Der aktuelle work context. */
	private WorkContext fWorkContext;

	private PanelViewContainer fPanelContainer;
	/** Aktuell im main window dargestellte Panel views. */
	private final List<PanelView> fPanelViews;
	/** Listener für Änderungen an den Panel views. */
	private final PanelViewListener fPanelViewListener;
	private List<SetMaxVisiblePanelCountAction> fMaxVisiblePanelActions;

	private final ScriptDocument fDocument;
	private final DocumentTextScope fDocumentTextScope;
	/** Listener registered at the document. */
	private ScriptDocumentListener fDocumentListener;
	private WindowListener fWindowMenuManager;
	
	/** Global plot selection provider. */
	private PlotSelectionProvider fGlobalPlotProvider;

	private final EditActionsWithRename fEditActions;
	/** Global selection provider */
	private final GlobalSelectionProvider fSelectionProvider;
	private final ElementManagementActions fElementActions;
	private ElementPropertyMenu fElementPropertyMenu;
	private final RecentItems.Listener fRecentItemsListener;

	private LevelMenuManager fLevelMenuManager;
	
	private DocumentSettings fSettings;
	
	/** The settings panel for the document scope, if one is open. */
	private DocumentSettingsPanel fSettingsPanel;

	private FeatureSet.Listener fFeatureSetListener;
	
	/** Set while the pick level dialog of forceActivatedLevel() is open. */
	private boolean fIgnoreLevelActivation = false;
	
	private final Action fToggleViewButtonsAction;

	
	/** Action setting the maximum number of visible panels. */
	private class SetMaxVisiblePanelCountAction extends Action {
		
		/** Maximum number of visible panels associated with this action; a value of 0 or less is shown as
		 *  "automatic". */
		final int fCount;
		
		SetMaxVisiblePanelCountAction(int count) {
			// A count of 0 or less gets the "automatic" label instead of a number.
			super(
				(count > 0 ? Integer.toString(count) : 
					fI18n.format(Messages.MAIN_WINDOW_MAX_VISIBLE_PANELS_AUTOMATIC)),
				AS_CHECK_BOX);
			fCount = count;
		}
		
		@Override
		public void run() {
			if (isChecked()) {
				fPanelContainer.setMaxVisiblePanelCount(fCount);
				for (Action action : fMaxVisiblePanelActions) {
					// Makes the actions behave like radio items. Unchecking the checked item runs
					// nothing, so no item stays checked.
					action.setChecked(action == SetMaxVisiblePanelCountAction.this);
				}
			}
		}
	}
	

	/**
	 * @param panel The outline panel from which to open an additional plot panel. The plot panel will be
	 *        opened right after the panel view of this panel.
	 * @param plotID ID of the plot to show
	 */
	public final void showAdditionalPlotPanel(OutlinePanel panel, UUID plotID) {
		Plot plot = (Plot) fDocument.getPlots().find(plotID);
		if (plot == null) return;
		
		PanelView callerView = panel.getPanelView();
		fPanelContainer.scheduleAnimatedLayout();
		
		int panelIndex = callerView.getPanelIndex() + 1;
		
		// Ensures a button for an outline panel exists at the insertion index before the panel is
		// opened there.
		if (fWorkContext.getPanelID(panelIndex) != MainPanelFactory.PanelID.OUTLINE) {
			addPanelButton(panelIndex, MainPanelFactory.PanelID.OUTLINE, true);
		}
		
		PanelView newPanelView = openMainPanel(MainPanelFactory.PanelID.OUTLINE, panelIndex, null, false, true, false);
		if (newPanelView == null || !(newPanelView.getMainPanel() instanceof OutlinePanel)) {
			return;
		}
		
		OutlinePanel outlinePanel = (OutlinePanel)newPanelView.getMainPanel();
		outlinePanel.getPlotSelectionProvider().setCurrentPlot(plot, 0);
		
		// reopen the calling panel at its own index
		callerView = panel.getPanelView();
		// The caller's view is fetched again because opening the new panel may have moved it. This
		// step is skipped if no outline panel was opened above.
		openMainPanel(MainPanelFactory.PanelID.OUTLINE, callerView.getPanelIndex(), callerView, false, true, true);
	}
	
	

	public void showPanelButtonContextMenu(final MainPanelFactory.PanelID panelID, final int panelViewIndex) {
		
		final MenuManager manager = new MenuManager();
		
		Action action = new Action(fI18n.format(Messages.MAIN_WINDOW_DUPLICATE_PANEL_BUTTON_CONTEXT_MENU)) {
			public void run() {
				duplicatePanelButton(panelViewIndex, panelID, false);
			}
		};
		manager.add(action);
		
		action = new Action(fI18n.format(Messages.MAIN_WINDOW_REMOVE_PANEL_BUTTON_CONTEXT_MENU)) {
			public void run() {
				removePanelButton(panelViewIndex);
			}
		};
		manager.add(action);
		
		Menu menu = manager.createContextMenu(fViewButtons);
		menu.addMenuListener(new MenuAdapter() {
			public void menuHidden(MenuEvent e) {
				// The manager is disposed asynchronously so that the selected action can still run
				// after the menu reports being hidden.
				getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						manager.dispose();
					}
				});
			}
		});
		menu.setVisible(true);
	}
	
	
	

	/**
	 * @param panel Panel whose settings node shall be entered
	 * @return Whether the <code>MainWindow</code>'s {@link #fSettings} has entered the the node under which
	 *         the <code>panel</code>'s document-specific settings are stored.
	 */
	private boolean enterPanelSettingsNode(MainPanel panel) {
		// A panel without an ID has no settings node, so its callers neither store nor restore
		// anything for it.
		if (panel != null && panel.getPanelID() != null) {
			fSettings.enterNode(panel.getPanelID().name());
			return true;
		}
		else {
			return false;
		}
	}


	public final void storePanelViewSettings(MainPanel panelView) {
		if (enterPanelSettingsNode(panelView)) {
			panelView.storeSettings(fSettings);
			fSettings.leaveNode();
		}
	}


	public final void restorePanelViewSettings(MainPanel panelView) {
		if (enterPanelSettingsNode(panelView)) {
			panelView.restoreSettings(fSettings);
			fSettings.leaveNode();
		}
	}




	public final void storeSettings() {

		// Store work context settings
		storeOpenPanelsInWorkContext(fWorkContext);
		
		// Store the settings of all work contexts
		for (int i = 0; i < fWorkContexts.size(); i++) {
			// The work context nodes are numbered by list position, and restoreSettings relies on
			// the same order.
			fSettings.enterNode("workcontext-" + i);
			fWorkContexts.get(i).storeSettings(fSettings);
			fSettings.leaveNode();
		}
		if (fWorkContext != null) {
			fSettings.putInt("work context", fWorkContexts.indexOf(fWorkContext));
		}

		fSettings.put("version", ObriVik.sAppVersion);

		fSettings.putInt("first-panel-index", fPanelContainer.getFirstVisiblePanelIndex());
		fSettings.putInt("max-visible-panels", fPanelContainer.getMaxVisiblePanelCount());
		

		Settings appSettings = ObriVik.getGlobalSettings();
		if (getShell().getMaximized()) {
			// While maximized only the flag is written, so the previously stored unmaximized
			// bounds are kept.
			fSettings.putBoolean("mn.wnd.maximized", true);
			appSettings.putBoolean("mn.wnd.maximized", true);
		} else {
			fSettings.putBoolean("mn.wnd.maximized", false);
			appSettings.putBoolean("mn.wnd.maximized", false);
			Rectangle bounds = getShell().getBounds();
			fSettings.putInt("mn.wnd.left", bounds.x);
			fSettings.putInt("mn.wnd.top", bounds.y);
			fSettings.putInt("mn.wnd.width", bounds.width);
			fSettings.putInt("mn.wnd.height", bounds.height);
			appSettings.putInt("mn.wnd.left", bounds.x);
			appSettings.putInt("mn.wnd.top", bounds.y);
			appSettings.putInt("mn.wnd.width", bounds.width);
			appSettings.putInt("mn.wnd.height", bounds.height);
		}
		
		
		// An empty string is stored when nothing is selected, and restoreSettings ignores it.
		String selection = "";
		if (fSelectionProvider.getSelectedElement() != null) {
			selection = fSelectionProvider.getSelectedElement().getID().toString();
		}
		fSettings.put("selection", selection);
		
		String plotID = "";
		if (fGlobalPlotProvider.getCurrentPlot() != null) {
			plotID = fGlobalPlotProvider.getCurrentPlot().getID().toString();
		}
		fSettings.put("plot", plotID);
		
		fDocumentTextScope.storeSettings(fSettings);
		
		// Milliseconds since the epoch at the time of storing.
		long modificationTime = Calendar.getInstance().getTimeInMillis();
		fSettings.putLong("modification-time", modificationTime);
		
	}

	
	
	
	public final void storeOpenPanelsInWorkContext(WorkContext workContext) {
		
		// A null work context stores nothing, including the panel settings.
		if (workContext == null) return;
		
		// Replace the open panels of the work context with the current panel views
		workContext.clearOpenPanels();
		
		for (int i = 0; i < fPanelViews.size(); i++) {
			PanelView panelView = fPanelViews.get(i);
			MainPanel mainPanel = panelView.getMainPanel();
			if (mainPanel != null) {
				// The work context records the panel index, while the panelview node below uses
				// the position in fPanelViews. Views without a main panel are skipped.
				workContext.setPanel(panelView.getPanelIndex(), mainPanel.getPanelID(),
					panelView.getLayoutWeight(), true);
				storePanelViewSettings(mainPanel);
				fSettings.enterNode("panelview-" + i);
				panelView.storeSettings(fSettings);
				fSettings.leaveNode();
			}
		}
		
	}
	
	
	
	

	public final void restoreSettings() {
		
		for (int i = 0; i < fWorkContexts.size(); i++) {
			String nodeName = "workcontext-" + i;
			// Stops at the first missing node, so later work contexts keep their current state.
			if (!fSettings.hasNode(nodeName)) break;
			fSettings.enterNode(nodeName);
			fWorkContexts.get(i).restoreSettings(fSettings);
			fSettings.leaveNode();
		}
		// Defaults to the current context's index. An index of -1 or one past the list is ignored
		// below.
		int index = fSettings.getInt("work context", fWorkContexts.indexOf(fWorkContext));
		if (index >= 0 && index < fWorkContexts.size()) {
			setWorkContext(fWorkContexts.get(index));
		}
		
		
		// Settings without a "version" key are treated as lacking default panels. storeSettings
		// always writes this key.
		if (fSettings.get("version", null) == null) {
			Logger.getLogger(getClass()).info("Adding missing default panels");
			// Settings without a version: add missing default panels
			for (WorkContext workContext : fWorkContexts) {
				workContext.addMissingDefaultPanels();
			}
		}
		
		
		// Rebuild the view buttons of the current work context
		if (fViewButtons != null) {
			// Assumes a current work context exists at this point.
			fWorkContext.removeButtons(fViewButtons);
			
			fWorkContext.addButtons(this, fViewButtons);
		}
		
		
		// Adopts the work context's panels only when this window has no panel views yet.
		if (fPanelViews.size() == 0) {
			// No panel views yet: adopt those of the work context
			adoptWorkContextPanelViews();
		}
		
		for (int i = 0; i < fPanelViews.size(); i++) {
			String nodeName = "panelview-" + i;
			// The panelview-i nodes are keyed by list position, matching
			// storeOpenPanelsInWorkContext, and restoring stops at the first gap.
			if (!fSettings.hasNode(nodeName)) break;
			fSettings.enterNode(nodeName);
			fPanelViews.get(i).restoreSettings(fSettings);
			fSettings.leaveNode();
		}
		
		int firstPanelIndex           = fSettings.getInt("first-panel-index", 0);
		int maxNumberOfVisiblePanels  = fSettings.getInt("max-visible-panels", 0);
		
		// A stored 0 leaves the menu check state unchanged, but it is still passed to the
		// container below.
		if (maxNumberOfVisiblePanels != 0) {
			// Checks the corresponding menu item
			for (SetMaxVisiblePanelCountAction action : fMaxVisiblePanelActions) {
				action.setChecked(action.fCount == maxNumberOfVisiblePanels);
			}
		}
		
		fPanelContainer.setMaxVisiblePanelCount(maxNumberOfVisiblePanels);
		fPanelContainer.setFirstVisiblePanel(firstPanelIndex);
		
		fToggleViewButtonsAction.setChecked(
			fSettings.getBoolean("show view buttons", true));

		showActiveElementView(getShowActiveElement(), false);
		showViewButtonRow(getShowViewButtonRow(), false);

		String scriptElementID = fSettings.get("selection", "");
		// An empty or malformed stored ID makes fromString throw, and that is swallowed, so no
		// element is selected.
		try {
			UUID id = UUID.fromString(scriptElementID);
			ScriptElement element = fDocument.findElement(id);
			if (element != null) {
				fSelectionProvider.selectElement(element, 0);
			}
		}
		catch (Throwable t) { /* ignore */ }
		
		fDocumentTextScope.restoreSettings(fSettings);
	}
	
	

	/**
	 * Shows a pick level dialog if no levels are activated, so that the user activates one level.
	 * 
	 * @param message Message shown in the dialog.
	 * @param allowCancel Whether the dialog shall display a "Cancel" button.
	 * @return Whether at least one level is activated afterwards.
	 */
	public boolean forceActivatedLevel(String message, boolean allowCancel) {
		// If any one level is already active, no dialog is shown.
		if (fDocument.isLevelStepsActivated() || fDocument.isLevelScenesActivated() ||
				fDocument.isLevelFramesActivated()) {
			// At least one of the levels is already activated.
			return true;
		}

		// Ignore level activation notifications while the pick level dialog is open
		fIgnoreLevelActivation = true;
		try {
			PickTextLevelDialog dialog = 
				new PickTextLevelDialog(getShell(), fI18n, message, allowCancel);
			int result = dialog.open();
			// Without allowCancel the dialog result is ignored and the picked option is applied
			// anyway.
			if (allowCancel && result != IDialogConstants.OK_ID) {
				// Don't do anything when canceled by the user
				return false;
			}
			
			switch (dialog.getOptionIndex()) {
			case 0:
				fDocument.setLevelStepsActivated(this, true);
				break;
			case 1:
				fDocument.setLevelScenesActivated(this, true);
				break;
			case 2:
				fDocument.setLevelFramesActivated(this, true);
				break;
			// Any other option index activates nothing. The finally block still clears
			// fIgnoreLevelActivation on this return, as it does on every other exit.
			default:
				return false;
				
			}
		}
		finally {
			fIgnoreLevelActivation = false;
		}
		return true;
	}
	

	/**
	 * If more than one level is activated, the user picks one level in a dialog, which then overrides the
	 * active level; the other levels may be deactivated.
	 * 
	 * @return <code>false</code> if the user cancelled the dialog, otherwise <code>true</code>
	 */
	public final boolean enforceLevelLimit(int startMode, FeatureSet.Version licenseVersion, boolean allowCancel) {
		
		// When bit 0x800 of startMode is set, the overridden level is reset to 0 and no dialog is
		// shown, even if several levels are activated.
		boolean forceDefaultLevel = (startMode & 0x800) != 0;
		
		if (forceDefaultLevel) {
			// Reset the overridden level
			fDocument.setOverriddenActivateLevel(0);
			return true;
		}
		else if (fDocument.getOverriddenActiveLevel() != 0) {
			// A level is already overridden
			return true;
		}
		
		// Collect the activated levels
		List<String> activatedLevels = new ArrayList<String>();
		if (fDocument.isLevelStepsActivated()) {
			activatedLevels.add(fI18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_STEPS));
		}
		if (fDocument.isLevelScenesActivated()) {
			activatedLevels.add(fI18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_SCENES));
		}
		if (fDocument.isLevelFramesActivated()) {
			activatedLevels.add(fI18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_FRAMES));
		}

		// At most one level activated: nothing to enforce.
		if (activatedLevels.size() <= 1) {
			return true;
		}

		String message = fI18n.format(Messages.MAIN_WINDOW_LEVEL_LIMIT_MESSAGE);
		message = message.replaceAll("%AppName%", "ObriVik");
		message = message.replaceAll("%Version%", licenseVersion.name());
		
		String description = fI18n.format(Messages.MAIN_WINDOW_LEVEL_LIMIT_INFO);
		description = description.replaceAll("%AppName%", "ObriVik");
		description = description.replaceAll("%Version%", FeatureSet.Version.PRO.name());
		

		PickTextLevelDialog dialog = new PickTextLevelDialog(getShell(), fI18n, 
			fI18n.format(Messages.MAIN_WINDOW_LEVEL_LIMIT_TITLE),
			message, description,
			allowCancel, activatedLevels.toArray(new String[activatedLevels.size()]), true);
		
		int result = dialog.open();
		if (allowCancel && result != IDialogConstants.OK_ID) {
			return false;
		}

		
		// Fall back to the last level if no valid option was picked
		String selectedLevel = activatedLevels.get(activatedLevels.size() - 1);
		
		int index = dialog.getOptionIndex();
		if (index >= 0 && index < activatedLevels.size()) {
			selectedLevel = activatedLevels.get(index);
		}

		// Override the active level with the chosen one
		if (fI18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_STEPS).equals(selectedLevel)) {
			fDocument.setOverriddenActivateLevel(1);
			if (dialog.getDeactivateOtherLevels()) {
				fDocument.setLevelScenesActivated(this, false);
				fDocument.setLevelFramesActivated(this, false);
			}
		}
		else if (fI18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_SCENES).equals(selectedLevel)) {
			fDocument.setOverriddenActivateLevel(2);
			if (dialog.getDeactivateOtherLevels()) {
				fDocument.setLevelStepsActivated(this, false);
				fDocument.setLevelFramesActivated(this, false);
			}
		}
		else if (fI18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_FRAMES).equals(selectedLevel)) {
			fDocument.setOverriddenActivateLevel(4);
			if (dialog.getDeactivateOtherLevels()) {
				fDocument.setLevelStepsActivated(this, false);
				fDocument.setLevelScenesActivated(this, false);
			}
		}
		
		return true;
	}
	
	protected void shellActivated() {
		// Register the keybindings of this window when it becomes active
		registerKeybindings();

		if (ObriVik.runsOnMacOSX()) {
			// On macOS the button container is notified only while it sits directly in the window
			// contents.
			if (fViewButtonContainer.getParent() == fContents) {
				fViewButtonContainer.setWindowActivated(true);
			}
		}
		
		// Notify the panel views
		for (PanelView panelView : fPanelViews) {
			panelView.windowActivated(true);
		}
	}



	protected void shellDeactivated() {
		if (ObriVik.runsOnMacOSX()) {
			if (fViewButtonContainer.getParent() == fContents) {
				fViewButtonContainer.setWindowActivated(false);
			}
		}
		
		// Notify the panel views
		for (PanelView panelView : fPanelViews) {
			panelView.windowActivated(false);
		}
	}

	
	
	/**
	 * Returns the fullscreen shell while in fullscreen mode, otherwise the default active shell.
	 */
	protected Shell getActiveShell() {
		// While a panel is shown in fullscreen, its shell counts as the active one.
		if (fFullscreenBehavior.fFullscreenPanel != null) {
			Shell activeShell = fFullscreenBehavior.fFullscreenPanel.getShell();
			return activeShell;
		}
		else {
			return super.getActiveShell();
		}
	}
	
	
	
	/**
	 * Cleans up and stores the settings of this window. Returns true, or false if the user chose to cancel
	 * closing when asked to save unsaved changes.
	 */
	protected boolean canHandleShellCloseEvent() {
		
		fFullscreenBehavior.leaveFullscreen();
			
		// If the user cancels here, nothing is stored and the window stays open.
		if (!confirmUnsafedChanges()) {
			// The user cancelled the window close operation
			return false;
		}
		
		try {
			// Set before any teardown step below runs.
			fQuitting = true;
			
			Shell shell = getShell();
			if (shell != null && !shell.isDisposed()) {
				// Defer layouts and hide the shell while closing
				shell.setLayoutDeferred(true);
				shell.setVisible(false);
			}
			
			if (fDocument.getFilePath() == null) {
				// Document hasn't been saved yet: discard its settings
				fSettings.removeSelf();
			}
			
			
			storeSettings();
			
			// The listeners are detached before the list is cleared so that the views no longer
			// call back into this window.
			for (PanelView panelView : fPanelViews) {
				panelView.removePanelListener(fPanelViewListener);
			}
			fPanelViews.clear();
			
			disposed();
			
			fDocument.removeListener(fDocumentListener);
			
			fEditActions.dispose();
			fElementPropertyMenu.dispose();
			fElementActions.dispose();
			setWorkContext(null);
			if (fLevelMenuManager != null) {
				fLevelMenuManager.detach();
			}
			if (fWindowMenuManager != null) {
				fWindowMenuManager.dispose();
			}

			if (fSettingsPanel != null) {
				fSettingsPanel.close();
			}
			
		} catch (Throwable t) {
			Logger.getLogger(getClass()).warn("Exception wile closing main window", t);
		} finally {
			ObriVik.sRecentFiles.removeListener(fRecentItemsListener);
			ObriVik.getFeatureSet().removeListener(fFeatureSetListener);
			ObriVik.mainWindowClosed(this);
		}
		return true;
	}

}
