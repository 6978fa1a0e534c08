package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.PlotAssigner;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementMapper;
import com.obrivik.edit.ScriptElementSelectionEvent;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyDefaultTester;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.StationProxy;
import com.obrivik.model.Step;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.structure.StructureInfoFromDocument;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Keybindings;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesPanel;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.ui.swt.util.ToolBarMenuManager;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.util.StringUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/** Manages the actions to work on elements in the script,
 * such as inserting, removing, moving around, etc., and allows
 * adding these actions to the toolbar and menu structure.
 *
 */
public class ElementManagementActions implements ScriptElementSelectionListener {
	// basic data from panel
	private final I18n fI18n;
	private final MainWindow fWindow;
	private final ScriptDocument fDocument;
	private ScriptElement fElement;
	private final ScriptElementSelectionProvider fSelectionProvider;
	private final PlotSelectionProvider fGlobalPlotProvider;
	private ElementManager fElementManager;

	// mapping elements, for instance from scene to containing step
	private ScriptElementMapper fElementMapper;

	// toolbar actions
	private final Action fInsertStationToolBarAction;
	private final Action fInsertStepToolBarAction;
	private final Action fInsertSceneToolBarAction;
	private final Action fInsertFrameToolBarAction;

	// the actions used in the menu
	private final ProxyAction fInsertElementMenuAction;
	private final Action fInsertStationMenuAction;
	private final Action fInsertStepMenuAction;
	private final Action fInsertSceneMenuAction;
	private final Action fInsertFrameMenuAction;
	private final InsertElementAction fInsertCharacterMenuAction;
	private final InsertElementAction fInsertIdeaMenuAction;
	private final InsertElementAction fInsertLocationMenuAction;
	private final InsertElementAction fInsertStorylineMenuAction;

	// move & delete
	private final Action fMoveUpAction;
	private final Action fMoveDownAction;
	private final Action fDeleteAction;

	private final ToolBarMenuManager fToolBarMenu;
	private final MenuManager fInsertMenu;
	private boolean fForceStepActions; // if true, enable "add step" even if the project has the step level deactivated

	public static final int kNewStepShortcut = SWT.MOD1 | 57; // Ctrl+9
	public static final int kNewSceneShortcut = SWT.MOD1 | 49; // Ctrl+1
	public static final int kNewFrameShortcut = SWT.MOD1 | 56; // Ctrl+8

	/** Creates the actions for managing the elements of the script (scenes, frames, characters, whatever).
	 *
	 * @param window
	 * @param document
	 * @param selectionProvider
	 * @param globalPlotProvider
	 * @param elementManager
	 */
	public ElementManagementActions(MainWindow window, ScriptDocument document, ScriptElementSelectionProvider selectionProvider, final PlotSelectionProvider globalPlotProvider, ElementManager elementManager) {
		fI18n = window.getI18n();
		fWindow = window;
		fDocument = document;

		fSelectionProvider = selectionProvider;
		fSelectionProvider.addSelectionListener(this); // update insert commands if selection changes
		fElementManager = elementManager;
		fGlobalPlotProvider = globalPlotProvider;

		fInsertStationToolBarAction = new InsertStationAction(fI18n);
		fInsertStepToolBarAction = new InsertStepAction(fI18n);
		fInsertSceneToolBarAction = new InsertSceneAction(fI18n);
		fInsertFrameToolBarAction = new InsertFrameAction(fI18n);

		// The text is left empty here; updateActions sets it together with the action it forwards
		// to.
		fInsertElementMenuAction = new ProxyAction("", "list add", 1);
		fInsertStationMenuAction = new InsertStationAction(fI18n);
		fInsertStepMenuAction = new InsertStepAction(fI18n);
		fInsertSceneMenuAction = new InsertSceneAction(fI18n);
		fInsertFrameMenuAction = new InsertFrameAction(fI18n);
		fInsertCharacterMenuAction = new InsertElementAction(fI18n, fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_NEW_CHARACTER), "person add", fDocument.getCharacters(), MainPanelFactory.PanelID.CHARACTERS, 2) {
			@Override
			protected ScriptElement createElement() {
				ScriptElement element = ScriptElementFactory.createCharacter(null, fDocument);
				element.setName(this, ElementPropertiesPanel.findUniqueName(Messages.CHARACTER_PANEL_CHARACTER, fElementList));
				return element;
			}
		};
		fInsertIdeaMenuAction = new InsertElementAction(fI18n, fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_NEW_IDEA), "idea add", fDocument.getIdeas(), MainPanelFactory.PanelID.NOTES, 8) {
			@Override
			protected ScriptElement createElement() {
				ScriptElement element = ScriptElementFactory.createNote(null, fDocument);
				element.setName(this, ElementPropertiesPanel.findUniqueName(Messages.IDEAS_PANEL_IDEA, fElementList));
				return element;
			}
		};
		fInsertLocationMenuAction = new InsertElementAction(fI18n, fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_NEW_LOCATION), "location add", fDocument.getLocations(), MainPanelFactory.PanelID.LOCATIONS, 4) {
			@Override
			protected ScriptElement createElement() {
				ScriptElement element = ScriptElementFactory.createLocation(null, fDocument);
				element.setName(this, ElementPropertiesPanel.findUniqueName(Messages.LOCATION_PANEL_LOCATION, fElementList));
				return element;
			}
		};
		fInsertStorylineMenuAction = new InsertElementAction(fI18n, fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_NEW_STORYLINE), "plot add", fDocument.getPlots(), MainPanelFactory.PanelID.PLOTS, 1) {
			@Override
			protected ScriptElement createElement() {
				AddPlotAction.editAndAddPlot(this, fDocument, fWindow.getShell(), null);
				return null; // no element to be edited by the panel
			}
		};

		fMoveUpAction = new IconAction(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_MOVE_UP_ELEMENT), "list move up") {
			@Override
			public void run() {
				fElementManager.moveUp(getMappedElementForAction(), fSelectionProvider);
			}
		};

		fMoveDownAction = new IconAction(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_MOVE_DOWN_ELEMENT), "list move down") {
			@Override
			public void run() {
				fElementManager.moveDown(getMappedElementForAction(), fSelectionProvider);
			}
		};

		fDeleteAction = new IconAction(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_DELETE_ELEMENT), "edit delete") {
			@Override
			public void run() {
				// run() can be called regardless of the enabled state, so it checks the state
				// itself and does nothing while disabled.
				if (!isEnabled())
					return;
				deleteElement(getMappedElementForAction(), fElement);
			}
		};

		fInsertElementMenuAction.setAccelerator(SWT.MOD1 | 78); // Ctrl+N
		fInsertStepMenuAction.setAccelerator(kNewStepShortcut);
		fInsertSceneMenuAction.setAccelerator(kNewSceneShortcut);
		fInsertFrameMenuAction.setAccelerator(kNewFrameShortcut);

		// The step action is only the initial main action; updateActions replaces it.
		fToolBarMenu = new ToolBarMenuManager(fInsertStepToolBarAction);	// a menu which allows for selecting the main action
		fInsertMenu = new MenuManager(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD)); // a sub-menu with additional actions
		fForceStepActions = false;
		// Must run last, after every action field is assigned, because it touches all of them.
		updateActions();
	}

	/** Disposes the toolbar menu. */
	public final void dispose() {
		fToolBarMenu.dispose();
	}

	/** Sets the element manager that performs the actions on the script elements. */
	public final void setElementManager(ElementManager elementManager) {
		// The rebuild happens only when the manager actually changes.
		if (fElementManager != elementManager) {
			fElementManager = elementManager;
			updateActions();
		}
	}

	/** Updates the element mapper which determines the effects of "add" actions,
	 * such as transforming a scene to the step into which the new element should be inserted. */
	public final void setElementMapper(ScriptElementMapper mapper) {
		if (fElementMapper != mapper) {
			fElementMapper = mapper;
			updateActions();
		}
	}

	public final void setForceStepActions(boolean forceStepActions) {
		fForceStepActions = forceStepActions;
		// Rebuilds the actions even when the value is unchanged.
		updateActions();
	}

	/** React to selection changes. */
	@Override
	public final void elementSelected(ScriptElementSelectionEvent event) {
		// Selecting the same element again does not rebuild the menus.
		if (fElement != event.element) {
			fElement = event.element;
			updateActions();
		}
	}

	/** Adds actions for creating scenes, steps, and other elements to the given manager.
	 * @return true if the actions were added, false if not because they were already there.
	 * @see #removeAddElementActions(ToolBarManager) */
	public final boolean addAddElementActions(ToolBarManager manager) {
		// A non-null parent means the toolbar menu already belongs to a manager, so it is never
		// added twice.
		if (fToolBarMenu.getParent() != null)
			return false;

		// removeAddElementActions removes the group by this same ID, so both strings must stay
		// equal.
		final String kElementAction = "element actions";
		manager.add(new Separator(kElementAction));
		manager.prependToGroup(kElementAction, fToolBarMenu);
		return true;
	}

	/** Removes the menu entries added by {@link #addAddElementActions(ToolBarManager)}.
	 * @return true if the actions were removed. */
	public final boolean removeAddElementActions(ToolBarManager manager) {
		manager.remove(fToolBarMenu);
		// Returns false when the group separator was not present.
		return manager.remove("element actions") != null;
	}

	/** Adds a menu for creating scenes, steps, ideas, etc. */
	public final void addAddElementActions(MenuManager manager) {
		manager.add(fInsertMenu);
	}

	public final Action getInsertStationAction() {
		return fInsertStationToolBarAction;
	}

	public final boolean isInsertStationVisible() {
		// Both document values must be set; the mode value is unboxed from Integer, so it must not
		// be null.
		return fDocument.getValue(ScriptElementFactory.kShowStructureModelPropertyInfo) && (Integer) fDocument.getValue(ScriptElementFactory.kStructureModelModePropertyInfo) == ScriptDocument.kStructureModeCustom;
	}

	/** Returns the toolbar action for inserting a step. */
	public final Action getInsertStepAction() {
		return fInsertStepToolBarAction;
	}

	/** Returns the toolbar action for inserting a scene. */
	public final Action getInsertSceneAction() {
		return fInsertSceneToolBarAction;
	}

	public final Action getInsertFrameAction() {
		return fInsertFrameToolBarAction;
	}

	/** Returns the delete action. */
	public final Action getDeleteAction() {
		return fDeleteAction;
	}

	/** Adds buttons for the various Move... actions to the manager. */
	public final void addMoveElementActions(ToolBarManager manager) {
		manager.add(fMoveUpAction);
		manager.add(fMoveDownAction);
	}

	/** Adds a delete element action. */
	public final void addDeleteElementAction(ContributionManager manager) {
		manager.add(fDeleteAction);
	}

	/** Adds various actions to convert elements to different hierarchy levels. */
	public final void addConversionActions(ContributionManager manager, final ScriptElement element, final Plot plot) {
		// Conversion is offered only when both the scene level and the frame level are active.
		if (!fDocument.isLevelFramesActivated() || !fDocument.isLevelScenesActivated())
			return;

		if (element instanceof Scene) {
			// Each menu gets its own ElementManager bound to the given plot, independent of
			// fElementManager.
			final ElementManager elementManager = new ElementManager(fDocument);
			elementManager.setPlot(plot);

			manager.add(new Separator());
			final Action action = new Action(fI18n.format(Messages.CONVERT_TO_SUBSCENE), IAction.AS_PUSH_BUTTON) {
				@Override
				public void run() {
					elementManager.convertElementDown(element, elementManager.getAllScenes(), fSelectionProvider);
				}
			};
			action.setEnabled(elementManager.getAllScenes().indexOf(element) > 0); // disable if in first position
			manager.add(action);
		} else
		if (element instanceof Frame && !element.isFirstInContainer(plot)) {
			final ElementManager elementManager = new ElementManager(fDocument);
			elementManager.setPlot(plot);

			manager.add(new Separator());
			manager.add(new Action(fI18n.format(Messages.CONVERT_TO_SCENE), IAction.AS_PUSH_BUTTON) {
				@Override
				public void run() {
					// The target plot is read when the item runs, from the global provider, not
					// from the plot argument.
					elementManager.convertToScene(element, fSelectionProvider, fGlobalPlotProvider.getCurrentPlot());
				}
			});
		}
	}

	/** Asks whether the element is to be removed from the plot or deleted,
	 * if relevant for the element and plot. Returns true if the element is not to be deleted. */
	private boolean removeFromPlotInsteadOfDelete(ScriptElement element) {
		// The document itself acting as plot means the whole story is shown, so there is nothing
		// to remove the element from.
		final Plot currentPlot = fElementManager.getPlot();
		if (currentPlot == fDocument) // plot does not matter
			return false; // --> delete
		// An element visible in only one place is deleted without asking.
		if (fDocument.countVisibleInPlotsAndStory(element) == 1)
			return false; // --> delete

		// ask whether to delete or to remove from plot
		final String deleteTitle = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_CONFIRM_DELETE_ELEMENT_TITLE).replace("%Element%", element.getEnumerationLabel());
		final String deleteMessage = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_CONFIRM_DELETE_ELEMENT_MESSAGE).replace("%Element%", element.getEnumerationLabel()).replace("%StorylineName%", currentPlot.getName());
		MessageDialog dialog = new MessageDialog(fWindow.getShell(), deleteTitle, null, deleteMessage, MessageDialog.CONFIRM,
				new String[] { fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_DELETE), fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ONLY_IN_PLOT), fI18n.format(Messages.GENERAL_CANCEL) }, 2  // the third entry is the default
			);
		final int result = dialog.open();
		// Cancel is the default button, index 2. Closing the dialog returns -1 and is handled the
		// same way: nothing is changed.
		if (result == 2 || result == -1) // Dialog closed/cancelled
			return true; // do not delete, but also do not remove from plot
		// In this case the element is only removed from the current plot. Returning true stops
		// deleteElement before its compound edit begins.
		if (result == 1) { // remove from plot
			PlotAssigner.removePlotOrDeleteElement(this, fDocument, element, currentPlot, fWindow);
			return true;
		}
		return false; // result == 0: delete
	}

	/** Main entry point for deleting an element. Checks preconditions
	 * and reacts appropriately. */
	public final void deleteElement(ScriptElement element, ScriptElement selectedElement) {
		if (removeFromPlotInsteadOfDelete(element))
			return;

		// Everything from here on, including scenes moved by offerToKeepScenes, forms one compound
		// edit together with the delete.
		try {
			fDocument.startCompoundEdit();

			// The proxy is unwrapped only to test for a step. The delete itself and the dialog
			// labels still use the element as passed in.
			ScriptElement realElement = element;
			if (element instanceof Proxy) { // Element to be deleted from a plot
				realElement = ((Proxy) element).getProxiedElement();
			}
			if (realElement instanceof Step && (fDocument.isLevelScenesActivated() || fDocument.isLevelFramesActivated())) {
				// Returning here still runs the finally block, so the compound edit opened above
				// is always closed, even when the deletion is cancelled.
				if (!offerToKeepScenes(realElement))
					return;
			}

			// warn if deleting parts of scene contents, but the scene is not empty
			if (selectedElement instanceof Scene && fDocument.isLevelFramesActivated() && selectedElement.containsNonDefaultChildren(sTextOnlyDefaultTester)) {
				final String title = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_SCRIPT_LEVEL_NOT_EMPTY_TITLE);
				final String message = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_SCRIPT_LEVEL_NOT_EMPTY_MESSAGE).replace("%Element%", element.getEnumerationLabel());

				int button = new MessageDialog(fWindow.getShell(), title, null,
						message, MessageDialog.CONFIRM, // message type
						new String[] { fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_DELETE), fI18n.format(Messages.GENERAL_CANCEL) }, 1).open(); // default index: the "cancel" button
				if (button == 1 || button == -1) // delete operation cancelled
					return;
			}

			// for frames, also warn if deleting a parent that is not empty
			if (selectedElement instanceof Frame && fDocument.isLevelScenesActivated()
					&& element == selectedElement.getParent() // operating on the parent of the selected frame
					&& element.containsEditedProperties(sTextOnlyDefaultTester)) {
				final String title = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_TREATMENT_LEVEL_NOT_EMPTY_TITLE);
				final String message = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_TREATMENT_LEVEL_NOT_EMPTY_MESSAGE).replace("%Element%", element.getEnumerationLabel());

				int button = new MessageDialog(fWindow.getShell(), title, null,
						message, MessageDialog.CONFIRM, // message type
						new String[] { fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_DELETE), fI18n.format(Messages.GENERAL_CANCEL) }, 1).open(); // default index: the "cancel" button
				if (button == 1 || button == -1) // delete operation cancelled
					return;
			}

			// The original element, possibly a proxy, is handed over, so a proxy is deleted as a
			// proxy.
			fElementManager.delete(element, fSelectionProvider);
		} finally {
			fDocument.endCompoundEdit();
		}
	}

	// default tester that ignores the element if there is only simple text content in the element
	private static final PropertyDefaultTester sTextOnlyDefaultTester = new PropertyDefaultTester() {

		@Override
		public boolean printNonDefaultProperties() {
			return false;
		}

		@Override
		public boolean isPropertyDefaultValue(Property property) {
			// Only the property IDs 9, 1 and 288 are ever judged. Every other property counts as
			// default, so it never triggers a warning.
			if (property.getID() != PropertyIDs.OUTLINE && property.getID() != PropertyIDs.TEXT && property.getID() != PropertyIDs.ANNOTATIONS)
				return true;
			// these text properties only count as non-default if they contain more than short text
			if (property instanceof TextProperty && ((TextProperty) property).getValue().getTextLength() > 25)
				return false;
			// A text property longer than 25 characters already returned false above, so only
			// shorter values reach this test. For example, a 30-character text counts as content,
			// while a blank value counts as default.
			return StringUtils.isShortAndEmpty(property.valueAsString());
		}
	};

	/** Action with a verbose "add element" tooltip. */
	private static class ActionWithVerboseText extends IconAction {
		protected ActionWithVerboseText(String name, String imageName) {
			super(name, imageName);
		}

		protected final String getVerboseText()  {
			return Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_ELEMENT.replace("%Element%", getText());
		}
	}

	/** Special action for inserting an element and optionally assigning a plot. */
	private abstract class InsertAction extends ActionWithVerboseText implements InsertWithPlotAssignmentAction {
		protected InsertAction(String name, String imageName) {
			super(name, imageName);
		}

		@Override
		public final void run() {
			run(fGlobalPlotProvider.getCurrentPlot());
		}

		public final void run(Plot plot) {
			try {
				fDocument.startCompoundEdit();
				establishPreconditions();
				Action action = null;
				// The active panel's own insert action takes precedence, so panel-specific
				// placement applies. If that action cannot assign plots, it just runs, element
				// stays null, and no plot is included afterwards.
				if (fWindow.getActivePanelView() != null)
					action = getMainPanelAction(fWindow.getActivePanel());
				ScriptElement element = null;
				final Plot currentPlot = fGlobalPlotProvider.getCurrentPlot();
				if (action != null) {
					if (action instanceof InsertWithPlotAssignmentAction)
						element = ((InsertWithPlotAssignmentAction) action).insertWithPlotAssignment(plot);
					else
						action.run();
				} else {
					// Without a panel action, the element is inserted relative to the current
					// plot. The requested plot is added separately below.
					element = insertWithPlotAssignment(currentPlot);
				}

				if (element != null && plot != null && currentPlot != plot) {
					// Explicit inclusion happens only when the requested plot differs from the
					// current plot and an element was returned. Station insertion always returns
					// null, so it never gets here.
					PlotAssigner.includePlot(this, element, plot.getID(), false);
				}
			} finally {
				// The compound edit is closed even when insertion throws, and the verbose "add"
				// text becomes its undo label.
				fDocument.endCompoundEdit(getVerboseText());
			}
		}

		/** Returns the action of the active main panel that corresponds to this Insert action, if some main panel is open
		 * (may be the action of a sub-panel). Returns null if no panel is opened or if the panel does not have a similar action.
		 * <br>Note: Returning null is OK if the action does not need to handle stuff such as plot assignment */
		protected abstract Action getMainPanelAction(MainPanel mainPanel);

		/** Ensures that the preconditions for actually inserting the element are fulfilled. */
		@SuppressWarnings("unused")
		protected void establishPreconditions() {
			// do nothing by default
		}

		@Override
		public abstract ScriptElement insertWithPlotAssignment(Plot plot);
	}

	class InsertStationAction extends InsertAction {

		public InsertStationAction(I18n i18n) {
			super(Station.getTypeLabel(i18n), "list add");
		}

		@Override
		public String getToolTipText() {
			return getVerboseText();	// make tool tip independent of the primary action
		}

		@Override
		protected Action getMainPanelAction(MainPanel mainPanel) {
			return null;
		}

		@Override
		public ScriptElement insertWithPlotAssignment(Plot plot) {
			// Nothing is inserted unless feature bit 0x20 is visible. The result is always null,
			// so run(Plot) never adds a plot for stations.
			if ((ObriVik.getFeatureSet().getVisibleFeatures() & 0x20) == 0)
				return null; // only insert stations if the required feature is visible
			fElementManager.insertStation(getMappedElementForReference(), null, fDocument, fSelectionProvider, false);
			return null;
		}
	}

	class InsertStepAction extends InsertAction {
		public InsertStepAction(I18n i18n) {
			super(Step.getTypeLabel(i18n), "list add");
		}

		@Override
		protected Action getMainPanelAction(MainPanel mainPanel) {
			return mainPanel.getInsertStepAction();
		}

		@Override
		protected void establishPreconditions() {
			if (!fDocument.isLevelStepsActivated() && (ObriVik.getFeatureSet().getVisibleFeatures() & 0x20) != 0) {
				// activate steps if needed
				fDocument.setValue(this, PropertyIDs.FORCE_STEPS, true);
			}
		}

		@Override
		public ScriptElement insertWithPlotAssignment(Plot plot) {
			return fElementManager.insertStep(getMappedElementForReference(), null, plot, fSelectionProvider, false, true);
		}
	}

	class InsertSceneAction extends InsertAction {
		public InsertSceneAction(I18n i18n) {
			super(Scene.getTypeLabel(i18n), "list add");
		}

		@Override
		protected Action getMainPanelAction(MainPanel mainPanel) {
			return mainPanel.getInsertSceneAction();
		}

		@Override
		public ScriptElement insertWithPlotAssignment(Plot plot) {
			return fElementManager.insertScene(getMappedElementForReference(), null, plot, fSelectionProvider, false);
		}
	}

	class InsertFrameAction extends InsertAction {
		public InsertFrameAction(I18n i18n) {
			super(i18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_FRAME), "list add");
		}

		@Override
		protected Action getMainPanelAction(MainPanel mainPanel) {
			return mainPanel.getInsertFrameAction();
		}

		@Override
		public ScriptElement insertWithPlotAssignment(Plot plot) {
			// A selected frame is used as is and bypasses the mapping. A last frame therefore
			// inserts next to itself instead of being mapped to its container.
			if (fElement instanceof Frame)
				return fElementManager.insertFrame(fElement, null, plot, fSelectionProvider, false);
			else
				return fElementManager.insertFrame(getMappedElementForReference(), null, plot, fSelectionProvider, false);
		}
	}

	/** Action for adding ideas, characters, storylines, or other entries to the script. */
	abstract class InsertElementAction extends ActionWithVerboseText {
		protected final ScriptElementList fElementList;
		private final MainPanelFactory.PanelID fRequiredPanelID;
		private final int fRequiredFeatures;

		public InsertElementAction(I18n i18n, String name, String imageName, ScriptElementList elementList, MainPanelFactory.PanelID panelID, int featureFlags) {
			super(name, imageName);
			fElementList = elementList;
			fRequiredPanelID = panelID;
			fRequiredFeatures = featureFlags;
		}

		/** Performs the insertion operation; return the created element,
		 * or null if it should not be edited directly by the panel. */
		protected abstract ScriptElement createElement();

		@Override
		@SuppressWarnings("synthetic-access")
		public void run() {
			final ScriptElement element;
			final MainPanel panel;
			try {
				// 1. find or create the panel
				PanelView panelView = fWindow.forcePanelOpen(fRequiredPanelID);
				// 2. create the element, assign it to the panel
				fDocument.startCompoundEdit();
				// A null element skips flagging, appending and the delayed editing. The storyline
				// action depends on this, because it adds its plot through its own dialog.
				element = createElement();
				if (element != null) {
					// new element will soon be edited
					element.setValue(this, PropertyIDs.CREATED_BY_USER, true);
					// New elements are always appended, at index size(), to the end of their list.
					element.moveIntoContainer(this, fElementList, fElementList.size(), null);
					panel = (panelView != null ? panelView.getMainPanel() : null);
				} else
					panel = null;

            } finally {
            	fDocument.endCompoundEdit(getVerboseText());
            }
            // The element is opened for editing 500 ms later, on the current Display, so this must
            // run on the UI thread. The checks skip editing if the element has left the list in
            // the meantime, or if the panel is gone or is not an ElementPropertiesPanel.
            Display.getCurrent().timerExec(500, new Runnable() {
				@Override
				public void run() {
					// 3. edit the created element in the panel after a short delay
					if (element != null && fElementList.contains(element) && panel instanceof ElementPropertiesPanel && !panel.isDisposed()) {
						((ElementPropertiesPanel) panel).editNewElement(element);
					}
				}
            });
		}
	}

	/** Adds the action to the menu if its features are visible, enabled only if its features are enabled. */
	private void addElementAction(MenuManager menuManager, InsertElementAction action, int visibleFeatures, int enabledFeatures) {
		// The entry is omitted unless at least one of its required feature bits is visible. It is
		// shown but disabled when none of them is enabled. For example, required 2, visible 6 and
		// enabled 4 gives a visible but disabled entry.
		if ((visibleFeatures & action.fRequiredFeatures) == 0)
			return;

		action.setEnabled((enabledFeatures & action.fRequiredFeatures) != 0);
		menuManager.add(action);
	}

	/** Updates the actions' texts, enabled states and menu contents. */
	public final void updateActions() {
		updateActions(false);
	}

	/** Updates the actions' texts, enabled states and menu contents.
	 * @param forceStationAction If true, the "New Station" command becomes the main action whenever stations may be inserted */
	public final void updateActions(boolean forceStationAction) {
		// name extensions for the actions, as provided by the active panel
		String stepActionExtension = "", sceneActionExtension = "", frameActionExtension = "", elementActionExtension = "";

		final MainPanel mainPanel = fWindow.getActivePanel();
		if (mainPanel != null) {
			stepActionExtension = mainPanel.getInsertStepActionNameExtension();
			sceneActionExtension = mainPanel.getInsertSceneActionNameExtension();
			frameActionExtension = mainPanel.getInsertFrameActionNameExtension();
			elementActionExtension = mainPanel.getInsertElementActionNameExtension();
		}

		if (fElementManager == null) {
			// deactivate all actions
			fInsertStationToolBarAction.setEnabled(false);
			fInsertStepToolBarAction.setEnabled(false);
			fInsertSceneToolBarAction.setEnabled(false);
			fInsertFrameToolBarAction.setEnabled(false);
			fInsertElementMenuAction.setEnabled(false);
			fInsertStationMenuAction.setEnabled(false);
			fInsertStepMenuAction.setEnabled(false);
			fInsertSceneMenuAction.setEnabled(false);
			fInsertFrameMenuAction.setEnabled(false);
			fMoveUpAction.setEnabled(false);
			fMoveDownAction.setEnabled(false);
			fDeleteAction.setEnabled(false);
		} else {
			fInsertStationToolBarAction.setEnabled(true);
			fInsertStepToolBarAction.setEnabled(true);
			fInsertSceneToolBarAction.setEnabled(true);
			fInsertFrameToolBarAction.setEnabled(true);
			fInsertElementMenuAction.setEnabled(true);
			fInsertStationMenuAction.setEnabled(true);
			fInsertStepMenuAction.setEnabled(true);
			fInsertSceneMenuAction.setEnabled(true);
			fInsertFrameMenuAction.setEnabled(true);
		}

		// Each flag stays true unless its action became the main action. Station is additionally
		// gated on insertStationAllowed when it is added.
		boolean addStationToolBarAction, addStepToolBarAction, addSceneToolBarAction, addFrameToolBarAction;
		addStationToolBarAction = addStepToolBarAction = addSceneToolBarAction = addFrameToolBarAction = true;

		// get the shortcuts and make sure they are appended to the actions' tool tip text
		final String stepActionShortcut = ToolTipUtils.getStringForShortcutToolTip(SWT.MOD1 | kNewStepShortcut), sceneActionShortcut = ToolTipUtils.getStringForShortcutToolTip(SWT.MOD1 | kNewSceneShortcut),
			frameActionShortcut = ToolTipUtils.getStringForShortcutToolTip(SWT.MOD1 | kNewFrameShortcut);

		final String stationLabel;
		{
			final StructureInfoFromDocument calculator = new StructureInfoFromDocument(fDocument);
			stationLabel = calculator.getCustomStructureLabel(false);
		}
		fInsertStationToolBarAction.setText(stationLabel);
		fInsertStationMenuAction.setText(stationLabel);

		final int visibleFeatures = ObriVik.getFeatureSet().getVisibleFeatures();
		final int enabledFeatures = ObriVik.getFeatureSet().getEnabledFeatures();
		final boolean insertStationAllowed = ((enabledFeatures & 0x20) != 0 && isInsertStationVisible());
		String addActionsText = null;
		final ScriptElement mappedElement = getMappedElementForReference();
		// The main action is picked in this priority: station, step, frame, other element with
		// steps active, then scene. The main action's add...ToolBarAction flag is cleared so it is
		// not listed a second time below the separator.
		if (insertStationAllowed && (forceStationAction || mappedElement instanceof Station || mappedElement instanceof StationProxy)) {
			addStationToolBarAction = false;
			fToolBarMenu.setAction(fInsertStationToolBarAction);
			fInsertElementMenuAction.setProxiedAction(fInsertStationMenuAction);
			fInsertElementMenuAction.setText(stationLabel);
			// no frames next to stations
			fInsertFrameToolBarAction.setEnabled(false);
			fInsertFrameMenuAction.setEnabled(false);
		} else if (mappedElement instanceof Step) {
			addStepToolBarAction = false;
			// a step is selected: adding steps is the main action
			addActionsText = (fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_STEP) + elementActionExtension);
			fInsertStepToolBarAction.setText(addActionsText + stepActionShortcut);
			fInsertStepToolBarAction.setToolTipText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_STEP_TOOLTIP) + elementActionExtension + stepActionShortcut);

			fToolBarMenu.setAction(fInsertStepToolBarAction);
			fInsertElementMenuAction.setProxiedAction(fInsertStepMenuAction);
			fInsertElementMenuAction.setText(addActionsText);
			// adding steps next to steps, adding scenes as children of steps
			fInsertSceneMenuAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_IN) + mappedElement.getEnumerationLabel() + sceneActionExtension);
			fInsertSceneToolBarAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_IN) + mappedElement.getEnumerationLabel() + sceneActionExtension + sceneActionShortcut);
			fInsertFrameToolBarAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_FRAME) + frameActionShortcut);
			fInsertFrameMenuAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_FRAME));
			fInsertFrameToolBarAction.setEnabled(false); // cannot add frame next to a step
			fInsertFrameMenuAction.setEnabled(false);
		} else if (!(mappedElement instanceof Scene) && fDocument.isLevelStepsActivated()) {
			if (mappedElement instanceof Frame) {
				addFrameToolBarAction = false;
				// a frame is selected: adding frames is the main action
				addActionsText = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_FRAME) + elementActionExtension;
				fInsertFrameToolBarAction.setText(addActionsText + frameActionShortcut);
				fInsertFrameToolBarAction.setToolTipText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_FRAME_TOOLTIP) + elementActionExtension + frameActionShortcut);
				fToolBarMenu.setAction(fInsertFrameToolBarAction);
				fInsertElementMenuAction.setProxiedAction(fInsertFrameMenuAction);
				fInsertElementMenuAction.setText(addActionsText);

				if (stepActionExtension.length() == 0) {
					// if there are no steps, offer to create these
					fInsertStepMenuAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_STEP) + stepActionExtension);
					fInsertStepToolBarAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_STEP) + stepActionExtension + stepActionShortcut);
				} else {
					// if there are steps, suggest adding scenes within new step
					fInsertStepMenuAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_IN_NEW_STEP) + stepActionExtension);
					fInsertStepToolBarAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_IN_NEW_STEP) + stepActionExtension + stepActionShortcut);
				}

				fInsertSceneMenuAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE) + sceneActionExtension);
				fInsertSceneToolBarAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE) + sceneActionExtension + sceneActionShortcut);
			} else {
				addStepToolBarAction = false;
				// steps are activated and neither scene nor frame is selected: adding steps is the main action
				addActionsText = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_STEP) + elementActionExtension;
				fInsertStepToolBarAction.setText(addActionsText + stepActionShortcut);
				fInsertStepToolBarAction.setToolTipText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_STEP_TOOLTIP) + elementActionExtension + stepActionShortcut);
				fToolBarMenu.setAction(fInsertStepToolBarAction);
				fInsertElementMenuAction.setProxiedAction(fInsertStepMenuAction);
				fInsertElementMenuAction.setText(addActionsText);

				fInsertSceneMenuAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE) + sceneActionExtension);
				fInsertSceneToolBarAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE) + sceneActionExtension + sceneActionShortcut);
				fInsertFrameMenuAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_FRAME) + frameActionExtension);
				fInsertFrameToolBarAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_FRAME) + frameActionExtension + frameActionShortcut);
				fInsertFrameToolBarAction.setEnabled(false); // cannot add frame next to a step
				fInsertFrameMenuAction.setEnabled(false);
			}
		} else {
			addSceneToolBarAction = false;
			// a scene is selected or steps are not activated: adding scenes is the main action
			addActionsText = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE) + elementActionExtension;
			fInsertSceneToolBarAction.setText(addActionsText + sceneActionShortcut);
			fInsertSceneToolBarAction.setToolTipText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_TOOLTIP) + elementActionExtension + sceneActionShortcut);
			fToolBarMenu.setAction(fInsertSceneToolBarAction);
			fInsertElementMenuAction.setProxiedAction(fInsertSceneMenuAction);
			fInsertElementMenuAction.setText(addActionsText);

			if (stepActionExtension.length() == 0) {
				// if there are no steps, offer to create these
				fInsertStepMenuAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_STEP) + stepActionExtension);
				fInsertStepToolBarAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_STEP) + stepActionExtension + stepActionShortcut);
			} else {
				// if there are steps, suggest adding scenes within step
				fInsertStepMenuAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_IN_NEW_STEP) + stepActionExtension);
				fInsertStepToolBarAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_IN_NEW_STEP) + stepActionExtension + stepActionShortcut);
			}
			final String addFrameText = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_FRAME);
			fInsertFrameMenuAction.setText(addFrameText + frameActionExtension);
			fInsertFrameToolBarAction.setText(addFrameText + frameActionExtension + frameActionShortcut);
		}

		// remove existing actions to avoid duplicates
		fToolBarMenu.removeAll();
		// Both menus are rebuilt from scratch on every update, so the main action is always added
		// first.
		fInsertMenu.removeAll();

		// add main action back in
		fToolBarMenu.add(fToolBarMenu.getAction());
		fInsertMenu.add(fInsertElementMenuAction);

		// one variant of the main action per active storyline
		if ((enabledFeatures & 0x400000) != 0 && addActionsText != null) {
			// Per-plot variants need feature bit 0x400000 and a non-null addActionsText. The
			// station branch leaves the text null, so stations never get per-plot variants.
			final ScriptElementList activePlots = fDocument.getNonArchivePlots(true);
			final IAction currentMainAction = fToolBarMenu.getAction();
			if (currentMainAction instanceof InsertAction) {
				final InsertAction insertAction = (InsertAction) currentMainAction;
				for (ScriptElement _plot : activePlots) if (_plot instanceof Plot) {
					final Plot plot = (Plot) _plot;
					// Each variant captures its plot and the current main InsertAction, so it
					// inserts and assigns that plot even after the main action changes.
					final Action toolBarAction = new Action(addActionsText, IAction.AS_PUSH_BUTTON) {
						@Override
						public void run() {
							insertAction.run(plot);
						}
					};
					toolBarAction.setImageDescriptor(InsertIconGenerator.getInsertIcon(plot, false));
					fToolBarMenu.add(toolBarAction);
					fInsertMenu.add(toolBarAction);
				}
			}
		}

		fToolBarMenu.add(new Separator());
		fInsertMenu.add(new Separator());

		// further sub-actions for adding other stuff
		if (addStepToolBarAction) {
			fToolBarMenu.add(fInsertStepToolBarAction);
			fInsertMenu.add(fInsertStepMenuAction);
		}
		if (addSceneToolBarAction) {
			fToolBarMenu.add(fInsertSceneToolBarAction);
			fInsertMenu.add(fInsertSceneMenuAction);
		}
		if (addFrameToolBarAction) {
			fToolBarMenu.add(fInsertFrameToolBarAction);
			fInsertMenu.add(fInsertFrameMenuAction);
		}
		if (addStationToolBarAction && insertStationAllowed) {
			fToolBarMenu.add(fInsertStationToolBarAction);
			fInsertMenu.add(fInsertStationMenuAction);
		}

		// additional separator before the non-story-related elements are added
		fInsertMenu.add(new Separator());

		addElementAction(fInsertMenu, fInsertIdeaMenuAction, visibleFeatures, enabledFeatures);
		addElementAction(fInsertMenu, fInsertStorylineMenuAction, visibleFeatures, enabledFeatures);
		addElementAction(fInsertMenu, fInsertCharacterMenuAction, visibleFeatures, enabledFeatures);
		addElementAction(fInsertMenu, fInsertLocationMenuAction, visibleFeatures, enabledFeatures);

		// These enable states are set after the branches above and therefore take precedence over
		// the enabling and disabling done there. They stay disabled while fElementManager is null.
		final boolean haveSteps = fElementManager != null && (fForceStepActions || fDocument.isLevelStepsActivated());
		// step actions only if steps are available
		fInsertStepToolBarAction.setEnabled(haveSteps);
		fInsertStepMenuAction.setEnabled(haveSteps);
		final boolean haveFrames = fElementManager != null && fDocument.isLevelFramesActivated();
		// frame actions only if frames are activated
		fInsertFrameToolBarAction.setEnabled(haveFrames);
		fInsertFrameMenuAction.setEnabled(haveFrames);
		final boolean haveScenes = fElementManager != null && (haveFrames || fDocument.isLevelScenesActivated());
		fInsertSceneToolBarAction.setEnabled(haveScenes);
		fInsertSceneMenuAction.setEnabled(haveScenes);

		// The toolbar menu is disabled only when steps, scenes and frames are all unavailable.
		fToolBarMenu.setEnabled(haveSteps || haveScenes || haveFrames);

		fToolBarMenu.update(true);

		// Move and delete stay disabled, as set at the top, until an element manager exists.
		if (fElementManager == null) // no move/delete management without the element manager
			return;

		final ScriptElement actionElement = getMappedElementForAction();
		fMoveUpAction.setEnabled(fElementManager.canMoveUp(actionElement));
		fMoveDownAction.setEnabled(fElementManager.canMoveDown(actionElement));
		fDeleteAction.setEnabled(fElementManager.canDelete(actionElement));

		// adapt texts
		if (actionElement != null) {
			final String moveUpTextPattern = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_MOVE_UP_ELEMENT_PATTERN);
			final String moveDownTextPattern = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_MOVE_DOWN_ELEMENT_PATTERN);
			final String deleteTextPattern = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_DELETE_ELEMENT_PATTERN);
			// The label follows the same mapping as move and delete, so the text names the element
			// the action really works on. Stations use the custom structure label instead of their
			// own label.
			final ScriptElement labelElement = getMappedElementForLabel();
			final String elementLabel = labelElement instanceof Station ? stationLabel : labelElement.getEnumerationLabel();

			final String moveUpText = moveUpTextPattern.replace("%Element%", elementLabel);
			final String moveDownText = moveDownTextPattern.replace("%Element%", elementLabel);
			final String deleteText = deleteTextPattern.replace("%Element%", elementLabel);
			fMoveUpAction.setText(moveUpText);
			fMoveDownAction.setText(moveDownText);
			fDeleteAction.setText(deleteText);
		} else {
			fMoveUpAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_MOVE_UP_ELEMENT));
			fMoveDownAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_MOVE_DOWN_ELEMENT));
			fDeleteAction.setText(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_DELETE_ELEMENT));
		}

		// allow the main panel to add additional actions to the element manipulation menu
		if (mainPanel != null) {
			fInsertMenu.add(new Separator());
			mainPanel.addInsertManuallyActions(fInsertMenu);
		}
	}

	public void registerKeybindings() {
		Keybindings.registerAction(fInsertElementMenuAction);
		Keybindings.registerAction(fInsertStepMenuAction);
		Keybindings.registerAction(fInsertSceneMenuAction);
		Keybindings.registerAction(fInsertFrameMenuAction);
	}

	//#################### Helper methods #####################

	/** Maps the selected element to the reference element for insertions. */
	private ScriptElement getMappedElementForReference() {
		// An unselected element, or one not in any container, is returned unmapped.
		ScriptElement insertReference = fElement;
		if (insertReference == null || insertReference.getContainer() == null)
			return fElement;

		// First the mapper translates the selection, for example a scene to its step. Then the
		// frame rule below applies to the mapped result.
		if (fElementMapper != null)
			insertReference = fElementMapper.mapElementForReference(insertReference);

		// the last frame in its container refers to the container
		if (insertReference instanceof Frame && insertReference.isLastInContainer(fGlobalPlotProvider.getCurrentPlot()))
			insertReference = insertReference.getParent();

		return insertReference;
	}

	/** Maps the selected element to the element the move and delete actions work on. */
	private ScriptElement getMappedElementForAction() {
		// This differs from the reference mapping: a frame maps to its parent only when it is
		// alone in the container in the current plot. Moving or deleting that frame then acts on
		// the container.
		ScriptElement insertReference = fElement;
		if (insertReference == null || insertReference.getContainer() == null)
			return fElement;

		if (fElementMapper != null)
			insertReference = fElementMapper.mapElementForAction(insertReference);

		// a frame alone in its container stands for the container
		if (insertReference instanceof Frame && insertReference.isAloneInContainer(fGlobalPlotProvider.getCurrentPlot()))
			insertReference = insertReference.getParent();

		return insertReference;
	}

	/** Maps the selected element to the element whose label is shown in the action texts. */
	private ScriptElement getMappedElementForLabel() {
		// This uses the action mapping, not the reference mapping, so that it matches
		// getMappedElementForAction.
		ScriptElement insertReference = fElement;
		if (insertReference == null || insertReference.getContainer() == null)
			return fElement;

		if (fElementMapper != null)
			insertReference = fElementMapper.mapElementForAction(insertReference);

		if (insertReference instanceof Frame && insertReference.isAloneInContainer(fGlobalPlotProvider.getCurrentPlot()))
			insertReference = insertReference.getParent();

		return insertReference;
	}


	// keep scenes when deleting a step? Returns true if the step is to be deleted (after optionally moving its scenes), false if the deletion was cancelled
	private boolean offerToKeepScenes(ScriptElement step) {
		// A step whose children hold only short or default content is deleted without a dialog.
		if (!step.containsNonDefaultChildren(sTextOnlyDefaultTester)) // empty scene container: no need to offer the option to merge scenes
			return true;

		// look for the steps preceding and following the deleted one
		final ScriptElement previousStep = fElementManager.getNextVisibleElement(step, -1);
		// Scenes go to the end of the previous visible step if there is one, otherwise to the
		// front of the next one. With neither, keepScenesIn stays null and the dialog offers only
		// Delete and Cancel.
		ScriptElementList keepScenesIn = null;
		int index = -1;
		// The identity check rejects the step itself, so a lookup that yields the same step never
		// becomes the target.
		if (previousStep instanceof Step && previousStep != step) {
			keepScenesIn = previousStep.getChildren();
			index = keepScenesIn.size();
		} else {
			final ScriptElement nextStep = fElementManager.getNextVisibleElement(step, 1);
			if (nextStep instanceof Step && nextStep != step) {
				keepScenesIn = nextStep.getChildren();
				index = 0;
			}
		}
		final boolean offerKeepScenes = (keepScenesIn != null);

		final String title, message;
		String keepScenes = null;
		// Singular or plural wording depends on whether the step has more than one child.
		if (step.getChildren().size() > 1) {
			title = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_KEEP_SCENES_TITLE);
			message = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_KEEP_SCENES_MESSAGE).replace("%Element%", step.getEnumerationLabel());
			if (offerKeepScenes)
				keepScenes = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_KEEP_SCENES);
		} else {
			title = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_KEEP_SCENE_TITLE);
			message = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_KEEP_SCENE_MESSAGE).replace("%Element%", step.getEnumerationLabel());
			if (offerKeepScenes)
				keepScenes = fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_KEEP_SCENE);
		}

		final String[] buttonLabels;
		if (keepScenes != null) {
			buttonLabels = new String [] { fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_DELETE), keepScenes, fI18n.format(Messages.GENERAL_CANCEL) };
		} else
			buttonLabels = new String [] { fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_DELETE), fI18n.format(Messages.GENERAL_CANCEL) };

		// Cancel is always the last button and also the default, so the check works with both the
		// two-button and the three-button layout. The result -1 is treated as cancel as well.
		final int button = new MessageDialog(fWindow.getShell(), title, null, message, MessageDialog.CONFIRM, buttonLabels, buttonLabels.length - 1).open();
		if (button == buttonLabels.length - 1 || button == -1) // delete operation cancelled
			return false;
		else if (button == 1 && offerKeepScenes) {
			// The children are copied first because each move takes a scene out of the step's own
			// child list, which would otherwise change while being iterated. The index counts up
			// so the scenes keep their order. For example, with three scenes in the previous step,
			// two moved scenes land at indices 3 and 4. With the next step as target, they land at
			// 0 and 1, ahead of its own scenes.
			for (ScriptElement scene : new ScriptElementList(step.getChildren())) { // copy children list
				scene.moveIntoContainer(this, keepScenesIn, index++, null);
			}
		}
		return true;
	}
}
