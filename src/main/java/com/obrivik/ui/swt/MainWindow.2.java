package com.obrivik.ui.swt;
import com.obrivik.edit.ElementManager;
import com.obrivik.edit.GlobalSelectionProvider;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementMapper;
import com.obrivik.edit.ScriptElementMapperDefault;
import com.obrivik.exporters.NativeExporter;
import com.obrivik.exporters.PDFExporter;
import com.obrivik.model.ContentType;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.TextLevel;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.ui.swt.dialogs.TestModeDialog;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.PanelViewContainer;
import com.obrivik.ui.swt.mainpanels.PanelViewListener;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.mainpanels.util.ElementPropertyMenu;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButtonRow;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButtonRowContainer;
import com.obrivik.ui.swt.settings.DocumentSettings;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.util.RecentItems;
import com.obrivik.validation.FeatureSet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;

/**
 * Main document window that wires the document, its element actions, the panel area, work contexts
 * and the feature set together. Most fields are set once in the constructor, and the listeners
 * created there use them only when events arrive.
 */
public class MainWindow extends DocumentWindow {

	// document actions
	private final Action fNewAction;
	private final Action fOpenAction;
	private final Action fSaveAsAction;
	private final Action fSaveAction;
	private final Action fPrintAction;
	private final Action fExportPDFAction;
	private final Action fMinimizeAction;
	private final Action fCloseAction;
	private final Action fSettingsAction;

	// used for Show/Hide Panel Buttons option
	private final Action fToggleViewButtonsAction;

	// used for Feature Switch
	private final Action fVersionFreeAction;
	private final Action fVersionPlusAction;
	private final Action fVersionProAction;

	private Composite fContents;

	// for full screen support
	private final FullscreenBehavior fFullscreenBehavior;

	// upper area, always contains main toolbar and might additionally contain the view buttons
	private Composite fTopArea;
	private MainToolBarView fMainToolBarView;
	// optionally shown among the ToolBars
	private ViewButtonRowContainer fViewButtonContainer;
	private ViewButtonRow fViewButtons;

	private List<WorkContext> fWorkContexts;
	private WorkContext fWorkContext;

	// main panel area, a dynamic collection of PanelViews
	private PanelViewContainer fPanelContainer;
	private final List<PanelView> fPanelViews;
	private final PanelViewListener fPanelViewListener;
	private boolean fIgnorePanelClosed;
	private MainPanelFactory fPanelFactory;
	private MainPanel fActiveMainPanel;
	private List<SetMaxVisiblePanelCountAction> fMaxVisiblePanelActions;
	private final MainPanelSearchTermsListener fSearchTermsListener;

	// the complete document
	private final ScriptDocument fDocument;

	// Language Tool Grammar Checker
	private final LanguageToolChecker fLanguageToolChecker;

	private final DocumentTextScope fDocumentTextScope;

	// updates actions and panels on document changes
	private ScriptDocumentListener fDocumentListener;

	// the full element manager of the document
	private ElementManager fElementManager;
	private ScriptElementMapper fElementActionsElementMapper;
	// plot selection provider for usage in document scope
	private PlotSelectionProvider fGlobalPlotProvider;

private final EditActionsWithRename fEditActions;
private final GlobalSelectionProvider fSelectionProvider;

	// for driving the ElementManagementActions menu
private final ElementManagementActions fElementActions;
private ElementPropertyMenu fElementPropertyMenu;

	// contains report generation menu items
	private final ReportsMenuManager fReportsMenuManager;
	private final BetterMenuManager fRecentFilesMenuManager;
	private final RecentItems.Listener fRecentItemsListener;

	private LevelMenuManager fLevelMenuManager;
	private MenuManager fHelpMenuManager;
	private ContributionItem fQuestionnaireItem;

	// document Settings
	private DocumentSettings fSettings;

	private WorkContext.Listener fWorkContextListener;

	private FeatureSet.Listener fFeatureSetListener;

	private boolean fIgnoreLevelActivation = false; // suppresses opening the text panel when a level gets activated

	/** leaves fullscreen before running the wrapped action */
	private class LeaveFullscreenAction extends ProxyAction {
		LeaveFullscreenAction(IAction action) {
			super(action);
		}

		@Override
		public void run() {
			// Fullscreen is left before the wrapped action runs, so that action starts from the
			// normal window state.
			fFullscreenBehavior.leaveFullscreen();
			super.run();
		}
	}

	/** forwards global search terms to all open main panels */
	private class MainPanelSearchTermsListener implements SearchFieldView.SearchTermsListener {
		@Override
		public void searchTermsChanged(String searchTerms, String otherSearchTerms) {
			// A panel view may hold no main panel or a disposed one; both are skipped so search
			// terms reach only live panels.
			for (Iterator iterator = fPanelViews.iterator(); iterator.hasNext();) {
				PanelView panelView = (PanelView) iterator.next();
				MainPanel mainPanel = panelView.getMainPanel();
				if (mainPanel != null && !mainPanel.isDisposed()) {
					mainPanel.globalSearchTermsChanged(searchTerms, otherSearchTerms);
				}
			}
		}
	}

	/**
	 * Construction order matters: the document listener and plot listener refer to
	 * fElementManager, which is assigned later, so neither may fire before that assignment.
	 */
	public MainWindow(ScriptDocument document, ContentType contentTypeForWorkingPlots, GlobalSelectionProvider globalSelectionProvider, CompoundDocumentCreator compoundDocumentCreator, LanguageToolChecker languageToolChecker, Settings appSettings, int documentID) {
		super(document.getI18n(), compoundDocumentCreator, appSettings, document.getEditManager(), documentID);

		fDocument = document;
		fLanguageToolChecker = languageToolChecker;

		fDocumentTextScope = new DocumentTextScope();

		// The node name depends on the document, and it is refreshed whenever the document's file
		// path changes.
		fSettings = new DocumentSettings(getSettingsNodeName());


		// wrapped to leave fullscreen before running
		fNewAction = new LeaveFullscreenAction(ObriVik.sNewAction);
		fOpenAction = new LeaveFullscreenAction(ObriVik.sOpenAction);
		// Save As and PDF export pass true to saveDocument, while plain Save passes false; all
		// three use the exporter info of the chosen format.
		fSaveAsAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_SAVE_AS), "document save as") {	//$NON-NLS-1$
			@Override
			public void run() {
				saveDocument(true, NativeExporter.getExporterInfo());
			}
		};
		fSaveAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_SAVE), "document save") {	//$NON-NLS-1$
			@Override
			public void run() {
				saveDocument(false, NativeExporter.getExporterInfo());
			}
		};
		// Print and PDF export leave fullscreen first; Save and Save As do not.
		fPrintAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_PRINT), "document print") {	//$NON-NLS-1$
			@Override
			public void run() {
				leaveFullscreen();
				printDocument();
			}
		};
		fExportPDFAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_EXPORT_AS_PDF), "document export pdf") {	//$NON-NLS-1$
			@Override
			public void run() {
				leaveFullscreen();
				saveDocument(true, PDFExporter.getExporterInfo());
			}
		};
		// MOD1 is the platform's primary modifier key, so the same accelerator follows each
		// platform's usual key.
		fMinimizeAction = new Action(fI18n.format(Messages.MAIN_WINDOW_MINIMIZE), IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				getShell().setMinimized(true);
			}
		};
		fCloseAction = new IconAction(fI18n.format(Messages.GENERAL_CLOSE), "close", "document close") {	//$NON-NLS-1$ //$NON-NLS-2$
			@Override
			public void run() {
				getShell().close();
			}
		};
		fSettingsAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_DOCUMENT_SETTINGS), "document properties") { //$NON-NLS-1$
			@Override
			public void run() {
				showDocumentSettings();
			}
		};


		fToggleViewButtonsAction = new Action(fI18n.format(Messages.MAIN_WINDOW_SHOW_PANEL_BUTTONS), Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				showViewButtonRow(isChecked(), true);
			}
		};
		fVersionFreeAction = new Action(fI18n.format(Messages.MAIN_WINDOW_DEMO_FREE), Action.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				// A false result cancels the switch. The radio item has already toggled by then,
				// so the menu is reset to the version that is really active.
				if(!enforceLevelLimit(FeatureSet.getFreeFeatures(), FeatureSet.Version.FREE, true)) {
					updateVersionMenu(ObriVik.getFeatureSet().modeAllowsSwitchingVersions(), ObriVik.getFeatureSet().getVersion());		// otherwise the menu selection would be only fake
					return;
				}
				ObriVik.getFeatureSet().setVersion(FeatureSet.Version.FREE);
			}
		};
		fVersionPlusAction = new Action(fI18n.format(Messages.MAIN_WINDOW_DEMO_PLUS), Action.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				if(!enforceLevelLimit(FeatureSet.getPlusFeatures(), FeatureSet.Version.PLUS, true)) {
					updateVersionMenu(ObriVik.getFeatureSet().modeAllowsSwitchingVersions(), ObriVik.getFeatureSet().getVersion());		// otherwise the menu selection would be only fake
					return;
				}
				ObriVik.getFeatureSet().setVersion(FeatureSet.Version.PLUS);
			}
		};
		// Pro is set without any level check, unlike Free and Plus.
		fVersionProAction = new Action(fI18n.format(Messages.MAIN_WINDOW_DEMO_PRO), Action.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				ObriVik.getFeatureSet().setVersion(FeatureSet.Version.PRO);
			}
		};


		fEditActions = new EditActionsWithRename(Display.getCurrent(), this, fDocument);
		// Without a provider from the caller, the window uses a private selection provider of its
		// own.
		fSelectionProvider = (globalSelectionProvider != null) ? globalSelectionProvider : new GlobalSelectionProvider();
		fGlobalPlotProvider = new PlotSelectionProvider();
		// The element manager and element mapper are attached after construction and are swapped
		// whenever another main panel becomes active.
		fElementActions = new ElementManagementActions(this, fDocument, fSelectionProvider, fGlobalPlotProvider, null);

		fMaxVisiblePanelActions = new ArrayList<>();
		fSearchTermsListener = new MainPanelSearchTermsListener();

		// -- initializations and listeners --
		fSaveAsAction.setAccelerator(SWT.MOD1 | SWT.SHIFT | 'S');
		fSaveAction.setAccelerator(SWT.MOD1 | 'S');
		fPrintAction.setAccelerator(SWT.MOD1 | 'P');
		fPrintAction.setToolTipText(fI18n.format(Messages.MAIN_WINDOW_PRINT_TOOL_TIP));
		fExportPDFAction.setAccelerator(SWT.MOD1 | 'E');
		fExportPDFAction.setToolTipText(fI18n.format(Messages.MAIN_WINDOW_EXPORT_PDF_TOOL_TIP));
		fMinimizeAction.setAccelerator(SWT.MOD1 | 'M');
		fCloseAction.setAccelerator(SWT.MOD1 | 'W');


		fReportsMenuManager = new ReportsMenuManager(fDocument, fCompoundDocumentCreator, this);
		fRecentFilesMenuManager = new BetterMenuManager(fI18n.format(Messages.MAIN_WINDOW_RECENT_FILES), IconFactory.getIcon("document open"), "recent files");
		fRecentItemsListener = new RecentItems.Listener() {
			@Override
			public void recentItemsChanged(RecentItems items) {
				ObriVik.updateRecentFilesMenuManager(fRecentFilesMenuManager);
			}
		};
		// The menu is filled once here, and the listener refills it on every change of the shared
		// recent-files list.
		ObriVik.updateRecentFilesMenuManager(fRecentFilesMenuManager);
		ObriVik.sRecentFiles.addListener(fRecentItemsListener);

		Action questionnaireAction = new Action(fI18n.format(Messages.MAIN_WINDOW_OPEN_QUESTIONNAIRE), AS_PUSH_BUTTON) {
			@Override
			public void run() {
				TestModeDialog.openQuestionnaireWebsite(fI18n);
			}
		};
		fQuestionnaireItem = new ActionContributionItem(questionnaireAction);

		fDocumentListener = new ScriptDocumentAdapter() {
			@Override
			public void elementAdded(ScriptElement parentElement, ScriptElementList elementArray, int position, ScriptElement newElement) {
				fElementActions.updateActions();
				fEditActions.updateRenameActions();
			}
			@Override
			public void elementRemoved(ScriptElement formerParent, ScriptElementList elementArray, int position, ScriptElement oldElement) {
// Reselection that runs on a later UI event, after the removal has been fully handled.
class AsyncDeselect implements Runnable{
	private final ScriptElement fRemovedElement;
	private final ScriptElement fParentElement;

	public AsyncDeselect(ScriptElement removedElement, ScriptElement parentElement) {
		super();
		fRemovedElement = removedElement;
		fParentElement = parentElement;
	}

	@Override
	public void run() {
		// ensure nothing changed since the asyncExec was invoked
		if(fRemovedElement.getContainer() != null) return;
		// It goes ahead only while the selection is empty or still the removed element; a newer
		// selection made meanwhile wins.
		if(fRemovedElement != fSelectionProvider.getSelectedElement() && fSelectionProvider.getSelectedElement() != null) return;

		// select next visible element of fParentElement, else the first step
		ScriptElement nextSelElement = fElementManager.getNextVisibleElement(fParentElement, 0);
		if (nextSelElement == null) {
			ScriptElementList allSteps = fElementManager.getAllSteps();
			if (allSteps.size() > 0)
				nextSelElement = allSteps.get(0);
		}
		fSelectionProvider.selectElement(nextSelElement, 0);
	}
}
				// If the removed element was the current plot, the document itself becomes the
				// current plot again.
				if(oldElement == fGlobalPlotProvider.getCurrentPlot()) {
					fGlobalPlotProvider.setCurrentPlot(fDocument, 0);
				}
				// The deselect happens at once and silently, and the replacement selection is
				// deferred. Listeners are therefore notified only once, by the async selection.
				if(oldElement == fSelectionProvider.getSelectedElement()) {
					// removed element was selected: select another element later
					getShell().getDisplay().asyncExec(new AsyncDeselect(oldElement, formerParent));

					// deselect without notifying, the async selection notifies
					fSelectionProvider.deselectSilently(oldElement);
				}
				fElementActions.updateActions();
				fEditActions.updateRenameActions();
			}
			@Override
			public void propertyChanged(ScriptElement element, PropertyEvent event) {
				// Cases 172 to 174 share one block, and the inner switch maps each to its
				// activation flag and text level.
				switch (event.getPropertyID()) {
					case 128:
					case 379:
						fElementActions.updateActions();
						break;
					case 96:
						for (PanelView panelView : fPanelViews) {
							panelView.updateTitleColor();
						}
						break;
					// level activation
					case 172:
					case 173:
					case 174:
						boolean levelActivated = false;
						TextLevel textLevel = null;
						switch (event.getPropertyID()) {
						case 172:
							levelActivated = fDocument.isLevelStepsActivated();
							textLevel = TextLevel.STEPS;
							break;
						case 173:
							levelActivated = fDocument.isLevelScenesActivated();
							textLevel = TextLevel.SCENES;
							break;
						case 174:
							levelActivated = fDocument.isLevelFramesActivated();
							textLevel = TextLevel.FRAMES;
							break;
						}
						// The text panel is opened only for a level that was just switched on,
						// only in the first work context, and only when fIgnoreLevelActivation is
						// not set.
						if (levelActivated && !fIgnoreLevelActivation && fWorkContexts.indexOf(fWorkContext) == 0) {
							PanelView panelView = forcePanelOpen(MainPanelFactory.PanelID.TEXT);
							if (panelView != null) {
								MainPanel mainPanel = panelView.getMainPanel();
								if (mainPanel instanceof TextPanel)
									((TextPanel) mainPanel).setTextLevel(textLevel);
							}
						}
						// Panels are closed only when this event switched a level off and no level
						// of frames, scenes or steps is still active.
						if (!levelActivated && !fDocument.isLevelFramesActivated() && !fDocument.isLevelScenesActivated() && !fDocument.isLevelStepsActivated()) {
							// close all TEXT panels and OUTLINE panels if no level active
							closeAllPanels(EnumSet.of(MainPanelFactory.PanelID.OUTLINE, MainPanelFactory.PanelID.TEXT));
						}
						updateExtrasMenu();
						break;
					case 297:
						updateElementActionsForceStepCreation();
						updateExtrasMenu();
						break;
					// structure model
					case 326:
					case 377:
					case 378:
						// Structure mode is on only when the value equals 1. In that mode the
						// active element view shows the insert-station action's label.
						boolean structureModel = fDocument.getValue(ScriptElementFactory.kStructureModelModePropertyInfo) == 1;
						fElementActions.updateActions(structureModel);
						if(structureModel) {
							fMainToolBarView.getActiveElementView().setOverriddenLabel(fElementActions.getInsertStationAction().getText());
						}
						break;
				}
			}

			@Override
			public void documentSaved(){ updateShellModifiedIndication(getShell()); }
			@Override
			public void documentFilePathChanged(){
				updateWindowTitle();
				// Settings follow the file path, so after a Save As they go to the node of the new
				// path.
				fSettings.setNodeName(getSettingsNodeName());
			}

			@Override
			public void enumerationChanged(ScriptElement element, ScriptElement firstChildToEnumerate) {
				fElementActions.updateActions();
			}

			@Override
			public void turningPointAssigned(Plot plot, TurningPoint turningPoint, ScriptElement startStep, ScriptElement endStep) {
				fElementActions.updateActions();
			}

			@Override
			public void activatedLevelsChanged() {
				fElementActions.updateActions();
				
				// View buttons and the work context may not exist yet when this event arrives, so
				// their update is skipped until they do.
				if(fViewButtons != null && fWorkContext != null) {
					updateWorkContextViewButtons();
				}
				updateElementActionsForceStepCreation();
				updateLayoutItemVisibility();
			}
		};

		fDocument.addListener(fDocumentListener);

		// initialize global plot provider and set it up as default
		fGlobalPlotProvider.setCurrentPlot(fDocument, 0);
		// Registered only after the initial setCurrentPlot, so that call cannot reach this
		// listener before fElementManager is assigned.
		fGlobalPlotProvider.addPlotListener(new PlotSelectionListener() {
			@Override
			public void plotSelected(PlotSelectionProvider provider, Plot plot, int previousID) {
				fElementManager.setPlot(plot);
				ScriptElement nextSelElement = null;
				// The document as plot shows no info. Other plots show the archive info when value
				// 157 is set and the plot-mode info otherwise, each only once as recorded in
				// OneTimeInfos.
				if(!(plot instanceof ScriptDocument)) {
					if(plot.getValue(157, false)) {
						if(!OneTimeInfos.getArchiveModeInfoShown()) {
							showArchiveModeInfo();
							OneTimeInfos.setArchiveModeInfoShown(true);
						}
					} else {
						if(!OneTimeInfos.getPlotModeInfoShown()) {
							showPlotModeInfo(plot.getName());
							OneTimeInfos.setPlotModeInfoShown(true);
						}
					}
				}
				// The new plot keeps the selection close to the old one. It falls back to the
				// plot's first step, and to null if the plot has no steps.
				nextSelElement = ElementManager.getNextVisibleElement(fSelectionProvider.getSelectedElement(), plot, 0);
				if (nextSelElement == null) {
					ScriptElementList allSteps = ElementManager.getAllSteps(plot);
					if (allSteps.size() > 0)
						nextSelElement = allSteps.get(0);
				}
				fSelectionProvider.selectElement(nextSelElement, 0);

				if(fViewButtons != null && fWorkContext != null) {
					updateWorkContextViewButtons();
				}
			}
		});
		fElementManager = new ElementManager(fDocument, true);
		fElementActions.setElementManager(fElementManager);
		fElementActionsElementMapper = new ScriptElementMapperDefault();

		// information for main panel area
		fPanelViews = new ArrayList<PanelView>(4);
		fPanelViewListener = new PanelViewListener() {
			@Override
			public void mainPanelActivated(PanelView panelView, MainPanel panel) {
				// Re-activating the active panel, or activating a panel that does not hold the
				// focus, changes nothing.
				if(panel == fActiveMainPanel || !panelView.containsFocusControl()) {
					// nothing to do
					return;
				}

				// Layout and redraw are suspended only while the top area sits in fContents. They
				// are resumed further down under the same condition, so the two blocks must stay
				// paired.
				boolean documentVisible = (fTopArea.getParent() == fContents);
				if(documentVisible) {
					getShell().setLayoutDeferred(true);
					getShell().setRedraw(false);
				}
				ToolBarManager panelToolBarManager = fMainToolBarView.getPanelToolBarManager();
				// The old panel's items are removed from the shared toolbar before its
				// toolBarItemsRemoved call, and the new panel then adds its own.
				panelToolBarManager.removeAll();
				if(isActiveMainPanelValid()) {
					fActiveMainPanel.getPanelView().setIsIndicatingKeyboardFocus(false);
					fActiveMainPanel.toolBarItemsRemoved();
				}
				fActiveMainPanel = panel;		// all actions below act on the panel
				fActiveMainPanel.getPanelView().setIsIndicatingKeyboardFocus(true);

				fActiveMainPanel.addToolBarItems(panelToolBarManager);
				panelToolBarManager.update(true);
				// update Gear menu
				gearMenuChanged(panel, panel.getGearMenuManager());

				SearchFieldView searchGroup = fMainToolBarView.getSearchGroup();
				searchGroup.getToolBarManager().removeAll();
				fActiveMainPanel.configureGlobalSearch(searchGroup);
				searchGroup.getToolBarManager().update(true);

				ElementManager elementManager = panel.getElementManager();
				ScriptElementMapper elementActionMapper = panel.getElementActionMapper();
				// A panel without its own element manager or mapper gets the window-wide ones
				// back. This stops the settings of the previous panel from staying active.
				if(elementManager != null) {
					fElementActions.setElementManager(elementManager);
				} else {
					fElementActions.setElementManager(fElementManager);	// restore the complete element manager
				}
				if(elementActionMapper != null) {
					fElementActions.setElementMapper(elementActionMapper);
				} else {
					fElementActions.setElementMapper(fElementActionsElementMapper);
				}
				updateElementActionsForceStepCreation();

				updateGlobalToolBarItems();
				fElementPropertyMenu.setPlotProvider(fActiveMainPanel.getPlotSelectionProvider());

				if(panel.needsElementButtons()) {
					fElementPropertyMenu.setElement(fSelectionProvider.getSelectedElement());
				} else {
					fElementPropertyMenu.setElement(null);
				}

				fMainToolBarView.getCurrentPlotEditor().setActiveMainPanel(fActiveMainPanel);

				if(documentVisible) {
					getShell().setLayoutDeferred(false);
					getShell().setRedraw(true);
				}
				
				fEditActions.setActiveMainPanel(panel);

				updateViewButtons();
				updatepPanelActions();
			}
			@Override
			public void panelViewFullscreenRequested(PanelView panelView) {
				panelView.setPanelState(PanelView.PanelState.FULLSCREEN);
				fFullscreenBehavior.setFullscreenPanel(panelView.getMainPanel());
				updatePanelLayout();
			}
			@Override
			public void panelViewMinimizeRequested(PanelView panelView) {
				// Deactivation comes before the state change, and focus moves to a neighbour that
				// is not minimized.
				deactivateMainPanel(panelView.getMainPanel(), fPanelViews.indexOf(panelView));
				panelView.setPanelState(PanelView.PanelState.MINIMIZED);
				updatePanelLayout();
			}
			@Override
			public void panelViewMaximizeRequested(PanelView panelView) {
				// The animated layout is scheduled before the maximized control changes, so the
				// change is animated.
				fPanelContainer.scheduleAnimatedLayout();
				fPanelContainer.setMaximizedControl(panelView, true);
				panelView.setPanelState(PanelView.PanelState.MAXIMIZED);
				updatePanelLayout();
			}
			@Override
			public void panelViewRestoreRequested(PanelView panelView) {
				fPanelContainer.scheduleAnimatedLayout();
				fPanelContainer.setMaximizedControl(null, true);
				panelView.setPanelState(PanelView.PanelState.NORMAL);
				fFullscreenBehavior.setFullscreenPanel(null);
				updatePanelLayout();
			}
			@Override
			public void panelViewDuplicateRequested(PanelView panelView) {
				MainPanel panel = panelView.getMainPanel();
				if(panel == null || panel.isDisposed()) return;
				MainPanelFactory.PanelID panelID = panel.getPanelID();
				duplicatePanelButton(panelView.getPanelIndex(), panelID, true);
			}
			@Override
			public void panelViewClosed(PanelView panelView) {
				fFullscreenBehavior.setFullscreenPanel(null);

				// update internal
				MainPanel panel = panelView.getMainPanel();
				// This must run while panelView is still in fPanelViews, so the index and its
				// neighbours at plus and minus one still match the visible order.
				deactivateMainPanel(panel, fPanelViews.indexOf(panelView));

				// update work context
				int panelIndex = panelView.getPanelIndex();
				// A temporary panel loses its button unless fIgnorePanelClosed is set. A kept
				// panel stores its layout weight in the work context instead.
				if (fWorkContext.isPanelTempoary(panelIndex)) {
					if (!fIgnorePanelClosed) {
						removePanelButton(panelIndex, false);
					}
				} else {
					fWorkContext.setPanelWeight(panelIndex, panelView.getLayoutWeight());
				}

				// dispose
				panelView.removePanelListener(this);
				fPanelViews.remove(panelView);
				storePanelViewSettings(panel);
				panelView.dispose();
				System.gc();

				// update UI
				updatePanelLayout();
			}
			private void deactivateMainPanel(MainPanel panel, int panelIndex) {
				// Only closing or minimizing the active panel needs toolbar cleanup and a new
				// focus target.
				if(fActiveMainPanel != panel) return;
				ToolBarManager panelToolBarManager = fMainToolBarView.getPanelToolBarManager();
				panelToolBarManager.removeAll();
				panelToolBarManager.update(true);
				// Gear menu becomes empty, so update
				gearMenuChanged(panel, null);
				fActiveMainPanel.toolBarItemsRemoved();
				fActiveMainPanel = null;
				// focus panel following the closed one
				// if no panel follows, alternatively focus panel preceding the closed one
				// finally use any other panel
				if(!activateIfPossible(panelIndex + 1) && !activateIfPossible(panelIndex - 1)) {
					for(int i = 0; i < fPanelViews.size(); i++) {
						if(i >= panelIndex - 1 && i <= panelIndex + 1)  continue;	// did that before
						if(activateIfPossible(i)) return;
					}
					// no panel could be activated
					// revert tool bar to original state
					fElementActions.setElementManager(fElementManager);
					fElementActions.setElementMapper(fElementActionsElementMapper);
					fEditActions.setActiveMainPanel(null);
					fElementPropertyMenu.setPlotProvider(fGlobalPlotProvider);
					fMainToolBarView.getCurrentPlotEditor().setActiveMainPanel(null);
					updateGlobalToolBarItems();
					updatepPanelActions();
				}

			}
			private boolean activateIfPossible(int i) {
				// Out-of-range indexes, minimized views and views refusing the focus all count as
				// failures.
				if(i < 0 || i >= fPanelViews.size()) return false;
				PanelView panelView = fPanelViews.get(i);
				if(panelView.isMinimized() || !panelView.setFocus()) return false;
				return true;
			}
		};
		fWorkContextListener = new WorkContext.Listener() {
			@Override
			public void panelAboutToMove(WorkContext source, int fromPanel, int toPanel) {
				// Events from other work contexts are ignored. Open panels are stored before a
				// move, and the view order is adapted after it.
				if (source != fWorkContext) return;
				storeOpenPanelsInWorkContext(fWorkContext);
			}
			@Override
			public void panelMoved(WorkContext source, int fromPanel, int toPanel) {
				if (source != fWorkContext) return;
				adoptPanelViewSorting(fromPanel, toPanel);
			}
		};
		
		fFeatureSetListener = new FeatureSet.ListenerAdapter() {
			@Override
			public void versionChanged(FeatureSet source, FeatureSet.Version newVersion) {
				updateVersionMenu(source.modeAllowsSwitchingVersions(), newVersion);
			}
			@Override
			public void featuresChanged(FeatureSet source, int newFeatures, int oldFeatures) {
				for(PanelView panelView: fPanelViews) {
					MainPanel panel = panelView.getMainPanel();
					if(panel != null) {
						panel.activeFeatureSetChanged(newFeatures, oldFeatures);
					}
				}
				if((newFeatures & 0x400) == 0) {
					fGlobalPlotProvider.setCurrentPlot(fDocument, 0);
				}
				if((newFeatures & 0x200) == 0) {
					// This assumes at least one work context exists, since index 0 is read
					// unconditionally.
					setWorkContext(fWorkContexts.get(0));
				}
				showPlotSelection(getShowPlotSelection(), getEnablePlotSelection());
				showWorkContextSelection(getShowWorkContextSelection(), getEnableWorkContextSelection());
				
				boolean enableLevels = (newFeatures & 0x800) != 0;
				enforceLevelLimit(newFeatures, source.getVersion(), false);
				updateImportMenu();
				updateExtrasMenu();
				updateLayoutItemVisibility();
				fLevelMenuManager.setVisible((oldFeatures & 0x800) != 0);
				fLevelMenuManager.setEnabled(enableLevels);
				fLevelMenuManager.getParent().update(true);
				fEditActions.setChangesActionsVisible((oldFeatures & 0x40000) != 0);
				fElementActions.updateActions();
				fElementPropertyMenu.featuresChanged(oldFeatures);
				
				// Runs from the end, so entries removed from fPanelViews while closing do not
				// shift the indexes still to visit.
				for(int i = fPanelViews.size() - 1; i >= 0; i--) {
					// close invalid (not allowed) panel views
					PanelView panelView = fPanelViews.get(i);
					MainPanel panel = panelView.getMainPanel();
					if(panel != null && !fPanelFactory.isEnabled(panel.getPanelID())) {
						panelView.close();
					}
				}
				
				updateViewButtons();
				
				if(fViewButtonContainer != null) {
					fViewButtonContainer.layout(true, true);
				}
			}
			@Override
			public void modeChanged(FeatureSet source, FeatureSet.Mode newMode, FeatureSet.Mode oldMode) {
				updateVersionMenu(source.modeAllowsSwitchingVersions(), source.getVersion());
				fQuestionnaireItem.setVisible(FeatureSet.Mode.TEST.equals(oldMode));
				
				IContributionItem helpItem = fHelpMenuManager.find("support request");
				if(helpItem != null) {
					helpItem.setVisible(FeatureSet.Mode.PAID.equals(oldMode));
					fHelpMenuManager.update(true);
				}
			}
		};
		ObriVik.getFeatureSet().addListener(fFeatureSetListener);

		// initializations and listeners different for separate window and full-screen modes
		fFullscreenBehavior = new SeparateShellFullscreenBehavior();

		fPanelFactory = new MainPanelFactory(this, fDocument, fCompoundDocumentCreator, fLanguageToolChecker, fAppSettings, fGlobalPlotProvider);
		
		// work contexts need the panel factory
		initWorkContexts(contentTypeForWorkingPlots);
		
		fLevelMenuManager = new LevelMenuManager(fDocument, this);

		initLayoutMenuManager();

		//initializations independent of separate window or full-screen modes
		fEditActions.updateRenameActions();
		updateUndoState();
		addMenuBar();
	}
}
