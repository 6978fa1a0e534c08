/*
 * Adapts the generic element-properties panel to notes shown as ideas. The base class gets the
 * document's idea list and note property info, and this class supplies idea labels, icons, the
 * comparator, the note factory and an IdeaView. Sorting follows a document-wide value: each sort
 * action writes GLOBAL_IDEAS_SORTING, and the listener answers that change with setSortMode. The
 * listener also re-sorts when a note's creation or modification time changes while a matching
 * time-based mode is active. The listener is registered in the constructor and removed in
 * disposed.
 */
package com.obrivik.ui.swt.mainpanels.ideas;

import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.SortElementListEdit;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Note;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.sorting.IdeaSortMode;
import com.obrivik.ui.swt.ImportElementActions;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesPanel;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesView;
import com.obrivik.ui.swt.mainpanels.properties_common.SortModeAction;
import com.obrivik.undo.UndoableEditEvent;

import java.util.Comparator;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class IdeaPanel extends ElementPropertiesPanel {

	/**
	 * Reacts only to the three property IDs below; any other change reaches default and does
	 * nothing.
	 */
	private final ScriptDocumentListener fDocumentListener = new ScriptDocumentAdapter() {
		@Override
		public void propertyChanged(ScriptElement element, PropertyEvent event) {
			switch (event.getPropertyID()) {
			case PropertyIDs.GLOBAL_IDEAS_SORTING:
				setSortMode(fDocument.getGlobalIdeaSortMode());
				break;
			case PropertyIDs.CREATION_TIME:
				// Creation-time events can come from any element, but only notes affect this list,
				// and only under the two creation-time modes.
				if (element instanceof Note) {
					if (fSortMode == IdeaSortMode.BY_CREATION_TIME_NEWEST_FIRST
							|| fSortMode == IdeaSortMode.BY_CREATION_TIME_OLDEST_FIRST) {
						updateSorting();
					}
				}
				break;
			case PropertyIDs.MODIFICATION_TIME:
				if (element instanceof Note && fSortMode == IdeaSortMode.BY_MODIFICATION_TIME) {
					updateSorting();
				}
				break;
			default:
				break;
			}
		}

	};

	public IdeaPanel(Composite parent, PanelView scriptWindow, MainPanelFactory.PanelID id, ScriptDocument document,
			ScriptElementSelectionProvider listSelectionProvider, PlotSelectionProvider plotSelectionProvider) {
		super(parent, scriptWindow, id, document, listSelectionProvider, plotSelectionProvider, document.getIdeas(),
				document.getNoteOptionPropertyInfo());

		// Registered before the sort actions exist, so a mode change made through them reaches
		// setSortMode.
		fDocument.addListener(fDocumentListener);

		I18n i18n = fDocument.getI18n();
		// Each action binds one IdeaSortMode to GLOBAL_IDEAS_SORTING on the document. The
		// alphabetical and manual labels reuse character panel messages.
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.CHARACTER_PANEL_SORT_ALPHABETICALLY), fDocument,
				PropertyIDs.GLOBAL_IDEAS_SORTING, IdeaSortMode.ALPHABETICALLY));
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME), fDocument,
				PropertyIDs.GLOBAL_IDEAS_SORTING, IdeaSortMode.BY_CREATION_TIME_NEWEST_FIRST));
		fSortModeActions
				.add(new SortModeAction(i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME_OLDEST_FIRST), fDocument,
						PropertyIDs.GLOBAL_IDEAS_SORTING, IdeaSortMode.BY_CREATION_TIME_OLDEST_FIRST));
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.IDEAS_PANEL_SORT_BY_MODIFICATION_TIME), fDocument,
				PropertyIDs.GLOBAL_IDEAS_SORTING, IdeaSortMode.BY_MODIFICATION_TIME));
		fSortModeActions.add(new SortModeAction(i18n.format(Messages.CHARACTER_PANEL_SORT_MANUALLY), fDocument,
				PropertyIDs.GLOBAL_IDEAS_SORTING, IdeaSortMode.MANUALLY));
		// The current mode is read directly here, because the listener only sees later changes.
		setSortMode(fDocument.getGlobalIdeaSortMode());

		// Called after fSortModeActions is filled; fGearMenuManager is used only after this call,
		// by the reports and import actions.
		createGearAndSortMenu();
		MainWindow mainWindow = scriptWindow.getMainWindow();

		mainWindow.getReportsMenuManager().addIdeaReportsActions(fGearMenuManager);
		appendImportElementsAction();
	}
	
	@Override
	protected void disposed() {
		super.disposed();

		// Stops the document from calling setSortMode or updateSorting on a panel that has been
		// disposed.
		fDocument.removeListener(fDocumentListener);
	}

	@Override
	protected boolean acceptsElement(ScriptElement element) {
		// Only Note instances belong in this panel; other elements are left to other panels.
		return element instanceof Note;
	}

	@Override
	protected String getElementLabel() {
		return fI18n.format(Messages.IDEAS_PANEL_IDEA);
	}

	@Override
	protected String getElementLabelPlural() {
		return fI18n.format(Messages.IDEAS_PANEL_IDEAS);
	}

	@Override
	protected Action createImportElementsAction() {
		return ImportElementActions.createImportIdeasAction(fDocument,
				fI18n.format(Messages.IDEAS_PANEL_IMPORT_IDEAS_MENU));
	}

	@Override
	protected String getNoElementText() {
		return fI18n.format(Messages.IDEAS_PANEL_NO_IDEAS_MESSAGE);
	}

	@Override
	protected String getElementDescription() {
		return fI18n.format(Messages.IDEAS_PANEL_SELECTED_IDEA);
	}

	@Override
	protected String getElementNameInUseMessage() {
		return fI18n.format(Messages.IDEAS_PANEL_NAME_IN_USE);
	}

	@Override
	protected String getMergeElementsMessage() {
		return fI18n.format(Messages.IDEAS_PANEL_MERGE_IDEAS);
	}

	@Override
	protected String getDeleteOtherElementMessage() {
		return fI18n.format(Messages.IDEAS_PANEL_DELETE_OTHER_IDEA);
	}

	@Override
	protected String getInvalidEmptyNameMessage() {
		return fI18n.format(Messages.IDEAS_PANEL_EMPTY_NAME_TEXT);
	}

	@Override
	protected String getCreateElementToolTip() {
		return fI18n.format(Messages.IDEAS_PANEL_CREATE_IDEA);
	}

	@Override
	protected String getCreateElementIconName() {
		// Fixed keys handed to the base class; the two icon names and the search context name are
		// not translated.
		return "idea add";
	}

	@Override
	protected String getDeleteElementIconName() {
		return "idea delete";
	}

	@Override
	protected String getSearchContextName() {
		return "ideas";
	}

	@Override
	protected Comparator<String> getComparator() {
		return fDocument.getIdeaComparator();
	}

	@Override
	protected void applySortingAndSetManually() {
		// The sorted order is captured as one undoable list edit before the mode becomes MANUALLY,
		// so the sorted sequence stays as the manual order. Setting the value also fires the
		// listener's GLOBAL_IDEAS_SORTING case.
		fDocument.undoableEditHappened(
				new UndoableEditEvent(this, new SortElementListEdit(fI18n, fDocument.getIdeas(),
						fDocument.getSortedIdeas())));
		fDocument.setValue(this, PropertyIDs.GLOBAL_IDEAS_SORTING, IdeaSortMode.MANUALLY.ordinal());
	}

	@Override
	protected ScriptElement createNewElement(ScriptDocument document) {
		// The new note is created with null as the first factory argument.
		return ScriptElementFactory.createNote(null, document);
	}

	@Override
	protected ElementPropertiesView createPropertiesView(Composite parent, ScriptDocument document) {
		return new IdeaView(parent, SWT.NONE, document);
	}

}
