package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.model.Character;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ShellProvider;

import org.eclipse.jface.window.Window;

/**
 * Creates a character, lets the user edit it in a dialog and, on OK, appends it to the document's
 * characters.
 */
public class AddCharacterAction extends IconAction {

	private final ShellProvider fShellProvider;
	private final ScriptDocument fDocument;
	
	public AddCharacterAction(ShellProvider shellProvider, ScriptDocument document) {
		this(document.getI18n().format(Messages.ADD_CHARACTER_ACTION_LABEL), shellProvider, document);
	}
	
	public AddCharacterAction(String label, ShellProvider shellProvider, ScriptDocument document) {
		super(label, "person add");
		fShellProvider = shellProvider;
		fDocument = document;
	}

	@Override
	public void run() {
		// The character is moved into the document's list only after OK, so cancelling leaves the
		// list untouched.
		Character c = ScriptElementFactory.createCharacter(null, fDocument);
		c.setValue(this, PropertyIDs.CREATED_BY_USER, true);
		CharacterPropertiesDialog dialog = new CharacterPropertiesDialog(fShellProvider.getShell(), 
				fDocument.getI18n().format(Messages.ADD_CHARACTER_ACTION_CHARACTER_DIALOG_TITLE), c);
		configureCharacterDialog(dialog);
		if (dialog.open() != Window.OK) {
			return;
		}
		
		try {
			// The move and characterCreated() form one compound edit, which is closed even if
			// either throws.
			fDocument.startCompoundEdit();
			c.moveIntoContainer(this, fDocument.getCharacters(), fDocument.getCharacters().size(), null);
			characterCreated(c);
		} finally {
			fDocument.endCompoundEdit();
		}
	}

	/**
	 * Template method called to configure the character dialog, e.g. by
	 * setting additional properties. This implementation does nothing.
	 * 
	 * @param dialog
	 *            the character properties dialog
	 */
	protected void configureCharacterDialog(CharacterPropertiesDialog dialog) {
	}

	/**
	 * Template method called when a character has been created. This 
	 * implementation does nothing.
	 * 
	 * @param character
	 *            the new character
	 */
	protected void characterCreated(Character character) {
	}
	
}
