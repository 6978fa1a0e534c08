/*
 * Shows the document's characters in a list-and-properties panel built on ElementPropertiesPanel
 * and fills in its character-specific labels, icons, factory and comparator. A document listener
 * keeps the sorting current: it re-sorts after character detection and after time changes that the
 * active sort mode depends on, and it applies any change of the global character sort property.
 * Every sort action writes that one property, so the mode always comes back through the listener.
 * Renaming suspends character scanning and may open a dialog to replace the old name where it is
 * mentioned in the text. Deleting marks the character as manually deleted inside one compound
 * edit.
 */
package com.obrivik.ui.swt.mainpanels.character;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.RenameCharacter;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.SortElementListEdit;
import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.sorting.CharacterSortMode;
import com.obrivik.ui.swt.ImportElementActions;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.dialogs.ReplaceCharacterNameDialog;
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
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

public class CharacterPanel extends ElementPropertiesPanel {

	/**
	 * Registered in the constructor and removed in disposed, so it lives exactly as long as the
	 * panel.
	 */
	private final ScriptDocumentListener fDocumentListener = new ScriptDocumentAdapter() {
		@Override
		public void characterDetectionFinished() {
			// Re-sorts after every detection run, whatever the sort mode.
			updateSorting();
		}

		@Override
		public void propertyChanged(ScriptElement element, PropertyEvent event) {
			switch (event.getPropertyID()) {
			
			case PropertyIDs.GLOBAL_CHARACTERS_SORTING:	// global character sort mode
				// Any change to the global sort property is applied here, whether it comes from
				// this panel's actions or from elsewhere.
				setSortMode(fDocument.getGlobalCharacterSortMode());
				break;
			case PropertyIDs.MODIFICATION_TIME:	// modification time
				// Only a character's time change re-sorts, and only while the mode orders by that
				// time; other elements and modes are ignored.
				if (element instanceof com.obrivik.model.Character && (fSortMode == CharacterSortMode.BY_MODIFICATION_TIME))
					updateSorting();
				break;
			case PropertyIDs.CREATION_TIME:	// creation time
				// Both creation-time orders, newest-first and oldest-first, depend on this
				// property.
				if (element instanceof com.obrivik.model.Character && (fSortMode == CharacterSortMode.BY_CREATION_TIME_OLDEST_FIRST
						|| fSortMode == CharacterSortMode.BY_CREATION_TIME_NEWEST_FIRST))
					updateSorting();
			}
		}
	};


	public CharacterPanel(Composite parent, PanelView panelView, MainPanelFactory.PanelID panelID, ScriptDocument document,
			ScriptElementSelectionProvider elementSelectionProvider, PlotSelectionProvider plotSelectionProvider) {
		super(parent, panelView, panelID, document, elementSelectionProvider, plotSelectionProvider,
				document.getCharacters(), document.getCharacterOptionPropertyInfo());
		// The matching removeListener call is in disposed.
		fDocument.addListener(fDocumentListener);
		
		I18n i18n = fDocument.getI18n();
		// 309: global character sort mode property
		fSortModeActions.add(new SortModeAction(
				i18n.format(Messages.CHARACTER_PANEL_SORT_ALPHABETICALLY), fDocument,
				PropertyIDs.GLOBAL_CHARACTERS_SORTING, CharacterSortMode.ALPHABETICALLY));
		// Each action writes the same property and differs only in the CharacterSortMode value it
		// sets.
		fSortModeActions.add(new SortModeAction(
				i18n.format(Messages.CHARACTER_PANEL_SORT_BY_TOTAL_USAGE), fDocument,
				PropertyIDs.GLOBAL_CHARACTERS_SORTING, CharacterSortMode.BY_TOTAL_USAGE));
		fSortModeActions.add(new SortModeAction(
				i18n.format(Messages.CHARACTER_PANEL_SORT_BY_ORDER_OF_APPEARANCE), fDocument,
				PropertyIDs.GLOBAL_CHARACTERS_SORTING, CharacterSortMode.BY_ORDER_OF_APPEARANCE));
		fSortModeActions.add(new SortModeAction(
				i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME), fDocument,
				PropertyIDs.GLOBAL_CHARACTERS_SORTING, CharacterSortMode.BY_CREATION_TIME_NEWEST_FIRST));
		fSortModeActions.add(new SortModeAction(
				i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME_OLDEST_FIRST), fDocument,
				PropertyIDs.GLOBAL_CHARACTERS_SORTING, CharacterSortMode.BY_CREATION_TIME_OLDEST_FIRST));
		fSortModeActions.add(new SortModeAction(
				i18n.format(Messages.IDEAS_PANEL_SORT_BY_MODIFICATION_TIME), fDocument,
				PropertyIDs.GLOBAL_CHARACTERS_SORTING, CharacterSortMode.BY_MODIFICATION_TIME));
		fSortModeActions.add(new SortModeAction(
				i18n.format(Messages.CHARACTER_PANEL_SORT_BY_DIALOG_LENGTH), fDocument,
				PropertyIDs.GLOBAL_CHARACTERS_SORTING, CharacterSortMode.BY_TOTAL_DIALOG_LENGTH));
		fSortModeActions.add(new SortModeAction(
				i18n.format(Messages.CHARACTER_PANEL_SORT_MANUALLY), fDocument,
				PropertyIDs.GLOBAL_CHARACTERS_SORTING, CharacterSortMode.MANUALLY));
		
		// The current mode is applied, and all sort actions are added, before the gear and sort
		// menu is created.
		setSortMode(fDocument.getGlobalCharacterSortMode());
		createGearAndSortMenu();
		
		MainWindow mainWindow = panelView.getMainWindow();
		// The proxy wraps the main window's rename action and drops the icon for this menu entry.
		final ProxyAction renameCharacterAction = new ProxyAction(mainWindow.getEditActions().getRenameCharacterAction());
		renameCharacterAction.setIcon(null);
		fGearMenuManager.add(renameCharacterAction);
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Detaching the proxied action on dispose means this panel's proxy no longer
				// refers to the window's action.
				renameCharacterAction.setProxiedAction(null);
			}
		});
		
		// The reports menu manager returns a listener, which is registered so the added report
		// actions are handled when the panel is disposed.
		addDisposeListener(mainWindow.getReportsMenuManager().addCharacterReportsActions(fGearMenuManager));
		appendImportElementsAction();
	}
	
	@Override
	protected void disposed() {
		// Base cleanup runs first, and the document listener is removed afterwards.
		super.disposed();
		
		fDocument.removeListener(fDocumentListener);
	}
	
	@Override
	protected boolean acceptsElement(ScriptElement element) {
		// Fully qualified because a plain Character would mean java.lang.Character.
		return (element instanceof com.obrivik.model.Character);
	}

	@Override
	protected String getElementLabel() {
		return fI18n.format(Messages.CHARACTER_PANEL_CHARACTER);
	}
	
	@Override
	protected String getElementLabelPlural() {
		return fI18n.format(Messages.CHARACTER_PANEL_CHARACTERS);
	}
	
	@Override
	protected Action createImportElementsAction() {
		return ImportElementActions.createImportCharactersAction(
				fDocument, fI18n.format(Messages.CHARACTER_PANEL_IMPORT_CHARACTERS_MENU));
	}

	@Override
	protected String getNoElementText() {
		return fI18n.format(Messages.CHARACTER_PANEL_NO_CHARACTERS_MESSAGE);
	}
	
	@Override
	protected String getElementDescription() {
		return fI18n.format(Messages.CHARACTER_PANEL_SELECTED_CHARACTER);
	}
	
	@Override
	protected String getElementNameInUseMessage() {
		return fI18n.format(Messages.CHARACTER_PANEL_NAME_IN_USE);
	}

	@Override
	protected String getMergeElementsMessage() {
		return fI18n.format(Messages.CHARACTER_PANEL_MERGE_CHARACTERS);
	}
	
	@Override
	protected String getDeleteOtherElementMessage() {
		return fI18n.format(Messages.CHARACTER_PANEL_DELETE_OTHER_CHARACTER);
	}

	@Override
	protected String getInvalidEmptyNameMessage() {
		return fI18n.format(Messages.CHARACTER_PANEL_EMPTY_NAME_TEXT);
	}
	
	@Override
	protected String getCreateElementToolTip() {
		return fI18n.format(Messages.CHARACTER_PANEL_CREATE_CHARACTER);
	}

	@Override
	protected String getCreateElementIconName() {
		return "person add";
	}

	@Override
	protected String getDeleteElementIconName() {
		return "person delete";
	}

	@Override
	protected String getSearchContextName() {
		return "characters";
	}
	
	@Override
	protected ScriptElement createNewElement(ScriptDocument document) {
		// A new character is created with a null name.
		return ScriptElementFactory.createCharacter(null, document);
	}
	
	@Override
	protected Comparator<String> getComparator() {
		return fDocument.getCharacterComparator();
	}

	@Override
	protected void applySortingAndSetManually() {
		// Records the change from the current list to the sorted list as an undoable edit, then
		// stores MANUALLY as its ordinal so the list keeps that order.
		fDocument.undoableEditHappened(new UndoableEditEvent(this,
				new SortElementListEdit(fI18n, fDocument.getCharacters(), fDocument.getSortedCharacters())));
		fDocument.setValue(this, PropertyIDs.GLOBAL_CHARACTERS_SORTING, CharacterSortMode.MANUALLY.ordinal());
	}
	
	@Override
	protected Action createDeleteElementAction(final ScriptDocument document, final ElementGetter elementGetter) {
		String actionName = fI18n.format(Messages.ELEMENT_PROPERTIES_PANEL_DELETE_ELEMENTS)
				.replaceAll("%Element%", elementGetter.getElementLabel());
		return new IconAction(actionName, "delete element", getDeleteElementIconName()) {
			@Override
			public void run() {
				ScriptElement element = elementGetter.getElement();
				// Does nothing when there is no selection or the element no longer has a
				// container.
				if (element == null || element.getContainer() == null)
					return;
				try {
					// The deletion mark and the delete happen in one compound edit, and finally
					// closes it even if the delete throws.
					fDocument.startCompoundEdit();
					fDocument.addManuallyDeletedCharacter(element, true);
					
					ElementManager.delete(CharacterPanel.this, element, fDocument, null, false);
				} finally {
					fDocument.endCompoundEdit();
				}
			}
		};
	}

	@Override
	protected ElementPropertiesView createPropertiesView(Composite parent, ScriptDocument document) {
		return new CharacterView(parent, 0, document);
	}
	
	@Override
	protected RenameResult renameElement(ScriptElement element, String newName) {
		try {
			// Scanning stays off for the whole rename; finally turns it back on for every return,
			// including the cancel paths.
			fDocument.setCharacterScanningSuspended(true);
			
			// Surrounding spaces are trimmed; a null name is passed on as null.
			if (newName != null)
				newName = newName.trim();
			
			// rename the character:
			RenameResult result = super.renameElement(element, newName);
			// A cancel from the base rename stops before any mention scan or dialog.
			if (result == RenameResult.CANCELED)
				return result;
			
			
			// replace character name mentions:
			RenameCharacter replaceCharacters = new RenameCharacter(fDocument);
			
			String currentName = element.getName();
			String newNameCopy = newName;

			// An empty array is passed if no mentions are found.
			RenameCharacter.ReplacementPair[] replacementPairs = new RenameCharacter.ReplacementPair[0];

			replaceCharacters.scanDocumentForMentions(currentName, newNameCopy);
			if (replaceCharacters.foundAnyMention()) {
				List<String> renameOptions = new ArrayList<String>();
				// Options get their list index, so "replace everywhere" is 0 and Cancel is 1.
				addRenameOption(fI18n.format(Messages.CHARACTER_PANEL_REPLACE_EVERYWHERE), renameOptions);
				final int cancelOption =
					addRenameOption(fI18n.format(Messages.GENERAL_CANCEL), renameOptions);
				ReplaceCharacterNameDialog dialog = new ReplaceCharacterNameDialog(
						getShell(), fDocument, currentName, newNameCopy, renameOptions.toArray(new String[renameOptions.size()]),
						replaceCharacters, false);
				int userChoice = dialog.open();
				// A result of -1 from the dialog is handled the same as choosing Cancel.
				if (userChoice == cancelOption || userChoice == -1)
					return RenameResult.CANCELED;
				
				newNameCopy = dialog.getNewName();	// the dialog may change the new name
				// The possibly edited name from the dialog goes through the base rename again, and
				// it can still be cancelled.
				RenameResult renameAgainResult = super.renameElement(element, newNameCopy);
				if (renameAgainResult == RenameResult.CANCELED)
					return renameAgainResult;
				
				replacementPairs = dialog.getReplacementPairs();
			}
			// Mentions are replaced only when the scan found any, using the dialog's pairs.
			if (replaceCharacters.foundAnyMention())
				replaceCharacters.replaceCharacterMentions(currentName, newNameCopy, replacementPairs);

			// mark as renamed, then set the new name:
			element.setValue(this, PropertyIDs.CREATED_BY_USER, true);
			element.setValue(this, PropertyIDs.NAME, newNameCopy);
			return RenameResult.ALREADY_RENAMED;
		} finally {
			fDocument.setCharacterScanningSuspended(false);
		}
	}
	/**
	 * Appends the label and returns its index; the first call returns 0 and the second returns 1.
	 */
	private int addRenameOption(String localizedActionText, List<String> renameOptions) {
		renameOptions.add(localizedActionText);
		return renameOptions.size() - 1;
	}
}
