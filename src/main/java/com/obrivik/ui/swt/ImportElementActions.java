/*
 * Builds push-button actions that copy characters, locations, storylines or ideas from another
 * opened document into the given document. Each factory pairs a child-list name with a chooser
 * that opens a pick dialog over the source document. run() asks for a file, opens it, rejects
 * anything that is not a ScriptDocument, and lets the chooser return the selection. It then hands
 * that selection to ImportElementsManager inside one compound edit, so that the whole import is
 * recorded as a single undoable step.
 */
package com.obrivik.ui.swt;

import com.obrivik.edit.ImportElementsManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementList;
import com.obrivik.ui.swt.dialogs.pick_elements.LocationSelectionWidgetsExtender;
import com.obrivik.ui.swt.dialogs.pick_elements.PickCharactersDialog;
import com.obrivik.ui.swt.dialogs.pick_elements.PickElementsDialog;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Common import of elements from documents.
 */
public class ImportElementActions {

	/**
	 * The four factories differ only in label, child-list name and chooser; the name is resolved
	 * later through getChildren, and if it yields null, run() logs an error and imports nothing.
	 */
	public static Action createImportCharactersAction(ScriptDocument doc, String iconUrl) {
		I18n i18n = doc.getI18n();
		return new ImportElementsAction(iconUrl,
				i18n.format(Messages.CHARACTER_PANEL_IMPORT_CHARACTERS_ACTION), doc,
				"characters", sCharactersChooser);
	}

	public static Action createImportLocationsAction(ScriptDocument doc, String iconUrl) {
		I18n i18n = doc.getI18n();
		return new ImportElementsAction(iconUrl,
				i18n.format(Messages.LOCATION_PANEL_IMPORT_LOCATIONS_ACTION), doc,
				"locations", sLocationsChooser);
	}

	public static Action createImportStorylinesAction(ScriptDocument doc, String iconUrl) {
		I18n i18n = doc.getI18n();
		return new ImportElementsAction(iconUrl,
				i18n.format(Messages.PLOTS_PANEL_IMPORT_STORYLINES_ACTION), doc,
				"storylines", sStorylinesChooser);
	}

	public static Action createImportIdeasAction(ScriptDocument doc, String iconUrl) {
		I18n i18n = doc.getI18n();
		return new ImportElementsAction(iconUrl,
				i18n.format(Messages.IDEAS_PANEL_IMPORT_IDEAS_ACTION), doc,
				"ideas", sIdeasChooser);
	}

	/* action implementation */

	private static interface ElementsToImportChooser {
		/**
		 * Returns null when the user cancels; an empty list is a valid answer that run() reports
		 * to the user.
		 */
		public ScriptElementList getElementsToImport(final Shell shell, final ScriptDocument doc);
	}

	/**
	 * Holds everything run() needs, fixed at construction; one instance serves every invocation,
	 * so run() keeps no state between calls.
	 */
	private static class ImportElementsAction extends Action {
		private final ScriptDocument fDocument;
		/**
		 * Name looked up on fDocument at import time to find the list that receives the elements.
		 */
		private final String fChildren;
		private final String fUndoLabel;
		private final ElementsToImportChooser fElementChooser;
		private final boolean fAllowImportFormats;

		public ImportElementsAction(final String text, final String undoLabel,
												ScriptDocument doc, final String children,
												final ElementsToImportChooser elementsToImportChooser) {
			// Delegates with allowImportFormats set to true, which run() forwards unchanged to the
			// open-file dialog.
			this(text, undoLabel, doc, children, elementsToImportChooser, true);
		}

		public ImportElementsAction(final String text, final String undoLabel,
									final ScriptDocument doc, final String children,
									final ElementsToImportChooser elementsToImportChooser,
									final boolean allowImportFormats) {
			// AS_PUSH_BUTTON makes the action a plain command with no checked state.
			super(text, AS_PUSH_BUTTON);
			fDocument = doc;
			fUndoLabel = undoLabel;
			fChildren = children;
			fElementChooser = elementsToImportChooser;
			fAllowImportFormats = allowImportFormats;
		}

		/**
		 * Each early return before the compound edit leaves fDocument untouched.
		 */
		@Override
		public void run() {
			/* step 1: select the document from the file chooser */
			String path = ObriVik.runOpenFileDialog(fAllowImportFormats);
			if (path == null) {
				Logger.getLogger(getClass()).debug("No path specified.");
				return;
			}
			// A null result means nothing was loaded, so the action ends with only a debug log.
			ObriVik.OpenedDocumentInfo info = ObriVik.openOrImportDocument(path, null);
			if (info == null) {
				Logger.getLogger(getClass()).debug("No document loaded.");
				return;
			}

			/* everything else requires to have an (opened) shell */
			final Shell shell = ObriVik.getWindowForDocument(fDocument).getActiveShell();
			// The shell is the parent for every following message box and pick dialog, so the
			// action stops when there is none.
			if (shell == null || shell.isDisposed()) {
				Logger.getLogger(getClass()).debug("No active shell.");
				return;
			}
			I18n i18n = fDocument.getI18n();

			/* disallow to load documents that aren't compatible */
			if (!(info.document instanceof ScriptDocument)) {
				// An informational box whose only button is Cancel, used purely to tell the user
				// why nothing happens.
				MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION|SWT.CANCEL);
				mb.setText(i18n.format(Messages.IMPORT_DOCUMENT_WRONG_TYPE_TITLE));
				mb.setMessage(i18n.format(Messages.IMPORT_DOCUMENT_WRONG_TYPE_MESSAGE));
				mb.open();
				return;
			}
			ScriptDocument docToImport = (ScriptDocument) info.document;

			/* let the user select which elements to import */
			ScriptElementList elementsToImport = fElementChooser.getElementsToImport(shell, docToImport);
			// Null is the chooser's signal for cancel, so no edit is opened.
			if (elementsToImport == null) {
				return; // canceled
			}

			/* step 2: import! */
			try {
				// The edit is started before the checks below; the finally block closes it on
				// every exit, including the early returns and exceptions, so start and end calls
				// always stay paired.
				fDocument.startCompoundEdit();
				final ScriptElementList children = fDocument.getChildren(fChildren);
				if (children == null || elementsToImport == null) {
					Logger.getLogger(getClass()).error("Unable to resolve ScriptElementList for '" + fChildren + "'.");
					return;
				}

				// An empty but confirmed selection gets a message instead of a no-op import; the
				// finally block still closes the edit.
				if (elementsToImport.size() == 0) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION|SWT.CANCEL);
					mb.setText(i18n.format(Messages.IMPORT_DOCUMENT_NO_ELEMENTS_TITLE));
					mb.setMessage(i18n.format(Messages.IMPORT_DOCUMENT_NO_ELEMENTS_MESSAGE));
					mb.open();
					return;
				}

				// The manager is bound to the target document, while the source document and its
				// selected elements are passed per call.
				ImportElementsManager importElementsManager = new ImportElementsManager(fDocument);
				importElementsManager.importElements(docToImport, elementsToImport, null,
						children, 3);
				// Logs the size of the selection handed to the manager.
				Logger.getLogger(getClass()).debug("Number of elements imported/merged: " + elementsToImport.size());
			} finally {
				fDocument.endCompoundEdit(fUndoLabel);
			}
		}
	}

	/**
	 * Characters use their own dialog that receives the whole source document, while the other
	 * choosers pass a pre-sorted element list.
	 */
	private static final ElementsToImportChooser sCharactersChooser = new ElementsToImportChooser() {
		public ScriptElementList getElementsToImport(Shell shell, ScriptDocument doc) {
			I18n i18n = doc.getI18n();
			PickCharactersDialog dlg = new PickCharactersDialog(shell, i18n,
					i18n.format(Messages.CHARACTER_PANEL_IMPORT_CHARACTERS_SELECT),
					i18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_INFO), "" /* message */, doc);
			// Only an OK result yields a selection; any other dialog result returns null, which
			// run() treats as cancel.
			if (dlg.open() == Window.OK) {
				return dlg.getSelectedElements();
			}
			return null;
		}
	};

	private static final ElementsToImportChooser sLocationsChooser = new ElementsToImportChooser() {
		public ScriptElementList getElementsToImport(Shell shell, ScriptDocument doc) {
			I18n i18n = doc.getI18n();
			// The extender is built on the source document, not on the import target.
			LocationSelectionWidgetsExtender ext = new LocationSelectionWidgetsExtender(doc);
			PickElementsDialog dlg = new PickElementsDialog(shell, i18n,
					i18n.format(Messages.LOCATION_PANEL_IMPORT_LOCATIONS_SELECT),
					i18n.format(Messages.MAIN_WINDOW_REPORT_LOCATION_INFO),
					"" /* message */, doc.getSortedLocations(), ext);
			if (dlg.open() == Window.OK) {
				return dlg.getSelectedElements();
			}
			return null;
		}
	};

	private static final ElementsToImportChooser sStorylinesChooser = new ElementsToImportChooser() {
		public ScriptElementList getElementsToImport(Shell shell, ScriptDocument doc) {
			I18n i18n = doc.getI18n();
			// No extender is passed here, unlike for locations.
			PickElementsDialog dlg = new PickElementsDialog(shell, i18n,
					i18n.format(Messages.PLOTS_PANEL_IMPORT_STORYLINES_SELECT),
					i18n.format(Messages.MAIN_WINDOW_REPORT_STORYLINE_INFO),
					"" /* message */, doc.getSortedStorylines(), null /* ext */);
			if (dlg.open() == Window.OK) {
				return dlg.getSelectedElements();
			}
			return null;
		}
	};

	private static final ElementsToImportChooser sIdeasChooser = new ElementsToImportChooser() {
		public ScriptElementList getElementsToImport(Shell shell, ScriptDocument doc) {
			I18n i18n = doc.getI18n();
			PickElementsDialog dlg = new PickElementsDialog(shell, i18n,
					i18n.format(Messages.IDEAS_PANEL_IMPORT_IDEAS_SELECT),
					i18n.format(Messages.MAIN_WINDOW_REPORT_IDEA_INFO),
					"" /* message */, doc.getSortedIdeas(), null /* ext */);
			if (dlg.open() == Window.OK) {
				return dlg.getSelectedElements();
			}
			return null;
		}
	};
}
