package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;

import org.eclipse.swt.widgets.Shell;

/*
 * Dialog offering a list of all characters and a preformated selection of some
 * characters. Some frequently used subsets are offered for selection.
 */
public class PickCharactersDialog extends PickElementsDialog {
	/**
	 * @param parent
	 *            the parent shell
	 * @param i18n
	 *            a translation provider
	 * @param title
	 *            the title
	 * @param description
	 *            a description of the dialog
	 * @param okLabel
	 *            the label for the "OK" button
	 * @param document
	 *            the script document to pick characters from.
	 */
	public PickCharactersDialog(Shell parent, I18n i18n, String title, String description, String okLabel,
			ScriptDocument document) {
		// The table lists the document's sorted characters. The extender, built from the same
		// document, offers quick selections among them.
		super(parent, i18n, title, description, okLabel, document.getSortedCharacters(),
				new CharacterSelectionWidgetsExtender(document));
	}
}
