/*
 * Builds and maintains the columns of the outline tree. It creates the column-info objects and the
 * visibility configurations that decide which columns exist, recreates the SWT tree columns when
 * that set changes, and keeps the toolbar check boxes and column menus in step with document
 * properties. A document listener reacts to property changes and to plots being added or removed
 * by updating show-on-steps/scenes flags, sort modes and the plot column width. The constructor
 * wires actions and menus, init(tree) attaches mouse, menu and selection listeners and builds the
 * configurations, and updateColumnLayout then points the proxy actions at the current view mode
 * and rebuilds the columns; dispose undoes the listener and frees the column infos.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.StationProxy;
import com.obrivik.model.Step;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyInfo;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.sorting.CharacterSortMode;
import com.obrivik.model.sorting.LocationSortMode;
import com.obrivik.model.sorting.StorylineSortMode;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.EditActions;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.properties_common.SortModeAction;
import com.obrivik.ui.swt.mainpanels.properties_common.SortModeActionManager;
import com.obrivik.ui.swt.mainpanels.util.AddPlotAction;
import com.obrivik.ui.swt.mainpanels.util.CurrentPlotEditor;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.mainpanels.util.ElementPropertyActions;
import com.obrivik.ui.swt.mainpanels.util.ElementPropertyMenu;
import com.obrivik.ui.swt.mainpanels.util.PlotColorIconGenerator;
import com.obrivik.ui.swt.property.BooleanPropertyAction;
import com.obrivik.ui.swt.property.PropertyEditor;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.ui.swt.util.ToolBarMenuManager;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.ChangedTextSelection;
import com.obrivik.util.StringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * One instance serves one outline panel and its document; the package-private constructor means
 * only code in this package creates it, and the column infos and configurations stay null until
 * init(tree) has run.
 */
public class ColumnManager {

	/**
	 * Base width for icon columns: it is passed to each icon column configuration, scaled by
	 * WidgetFactory.getScaledSize as the lower bound of the plot column width, and multiplied by
	 * the base icon size divided by 16 to get the icon size used by the tag and setting icon
	 * columns.
	 */
	private static final int COLUMN_SPACING_ICON = 22;
	/**
	 * Width handed to the location and character text columns when they are created.
	 */
	private static final int COLUMN_SPACING_TEXT = 100;

	private final I18n fI18n;
	private final OutlinePanel fOutlinePanel;
	private final CustomTreeColumnLayout fTreeLayout;
	private final ScriptDocument fDocument;
	private final ScriptDocumentListener fDocumentListener;

	/**
	 * The order of this list is the order in which columns follow the enumeration column in
	 * updateColumnLayout and the order of the header context menu; location configurations are
	 * added to it only for movie documents.
	 */
	private List<ColumnVisibilityConfiguration> fColumnConfigurations;
	/**
	 * Column infos of the current tree columns, where array index equals the creation index of the
	 * TreeColumn; updateColumnLayout compares a new array with this one by identity to skip a
	 * rebuild.
	 */
	private ColumnInfo[] fColumnInfos;
	/**
	 * One listener object is shared by all tree columns; updateColumnLayout removes it from every
	 * old column before disposing it and adds it to each new one.
	 */
	private Listener fTreeColumnListener;

	// column visibility configuration
	private ColumnVisibilityConfiguration fPlotColumnConfig;
	private ColumnVisibilityConfiguration fMoodColumnConfig;
	private ColumnVisibilityConfiguration fFunctionColumnConfig;
	private ColumnVisibilityConfiguration fEditStateColumnConfig;
	private ColumnVisibilityConfiguration fLifeCycleColumnConfig;
	private ColumnVisibilityConfiguration fRatingColumnConfig;
	private ColumnVisibilityConfiguration fEmoticonColumnConfig;
	private ColumnVisibilityConfiguration fLocationInsideOutsideColumnConfig;
	private ColumnVisibilityConfiguration fLocationTimeColumnConfig;
	private ColumnVisibilityConfiguration fLocationsColumnConfig;
	private ColumnVisibilityConfiguration fCharactersColumnConfig;
	/**
	 * The outline configuration is treated specially in the header context menu, where it receives
	 * a menu contributor from the panel.
	 */
	private ColumnVisibilityConfiguration fOutlineColumnConfig;

	// column infos
	private EnumerationColumnInfo fEnumerationColumnInfo;
	private ColumnInfo fOutlineColumnInfo;
	private PlotColumnInfo fPlotColumnInfo;
	private ElementTypeColumnInfo fCharactersColumnInfo;
	private ElementTypeColumnInfo fSettingsColumnInfo;
	private CompositeColumnInfo fTagsColumnInfo;

	/**
	 * Last column order seen by the Move handler; reset to null on every layout rebuild so the
	 * first check after a rebuild only records the order and does not trigger a refresh.
	 */
	private int[] fColumnOrder;

	/**
	 * These indices are -1 while the matching column is not in the tree and are recomputed in
	 * updateColumnLayout; the document listener uses fPlotColumnIndex >= 0 as the test for a
	 * visible plot column.
	 */
	private int fEnumerationColumnIndex = -1;
	private int fOutlineColumnIndex = -1;
	private int fPlotColumnIndex = -1;

	// plot column options
	private ProxyAction fShowPlotColumnAction;

	// tags column options
	private MultiColumnVisibilityAction fShowTagsColumnAction;

	// characters column options
	private ProxyAction fShowCharactersColumnAction;

	// setting column options
	private MultiColumnVisibilityAction fShowLocationsColumnAction;

	/**
	 * Drop-down toolbar menus; each one empties itself when shown and is refilled by its
	 * IMenuListener, so the entries always reflect the current state.
	 */
	private final ToolBarMenuManager fShowPlotColumnMenu;
	private final ToolBarMenuManager fShowTagsColumnMenu;
	private final ToolBarMenuManager fShowCharactersColumnMenu;
	private final ToolBarMenuManager fShowLocationsColumnMenu;

	/**
	 * Each set holds reset actions for steps, for scenes, for any element and a single-label
	 * variant, filled into the matching column menu with the current visible levels.
	 */
	private final ResetPropertiesActionSet fResetCharactersActionSet;
	private final ResetPropertiesActionSet fResetStorylinesActionSet;
	private final ResetPropertiesActionSet fResetTagsActionSet;

	/**
	 * The character manager starts from the column sort mode, while the location and storyline
	 * managers start from and follow the global sort modes of the document.
	 */
	private final SortModeActionManager<CharacterSortMode> fCharacterSortModeManager;
	private final SortModeActionManager<LocationSortMode> fLocationSortModeManager;
	private final SortModeActionManager<StorylineSortMode> fStorylineSortModeManager;

	/**
	 * Each show-on action toggles a boolean document property; the resulting property events come
	 * back through fDocumentListener, which updates the column info and the check states.
	 */
	private final ShowOnStepsAction fShowPlotOnStepsAction;
	private final ShowOnScenesAction fShowPlotOnScenesAction;

	private final ShowOnStepsAction fShowCharactersOnStepsAction;
	private final ShowOnScenesAction fShowCharactersOnScenesAction;

	private final ShowOnStepsAction fShowSettingsOnStepsAction;
	private final ShowOnScenesAction fShowSettingsOnScenesAction;

	private final ShowOnStepsAction fShowTagsOnStepsAction;
	private final ShowOnScenesAction fShowTagsOnScenesAction;

	/**
	 * Replaced by a fresh manager in every updateConfigMenu call and filled in updateColumnLayout;
	 * getConfigMenu hands out whichever instance was built last.
	 */
	private BetterMenuManager fColumConfigurationMenu;

	private OutlineCellEditor fOutlineCellEditor;
	/**
	 * Mirrors fOutlineCellEditor.isActivated() but is only updated through asyncExec in
	 * asyncCheckActivated, so it lags the real editor state by one pass of the event loop.
	 */
	private boolean fOutlineCellEditorActive;
	/**
	 * Set while a context menu opened from the right-edge indicator is pending; while true, clicks
	 * neither arm nor activate the outline cell editor.
	 */
	private boolean fOutlineCellEditorBlocked;
	/**
	 * Prevents a second header context menu while one is open; cleared only after the open menu
	 * has been hidden and disposed.
	 */
	private boolean fColumnContextMenuVisible;

	/**
	 * True only while mouseDown calls fOutlinePanel.selectElement, so the selection-changed event
	 * caused by the click itself is not forwarded back to the panel.
	 */
	private boolean fInitiatingSelection;
	/**
	 * Nesting counter for suspendSelectionEvents; any value above zero makes the selection
	 * listener ignore events.
	 */
	private int fIgnoreSelectionEvents;
	/**
	 * Shared by the element, turning point and station menus so that only one of them is open at a
	 * time.
	 */
	private boolean fContextMenuShowing;


	/**
	 * Builds listeners, actions and menus but does not touch the tree; the document listener is
	 * registered at once and may fire before init, which updatePlotColumnWidth tolerates by
	 * returning while fPlotColumnInfo is null.
	 */
	ColumnManager(OutlinePanel outlinePanel, ScriptDocument document) {
		fI18n = outlinePanel.getI18n();
		fOutlinePanel= outlinePanel;
		fTreeLayout= new CustomTreeColumnLayout(fOutlinePanel);
		fDocument = document;

		// For the paired steps/scenes properties the changed property is passed in one slot and
		// null in the other; updateShowOnElementOption then falls back to the info's current value
		// for the null slot.
		fDocumentListener = new ScriptDocumentAdapter() {
			@Override
			public void propertyChanged(ScriptElement element, PropertyEvent e) {
				switch (e.getPropertyID()) {
				// Plot stripes pass false (tree redraw only) while the character, setting and tag
				// cases pass true, which makes a change do a full tree refresh.
				case PropertyIDs.SHOW_PLOT_STRIPES_ON_STEPS:
					updateShowOnElementOption(fOutlinePanel.fVisibleLevels, e.getProperty(), null,
						fPlotColumnInfo, fShowPlotOnStepsAction, fShowPlotOnScenesAction, false);
					break;
				case PropertyIDs.SHOW_PLOT_STRIPES_ON_SCENES:
					updateShowOnElementOption(fOutlinePanel.fVisibleLevels, null, e.getProperty(),
						fPlotColumnInfo, fShowPlotOnStepsAction, fShowPlotOnScenesAction, false);
					break;
				// Changing whether a plot shows a stripe changes how many stripes share the plot
				// column, so its width is recomputed.
				case PropertyIDs.SHOW_STORYLINE_STRIPE:
					updatePlotColumnWidth();
					break;
				case PropertyIDs.SHOW_CHARACTERS_ON_STEPS:
					updateShowOnElementOption(fOutlinePanel.fVisibleLevels, e.getProperty(), null,
						fCharactersColumnInfo, fShowCharactersOnStepsAction, fShowCharactersOnScenesAction, true);
					break;
				case PropertyIDs.SHOW_CHARACTERS_ON_SCENES:
					updateShowOnElementOption(fOutlinePanel.fVisibleLevels, null, e.getProperty(),
						fCharactersColumnInfo, fShowCharactersOnStepsAction, fShowCharactersOnScenesAction, true);
					break;
				case PropertyIDs.SHOW_SETTINGS_ON_STEPS:
					updateShowOnElementOption(fOutlinePanel.fVisibleLevels, e.getProperty(), null,
						fSettingsColumnInfo, fShowSettingsOnStepsAction, fShowSettingsOnScenesAction, true);
					break;
				case PropertyIDs.SHOW_SETTINGS_ON_SCENES:
					updateShowOnElementOption(fOutlinePanel.fVisibleLevels, null, e.getProperty(),
						fSettingsColumnInfo, fShowSettingsOnStepsAction, fShowSettingsOnScenesAction, true);
					break;
				case PropertyIDs.SHOW_TAGS_ON_STEPS:
					updateShowOnElementOption(fOutlinePanel.fVisibleLevels, e.getProperty(), null,
						fTagsColumnInfo, fShowTagsOnStepsAction, fShowTagsOnScenesAction, true);
					break;
				case PropertyIDs.SHOW_TAGS_ON_SCENES:
					updateShowOnElementOption(fOutlinePanel.fVisibleLevels, null, e.getProperty(),
						fTagsColumnInfo, fShowTagsOnStepsAction, fShowTagsOnScenesAction, true);
					break;

				// setCharacterSortMode returns early when the mode is unchanged, which ends the
				// loop when its own write of this property fires this event again.
				case PropertyIDs.COLUMN_CHARACTERS_SORTING:
					setCharacterSortMode(fDocument.getColumnCharacterSortMode());
					break;

				case PropertyIDs.GLOBAL_CHARACTERS_SORTING:
					// A new global mode only matters when the column currently uses one of the
					// global modes; otherwise the column keeps its own mode.
					if (CharacterSortMode.isGlobalMode(fCharacterSortModeManager.getSortMode())) {
						setCharacterSortMode(fDocument.getGlobalCharacterSortMode());
					}
					break;
				case PropertyIDs.GLOBAL_LOCATIONS_SORTING:
					// The tree is refreshed only when the locations column is shown, but the sort
					// manager is always updated so the menu check marks follow the document.
					if (fShowLocationsColumnAction.isChecked()) {
						outlinePanel.fTreeViewer.refresh();
					}
					fLocationSortModeManager.setSortMode(fDocument.getGlobalLocationSortMode());
					break;
				case PropertyIDs.GLOBAL_STORYLINES_SORTING:
					// A refresh is needed only while the plot column exists; the storyline manager
					// is updated either way.
					if (fPlotColumnIndex >= 0) {
						outlinePanel.fTreeViewer.refresh();
					}
					fStorylineSortModeManager.setSortMode(fDocument.getGlobalStorylineSortMode());
					break;

					default:
						// Any other property change may make a configuration show its column
						// automatically.
						showColumnAsPropertyChangeReaction(element, e);
						break;
				}
			}


			private void showColumnAsPropertyChangeReaction(ScriptElement element, PropertyEvent e) {
				// A value returned to its default never auto-shows a column, and only changes
				// coming from an Action, a PropertyEditor or, for PLOT, from the document itself
				// are considered; other sources are ignored.
				if (e.getProperty().isDefaultValue()) {
					return;
				}

				int propertyID= e.getPropertyID();
				Object source= e.getSource();
				boolean isFromAction= source instanceof Action;
				boolean isFromDialog= source instanceof PropertyEditor;
				// A PLOT event whose source is the document itself is treated as coming from
				// loading and is handled like a user change.
				boolean isDocumentLoading= source instanceof ScriptDocument && propertyID == PropertyIDs.PLOT;
				if (!isFromAction && !isFromDialog && !isDocumentLoading) {
					return;
				}

				// Every configuration gets the event and decides itself whether the property makes
				// its column appear.
				for (Iterator iterator= fColumnConfigurations.iterator(); iterator.hasNext();) {
					ColumnVisibilityConfiguration config= (ColumnVisibilityConfiguration)iterator.next();
					config.showAutmaticallyIfNecessary(element, propertyID);
				}
			}


			@Override
			public void elementAdded(ScriptElement parent, ScriptElementList list, int index, ScriptElement newElement) {
				// Adding or removing a plot can change the number of striped plots and thus the
				// plot column width.
				if (newElement instanceof Plot) {
					updatePlotColumnWidth();
				}
			}


			@Override
			public void elementRemoved(ScriptElement parent, ScriptElementList list, int index, ScriptElement element) {
				if (element instanceof Plot) {
					updatePlotColumnWidth();
				}
			}
		};
		// The matching removeListener call is in dispose.
		fDocument.addListener(fDocumentListener);

		// setChecked also sets the check state of the toolbar drop-down, so the two stay in step;
		// that menu field is assigned further down in this constructor, so setChecked must not be
		// called before that point.
		fShowPlotColumnAction= new ProxyAction(fI18n.format(Messages.OUTLINE_SHOW_PLOT_COLUMN), "show plot column", null, IAction.AS_CHECK_BOX) { //$NON-NLS-1$
			@Override
			public void setChecked(boolean checked) {
				super.setChecked(checked);
				fShowPlotColumnMenu.setChecked(isChecked());
			}
		};
		// A MultiColumnVisibilityAction forwards to several proxied actions, which
		// updateConfigMenu replaces with the visibility actions of the tag configurations for the
		// current view mode.
		fShowTagsColumnAction= new MultiColumnVisibilityAction(fI18n.format(Messages.OUTLINE_SHOW_TAGS_COLUMN), "show tags column", null) { //$NON-NLS-1$
			@Override
			public void setChecked(boolean checked) {
				super.setChecked(checked);
				fShowTagsColumnMenu.setChecked(isChecked());
			}
		};
		fShowCharactersColumnAction= new ProxyAction(fI18n.format(Messages.OUTLINE_SHOW_CHARACTERS_COLUMN), "show characters column", null, IAction.AS_CHECK_BOX) { //$NON-NLS-1$
			@Override
			public void setChecked(boolean checked) {
				super.setChecked(checked);
				fShowCharactersColumnMenu.setChecked(isChecked());
			}
		};
		fShowLocationsColumnAction= new MultiColumnVisibilityAction(fI18n.format(Messages.OUTLINE_SHOW_SETTING_COLUMN), "show locations column", null) { //$NON-NLS-1$
			@Override
			public void setChecked(boolean checked) {
				super.setChecked(checked);
				fShowLocationsColumnMenu.setChecked(isChecked());
			}
		};

		// Each menu is rebuilt on every opening: createToolBarMenu enables removeAllWhenShown and
		// the listener refills it with addSubmenu true, so the configuration adds its entries
		// directly instead of nesting them in a submenu.
		fShowPlotColumnMenu= createToolBarMenu(fI18n.format(Messages.OUTLINE_SHOW_PLOT_COLUMN_MENU), "show plot column", "plot property", new IMenuListener() { //$NON-NLS-1$
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				fPlotColumnConfig.fill(fShowPlotColumnMenu, fOutlinePanel.getPanelView().isMaximized(), fI18n.format(Messages.OUTLINE_SELECT_STORYLINES),
					fShowPlotColumnAction.isChecked(), true, null);
			}
		});
		fShowTagsColumnMenu= createToolBarMenu(fI18n.format(Messages.OUTLINE_SHOW_TAGS_COLUMNS), "show tags column", "document tag", new IMenuListener() { //$NON-NLS-1$
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// The tags drop-down is filled by the life-cycle configuration because its fill
				// override builds the complete tags menu, including mood, rating, edit state,
				// function and emoticon entries.
				fLifeCycleColumnConfig.fill(fShowTagsColumnMenu, fOutlinePanel.getPanelView().isMaximized(), fI18n.format(Messages.OUTLINE_SELECT_TAGS),
					fShowTagsColumnAction.isChecked(), true, null);
			}
		});
		fShowCharactersColumnMenu= createToolBarMenu(fI18n.format(Messages.OUTLINE_MENU_CHARACTERS), "show characters column", "people", new IMenuListener() { //$NON-NLS-1$
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				fCharactersColumnConfig.fill(fShowCharactersColumnMenu, fOutlinePanel.getPanelView().isMaximized(), fI18n.format(Messages.GENERAL_SORT_MODE),
					fShowCharactersColumnAction.isChecked(), true, null);
			}
		});
		fShowLocationsColumnMenu= createToolBarMenu(fI18n.format(Messages.OUTLINE_MENU_SETTINGS), "show locations column", "location setting", new IMenuListener() { //$NON-NLS-1$
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				fLocationsColumnConfig.fill(fShowLocationsColumnMenu, fOutlinePanel.getPanelView().isMaximized(), fI18n.format(Messages.OUTLINE_SELECT_LOCATIONS),
					fShowLocationsColumnAction.isChecked(), true, null);
			}
		});

		// The first three actions get a steps filter, a scenes filter and no filter respectively;
		// the fourth uses the single-label constructor with no filter.
		fResetStorylinesActionSet= new ResetPropertiesActionSet(
			new ResetStorylinesAction(fI18n.format(Messages.OUTLINE_REMOVE_STORYLINES_STEPS_ACTION), fI18n.format(Messages.OUTLINE_REMOVE_STORYLINES_STEPS_EDIT), "reset storylines steps", fOutlinePanel, OutlinePanel.sStepsElementFilter), //$NON-NLS-1$
			new ResetStorylinesAction(fI18n.format(Messages.OUTLINE_REMOVE_STORYLINES_SCENES_ACTION), fI18n.format(Messages.OUTLINE_REMOVE_STORYLINES_SCENES_EDIT), "reset storylines scenes", fOutlinePanel, OutlinePanel.sScenesElementFilter), //$NON-NLS-1$
			new ResetStorylinesAction(fI18n.format(Messages.OUTLINE_REMOVE_STORYLINES_ANY_ACTION), fI18n.format(Messages.OUTLINE_REMOVE_STORYLINES_ANY_EDIT), "reset storylines any", fOutlinePanel, null), //$NON-NLS-1$
			new ResetStorylinesAction(fI18n.format(Messages.OUTLINE_REMOVE_STORYLINES), "reset storylines any", fOutlinePanel, null) //$NON-NLS-1$
		);

		fResetCharactersActionSet= new ResetPropertiesActionSet(
			new ResetCharactersAction(fI18n.format(Messages.OUTLINE_REMOVE_CHARACTERS_STEPS_ACTION), fI18n.format(Messages.OUTLINE_REMOVE_CHARACTERS_STEPS_EDIT), "reset characters steps", fOutlinePanel, OutlinePanel.sStepsElementFilter), //$NON-NLS-1$
			new ResetCharactersAction(fI18n.format(Messages.OUTLINE_REMOVE_CHARACTERS_SCENES_ACTION), fI18n.format(Messages.OUTLINE_REMOVE_CHARACTERS_SCENES_EDIT), "reset characters scenes", fOutlinePanel, OutlinePanel.sScenesElementFilter), //$NON-NLS-1$
			new ResetCharactersAction(fI18n.format(Messages.OUTLINE_REMOVE_CHARACTERS_ANY_ACTION), fI18n.format(Messages.OUTLINE_REMOVE_CHARACTERS_ANY_EDIT), "reset characters any", fOutlinePanel, null), //$NON-NLS-1$
			new ResetCharactersAction(fI18n.format(Messages.OUTLINE_REMOVE_CHARACTERS), "reset characters any", fOutlinePanel, null) //$NON-NLS-1$
		);

		fResetTagsActionSet= new ResetPropertiesActionSet(
			new ResetTagsAction(fI18n.format(Messages.OUTLINE_REMOVE_TAGS_STEPS_ACTION), fI18n.format(Messages.OUTLINE_REMOVE_TAGS_STEPS_EDIT), "reset tags steps", fOutlinePanel, OutlinePanel.sStepsElementFilter), //$NON-NLS-1$
			new ResetTagsAction(fI18n.format(Messages.OUTLINE_REMOVE_TAGS_SCENES_ACTION), fI18n.format(Messages.OUTLINE_REMOVE_TAGS_SCENES_EDIT), "reset tags scenes", fOutlinePanel, OutlinePanel.sScenesElementFilter), //$NON-NLS-1$
			new ResetTagsAction(fI18n.format(Messages.OUTLINE_REMOVE_TAGS_ANY_ACTION), fI18n.format(Messages.OUTLINE_REMOVE_TAGS_ANY_EDIT), "reset tags any", fOutlinePanel, null), //$NON-NLS-1$
			new ResetTagsAction(fI18n.format(Messages.OUTLINE_REMOVE_TAGS), "reset tags any", fOutlinePanel, null) //$NON-NLS-1$
		);

		// Each manager is created with the sort mode currently stored in the document, so the menu
		// check marks start out matching the stored setting.
		fCharacterSortModeManager= new SortModeActionManager<>(fI18n, fDocument, 185, CharacterSortMode.getColumnModes(),
			fDocument.getColumnCharacterSortMode());
		fLocationSortModeManager= new SortModeActionManager<>(fI18n, fDocument, 310, LocationSortMode.getGlobalModes(),
			fDocument.getGlobalLocationSortMode());
		fStorylineSortModeManager= new SortModeActionManager<>(fI18n, fDocument, 312, StorylineSortMode.getGlobalModes(),
			fDocument.getGlobalStorylineSortMode());

		// Each column type gets one steps action and one scenes action, bound to the matching
		// show-on property info of the document.
		fShowPlotOnStepsAction= new ShowOnStepsAction(fI18n, fDocument, ScriptElementFactory.kShowPlotStripesOnStepsPropertyInfo);
		fShowPlotOnScenesAction= new ShowOnScenesAction(fI18n, fDocument, ScriptElementFactory.kShowPlotStripesOnScenesPropertyInfo);
		fShowPlotOnStepsAction.setOtherActions(fShowPlotColumnAction, fShowPlotOnScenesAction);
		fShowPlotOnScenesAction.setOtherActions(fShowPlotColumnAction, fShowPlotOnStepsAction);

		fShowCharactersOnStepsAction= new ShowOnStepsAction(fI18n, fDocument, ScriptElementFactory.kShowCharactersOnStepsPropertyInfo);
		fShowCharactersOnScenesAction= new ShowOnScenesAction(fI18n, fDocument, ScriptElementFactory.kShowCharactersOnScenesPropertyInfo);
		fShowCharactersOnStepsAction.setOtherActions(fShowCharactersColumnAction, fShowCharactersOnScenesAction);
		fShowCharactersOnScenesAction.setOtherActions(fShowCharactersColumnAction, fShowCharactersOnStepsAction);

		fShowSettingsOnStepsAction= new ShowOnStepsAction(fI18n, fDocument, ScriptElementFactory.kShowSettingsOnStepsPropertyInfo);
		fShowSettingsOnScenesAction= new ShowOnScenesAction(fI18n, fDocument, ScriptElementFactory.kShowSettingsOnScenesPropertyInfo);
		fShowSettingsOnStepsAction.setOtherActions(fShowLocationsColumnAction, fShowCharactersOnScenesAction);
		fShowSettingsOnScenesAction.setOtherActions(fShowLocationsColumnAction, fShowSettingsOnStepsAction);

		fShowTagsOnStepsAction= new ShowOnStepsAction(fI18n, fDocument, ScriptElementFactory.kShowTagsOnStepsPropertyInfo);
		fShowTagsOnScenesAction= new ShowOnScenesAction(fI18n, fDocument, ScriptElementFactory.kShowTagsOnScenesPropertyInfo);
		fShowTagsOnStepsAction.setOtherActions(fShowTagsColumnAction, fShowTagsOnScenesAction);
		fShowSettingsOnScenesAction.setOtherActions(fShowTagsColumnAction, fShowTagsOnStepsAction);

		// Handles events of the tree columns: Dispose unregisters the listener, Resize comes only
		// from the outline column, Move schedules a column order check, and Selection (a header
		// click) opens the column configuration menu.
		fTreeColumnListener= new Listener() {
			private boolean	fColumnOrderCheckScheduled= false;

			@Override
			public void handleEvent(Event event) {
				switch (event.type) {

				case SWT.Dispose:
					// Removing the Dispose listener from the disposed column keeps the widget from
					// holding on to this listener.
					event.widget.removeListener(SWT.Dispose, this);
					break;

				case SWT.Resize:
					// The Resize listener is attached only to the outline column in
					// updateColumnLayout, so the width reported here is always the outline width.
					fTreeLayout.allowOutlineWidth(((TreeColumn)event.widget).getWidth());
					break;

				case SWT.Move:
					// Several Move events can arrive in one pass of the event loop while columns
					// shift; the flag lets only one asynchronous order check be queued for all of
					// them.
					if (fColumnOrderCheckScheduled) {
						return;
					}
					fColumnOrderCheckScheduled= true;
					fOutlinePanel.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							fColumnOrderCheckScheduled= false;
							// The panel may have been disposed between scheduling and running, so
							// the check is skipped then.
							if (fOutlinePanel.isDisposed()) {
								return;
							}
							checkColumnOrder();
						}
					});
					break;

				case SWT.Selection:
					showColumnConfigContextMenu();
					break;
				}
			}


			private void checkColumnOrder() {
				int[] columnOrder= fOutlinePanel.fTreeViewer.getTree().getColumnOrder();

				// First check after a rebuild: only the order is recorded and no refresh happens.
				if (fColumnOrder == null) {
					fColumnOrder= columnOrder;
					return;
				}

				// An array of different length always counts as changed; with equal length any
				// differing slot does. Example: stored [0,1,2] and new [0,2,1] differ at index 1,
				// so the tree is refreshed.
				boolean orderChanged= true;
				if (fColumnOrder.length == columnOrder.length) {
					orderChanged= false;
					for (int i= 0; i < columnOrder.length; i++) {
						if (columnOrder[i] != fColumnOrder[i]) {
							orderChanged= true;
							break;
						}
					}
				}
				fColumnOrder= columnOrder;

				// After refresh the expansion states are restored through updateExpandedStates.
				if (orderChanged) {
					fOutlinePanel.fTreeViewer.refresh();
					fOutlinePanel.updateExpandedStates();
				}
			}
		};
	}


	/**
	 * Adds the toolbar drop-downs in the order plot, tags, locations, characters; the locations
	 * drop-down is added only for movie documents.
	 */
	final void addToolBarItems(ToolBarManager toolBarManager) {
		toolBarManager.add(fShowPlotColumnMenu);
		toolBarManager.add(fShowTagsColumnMenu);
		if (fDocument.getType() == DocumentType.MOVIE) {
			toolBarManager.add(fShowLocationsColumnMenu);
		}
		toolBarManager.add(fShowCharactersColumnMenu);
	}


	/**
	 * Empties and disposes all four drop-downs, including the locations one that addToolBarItems
	 * adds only for movie documents.
	 */
	final void toolBarItemsRemoved() {
		fShowPlotColumnMenu.removeAll();
		fShowPlotColumnMenu.dispose();
		fShowTagsColumnMenu.removeAll();
		fShowTagsColumnMenu.dispose();
		fShowLocationsColumnMenu.removeAll();
		fShowLocationsColumnMenu.dispose();
		fShowCharactersColumnMenu.removeAll();
		fShowCharactersColumnMenu.dispose();
	}


	/**
	 * Must run before any updateColumnLayout call, since that method reads fColumnConfigurations
	 * and the column infos built at the end of this method.
	 */
	final void init(final Tree tree) {
		fOutlineCellEditorActive= false;
		fColumnContextMenuVisible= false;
		fOutlineCellEditorBlocked= false;
		fContextMenuShowing= false;

		// The cell editor has to exist before buildColumnConfigurationInfos, because
		// createOutlineColumnInfo hands fOutlineCellEditor to the outline column info.
		fOutlineCellEditor= new OutlineCellEditor(tree);

		TreeMouseListener treeListener= new TreeMouseListener(tree);
		tree.addMouseListener(treeListener);
		tree.addMouseMoveListener(treeListener);
		tree.addMouseTrackListener(treeListener);

		tree.addMenuDetectListener(new MenuDetectListener() {
			@Override
			public void menuDetected(MenuDetectEvent e) {
				// Menu-detect coordinates are display-relative; mapping them to the tree gives
				// coordinates that match the client area and tree items.
				Point mousePos= tree.getDisplay().map(null, tree, new Point(e.x, e.y));
				Rectangle clientArea= tree.getClientArea();

				// The header area is the band of getHeaderHeight pixels starting at the client
				// area's y. Example: client y 0 and header height 24 make y from 0 to 23 open the
				// column menu; anything lower opens the element menu.
				boolean isHeaderArea= clientArea.y <= mousePos.y && mousePos.y < clientArea.y + tree.getHeaderHeight();
				if (isHeaderArea) {
					showColumnConfigContextMenu();

				} else {
					ScriptElement element= elementForMousePos(tree, mousePos.x, mousePos.y);
					showElementContextMenu(element, tree, mousePos.x, mousePos.y);
				}
			}
		});

		fOutlinePanel.fTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Events from selections this class starts itself, or during
				// suspendSelectionEvents, are not forwarded to the panel.
				if (ignoreSelectionEvents()) {
					return;
				}

				ISelection selection= event.getSelection();
				if (selection instanceof StructuredSelection) {
					Object elementObj= ((StructuredSelection)selection).getFirstElement();
					if (elementObj != null && elementObj instanceof ScriptElement) {
						fOutlinePanel.treeElementSelected((ScriptElement)elementObj);
					}
				}
			}
		});

		// Built last so that the cell editor and listeners it depends on are already in place.
		buildColumnConfigurationInfos();
	}


	final boolean isInitiatingSelection() {
		return fInitiatingSelection;
	}


	/**
	 * Calls nest: every true must be matched by a false. Example: true, true, false leaves the
	 * counter at 1, so events are still ignored.
	 */
	void suspendSelectionEvents(boolean suspend) {
		if (suspend) {
			fIgnoreSelectionEvents++;
		} else {
			// A false without a matching true is rejected with a RuntimeException instead of
			// driving the counter below zero.
			if (fIgnoreSelectionEvents == 0) {
				throw new RuntimeException("Unballanced suspendSelectionEvents()"); //$NON-NLS-1$
			}
			fIgnoreSelectionEvents--;
		}
	}


	/**
	 * Either the click-in-progress flag or a positive suspend count suppresses forwarding.
	 */
	private boolean ignoreSelectionEvents() {
		return fInitiatingSelection || (fIgnoreSelectionEvents > 0);
	}


	private ScriptElement elementForMousePos(Tree tree, int x, int y) {
		TreeItem treeItem= tree.getItem(new Point(x, y));
		return elementForTreeItem(treeItem);
	}


	/**
	 * A click outside any item passes a null item and yields null.
	 */
	private ScriptElement elementForTreeItem(TreeItem treeItem) {
		if (treeItem == null) {
			return null;
		}

		ScriptElement element= null;
		// Item data that is not a ScriptElement makes the cast throw; the exception is swallowed
		// and null is returned, so callers treat such rows like empty space.
		try {
			element= (ScriptElement)treeItem.getData();
		} catch (Throwable ignore) {
		}
		return element;
	}


	public final ScriptElement mapElementForSelection(ScriptElement element) {
		return fOutlinePanel.mapElementForSelection(element);
	}


	public final ScriptElement getSelectedElement() {
		return fOutlinePanel.getSelectedElement();
	}


	/**
	 * Removes the document listener first so no late events reach the infos being disposed, then
	 * frees column infos and the toolbar menus.
	 */
	final void dispose() {
		fDocument.removeListener(fDocumentListener);

		// A HashSet collects the infos because one ColumnInfo can be shared by several
		// configurations, such as fTagsColumnInfo by the mood, edit state, rating and life-cycle
		// configurations; each info is thus disposed once.
		HashSet<ColumnInfo> columnInfos= new HashSet<>();
		for (ColumnVisibilityConfiguration config : fColumnConfigurations) {
			config.getAllColumnInfos(columnInfos);
		}
		// The two location configurations are added to fColumnConfigurations only for movie
		// documents, so their infos are collected explicitly here.
		fLocationInsideOutsideColumnConfig.getAllColumnInfos(columnInfos);
		fLocationTimeColumnConfig.getAllColumnInfos(columnInfos);

		for (ColumnInfo info : columnInfos) {
			if (info != null) {
				info.dispose();
			}
		}

		fColumnConfigurations.clear();

		toolBarItemsRemoved();
	}


	final CustomTreeColumnLayout getTreeLayout() {
		return fTreeLayout;
	}


	final boolean isEditingOutline() {
		return fOutlineCellEditor.isActivated();
	}


	final void stopEditingOutline() {
		fOutlineCellEditor.deactivate();
	}


	final BetterMenuManager getConfigMenu() {
		return fColumConfigurationMenu;
	}


	final int getEnumerationColumnIndex() {
		return fEnumerationColumnIndex;
	}


	final int getPlotColumnIndex() {
		return fPlotColumnIndex;
	}


	final int getOutlineColumnIndex() {
		return fOutlineColumnIndex;
	}


	public final ColumnInfo[] getColumnInfos() {
		return fColumnInfos;
	}


	final String[] getEnumerationColumnLabels() {
		return new String[] { fEnumerationColumnInfo.getColumnLabel() };
	}


	final EnumerationColumnInfo getEnumerationColumnInfo() {
		return fEnumerationColumnInfo;
	}


	/**
	 * Returns early when nothing changes, which also ends the mutual calls with
	 * setShowElementNumbering; turning the type label off forces numbering on so the enumeration
	 * column never shows neither.
	 */
	final void setShowElementType(boolean showType, boolean checkPropertyValue) {
		if (fEnumerationColumnInfo.labelEnabled == showType) {
			return;
		}
		fEnumerationColumnInfo.labelEnabled= showType;

		fOutlinePanel.scheduleColumnLayoutUpdate();

		// Only external callers pass true; the internal cross-call passes false so the forced
		// value is not written to the document.
		if (checkPropertyValue) {
			fDocument.setValueNoUndo(this, PropertyIDs.SHOW_COLUMN_LABEL, showType ? 1 : 0);
		}

		// Example: type on, numbering off, setShowElementType(false, true) stores type off and
		// calls setShowElementNumbering(true, false), which turns numbering on and stops because
		// showNumbering is true.
		if (!showType) {
			setShowElementNumbering(true, false);
		}
	}


	final void setShowElementNumbering(boolean showNumbering, boolean checkPropertyValue) {
		if (fEnumerationColumnInfo.enumerationEnabled == showNumbering) {
			return;
		}
		fEnumerationColumnInfo.enumerationEnabled= showNumbering;

		fOutlinePanel.scheduleColumnLayoutUpdate();

		if (checkPropertyValue) {
			fDocument.setValueNoUndo(this, PropertyIDs.SHOW_COLUMN_ENUMERATION, showNumbering ? 1 : 0);
		}

		if (!showNumbering) {
			setShowElementType(true, false);
		}
	}


	/**
	 * Refreshes the four show-on options from the document's properties for the new levels and
	 * recomputes whether the element type label is shown; returns true only when that label
	 * changed.
	 */
	final boolean visibleLevelsChanged(int visibleLevels) {
		// plots
		updateShowOnElementOption(visibleLevels,
			fDocument.findProperty(PropertyIDs.SHOW_PLOT_STRIPES_ON_STEPS), fDocument.findProperty(PropertyIDs.SHOW_PLOT_STRIPES_ON_SCENES),
			fPlotColumnInfo, fShowPlotOnStepsAction, fShowPlotOnScenesAction, false);

		// characters
		updateShowOnElementOption(visibleLevels,
			fDocument.findProperty(PropertyIDs.SHOW_CHARACTERS_ON_STEPS), fDocument.findProperty(PropertyIDs.SHOW_CHARACTERS_ON_SCENES),
			fCharactersColumnInfo, fShowCharactersOnStepsAction, fShowCharactersOnScenesAction, true);

		// settings
		updateShowOnElementOption(visibleLevels,
			fDocument.findProperty(PropertyIDs.SHOW_SETTINGS_ON_STEPS), fDocument.findProperty(PropertyIDs.SHOW_SETTINGS_ON_SCENES),
			fSettingsColumnInfo, fShowSettingsOnStepsAction, fShowSettingsOnScenesAction, true);

		// tags
		updateShowOnElementOption(visibleLevels,
			fDocument.findProperty(PropertyIDs.SHOW_TAGS_ON_STEPS), fDocument.findProperty(PropertyIDs.SHOW_TAGS_ON_SCENES),
			fTagsColumnInfo, fShowTagsOnStepsAction, fShowTagsOnScenesAction, true);

		// element type
		boolean shouldShowElementType= shouldShowElementType(visibleLevels);
		// Only a change of the type label is reported, so callers know a column layout update is
		// needed.
		if (shouldShowElementType != getShowElementType()) {
			setShowElementType(shouldShowElementType, false);
			return true;
		}

		return false;
	}


	/**
	 * SHOW_COLUMN_LABEL defaults to 1 when absent; 1 forces the label on, 0 forces it off, and any
	 * other value uses the visible levels.
	 */
	final boolean shouldShowElementType(int visibleLevels) {
		int propertyValue= fDocument.getValue(PropertyIDs.SHOW_COLUMN_LABEL, 1);
		if (propertyValue == 1) {
			return true;
		}

		if (propertyValue == 0) {
			return false;
		}

		// In the automatic case the label is shown only when visibleLevels has a bit in mask 6 and
		// bit 1 set. Example: levels 3 gives 3&6=2 and 3&1=1, so true; levels 2 gives 2&1=0, so
		// false.
		if (((visibleLevels & 6) == 0) || ((visibleLevels & 1) == 0)) {
			return false;
		}

		return true;
	}


	final boolean getShowElementType() {
		return fEnumerationColumnInfo.labelEnabled;
	}


	final boolean getShowElementNumbering() {
		return fEnumerationColumnInfo.enumerationEnabled;
	}


	final boolean getShowPlotsOnSteps() {
		return fPlotColumnInfo.showOnSteps;
	}


	final boolean getShowPlotsOnScenes() {
		return fPlotColumnInfo.showOnScenes;
	}


	final boolean getShowColorings() {
		return fOutlinePanel.getShowColorings();
	}


	/**
	 * Passes addSubmenu false so the configuration wraps its entries in its own submenu; entries
	 * are enabled only when enable is true and the plot column is shown.
	 */
	final void addStorylineColumnActions(BetterMenuManager menuManager, String label, boolean isMaximized, boolean enable) {
		fPlotColumnConfig.fill(menuManager, isMaximized, label, enable && fShowPlotColumnAction.isChecked(), false, null);
	}


	final void addTagColumnActions(BetterMenuManager menuManager, String label, boolean isMaximized, boolean enable) {
		fLifeCycleColumnConfig.fill(menuManager, isMaximized, label, enable && fShowTagsColumnAction.isChecked(), false, null);
	}


	final void addSettingColumnActions(BetterMenuManager menuManager, String label, boolean isMaximized, boolean enable) {
		// Setting columns exist only in movie documents, so other document types get no setting
		// entries.
		if (fDocument.getType() != DocumentType.MOVIE) {
			return;
		}

		fLocationsColumnConfig.fill(menuManager, isMaximized, label, enable && fShowLocationsColumnAction.isChecked(), false, null);
	}


	final void addCharacterColumnActions(BetterMenuManager menuManager, String label, boolean isMaximized, boolean enable) {
		fCharactersColumnConfig.fill(menuManager, isMaximized, label, enable && fShowCharactersColumnAction.isChecked(), false, null);
	}


	/**
	 * The outline entries always get the panel's menu contributor and are not tied to a column
	 * check state.
	 */
	final void addOutlineColumnActions(BetterMenuManager menuManager, boolean isMaximized, boolean enable) {
		String label= fI18n.format(Messages.OUTLINE_SHOW_OUTLINE_COLUMN);
		fOutlineColumnConfig.fill(menuManager, isMaximized, label, enable, false, fOutlinePanel.createOutlineMenuContributor());
	}


	/**
	 * Builds a fresh menu on each call from the configurations shown in the header menu; a second
	 * call while the menu is open does nothing.
	 */
	private void showColumnConfigContextMenu() {
		if (fColumnContextMenuVisible) {
			return;
		}

		boolean isMaximized= fOutlinePanel.getPanelView().isMaximized();
		// Configurations that require the breakdown feature are skipped when bit 0x8000 is not in
		// the visible features, and shown disabled when it is visible but not enabled.
		boolean showBreakdownOptions= (ObriVik.getFeatureSet().getVisibleFeatures() & 0x8000) != 0;
		boolean enableBreakdownOptions= (ObriVik.getFeatureSet().getEnabledFeatures() & 0x8000) != 0;

		final BetterMenuManager columnConfigMenu= new BetterMenuManager();
		for (ColumnVisibilityConfiguration config : fColumnConfigurations) {
			boolean requiresBreakdown= config.getRequiresBreakdownFeature();
			// Breakdown-only configurations are left out entirely when the feature is not visible.
			if (!showBreakdownOptions && requiresBreakdown) {
				continue;
			}

			if (!config.getShowInHeaderContextMenu()) {
				continue;
			}

			// Only the outline configuration gets a contributor; all others pass null.
			MenuContributor contributor= null;
			if (config == fOutlineColumnConfig) {
				contributor= fOutlinePanel.createOutlineMenuContributor();
			}
			config.fill(columnConfigMenu, isMaximized, requiresBreakdown ? enableBreakdownOptions : true, false, contributor);
		}

		final Menu menu= columnConfigMenu.createContextMenu(fOutlinePanel);
		// Disposal is deferred with asyncExec so an item chosen in the menu can still run before
		// its manager is disposed; the visible flag is cleared in the same deferred step.
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuHidden(MenuEvent e) {
				fOutlinePanel.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						columnConfigMenu.dispose();
						fColumnContextMenuVisible= false;
					}
				});
			}
		});

		menu.setVisible(true);
		fColumnContextMenuVisible= true;
	}


	/**
	 * Turning points, stations and steps/scenes/frames each get their own menu; any other element,
	 * including null from a click on empty space, gets none.
	 */
	private void showElementContextMenu(ScriptElement element, Tree tree, int x, int y) {
		if (element instanceof TurningPoint || element instanceof CombinedTurningPoint) {
			showTurningPointContextMenu(element, tree, x, y);

		} else if (element instanceof StationProxy || element instanceof Station) {
			showStationContextMenu(element, tree, x, y);

		} else if (element instanceof Step || element instanceof Scene || element instanceof Frame) {
			if (fContextMenuShowing) {
				return;
			}

			final MenuManager contextMenu= new MenuManager();
			// For frames the property entries may apply to the parent, following
			// propertyElementForElement.
			ScriptElement propertyElement= propertyElementForElement(element);

			final ElementPropertyMenu propertyMenu= new ElementPropertyMenu(contextMenu, fOutlinePanel, fDocument, ElementPropertyMenu.DEFAULT_FLAGS);
			propertyMenu.setPlotProvider(fOutlinePanel.fLocalPlotProvider);
			propertyMenu.setElement(propertyElement);

			BetterMenuManager numberingMenu= new BetterMenuManager(fI18n.format(Messages.OUTLINE_NUMBERING));
			// The numbering submenu acts on the element the enumeration column numbers, and is
			// enabled only when the lock action is enabled and numbering is currently shown.
			ScriptElement enumerationElement= fEnumerationColumnInfo.getEnumerationElement(element);
			Action numberingAction= ElementPropertyActions.createLockUnlockNumberingAction(enumerationElement, fDocument);
			numberingMenu.add(numberingAction);
			numberingMenu.add(ElementPropertyActions.createSetNumberingAction(enumerationElement, fDocument));
			numberingMenu.setEnabled(numberingAction.isEnabled() && fEnumerationColumnInfo.enumerationEnabled);
			contextMenu.add(numberingMenu);

			contextMenu.add(new Separator());

			// insert elements
			ElementManagementActions elementActions= fOutlinePanel.getPanelView().getMainWindow().getElementActions();
			// Insert actions are ordered so the one for the clicked element's own type comes
			// first.
			if (element instanceof Step) {
				contextMenu.add(elementActions.getInsertStepAction());
				contextMenu.add(elementActions.getInsertSceneAction());

			} else if (element instanceof Scene) {
				contextMenu.add(elementActions.getInsertSceneAction());
				contextMenu.add(elementActions.getInsertStepAction());
				contextMenu.add(elementActions.getInsertFrameAction());

			} else if (element instanceof Frame) {
				// For a frame that is last in its container the scene action leads, otherwise the
				// frame action does.
				if (element.isLastInContainer(fOutlinePanel.fPlot)) {
					contextMenu.add(elementActions.getInsertSceneAction());
					contextMenu.add(elementActions.getInsertStepAction());
					contextMenu.add(elementActions.getInsertFrameAction());
				} else {
					contextMenu.add(elementActions.getInsertFrameAction());
					contextMenu.add(elementActions.getInsertSceneAction());
					contextMenu.add(elementActions.getInsertStepAction());
				}
			}
			if (elementActions.isInsertStationVisible()) {
				contextMenu.add(elementActions.getInsertStationAction());
			}

			elementActions.addConversionActions(contextMenu, propertyElement, fOutlinePanel.fPlot);
			contextMenu.add(new Separator());
			contextMenu.add(elementActions.getDeleteAction());

			contextMenu.add(new Separator());

			// cut/ copy/ paste actions
			final EditActions editActions= fOutlinePanel.getPanelView().getMainWindow().getEditActions();
			// The edit actions are updated first so cut, copy and paste show enabled states that
			// match the current selection.
			editActions.updateActions();
			contextMenu.add(editActions.getCutAction());
			contextMenu.add(editActions.getCopyAction());
			contextMenu.add(editActions.getPasteAction());

			final Menu menu= contextMenu.createContextMenu(fOutlinePanel.fTreeViewer.getControl());
			// The showing flag is cleared right away on hide so another menu can open, while
			// disposing the property menu and manager waits until after a chosen item has run.
			menu.addMenuListener(new MenuAdapter() {
				@Override
				public void menuHidden(MenuEvent e) {
					fContextMenuShowing= false;
					fOutlinePanel.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							propertyMenu.dispose();
							contextMenu.dispose();
						}
					});
				}
			});

			menu.setVisible(true);
			fContextMenuShowing= true;
		}
	}


	/**
	 * For a combined turning point the point under the cursor is looked up first; if one is found,
	 * the menu is built for that single point instead of for the whole group.
	 */
	private void showTurningPointContextMenu(ScriptElement element, Tree tree, int x, int y) {
		if (element instanceof CombinedTurningPoint) {
			ScriptElement clickedTurningPoint= DecoratingLabelProvider.getClickedTurningPoint(x, y, tree, (CombinedTurningPoint)element);
			if (clickedTurningPoint != null) {
				element= clickedTurningPoint;
			}
		}

		// Checked after resolving the clicked point; the flag stops a second menu from opening
		// while one is showing.
		if (fContextMenuShowing) {
			return;
		}

		MenuManager contextMenu= new MenuManager();
		// A combined point still in place gets one submenu per TurningPoint child, labelled with
		// its name and plot icon; other children are skipped.
		if (element instanceof CombinedTurningPoint) {
			CombinedTurningPoint combined= (CombinedTurningPoint)element;
			for (ScriptElement child : combined.getChildren()) {
				if (!(child instanceof TurningPoint)) {
					continue;
				}

				final TurningPoint turningPoint= (TurningPoint)child;
				BetterMenuManager turningPointMenu= new BetterMenuManager(turningPoint.getName());
				turningPointMenu.setImageDescriptor(fOutlinePanel.getIconForPlot(turningPoint.getParent()));

				Action action= new Action(fI18n.format(Messages.OUTLINE_CONTEXT_MENU_UNASSIGN_TURNING_POINT)) {
					@Override
					public void run() {
						turningPoint.assignElement(this, null, null);
					}
				};
				// Unassigning is offered only for a turning point that has an assigned element.
				action.setEnabled(turningPoint.getAssignedElement() != null);
				turningPointMenu.add(action);

				contextMenu.add(turningPointMenu);
			}

		} else if (!(element instanceof TurningPoint)) {
			// An element that is neither combined nor a TurningPoint shows no menu; the unused
			// manager is disposed at once.
			contextMenu.dispose();
			return;

		} else {
			final TurningPoint turningPoint= (TurningPoint)element;
			Action action= new Action(fI18n.format(Messages.OUTLINE_CONTEXT_MENU_UNASSIGN_TURNING_POINT)) {
				@Override
				public void run() {
					turningPoint.assignElement(this, null, null);
				}
			};
			action.setEnabled(turningPoint.getAssignedElement() != null);
			contextMenu.add(action);
		}

		final Menu menu= contextMenu.createContextMenu(fOutlinePanel.fTreeViewer.getControl());
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuHidden(MenuEvent e) {
				fContextMenuShowing= false;
				fOutlinePanel.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						contextMenu.dispose();
					}
				});
			}
		});

		menu.setVisible(true);
		fContextMenuShowing= true;
	}


	/**
	 * Station proxies are unwrapped to their station; anything that is still not a Station gets no
	 * menu.
	 */
	private void showStationContextMenu(ScriptElement element, Tree tree, int x, int y) {
		if (element instanceof StationProxy) {
			element= ((Proxy)element).getProxiedElement();
		}
		if (!(element instanceof Station)) {
			return;
		}

		if (fContextMenuShowing) {
			return;
		}

		final MenuManager contextMenu= new MenuManager();
		final ElementPropertyMenu propertyMenu= new ElementPropertyMenu(contextMenu, fOutlinePanel, fDocument, 13);
		propertyMenu.setPlotProvider(fOutlinePanel.fLocalPlotProvider);
		propertyMenu.setElement(element);

		// Insert and delete entries appear only for custom stations; other stations get property
		// entries only.
		if (Station.isCustom(element)) {
			ElementManagementActions elementActions= fOutlinePanel.getPanelView().getMainWindow().getElementActions();
			contextMenu.add(elementActions.getInsertStationAction());
			contextMenu.add(elementActions.getDeleteAction());
		}

		final Menu menu= contextMenu.createContextMenu(fOutlinePanel.fTreeViewer.getControl());
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuHidden(MenuEvent e) {
				fContextMenuShowing= false;
				fOutlinePanel.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						contextMenu.dispose();
						propertyMenu.dispose();
					}
				});
			}
		});

		menu.setVisible(true);
		fContextMenuShowing= true;
	}


	/**
	 * The order matches getToolbarContributions: plot, tags, locations, characters.
	 */
	final Action[] getToolbarColumnActions() {
		return new Action[] {
			fShowPlotColumnAction,
			fShowTagsColumnAction,
			fShowLocationsColumnAction,
			fShowCharactersColumnAction,
		};
	}


	final String[] getToolbarContributions() {
		return new String[] {
			fShowPlotColumnMenu.getId(),
			fShowTagsColumnMenu.getId(),
			fShowLocationsColumnMenu.getId(),
			fShowCharactersColumnMenu.getId(),
		};
	}


	/**
	 * Re-points the toolbar proxy actions to the maximized or regular visibility actions of each
	 * configuration, so a toolbar check box toggles the set of columns for the current view mode.
	 */
	private void updateConfigMenu(boolean isMaximizedView) {
		if (isMaximizedView) {
			fColumConfigurationMenu= new BetterMenuManager(fI18n.format(Messages.OUTLINE_CONFIG_MENU_VISIBLE_COLUMNS_MAXIMIZED));

			fShowPlotColumnAction.setProxiedAction(fPlotColumnConfig.fMaximizedVisibleAction);
			// The tags action proxies the six tag configurations; proxies are cleared first so
			// switching modes does not leave actions of the other mode attached.
			fShowTagsColumnAction.clearProxyActions();
			fShowTagsColumnAction.addProxyAction(fMoodColumnConfig.fMaximizedVisibleAction);
			fShowTagsColumnAction.addProxyAction(fEditStateColumnConfig.fMaximizedVisibleAction);
			fShowTagsColumnAction.addProxyAction(fFunctionColumnConfig.fMaximizedVisibleAction);
			fShowTagsColumnAction.addProxyAction(fLifeCycleColumnConfig.fMaximizedVisibleAction);
			fShowTagsColumnAction.addProxyAction(fRatingColumnConfig.fMaximizedVisibleAction);
			fShowTagsColumnAction.addProxyAction(fEmoticonColumnConfig.fMaximizedVisibleAction);

			fShowCharactersColumnAction.setProxiedAction(fCharactersColumnConfig.fMaximizedVisibleAction);

			fShowLocationsColumnAction.clearProxyActions();
			// Location proxies are added only for movie documents; otherwise the locations action
			// is left with no proxies.
			if (fDocument.getType() == DocumentType.MOVIE) {
				fShowLocationsColumnAction.addProxyAction(fLocationInsideOutsideColumnConfig.fMaximizedVisibleAction);
				fShowLocationsColumnAction.addProxyAction(fLocationTimeColumnConfig.fMaximizedVisibleAction);
				fShowLocationsColumnAction.addProxyAction(fLocationsColumnConfig.fMaximizedVisibleAction);
			}

		} else {
			fColumConfigurationMenu= new BetterMenuManager(fI18n.format(Messages.OUTLINE_CONFIG_MENU_VISIBLE_COLUMNS));

			fShowPlotColumnAction.setProxiedAction(fPlotColumnConfig.fRegularVisibleAction);
			fShowTagsColumnAction.clearProxyActions();
			fShowTagsColumnAction.addProxyAction(fMoodColumnConfig.fRegularVisibleAction);
			fShowTagsColumnAction.addProxyAction(fEditStateColumnConfig.fRegularVisibleAction);
			fShowTagsColumnAction.addProxyAction(fFunctionColumnConfig.fRegularVisibleAction);
			fShowTagsColumnAction.addProxyAction(fLifeCycleColumnConfig.fRegularVisibleAction);
			fShowTagsColumnAction.addProxyAction(fRatingColumnConfig.fRegularVisibleAction);
			fShowTagsColumnAction.addProxyAction(fEmoticonColumnConfig.fRegularVisibleAction);

			fShowCharactersColumnAction.setProxiedAction(fCharactersColumnConfig.fRegularVisibleAction);

			fShowLocationsColumnAction.clearProxyActions();
			if (fDocument.getType() == DocumentType.MOVIE) {
				fShowLocationsColumnAction.addProxyAction(fLocationInsideOutsideColumnConfig.fRegularVisibleAction);
				fShowLocationsColumnAction.addProxyAction(fLocationTimeColumnConfig.fRegularVisibleAction);
				fShowLocationsColumnAction.addProxyAction(fLocationsColumnConfig.fRegularVisibleAction);
			}
		}
	}


	/**
	 * Computes the ordered set of column infos for the view mode and, unless it matches the
	 * current columns, disposes all tree columns and creates new ones with layout data, listeners
	 * and cell editors.
	 */
	final void updateColumnLayout(boolean isMaximized, int levels) {
		List columnInfos= new ArrayList();
		List headerTooltips= new ArrayList();

		// Called first so that the fresh configuration menu and proxy actions exist before the
		// loop below fills them.
		updateConfigMenu(isMaximized);

		// add number column
		columnInfos.add(fEnumerationColumnInfo);
		// The enumeration column is always first, and its tooltip is its label.
		headerTooltips.add(fEnumerationColumnInfo.getColumnLabel());

		// add others
		boolean showBreakdownOptions= (ObriVik.getFeatureSet().getVisibleFeatures() & 0x8000) != 0;
		boolean enableBreakdownOptions= (ObriVik.getFeatureSet().getEnabledFeatures() & 0x8000) != 0;

		// Configurations are visited in list order, which decides the column order; breakdown-only
		// configurations are skipped when that feature is not visible.
		for (ColumnVisibilityConfiguration config : fColumnConfigurations) {
			boolean requiresBreakdown= config.getRequiresBreakdownFeature();
			if (!showBreakdownOptions && requiresBreakdown) {
				continue;
			}

			if (config.getShowInHeaderContextMenu()) {
				config.fill(fColumConfigurationMenu, isMaximized, requiresBreakdown ? enableBreakdownOptions : true, false, null);
			}

			// A null info means the configuration shows no column in this mode.
			ColumnInfo info= config.getColumnInfo(isMaximized);
			if (info == null) {
				continue;
			}

			// Configurations returning the same info share one column. The merge appends to the
			// last tooltip, so such configurations are kept next to each other in the list.
			// Example: names A then B sharing an info give the tooltip "A, B".
			if (!columnInfos.contains(info)) {
				columnInfos.add(info);
				headerTooltips.add(config.fName);
			} else {
				String combinedTooltip= (String)headerTooltips.remove(headerTooltips.size() - 1) + ", " + config.fName; //$NON-NLS-1$
				headerTooltips.add(combinedTooltip);
			}
		}
		ColumnInfo[] newInfos= (ColumnInfo[])columnInfos.toArray(new ColumnInfo[columnInfos.size()]);

		Tree tree= fOutlinePanel.fTreeViewer.getTree();
		TreeColumn[] currentColumns= tree.getColumns();

		// fast check if the column setup is unchanged
		if (fColumnInfos != null && fColumnInfos.length == newInfos.length) {
			// The fast path needs the same infos in the same order, compared by identity, and each
			// column's text still equal to its info's label; a label change, such as the
			// enumeration label, forces a rebuild.
			boolean sameInfos= true;
			for (int i= 0; i < newInfos.length; i++) {
				if (fColumnInfos[i] != newInfos[i]) {
					sameInfos= false;
					break;
				}
			}
			if (sameInfos) {
				for (int i= 0; i < currentColumns.length; i++) {
					TreeColumn column= currentColumns[i];
					ColumnInfo info= (ColumnInfo)column.getData();
					if (info != null && !column.getText().equals(info.getColumnLabel())) {
						sameInfos= false;
						break;
					}
				}

			}

			// Only the layout is recalculated; columns, listeners and widths stay as they are.
			if (sameInfos) {
				// no layout modification needed
				fTreeLayout.invalidate();
				return;
			}
		}

		// setup column infos
		fColumnOrder= null;
		// Indices are reset and found again while creating columns; fColumnOrder is cleared so the
		// next Move check only records the new order.
		fEnumerationColumnIndex= -1;
		fPlotColumnIndex= -1;
		fOutlineColumnIndex= -1;
		fColumnInfos= newInfos;

		// remember the layout of the resizable columns
		for (int i= 0; i < currentColumns.length; i++) {
			// Width of a resizable column that is held as pixel data is kept as its new minimum
			// width with weight 0, so the rebuilt column keeps its user-set width. Example: an
			// outline column dragged to 340 pixels comes back as fixed 340-pixel data.
			ColumnInfo info= (ColumnInfo)currentColumns[i].getData();
			if (info != null && info.resizable) {
				ColumnLayoutData layoutData= fTreeLayout.getLayoutData(tree, i);
				if (layoutData instanceof ColumnPixelData) {
					info.minimumWidth= ((ColumnPixelData)layoutData).width;
					info.weight= 0;
				}
			}
		}

		// Old columns are always disposed in full; the new ones are created from fColumnInfos.
		for (int i= 0; i < currentColumns.length; i++) {
			TreeColumn column= currentColumns[i];
			// All four listener types are removed before disposing, so the Dispose case of the
			// shared listener is not reached for these columns.
			column.removeListener(SWT.Move, fTreeColumnListener);
			column.removeListener(SWT.Selection, fTreeColumnListener);
			column.removeListener(SWT.Dispose, fTreeColumnListener);
			column.removeListener(SWT.Resize, fTreeColumnListener);
			column.dispose();
		}

		String[] columnProperties= new String[fColumnInfos.length];
		CellEditor[] cellEditors= new CellEditor[fColumnInfos.length];

		// cellEditors and columnProperties share the column index, which is what the tree viewer
		// expects when it maps a column to an editor and a property name.
		for (int i= 0; i < fColumnInfos.length; i++) {
			cellEditors[i]= fColumnInfos[i].editor;

			columnProperties[i]= fColumnInfos[i].getColumnLabel();
			TreeColumn column= new TreeColumn(fOutlinePanel.fTreeViewer.getTree(), SWT.LEFT);
			column.addListener(SWT.Move, fTreeColumnListener);
			column.addListener(SWT.Selection, fTreeColumnListener);
			column.addListener(SWT.Dispose, fTreeColumnListener);
			column.setImage(fColumnInfos[i].image);
			column.setText(columnProperties[i]);
			column.setToolTipText((String)headerTooltips.get(i));
			column.setResizable(fColumnInfos[i].resizable);
			column.setMoveable(true);
			column.setAlignment(fColumnInfos[i].alignment);
			column.setData(fColumnInfos[i]);

			if (fEnumerationColumnInfo == fColumnInfos[i]) {
				fEnumerationColumnIndex= i;
			}
			// The plot column's minimum width is recomputed from the number of striped plots every
			// time the column is created.
			if (fPlotColumnInfo == fColumnInfos[i]) {
				fPlotColumnIndex= i;
				fPlotColumnInfo.minimumWidth= getPlotColumnWidth();
			}

			// Only the outline column reports resizes, which feed the layout's allowed outline
			// width.
			if (fOutlineColumnInfo == fColumnInfos[i]) {
				fOutlineColumnIndex= i;
				column.addListener(SWT.Resize, fTreeColumnListener);
			} else {
				column.removeListener(SWT.Resize, fTreeColumnListener);
			}

			// Resizable columns with a positive weight share extra space, with minimumWidth as
			// their lower bound; all others get a fixed pixel width.
			int width= fColumnInfos[i].minimumWidth;
			if (fColumnInfos[i].resizable && fColumnInfos[i].weight > 0) {
				fTreeLayout.setColumnData(column, new ColumnWeightData(fColumnInfos[i].weight, width, true));
			} else {
				fTreeLayout.setColumnData(column, new ColumnPixelData(width, fColumnInfos[i].resizable, false));
			}
		}

		// Invalidating makes the custom layout recompute widths with the new column data.
		fTreeLayout.invalidate();

		// The column labels double as the cell editor property names, and both arrays are set
		// after the columns exist.
		fOutlinePanel.fTreeViewer.setColumnProperties(columnProperties);
		fOutlinePanel.fTreeViewer.setCellEditors(cellEditors);
	}


	/**
	 * Does nothing before init or when the width is unchanged; otherwise stores the new width and,
	 * if the plot column exists in a live tree, applies it as fixed pixel data.
	 */
	private void updatePlotColumnWidth() {
		if (fPlotColumnInfo == null) {
			return;
		}

		int plotColumnWidth= getPlotColumnWidth();
		if (fPlotColumnInfo.minimumWidth == plotColumnWidth) {
			return;
		}

		// The width is stored even when the tree is gone, so the next updateColumnLayout uses it.
		fPlotColumnInfo.minimumWidth= plotColumnWidth;
		Tree tree= fOutlinePanel.fTreeViewer.getTree();
		if (tree == null || tree.isDisposed()) {
			return;
		}

		// The index is range-checked against the current column count before the column is looked
		// up.
		if (fPlotColumnIndex >= 0 && fPlotColumnIndex < tree.getColumnCount()) {
			TreeColumn column= tree.getColumn(fPlotColumnIndex);
			fTreeLayout.setColumnData(column, new ColumnPixelData(plotColumnWidth, fPlotColumnInfo.resizable, false));
			fTreeLayout.invalidate();
		}
	}


	/**
	 * Counts non-archived plots whose storyline stripe is on and reserves a scaled 6 pixels for
	 * each, but never less than the scaled icon spacing. Example without scaling: 2 striped plots
	 * give max(22, 12) = 22; 5 give max(22, 30) = 30.
	 */
	private int getPlotColumnWidth() {
		int numPlots= 0;

		for (ScriptElement plot : fDocument.getNonArchivePlots(false)) {
			if (plot.getValue(ScriptElementFactory.kShowStorylineStripePropertyInfo)) {
				numPlots++;
			}
		}

		return Math.max(WidgetFactory.getScaledSize(COLUMN_SPACING_ICON), numPlots * WidgetFactory.getScaledSize(6));
	}


	/**
	 * Returns the element whose properties are shown for the given element. Frames may map to their parent.
	 * @param element The selected element.
	 * @return The element for which to handle properties
	 */
	ScriptElement propertyElementForElement(ScriptElement element) {
		// Only frames may be redirected; any other element answers for itself.
		if (!(element instanceof Frame)) {
			return element;
		}

		// maybe use parent
		if ((fOutlinePanel.fVisibleLevels & 6) == 2) {
			// When the visible levels masked with 6 equal exactly 2, every frame with a parent
			// maps to that parent.
			ScriptElement parent= element.getParent();
			if (parent != null) {
				return parent;
			}
		} else {
			// For other levels only the first frame in its container maps to its parent; later
			// frames, and frames without a parent, keep their own properties.
			if (element.isFirstInContainer(null)) {
				ScriptElement parent= element.getParent();
				if (parent != null) {
					return parent;
				}
			}
		}

		return element;
	}


	/**
	 * The outline column has weight 100, a minimum width taken from the layout, is resizable and
	 * uses fOutlineCellEditor; its text comes from the document's outline extractor.
	 */
	private ColumnInfo createOutlineColumnInfo(int iconSize) {
		return new ColumnInfo(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_OUTLINE), 100, fTreeLayout.getUserMinumumOutlineWidth(), true, fOutlineCellEditor) {
			@Override
			public String getCellLabel(Object element) {
				ScriptElement scriptElement= (ScriptElement)element;
				return fDocument.getOutlineExtractor().getOutline(scriptElement);
			}


			@Override
			public String getCellToolTip(Object element) {
				// The cell being edited shows no tooltip, so it does not cover the editor.
				if (fOutlineCellEditor.fEditedElement == element) {
					return null;
				}

				String tooltip= getCellLabel(element);
				if (tooltip != null) {
					// A blank outline gets no tooltip at all.
					if (tooltip.trim().length() == 0) {
						return null;
					}

					GC gc= null;
					try {
						Tree widget= fOutlinePanel.fTreeViewer.getTree();
						// The first item's text bounds in the outline column stand in for every
						// row, since column x and width are the same for all items; with no items
						// the measuring is skipped and a tooltip is shown.
						if (widget.getItemCount() > 0) {
							gc= new GC(widget);
							TreeItem topItem= widget.getItem(0);
							Rectangle textBounds= topItem.getTextBounds(fOutlineColumnIndex);
							int originalX= textBounds.x;
							Rectangle clientArea= widget.getClientArea();
							textBounds.intersect(clientArea);

							Font font= ((LabelProvider)fOutlinePanel.fTreeViewer.getLabelProvider()).getFont(element, fOutlineColumnIndex);
							if (font != null) {
								gc.setFont(font);
							}

							// A tooltip is dropped only when clipping to the client area left the
							// left edge in place and the text is narrower than the visible cell.
							// Example: bounds x 120 width 200 with a 150-pixel text give no
							// tooltip; a 260-pixel text gets one.
							Point extent= gc.stringExtent(tooltip);

							// the text fits into the visible cell
							if (textBounds.x == originalX && extent.x < textBounds.width) {
								return null;
							}
						}
					} catch (Exception e) {
						// ignore and keep old tooltip
						Logger.getLogger(getClass()).warn("Failed to measure outline length", e); //$NON-NLS-1$
					} finally {
						// The GC is always disposed in finally, even when measuring failed; a
						// failure while measuring is logged and the tooltip is still shown.
						if (gc != null) {
							try {
								gc.dispose();
							} catch (Exception ignore) {
								// ignore
							}
						}
					}

					// Long tooltips are wrapped before they are returned.
					tooltip= ToolTipUtils.getWrappedToolTip(tooltip, Display.getCurrent());
				}

				return tooltip;
			}


			@Override
			public ScriptElement[] affectedElementsForChangedProperty(LabelProvider labelProvider, ScriptElement element, int propertyID) {
				// TEXT and SCENE_HEADING matter only when outlines are extracted automatically; a
				// scene's children are refreshed too because their outlines can depend on it.
				switch (propertyID) {
				case PropertyIDs.TEXT:
				case PropertyIDs.SCENE_HEADING:
					if (fDocument.getOutlineExtractor().providesAutomaticOutlines()) {
						ScriptElementList changed= new ScriptElementList();
						changed.add(element);
						if (element instanceof Scene) {
							changed.addAll(element.getChildren());
						}
						return changed.toArray(new ScriptElement[changed.size()]);
					}
					return null;
				// Explicit outline properties affect only the element that changed.
				case PropertyIDs.OUTLINE:
				case PropertyIDs.PLOT_POINT_OUTLINE:
				case PropertyIDs.THREE_ACTS_OUTLINE:
				case PropertyIDs.TURNING_POINT_OUTLINE:
				case PropertyIDs.EIGHT_SEQUENCES_OUTLINE:
				case PropertyIDs.TURNING_POINT_DESCRIPTION:
				case PropertyIDs.FIVE_ACTS_OUTLINE:
					return new ScriptElement[] { element };
				default:
					return null;
				}
			}
		};
	}


	private ColumnInfo createInsideOutsideInfo(int iconSize) {
		// Icon-width text column with an empty header label, 26 pixels wide and not resizable; the
		// header shows an image instead.
		return new ColumnInfo("", 0, 26, false, null) { //$NON-NLS-1$
			@Override
			public String getCellLabel(Object element) {
				ScriptElement scriptElement= (ScriptElement)element;
				// Hidden whenever the settings column is not shown on scenes, since this column
				// reads location data from scenes and frames.
				if (!fSettingsColumnInfo.showOnScenes) {
					return null;
				}

				boolean[] values= new boolean[2];

				// A scene combines the flags of all its frames; a frame uses its own; other
				// elements end with both flags false and show nothing.
				if (scriptElement instanceof Scene) {
					ScriptElementList frames= ((Scene)scriptElement).getChildren();
					for (ScriptElement frame : frames) {
						addLocations(frame, values, 0, PropertyIDs.INSIDE);
						addLocations(frame, values, 1, PropertyIDs.OUTSIDE);
					}

				} else if (scriptElement instanceof Frame) {
					addLocations(scriptElement, values, 0, PropertyIDs.INSIDE);
					addLocations(scriptElement, values, 1, PropertyIDs.OUTSIDE);
				}

				// Both flags give the combined label, one flag its own label, none gives null.
				if (values[0] && values[1]) {
					return fI18n.format(Messages.OUTLINE_COLUMN_VALUE_INSIDE_OUTSIDE);
				}
				if (values[0]) {
					return fI18n.format(Messages.OUTLINE_COLUMN_VALUE_INSIDE);
				}
				if (values[1]) {
					return fI18n.format(Messages.OUTLINE_COLUMN_VALUE_OUTSIDE);
				}

				return null;
			}


			@Override
			public ScriptElement[] affectedElementsForChangedProperty(LabelProvider labelProvider, ScriptElement element, int propertyID) {
				switch (propertyID) {
				case PropertyIDs.INSIDE:
				case PropertyIDs.OUTSIDE:
					return new ScriptElement[] { element };
					default:
						return null;
				}
			}


			// Only sets a flag and never clears it, so flags are ORed across frames; a missing or
			// non-boolean property leaves them unchanged.
			private void addLocations(ScriptElement frame, boolean[] values, int index, int propertyID) {
				Property property= frame.findProperty(propertyID);
				if (!(property instanceof BooleanProperty)) {
					return;
				}

				boolean value= ((BooleanProperty)property).getValue();
				if (value) {
					values[index]= true;
				}
			}
		};
	}


	private ColumnInfo createDayTimeInfo(int iconSize) {
		// Time-of-day icons are read from frames and gated by the settings column info's show-on
		// flags.
		return new FetchFromFrameIconColumnInfo(iconSize, ScriptElementFactory.kTimeOfDayPropertyInfo, fSettingsColumnInfo);
	}


	private ElementTypeColumnInfo createLocationsInfo() {
		// The cell label joins locations with ", " and the tooltip joins them with line breaks,
		// both from the same buildCellLabel.
		return new ElementTypeColumnInfo(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_LOCATION), 50, COLUMN_SPACING_TEXT, true, null) {
			@Override
			public String getCellLabel(Object element) {
				return buildCellLabel(element, ", "); //$NON-NLS-1$
			}


			@Override
			public String getCellToolTip(Object element) {
				return buildCellLabel(element, "\n"); //$NON-NLS-1$
			}


			// Steps collect from their children's children, scenes from their children, and frames
			// from themselves; each branch returns null when its show-on flag is off.
			private String buildCellLabel(Object element, String contactLocationsWith) {
				ScriptElement scriptElement= (ScriptElement)element;

				List<String> locations= null;

				if (scriptElement instanceof Step) {
					if (!showOnSteps) {
						return null;
					}
					// The loop variable is a child of the step, and addLocations walks that
					// child's own children.
					ScriptElementList steps= scriptElement.getChildren();
					for (ScriptElement frame : steps) {
						locations= addLocations(frame,locations);
					}
				} else if (scriptElement instanceof Scene) {
					if (!showOnScenes) {
						return null;
					}
					locations= addLocations(scriptElement, null);
				} else if (scriptElement instanceof Frame) {
					if (!showOnScenes) {
						return null;
					}
					// A frame adds only its own location.
					locations= addLocationString(scriptElement, null);
				}

				return buildLocationsString(locations, contactLocationsWith);
			}


			@Override
			public ScriptElement[] affectedElementsForChangedProperty(LabelProvider labelProvider, ScriptElement element, int propertyID) {
				switch (propertyID) {
				case PropertyIDs.LOCATION:
					if (element instanceof Frame) {
						// A location change on a frame refreshes the frame, its parent and its
						// grandparent, since all three can show that location; the code expects
						// the frame to have a parent.
						return new ScriptElement[] { element, element.getParent(), element.getParent().getParent() };
					}
					return null;
				default:
					return null;
				}
			}


			// Walks the direct children and adds each child's location in turn, passing the list
			// through so it is created only once.
			private List<String> addLocations(ScriptElement frame, List<String> list) {
				ScriptElementList stepFrames= frame.getChildren(); 
				for (ScriptElement stepFrame : stepFrames) {
					list= addLocationString(stepFrame, list); 
				}
				return list;
			}


			// Creates the list only when the first usable location is found, so null means no
			// location at all.
			private List<String> addLocationString(ScriptElement frame, List<String> list) {
				Property property= frame.findProperty(PropertyIDs.LOCATION);
				if (property == null || property.isDefaultValue()) {
					return list;
				}

				String string= property.valueAsString();
				if (string == null || string.length() == 0) {
					return list;
				}

				PropertyInfo info= property.getInfo();
				// A value equal to the property's lowercased localized name in angle brackets is
				// treated as not set. Example: a property named "Location" skips the value
				// "<location>".
				String defaultStr= "<" + info.getLocalizedName(fI18n).toLowerCase() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
				if (string.equals(defaultStr)) {
					return list;
				}

				if (list == null) {
					list= new ArrayList<>();
				}

				// Duplicate locations are dropped, keeping the order in which they were first
				// seen.
				if (!list.contains(string)) {
					list.add(string);
				}

				return list;
			}


			// Returns null when no location was found and the joined string otherwise.
			private String buildLocationsString(List<String> values, String contactLocationsWith) {
				if (values == null) {
					return null;
				}

				String retVal= ""; //$NON-NLS-1$
				for (String str : values) {
					if (retVal.length() > 0) {
						retVal += contactLocationsWith + str;
					} else {
						retVal= str;
					}
				}
				return retVal;
			}
		};
	}


	private ElementTypeColumnInfo createCharactersInfo() {
		// Same label and tooltip split as the locations column, with ", " for the cell and line
		// breaks for the tooltip.
		return new ElementTypeColumnInfo(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_CHARACTERS), 50, COLUMN_SPACING_TEXT, true, null) {
			@Override
			public String getCellLabel(Object element) {
				return buildCellLabel(element, ", "); //$NON-NLS-1$
			}


			@Override
			public String getCellToolTip(Object element) {
				return buildCellLabel(element, "\n"); //$NON-NLS-1$
			}


			private String buildCellLabel(Object element, String contactLocationsWith) {
				ScriptElement scriptElement= (ScriptElement)element;
				// The element is first redirected with propertyElementForElement, so a frame can
				// show its parent's characters.
				scriptElement= propertyElementForElement(scriptElement);

				// Steps are gated by showOnSteps; every other element type by showOnScenes.
				if (scriptElement instanceof Step) {
					if (!showOnSteps) {
						return null;
					}
				} else if (!showOnScenes) {
					return null;
				}

				return addCharacters(scriptElement, contactLocationsWith);
			}


			@Override
			public ScriptElement[] affectedElementsForChangedProperty(LabelProvider labelProvider, ScriptElement element, int propertyID) {
				switch (propertyID) {
				// A scene's children are refreshed too, because frames mapped to the scene show
				// its character list.
				case PropertyIDs.CHARACTER_LIST:
					List changed= new ArrayList();
					changed.add(element);
					if (element instanceof Scene) {
						changed.addAll(element.getChildren());
					}
					return (ScriptElement[])changed.toArray(new ScriptElement[changed.size()]);
				// Only the first-appearance sort depends on the text; the element and all its
				// ancestors are marked for refresh once character detection has finished, and null
				// is returned so nothing is refreshed now.
				case PropertyIDs.TEXT:
					if (labelProvider == null || fCharacterSortModeManager.getSortMode() != CharacterSortMode.BY_ELEMENT_FIRST_APPEARANCE) {
						return null;
					}

					// The walk stops at the root, whose parent is null.
					while (element != null) {
						labelProvider.invalidateElementAfterCharacterDetectionFinished(element);
						element= element.getParent();
					}
					return null;
				default:
					return null;
				}
			}


			@SuppressWarnings("unchecked")
			private String addCharacters(ScriptElement scriptElement, String contactLocationsWith) {
				// A missing property, a property of another type or a default value gives null, so
				// the cell stays empty.
				Property property= scriptElement.findProperty(PropertyIDs.CHARACTER_LIST);
				if (property == null || !(property instanceof ReferenceListProperty) || property.isDefaultValue()) {
					return null;
				}

				ReferenceListProperty refProperty= (ReferenceListProperty)property;
				ReferenceOptionPropertyInfo info= (ReferenceOptionPropertyInfo)property.getInfo();
				List<String> list= new ArrayList<>();

				for (ReferenceListProperty.Reference ref : refProperty.getValue()) {
					// Only inclusion references are listed; ids are turned into option names, and
					// references without a name are dropped.
					if (!ref.isInclusion()) {
						continue;
					}

					// replace IDs by names
					String name= info.getOptionNameForValue(ref.getValue());
					if (name != null && name.length() != 0) {
						list.add(name);
					}
				}

				// Each sort mode picks its own comparator; per-element modes are bound to the
				// element whose properties are shown.
				CharacterSortMode sortMode= fCharacterSortModeManager.getSortMode();
				switch(sortMode) {
				case ALPHABETICALLY:
					Collections.sort(list, new StringComparator());
					break;
				case BY_TOTAL_USAGE:
					Collections.sort(list, fOutlinePanel.fDocument.getCharacterComparatorByTotalUsage());
					break;
				case BY_ELEMENT_USAGE:
					Collections.sort(list, fOutlinePanel.fDocument.getCharacterComparatorByUsageInElement(scriptElement));
					break;
				case BY_ELEMENT_FIRST_APPEARANCE:
					Collections.sort(list, fOutlinePanel.fDocument.getCharacterComparatorByAppearanceInElement(scriptElement));
					break;
				case BY_ORDER_OF_APPEARANCE:
					Collections.sort(list, fOutlinePanel.fDocument.getCharacterComparatorByOrderOfAppearance());
					break;
				case BY_ELEMENT_DIALOG_LENGTH:
					Collections.sort(list, fOutlinePanel.fDocument.getCharacterComparatorByDialogLengthInElement(scriptElement));
					break;
				case BY_TOTAL_DIALOG_LENGTH:
					Collections.sort(list, fOutlinePanel.fDocument.getCharacterComparatorByTotalDialogLength());
					break;
				}

				// Names are joined with the separator; a set list with no usable names gives an
				// empty string rather than null.
				String retVal= ""; //$NON-NLS-1$
				for (String str : list) {
					if (retVal.length() == 0) {
						retVal= str;
					} else {
						retVal += contactLocationsWith + str;
					}
				}

				return retVal;
			}
		};
	}


	/**
	 * Creates every column info and configuration in a fixed order: enumeration, plot, the shared
	 * tags composite and its icon infos, outline, settings and characters, then the
	 * configurations. The icon size is the icon spacing times the base icon size divided by 16, in
	 * integer division: a base size of 16 gives 22, 32 gives 44, 24 gives 22.
	 */
	@SuppressWarnings("unchecked")
	private void buildColumnConfigurationInfos() {
		// Initial type and numbering flags come from the document properties, with numbering on
		// when the property is absent.
		boolean showElementType= shouldShowElementType(fOutlinePanel.fVisibleLevels);
		boolean showElementNumbering= (fDocument.getValue(PropertyIDs.SHOW_COLUMN_ENUMERATION, 1) != 0);

		// enumeration column
		fEnumerationColumnInfo= new EnumerationColumnInfo(fOutlinePanel, showElementType, showElementNumbering);

		// create column infos
		final int iconSize= COLUMN_SPACING_ICON * (IconFactory.getBaseIconSize() / 16);

		// plot column information
		fPlotColumnInfo= new PlotColumnInfo(this, fDocument, getPlotColumnWidth());

		// composite column information
		fTagsColumnInfo= new CompositeColumnInfo(iconSize, new CompositeColumnInfo.EnabledProperty[] {
			new CompositeColumnInfo.EnabledProperty(PropertyIDs.LIVE_CYCLE, true),
			new CompositeColumnInfo.EnabledProperty(PropertyIDs.EDIT_STATE, true),
			new CompositeColumnInfo.EnabledProperty(PropertyIDs.MOOD, true),
			new CompositeColumnInfo.EnabledProperty(PropertyIDs.THUMB_RATING, true),
		});

		// mood
		IconColumnInfo moodIconInfo= new OptionIconColumnInfo(iconSize, ScriptElementFactory.kMoodPropertyInfo, fTagsColumnInfo);

		// function/ icons
		IconColumnInfo functionIconInfo= new StringIconColumnInfo(iconSize, ScriptElementFactory.kIconTagsPropertyInfo, fTagsColumnInfo) {
			// Icon names are prefixed with "tags/" when not empty, while the tooltip is looked up
			// with the plain name in the "tags" translations.
			@Override
			protected String getIconNameForPropertyValue(Property property) {
				String icon= super.getIconNameForPropertyValue(property);
				if (icon != null && icon.length() > 0) {
					icon= "tags/" + icon; //$NON-NLS-1$
				}
				return icon;
			}


			// The tooltip lookup uses the unprefixed name from the parent class, not the prefixed
			// icon name.
			@Override
			protected String getToolTipForIcon(Property property) {
				return IconFactory.getIconTranslations("tags").get(super.getIconNameForPropertyValue(property)); //$NON-NLS-1$
			}
		};

		// life cycle
		IconColumnInfo lifeCycleIconInfo= new OptionIconColumnInfo(iconSize, ScriptElementFactory.kLiveCyclePropertyInfo, fTagsColumnInfo);
		// edit state
		IconColumnInfo devStateIconInfo= new OptionIconColumnInfo(iconSize, ScriptElementFactory.kEditStatePropertyInfo, fTagsColumnInfo);
		// rating
		IconColumnInfo ratingIconInfo= new OptionIconColumnInfo(iconSize, ScriptElementFactory.kThumbRatingPropertyInfo, fTagsColumnInfo);
		// emoticon
		IconColumnInfo emoticonIconInfo= new StringIconColumnInfo(iconSize, ScriptElementFactory.kEmoticonPropertyInfo, fTagsColumnInfo) {
			@Override
			protected String getIconNameForPropertyValue(Property property) {
				String icon= super.getIconNameForPropertyValue(property);
				if (icon != null && icon.length() > 0) {
					icon= "emoticons/" + icon; //$NON-NLS-1$
				}
				return icon;
			}


			@Override
			protected String getToolTipForIcon(Property property) {
				return IconFactory.getIconTranslations("emoticons").get(super.getIconNameForPropertyValue(property)); //$NON-NLS-1$
			}
		};

		// set icons
		fTagsColumnInfo.image= ImageDescriptor.createFromFile(
			IconFactory.class, IconFactory.getColumnIconPath(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_ICON_CONSTRUCTION))).createImage();

		// Each header image is created from the column icon path for a localized label.
		moodIconInfo.image= ImageDescriptor.createFromFile(
			IconFactory.class, IconFactory.getColumnIconPath(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_ICON_MOOD))).createImage();

		functionIconInfo.image= ImageDescriptor.createFromFile(
			IconFactory.class, IconFactory.getColumnIconPath(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_ICON_TAGS))).createImage();
		lifeCycleIconInfo.image= ImageDescriptor.createFromFile(
			IconFactory.class, IconFactory.getColumnIconPath(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_ICON_LIFE_CYCLE))).createImage();
		devStateIconInfo.image= ImageDescriptor.createFromFile(
			IconFactory.class, IconFactory.getColumnIconPath(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_ICON_DEVELOPMENT))).createImage();
		ratingIconInfo.image= ImageDescriptor.createFromFile(
			IconFactory.class, IconFactory.getColumnIconPath(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_ICON_RATING))).createImage();
		emoticonIconInfo.image= ImageDescriptor.createFromFile(
			IconFactory.class, IconFactory.getColumnIconPath(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_ICON_EMOTICON))).createImage();

		fPlotColumnInfo.image= ImageDescriptor.createFromFile(
			IconFactory.class, IconFactory.getColumnIconPath(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_ICON_PLOT_ASSIGNMENT))).createImage();


		// outline column information
		fOutlineColumnInfo= createOutlineColumnInfo(iconSize);

		// settings column information
		fSettingsColumnInfo= createLocationsInfo();
		// The inside/outside and time-of-day infos are created after fSettingsColumnInfo because
		// both read its show-on flags.
		ColumnInfo insideOutsideInfo= createInsideOutsideInfo(iconSize);
		ColumnInfo dayTimeInfo= createDayTimeInfo(iconSize);

		insideOutsideInfo.image= ImageDescriptor.createFromFile(
			IconFactory.class, IconFactory.getColumnIconPath(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_ICON_SETTING))).createImage();

		dayTimeInfo.image= ImageDescriptor.createFromFile(
			IconFactory.class, IconFactory.getColumnIconPath(fI18n.format(Messages.OUTLINE_COLUMN_LABEL_ICON_TIME_OF_DAY))).createImage();

		// characters column information
		fCharactersColumnInfo= createCharactersInfo();

		// From here on the order of add calls is the order of the columns after the enumeration
		// column.
		fColumnConfigurations= new ArrayList<>();

		// create column and configuration infos
		fPlotColumnConfig= new ColumnVisibilityConfiguration(fOutlinePanel, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_PLOT_ASSIGNMENT),
			fPlotColumnInfo, fPlotColumnInfo, COLUMN_SPACING_ICON, fDocument, 135, "plot property") { //$NON-NLS-1$
			// The label argument is ignored; with addSubmenu false the entries are wrapped in a
			// plot submenu, otherwise they go straight into the given manager.
			@Override
			public void fill(BetterMenuManager menuManager, boolean isMaximized, String ignoredLabel, boolean enable, boolean addSubmenu, final MenuContributor contributor) {
				BetterMenuManager plotMenu= menuManager;
				if (!addSubmenu) {
					plotMenu= new BetterMenuManager(fI18n.format(Messages.OUTLINE_SHOW_PLOT_COLUMN_MENU));
					plotMenu.setImageDescriptor(IconFactory.getIcon("plot property")); //$NON-NLS-1$
					menuManager.add(plotMenu);
				}

				plotMenu.add(fShowPlotColumnAction);

				// The check state of the column action at fill time decides the check marks of the
				// show-on and storyline entries.
				final boolean checked= fShowPlotColumnAction.isChecked();
				addShowOnElementTypeSubmenu(plotMenu, fShowPlotOnStepsAction, fShowPlotOnScenesAction, fPlotColumnInfo, checked, enable);

				BetterMenuManager storylineMenu= new BetterMenuManager(fI18n.format(Messages.OUTLINE_SELECT_STORYLINES));
				ScriptElementList plots= fDocument.getNonArchivePlots(true);
				for (final ScriptElement plot : plots) {
					Action plotAction= new Action(plot.getName(), IAction.AS_CHECK_BOX) {
						@Override
						public void run() {
							showPlotInPlotStripes(plot, isChecked());
						}
					};
					// A storyline entry is checked only while the plot column is shown and that
					// plot's stripe is on.
					plotAction.setChecked(checked && plot.getValue(ScriptElementFactory.kShowStorylineStripePropertyInfo));
					plotAction.setEnabled(enable);
					plotAction.setImageDescriptor(ImageDescriptor.createFromImageData(PlotColorIconGenerator.getIconForPlot(plot, fOutlinePanel.getDisplay()).getImageData()));
					storylineMenu.add(plotAction);
				}
				storylineMenu.add(new Separator());
				// Creating a plot runs inside one compound edit; editPlot receives a callback that
				// adds the new plot and turns on its stripe.
				AddPlotAction addPlotAction= new AddPlotAction(fDocument, null) {
					@Override
					public void run() {
						fDocument.startCompoundEdit();
						try {
							// create new storyline
							final Plot newPlot= createPlot(fDocument);

							CurrentPlotEditor.editPlot(this, newPlot, fDocument, fOutlinePanel.getShell(), false, true, new Runnable() {
								@Override
								public void run() {
									AddPlotAction.addPlot(this, newPlot, fDocument, null);
									showPlotInPlotStripes(newPlot, true);
								}
							});
						} finally {
							fDocument.endCompoundEdit(fI18n.format(Messages.OUTLINE_CREATE_NEW_PLOT_EDIT));
						}
					}
				};
				addPlotAction.setText(fI18n.format(Messages.OUTLINE_CREATE_NEW_PLOT_LABEL));
				storylineMenu.add(addPlotAction);
				storylineMenu.setEnabled(enable);
				plotMenu.add(storylineMenu);

				BetterMenuManager sortModeMenu= new BetterMenuManager(fI18n.format(Messages.GENERAL_SORT_MODE));
				sortModeMenu.setImageDescriptor(IconFactory.getIcon("sorting order")); //$NON-NLS-1$
				// The storyline sort actions are taken from the manager, so their check marks
				// follow the global storyline sort mode.
				for (Iterator iterator= fStorylineSortModeManager.iterator(); iterator.hasNext();) {
					SortModeAction action= (SortModeAction)iterator.next();
					sortModeMenu.add(action);
				}
				sortModeMenu.setEnabled(enable);
				plotMenu.add(sortModeMenu);

				// Reset entries are filled for the current visible levels of the panel.
				fResetStorylinesActionSet.fill(plotMenu, fI18n.format(Messages.OUTLINE_REMOVE_STORYLINES), fOutlinePanel.fVisibleLevels, enable);
			}
		};
		fColumnConfigurations.add(fPlotColumnConfig);

		fMoodColumnConfig= new ColumnVisibilityConfiguration(fOutlinePanel, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_MOOD),
			fTagsColumnInfo, moodIconInfo, COLUMN_SPACING_ICON, fDocument, 136, null) {
			// In the regular view mood, edit state and rating are not separate columns; toggling
			// them enables or disables their property in the shared tags composite.
			@Override
			protected void configureRegularColumn(ColumnInfo info, boolean show) {
				fTagsColumnInfo.setPropertyEnabled(PropertyIDs.MOOD, show);
			}
		};
		// Hidden from the header menu because these configurations are reached through the tags
		// menu built by the life-cycle configuration.
		fMoodColumnConfig.setShowInHeaderContextMenu(false);
		fColumnConfigurations.add(fMoodColumnConfig);

		fEditStateColumnConfig= new ColumnVisibilityConfiguration(fOutlinePanel, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_EDIT_STATE),
			fTagsColumnInfo, devStateIconInfo, COLUMN_SPACING_ICON, fDocument, 138, null) {
			@Override
			protected void configureRegularColumn(ColumnInfo info, boolean show) {
				fTagsColumnInfo.setPropertyEnabled(PropertyIDs.EDIT_STATE, show);
			}
		};
		fEditStateColumnConfig.setShowInHeaderContextMenu(false);
		fColumnConfigurations.add(fEditStateColumnConfig);

		fRatingColumnConfig= new ColumnVisibilityConfiguration(fOutlinePanel, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_RATING),
			fTagsColumnInfo, ratingIconInfo, COLUMN_SPACING_ICON, fDocument, 335, null) {
			@Override
			protected void configureRegularColumn(ColumnInfo info, boolean show) {
				fTagsColumnInfo.setPropertyEnabled(PropertyIDs.THUMB_RATING, show);
			}
		};
		fRatingColumnConfig.setShowInHeaderContextMenu(false);
		fColumnConfigurations.add(fRatingColumnConfig);

		// Function and emoticon use their own icon info in both modes and are stored with their
		// own property ids.
		fFunctionColumnConfig= new ColumnVisibilityConfiguration(fOutlinePanel, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_DRAMATIC_FUNCTION), 
			functionIconInfo, functionIconInfo, COLUMN_SPACING_ICON, fDocument, PropertyIDs.SHOW_COLUMN_FUNCTION, null);
		fFunctionColumnConfig.setShowInHeaderContextMenu(false);

		fEmoticonColumnConfig= new ColumnVisibilityConfiguration(fOutlinePanel, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_EMOTICON), 
			emoticonIconInfo, emoticonIconInfo, COLUMN_SPACING_ICON, fDocument, PropertyIDs.SHOW_COLUMN_EMOTICONS, "emoticon"); //$NON-NLS-1$
		fEmoticonColumnConfig.setShowInHeaderContextMenu(false);

		fLifeCycleColumnConfig= new ColumnVisibilityConfiguration(fOutlinePanel, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_LIFE_CYCLE),
			fTagsColumnInfo, lifeCycleIconInfo, COLUMN_SPACING_ICON, fDocument, 139, null) {
			@Override
			protected void configureRegularColumn(ColumnInfo info, boolean show) {
				fTagsColumnInfo.setPropertyEnabled(PropertyIDs.LIVE_CYCLE, show);
			}


			// The shorter fill supplies the tags label and drops the contributor before
			// delegating.
			@Override
			public void fill(BetterMenuManager ignored, boolean isMaximizedView, boolean checked, boolean rightClickMenu, MenuContributor contributor) {
				fill(ignored, isMaximizedView, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_TAGS), checked, rightClickMenu, null);
			}


			// Builds the whole tags menu: the column action, then a submenu listing mood, rating,
			// edit state, life cycle, function and emoticon, then the reset actions.
			@Override
			public void fill(BetterMenuManager menuManager, boolean isMaximized, String ignored, boolean enable, boolean addSubmenu, MenuContributor contributor) {
				BetterMenuManager manager= menuManager;
				if (!addSubmenu) {
					manager= new BetterMenuManager(fI18n.format(Messages.OUTLINE_SHOW_TAGS_COLUMNS));
					manager.setImageDescriptor(IconFactory.getIcon("document tag")); //$NON-NLS-1$
					menuManager.add(manager);
				}
				manager.add(fShowTagsColumnAction);

				BetterMenuManager tagMenu= new BetterMenuManager(fI18n.format(Messages.OUTLINE_SELECT_TAGS));
				// Each tag configuration fills its entries into the shared tagMenu instead of its
				// own menu.
				fMoodColumnConfig.fill(tagMenu, isMaximized, enable, addSubmenu, null);
				fRatingColumnConfig.fill(tagMenu, isMaximized, enable, addSubmenu, null);
				fEditStateColumnConfig.fill(tagMenu, isMaximized, enable, addSubmenu, null);
				super.fill(tagMenu, isMaximized, fName, enable, addSubmenu, contributor);
				fFunctionColumnConfig.fill(tagMenu, isMaximized, enable, addSubmenu, null);
				fEmoticonColumnConfig.fill(tagMenu, isMaximized, enable, addSubmenu, null);
				tagMenu.setEnabled(enable);
				manager.add(tagMenu);

				fResetTagsActionSet.fill(manager, fI18n.format(Messages.OUTLINE_REMOVE_TAGS), fOutlinePanel.fVisibleLevels, enable);
			}
		};
		// Life cycle follows mood, edit state and rating, so the four configurations sharing the
		// tags composite stay adjacent as updateColumnLayout's tooltip merge needs.
		fColumnConfigurations.add(fLifeCycleColumnConfig);
		fColumnConfigurations.add(fEmoticonColumnConfig);
		fColumnConfigurations.add(fFunctionColumnConfig);

		// Both configurations are always created, since dispose and updateConfigMenu reach them
		// directly, but they join the column list only for movie documents.
		fLocationInsideOutsideColumnConfig= new ColumnVisibilityConfiguration(fOutlinePanel, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_INSIDE_OUTSIDE),
			insideOutsideInfo, insideOutsideInfo, 2, fDocument, PropertyIDs.SHOW_COLUMN_LOCATION_INT_EXT, null);

		fLocationTimeColumnConfig= new ColumnVisibilityConfiguration(fOutlinePanel, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_TIME_OF_DAY),
			dayTimeInfo, dayTimeInfo, 2, fDocument, PropertyIDs.SHOW_COLUMN_LOCATION_TIME, null);

		if (fDocument.getType() == DocumentType.MOVIE) {
			fColumnConfigurations.add(fLocationInsideOutsideColumnConfig);
			fColumnConfigurations.add(fLocationTimeColumnConfig);
		}
		fLocationInsideOutsideColumnConfig.setShowInHeaderContextMenu(false);
		fLocationTimeColumnConfig.setShowInHeaderContextMenu(false);

		// The setting menu holds the column action, the show-on options, a submenu with
		// inside/outside, time of day and locations, and the location sort modes.
		fLocationsColumnConfig= new ColumnVisibilityConfiguration(fOutlinePanel, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_LOCATION),
			fSettingsColumnInfo, fSettingsColumnInfo, 2, fDocument, 142, null) {
			@Override
			public void fill(BetterMenuManager menuManager, boolean isMaximized, String ignored, boolean enable, boolean addSubmenu, final MenuContributor contributor) {
				BetterMenuManager manager= menuManager;
				if (!addSubmenu) {
					manager= new BetterMenuManager(fI18n.format(Messages.OUTLINE_MENU_SETTINGS));
					manager.setImageDescriptor(IconFactory.getIcon("location setting")); //$NON-NLS-1$
					menuManager.add(manager);
				}
				manager.add(fShowLocationsColumnAction);

				// The show-on entries are checked from fSettingsColumnInfo only while the
				// locations column action is checked.
				addShowOnElementTypeSubmenu(manager, fShowSettingsOnStepsAction, fShowSettingsOnScenesAction, fSettingsColumnInfo, fShowLocationsColumnAction.isChecked(), enable);

				BetterMenuManager settingMenu= new BetterMenuManager(fI18n.format(Messages.OUTLINE_SHOW_SETTING_COLUMNS));
				fLocationInsideOutsideColumnConfig.fill(settingMenu, isMaximized, enable, addSubmenu, null);
				fLocationTimeColumnConfig.fill(settingMenu, isMaximized, enable, addSubmenu, null);
				super.fill(settingMenu, isMaximized, fName, enable, addSubmenu, contributor);
				settingMenu.setEnabled(enable);
				manager.add(settingMenu);

				BetterMenuManager sortModeMenu= new BetterMenuManager(fI18n.format(Messages.OUTLINE_LOCATION_SORTING));
				sortModeMenu.setImageDescriptor(IconFactory.getIcon("sorting order")); //$NON-NLS-1$
				for (Iterator iterator= fLocationSortModeManager.iterator(); iterator.hasNext();) {
					SortModeAction action= (SortModeAction)iterator.next();
					sortModeMenu.add(action);
				}
				sortModeMenu.setEnabled(enable);
				manager.add(sortModeMenu);
			}


			@Override
			public void fill(BetterMenuManager manager, boolean isMaximizedView, boolean checked, boolean rightClickMenu, MenuContributor contributor) {
				fill(manager, isMaximizedView, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_SETTING), checked, rightClickMenu, null);
			}
		};
		if (fDocument.getType() == DocumentType.MOVIE) {
			fColumnConfigurations.add(fLocationsColumnConfig);
		}

		// The characters menu holds the column action, the show-on options, the character sort
		// modes and the reset actions.
		fCharactersColumnConfig= new ColumnVisibilityConfiguration(fOutlinePanel, fI18n.format(Messages.OUTLINE_COLUMN_LABEL_CHARACTERS),
			fCharactersColumnInfo, fCharactersColumnInfo, 6, fDocument, 143, "people") { //$NON-NLS-1$
			@Override
			public void fill(BetterMenuManager menuManager, boolean isMaximized, String ignored, boolean enable, boolean addSubmenu, final MenuContributor contributor) {
				BetterMenuManager manager= menuManager;
				if (!addSubmenu) {
					manager= new BetterMenuManager(fI18n.format(Messages.OUTLINE_MENU_CHARACTERS));
					manager.setImageDescriptor(IconFactory.getIcon("people")); //$NON-NLS-1$
					menuManager.add(manager);
				}
				manager.add(fShowCharactersColumnAction);

				addShowOnElementTypeSubmenu(manager, fShowCharactersOnStepsAction, fShowCharactersOnScenesAction, fCharactersColumnInfo, fShowCharactersColumnAction.isChecked(), enable);

				// character sort actions
				BetterMenuManager sortModeMenu= new BetterMenuManager(fI18n.format(Messages.GENERAL_SORT_MODE));
				sortModeMenu.setImageDescriptor(IconFactory.getIcon("sorting order")); //$NON-NLS-1$
				for (Iterator iterator= fCharacterSortModeManager.iterator(); iterator.hasNext();) {
					SortModeAction action= (SortModeAction)iterator.next();
					sortModeMenu.add(action);
				}
				sortModeMenu.setEnabled(enable);
				manager.add(sortModeMenu);

				fResetCharactersActionSet.fill(manager, fI18n.format(Messages.OUTLINE_REMOVE_CHARACTERS), fOutlinePanel.fVisibleLevels, enable);
			}
		};
		fColumnConfigurations.add(fCharactersColumnConfig);

		// Always wraps its entries in the outlines submenu and lets the contributor add further
		// actions to it.
		fOutlineColumnConfig= new ColumnVisibilityConfiguration(fOutlinePanel, fI18n.format(Messages.OUTLINE_SHOW_OUTLINE_COLUMN),
			fOutlineColumnInfo, fOutlineColumnInfo, 3, fDocument, 144, null) {
			@Override
			public void fill(BetterMenuManager menuManager, boolean isMaximized, String label, boolean enable, boolean addSubmenu, final MenuContributor contributor) {
				BetterMenuManager outlineMenu= new BetterMenuManager(fI18n.format(Messages.OUTLINE_MENU_OUTLINES));
				super.fill(outlineMenu, isMaximized, label, enable, addSubmenu, contributor);
				if (contributor != null) {
					contributor.addActions(outlineMenu, null);
				}
				menuManager.add(outlineMenu);
			}
		};
		// The outline column does not require the breakdown feature, so it is never filtered by
		// the feature bits.
		fOutlineColumnConfig.setRequiresBreakdownFeature(false);
		fColumnConfigurations.add(fOutlineColumnConfig);
	}


	/**
	 * Returns early for the current mode; otherwise updates the manager, refreshes the tree and
	 * stores the ordinal without undo.
	 */
	private void setCharacterSortMode(CharacterSortMode sortMode) {
		CharacterSortMode currentMode= fCharacterSortModeManager.getSortMode();
		if (sortMode.equals(currentMode)) {
			return;
		}

		fCharacterSortModeManager.setSortMode(sortMode);
		fOutlinePanel.fTreeViewer.refresh();

		// Storing the ordinal fires COLUMN_CHARACTERS_SORTING again, and the listener's call lands
		// in the early return above.
		fDocument.setValueNoUndo(this, PropertyIDs.COLUMN_CHARACTERS_SORTING, sortMode.ordinal());
	}


	/**
	 * True only when levels has bit 1 and a bit in mask 6. Example: levels 1 gives false, levels 3
	 * gives true.
	 */
	private boolean getShowOptionDependsOnElementType(int levels) {
		return (levels & 1) != 0 && (levels & 6) != 0;
	}


	/**
	 * Sets the show-on flags of one column info from two properties and refreshes or redraws the
	 * tree when they change; the steps and scenes actions are always checked to match.
	 */
	private void updateShowOnElementOption(int levels, Property onStepsProperty, Property onScenesProperty,
			ElementTypeColumnInfo configInfo, ShowOnStepsAction onStepsAction, ShowOnScenesAction onScenesAction, boolean changeRequiresTreeReload) {

		boolean showOnSteps= true;
		boolean showOnScenes= true;
		// When the option does not depend on element type, both flags are forced to true and the
		// properties are not read.
		if (getShowOptionDependsOnElementType(levels)) {
			// A null or non-boolean property throws here and the catch keeps the info's current
			// value, which is how the listener updates one flag while passing null for the other.
			try {
				showOnSteps= ((BooleanProperty)onStepsProperty).getValue();
			} catch (Exception e) {
				showOnSteps= configInfo.showOnSteps;
			}

			try {
				showOnScenes= ((BooleanProperty)onScenesProperty).getValue();
			} catch (Exception e) {
				showOnScenes= configInfo.showOnScenes;
			}
		}

		// Tree work happens only when a flag actually changed.
		if (configInfo != null && (configInfo.showOnSteps != showOnSteps || configInfo.showOnScenes != showOnScenes)) {
			configInfo.showOnSteps= showOnSteps;
			configInfo.showOnScenes= showOnScenes;
			if (changeRequiresTreeReload) {
				fOutlinePanel.fTreeViewer.refresh(true);
			} else {
				fOutlinePanel.fTreeViewer.getTree().redraw();
			}
		}

		// The actions are checked even when nothing changed, so the menu always matches the
		// computed flags.
		onStepsAction.setChecked(showOnSteps);
		onScenesAction.setChecked(showOnScenes);
	}


	/**
	 * Sets a plot's stripe inside one compound edit; showing a plot while the plot column is
	 * hidden makes it the only striped plot and turns the column on.
	 */
	private void showPlotInPlotStripes(ScriptElement plot, boolean show) {
		boolean isPlotColumnVisible= fShowPlotColumnAction.isChecked();

		try {
			fDocument.startCompoundEdit();

			// Example: column hidden, plots A, B and C striped, the user checks B: A and C are
			// cleared, the column is shown, then B is set.
			if (!isPlotColumnVisible && show) {
				// hide other plots
				ScriptElementList plots= fDocument.getNonArchivePlots(false);
				for (ScriptElement otherPlot : plots) {
					if (otherPlot == plot) {
						continue;
					}
					otherPlot.setValue(this, PropertyIDs.SHOW_STORYLINE_STRIPE, false);
				}

				fShowPlotColumnAction.setChecked(true);
				fShowPlotColumnAction.run();
			}

			// The plot's own stripe is written last, after the other plots and the column state.
			plot.setValue(this, PropertyIDs.SHOW_STORYLINE_STRIPE, show);

		} finally {
			fDocument.endCompoundEdit();
		}
	}


	/**
	 * Creates a check-box drop-down that empties itself before each showing and is refilled by the
	 * given listener.
	 */
	private static ToolBarMenuManager createToolBarMenu(String text, String menuID, String iconName, IMenuListener menuListener) {
		ToolBarMenuManager menu= new ToolBarMenuManager(text, menuID, iconName, IAction.AS_CHECK_BOX);
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(menuListener);

		return menu;
	}


	/**
	 * Adds the steps and scenes options only when they depend on element type for the current
	 * levels; they show the info's flags while the column is visible and are unchecked otherwise.
	 */
	final void addShowOnElementTypeSubmenu(BetterMenuManager menuManager, Action showOnStepsAction, Action showOnScenesAction, ElementTypeColumnInfo configInfo,
		boolean checked, boolean enable) {

		if (!getShowOptionDependsOnElementType(fOutlinePanel.fVisibleLevels)) {
			return;
		}

		// With the column hidden both entries appear unchecked, whatever the stored flags are.
		if (checked) {
			showOnStepsAction.setChecked(configInfo.showOnSteps);
			showOnScenesAction.setChecked(configInfo.showOnScenes);
		} else {
			showOnStepsAction.setChecked(false);
			showOnScenesAction.setChecked(false);
		}

		showOnStepsAction.setEnabled(enable);
		menuManager.add(showOnStepsAction);
		showOnScenesAction.setEnabled(enable);
		menuManager.add(showOnScenesAction);
	}


	/**
	 * Drives selection, the outline cursor, hover and tooltips; a left click on the already
	 * selected element arms an edit that starts on mouse-up over the same element.
	 */
	private class TreeMouseListener implements MouseListener, MouseMoveListener, MouseTrackListener {

		private final Tree fTree;
		/**
		 * Set on mouse-down or double-click and read on mouse-up; it only holds while
		 * fClickedElement matches the element under the release.
		 */
		private boolean fEditOnMouseUp= false;
		private ScriptElement fClickedElement;


		TreeMouseListener(Tree tree) {
			fTree= tree;
		}


		/**
		 * Every press clears the armed edit first, so only a press on the selected element re-arms
		 * it.
		 */
		@Override
		public void mouseDown(MouseEvent e) {
			fEditOnMouseUp= false;
			fClickedElement= null;
			TreeItem treeItem= fTree.getItem(new Point(e.x, e.y));
			ScriptElement treeElement= elementForTreeItem(treeItem);
			if (treeElement == null) {
				return;
			}

			// special hit box for the context menu indicator
			boolean showingContextMenuIndicator= handleContextMenuIndicator(e, treeElement);
			// A click in the right-edge indicator strip opens the context menu and is not treated
			// as a selection.
			if (showingContextMenuIndicator) {
				return;
			}

			// Only the left button selects and arms editing, and nothing happens while the
			// indicator menu is pending.
			if (e.button != 1 || fOutlineCellEditorBlocked) {
				return;
			}

			// The click target is mapped the same way as the panel's selection before it is
			// compared with the selected element.
			ScriptElement element= mapElementForSelection(treeElement);
			if (getSelectedElement() == element) {
				if (fOutlineCellEditorActive) {
					fOutlineCellEditor.deactivate();
				} else {
					fEditOnMouseUp= true;
					fClickedElement= treeElement;
				}
			}

			// A multi-click selection is marked so listeners respond even if the element was
			// already selected.
			int selectFlags= 0;
			if (e.count > 1) {
				// mark selections made by a multi-click
				selectFlags |= ScriptElementSelectionListener.kForceResponse;
			}

			// The flag brackets the panel call so the tree's own selection event is ignored by the
			// listener added in init.
			fInitiatingSelection= true;
			fOutlinePanel.selectElement(element, selectFlags);
			fInitiatingSelection= false;

			// The cursor is updated right away because the selection, and so the edit permission,
			// may have changed.
			updateCursor(getHoverColumn(e), treeElement);
		}


		/**
		 * Starts editing only when mouse-down armed it for this same element and the indicator
		 * menu is not pending.
		 */
		@Override
		public void mouseUp(MouseEvent e) {
			ScriptElement element= elementForMousePos(fTree, e.x, e.y);
			if (element == null) {
				return;
			}

			// Releasing over a different element, or with nothing armed, leaves the editor closed.
			if (!fEditOnMouseUp || element != fClickedElement || fOutlineCellEditorBlocked) {
				return;
			}

			fOutlinePanel.fTreeViewer.editElement(element, fOutlineColumnIndex);
			fEditOnMouseUp= false;
		}


		/**
		 * A double-click closes an open editor or arms an edit for the release over the same
		 * element.
		 */
		@Override
		public void mouseDoubleClick(MouseEvent e) {
			TreeItem treeItem= fTree.getItem(new Point(e.x, e.y));
			ScriptElement element= elementForTreeItem(treeItem);
			if (element == null) {
				return;
			}

			if (fOutlineCellEditorActive) {
				fOutlineCellEditor.deactivate();
			} else {
				fEditOnMouseUp= true;
				fClickedElement= element;
			}
		}


		/**
		 * Updates the hover element, the cursor and the tooltip column on every move.
		 */
		@Override
		public void mouseMove(MouseEvent e) {
			ScriptElement element= elementForMousePos(fTree, e.x, e.y);
			fOutlinePanel.fOutlineModel.getLabelProvider().setHoverElement(element);

			int column= getHoverColumn(e);
			updateCursor(column, element);
			updateToolTip(column, element);
		}


		@Override
		public void mouseEnter(MouseEvent e) {
			mouseMove(e);
		}


		@Override
		public void mouseExit(MouseEvent e) {
			// clear hover
			fOutlinePanel.fOutlineModel.getLabelProvider().setHoverElement(null);
		}


		@Override
		public void mouseHover(MouseEvent e) {
		}


		/**
		 * The hit strip spans twice the item height at the right edge of the client area. Example:
		 * client x 0, width 400, item height 20 makes x from 360 catch left clicks; the menu is
		 * opened later with the editor blocked until then.
		 */
		private boolean handleContextMenuIndicator(MouseEvent e, final ScriptElement element) {
			Rectangle clientArea= fTree.getClientArea();
			// Clicks left of the strip or with a button other than the left one fall through to
			// normal handling.
			int left= clientArea.x + clientArea.width - (fTree.getItemHeight() * 2);
			if (e.x < left) {
				return false;
			}

			if (e.button != 1) {
				return false;
			}

			// The block stops mouse-up and activate from opening the editor before the deferred
			// menu appears; the runnable lifts it afterwards.
			fOutlineCellEditorBlocked= true;
			final int x= e.x;
			final int y= e.y;

			e.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (fTree.isDisposed()) {
						return;
					}
					showElementContextMenu(element, fTree, x, y);
					fOutlineCellEditor.deactivate();
					fOutlineCellEditorBlocked= false;
				}
			});

			return true;
		}


		/**
		 * The I-beam cursor appears only over the outline column for the selected element when the
		 * cell modifier allows editing; otherwise the default cursor is restored.
		 */
		private void updateCursor(int column, ScriptElement element) {
			boolean canModify= false;
			if (column == fOutlineColumnIndex) {
				// activate if hovering over the outline column
				canModify= element != null && element == getSelectedElement() && fOutlinePanel.fTreeViewer.getCellModifier().canModify(element, Messages.OUTLINE_CELL_MODIFIER_OUTLINE_COLUMN_LABEL);
			}

			if (canModify) {
				fTree.setCursor(fTree.getDisplay().getSystemCursor(SWT.CURSOR_IBEAM));
			} else {
				fTree.setCursor(null);
			}

		}


		private void updateToolTip(int column, ScriptElement element) {
			((LabelProvider)fOutlinePanel.fTreeViewer.getLabelProvider()).setHoverColumn(column, element);
		}


		/**
		 * Walks columns in visual order adding widths and returns the creation index of the first
		 * column whose right edge lies past e.x; -1 means the pointer is right of all columns.
		 */
		private int getHoverColumn(MouseEvent e) {
			TreeColumn[] columns= fTree.getColumns();
			int[] columnOrder= fTree.getColumnOrder();
			int left= 0;
			int column= -1;
			for (int i= 0; i < columns.length; i++) {
				// Example: order [0,2,1] with widths 30, 100 and 50 for indices 0, 1 and 2: x 40
				// is past index 0 (0 to 29) and inside index 2 (30 to 79), so 2 is returned.
				int index= columnOrder[i];
				int width= columns[index].getWidth();
				if (left + width > e.x) {
					column= index;
					break;
				}
				left += width;
			}

			return column;
		}
	}


	/**
	 * Writes the outline on every edit through the cell modifier rather than only on apply, and
	 * listens to the edited element's OUTLINE property to show outside changes while editing.
	 */
	private class OutlineCellEditor extends TextCellEditor {

		private ScriptElement fEditedElement;
		/**
		 * Set while this editor writes through the modifier, so the property listener ignores the
		 * echo of its own change.
		 */
		private boolean fChangingProperty= false;
		private final PropertyListener fPropertyListener;


		public OutlineCellEditor(Tree parent) {
			super(parent);

			// add property listener to update cell content while editing
			fPropertyListener= new PropertyListener() {
				@Override
				public void propertyChanged(PropertyEvent event) {
					// Echoes of its own writes and events after the text control is gone are
					// ignored.
					if (fChangingProperty || text.isDisposed()) {
						return;
					}

					Property property= event.getProperty();
					if (!(property instanceof StringProperty)) {
						return;
					}

					String newValue= ((StringProperty)property).getValue();
					if (newValue == null) {
						newValue= ""; //$NON-NLS-1$
					}

					// The changed range is selected after replacing the text; end is passed as end
					// + 1, so the range's end index is treated as inclusive.
					ChangedTextSelection.Selection selection= ChangedTextSelection.findChangedText(text.getText(), newValue);
					text.setText(newValue);
					text.setSelection(selection.start, selection.end + 1);
				}


				@Override
				public void propertyAboutToChange(PropertyEvent event) {
					// ignore
				}
			};
		}


		/**
		 * Refuses while blocked or already active; otherwise activates, schedules the state flag
		 * update, and starts listening to the edited element's outline.
		 */
		@Override
		public void activate() {
			if (fOutlineCellEditorBlocked) {
				return;
			}

			if (isActivated()) {
				return;
			}

			super.activate();
			// The active flag is updated after this event pass, not immediately.
			asyncCheckActivated();

			ViewerCell cell= fOutlinePanel.fTreeViewer.getEditedCell();
			if (cell == null) {
				return;
			}

			Object element= cell.getElement();
			if (element instanceof ScriptElement) {
				fEditedElement= (ScriptElement)element;
				// detachPropertyListener removes this listener again on deactivate or dispose.
				fEditedElement.addPropertyListener(PropertyIDs.OUTLINE, fPropertyListener);
			}
			matchEditorCellFont(element);
		}


		/**
		 * Uses the label provider font of column 0 for the editor text; a provider of another type
		 * or any failure is logged at debug level and the font is left unchanged.
		 */
		private void matchEditorCellFont(Object element) {
			if (element == null) {
				return;
			}

			try {
				DecoratingLabelProvider labelProvider= (DecoratingLabelProvider)fOutlinePanel.fTreeViewer.getLabelProvider();
				Font font= labelProvider.getFont(element, 0);
				getControl().setFont(font);
			} catch (Exception e) {
				// ignore
				Logger.getLogger(getClass()).debug("Failed to set font on TextCellEditor control", e); //$NON-NLS-1$
			}
		}


		@Override
		public void deactivate() {
			if (!isActivated()) {
				return;
			}
			super.deactivate();
			asyncCheckActivated();

			detachPropertyListener();
		}


		/**
		 * Returning false lets the TextCellEditor's own focus-lost handling apply and close the
		 * editor, rather than relying on a listener added by the viewer.
		 */
		@Override
		protected boolean dependsOnExternalFocusListener() {
			return false;
		}


		/**
		 * Each value change writes through the cell modifier at once; changes outside the outline
		 * column are only logged.
		 */
		@Override
		protected void fireEditorValueChanged(boolean oldValidState, boolean newValidState) { 
			super.fireEditorValueChanged(oldValidState, newValidState);

			ViewerCell cell= fOutlinePanel.fTreeViewer.getEditedCell();
			if (cell == null) {
				return;
			}

			ICellModifier modifier= fOutlinePanel.fTreeViewer.getCellModifier();
			if (modifier == null) {
				return;
			}

			Object element= cell.getElement();

			// Only the outline column is supported; any other edited column logs a warning and
			// writes nothing.
			if (cell.getColumnIndex() != fOutlineColumnIndex) {
				Logger.getLogger(getClass()).warn("Class needs to be adjusted to edit other columns than the outline column!"); //$NON-NLS-1$
				return;
			}

			Object value= getValue();
			if (element == null || value == null) {
				return;
			}

			try {
				// The guard is reset in finally so a failing modify cannot leave the property
				// listener muted.
				fChangingProperty= true;
				modifier.modify(element, fI18n.format(Messages.OUTLINE_CELL_MODIFIER_OUTLINE_COLUMN_LABEL), value);
			} finally {
				fChangingProperty= false;
			}
		}


		@Override
		protected void fireApplyEditorValue() {
			super.fireApplyEditorValue();
		}


		@Override
		public boolean isRedoEnabled() {
			return super.isRedoEnabled();
		}


		@Override
		public boolean isUndoEnabled() {
			return super.isUndoEnabled();
		}


		@Override
		public void performRedo() {
			super.performRedo();
		}


		@Override
		public void performUndo() {
			super.performUndo();
		}


		/**
		 * The property listener is detached after the editor is disposed, so the element keeps no
		 * reference to it.
		 */
		@Override
		public void dispose() {
			super.dispose();
			detachPropertyListener();
		}


		/**
		 * Clearing fEditedElement also stops the outline column from suppressing the edited cell's
		 * tooltip.
		 */
		private void detachPropertyListener() {
			if (fEditedElement != null) {
				fEditedElement.removePropertyListener(fPropertyListener);
				fEditedElement= null;
			}
		}


		/**
		 * Defers reading isActivated to a later pass and skips it when the panel is already
		 * disposed.
		 */
		private void asyncCheckActivated() {
			fOutlinePanel.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (fOutlinePanel.isDisposed()) {
						return;
					}
					fOutlineCellEditorActive= isActivated();
				}
			});
		}

	}


	/**
	 * A boolean property action bound to one show-on-steps property of the document; its state
	 * changes reach the column through the document listener.
	 */
	private static class ShowOnStepsAction extends BooleanPropertyAction  {
		public ShowOnStepsAction(I18n i18n, ScriptDocument document, BooleanPropertyInfo propertyInfo) {
			super(i18n, document, propertyInfo);
		}

		public final void setOtherActions(Action plotColumnAction, ShowOnScenesAction showOnScenesAction) {
		}


		@Override
		public final void run() {
			super.run();
		}
	}


	/**
	 * The scenes counterpart of ShowOnStepsAction, bound to one show-on-scenes property.
	 */
	private static class ShowOnScenesAction extends BooleanPropertyAction  {
		public ShowOnScenesAction(I18n i18n, ScriptDocument document, BooleanPropertyInfo propertyInfo) {
			super(i18n, document, propertyInfo);
		}


		public final void setOtherActions(Action plotColumnAction, ShowOnStepsAction showOnStepsAction) {
		}


		@Override
		public final void run() {
			super.run();
		}

	}

}
