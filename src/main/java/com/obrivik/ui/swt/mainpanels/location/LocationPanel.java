/*
 * Adapts the element-properties panel to locations. The base class gets the document's location
 * list and location property info, and this class adds location labels, icons, the comparator, the
 * factory and a LocationView. Sorting follows the document-wide GLOBAL_LOCATIONS_SORTING value and
 * re-sorts when location usage or a location's creation or modification time changes. Deleting
 * marks the location as manually deleted inside a compound edit. Renaming scans the document for
 * mentions of the old name, may ask the user through a search-and-replace dialog, and then
 * rewrites the mentions it found.
 */
package com.obrivik.ui.swt.mainpanels.location;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.RenameLocation;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.SortElementListEdit;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Location;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.sorting.LocationSortMode;
import com.obrivik.ui.swt.ImportElementActions;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.dialogs.SearchAndReplaceDialog;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesPanel;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesView;
import com.obrivik.ui.swt.mainpanels.properties_common.SortModeAction;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.undo.UndoableEditEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

public class LocationPanel extends ElementPropertiesPanel {

	private final ScriptDocumentListener fDocumentListener = new ScriptDocumentAdapter() {
		@Override
		public void propertyChanged(ScriptElement element, PropertyEvent event) {
			switch (event.getPropertyID()) {
			// A LOCATION change on any element, whatever its type, can change how often or where a
			// location is used; that matters only under the usage and order-of-appearance modes.
			case PropertyIDs.LOCATION:
				if (fSortMode == LocationSortMode.BY_TOTAL_USAGE
						|| fSortMode == LocationSortMode.BY_ORDER_OF_APPEARANCE)
					updateSorting();
				break;
			case PropertyIDs.GLOBAL_LOCATIONS_SORTING:
				// Any change to the global location sort, from this panel's actions or elsewhere,
				// is applied here.
				setSortMode(fDocument.getGlobalLocationSortMode());
				break;
			case PropertyIDs.CREATION_TIME:
				// Only location elements are checked, and only under the creation-time or
				// modification-time mode that matches the event.
				if (element instanceof Location) {
					if (fSortMode == LocationSortMode.BY_CREATION_TIME_NEWEST_FIRST
							|| fSortMode == LocationSortMode.BY_CREATION_TIME_OLDEST_FIRST) {
						updateSorting();
					}
				}
				break;
			case PropertyIDs.MODIFICATION_TIME:
				if (element instanceof Location && fSortMode == LocationSortMode.BY_MODIFICATION_TIME) {
					updateSorting();
				}
				break;
			default:
				break;
			}
		}

	};

	public LocationPanel(Composite parent, PanelView scriptWindow, MainPanelFactory.PanelID id, ScriptDocument document,
			ScriptElementSelectionProvider listSelectionProvider, PlotSelectionProvider plotSelectionProvider) {
		super(parent, scriptWindow, id, document, listSelectionProvider, plotSelectionProvider, document.getLocations(),
				document.getLocationOptionPropertyInfo());

		// Registered before the sort actions are built so their changes reach setSortMode;
		// disposed removes it again.
		fDocument.addListener(fDocumentListener);

		I18n i18n = fDocument.getI18n();
		// All seven actions write GLOBAL_LOCATIONS_SORTING; six of the labels reuse character or
		// idea panel messages.
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.CHARACTER_PANEL_SORT_ALPHABETICALLY), fDocument,
				PropertyIDs.GLOBAL_LOCATIONS_SORTING, LocationSortMode.ALPHABETICALLY));
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.CHARACTER_PANEL_SORT_BY_TOTAL_USAGE), fDocument,
				PropertyIDs.GLOBAL_LOCATIONS_SORTING, LocationSortMode.BY_TOTAL_USAGE));
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.LOCATION_PANEL_SORT_BY_ORDER_OF_APPEARANCE),
				fDocument, PropertyIDs.GLOBAL_LOCATIONS_SORTING, LocationSortMode.BY_ORDER_OF_APPEARANCE));
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME), fDocument,
				PropertyIDs.GLOBAL_LOCATIONS_SORTING, LocationSortMode.BY_CREATION_TIME_NEWEST_FIRST));
		fSortModeActions
				.add(new SortModeAction(i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME_OLDEST_FIRST), fDocument,
						PropertyIDs.GLOBAL_LOCATIONS_SORTING, LocationSortMode.BY_CREATION_TIME_OLDEST_FIRST));
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.IDEAS_PANEL_SORT_BY_MODIFICATION_TIME), fDocument,
				PropertyIDs.GLOBAL_LOCATIONS_SORTING, LocationSortMode.BY_MODIFICATION_TIME));
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.CHARACTER_PANEL_SORT_MANUALLY), fDocument,
				PropertyIDs.GLOBAL_LOCATIONS_SORTING, LocationSortMode.MANUALLY));
		// The current mode is read directly here, because the listener only reports later changes.
		setSortMode(fDocument.getGlobalLocationSortMode());

		createGearAndSortMenu();
		final MainWindow mainWindow = scriptWindow.getMainWindow();

		// Wraps the main window's shared rename action and shows it in the gear menu without an
		// icon.
		final ProxyAction renameLocation = new ProxyAction(mainWindow.getEditActions().getRenameLocationAction());
		renameLocation.setIcon(null);
		fGearMenuManager.add(renameLocation);
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Detaches the proxy from the shared rename action when this panel is disposed.
				renameLocation.setProxiedAction(null);
			}
		});

		// The value returned by addLocationReportsActions is registered as a dispose listener, so
		// it runs when the panel is disposed.
		addDisposeListener(mainWindow.getReportsMenuManager().addLocationReportsActions(fGearMenuManager));
		appendImportElementsAction();
	}

	@Override
	protected void disposed() {
		super.disposed();

		fDocument.removeListener(fDocumentListener);
	}

	@Override
	protected boolean acceptsElement(ScriptElement element) {
		return element instanceof Location;
	}

	@Override
	protected String getElementLabel() {
		return fI18n.format(Messages.LOCATION_PANEL_LOCATION);
	}

	@Override
	protected String getElementLabelPlural() {
		return fI18n.format(Messages.LOCATION_PANEL_LOCATIONS);
	}

	@Override
	protected Action createImportElementsAction() {
		return ImportElementActions.createImportLocationsAction(fDocument,
				fI18n.format(Messages.LOCATION_PANEL_IMPORT_LOCATIONS_MENU));
	}

	@Override
	protected String getNoElementText() {
		return fI18n.format(Messages.LOCATION_PANEL_NO_LOCATIONS_MESSAGE);
	}

	@Override
	protected String getElementDescription() {
		return fI18n.format(Messages.LOCATION_PANEL_SELECTED_LOCATION);
	}

	@Override
	protected String getElementNameInUseMessage() {
		return fI18n.format(Messages.LOCATION_PANEL_NAME_IN_USE);
	}

	@Override
	protected String getMergeElementsMessage() {
		return fI18n.format(Messages.LOCATION_PANEL_MERGE_LOCATIONS);
	}

	@Override
	protected String getDeleteOtherElementMessage() {
		return fI18n.format(Messages.LOCATION_PANEL_DELETE_OTHER_LOCATION);
	}

	@Override
	protected String getInvalidEmptyNameMessage() {
		return fI18n.format(Messages.LOCATION_PANEL_EMPTY_NAME_TEXT);
	}

	@Override
	protected String getCreateElementToolTip() {
		return fI18n.format(Messages.LOCATION_PANEL_CREATE_LOCATION);
	}

	@Override
	protected String getCreateElementIconName() {
		return "location add";
	}

	@Override
	protected String getDeleteElementIconName() {
		return "location delete";
	}

	@Override
	protected String getSearchContextName() {
		return "locations";
	}


	@Override
	protected ScriptElement createNewElement(ScriptDocument document) {
		return ScriptElementFactory.createLocation(null, document);
	}

	@Override
	protected Comparator<String> getComparator() {
		return fDocument.getLocationComparator();
	}

	@Override
	protected void applySortingAndSetManually() {
		fDocument.undoableEditHappened(
				new UndoableEditEvent(this, new SortElementListEdit(fI18n, fDocument.getLocations(),
						fDocument.getSortedLocations())));
		fDocument.setValue(this, PropertyIDs.GLOBAL_LOCATIONS_SORTING, LocationSortMode.MANUALLY.ordinal());
	}

	@Override
	protected Action createDeleteElementAction(final ScriptDocument document, final ElementGetter getter) {
		// Builds the label by replacing %Element% in the generic delete text with the singular
		// label; the pattern has no regex metacharacters, so replaceAll matches it literally.
		final String deleteLabel = fI18n.format(Messages.ELEMENT_PROPERTIES_PANEL_DELETE_ELEMENTS)
				.replaceAll("%Element%", getElementLabel());
		return new IconAction(deleteLabel, "delete element", getDeleteElementIconName()) {
			@Override
			public void run() {
				ScriptElement element = getter.getElement();
				// Does nothing when no element is selected.
				if (element == null)
					return;

				// Marking and deleting run inside one compound edit so a single undo reverts both;
				// the finally block closes the edit even if delete throws.
				try {
					fDocument.startCompoundEdit();
					fDocument.addManuallyDeletedLocation(element);
					ElementManager.delete(LocationPanel.this, element, fDocument, null, false);
				} finally {
					fDocument.endCompoundEdit();
				}
			}
		};
	}

	@Override
	protected ElementPropertiesView createPropertiesView(Composite parent, ScriptDocument document) {
		return new LocationView(parent, SWT.NONE, document);
	}

	@Override
	protected RenameResult renameElement(ScriptElement element, String newName) {
		// Trims surrounding spaces from the new name; a null name goes to the base class
		// unchanged.
		if (newName != null)
			newName = newName.trim();

		// The base rename runs first, and if it cancels, no mention scan or replacement happens.
		RenameResult result = super.renameElement(element, newName);
		if (result == RenameResult.CANCELED)
			return result;

		RenameLocation newLocationRename = new RenameLocation(fDocument);
		boolean wholeWords = true;
		boolean caseSensitive = false;
		boolean sceneHeadingsOnly = false;
		RenameLocation.Mode mode = RenameLocation.Mode.EXACT_LOCATION_NAME;

		String oldName = element.getName();
		// The first scan uses whole words, case-insensitive matching and exact location names; its
		// results are kept for the replacement at the end.
		newLocationRename.scanDocumentForMentions(oldName, newName, wholeWords, caseSensitive, mode);
		// Location and location-name mentions need more than one hit, while every other category
		// needs one, so a single location mention alone does not open the dialog.
		boolean showDialog = newLocationRename.getOldExposeMentions() > 0
				|| newLocationRename.getOldTreatmentMentions() > 0
				|| newLocationRename.getOldScriptMentions() > 0
				|| newLocationRename.getOldLocationMentions() > 1
				|| newLocationRename.getOldLocationNameMentions() > 1
				|| newLocationRename.getOldIdeaMentions() > 0
				|| newLocationRename.getOldPlotMentions() > 0
				|| newLocationRename.getOldCharacterMentions() > 0;

		// With no direct mentions, both names are split into parts, passed together to
		// trimNameParts and recombined for a second check.
		if (!showDialog) {
			// Also check for name parts
			List<String> oldNameParts = RenameLocation.separateNameParts(oldName);
			List<String> newNameParts = RenameLocation.separateNameParts(newName);
			RenameLocation.trimNameParts(oldNameParts, newNameParts);

			String oldNameTrimmed = RenameLocation.combineNameParts(oldNameParts);
			String newNameTrimmed = RenameLocation.combineNameParts(newNameParts);

			// The second scan runs only if recombining changed the old name; it matches exact case
			// and upper case, and more than one location mention opens the dialog.
			if (!oldNameTrimmed.equals(oldName)) {
				RenameLocation namePartsRename = new RenameLocation(fDocument);
				namePartsRename.scanDocumentForMentions(oldNameTrimmed, newNameTrimmed, wholeWords, caseSensitive,
						RenameLocation.Mode.EXACT_CASE_AND_UPPER_CASE);
				showDialog = namePartsRename.getOldLocationMentions() > 1;
			}
		}

		if (showDialog) {
			List<String> renameOptions = new ArrayList<String>();
			// addRenameOption returns each option's position, which is compared with the dialog's
			// result: replace everywhere is 0 and cancel is 1.
			addRenameOption(fI18n.format(Messages.CHARACTER_PANEL_REPLACE_EVERYWHERE), renameOptions);
			int optionCancel = addRenameOption(fI18n.format(Messages.GENERAL_CANCEL), renameOptions);

			SearchAndReplaceDialog dialog = new SearchAndReplaceDialog(getShell(), fDocument, oldName, newName,
					renameOptions.toArray(new String[renameOptions.size()]), newLocationRename, wholeWords,
					caseSensitive, true, false);
			int selectedButton = dialog.open();
			// A result of -1 is also treated as cancel.
			if (selectedButton == optionCancel || selectedButton == -1)
				return RenameResult.CANCELED;

			// The user may have edited the new name in the dialog, so the base rename runs again
			// with it; the options chosen in the dialog replace the defaults for the replacement
			// below.
			result = super.renameElement(element, dialog.getNewName());
			if (result == RenameResult.CANCELED)
				return result;

			wholeWords = dialog.getWholeWords();
			sceneHeadingsOnly = dialog.getSceneHeadingsOnly();
			mode = dialog.modeForSearchParams();
			oldName = dialog.getOldName();
			newName = dialog.getNewName();
		}

		// Replacement uses the first scan's findings and runs only if it found something; if the
		// dialog was not shown, the defaults apply and scene headings are not restricted.
		if (newLocationRename.foundAnyMention()) {
			newLocationRename.replaceString(oldName, newName, wholeWords, sceneHeadingsOnly, mode);
			element.setValue(this, PropertyIDs.CREATED_BY_USER, true);
		}

		// Any path that reaches here returns ALREADY_RENAMED rather than the base class's result.
		return RenameResult.ALREADY_RENAMED;
	}

	/**
	 * Appends the option and returns its index, e.g. 0 for the first option added to an empty
	 * list.
	 */
	private int addRenameOption(String option, List<String> options) {
		int retval = options.size();
		options.add(option);
		return retval;
	}

}
