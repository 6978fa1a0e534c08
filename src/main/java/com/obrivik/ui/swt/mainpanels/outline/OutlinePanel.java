/*
 * Shows the elements of a script document (steps, scenes, frames, station proxies, turning points)
 * for one plot as an editable SWT/JFace tree. The plot comes from either the global plot provider
 * or a local one. Document events arrive through a ScriptDocumentAdapter and are merged into
 * asyncExec runs that refresh the active OutlineModel, the column layout, the search highlights or
 * the structure model. Visible element levels form a bit set (1 steps, 2 scenes, 4 frames),
 * computed from the configured, requested, required and document-allowed levels. Tree redraws and
 * expand events are paused by nested counters that every caller must balance. Toolbar, gear and
 * context menus are rebuilt from feature-set masks and plot properties.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementMapper;
import com.obrivik.edit.ScriptElementSelectionEvent;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.SearchAndReplace;
import com.obrivik.edit.SearchResult;
import com.obrivik.model.DefaultScriptElementVisitor;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Frame;
import com.obrivik.model.OutlineExtractor;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementFilter;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.StationProxy;
import com.obrivik.model.Step;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.ColorProperty;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.structure.StructureInfoFromDocument;
import com.obrivik.model.structure.StructureModel;
import com.obrivik.model.structure.StructureModelFactory;
import com.obrivik.model.structure.StructureModelType;
import com.obrivik.model.tree.ElementTree;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.ScriptElementTransfer;
import com.obrivik.ui.swt.dialogs.PickStructureModelDialog;
import com.obrivik.ui.swt.dialogs.TurningPointInfoDialog;
import com.obrivik.ui.swt.dialogs.pick_elements.PickElementsDialog;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.MainPanelWithHelp;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.util.AddPlotAction;
import com.obrivik.ui.swt.mainpanels.util.CurrentPlotEditor;
import com.obrivik.ui.swt.mainpanels.util.LockNumberingAction;
import com.obrivik.ui.swt.mainpanels.util.PlotColorIconGenerator;
import com.obrivik.ui.swt.mainpanels.util.UnlockNumberingAction;
import com.obrivik.ui.swt.property.BooleanPropertyAction;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.AnimatedSashForm;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.SeparatorPainter;
import com.obrivik.ui.swt.util.ShellProvider;
import com.obrivik.ui.swt.util.ToolBarMenuManager;
import com.obrivik.ui.swt.util.TreeAndTableUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.validation.FeatureSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The panel is registered as a listener on the selection and plot providers, so it both reacts to
 * outside selection and plot changes and pushes its own tree selection back through
 * fSelectionProvider. The tree viewer and outline models only exist after createTreeArea has run,
 * so methods reachable before that check fTreeViewer for null.
 */
public class OutlinePanel extends MainPanelWithHelp implements ScriptElementSelectionListener, PlotSelectionListener,
		ShellProvider {

	private static final Logger sLogger = Logger.getLogger(OutlinePanel.class);

	final ScriptDocument fDocument;
	private ScriptDocumentListener fDocumentListener;
	/**
	 * Selection is shared with the rest of the window through this provider. Tree clicks go out
	 * via selectElement, and incoming selections arrive in elementSelected.
	 */
	final ScriptElementSelectionProvider fSelectionProvider;

	/**
	 * plotSelected rewrites this flag. A global plot other than the story forces it true. A local
	 * choice makes it true only when that plot equals the global one. It is saved and restored
	 * with the panel settings.
	 */
	private boolean fFollowGlobalPlot; // true while this panel shows the plot of the global plot provider
	final PlotSelectionProvider fGlobalPlotProvider;
	/**
	 * Mirrors the plot shown in this panel and is what getPlotSelectionProvider hands out.
	 * plotSelected detaches this panel from it while setting its plot, so the change does not come
	 * back as a second plotSelected call.
	 */
	final PlotSelectionProvider fLocalPlotProvider;

	final ElementManager fElementManager;
	/**
	 * Stays null until createTreeArea calls adoptGlobalPlot. After that, plotSelected replaces a
	 * null plot with the document, so this is the document whenever the story is shown.
	 */
	Plot fPlot;
	/**
	 * Set in elementSelected when the tree has to select a substitute for the requested element.
	 * mapElementForSelection reads it, so that clicking the substitute selects the hidden element
	 * again instead of the substitute.
	 */
	private ScriptElement fInvisibleEditedElement; // selected element that is not visible in the tree itself

	private MenuCombo fPlotCombo;

	/**
	 * Created in createTreeArea, not in the constructor. Anything that can run earlier, such as
	 * elementSelected, updateAction or setFocus, tests it for null first.
	 */
	CustomTreeViewer fTreeViewer;
	private ITreeViewerListener fTreeViewerListener;
	/**
	 * True only while elementSelected sets the tree selection itself. During that time
	 * treeElementSelected ignores the viewer's selection callback, so the programmatic change is
	 * not sent back to the selection provider.
	 */
	private boolean fIgnoreSelectionEvents = false;

	/**
	 * Holds one preset model per StructureModelType, in enum order. getStructureModelIndex indexes
	 * into this list. The custom and open models are kept outside it, so their index is -1.
	 */
	private final List<OutlineModel> fOutlineModels;
	private final HashMap<StructureModelType, OutlineModel> fOutlineModelMap;
	OutlineModel fOutlineModel;
	OutlineModel fOutlineModelOpen;
	OutlineModel fOutlineModelCustom;

	/**
	 * Writes the document's FORCE_STEPS property. It is shared by the structure toolbar menu and,
	 * through fForceStepsItem, by the gear menu. updateForceStepsAction hides the item whenever
	 * the document already activates the steps level.
	 */
	private final Action fForceStepsAction;
	private final ContributionItem fForceStepsItem;

	private ToolBarManager fToolBarManager;

	private Action fExpandAllAction;
	private Action fCollapseAllAction;

	/**
	 * shouldElementBeExpanded consults this policy only after the per-element sets
	 * fExpandedElements and fCollapsedElements. The constructor and requestedElementLevelsChanged
	 * reset it to DERIVE_FROM_REQUIRED_LEVELS.
	 */
	public enum ExpandPolicy {

		/**
		 * The expanded states are derived from the requested levels.
		 */
		DERIVE_FROM_REQUIRED_LEVELS,

		/**
		 * The user expanded all elements with visible children.
		 * <p>
		 * Elements that are expanded or collapsed on their own account are exceptions to the rule.
		 */
		USER_EXPANDED_ALL,

		/**
		 * The user collapsed all elements with visible children.
		 * <p>
		 * Elements that are expanded or collapsed on their own account are exceptions to the rule.
		 */
		USER_COLLAPSED_ALL;

	}

	ExpandPolicy fExpandPolicy;

	/**
	 * Counter used for nesting redraw suspension calls.
	 */
	private int fTreeRedrawSuspended;
	/**
	 * Records the element in the topmost visible row, with a proxy replaced by its proxied
	 * element. It is stored when the outermost redraw suspension begins and used to scroll back
	 * when that suspension ends.
	 */
	private ScriptElement fLastTopItem;

	/**
	 * Counter used for nested expand event suspension calls.
	 */
	private int fExpandEventsSuspended;

	/**
	 * Holds the four colour-reset actions built in the constructor. fillColorizeManager fills it
	 * into a menu, together with the station reset action when a structure model is active.
	 */
	private final ResetPropertiesActionSet fResetColorsActionSet;
	private final Action fResetColorsOnStationsAction;
	private LockNumberingAction fLockNumberingAction;
	private UnlockNumberingAction fUnlockNumberingAction;
	
	private final ToolBarMenuManager fStructureMenu;
	private final Action fToggleStructureAction;
	private Action fConfigureStructureModelAction;

	/**
	 * The menu is rebuilt every time it opens. It holds the turning-point toggle and, when feature
	 * mask 0x4000 is visible, a submenu for choosing plots.
	 */
	private final ToolBarMenuManager fTurningPointsMenu;
	private final Action fToggleTurningPointsAction;
	/**
	 * Visibility of turning points for the plot currently shown in fPlot.
	 * fStoryTurningPointsVisible keeps the value last set while the story was shown, and the PLOT
	 * property handler reads that copy.
	 */
	private boolean fTurningPointsVisible;
	private boolean fStoryTurningPointsVisible;

	private final ToolBarMenuManager fColorHighlightsMenu;
	private final BooleanPropertyAction fToggleColorHighlightsAction;

	private Action fTogglePlotSyncAction;

	/**
	 * The levels for the document as set by the user.
	 */
	int fConfiguredVisibleLevels;

	/**
	 * The levels the current outline really has active.
	 * <p>
	 * This is a subset of fRequiredLevels & fConfiguredVisibleLevels.
	 */
	int fVisibleLevels;

	/**
	 * The levels that need to be active to show the required elements in the outline.
	 * <p>
	 * The user might not have activated them with the configuration options, though.
	 */
	private int fRequiredLevels;

	/**
	 * The levels that were last set with requestedElementLevelsChanged().
	 * <p>
	 * This is independent of any currently visible element levels, but triggers changes in them.
	 */
	int fRequestedLevels;

	/**
	 * Extra pixels added to each tree row. The gear menu picks it from the scaled sizes of -2, 0,
	 * 2 and 4, and it is stored in the global settings rather than per panel.
	 */
	int fExtraRowSpacing = 0;

	private Action fToggleStepsAction;
	private Action fToggleScenesAction;
	private Action fToggleFramesAction;
	private Action fToggleElementTypeAction;
	private Action fToggleElementNumberingAction;

	private final ColumnManager fColumnManager;

	/**
	 * Both are created in setupDragAndDrop and disposed in disposed(). They stay null if the tree
	 * area was never built.
	 */
	private DragSource fDragSource;
	private DropTarget fDropTarget;
	/**
	 * Cleared in requestedElementLevelsChanged and kept up to date by
	 * CustomTreeViewer.elementExpanded. Adding an element to one of the two sets removes it from
	 * the other, so an element is in at most one of them.
	 */
	HashSet<ScriptElement> fExpandedElements; // only contains elements expanded by the user deliberately
	HashSet<ScriptElement> fCollapsedElements; // only contains elements collapsed by the user deliberately

	/**
	 * True from scheduleModelUpdate until its async run or performModelUpdate clears it. While it
	 * is set, elementSelected, treeElementSelected and updateExpandedStates do nothing, because
	 * the update will sync the selection and the expansion anyway.
	 */
	private boolean fModelUpdateScheduled = false;
	/**
	 * ORs together every request since the last run. Example: enumerationChanged asks for a
	 * non-structural update and then elementAdded asks for a structural one; the single queued run
	 * then performs a structural update.
	 */
	private boolean fStructuralModelUpdate = false;
	private boolean fPerformingModelUpdate = false;
	/**
	 * Null means no enumeration labels are pending. enumerationChanged creates the list and queues
	 * the update. performModelUpdate refreshes the enumeration column of the listed elements and
	 * resets the field to null.
	 */
	private List<ScriptElement> fChangedEnumerationElements;

	/**
	 * Holds the current global search matches. The label code reaches it through getSearchResults,
	 * and updateSearchResults refreshes the rows whose match state may have changed.
	 */
	private final SearchAndReplace fSearchResults;
	private boolean fSearchResultsUpdateScheduled = false;

	private boolean fColumnLayoutScheduled = false;

	/**
	 * Lets the steps reset-colours action touch only Step elements.
	 */
	static final ScriptElementFilter sStepsElementFilter = new ScriptElementFilter() {
		@Override
		public boolean accept(ScriptElement element) {
			return element instanceof Step;
		}
	};

	/**
	 * Scenes and frames are treated as one level by the reset-colours action that uses this
	 * filter.
	 */
	static final ScriptElementFilter sScenesElementFilter = new ScriptElementFilter() {
		@Override
		public boolean accept(ScriptElement element) {
			return element instanceof Scene || element instanceof Frame;
		}
	};

	/**
	 * Only providers, actions, menus and the document listener are created here. The tree, the
	 * outline models and the first plot are set up later in createTreeArea. The anonymous actions
	 * refer to each other only inside run or setChecked, so the order in which they are created
	 * does not matter.
	 */
	public OutlinePanel(Composite mainPanelContainerComposite, PanelView panelView, MainPanelFactory.PanelID panelID,
			ScriptDocument document, ScriptElementSelectionProvider selectionProvider, PlotSelectionProvider plotProvider) {
		super(mainPanelContainerComposite, document.getI18n(), panelView, panelID, "outline info shown"); //$NON-NLS-1$
		fDocument = document;
		fSelectionProvider = selectionProvider;

		// Global Plot
		fGlobalPlotProvider = plotProvider;
		fGlobalPlotProvider.addPlotListener(this);
		// Local Plot
		fLocalPlotProvider = new PlotSelectionProvider();
		fLocalPlotProvider.setCurrentPlot(fGlobalPlotProvider.getCurrentPlot(), 0);
		fLocalPlotProvider.addPlotListener(this);
		fFollowGlobalPlot = true;

		fElementManager = new ElementManager(fDocument, true);
		fOutlineModels = new ArrayList<OutlineModel>();
		fOutlineModelMap = new HashMap<StructureModelType, OutlineModel>();
		// 7 is 1|2|4, so steps, scenes and frames are all configured as visible until
		// restoreSettings or setConfiguredVisibleLevels changes them.
		fConfiguredVisibleLevels = 7;
		fVisibleLevels = fConfiguredVisibleLevels;
		fSearchResults = new SearchAndReplace(fDocument);

		fToggleFramesAction = new ToggleLevelAction(this,									//
				fI18n.format(Messages.OUTLINE_SHOW_FRAMES),								//
				"toggle frames",														//
				4);

		// Overrides run so that turning steps off while scenes are also off turns scenes back on.
		// At least one of the two levels therefore stays checked.
		fToggleStepsAction = new ToggleLevelAction(this,									//
				fI18n.format(Messages.OUTLINE_SHOW_STEPS),								//
				"toggle steps",															//
				1) {
			@Override
			public void run() {
				super.run();
				if (!isChecked() && !fToggleScenesAction.isChecked()) {
					fToggleScenesAction.setChecked(true);
					fToggleScenesAction.run();
				}
			}
		};

		// Mirrors the steps toggle. setChecked also enables the frames toggle only while scenes
		// are checked, because frames are shown inside scenes (checkElementLevelNecessity adds
		// level 2 whenever frames are requested).
		fToggleScenesAction = new ToggleLevelAction(this,									//
				fI18n.format(Messages.OUTLINE_SHOW_SCENES),								//
				"toggle scenes",														//
				2,																		//
				6) {
			@Override
			public void run() {
				super.run();
				if (!isChecked() && !fToggleStepsAction.isChecked()) {
					fToggleStepsAction.setChecked(true);
					fToggleStepsAction.run();
				}
			}

			@Override
			public void setChecked(boolean checked) {
				super.setChecked(checked);
				fToggleFramesAction.setEnabled(checked);
			}
		};

		fForceStepsAction = new Action(fI18n.format(Messages.OUTLINE_FORCE_STEPS), IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				setForceSteps(isChecked());
			}
		};
		fForceStepsItem = new ActionContributionItem(fForceStepsAction);
		// Called once at construction so that the check state and the item visibility match the
		// document before any menu is shown.
		updateForceStepsAction();

		// Turning the structure on while the structure mode is still at its default value first
		// runs the structure model dialog. Cancelling it unchecks the action again, and accepting
		// it applies the chosen model. In every other case SHOW_STRUCTURE_MODEL is written without
		// undo, and a non-null result from that write leads straight to adoptStructureModel. A
		// missing plot or missing properties leave everything unchanged.
		fToggleStructureAction = new Action(fI18n.format(Messages.OUTLINE_SHOW_STRUCTURE), IAction.AS_CHECK_BOX) {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				if (fPlot == null) {
					return;
				}
				BooleanProperty p = (BooleanProperty) fPlot.findProperty(PropertyIDs.SHOW_STRUCTURE_MODEL);
				if (p == null) {
					return;
				}
				OptionProperty techniqueModelOption = (OptionProperty) fPlot.findProperty(PropertyIDs.STRUCTURE_MODEL_MODE);
				if (techniqueModelOption == null) {
					return;
				}
				if (isChecked()
						&& techniqueModelOption.isDefaultValue()) {
					if (!runStructureModelDialog(fDocument, fPlot, getShell(), hasCustomStructureModelFeature(), this, this.getText())) {
						setChecked(false);
					} else {
						adoptStructureModel();
					}
				} else {
					Object error = p.setValueNoUndo(OutlinePanel.this, isChecked());
					if (error != null) {
						adoptStructureModel();
					}
				}
			}

			@Override
			public void setChecked(boolean checked) {
				super.setChecked(checked);
				fStructureMenu.setChecked(isChecked()); // > synchronize with corresponding menu manager
			}
		};
		fToggleStructureAction.setId("show structure"); //$NON-NLS-1$
		fConfigureStructureModelAction = new Action(fI18n.format(Messages.OUTLINE_CONFIGURE_STRUCTURE_MODEL), IAction.AS_PUSH_BUTTON) {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				runStructureModelDialog(fDocument, fPlot, getShell(), hasCustomStructureModelFeature(), this, this.getText());
			}
		};
		// The menu is cleared and refilled each time it opens (setRemoveAllWhenShown). The
		// force-steps entry is added only when the document does not activate the steps level
		// itself.
		fStructureMenu = new ToolBarMenuManager(fI18n.format(Messages.OUTLINE_STRUCTURE_MODEL),
			"structure menu", "show structure", 2); //$NON-NLS-1$ //$NON-NLS-2$
		fStructureMenu.setRemoveAllWhenShown(true);
		fStructureMenu.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(fToggleStructureAction);
				manager.add(fConfigureStructureModelAction);
				if (!fDocument.isLevelStepsActivated()) {
					manager.add(new Separator());
					fForceStepsAction.setText(fI18n.format(Messages.OUTLINE_FORCE_STEPS));
					fForceStepsAction.setChecked(getForceStepsDisplay());
					manager.add(fForceStepsAction);
				}
			}
		});

		// Changing the element type column can also change the numbering column, so after the
		// change the numbering check state is read back from the column manager.
		fToggleElementTypeAction = new Action(fI18n.format(Messages.OUTLINE_SHOW_ELEMENT_TYPE), IAction.AS_CHECK_BOX) {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				getColumnManager().setShowElementType(isChecked(), true);
				fToggleElementNumberingAction.setChecked(getColumnManager().getShowElementNumbering());
			}
		};

		// Works like the type toggle in reverse. setChecked additionally enables the lock and
		// unlock numbering actions only while numbering is shown.
		fToggleElementNumberingAction = new Action(fI18n.format(Messages.OUTLINE_SHOW_NUMBERING), IAction.AS_CHECK_BOX) {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				getColumnManager().setShowElementNumbering(isChecked(), true);
				fToggleElementTypeAction.setChecked(getColumnManager().getShowElementType());
			}
			@Override
			public void setChecked(boolean checked) {
				super.setChecked(checked);
				fLockNumberingAction.setEnabled(checked);
				fUnlockNumberingAction.setEnabled(checked);
			}
		};
		
		fLockNumberingAction = new LockNumberingAction(fDocument);
		fUnlockNumberingAction = new UnlockNumberingAction(fDocument);

		// handleShowTurningPointDialogs returns true when the user cancelled or turning points
		// cannot be shown. The check is then undone and nothing else changes. Otherwise the
		// visibility is applied and the gear menu is rebuilt.
		fToggleTurningPointsAction = new Action(fI18n.format(Messages.OUTLINE_SHOW_PLOT_POINTS), IAction.AS_CHECK_BOX) {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				boolean isChecked = isChecked();
				if (isChecked && handleShowTurningPointDialogs(this)) {
					setChecked(false);
					return;
				}
				setTurningPointsVisible(isChecked, false);
				updateConfigMenu();
			}
			@Override
			public void setChecked(boolean checked) {
				super.setChecked(checked);
				fTurningPointsMenu.setChecked(isChecked()); // > synchronize with corresponding menu manager
			}
		};
		fToggleTurningPointsAction.setId("show plot-points"); //$NON-NLS-1$

		fTurningPointsMenu = new ToolBarMenuManager(fI18n.format(Messages.OUTLINE_PLOT_POINTS),
				"turning-points menu", "show plot-points", 2); //$NON-NLS-1$ //$NON-NLS-2$
		fTurningPointsMenu.setRemoveAllWhenShown(true);
		fTurningPointsMenu.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(fToggleTurningPointsAction);
				// Sub Menu
				FeatureSet featureSet = ObriVik.getFeatureSet();
				// The visible mask controls whether the plot submenu appears at all. The enabled
				// mask, together with fTurningPointsVisible, controls whether that submenu can be
				// used.
				boolean isPlotPointsFeatureVisible = (featureSet.getVisibleFeatures() & 0x4000) != 0;
				boolean isPlotPointsFeatureEnabled = (featureSet.getEnabledFeatures() & 0x4000) != 0;
				if (isPlotPointsFeatureVisible) {
					BetterMenuManager turningPointsSubMenu = new BetterMenuManager(fI18n.format(
							Messages.OUTLINE_SELECT_TURNING_POINTS));
					boolean isEnabled = fTurningPointsVisible && isPlotPointsFeatureEnabled;
					fillTurningPointManager(turningPointsSubMenu, isEnabled, isPlotPointsFeatureEnabled);
					turningPointsSubMenu.setEnabled(isEnabled);
					manager.add(turningPointsSubMenu);
				}
			}
		});

		fColorHighlightsMenu = new ToolBarMenuManager(fI18n.format(Messages.OUTLINE_COLORINGS),
				"colors menu", "format text highlight", 2); //$NON-NLS-1$ //$NON-NLS-2$
		fColorHighlightsMenu.setRemoveAllWhenShown(true);
		fColorHighlightsMenu.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				fillColorizeManager(manager);
			}
		});

		// Bound to the document's show-colour-highlights property. setChecked keeps the toolbar
		// menu's check mark equal to the action.
		fToggleColorHighlightsAction = new BooleanPropertyAction(fI18n, fDocument,
				ScriptElementFactory.kShowColorHighlightsPropertyInfo) {
			@Override
			public void setChecked(boolean checked) {
				super.setChecked(checked);
				fColorHighlightsMenu.setChecked(isChecked());
			}
		};
		fToggleColorHighlightsAction.setId("show color highlights"); //$NON-NLS-1$

		fTogglePlotSyncAction = new TogglePlotSyncAction(this);

		// Three of the actions are limited by filter (steps, scenes and frames, any element), and
		// the fourth resets any element under the general label. How the set chooses among them is
		// decided by fill, which receives the visible levels and whether colourings are shown.
		fResetColorsActionSet = new ResetPropertiesActionSet(						//
				new ResetColorsAction(													//
						fI18n.format(Messages.OUTLINE_REMOVE_COLORS_STEPS_ACTION),		//
						fI18n.format(Messages.OUTLINE_REMOVE_COLORS_STEPS_EDIT),		//
						"reset colors steps",											//
						this,															//
						sStepsElementFilter),											//
				new ResetColorsAction(													//
						fI18n.format(Messages.OUTLINE_REMOVE_COLORS_SCENES_ACTION),		//
						fI18n.format(Messages.OUTLINE_REMOVE_COLORS_SCENES_EDIT),		//
						"reset colors scenes",											//
						this,															//
						sScenesElementFilter),											//
				new ResetColorsAction(													//
						fI18n.format(Messages.OUTLINE_REMOVE_COLORS_ANY_ACTION),		//
						fI18n.format(Messages.OUTLINE_REMOVE_COLORS_ANY_EDIT),			//
						"reset colors any",												//
						this,															//
						null),															//
				new ResetColorsAction(													//
						fI18n.format(Messages.OUTLINE_REMOVE_COLORS),					//
						"reset colors any",												//
						this,															//
						null));															//
		
		// Only offered while a structure model is active (see fillColorizeManager), since station
		// proxies appear only then.
		fResetColorsOnStationsAction = new ResetColorsAction(								//
				fI18n.format(Messages.OUTLINE_REMOVE_COLORS_STATIONS_ACTION),				//
				fI18n.format(Messages.OUTLINE_REMOVE_COLORS_STATIONS_EDIT),					//
				"reset colors stations",													//
				this,																		//
				new ScriptElementFilter()													//
				{																			//
					@Override																//
					public boolean accept(ScriptElement element)							//
					{																		//
						return element instanceof StationProxy;								//
					}																		//
				});																			//
		
		fGearMenuManager = createGearMenuManager();

		// Turns document events into UI work. Most handlers only schedule updates, so a burst of
		// changes leads to one rebuild of the outline on a later display cycle.
		fDocumentListener = new ScriptDocumentAdapter() {
			@Override
			public void elementAdded(ScriptElement parent, ScriptElementList siblings,
					int pos, ScriptElement element) {
				// Adding or removing a Step does not schedule an update from these two handlers.
				// Any other element schedules a structural update, and plots additionally refresh
				// the gear menu and the turning-point visibility.
				if (element instanceof Step) {
					return;
				}
				if (element instanceof Plot) {
					updateConfigMenu();
					adoptTurningPointVisibility();
				}
				scheduleModelUpdate();
			}

			@Override
			public void elementRemoved(ScriptElement parent, ScriptElementList siblings,
					int pos, ScriptElement element) {
				if (element instanceof Step) {
					return;
				}
				if (element instanceof Plot) {
					updateConfigMenu();
					// When the plot removed is the one this panel shows on its own, the panel
					// moves to the plot that took its position, or to the last one. Example:
					// removing the third of three plots leaves two, so pos 2 is clamped to 1. With
					// no plots left, the panel falls back to the document.
					if (element == fLocalPlotProvider.getCurrentPlot() && !fFollowGlobalPlot) {
						if (pos >= siblings.size()) {
							pos = siblings.size() - 1;
						}
						if (pos >= 0) {
							fLocalPlotProvider.setCurrentPlot((Plot) siblings.get(pos), 0);
						} else {
							fLocalPlotProvider.setCurrentPlot(fDocument, 0);
						}
					}
					adoptTurningPointVisibility();
				}
				scheduleModelUpdate();
			}

			@Override
			public void propertyChanged(ScriptElement element, PropertyEvent event) {
				Property property = event.getProperty();
				switch (property.getID()) {
					case PropertyIDs.NAME:
						// A renamed turning point is redrawn where it is. If it is hidden inside a
						// CombinedTurningPoint among the roots, that combined row is redrawn
						// instead.
						if (element instanceof TurningPoint) {
							ElementTree tree = fOutlineModel.getTree();
							if (tree.hasElement(element)) {
								fTreeViewer.redrawElement(element);
							} else { // hidden turning points are children of a combined turning point
								for (ScriptElement rootElement : tree) {
									if (rootElement instanceof CombinedTurningPoint
											&& rootElement.getChildren().contains(element)) {
										fTreeViewer.redrawElement(rootElement);
										break;
									}
								}
							}
						}
						if (element instanceof Plot) {
							updateConfigMenu();
						}
						break;
					case PropertyIDs.OUTLINE:
						getColumnManager().getTreeLayout().elementChanged(element);
						break;
					case PropertyIDs.PLOT:
						// Only matters while the story is shown with story turning points. If the
						// document's plot reference now points to another plot and sub-plot
						// turning points cannot be shown individually, the set of shown turning
						// points is computed again.
						if (element == fDocument && fPlot == fDocument && fStoryTurningPointsVisible) {
							ReferenceProperty newValue = (ReferenceProperty) property;
							ReferenceProperty oldValue = (ReferenceProperty) event.getOldValue();
							Plot newPlot = (Plot) fDocument.getPlots().find(newValue.getValue());
							Plot oldPlot = (Plot) fDocument.getPlots().find(oldValue.getValue());
							if (newPlot != oldPlot && !canShowSubPlotTurningPoints()) {
								adoptTurningPointVisibility();
							}
						}
						break;
					// A changed turning-point direction only rebuilds the outline when that plot's
					// turning points are currently shown.
					case PropertyIDs.IMPULSE_DIRECTION:
					case PropertyIDs.PLOT_POINT_ONE_DIRECTION:
					case PropertyIDs.MID_POINT_DIRECTION:
					case PropertyIDs.KLIMAX_DIRECTION:
					case PropertyIDs.PLOT_POINT_TWO_DIRECTION:
					case PropertyIDs.LAST_TWIST_DIRECTION:
					case PropertyIDs.PINCH_POINT_ONE_DIRECTION:
					case PropertyIDs.PINCH_POINT_TWO_DIRECTION:
						if (element instanceof Plot) {
							Plot plot = (Plot) element;
							if (isTurningPointPlotVisible(plot)) {
								scheduleModelUpdate();
							}
						}
						break;
					case PropertyIDs.PLOT_COLOR:
						fTreeViewer.refresh();
						updateConfigMenu();
						break;
					case PropertyIDs.SHOW_STRUCTURE_MODEL:
						// Only switching the structure on for the shown plot queues a
						// structure-model check here.
						if (element == fPlot && fPlot.getValue(PropertyIDs.SHOW_STRUCTURE_MODEL, true)) {
							scheduleStructureModelUpdate();
						}
						break;
					case PropertyIDs.SYNCHRONIZE_ELEMENT_ORDER:
						if (element == fPlot) {
							updateTogglePlotSyncAction();
						}
						break;
					case PropertyIDs.TURNING_POINTS_VISIBLE_IN_STORY:
					case PropertyIDs.TURNING_POINTS_VISIBLE:
						adoptTurningPointVisibility();
						break;
					case PropertyIDs.OUTLINE_MODE:
						updateConfigMenu();
						break;
					// The allowed levels depend on the force-steps value, so the visible levels
					// are computed again first, and then the last requested levels are applied
					// again to redo the auto-expansion.
					case PropertyIDs.FORCE_STEPS:
						updateVisibleLevels();
						requestedElementLevelsChanged(fRequestedLevels);
						break;
					// Name and numbering of custom units only affect the custom model, so the
					// rebuild is limited to the story shown with that model.
					case PropertyIDs.STRUCTURE_CUSTOM_NAME:
					case PropertyIDs.STRUCTURE_CUSTOM_NUMBERING:
						if (fPlot == fDocument && fOutlineModel == fOutlineModelCustom) {
							scheduleModelUpdate();
						}
						break;
					case PropertyIDs.STRUCTURE_ACTS_COUNT:
					case PropertyIDs.STRUCTURE_MODEL_MODE:
					case PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL:
					case PropertyIDs.STRUCTURE_SEQUENCES_COUNT:
					case PropertyIDs.STRUCTURE_MODEL_MODE_TEMPLATE_STAGES:
					case PropertyIDs.STRUCTURE_MODEL_MODE_TEMPLATE_STEPS:
						if (element == fPlot) {
							scheduleStructureModelUpdate();
						}
						break;
					// The step label changes column headers, labels and action texts, so all of
					// them are refreshed.
					case PropertyIDs.STEP_LABEL:
						scheduleColumnLayoutUpdate();
						scheduleModelUpdate();
						updateForceStepsAction();
						updateToolBarItems();
						break;
					case PropertyIDs.OVERVIEW_FG_COLOR:
					case PropertyIDs.OVERVIEW_BG_COLOR:
						if (!getShowColorings() && ((ColorProperty) property).getValue() != null) {
							// a color was set while colorings are hidden -> show them
							getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									if (isDisposed()) {
										return;
									}
									fDocument.setValue(OutlinePanel.this, PropertyIDs.SHOW_COLOR_HIGHLIGHTS, true);
								}
							});
						}
						break;
					case PropertyIDs.SHOW_STORYLINE_STRIPE:
						if (element instanceof Plot) {
							fTreeViewer.getTree().redraw();
						}
						break;
					case PropertyIDs.SHOW_COLOR_HIGHLIGHTS:
						fToggleColorHighlightsAction.update();
						fTreeViewer.refresh(true);
						updateConfigMenu();
						break;
					default:
						break;
				}
			}

			@Override
			public void visibilityChanged(ScriptElement oldParent, ScriptElement element) {
				scheduleModelUpdate();
			}

			@Override
			public void plotVisibilityChanged(Plot plot, ScriptElement element, boolean visible) {
				if (plot != fPlot) {
					return;
				}
				scheduleModelUpdate();
			}

			// Elements not shown in the tree are ignored. The first changed element creates the
			// list and queues a non-structural update. Later elements are only appended until
			// performModelUpdate consumes the list.
			@Override
			public void enumerationChanged(ScriptElement parent, ScriptElement element) {
				if (!fOutlineModel.isVisibleInTree(element)) {
					return;
				}
				if (fChangedEnumerationElements == null) {
					fChangedEnumerationElements = new ArrayList<ScriptElement>();
					scheduleModelUpdate(false);
				}
				fChangedEnumerationElements.add(element);
			}

			@Override
			public void turningPointAssigned(Plot plot, TurningPoint turningPointCopy, ScriptElement oldTarget, ScriptElement newTarget) {
				if (isTurningPointPlotVisible(plot)) {
					scheduleModelUpdate();
				}
			}

			// Deferred to the display queue. updateVisibleLevels returns false when it did not
			// relayout the columns, and in that case, or when the outline extractor changed, the
			// tree is refreshed explicitly before the requested levels are applied again.
			@Override
			public void activatedLevelsChanged() {
				Display.getCurrent().asyncExec(new Runnable() {

					@Override
					public void run() {
						if (isDisposed()) {
							return;
						}
						boolean columnsNeedRefresh = !updateVisibleLevels();
						boolean extractorChanged = updateOutlineExtractor();
						if (columnsNeedRefresh || extractorChanged) {
							fTreeViewer.refresh(true);
						}
						requestedElementLevelsChanged(fRequestedLevels);

						updateForceStepsAction();
						fLockNumberingAction.updateText();
						fUnlockNumberingAction.updateText();
					}

				});
			}

			@Override
			public void outlineModeChanged() {
				fTreeViewer.refresh(true);
				updateConfigMenu(); // update checked state
			}

		};

		// Both actions are enabled only when steps and scenes or frames are visible together (see
		// updateVisibleLevels).
		fExpandAllAction = new ExpandOrCollapseAction(this, fI18n.format(Messages.OUTLINE_EXPAND_ALL),
				"list expand all", true, null); //$NON-NLS-1$
		fCollapseAllAction = new ExpandOrCollapseAction(this, fI18n.format(Messages.OUTLINE_COLLAPSE_ALL),
				"list collapse all", false, null); //$NON-NLS-1$

		fExpandedElements = new HashSet<ScriptElement>();
		fCollapsedElements = new HashSet<ScriptElement>();

		fExpandPolicy = ExpandPolicy.DERIVE_FROM_REQUIRED_LEVELS;

		// The listener is registered before the column manager exists, and events arrive from then
		// on. restoreGlobalSettings only loads the row spacing.
		fDocument.addListener(fDocumentListener);
		fColumnManager = new ColumnManager(this, fDocument);
		restoreGlobalSettings();
	}

	/**
	 * Called from createTreeArea because every OutlineModel is bound to fTreeViewer. The preset
	 * models go into the list and the map. The custom and open models are kept only in their own
	 * fields.
	 */
	private void initStructureModels() {

		// Get The Preset Models
		for (StructureModelType modelType : StructureModelType.values()) {
			addStructureModel(modelType);
		}

		// Add the Custom Model
		StructureModel model = StructureModelFactory.createCustomModel(fDocument);
		fOutlineModelCustom = new OutlineModel(model, fTreeViewer, this);

		// Add the Open Model
		StructureModel openModel = StructureModelFactory.createOpenModel(fDocument);
		fOutlineModelOpen = new OutlineModel(openModel, fTreeViewer, this);
	}

	private void addStructureModel(StructureModelType modelType) {
		StructureModel model = StructureModelFactory.createModel(modelType, fDocument);
		OutlineModel outlineModel = new OutlineModel(model, fTreeViewer, this);
		fOutlineModels.add(outlineModel);
		fOutlineModelMap.put(modelType, outlineModel);
	}

	/**
	 * Feature mask 0x20 in the enabled features decides whether a structure model may be shown at
	 * all.
	 */
	private boolean canShowStructureModel() {
		return (ObriVik.getFeatureSet().getEnabledFeatures() & 0x20) != 0;
	}

	/**
	 * Picks the model for the shown plot. The open model is returned when the feature is off,
	 * there is no plot, the plot's SHOW_STRUCTURE_MODEL is false and nothing forces it, or no
	 * preset matches. Otherwise the custom model is chosen if its mode is set and the custom
	 * feature is enabled, or else the preset whose type the document reports. Example: a hidden
	 * structure with forceStructureVisible false yields fOutlineModelOpen.
	 */
	private OutlineModel getStructureModelForPlotProperties(boolean forceStructureVisible) {
		if (canShowStructureModel()
				&& (fPlot != null)) {
			BooleanProperty showStructureProperty = (BooleanProperty) (fPlot.findProperty(PropertyIDs.SHOW_STRUCTURE_MODEL));
			if (forceStructureVisible || showStructureProperty.getValue()) {
				OptionProperty techniqueModelOption = (OptionProperty) (fPlot.findProperty(PropertyIDs.STRUCTURE_MODEL_MODE));
				if ((techniqueModelOption.getValue() == ScriptDocument.kStructureModeCustom)
						&& hasCustomStructureModelFeature()) {
					return fOutlineModelCustom;
				} else {
					StructureInfoFromDocument structureInfo = new StructureInfoFromDocument(
						fDocument); // > the document is always responsible for the standard modes
					StructureModelType modelType = structureInfo.getStructureModelType();
					OutlineModel structureModel = fOutlineModelMap.get(modelType);
					if (structureModel != null) {
						return structureModel;
					}
				}
			}
		}
		// no structure shown
		return fOutlineModelOpen;
	}

	/**
	 * Behaves as if the global provider had just announced its plot, so the usual follow rules in
	 * plotSelected apply.
	 */
	private void adoptGlobalPlot() {
		plotSelected(fGlobalPlotProvider, fGlobalPlotProvider.getCurrentPlot(), 0);
	}

	/**
	 * The custom model is always passed through setStructureModel, even when it is already active.
	 * A preset that is already active is only pointed at the new plot and rebuilt at once.
	 */
	private void adoptStructureModel() {
		OutlineModel requestedModel = getStructureModelForPlotProperties(false);
		if ((fOutlineModel != requestedModel || requestedModel == fOutlineModelCustom)) {
			setStructureModel(requestedModel);
		} else if (fOutlineModel.getPlot() != fPlot) {
			fOutlineModel.setPlot(fPlot);
			performModelUpdate(true);
		}
	}

	private boolean fStructureModelUpdateScheduled = false;

	/**
	 * Coalesces requests into one async run. The flag is cleared before the disposal check, so a
	 * run on a disposed panel does not block later scheduling.
	 */
	private void scheduleStructureModelUpdate() {
		if (fStructureModelUpdateScheduled) {
			return;
		}
		fStructureModelUpdateScheduled = true;
		getDisplay().asyncExec(new Runnable() { //> This needs to get called a little delayed
					@SuppressWarnings("synthetic-access")
					@Override
					public void run() {
						fStructureModelUpdateScheduled = false;
						if (isDisposed()) {
							return;
						}
						adoptStructureModelIfNecessary();
					}
				});
	}

	/**
	 * Walks the main window's panel views by index until getPanelView returns null. Only
	 * OutlinePanels with the same panel id showing the same plot count. If another such panel
	 * already shows the requested model, nothing happens. Otherwise only the first matching panel,
	 * when that is this one, acts: it switches the structure on, and adoptStructureModel runs
	 * either inside setShowStructureModel or directly afterwards.
	 */
	@SuppressWarnings("synthetic-access")
	private void adoptStructureModelIfNecessary() {
		boolean isOutlineShownInOtherPanel = false;
		boolean isOutlineShownInThisPanel = false;
		boolean isStructureModelVisible = false;
		MainWindow mainWindow = fPanelView.getMainWindow();
		OutlineModel requestedModel = getStructureModelForPlotProperties(true);
		int requestedOutlineModelIndex = fOutlineModels.indexOf(requestedModel);
		// Determine State (> Panel Status):
		for (int i = 0;; i++) {
			PanelView panelView = mainWindow.getPanelView(i);
			if (panelView == null) {
				break;
			}
			MainPanel otherPanel = panelView.getMainPanel();
			if (!(otherPanel instanceof OutlinePanel)) {
				continue;
			}
			if (otherPanel.getPanelID() != getPanelID()) {
				continue;
			}
			OutlinePanel otherOutlinePanel = (OutlinePanel) otherPanel;
			if (otherOutlinePanel.fPlot != fPlot) {
				continue;
			}
			if (otherOutlinePanel != this) {
				isOutlineShownInOtherPanel = true;
				int structureID = otherOutlinePanel.getStructureModelIndex();
				if (structureID == requestedOutlineModelIndex) {
					isStructureModelVisible = true;
				}
			} else if (!isOutlineShownInOtherPanel) {
				// only the first matching panel takes care of the structure property
				isOutlineShownInThisPanel = true;
			}
		}

		if (isOutlineShownInThisPanel) {
			if (!isStructureModelVisible
					&& !setShowStructureModel(true)) {
				adoptStructureModel();
			}
		}
	}

	/**
	 * Returns true only when the write reported a non-null result and adoptStructureModel has
	 * already run. It returns false when the property is missing or the write returned null,
	 * leaving the caller to adopt the model.
	 */
	private boolean setShowStructureModel(boolean visible) {
		BooleanProperty p = (BooleanProperty) fPlot.findProperty(PropertyIDs.SHOW_STRUCTURE_MODEL);
		if (p == null) {
			return false;
		}
		Object error = p.setValueNoUndo(OutlinePanel.this, visible);
		if (error != null) {
			adoptStructureModel();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The old model is deactivated before the new one takes over. The switch happens inside a
	 * redraw suspension. If checkElementLevelNecessity did not relayout, updateColumnLayout does
	 * it here. Passing null, as disposed does, only deactivates the old model and unchecks the
	 * toggle.
	 */
	private void setStructureModel(OutlineModel outlineModel) {
		if (fOutlineModel != null) {
			fOutlineModel.deActivate();
		}
		fOutlineModel = outlineModel;
		if (fOutlineModel != null) {
			suspendTreeRedraws(true);
			fOutlineModel.setPlot(fPlot);
			adoptTurningPointVisibility();

			fOutlineModel.activate(fVisibleLevels);
			if (!checkElementLevelNecessity()) {
				updateColumnLayout(); // > refreshes the labels too
			}

			suspendTreeRedraws(false);
		}
		fToggleStructureAction
				.setChecked(fOutlineModel != null && fOutlineModel != fOutlineModelOpen);
	}

	/**
	 * Feature mask 0x100000 in the enabled features decides whether custom structure models are
	 * offered and used.
	 */
	private boolean hasCustomStructureModelFeature() {
		return (ObriVik.getFeatureSet().getEnabledFeatures() & 0x100000) != 0;
	}

	/**
	 * Static so that other callers can use it with any shell. The dialog is filled from the
	 * document and its custom models. Cancelling returns false and writes nothing. OK writes every
	 * setting inside one compound edit named actionName and returns true.
	 */
	public static boolean runStructureModelDialog(ScriptDocument document,
			PropertyContainer propertyContainer, Shell shell, boolean isCustomStructureModelFeatureEnabled, Object source,
			String actionName) {
		PickStructureModelDialog dlg = new PickStructureModelDialog(shell, document.getI18n());
		dlg.setShowStepsOption(!document.isLevelStepsActivated());
		dlg.setShowCustomModelOptions(isCustomStructureModelFeatureEnabled);
		OptionPropertyInfo kStructureModelModePropertyInfo = ScriptElementFactory.kStructureModelModePropertyInfo;
		OptionPropertyInfo kStructureTemplateStagesModelPropertyInfo = ScriptElementFactory.kStructureTemplateStagesModelPropertyInfo;
		OptionPropertyInfo kStructureTemplateStepsModelPropertyInfo = ScriptElementFactory.kStructureTemplateStepsModelPropertyInfo;
		dlg.setSettings(document);

		// Null when no custom model is active, so no custom entry is preselected.
		UUID currentID = document.getValue(PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL, (UUID) null);
		ScriptElementList customModels = document.getStructureModels();
		Iterator<ScriptElement> iter = customModels.iterator();
		PickStructureModelDialog.CustomStructureModel customModel;
		while (iter.hasNext()) {
			ScriptElement element = iter.next();
			UUID id = element.getID();
			// Models without an id cannot be matched back to document elements, so they are left
			// out of the dialog.
			if (id == null) {
				continue;
			}
			String name = element.getName();
			if (name == null) {
				name = ""; //$NON-NLS-1$
			}
			String nameOfUnit = element.getValue(ScriptElementFactory.kStructureCustomNamePropertyInfo);
			if (nameOfUnit == null) {
				nameOfUnit = ""; //$NON-NLS-1$
			}
			// A stored value of 0 means numbering is on, so 0 becomes true and 1 becomes false.
			// The same mapping is written back when the dialog closes.
			boolean numbering = element.getValue(ScriptElementFactory.kStructureCustomNumberingPropertyInfo) == 0;
			customModel = new PickStructureModelDialog.CustomStructureModel(id, name, nameOfUnit, numbering);
			dlg.addCustomModel(customModel);
			// The entry just added is the last one, so its index is size - 1.
			if (id.equals(currentID)) {
				dlg.setCustomStructureIndex(dlg.getCustomModels().size() - 1);
			}
		}
		
		// JFace dialogs return 0 (Window.OK) when confirmed, so any other result is treated as
		// cancel.
		if (dlg.open() != 0) {
			return false;
		}

		// The finally block ends the compound edit even when a write throws, so the undo grouping
		// stays balanced.
		try {
			document.startCompoundEdit();

			document.setValue(source, PropertyIDs.SHOW_STRUCTURE_MODEL, true);
			document.setValue(source, PropertyIDs.STEP_LABEL, dlg.getStepLabel().ordinal());
			document.setValue(source, PropertyIDs.FORCE_STEPS, dlg.getForceSteps());
			document.setValue(source, PropertyIDs.STRUCTURE_ACTS_COUNT, dlg.getActCount());
			document.setValue(source, PropertyIDs.STRUCTURE_SEQUENCES_COUNT, dlg.getSequenceCount());
			document.setValue(source, kStructureTemplateStagesModelPropertyInfo.getID(), kStructureTemplateStagesModelPropertyInfo
					.getOptionValue(dlg.getStagesTemplate()));
			document.setValue(source, kStructureTemplateStepsModelPropertyInfo.getID(), kStructureTemplateStepsModelPropertyInfo
					.getOptionValue(dlg.getStepsTemplate()));

			// > store models
			HashSet<ScriptElement> remaining = new HashSet<ScriptElement>();
			// Entries whose name is blank are skipped and so never reach the remaining set. The
			// removal pass below then deletes their elements. Entries missing from the document
			// are created and added before their values are written.
			Iterator<PickStructureModelDialog.CustomStructureModel> customIter = dlg.getCustomModels().iterator();
			while (customIter.hasNext()) {
				customModel = customIter.next();
				if (customModel.name.trim().length() == 0) {
					continue;
				}
				ScriptElement element = document.getStructureModels().find(
					customModel.id);
				if (element == null) {
					element = ScriptElementFactory.createStructureModel(customModel.id, document);
					document.getStructureModels().add(element);
				}
				element.setName(customModel.name);
				element.setValue(source, PropertyIDs.STRUCTURE_CUSTOM_NAME, customModel.nameOfUnit);
				element.setValue(source, PropertyIDs.STRUCTURE_CUSTOM_NUMBERING, customModel.numbering ? 0 : 1);
				remaining.add(element);
			}

			Iterator<PickStructureModelDialog.CreationCompleter> copyIter = dlg.getModelCopyInfos().iterator();
			while (copyIter.hasNext()) {
				PickStructureModelDialog.CreationCompleter vCreationCompleter = copyIter.next();
				vCreationCompleter.completeCreation(document);
			}

			// Walks backwards so that removing an element does not shift the indices still to be
			// visited. Models the dialog did not keep are taken out via moveIntoContainer(source,
			// null), together with the custom stations that refer to them.
			for (int index = document.getStructureModels().size() - 1; index >= 0; index--) {
				ScriptElement element = document.getStructureModels().get(index);
				if (!remaining.contains(element)) {
					element.moveIntoContainer(source, null);

					// > eliminate stations referencing this structure model
					ScriptElementList world = document.getChildren();
					// Again walks the top-level children backwards while deleting. Only custom
					// stations whose structure-model option equals the removed model's id are
					// deleted.
					for (int stationIndex = world.size() - 1; stationIndex > 0; stationIndex--) {
						ScriptElement child = world.get(stationIndex);
						if (!Station.isCustom(child)) {
							continue;
						}
						UUID currentModelID = child.getValue(document
								.getStructureModelOptionPropertyInfo());
						if (element.getID().equals(currentModelID)) {
							sLogger.trace("Removing Station at index " + stationIndex + " associated with removed StructureModel"); //$NON-NLS-1$ //$NON-NLS-2$
							ElementManager.delete(source, child, document, null, false);
						}
					}
				}
			}

			// The active custom model is only written when the dialog reports one, so an earlier
			// choice survives when none is current.
			customModel = dlg.getCurrentCustomModel();
			if (customModel != null) {
				document.setValue(source, PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL, customModel.id);
			}
			
			// The structure mode is written last, after the counts, templates and custom models it
			// relies on are already in place.
			document.setValue(source, kStructureModelModePropertyInfo.getID(), dlg.getStructureMode());

		} finally {
			document.endCompoundEdit(actionName);
		}

		return true;
	}

	public final OutlineModel getOutlineModel() {
		return fOutlineModel;
	}

	/**
	 * Returns -1 for the custom and open models, because they are not in fOutlineModels.
	 */
	public final int getStructureModelIndex() {
		return fOutlineModels.indexOf(fOutlineModel);
	}

	/**
	 * Writing FORCE_STEPS reaches the document listener, which recomputes the levels. When the
	 * option is switched on, the selection then moves to a step: the nearest Step ancestor of the
	 * current selection, otherwise the first step visible in fPlot. Without either, the selection
	 * stays unchanged.
	 */
	private void setForceSteps(boolean forceSteps) {
		fDocument.setValue(this, PropertyIDs.FORCE_STEPS, forceSteps);
		if (forceSteps) {
			ScriptElement firstStep = null;
			if (fSelectionProvider.getSelectedElement() != null) {
				ScriptElement elementInStory = fSelectionProvider.getSelectedElement();
				while (elementInStory != null && !(elementInStory instanceof Step)) {
					elementInStory = elementInStory.getParent();
				}
				if (elementInStory instanceof Step) {
					firstStep = elementInStory;
				}
			}
			if (firstStep == null) {
				for (ScriptElement step : fDocument.getSteps()) {
					if (fPlot.isVisible(step)) {
						firstStep = step;
						break;
					}
				}
			}
			if (firstStep != null) {
				fSelectionProvider.selectElement(firstStep, 0);
			}
		}
	}

	/**
	 * Sets the active element levels to the given value.
	 * <p>
	 * This can be called independently of the actual contents of the document.
	 * The literal visible elements in the outline can be set with requestedElementLevelsChanged().
	 * 
	 * @param levels
	 * @see #requestedElementLevelsChanged(int)
	 */
	public final void setConfiguredVisibleLevels(int levels) {
		if (fConfiguredVisibleLevels == levels) {
			return;
		}
		// The check boxes follow the bits. Example: levels 3 checks steps and scenes and unchecks
		// frames. Because the scenes toggle's setChecked also sets whether the frames toggle is
		// enabled, the order of these calls matters.
		fToggleStepsAction.setChecked((levels & 1) != 0);
		fToggleScenesAction.setChecked((levels & 2) != 0);
		fToggleFramesAction.setChecked((levels & 4) != 0);
		fConfiguredVisibleLevels = levels;
		fRequiredLevels = 0; // option changed -> recheck
		requestedElementLevelsChanged(fRequestedLevels); // the active levels check is done here as well
	}

	/**
	 * Makes sure the given element levels are actually visible.
	 * <p>
	 * This takes care of the auto expand levels for the tree.
	 * 
	 * @param requestedLevels
	 * @see #setConfiguredVisibleLevels(int)
	 */
	@Override
	public void requestedElementLevelsChanged(int requestedLevels) {
		// Tree redraws and expand events are paused together, so that the programmatic expansion
		// below is neither painted step by step nor recorded as user expansion.
		fRequestedLevels = requestedLevels;
		suspendTreeRedraws(true);
		suspendExpandEvents(true);
		boolean needsColumnCheck = !checkElementLevelNecessity();

		// Requesting levels discards the user's own expand and collapse choices.
		fExpandedElements.clear();
		fCollapsedElements.clear();
		// Expansion depth follows the deepest level that is both visible and requested. Example:
		// fVisibleLevels 7 and requestedLevels 2 give 7&2&4 = 0 and 7&2&2 = 2, so the tree
		// collapses and then expands to level 2.
		if ((fVisibleLevels & requestedLevels & 4) != 0) {
			fTreeViewer.setAutoExpandLevel(3);
			fTreeViewer.expandToLevel(3);
		} else if ((fVisibleLevels & requestedLevels & 2) != 0) {
			fTreeViewer.setAutoExpandLevel(2);
			fTreeViewer.collapseAll();
			fTreeViewer.expandToLevel(2);
		} else {
			fTreeViewer.setAutoExpandLevel(1);
			fTreeViewer.collapseAll();
		}

		fExpandPolicy = ExpandPolicy.DERIVE_FROM_REQUIRED_LEVELS;
		if (needsColumnCheck) {
			getColumnManager().getTreeLayout().checkWidestEnumerationElement(false);
		}
		boolean extractorChanged = updateOutlineExtractor();
		if (extractorChanged) {
			fTreeViewer.refresh(true);
		}
		suspendExpandEvents(false);
		suspendTreeRedraws(false);
	}

	/* package */boolean checkElementLevelNecessity() {
		// Combines the requested levels with the configured bits 1, 2 and 4, and adds scenes
		// whenever frames are requested. Example: requested 4 and configured 1 give 4|1|2 = 7.
		// When the result equals fRequiredLevels the method returns false without further work;
		// otherwise it returns updateVisibleLevels' result.
		int levels = fRequestedLevels;
		if ((fConfiguredVisibleLevels & 1) != 0) {
			levels |= 1;
		}
		if ((fConfiguredVisibleLevels & 2) != 0) {
			levels |= 2;
		}
		if ((fConfiguredVisibleLevels & 4) != 0) {
			levels |= 4;
		}
		if ((fRequestedLevels & 4) != 0) { // frames require scenes
			levels |= 2;
		}
		if (levels == fRequiredLevels) {
			return false;
		}
		fRequiredLevels = levels;
		return updateVisibleLevels();
	}

	/**
	 * @return true if the columns or the enabled levels of the outline model were updated by this call
	 */
	boolean updateVisibleLevels() {
		// Visible levels are required & configured & allowed. Allowed comes from the levels the
		// document activates, plus steps when force-steps is shown. Example: required 7,
		// configured 5, document with steps and scenes only gives allowed 3, so visible is 7&5&3 =
		// 1.
		int oldVisibleLevels = fVisibleLevels;
		fVisibleLevels = fRequiredLevels;
		fVisibleLevels &= fConfiguredVisibleLevels;
		int allowedLevels = 0;
		if (fDocument.isLevelStepsActivated()) {
			allowedLevels |= 1;
			fToggleStepsAction.setEnabled(true);
			fToggleStepsAction.setChecked((fConfiguredVisibleLevels & 1) != 0);
		} else {
			fToggleStepsAction.setEnabled(false);
			fToggleStepsAction.setChecked(false);
		}
		updateForceStepsAction();
		if (getForceStepsDisplay()) {
			allowedLevels |= 1;
		}
		if (fDocument.isLevelScenesActivated()) {
			allowedLevels |= 2;
			if (fDocument.isLevelFramesActivated()) {
				allowedLevels |= 4;
			}
			fToggleScenesAction.setEnabled(fDocument.isLevelStepsActivated());

			fToggleScenesAction.setChecked((fConfiguredVisibleLevels & 6) != 0);
		} else {
			fToggleScenesAction.setEnabled(false);
			fToggleScenesAction.setChecked(fDocument.isLevelFramesActivated());
		}
		// Activated frames also allow scenes (2|4), and they enable the scenes toggle even when
		// scenes or steps are off.
		if (fDocument.isLevelFramesActivated()) {
			allowedLevels |= 2 | 4;
			fToggleScenesAction.setEnabled(true);
			fToggleFramesAction.setEnabled(true);
			fToggleFramesAction.setChecked((fConfiguredVisibleLevels & 4) != 0);
		} else {
			fToggleFramesAction.setEnabled(false);
			fToggleFramesAction.setChecked(false);
		}
		fVisibleLevels &= allowedLevels;
		boolean allMixed = (fVisibleLevels & 1) != 0
				&& (fVisibleLevels & 6) != 0;
		fExpandAllAction.setEnabled(allMixed);
		fCollapseAllAction.setEnabled(allMixed);
		suspendTreeRedraws(true);
		// When visibleLevelsChanged returns true, or there are no columns yet, the whole column
		// layout is rebuilt and the method returns true. Otherwise the model only switches its
		// enabled levels. If that changed anything, the enumeration header, the widest
		// enumeration, the selection and the status bar are refreshed.
		boolean newLevelSetAlreadyDisplayed = getColumnManager().visibleLevelsChanged(fVisibleLevels);
		ColumnInfo[] columnInfos = getColumnManager().getColumnInfos();
		if (newLevelSetAlreadyDisplayed || columnInfos == null || columnInfos.length == 0) {
			updateColumnLayout(); // > refreshes the labels too
			newLevelSetAlreadyDisplayed = true;
		} else {
			newLevelSetAlreadyDisplayed = fOutlineModel.setEnabledLevels(fVisibleLevels) || newLevelSetAlreadyDisplayed;
			if (newLevelSetAlreadyDisplayed) {
				fTreeViewer.getTree().getColumn(getColumnManager().getEnumerationColumnIndex()).setText(getEnumerationColumnLabels()[0]);
				getColumnManager().getTreeLayout().checkWidestEnumerationElement(false);
				syncSelection();
				updateStatusView(false, true);
			}
			if (fVisibleLevels != oldVisibleLevels) {
				updateConfigMenu();
			}
		}

		suspendTreeRedraws(false);
		fPanelView.notifyPanelActivated();
		return newLevelSetAlreadyDisplayed;
	}

	/**
	 * Frame outlines are forced exactly while frames are requested. The method returns true only
	 * when the extractor's setting actually changed, so callers refresh the tree only then.
	 */
	private boolean updateOutlineExtractor() {
		boolean extractorChanged = false;
		boolean forceFrameOutlines = (fRequestedLevels & 4) != 0;
		if (forceFrameOutlines != fDocument.getOutlineExtractor().getForceFrameOutlines()) {
			fDocument.getOutlineExtractor().setForceFrameOutlines(forceFrameOutlines);
			extractorChanged = true;
		}
		return extractorChanged;
	}

	@Override
	protected boolean canHideToolBar() {
		// The toolbar may be hidden only while the help group is collapsed in the sash form.
		return !fAnimatedSashForm.isChildVisible(fHelpGroup);
	}

	@Override
	protected void addFullscreenMouseListener(MainPanelWithFullscreenSupport.FullscreenMouseListener mouseListener) {
		fTreeViewer.getControl().addMouseMoveListener(mouseListener);
		fTreeViewer.getControl().addMouseTrackListener(mouseListener);
	}

	@Override
	protected void removeFullscreenMouseListener(MainPanelWithFullscreenSupport.FullscreenMouseListener mouseListener) {
		fTreeViewer.getControl().removeMouseMoveListener(mouseListener);
		fTreeViewer.getControl().removeMouseTrackListener(mouseListener);
	}

	@Override
	protected void createContentArea(AnimatedSashForm sashForm) {
		// The help group sits above the tree on Mac OS X and below it elsewhere. Its text stays
		// visible until the one-time outline info is marked as shown.
		createHelpGroup(sashForm, ObriVik.runsOnMacOSX() ? SeparatorPainter.Side.TOP : SeparatorPainter.Side.BOTTOM);
		showHelpText(!OneTimeInfos.getStoryOutlineInfoShown());
		createTreeArea(sashForm);
	}

	@Override
	protected boolean needsSeparatorLineBelowToolBar() {
		return !ObriVik.runsOnMacOSX();
	}

	/**
	 * @return true if turning points of sub plots can be shown individually
	 */
	private boolean canShowSubPlotTurningPoints() {
		return ObriVik.getFeatureSet().getVersion().equals(FeatureSet.Version.PRO);
	}

	/**
	 * The manager is kept for updateToolBarItems, which then hides or disables entries by their
	 * ids according to the feature set and the shown plot. toolBarItemsRemoved releases it again.
	 */
	@Override
	public void addToolBarItems(final ToolBarManager manager) {
		fToolBarManager = manager;
		fToolBarManager.add(fIncreaseFontSizeAction);
		fToolBarManager.add(fDecreaseFontSizeAction);
		fToolBarManager.add(new Separator());
		fToolBarManager.add(fExpandAllAction);
		fToolBarManager.add(fCollapseAllAction);
		fToolBarManager.add(new Separator());
		fToolBarManager.add(fStructureMenu);
		fToolBarManager.add(fTurningPointsMenu);
		getColumnManager().addToolBarItems(fToolBarManager);
		fToolBarManager.add(fColorHighlightsMenu);
		fToolBarManager.add(new Separator());
		fToolBarManager.add(fTogglePlotSyncAction);
		fToolBarManager.update(true);
		updateToolBarItems();
	}

	/**
	 * Sets the manager to null first, so later updateToolBarItems calls skip toolbar updates. The
	 * three drop-down menus are emptied and disposed.
	 */
	@Override
	public void toolBarItemsRemoved() {
		fToolBarManager = null;
		fStructureMenu.removeAll();
		fStructureMenu.dispose();
		fTurningPointsMenu.removeAll();
		fTurningPointsMenu.dispose();
		fColorHighlightsMenu.removeAll();
		fColorHighlightsMenu.dispose();
		getColumnManager().toolBarItemsRemoved();
	}

	@Override
	protected void fillToolBarArea(Composite toolBarComp) {
		// do nothing
	}

	@Override
	public void globalSearchTermsChanged(String findString, String scope) {
		// Only the "default" search scope affects this panel. Terms shorter than three characters
		// are replaced by an empty term. Example: "ab" clears the highlights.
		if (!"default".equals(scope)) { //$NON-NLS-1$
			return;
		}
		if (findString == null || findString.length() < 3) {
			findString = ""; //$NON-NLS-1$
		}
		fSearchResults.setSearchParameters(new SearchAndReplace.SearchParameters(findString));
		scheduleSearchResultsUpdate();
	}

	final SearchAndReplace getSearchResults() {
		return fSearchResults;
	}

	/**
	 * A burst of search changes leads to one recomputation. The queued run checks the flag because
	 * updateSearchResults clears it.
	 */
	private void scheduleSearchResultsUpdate() {
		if (fSearchResultsUpdateScheduled) {
			return;
		}
		fSearchResultsUpdateScheduled = true;
		getDisplay().asyncExec(new Runnable() { //> This needs to get called a little delayed
					@SuppressWarnings("synthetic-access")
					@Override
					public void run() {
						if (!fSearchResultsUpdateScheduled) {
							return;
						}
						if (isDisposed()) {
							return;
						}
						updateSearchResults();
					}
				});
	}

	/**
	 * Gathers the elements matched before and after collecting again. After the two removeAll
	 * calls, the first set holds the elements that stopped matching, and the second still holds
	 * every current match. Both sets are refreshed, so their rows redraw with or without
	 * highlight.
	 */
	private void updateSearchResults() {
		fSearchResultsUpdateScheduled = false;
		HashSet<ScriptElement> previouslyMatchingElements = new HashSet<ScriptElement>();
		for (SearchResult result : fSearchResults) {
			if (!(result instanceof SearchAndReplace.ElementSearchResult)) {
				continue;
			}
			previouslyMatchingElements.add(((SearchAndReplace.ElementSearchResult) result).element);
		}
		fSearchResults.reset();
		fSearchResults.collectResults(fDocument, fVisibleLevels);
		HashSet<ScriptElement> currentlyMatchingElements = new HashSet<ScriptElement>();
		for (SearchResult result : fSearchResults) {
			if (!(result instanceof SearchAndReplace.ElementSearchResult)) {
				continue;
			}
			currentlyMatchingElements.add(((SearchAndReplace.ElementSearchResult) result).element);
		}
		previouslyMatchingElements.removeAll(currentlyMatchingElements);
		currentlyMatchingElements.removeAll(previouslyMatchingElements);
		
		if (fTreeViewer != null) {
			for (ScriptElement element : previouslyMatchingElements) {
				fTreeViewer.refresh(element);
			}
			for (ScriptElement element : currentlyMatchingElements) {
				fTreeViewer.refresh(element);
			}
		}
	}

	/**
	 * The order matters. The viewer must exist before initStructureModels binds the models to it,
	 * and adoptGlobalPlot needs those models to pick and activate one. The column layout is
	 * installed on the container before the viewer is created inside it.
	 */
	private void createTreeArea(AnimatedSashForm sashForm) {
		Composite treeContainer = new Composite(sashForm, SWT.NONE);
		AnimatedSashForm.SashFormLayoutData sashFormLayoutData = new AnimatedSashForm.SashFormLayoutData();
		sashFormLayoutData.mode = AnimatedSashForm.SashFormLayoutData.Mode.FILL;
		treeContainer.setLayoutData(sashFormLayoutData);

		CustomTreeColumnLayout treeLayout = getColumnManager().getTreeLayout();
		treeContainer.setLayout(treeLayout);

		fTreeViewer = new CustomTreeViewer(treeContainer, SWT.FULL_SELECTION);
		fTreeViewer.setUseHashlookup(true);
		ColumnViewerToolTipSupport.enableFor(fTreeViewer);
		Tree outlineTree = fTreeViewer.getTree();
		outlineTree.setLinesVisible(false);
		outlineTree.setHeaderVisible(true);
		getColumnManager().init(outlineTree);
		// On expansion, children the user had expanded before are expanded again one display cycle
		// later. Expansion events raised while expand events are suspended are ignored.
		fTreeViewerListener = new ITreeViewerListener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void treeExpanded(final TreeExpansionEvent event) {
				if (ignoreTreeExpandEvents()) {
					return;
				}
				final ScriptElement element = (ScriptElement) event.getElement();
				getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (isDisposed()) {
							return;
						}
						expandChildren(element);
					}
				});
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				// do nothing
			}

			@SuppressWarnings("synthetic-access")
			private void expandChildren(ScriptElement element) {
				if (fOutlineModel == null) {
					return;
				}
				if (!fOutlineModel.hasChildren(element)) {
					return;
				}
				ScriptElement[] children = fOutlineModel.getChildren(element);
				for (int index = 0; index < children.length; index++) {
					ScriptElement child = children[index];
					if (fExpandedElements.contains(child) && fOutlineModel.hasChildren(child)) {
						fTreeViewer.setExpandedState(child, true);
					}
				}
			}
		};
		fTreeViewer.addTreeListener(fTreeViewerListener);
		outlineTree.addKeyListener(new KeyAdapter() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void keyPressed(KeyEvent e) {
				// Delete and backspace run the main window's delete action. Enter creates a new
				// element of a matching kind. Setting doit to false stops the tree's default
				// handling of these keys.
				switch (e.character) {
					case SWT.DEL:
					case SWT.BS:
						deleteSelectedElement();
						e.doit = false;
						break;
					case SWT.CR:
						createSameElementOnEnter();
						e.doit = false;
						break;
					default:
						break;
				}
			}

			// An expanded step gets a scene inserted and a collapsed step gets a sibling step. A
			// scene gets a scene. A frame alone in its container gets a scene. The first frame,
			// when collapsed, gets a scene at its parent. Any other frame gets a frame. New
			// elements go into the global provider's plot.
			@SuppressWarnings("synthetic-access")
			private void createSameElementOnEnter() {
				ScriptElement selected = fSelectionProvider.getSelectedElement();
				if (selected instanceof Step) {
					if (fTreeViewer.getExpandedState(selected)) {
						fElementManager.insertScene(selected, null, fGlobalPlotProvider.getCurrentPlot(), fSelectionProvider, false);
					} else {
						fElementManager.insertStep(selected, null, fGlobalPlotProvider.getCurrentPlot(), fSelectionProvider, false, true);
					}
				} else if (selected instanceof Scene) {
					fElementManager.insertScene(selected, null, fGlobalPlotProvider.getCurrentPlot(), fSelectionProvider, false);
				} else if (selected instanceof Frame) {
					if (selected.isAloneInContainer(null)) {
						fElementManager.insertScene(selected, null, fGlobalPlotProvider.getCurrentPlot(), fSelectionProvider, false);
					} else {
						if (selected.isFirstInContainer(null) && !fTreeViewer.getExpandedState(selected)) {
							fElementManager.insertScene(selected.getParent(), null, fGlobalPlotProvider.getCurrentPlot(), fSelectionProvider, false);
						} else {
							fElementManager.insertFrame(selected, null, fGlobalPlotProvider.getCurrentPlot(), fSelectionProvider, false);
						}
					}
				}
			}

			private void deleteSelectedElement() {
				fPanelView.getMainWindow().getElementActions().getDeleteAction().run();
			}

		});

		setupDragAndDrop(outlineTree);
		addExitMaximizedKeyListener(outlineTree);

		// Writes each plot's stored story flag back through setTurningPointsVisibleInStory before
		// any model exists. The story-wide flag is then read from the document.
		for (ScriptElement possiblePlot : fDocument.getPlots()) { // turning point visibilities
			if (!(possiblePlot instanceof Plot)) {
				continue;
			}
			setTurningPointsVisibleInStory((Plot) possiblePlot, possiblePlot.getValue(PropertyIDs.TURNING_POINTS_VISIBLE_IN_STORY, false));
		}
		fStoryTurningPointsVisible = fDocument.getValue(PropertyIDs.TURNING_POINTS_VISIBLE, false);

		initStructureModels();
		adoptGlobalPlot(); // > take over the current plot of the global plot provider
	}

	@Override
	public String getPanelName() {
		return fPanelView.getMainWindow().getPanelFactory().getPanelNameForID(getPanelID());
	}

	/**
	 * The story shows the structure and turning-point tools and hides plot sync. An individual
	 * plot hides sync and disables turning points when it is archived. Each tool's visibility
	 * comes from the visible mask and its enabled state from the enabled mask. Hidden items are
	 * found by id in the toolbar.
	 */
	private void updateToolBarItems() {
		boolean isStoryView;
		boolean isPlotPointVisible;
		boolean isSynchronizeVisible;
		if (fPlot == fDocument) {
			isStoryView = true;
			isPlotPointVisible = true;
			isSynchronizeVisible = false;
		} else {
			boolean isArchive = fPlot.getValue(PropertyIDs.ARCHIVE, false);
			isStoryView = false;
			isPlotPointVisible = !isArchive;
			isSynchronizeVisible = !isArchive;
		}
		FeatureSet featureSet = ObriVik.getFeatureSet();
		int visible = featureSet.getVisibleFeatures();
		int enabled = featureSet.getEnabledFeatures();

		updateFeatureAction(fToolBarManager, fExpandAllAction, (visible & 0x800) != 0, (enabled
				& 0x800) != 0);
		updateFeatureAction(fToolBarManager, fCollapseAllAction, (visible & 0x800) != 0, (enabled
				& 0x800) != 0);

		updateFeatureAction(fToolBarManager, fToggleStructureAction,
				isStoryView && (visible & 0x20) != 0, isStoryView && (enabled
						& 0x20) != 0);
		updateContribution(fToolBarManager, fStructureMenu.getId(), (visible & 0x20) != 0);

		updateFeatureAction(fToolBarManager, fToggleTurningPointsAction,
				(visible & 0x8000) != 0, isPlotPointVisible && (enabled
						& 0x8000) != 0);
		updateContribution(fToolBarManager, fTurningPointsMenu.getId(), (visible & 0x8000) != 0);

		updateFeatureAction(fToolBarManager, fTogglePlotSyncAction,
				isSynchronizeVisible && (visible & 0x400) != 0, isSynchronizeVisible && (enabled &
						0x400) != 0);
		updateContribution(fToolBarManager, fColorHighlightsMenu.getId(), (visible & 0x200000) != 0);
		
		for (Action action : getColumnManager().getToolbarColumnActions()) {
			updateFeatureAction(fToolBarManager, action, (visible & 0x8000) != 0,
					(enabled & 0x8000) != 0);
		}
		
		for (String id : getColumnManager().getToolbarContributions()) {
			updateContribution(fToolBarManager, id, (visible & 0x8000) != 0);
		}

		updatePlotComboVisibility();

		if (fShowHelpAction.isChecked()) {
			showHelpText(true);
		}

		if (fToolBarManager != null) {
			fToolBarManager.update(true);
		}
	}

	/**
	 * Visibility is changed on the toolbar item with the action's id, and the enabled state is
	 * changed on the action itself.
	 */
	private void updateFeatureAction(IContributionManager toolBarManager, Action action, boolean visible, boolean enabled) {
		updateContribution(toolBarManager, action.getId(), visible);
		action.setEnabled(enabled);
	}

	/**
	 * Every item with a matching id is changed. A null id throws at once. Without a toolbar
	 * manager the call does nothing.
	 */
	private void updateContribution(IContributionManager toolBarManager, String id, boolean visible) {
		if (id == null) {
			throw new RuntimeException("The item needs to have an ID for updateContribution() to work."); //$NON-NLS-1$
		}
		if (toolBarManager != null) {
			IContributionItem[] items = toolBarManager.getItems();
			for (IContributionItem item : items) {
				if (id.equals(item.getId())) {
					item.setVisible(visible);
				}
			}
		}
	}

	/**
	 * The combo is shown only when feature mask 0x400 is visible and the global provider shows the
	 * story.
	 */
	private boolean shouldShowPlotCombo() {
		return ((ObriVik.getFeatureSet().getVisibleFeatures()) & 0x400) != 0
				&& (fGlobalPlotProvider.getCurrentPlot() == fDocument);
	}

	private void updatePlotComboVisibility() {
		if (fPlotCombo == null) {
			return;
		}
		boolean showCombo = shouldShowPlotCombo();
		WidgetFactory.setControlVisible(fPlotCombo, showCombo, showCombo);
	}

	@Override
	public boolean needsGlobalPlotSelection() {
		return true;
	}

	@Override
	public boolean needsElementButtons() {
		return true;
	}

	@Override
	public ToolBarManager getToolBarManager() {
		return fToolBarManager;
	}

	/**
	 * Without feature mask 0x400 the local plot falls back to the document. Afterwards the combo,
	 * toolbar, columns and structure model are reconciled with the new features.
	 */
	@Override
	public void activeFeatureSetChanged(int visible, int available) {
		boolean multiPlotsFeatureEnabled = (visible & 0x400) != 0;
		if (!multiPlotsFeatureEnabled) {
			fLocalPlotProvider.setCurrentPlot(fDocument, 0);
		}

		updatePlotComboVisibility();
		layout(true, true);
		if (fPlotCombo != null) {
			fPlotCombo.setEnabled(multiPlotsFeatureEnabled);
		}

		updateToolBarItems();

		scheduleColumnLayoutUpdate();

		// > determine, if structure visibility changed -> specific plot settings
		adoptStructureModel();
	}

	@Override
	protected String getLeftStatusMessage() {
		// Structure status only appears for the story with the structure feature enabled. It names
		// the document's structure model or says that none is shown.
		if (fPlot != fDocument || !canShowStructureModel()) {
			return ""; //$NON-NLS-1$
		}
		if (fOutlineModel != fOutlineModelOpen) {
			return fI18n.format(Messages.OUTLINE_LEFT_STATUS_PATTERN).replaceAll("%Model%", //$NON-NLS-1$
					new StructureInfoFromDocument(fDocument).getStructureModelName(fI18n));
		} else {
			return fI18n.format(Messages.OUTLINE_LEFT_STATUS_NO_STRUCTURE);
		}
	}

	/**
	 * Counts the visible steps, scenes and frames of the shown plot. Properties are skipped, only
	 * "children" lists are descended into, and proxies of steps visit their step. The text shows
	 * steps when level 1 is visible, then frames or else scenes with the scene label. Example:
	 * levels 3, 12 steps, 40 scenes gives the steps label with 12, then " / ", then the scene
	 * label with 40.
	 */
	@Override
	protected String getRightStatusMessage() {
		if (fPlot == null) {
			return ""; //$NON-NLS-1$
		}
		final int[] quantities = new int[] { 0, 0, 0 };
		fPlot.visit(new DefaultScriptElementVisitor() {
			@Override
			public boolean visitProperty(ScriptElement scriptElement, Property property) {
				return false;
			}

			@Override
			public boolean beginVisitingElement(ScriptElement element) {
				if (!element.isVisible()) {
					return true;
				}
				if (element instanceof Proxy) {
					Proxy proxy = (Proxy) element;
					if (proxy.getProxiedElement() instanceof Step) {
						proxy.getProxiedElement().visit(this, false);
					}
				}
				Plot plot = fElementManager.getPlot();
				if (element instanceof Step && plot.isVisible(element)) {
					quantities[0]++;
				}
				if (element instanceof Scene && plot.isVisible(element)) {
					quantities[1]++;
				}
				if (element instanceof Frame && plot.isVisible(element)) {
					quantities[2]++;
				}
				return true;
			}

			@Override
			public boolean beginVisitingChildren(ScriptElement parent, String purpose) {
				return purpose.equals("children"); //$NON-NLS-1$
			}
		}, false);
		String statusText = ""; //$NON-NLS-1$
		if ((fVisibleLevels & 1) != 0) {
			statusText = fI18n.format(Messages.OUTLINE_LEFT_STATUS_STEPS_LABEL) + quantities[0];
		}
		if ((fVisibleLevels & 4) != 0) {
			if (statusText.length() > 0) {
				statusText += " / ";
			}
			statusText += fI18n.format(Messages.OUTLINE_LEFT_STATUS_SCENE_LABEL) + quantities[2];
		} else if ((fVisibleLevels & 2) != 0) {
			if (statusText.length() > 0) {
				statusText += " / ";
			}
			statusText += fI18n.format(Messages.OUTLINE_LEFT_STATUS_SCENE_LABEL) + quantities[1];
		}
		return statusText;
	}

	@Override
	public void panelLayoutChanged(PanelView.PanelState newState) {
		super.panelLayoutChanged(newState);
		// The maximized state changes which columns are laid out, so every layout change rebuilds
		// the columns.
		updateColumnLayout();
	}

	@Override
	public boolean setFocus() {
		if (fTreeViewer == null) {
			return false;
		}
		Tree tree = fTreeViewer.getTree();
		// Focus is refused while the tree is missing or disposed.
		return !tree.isDisposed() && tree.setFocus();
	}

	/**
	 * Undoes the setup in order: the tree listener, the active model (through
	 * setStructureModel(null)), both plot listeners, the document listener, drag and drop, the
	 * toolbar menus and the columns, and the superclass last.
	 */
	@Override
	protected void disposed() {
		fTreeViewer.removeTreeListener(fTreeViewerListener);
		setStructureModel(null);
		fGlobalPlotProvider.removePlotListener(this);
		fLocalPlotProvider.removePlotListener(this);
		fDocument.removeListener(fDocumentListener);
		if (fDragSource != null) {
			fDragSource.dispose();
		}
		if (fDropTarget != null) {
			fDropTarget.dispose();
		}
		toolBarItemsRemoved();
		getColumnManager().dispose();
		super.disposed();
	}

	@Override
	public PlotSelectionProvider getPlotSelectionProvider() {
		return fLocalPlotProvider;
	}

	/**
	 * A null plot gives the document's icon. The icon image is turned into a descriptor from its
	 * image data.
	 */
	final ImageDescriptor getIconForPlot(ScriptElement plot) {
		if (plot == null) {
			plot = fDocument;
		}
		return ImageDescriptor.createFromImageData(
				PlotColorIconGenerator.getIconForPlot(plot, getDisplay()).getImageData());
	}

	final ImageDescriptor getIconForPlot(UUID plotId) {
		return getIconForPlot(fDocument.getPlots().find(plotId));
	}

	/**
	 * Only offered while the global provider shows the story. The submenu lists the story, then
	 * the active storylines, then the archived ones, in the order of getSortedStorylines. A
	 * separator divides the two groups only when both are non-empty.
	 */
	@Override
	public void addExtraPlotSelectionActions(MenuCombo menuCombo) {
		if (fGlobalPlotProvider.getCurrentPlot() != fDocument) {
			return;
		}
		menuCombo.add(new Separator());
		BetterMenuManager subMenu = new BetterMenuManager(getI18n().format(
				Messages.OUTLINE_OPEN_IN_SEPARATE_PANELS));
		menuCombo.startSubMenu(subMenu);
		class OpenInSeparateOutlineAction extends Action {

			private final UUID fPlotID;

			OpenInSeparateOutlineAction(String title, UUID plotID) {
				super(title, IAction.AS_PUSH_BUTTON);
				fPlotID = plotID;
				setImageDescriptor(getIconForPlot(fPlotID));
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				getPanelView().getMainWindow().showAdditionalPlotPanel(OutlinePanel.this, fPlotID);
			}

		};

		// Pairs a storyline name with its id. compareTo orders by name without regard to case.
		class Option implements Comparable<Option> {

			public String name;
			public UUID id;

			public Option(String name, UUID id) {
				this.name = name;
				this.id = id;
			}

			@Override
			public int compareTo(Option other) {
				return name.compareToIgnoreCase(other.name);
			}

		};

		subMenu.add(new OpenInSeparateOutlineAction(getI18n().format(Messages.CURRENT_PLOT_EDITOR_STORY), fDocument.getID()));
		subMenu.add(new Separator());
		List<Option> activeOptions = new ArrayList<Option>();
		List<Option> archiveOptions = new ArrayList<Option>();
		Iterator<ScriptElement> iStoryLines = fDocument.getSortedStorylines().iterator();
		while (iStoryLines.hasNext()) {
			ScriptElement line = iStoryLines.next();
			if (!line.getValue(PropertyIDs.ARCHIVE, false)) {
				activeOptions.add(new Option(line.getName(), line.getID()));
			} else {
				archiveOptions.add(new Option(line.getName(), line.getID()));
			}
		}
		Iterator<Option> iOptions;
		iOptions = activeOptions.iterator();
		while (iOptions.hasNext()) {
			Option option = iOptions.next();
			subMenu.add(new OpenInSeparateOutlineAction(option.name, option.id));
		}
		if (activeOptions.size() > 0 && archiveOptions.size() > 0) {
			subMenu.add(new Separator());
		}
		iOptions = archiveOptions.iterator();
		while (iOptions.hasNext()) {
			Option option = iOptions.next();
			subMenu.add(new OpenInSeparateOutlineAction(option.name, option.id));
		}
		menuCombo.endSubMenu();

		menuCombo.add(new Action(fI18n.format(Messages.OUTLINE_SHOW_ALL_PLOTS_IN_SEPARATE_PANELS)) {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				if (isDisposed()) {
					return;
				}
				PanelView panelView = getPanelView();
				if (panelView == null || panelView.isDisposed()) {
					return;
				}
				MainWindow mainWindow = panelView.getMainWindow();
				if (mainWindow == null) {
					return;
				}
				mainWindow.showAllPlotPanels(OutlinePanel.this);
			}
		});
	}

	@Override
	public CurrentPlotEditor.PlotSelectionSettings getPlotSelectionSettings() {
		// The plot combo is told that this panel uses its own plot when the local and global plots
		// differ.
		CurrentPlotEditor.PlotSelectionSettings settings = super.getPlotSelectionSettings();
		settings.hasLocalPlotSelection = fLocalPlotProvider.getCurrentPlot() != fGlobalPlotProvider
				.getCurrentPlot();
		return settings;
	}

	/**
	 * For global events: a non-story plot makes the panel follow again, and a panel not following
	 * that already shows a plot ignores the event. Example: the global provider switches to the
	 * story while this panel shows plot A locally, so nothing happens. For local events, following
	 * resumes only if the chosen plot equals the global one. Null means the document. The panel is
	 * unhooked from the local provider while setting it, to avoid calling itself again.
	 */
	@Override
	public void plotSelected(PlotSelectionProvider plotProvider, Plot plot, int flags) {
		if (plotProvider == fGlobalPlotProvider) {
			if (plot != null && plot != fDocument) {
				fFollowGlobalPlot = true;
			}
			if (!fFollowGlobalPlot && fPlot != null) {
				return;
			}
		} else { // local plot provider -> follow the global plot only if the same plot was chosen
			fFollowGlobalPlot = plot == fGlobalPlotProvider.getCurrentPlot();
		}
		if (plot == null) {
			plot = fDocument;
		}
		fLocalPlotProvider.removePlotListener(this);
		fLocalPlotProvider.setCurrentPlot(plot, flags);
		fLocalPlotProvider.addPlotListener(this);
		// Refresh
		fPlot = plot;
		fElementManager.setPlot(fPlot);
		BooleanProperty showStructure = (BooleanProperty) fPlot.findProperty(PropertyIDs.SHOW_STRUCTURE_MODEL);
		fToggleStructureAction.setChecked(showStructure.getValue());
		boolean turningPointsAreVisible = fPlot.getValue(ScriptElementFactory.kTurningPointsVisiblePropertyInfo);
		// An archived plot never shows turning points. The story uses its stored flag as it is.
		// Both calls force the state, so the model is reconciled even when the flag has not
		// changed.
		if (fPlot == fDocument) {
			setTurningPointsVisible(turningPointsAreVisible, true);
		} else {
			boolean storylineArchived = fPlot.getValue(PropertyIDs.ARCHIVE, false);
			setTurningPointsVisible(turningPointsAreVisible && !storylineArchived, true);
		}
		updateTogglePlotSyncAction();
		notifyDynamicPanelNameChanged();
		adoptStructureModel();
		updateToolBarItems();
		notifyPanelColorChanged();
	}

	private void updateTogglePlotSyncAction() {
		// The action is checked when the plot does not synchronize its order with the story.
		fTogglePlotSyncAction.setChecked(!fPlot.getSynchronizesWithStory());
	}

	/**
	 * Selecting the element that is already selected adds kShowElement, so it is still brought
	 * into view. The response marks this panel as the origin, which elementSelected checks.
	 */
	final void selectElement(ScriptElement element, int flags) {
		if (fSelectionProvider.getSelectedElement() == element) {
			flags |= ScriptElementSelectionListener.kShowElement;
		}
		fSelectionProvider.selectElement(element, flags, new OutlinePanelSelectionResponse());
	}

	public final ScriptElement getSelectedElement() {
		return fSelectionProvider.getSelectedElement();
	}

	/**
	 * Feeds the current selection back through elementSelected, for example after a rebuild has
	 * changed which tree items exist.
	 */
	private void syncSelection() {
		if (fSelectionProvider.getSelectedElement() != null) {
			elementSelected(new ScriptElementSelectionEvent(fSelectionProvider.getSelectedElement(), fSelectionProvider.getSelectionFlags()));
		}
	}

	@Override
	public final void elementSelected(ScriptElementSelectionEvent event) {
		if(fTreeViewer == null)
			return;
		// While a model update is pending or the column manager is initiating the selection, the
		// update's own syncSelection will repeat this call, so the event is dropped.
		if (fModelUpdateScheduled || fColumnManager.isInitiatingSelection()) {
			return; // we are about to get notified anyway
		}
		OutlinePanelSelectionResponse response = new OutlinePanelSelectionResponse();
		// An event already carrying a response that hasResponse matches against this panel's
		// response type is skipped unless kForceResponse is set.
		if (event.hasResponse(response)
				&& ((event.flags & ScriptElementSelectionListener.kForceResponse) == 0)) {
			return;
		}
		// A proxy of a step is unwrapped to the step. A Station is replaced by its StationProxy
		// among the root elements, because the tree holds proxies for stations.
		ScriptElement element = event.element;
		if (element instanceof Proxy) {
			ScriptElement proxiedElement = ((Proxy) element).getProxiedElement();
			if (proxiedElement instanceof Step) {
				element = proxiedElement;
			}
		}
		if (element instanceof Station) { // convert Station to StationProxy
			for (ScriptElement e : fOutlineModel.getRootElements()) {
				if (e instanceof StationProxy) {
					Proxy p = (Proxy) e;
					if (p.getProxiedElement() == element) {
						element = p;
						break;
					}
				}
			}
		}

		// Creating a frame requests the frame level, so the new frame becomes visible and
		// editable.
		if (element instanceof Frame && (event.flags & ScriptElementSelectionListener.kNewElement) != 0) {
			requestedElementLevelsChanged(fRequestedLevels | 4);
		}
		boolean grabFocus = false;
		if ((event.flags & ScriptElementSelectionListener.kFocusText) != 0
				&& getPanelView().getMainWindow().isBestSuitedPanelForEditingSequenceOutline(
					this)) {
			grabFocus = true;
			setFocus();
		}
		ScriptElement elementToSelect = element;
		// Picks a substitute when the element is not in the tree. With focus requested: a step
		// with scenes or frames visible selects its first grandchild, a step with steps hidden
		// selects its first outline child, a scene selects its first visible child or else its
		// visible parent, and anything else selects its visible parent. Without focus, scenes try
		// their first visible child and everything else falls back to the visible parent.
		if (element != null && !fOutlineModel.isVisibleInTree(element)) {
			if (grabFocus) {
				if (element instanceof Step && ((fVisibleLevels & 6) != 0)
						&& element.hasChildren() && element.getChildren().get(0).hasChildren()) {
					elementToSelect = element.getChildren().get(0).getChildren().get(0);
				} else if (element instanceof Step && (fVisibleLevels & 1) == 0) {
					ScriptElement[] children = fOutlineModel.getChildren(element);
					if (children.length > 0) {
						elementToSelect = children[0];
					}
				} else if (element instanceof Scene) {
					boolean found = false;
					Iterator<ScriptElement> iter = element.getChildren().iterator();
					while (iter.hasNext()) {
						ScriptElement child = iter.next();
						if (fOutlineModel.isVisibleInTree(child)) {
							elementToSelect = child;
							found = true;
							break;
						}
					}
					if (!found) { // select its parent, which is visible
						elementToSelect = fOutlineModel.getVisibleParent(element);
					}
				} else {
					elementToSelect = fOutlineModel.getVisibleParent(element);
				}
			} else {
				boolean found = false;
				if (element instanceof Scene) {
					Iterator<ScriptElement> iter = element.getChildren().iterator();
					while (iter.hasNext()) {
						ScriptElement child = iter.next();
						if (fOutlineModel.isVisibleInTree(child)) {
							elementToSelect = child;
							found = true;
							break;
						}
					}
				}
				if (!found) { // select its parent, which is visible
					elementToSelect = fOutlineModel.getVisibleParent(element);
				}
			}
			// If no substitute was found, or it is the tree's input root, the first outline child
			// is used, or no selection when there are no children.
			if (elementToSelect == null || elementToSelect == fTreeViewer.getInput()) {
				// use first sub element
				ScriptElement[] children = fOutlineModel.getChildren(element);
				if (children.length > 0) {
					elementToSelect = children[0];
				} else {
					elementToSelect = null;
				}
			}
		}
		if (element != elementToSelect) {
			fInvisibleEditedElement = element; //> remember the element that is not visible in the tree
		} else {
			fInvisibleEditedElement = null;
		}
		StructuredSelection selectionSet = (StructuredSelection) fTreeViewer.getSelection();
		// A tree that already shows this element needs no change unless focus is being grabbed.
		if (!grabFocus && selectionSet != null && selectionSet.getFirstElement() == elementToSelect) {
			return;
		}
		// The flag makes treeElementSelected ignore the viewer's own callback, and the finally
		// block resets it even if selecting throws.
		fIgnoreSelectionEvents = true;
		try {

			event.addResponse(response);
			if (elementToSelect != null) {
				selectionSet = new StructuredSelection(elementToSelect);
			} else {
				selectionSet = new StructuredSelection();
			}
			fTreeViewer.setSelection(selectionSet, true); // reveal element
			// Editing of the outline column starts only for new or focus-text selections, and only
			// when the tree has focus, an outline edit is already running, or the panel shows
			// keyboard focus. The running edit is stopped first so its value is saved.
			if (elementToSelect != null
					&& (event.flags & (ScriptElementSelectionListener.kNewElement | ScriptElementSelectionListener.kFocusText)) != 0
					&& (fTreeViewer.getTree().isFocusControl() || fColumnManager.isEditingOutline() || fPanelView
							.isIndicatingKeyboardFocus())) {
				fColumnManager.stopEditingOutline(); // save old edited value and get rid of the editor
				fTreeViewer.getTree().setFocus();
				fTreeViewer.editElement(elementToSelect, fColumnManager.getOutlineColumnIndex());
			}
		} finally {
			fIgnoreSelectionEvents = false;
		}
	}

	/**
	 * When the clicked row stands in for a hidden element, which means the row is not in the
	 * model's tree and contains that element below it, the hidden element is returned. Otherwise
	 * frames map to their parent while frames are hidden.
	 */
	final ScriptElement mapElementForSelection(ScriptElement element) {
		ScriptElement elementToSelect;
		if (!fOutlineModel.getTree().hasElement(element) && element.hasDistantChild(fInvisibleEditedElement)) {
			elementToSelect = fInvisibleEditedElement;
		} else {
			elementToSelect = mapElementForReference(element);
		}
		return elementToSelect;
	}

	/**
	 * Ignored during a pending or running model update and during the panel's own selection
	 * changes, so rebuilds do not turn into new selections.
	 */
	final void treeElementSelected(ScriptElement selectedElement) {
		if (fModelUpdateScheduled
				|| fPerformingModelUpdate
				|| fIgnoreSelectionEvents) {
			return;
		}
		selectElement(
			mapElementForSelection(selectedElement), 0);
	}

	private void scheduleModelUpdate() {
		scheduleModelUpdate(true);
	}

	/**
	 * Only the first request queues a run; later ones just OR in their structural flag. The queued
	 * run checks the flag again because performModelUpdate can run and clear it directly, for
	 * example from adoptStructureModel.
	 */
	private void scheduleModelUpdate(boolean structuralUpdate) {
		fStructuralModelUpdate |= structuralUpdate;
		if (fModelUpdateScheduled) {
			return;
		}
		fModelUpdateScheduled = true;
		getDisplay().asyncExec(new Runnable() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				if (isDisposed()) {
					return;
				}
				if (fModelUpdateScheduled) {
					fModelUpdateScheduled = false;
					performModelUpdate(fStructuralModelUpdate);
					syncSelection();
				}
			}
		});
	}

	/**
	 * If checkElementLevelNecessity reports that the level change already relayed the columns, no
	 * further work is done. A structural update rebuilds the model. When it changed, the layout is
	 * invalidated and expansion, selection, gear menu and counts are refreshed, which also covers
	 * the widest-enumeration check.
	 */
	@SuppressWarnings("synthetic-access")
	private void performModelUpdate(boolean structuralUpdate) {
		if (checkElementLevelNecessity()) {
			return;
		}
		fPerformingModelUpdate = true;
		suspendTreeRedraws(true);
		CustomTreeColumnLayout treeLayout = getColumnManager().getTreeLayout();
		boolean checkEnumerationColumnNecessary = true;
		if (structuralUpdate && fOutlineModel.updateModel()) {
			checkEnumerationColumnNecessary = false;
			treeLayout.invalidate();
			updateExpandedStates();
			syncSelection();
			updateConfigMenu();
			updateStatusView(); // > element counts
		}
		if (fChangedEnumerationElements != null) {
			fTreeViewer.update(fChangedEnumerationElements.toArray(), getEnumerationColumnLabels());
			fChangedEnumerationElements = null;
			if (checkEnumerationColumnNecessary) {
				treeLayout.checkWidestEnumerationElement(false);
			}
		}
		fPerformingModelUpdate = false;
		fModelUpdateScheduled = false;
		// Clears the pending structural flag only if this run was structural. Example: a
		// non-structural run while a structural request is pending keeps the flag true for the
		// next run.
		fStructuralModelUpdate &= !structuralUpdate;
		suspendTreeRedraws(false);
	}

	@Override
	public ElementManager getElementManager() {
		return fElementManager;
	}

	private ScriptElement mapElementForReference(ScriptElement logicalElement) {
		// Frames are shown through their parent while the frame level is hidden.
		if (logicalElement instanceof Frame && (fVisibleLevels & 4) == 0) {
			logicalElement = logicalElement.getParent();
		}
		return logicalElement;
	}

	/**
	 * A mapper is returned only while frames are hidden, and it maps references and actions the
	 * same way. With frames visible the method returns null.
	 */
	@Override
	public ScriptElementMapper getElementActionMapper() {
		if ((fVisibleLevels & 4) == 0) {
			return new ScriptElementMapper() {
				@Override
				public ScriptElement mapElementForReference(ScriptElement logicalElement) {
					return OutlinePanel.this.mapElementForReference(logicalElement);
				}

				@Override
				public ScriptElement mapElementForAction(ScriptElement logicalElement) {
					return OutlinePanel.this.mapElementForReference(logicalElement);
				}
			};
		}
		return null; // no mapper needed
	}

	@Override
	public boolean needsStepCreation() {
		return true;
	}

	/**
	 * Cut and copy are enabled only for a selected step, scene or frame, labelled with its
	 * enumeration label. Paste needs a clipboard type the ScriptElementTransfer supports and a
	 * step, scene or frame as content, labelled with that element's type. The icon is cleared in
	 * every handled case.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void updateAction(MainPanel.ActionID actionID, IconAction action, Clipboard clipboard) {
		if (fTreeViewer == null) {
			super.updateAction(actionID, action, clipboard);
			return;
		}

		switch (actionID) {
			case CUT:
				// fall through
			case COPY: {
				action.setIcon(null);
				StructuredSelection selection = (StructuredSelection) fTreeViewer.getSelection();
				if (selection.isEmpty()) {
					break;
				}
				ScriptElement selectedElement = (ScriptElement) selection.getFirstElement();
				if (!(selectedElement instanceof Step) && !(selectedElement instanceof Scene) && !(selectedElement instanceof Frame)) {
					break;
				}
				action.setEnabled(true);
				String labelTemplate = actionID == MainPanel.ActionID.CUT ? fI18n.format(Messages.OUTLINE_ACTION_CUT) : fI18n.format(Messages.OUTLINE_ACTION_COPY);
				action.setText(labelTemplate.replace("%Element%", selectedElement.getEnumerationLabel())); //$NON-NLS-1$
				break;
			}

			case PASTE: {
				action.setIcon(null);
				ScriptElementTransfer transfer = new ScriptElementTransfer(fDocument);
				TransferData[] reTypes = clipboard.getAvailableTypes();
				boolean supported = false;
				for (int t = 0; t < reTypes.length; t++) {
					if (transfer.isSupportedType(reTypes[t])) {
						supported = true;
					}
				}
				if (!supported) {
					break;
				}
				ScriptElement clipboardElement = (ScriptElement) clipboard.getContents(transfer);
				if (clipboardElement == null || //
						(!(clipboardElement instanceof Step) && !(clipboardElement instanceof Scene) && !(clipboardElement instanceof Frame))) {
					break;
				}
				action.setEnabled(true);
				action.setText(fI18n.format(Messages.OUTLINE_ACTION_PASTE).replaceAll("%Element%", clipboardElement.getTypeLabel())); //$NON-NLS-1$
				break;
			}

			default:
				break;
		}

	}

	/**
	 * Applies the same rules as updateAction without changing the action. Select-all and find are
	 * never offered by this panel.
	 */
	@Override
	public boolean canPerformAction(MainPanel.ActionID actionID, Clipboard clipboard) {
		if (fTreeViewer == null) {
			return false;
		}
		switch (actionID) {
			case CUT:
				// fall through
			case COPY: {
				StructuredSelection selection = (StructuredSelection) fTreeViewer.getSelection();
				if (selection.isEmpty()) {
					return false;
				}
				ScriptElement selectedElement = (ScriptElement) selection.getFirstElement();
				return (selectedElement instanceof Step) || (selectedElement instanceof Scene) || (selectedElement instanceof Frame);
			}

			case PASTE: {
				ScriptElementTransfer transfer = new ScriptElementTransfer(fDocument);
				TransferData[] reTypes = clipboard.getAvailableTypes();
				boolean supported = false;
				for (int t = 0; t < reTypes.length; t++) {
					if (transfer.isSupportedType(reTypes[t])) {
						supported = true;
					}
				}
				if (!supported) {
					return false;
				}
				ScriptElement clipboardElement = (ScriptElement) clipboard.getContents(transfer);
				if (clipboardElement == null) {
					return false;
				}
				return (clipboardElement instanceof Step) //
						|| (clipboardElement instanceof Scene) || (clipboardElement instanceof Frame);
			}

			case SELECT_ALL:
				// fall through
			case FIND:
				return false;

			default:
				return false;
		}
	}

	@Override
	public void performAction(MainPanel.ActionID actionID, Clipboard clipboard) {
		if (fTreeViewer == null) {
			return;
		}
		switch (actionID) {
			case CUT:
				// fall through
			case COPY: {
				StructuredSelection selection = (StructuredSelection) fTreeViewer.getSelection();
				if (selection.isEmpty()) {
					sLogger.info("performAction(): no element selected"); //$NON-NLS-1$
					return;
				}
				ScriptElement selectedElement = (ScriptElement) selection.getFirstElement();
				if (!(selectedElement instanceof Step) && !(selectedElement instanceof Scene) && !(selectedElement instanceof Frame)) {
					sLogger.info("performAction(): CUT/COPY invalid element selected"); //$NON-NLS-1$
					return;
				}
				// A frame that is alone in its container in this plot is copied as its parent, and
				// cut deletes that parent after copying.
				if ((selectedElement instanceof Frame) && selectedElement.isAloneInContainer(fPlot)) {
					selectedElement = selectedElement.getParent();
				}
				ScriptElementTransfer transfer = new ScriptElementTransfer(fDocument);
				clipboard.setContents(new Object[] { selectedElement }, new Transfer[] { transfer });
				if (actionID == MainPanel.ActionID.CUT) {
					fElementManager.delete(selectedElement, fSelectionProvider);
				}
				break;
			}

			case PASTE: {
				StructuredSelection selection = (StructuredSelection) fTreeViewer.getSelection();
				if (selection.isEmpty()) {
					sLogger.info("performAction(): PASTE no element selected"); //$NON-NLS-1$
					return;
				}
				ScriptElement selectedElement = (ScriptElement) selection.getFirstElement();
				ScriptElementTransfer transfer = new ScriptElementTransfer(fDocument);
				TransferData[] availableTypes = clipboard.getAvailableTypes();
				boolean supported = false;
				for (int tdata = 0; tdata < availableTypes.length; tdata++) {
					if (transfer.isSupportedType(availableTypes[tdata])) {
						supported = true;
					}
				}
				if (!supported) {
					return;
				}
				ScriptElement clipboardElement = (ScriptElement) clipboard.getContents(transfer);
				if (clipboardElement == null) {
					return;
				}
				// The clipboard element is cloned into the document before insertion. The
				// insertion runs in one compound edit named after the selected element and places
				// the clone by its type next to the selection.
				ScriptElement newElement = fDocument.cloneElement(clipboardElement, fDocument, true);
				fDocument.startCompoundEdit();
				if (newElement instanceof Step) {
					fElementManager.insertStep(selectedElement, newElement, fGlobalPlotProvider.getCurrentPlot(), fSelectionProvider, false, false);
				} else if (newElement instanceof Scene) {
					fElementManager.insertScene(selectedElement, newElement, fGlobalPlotProvider.getCurrentPlot(), fSelectionProvider, false);
				} else if (newElement instanceof Frame) {
					fElementManager.insertFrame(selectedElement, newElement, fGlobalPlotProvider.getCurrentPlot(), fSelectionProvider, false);
				}
				fDocument.endCompoundEdit(fI18n.format(Messages.OUTLINE_INSERT_ELEMENT).replace("%Element%", //$NON-NLS-1$
						selectedElement.getEnumerationLabel()));
				break;
			}

			default:
				break;
		}

	}

	@Override
	public int getSuitabilityToEditSequenceOutline() {
		// Returns 1 when steps are visible, else 3 for scenes, 5 for frames and 7 when no level is
		// visible.
		if ((fVisibleLevels & 1) != 0) {
			return 1;
		}
		if ((fVisibleLevels & 2) != 0) {
			return 3;
		}
		if ((fVisibleLevels & 4) != 0) {
			return 5;
		}
		return 7;
	}

	@Override
	public void storeSettings(Settings settings) {
		super.storeSettings(settings);
		settings.putBoolean("follow-global-plot", fFollowGlobalPlot); //$NON-NLS-1$
		// The local plot id is stored only when the panel does not follow the global plot.
		if (!fFollowGlobalPlot && fPlot != null) {
			settings.put("local-plot", fPlot.getID().toString()); //$NON-NLS-1$
		}
		settings.putInt("configured-levels", fConfiguredVisibleLevels); //$NON-NLS-1$
	}

	@Override
	public void restoreSettings(Settings settings) {
		super.restoreSettings(settings);
		// A missing or malformed id makes UUID.fromString throw. The exception is caught and the
		// local plot keeps its value. The configured levels are restored in every case.
		fFollowGlobalPlot = settings.getBoolean("follow-global-plot", fFollowGlobalPlot); //$NON-NLS-1$
		if (!fFollowGlobalPlot) {
			try {
				UUID uuid = UUID.fromString(settings.get("local-plot", "")); //$NON-NLS-1$ //$NON-NLS-2$
				Iterator<ScriptElement> iter = fDocument.getPlots().iterator();
				while (iter.hasNext()) {
					ScriptElement plot = iter.next();
					if (plot.getID().equals(uuid)) {
						fLocalPlotProvider.setCurrentPlot((Plot) plot, 0);
						break;
					}
				}
			} catch (Throwable t) {
				// ignore, don't change plot
			}
		}
		setConfiguredVisibleLevels(settings.getInt("configured-levels", fConfiguredVisibleLevels)); //$NON-NLS-1$
	}

	private void storeGlobalSettings() {
		Settings settings = ObriVik.getGlobalSettings();
		settings.putInt("outline-extra-row-spacing", fExtraRowSpacing); //$NON-NLS-1$
	}

	private void restoreGlobalSettings() {
		Settings settings = ObriVik.getGlobalSettings();
		fExtraRowSpacing = settings.getInt("outline-extra-row-spacing", 0); //$NON-NLS-1$
	}

	@Override
	protected String getFontScaleContext() {
		return "overview-panel"; //$NON-NLS-1$
	}

	/**
	 * A changed font scale changes label sizes, so a column relayout is queued.
	 */
	@Override
	protected boolean setInterfaceFontScale(float scale) {
		boolean changed = super.setInterfaceFontScale(scale);
		if (changed) {
			scheduleColumnLayoutUpdate();
		}
		return changed;
	}

	private void updateConfigMenu() {
		updateConfigMenu(fPanelView.isMaximized());
	}

	/**
	 * The gear menu is emptied and rebuilt in full on every call. Story-only entries (structure
	 * and turning points) depend on the visible and enabled masks. Column, colour, font, row
	 * spacing and help entries follow. The parent manager is updated too, so the toolbar shows the
	 * new state.
	 */
	private void updateConfigMenu(boolean maximized) {
		fGearMenuManager.removeAll();
		fToggleElementTypeAction.setChecked(getColumnManager().getShowElementType());
		fToggleElementNumberingAction.setChecked(getColumnManager().getShowElementNumbering());
		BetterMenuManager numberingSubMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_NUMBERING));
		numberingSubMenu.add(fToggleElementNumberingAction);
		numberingSubMenu.add(fLockNumberingAction);
		numberingSubMenu.add(fUnlockNumberingAction);
		fGearMenuManager.add(numberingSubMenu);
		fGearMenuManager.add(fToggleElementTypeAction);
		getColumnManager().addOutlineColumnActions(fGearMenuManager, maximized, true);
		fGearMenuManager.add(new Separator());

		int enabled = ObriVik.getFeatureSet().getEnabledFeatures();
		int visible = ObriVik.getFeatureSet().getVisibleFeatures();

		if (fPlot == fDocument) {

			if ((visible & 0x20) != 0) {
				BetterMenuManager structureSubMenu = new BetterMenuManager(
						fI18n.format(Messages.OUTLINE_STRUCTURE_MODEL));
				structureSubMenu.setImageDescriptor(IconFactory.getIcon("show structure")); //$NON-NLS-1$
				structureSubMenu.add(fToggleStructureAction);
				structureSubMenu.add(fConfigureStructureModelAction);
				structureSubMenu.add(new Separator());
				structureSubMenu.add(fForceStepsItem);
				structureSubMenu.setEnabled((enabled & 0x20) != 0);
				structureSubMenu.update(true);
				fGearMenuManager.add(structureSubMenu);
			}

			if ((visible & 0x4000) != 0) {
				BetterMenuManager turningPointsSubMenu = new BetterMenuManager(
						fI18n.format(Messages.OUTLINE_PLOT_POINTS));
				turningPointsSubMenu.setImageDescriptor(IconFactory
						.getIcon("show plot-points")); //$NON-NLS-1$
				turningPointsSubMenu.add(fToggleTurningPointsAction);
				// Sub Menu
				boolean isPlotPointFeatureEnabled = (enabled & 0x4000) != 0;
				BetterMenuManager plotPointSelectSubMenu = new BetterMenuManager(
						fI18n.format(Messages.OUTLINE_SELECT_TURNING_POINTS));
				boolean isPlotPointSelectSubMenuEnabled = fTurningPointsVisible
						&& isPlotPointFeatureEnabled;
				fillTurningPointManager(
						plotPointSelectSubMenu, isPlotPointSelectSubMenuEnabled,
						isPlotPointFeatureEnabled);
				plotPointSelectSubMenu.setEnabled(isPlotPointSelectSubMenuEnabled);
				
				turningPointsSubMenu.add(plotPointSelectSubMenu);
				turningPointsSubMenu.setEnabled(isPlotPointFeatureEnabled);
				fGearMenuManager.add(turningPointsSubMenu);
			}
		}

		if ((visible & 0x8000) != 0) {
			boolean enable = ((enabled & 0x8000) != 0);
			getColumnManager().addStorylineColumnActions(fGearMenuManager,
					fI18n.format(Messages.OUTLINE_SHOW_PLOT_COLUMN_MENU), maximized, enable);
			getColumnManager().addTagColumnActions(fGearMenuManager,
					fI18n.format(Messages.OUTLINE_SHOW_TAGS_COLUMNS), maximized, enable);
			getColumnManager().addSettingColumnActions(fGearMenuManager,
					fI18n.format(Messages.OUTLINE_SHOW_SETTING_COLUMNS), maximized, enable);
			getColumnManager().addCharacterColumnActions(fGearMenuManager,
					fI18n.format(Messages.OUTLINE_CHARACTER_COLUMN), maximized, enable);
		}

		if ((visible & 0x200000) != 0) {
			BetterMenuManager colorsSubMenu = new BetterMenuManager(
					fI18n.format(Messages.OUTLINE_COLORINGS));
			colorsSubMenu.setImageDescriptor(IconFactory.getIcon("format text highlight")); //$NON-NLS-1$
			fillColorizeManager(colorsSubMenu);
			fGearMenuManager.add(colorsSubMenu);
		}
		fGearMenuManager.add(new Separator());
		fGearMenuManager.add(fFontSizeMenu);

		BetterMenuManager rowSpacingManager = new BetterMenuManager(
				fI18n.format(Messages.OUTLINE_ROW_SPACING));
		int[] spacings = new int[] { -2, 0, 2, 4 };
		String[] spacingNames = new String[] { Messages.OUTLINE_ROW_SPACING_TIGHT,
																							Messages.OUTLINE_ROW_SPACING_NORMAL,
																							Messages.OUTLINE_ROW_SPACING_WIDE,
																							Messages.OUTLINE_ROW_SPACING_EXTRA_WIDE };
		for (int i = 0; i < spacings.length; i++) {
			final int spacing = WidgetFactory.getScaledSize(spacings[i]);
			String label = fI18n.format(spacingNames[i]);
			// A radio action per scaled spacing, checked when it equals the current value.
			// Choosing it stores the value globally, sets the tree's item height from the label
			// provider and refreshes the tree.
			Action rowSpacingAction = new Action(label, IAction.AS_RADIO_BUTTON) {
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					if (fExtraRowSpacing == spacing) {
						return;
					}
					fExtraRowSpacing = spacing;
					storeGlobalSettings();
					TreeAndTableUtils.setItemHeight(fTreeViewer,
						LabelProvider.getRowHeight(0, fExtraRowSpacing));
					fTreeViewer.refresh();
				}
			};
			rowSpacingAction.setChecked(fExtraRowSpacing == spacing);
			rowSpacingManager.add(rowSpacingAction);
		}
		fGearMenuManager.add(rowSpacingManager);

		// Help
		fGearMenuManager.add(new Separator());
		fGearMenuManager.add(fShowHelpAction);

		if (ObriVik.sShowDebugActions) {
			fGearMenuManager.add(new Action("Aktualisieren (Debug-Option)") { //$NON-NLS-1$
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					fTreeViewer.refresh();
					updateExpandedStates();
				}
			});
		}
		fGearMenuManager.update(true);
		if (fGearMenuManager.getParent() != null) {
			fGearMenuManager.getParent().update(true);
		}
	}

	private void updateForceStepsAction() {
		fForceStepsAction.setText(fI18n.format(Messages.OUTLINE_FORCE_STEPS));
		fForceStepsAction.setChecked(getForceStepsDisplay());
		fForceStepsItem.setVisible(!fDocument.isLevelStepsActivated());
	}

	/**
	 * Force-steps is shown only when the document property is set and feature mask 0x40 is
	 * enabled.
	 */
	private boolean getForceStepsDisplay() {
		return fDocument.getValue(ScriptElementFactory.kForceStepsPropertyInfo)
				&& (ObriVik.getFeatureSet().getEnabledFeatures() & 0x40) != 0;
	}

	final MenuContributor createOutlineMenuContributor() {
		return new MenuContributor() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void addActions(BetterMenuManager contextMenu, String contextMenuText) {
				contextMenu.add(new Separator());
				// && binds tighter than ||, so this is MOVIE && (frames visible || (scenes visible
				// && scene headings shown)). Only then is the automatic-headings option relabelled
				// as scene headings.
				boolean showSceneHeadingOptions = (fDocument.getType() == DocumentType.MOVIE) //
						&& (((fVisibleLevels & 4) != 0) //
								|| ((fVisibleLevels & 2) != 0) //
								&& fDocument.getTreatmentTextSettings().getValue(ScriptElementFactory.kLayoutShowSceneHeadingsPropertyInfo));
				int sceneHeadingOptionValue = OutlineExtractor.Mode.AUTOMATIC_ONLY_HEADINGS.ordinal();

				OptionPropertyInfo optionProperty = ScriptElementFactory.kOutlineModePropertyInfo;
				int activeValue = fDocument.getValue(optionProperty);
				for (int i = 0; i < optionProperty.countOptions(); i++) {
					String title = optionProperty.getLocalizedOptionName(fI18n, i);
					if (showSceneHeadingOptions
							&& optionProperty.getOptionValue(i) == sceneHeadingOptionValue) {
						title = fI18n.format(com.obrivik.model.Messages.PROPERTY_OUTLINE_MODE_AUTO_ONLY_SCENE_HEADINGS);
					}
					final OptionPropertyInfo info = optionProperty;
					final int optionValue = optionProperty.getOptionValue(i);
					// Each outline mode becomes a radio action that writes the option without
					// undo, and the document's current value is checked.
					Action modeOptionAction = new Action(title, IAction.AS_RADIO_BUTTON) {
						@SuppressWarnings("synthetic-access")
						@Override
						public void run() {
							fDocument.setValueNoUndo(this, info.getID(), optionValue);
						}
					};
					modeOptionAction.setChecked(optionValue == activeValue);
					contextMenu.add(modeOptionAction);
				}
				// With no level visible, only the mode options are offered.
				if ((fVisibleLevels & 7) == 0) {
					return;
				}
				contextMenu.add(new Separator());
				// With steps and scenes or frames both visible, a submenu offers separate removal
				// for steps (level 1) and for scenes and frames (level 6). Otherwise a single
				// action covers the one visible group.
				if ((fVisibleLevels & 1) != 0
						&& (fVisibleLevels & 6) != 0) {

					BetterMenuManager multiLevelManager = new BetterMenuManager(fI18n.format(Messages.OUTLINE_REMOVE_ALL_ENTERED_OUTLINES));
					multiLevelManager.add(new RemoveOutlinesAction(
							fI18n.format(Messages.OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_STEPS_ACTION),
							fI18n.format(Messages.OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_STEPS_EDIT),
							1));
					multiLevelManager.add(new RemoveOutlinesAction(
							fI18n.format(Messages.OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_SCENES_ACTION),
							fI18n.format(Messages.OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_SCENES_EDIT),
							6));
					contextMenu.add(multiLevelManager);

				} else if ((fVisibleLevels & 1) != 0) {

					contextMenu.add(new RemoveOutlinesAction(
							fI18n.format(Messages.OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_STEPS_EDIT),
							fI18n.format(Messages.OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_STEPS_EDIT),
							1));

				} else if ((fVisibleLevels & 6) != 0) {

					contextMenu.add(new RemoveOutlinesAction(
							fI18n.format(Messages.OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_SCENES_EDIT),
							fI18n.format(Messages.OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_SCENES_EDIT),
							6));
				}
			}
		};
	}

	/**
	 * Clears the OUTLINE text of matching elements in the current outline tree, all in one
	 * compound edit named fEditName. Level bit 1 selects steps and bits 6 select scenes and
	 * frames. Elements with empty text are skipped and create no edit.
	 */
	private class RemoveOutlinesAction extends Action {

		private final String fEditName;

		private final int fLevels;

		public RemoveOutlinesAction(String text, String editName, int levels) {
			super(text);
			fEditName = editName;
			fLevels = levels;
		}

		@Override
		public void run() {
			if (fPlot == null) {
				return;
			}
			try {
				fDocument.startCompoundEdit();
				boolean steps = (fLevels & 1) != 0;
				boolean scenes = (fLevels & 6) != 0;
				Iterator<ScriptElement> iter = fOutlineModel.getTree().iterator();
				while (iter.hasNext()) {
					ScriptElement element = iter.next();
					boolean doRemove;
					if (element instanceof Step) {
						doRemove = steps;
					} else if (element instanceof Scene || element instanceof Frame) {
						doRemove = scenes;
					} else {
						continue;
					}
					if (doRemove) {
						String old = element.getValue(PropertyIDs.OUTLINE, ""); //$NON-NLS-1$
						if (old == null || old.length() <= 0) {
							continue;
						}
						element.setValue(OutlinePanel.this, PropertyIDs.OUTLINE, ""); //$NON-NLS-1$
					}
				}
			} finally {
				fDocument.endCompoundEdit(fEditName);
			}
		}

	}// RemoveOutlinesAction

	/**
	 * One check box per non-archived storyline, checked when turning points are shown and that
	 * plot is flagged. Checking one while turning points are hidden first clears every story flag,
	 * so only that plot shows.
	 */
	private void fillTurningPointManager(IMenuManager menuManager, boolean enableExisting, boolean enableNew) {
		for (ScriptElement possiblePlot : fDocument.getSortedStorylines()) {
			final Plot plot = (Plot) possiblePlot;
			boolean isArchive = plot.getValue(PropertyIDs.ARCHIVE, false);
			if (isArchive) {
				continue;
			}
			Action action = new Action(plot.getName(), IAction.AS_CHECK_BOX) {
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					if (isChecked()) {
						if (!fTurningPointsVisible) {
							clearTurningPointsInStory();
						}
						setTurningPointsVisibleInStory(plot, true);
						setTurningPointsVisible(true, false);
					} else {
						setTurningPointsVisibleInStory(plot, false);
					}
				}
			};
			action.setChecked(
				fTurningPointsVisible && isTurningPointPlotVisible(plot));
			action.setEnabled(enableExisting);
			action.setImageDescriptor(
				ImageDescriptor.createFromImageData(
					PlotColorIconGenerator.getIconForPlot(plot, getDisplay()).getImageData()));
			menuManager.add(action);
		}
		menuManager.add(new Separator());
		// Creates a plot inside a compound edit and opens the plot editor. When the editor
		// completes, the callback adds the plot and shows its turning points.
		class TurningPointPlotCreationAction extends AddPlotAction {

			TurningPointPlotCreationAction(PlotSelectionProvider plotSelectionProvider) {
				super(OutlinePanel.this.fDocument, plotSelectionProvider);
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				fDocument.startCompoundEdit();
				try {
					final Plot plot = createPlot(fDocument);
					CurrentPlotEditor.editPlot(this, plot, fDocument, getShell(),
						false, true, new Runnable() {
							@Override
							public void run() {
								addPlot(this, plot, fDocument, null);
								setTurningPointsVisibleInStory(plot, true);
								setTurningPointsVisible(true, false);
							}
						});
				} finally {
					fDocument.endCompoundEdit(fI18n.format(Messages.OUTLINE_CREATE_NEW_PLOT_EDIT));
				}
			}

		};
		TurningPointPlotCreationAction newPlotAction = new TurningPointPlotCreationAction(fLocalPlotProvider);
		newPlotAction.setText(fI18n.format(Messages.OUTLINE_CREATE_NEW_PLOT_LABEL));
		newPlotAction.setEnabled(enableNew);
		menuManager.add(newPlotAction);
		menuManager.update(true);
	}

	/**
	 * The station reset action is added only while a structure model is active. The reset set is
	 * refilled on every call, so an earlier extra action does not remain.
	 */
	private void fillColorizeManager(IMenuManager menuManager) {
		menuManager.add(fToggleColorHighlightsAction);
		fResetColorsActionSet.clearExtraActions();
		if (fOutlineModel != fOutlineModelOpen) {
			fResetColorsActionSet.addExtraAction(fResetColorsOnStationsAction);
		}
		fResetColorsActionSet.fill(menuManager, fI18n.format(Messages.OUTLINE_REMOVE_COLORS),
			fVisibleLevels, getShowColorings());
	}

	/**
	 * Returns true when turning points must not be switched on. With no plots, it offers to create
	 * one and cancels if the user declines or no plot was made. With several plots, sub-plot
	 * support and no earlier display, a picker preselects the main plot, or all plots if there is
	 * none, and then writes each plot's flag. Without sub-plot support, a main plot that is
	 * archived or missing cancels after a message.
	 */
	private boolean handleShowTurningPointDialogs(Object source) {
		boolean hasShownActualTurningPointInfoDialog = false;
		if (fPlot == fDocument && !OneTimeInfos.getTurningPointInfoShown()) {
			new TurningPointInfoDialog(getShell(), fI18n).open();
			hasShownActualTurningPointInfoDialog = true;
			OneTimeInfos.setTurningPointInfoShown(true);
		}

		int plotCount = fDocument.countNonArchivePlots();
		boolean canShowSubplotTPs = canShowSubPlotTurningPoints();
		if (plotCount == 0) {
			String message = fI18n.format(Messages.OUTLINE_CANNOT_SHOW_PLOT_POINTS_NO_PLOT);
			if (!hasShownActualTurningPointInfoDialog) {
				String plotCreationMessage = message + "\n\n"; //$NON-NLS-1$
				if (canShowSubplotTPs) {
					plotCreationMessage += fI18n.format(
						Messages.OUTLINE_CONFIGURE_VISIBLE_PLOT_POINTS_IN_CONFIG_MENU);
				} else {
					plotCreationMessage += fI18n.format(
						Messages.OUTLINE_CONFIGURE_VISIBLE_PLOTS_NO_SUB_PLOTS).replaceAll(
						"%AppName%", "ObriVik").replaceAll( //$NON-NLS-1$ //$NON-NLS-2$
						"%Version%", ObriVik.getFeatureSet().getVersion().name()); //$NON-NLS-1$
				}
				message = plotCreationMessage;
			}
			MessageDialog dialog = new MessageDialog(
					getShell(), fI18n.format(Messages.OUTLINE_NO_PLOTS), null, message,
					MessageDialog.INFORMATION, new String[] {
							fI18n.format(Messages.OUTLINE_CREATE_PLOT), //
							fI18n.format(Messages.GENERAL_CANCEL)
					}, 0);
			int result = dialog.open();
			if (result != 0) {
				return true;
			}
			AddPlotAction.editAndAddPlot(source, fDocument, getShell(), !canShowSubplotTPs, null);
			if (fDocument.countNonArchivePlots() == 0) { // if still no plots were created
				return true;
			}
		} else if ((plotCount > 1) && canShowSubplotTPs
				&& !fDocument.getValue(ScriptElementFactory.kTurningPointsVisiblePreviouslyPropertyInfo)) {
			ScriptElementList plots = fDocument.getNonArchivePlots(true);
			PickElementsDialog dialog = new PickElementsDialog(
					getShell(), fI18n, fI18n.format(Messages.OUTLINE_SHOW_PLOT_POINTS),
					fI18n.format(Messages.OUTLINE_SELECT_TURNING_POINT_PLOTS_INTRO), //
					fI18n.format(Messages.OUTLINE_CONFIGURE_TURNING_POINTS_STORYLINES_PANEL), //
					plots, null);

			// > pre-select the shown plots
			ScriptElementList selected = new ScriptElementList();
			Plot mainPlot = fDocument.getMainPlot();
			if (mainPlot != null) {
				selected.add(mainPlot);
			} else {
				selected.addAll(plots);
			}
			dialog.setSelectedElements(selected);
			int result = dialog.open();
			if (result != 0) {
				return true;
			}
			fDocument.setValue(source, PropertyIDs.TURNING_POINTS_VISIBLE_PREVIOUSLY, true);
			selected = dialog.getSelectedElements();
			Iterator<ScriptElement> iterator = plots.iterator();
			while (iterator.hasNext()) {
				ScriptElement possiblePlot = iterator.next();
				if (possiblePlot instanceof Plot) {
					setTurningPointsVisibleInStory((Plot) possiblePlot, selected.contains(possiblePlot));
				}
			}
		} else if (!canShowSubplotTPs && !fDocument.getNonArchivePlots(false).contains(fDocument.getMainPlot())) {
			MessageBox messageDialog = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
			messageDialog.setText(fI18n.format(Messages.OUTLINE_NO_MAIN_PLOT_TITLE));
			messageDialog.setMessage(fI18n.format(Messages.OUTLINE_NO_MAIN_PLOT_MESSAGE));
			messageDialog.open();
			return true;
		}

		return false;
	}

	/**
	 * Unless forced, an unchanged value does nothing. When turning points are shown for the story
	 * and no plot is flagged yet, the main plot is flagged unless the main plot is the document
	 * itself.
	 */
	private void setTurningPointsVisible(boolean visible, boolean force) {
		if (!force && visible == fTurningPointsVisible) {
			return;
		}
		fTurningPointsVisible = visible;
		if (fPlot == fDocument) {
			fStoryTurningPointsVisible = visible;
		}
		fPlot.setValue(this, PropertyIDs.TURNING_POINTS_VISIBLE, visible);
		if (visible && fPlot == fDocument) {
			boolean oneShown = false;
			for (ScriptElement possiblePlot : fDocument.getPlots()) {
				if (isTurningPointPlotVisible((Plot) possiblePlot)) {
					oneShown = true;
					break;
				}
			}
			if (!oneShown) {
				Plot plot = fDocument.getMainPlot();
				if (!(plot instanceof ScriptDocument)) {
					setTurningPointsVisibleInStory(plot, true);
				}
			}
		}
		adoptTurningPointVisibility();
	}

	/** Called from various internal model changes. Does not call back to itself. */
	private void adoptTurningPointVisibility() {
		// Rebuilds the model's set of turning-point plots. For the story, that is the flagged
		// non-archived plots, or only the main plot without sub-plot support. For a single plot,
		// it is that plot if its flag is set. The outline is rebuilt only when the set changed.
		// The toggle reflects a non-empty set, not fTurningPointsVisible.
		if (fOutlineModel == null) {
			fToggleTurningPointsAction.setChecked(fTurningPointsVisible);
			return;
		}
		Set<?> previouslyVisible = fOutlineModel.getTurningPointPlots();
		fOutlineModel.clearTurningPointPlots();
		if (fTurningPointsVisible) {
			if (fPlot == fDocument) {
				if (canShowSubPlotTurningPoints()) {
					Iterator<ScriptElement> plotIter = fDocument.getNonArchivePlots(true).iterator();
					while (plotIter.hasNext()) {
						Plot plot = (Plot) plotIter.next();
						if (plot.getValue(ScriptElementFactory.kTurningPointsVisibleInStoryPropertyInfo)) {
							fOutlineModel.addTurningPointPlot(plot);
						}
					}
				} else {
					Plot plot = fDocument.getMainPlot();
					if (plot != null && !(plot instanceof ScriptDocument)
							&& !plot.getValue(ScriptElementFactory.kArchivePropertyInfo)) {
						fOutlineModel.addTurningPointPlot(plot);
					}
				}
			} else {
				if (fPlot.getValue(ScriptElementFactory.kTurningPointsVisiblePropertyInfo)) {
					fOutlineModel.addTurningPointPlot(fPlot);
				}
			}
		}
		Set<?> nowVisible = fOutlineModel.getTurningPointPlots();
		if (!previouslyVisible.equals(nowVisible)) {
			scheduleModelUpdate();
		}
		fToggleTurningPointsAction.setChecked(!nowVisible.isEmpty());
	}

	private void setTurningPointsVisibleInStory(Plot plot, boolean visible) {
		if (plot != null) {
			plot.setValue(this, PropertyIDs.TURNING_POINTS_VISIBLE_IN_STORY, visible);
		}
	}

	private void clearTurningPointsInStory() {
		Iterator<ScriptElement> iter = fDocument.getPlots().iterator();
		while (iter.hasNext()) {
			ScriptElement possiblePlot = iter.next();
			if (!(possiblePlot instanceof Plot)) {
				continue;
			}
			setTurningPointsVisibleInStory((Plot) possiblePlot, false);
		}
	}

	/**
	 * The story reads each plot's in-story flag, while a single plot reads its own visibility
	 * flag.
	 */
	private boolean isTurningPointPlotVisible(Plot plot) {
		if (plot == null) {
			return false;
		}
		if (fPlot == fDocument) {
			return plot.getValue(ScriptElementFactory.kTurningPointsVisibleInStoryPropertyInfo);
		} else {
			return plot.getValue(ScriptElementFactory.kTurningPointsVisiblePropertyInfo);
		}
	}

	final boolean getShowColorings() {
		return fToggleColorHighlightsAction.isChecked();
	}
	
	/**
	 * Merges repeated requests into one async run. A disposed panel schedules nothing.
	 */
	final void scheduleColumnLayoutUpdate() {
		if (fColumnLayoutScheduled || isDisposed()) {
			return;
		}
		fColumnLayoutScheduled = true;
		getDisplay().asyncExec(new Runnable() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				if (isDisposed()) {
					return;
				}
				if (fColumnLayoutScheduled) {
					fColumnLayoutScheduled = false;
					updateColumnLayout();
				}
			}
		});
	}

	/**
	 * Any edit in progress is committed first, and layout stays deferred while the columns and
	 * model columns change. Clearing the flag makes an already queued run a no-op.
	 */
	final void updateColumnLayout() {
		fColumnLayoutScheduled = false;
		fTreeViewer.applyEditorValue();
		boolean maximized = fPanelView.isMaximized();
		setLayoutDeferred(true);
		getColumnManager().updateColumnLayout(maximized, fVisibleLevels);
		fOutlineModel.updateColumns(fVisibleLevels);
		updateExpandedStates();

		setLayoutDeferred(false);
		updateConfigMenu(maximized);
		syncSelection();
		updateStatusView();
	}

	final String[] getEnumerationColumnLabels() {
		return getColumnManager().getEnumerationColumnLabels();
	}

	/**
	 * Skipped while a model update is pending, since that update restores expansion itself.
	 * Redraws and expand events are paused so that setting states is not recorded as user action.
	 */
	public final void updateExpandedStates() {
		if (fModelUpdateScheduled) {
			return;
		}
		suspendTreeRedraws(true);
		suspendExpandEvents(true);
		updateExpandedStates(fOutlineModel.getRootElements());
		suspendExpandEvents(false);
		suspendTreeRedraws(false);
	}

	/**
	 * Descends only into elements that end up expanded, so the children of collapsed rows keep
	 * their state in the viewer.
	 */
	private void updateExpandedStates(ScriptElement[] rootElements) {
		for (int i = 0; i < rootElements.length; i++) {
			ScriptElement element = rootElements[i];
			boolean expanded = shouldElementBeExpanded(element);

			fTreeViewer.setExpandedState(element, expanded);
			if (expanded) {
				ScriptElement[] children = fOutlineModel.getChildren(element);
				updateExpandedStates(children);
			}
		}
	}

	/**
	 * Collects the model parents up to the plot. Going down from the top, without looking at the
	 * element itself, it returns the first ancestor that should be collapsed. Example: step S
	 * expanded, scene C collapsed, frame F gives C. With no model, or no collapsed ancestor, the
	 * element itself is returned.
	 */
	public final ScriptElement getFirstVisibleParentElement(ScriptElement element) {
		if (fOutlineModel == null) {
			return element;
		}
		List<ScriptElement> ancestors = new ArrayList<ScriptElement>();
		ScriptElement ancestor = element;
		while (ancestor != null && ancestor != fPlot) {
			ancestors.add(ancestor);
			ancestor = fOutlineModel.getParent(ancestor);
		}
		for (int i = ancestors.size() - 1; i > 0; i--) {
			ancestor = ancestors.get(i);
			if (!shouldElementBeExpanded(ancestor)) {
				return ancestor;
			}
		}
		return element;
	}

	/**
	 * Order of checks: the user's collapse, then the user's expansion, then an expand-all or
	 * collapse-all policy, then the requested levels. Steps open when scenes or frames are
	 * requested, and scenes open when frames are. Example: no user choice, derived policy,
	 * requested 2, so a step is expanded and a scene is not.
	 */
	public final boolean shouldElementBeExpanded(ScriptElement element) {
		if (fOutlineModel == null || !fOutlineModel.hasChildren(element)) {
			return false;
		}
		if (fCollapsedElements.contains(element)) {
			return false;
		}
		if (fExpandedElements.contains(element)) {
			return true;
		}
		if (fExpandPolicy == ExpandPolicy.USER_EXPANDED_ALL) {
			return true;
		}
		if (fExpandPolicy == ExpandPolicy.USER_COLLAPSED_ALL) {
			return false;
		}
		if (element instanceof Step && (fRequestedLevels & 6) != 0) {
			return true;
		}
		if (element instanceof Scene) {
			if (fOutlineModel.hasChildren(element) && (fRequestedLevels & 4) != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected ScriptDocument getDocument() {
		return fDocument;
	}

	@Override
	protected Plot getPlot() {
		return fPlot;
	}

	public ColumnInfo[] getTreeColumnInfos() {
		return fColumnManager.getColumnInfos();
	}

	/**
	 * The tree both drags and accepts drops of script elements, as copy or move, through one
	 * ScriptElementTransfer.
	 */
	private void setupDragAndDrop(Tree outlineTree) {
		ScriptElementTransfer transfer = new ScriptElementTransfer(fDocument);
		Transfer[] transfers = new Transfer[] { transfer };
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		fDragSource = new DragSource(outlineTree, operations);
		fDragSource.setTransfer(transfers);
		fDragSource.addDragListener(new OutlineDragSourceListener(this));
		fDropTarget = new DropTarget(outlineTree, operations);
		fDropTarget.setTransfer(transfers);
		fDropTarget.addDropListener(new OutlineDropTargetListener(this, fDocument, fElementManager,
																															fGlobalPlotProvider, fSelectionProvider, outlineTree));
	}

	private void storeTopItem(Tree tree) {
		TreeItem topItem = tree.getTopItem();
		if (topItem == null) {
			return;
		}
		Object data = topItem.getData();
		if (!(data instanceof ScriptElement)) {
			return;
		}
		fLastTopItem = (ScriptElement) data;
		if (fLastTopItem instanceof Proxy) {
			fLastTopItem = ((Proxy) fLastTopItem).getProxiedElement();
		}
	}

	/**
	 * Scrolls back to the stored element. Walking upward, every collapsed ancestor replaces the
	 * candidate, so the outermost collapsed ancestor becomes the top row when the element itself
	 * is hidden.
	 */
	private void restoreTopItem(Tree tree) {
		if (fLastTopItem == null) {
			return;
		}
		TreeItem expandedItem = fTreeViewer.findItem(tree.getItems(), fLastTopItem);
		if (expandedItem == null) {
			return;
		}
		TreeItem topItem = expandedItem;
		TreeItem parent = expandedItem.getParentItem();
		while (parent != null) {
			if (!parent.getExpanded()) {
				topItem = parent;
			}
			parent = parent.getParentItem();
		}
		tree.setTopItem(topItem);
	}

	/**
	 * Column manager selection events are suspended and resumed on every call. Only the outermost
	 * pair stores and restores the top row and switches redraw. Example: counts 0→1 stores, 1→2
	 * does nothing, 2→1 does nothing, 1→0 restores and redraws. Resuming at 0 throws.
	 */
	final void suspendTreeRedraws(boolean suspend) {
		fColumnManager.suspendSelectionEvents(suspend);
		Tree tree = null;
		if (fTreeViewer != null) {
			tree = fTreeViewer.getTree();
		}
		if (suspend) {
			if (fTreeRedrawSuspended == 0 && tree != null) {
				storeTopItem(tree);
				tree.setRedraw(false);
			}
			fTreeRedrawSuspended++;
		} else {
			if (fTreeRedrawSuspended == 0) {
				throw new RuntimeException("Unballanced suspendTreeRedraws()"); //$NON-NLS-1$
			}
			fTreeRedrawSuspended--;
			if (fTreeRedrawSuspended == 0 && tree != null) {
				restoreTopItem(tree);
				tree.setRedraw(true);
			}
		}
	}

	/**
	 * Counts nested suspensions. Resuming at 0 throws, and while the count is above zero
	 * ignoreTreeExpandEvents returns true.
	 */
	final void suspendExpandEvents(boolean suspend) {
		if (suspend) {
			fExpandEventsSuspended++;
		} else {
			if (fExpandEventsSuspended == 0) {
				throw new RuntimeException("Unballanced suspendExpandEvents()"); // $NON-NLS-1$
			}
			fExpandEventsSuspended--;
		}
	}

	private boolean ignoreTreeExpandEvents() {
		return fExpandEventsSuspended > 0;
	}

	public final ColumnManager getColumnManager() {
		return fColumnManager;
	}

	/**
	 * Default editing support is switched off, and the cell being edited is recorded when an
	 * editor activates and cleared when editing ends. Refreshes commit the edit and pause expand
	 * events, so rebuilt items are not taken as user expansions.
	 */
	public class CustomTreeViewer extends TreeViewer {

		ViewerCell fEditedCell;
		
		public CustomTreeViewer(Composite parent, int style) {
			super(parent, style);
		}

		@Override
		protected ColumnViewerEditor createViewerEditor() {
			return super.createViewerEditor();
		}

		@Override
		protected void hookEditingSupport(Control control) {
			// no default editing support
		}

		@Override
		public void applyEditorValue() {
			super.applyEditorValue();
			fEditedCell = null;
		}

		@Override
		public void cancelEditing() {
			super.cancelEditing();
			fEditedCell = null;
		}

		@Override
		protected void triggerEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
			fEditedCell = (ViewerCell) event.getSource();
			super.triggerEditorActivationEvent(event);
		}
		
		public ViewerCell getEditedCell() {
			return fEditedCell;
		}
		
		@Override
		public void refresh(Object element, boolean updateLabels) {
			applyEditorValue();
			try {
				suspendExpandEvents(true);
				super.refresh(element, updateLabels);
			} finally {
				suspendExpandEvents(false);
			}
		}
		
		@Override
		public void refresh(Object element) {
			applyEditorValue();
			try {
				suspendExpandEvents(true);
				super.refresh(element);
			} finally {
				suspendExpandEvents(false);
			}
		}

		@Override
		protected void setExpanded(Item item, boolean expand) {
			// Unchanged states return early. Real changes outside a suspension are recorded like
			// user expansions.
			if (getExpanded(item) == expand) {
				return;
			}
			super.setExpanded(item, expand);
			if (!ignoreTreeExpandEvents()) {
				invalidateElement(item.getData());
				elementExpanded(item.getData(), expand);
			}
		}

		/**
		 * User expansions and collapses invalidate the element's cached labels and update the
		 * expanded and collapsed sets.
		 */
		@Override
		protected void handleTreeExpand(TreeEvent event) {
			super.handleTreeExpand(event);
			if (!ignoreTreeExpandEvents() && event.item != null) {
				invalidateElement(event.item.getData());
				elementExpanded(event.item.getData(), true);
			}
		}

		@Override
		protected void handleTreeCollapse(TreeEvent event) {
			super.handleTreeCollapse(event);
			if (!ignoreTreeExpandEvents() && event.item != null) {
				invalidateElement(event.item.getData());
				elementExpanded(event.item.getData(), false);
			}
		}
		
		final void redrawElement(ScriptElement element) {
			if (element == null) {
				return;
			}
			Tree tree = fTreeViewer.getTree();
			TreeItem item = findItem(tree.getItems(), element);
			if (item == null) {
				return;
			}
			Rectangle treeClientArea = tree.getClientArea();
			Rectangle itemBounds = item.getBounds();
			tree.redraw(treeClientArea.x, itemBounds.y, treeClientArea.width, itemBounds.height, true);
		}
		
		/**
		 * Searches depth first. An item matches when its data is the element or when both, after
		 * unwrapping proxies, refer to the same element.
		 */
		final TreeItem findItem(TreeItem[] items, ScriptElement element) {
			for (TreeItem item : items) {
				if (item.getData() == element) {
					return item;
				}
				ScriptElement match = element;
				if (element instanceof Proxy) {
					match = ((Proxy) element).getProxiedElement();
				}
				Object data = item.getData();
				if (data instanceof Proxy) {
					data = ((Proxy) data).getProxiedElement();
				}
				if (data == match) {
					return item;
				}
				TreeItem[] children = item.getItems();
				if (children != null && children.length > 0) {
					TreeItem inside = findItem(children, element);
					if (inside != null) {
						return inside;
					}
				}
			}
			return null;
		}

		private void invalidateElement(Object data) {
			if (data instanceof ScriptElement) {
				fOutlineModel.invalidateElement((ScriptElement) data);
			}
			// > the enumeration label needs to be actualized
			getColumnManager().getTreeLayout().checkWidestEnumerationElement(true);
		}

		/**
		 * Expansion records the element as user-expanded and queues a rebuild when its next
		 * sibling in the outline is a turning point. Collapse records it as user-collapsed and
		 * queues a rebuild when turning points lie anywhere below it.
		 */
		private void elementExpanded(Object data, boolean expanded) {
			if (data instanceof ScriptElement) {
				ScriptElement element = (ScriptElement) data;
				if (expanded) {
					fExpandedElements.add(element);
					fCollapsedElements.remove(element);
					ScriptElement childInsertTarget = fOutlineModel.getTree().getNextSibling(element);
					if (childInsertTarget instanceof TurningPoint || childInsertTarget instanceof CombinedTurningPoint) {
						scheduleModelUpdate();
					}
				} else {
					fExpandedElements.remove(element);
					fCollapsedElements.add(element);
					if (hasTurningPointChildren(element)) {
						scheduleModelUpdate();
					}
				}
			}
		}
		
	}

	@Override
	protected MainPanelWithHelp.HelpGenerator getHelpGeneratorEnglish() {
		return new HelpGeneratorEnglish();
	}

	@Override
	protected MainPanelWithHelp.HelpGenerator getHelpGeneratorGerman() {
		return new HelpGeneratorGerman();
	}

	/**
	 * Recurses through the outline model's children, so turning points at any depth count.
	 */
	private boolean hasTurningPointChildren(ScriptElement element) {
		if (!fOutlineModel.hasChildren(element)) {
			return false;
		}
		for (ScriptElement child : fOutlineModel.getChildren(element)) {
			if (child instanceof TurningPoint
					|| child instanceof CombinedTurningPoint //
					|| hasTurningPointChildren(child)) {
				return true;
			}
		}
		return false;
	}
}
