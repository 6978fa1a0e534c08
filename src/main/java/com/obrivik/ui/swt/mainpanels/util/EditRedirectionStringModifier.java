package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.EditManager;
import com.obrivik.model.ScriptDocument;

/**
 * This extension of the {@link StringModifier} integrates edit
 * redirection in order to combine the transactional operation
 * exposed from the string modifier with the ability to redirect
 * all group-undoable edits from the editor.
 * <p>
 * Modifier transactions can not be nested; instead that
 * results in an exception.
 */
public abstract class EditRedirectionStringModifier extends StringModifier {

	// Edit manager & support
	private final EditManager fEditManager;
	private EditRedirection fEditRedirection;
	
	
	/** Creates a new instance of this class for the given document. */
	public EditRedirectionStringModifier(ScriptDocument document) {
		super(document.getI18n());
		
		fEditManager = document.getEditManager();
	}
	
	@Override
	public void startModification(boolean enableForGUI) {
		// This check runs after super.startModification(), so a second call reaches the superclass
		// before throwing.
		super.startModification(enableForGUI);

		if (fEditRedirection != null) throw new RuntimeException("startModification() called twice!");

		fEditRedirection = new EditRedirection();
		// While installed, the edit manager's undo and redo are served from this modifier's edit
		// history.
		fEditManager.setEditRedirection(fEditRedirection);
	}
	
	@Override
	public void stopModification() {
		// The null check lets stopModification() run without a prior start, and more than once.
		if (fEditRedirection != null) {
			// The redirection is removed before the superclass ends the modification.
			fEditManager.unsetEditRedirection();
			fEditRedirection = null;
		}
		
		super.stopModification();
	}
	
	@Override
	protected void notifyEditStateChanged() {
		// In order to update the edit state, notify the edit manager.
		fEditManager.fireEditStateEvent();
	}
	
	/**
	 * This class implements the {@link EditManager.EditRedirection} interface in a way that
	 * it can be exposed from the {@link EditManager} to redirect undoable edits
	 * to the string modifier's edit history.
	 */
	private class EditRedirection implements EditManager.EditRedirection {

		/**
		 * Applies the pending modification.
		 */
		public void uninstall() {
			// finish the modification...
			applyModification();
		}
		
		public void undo() {
			// Redirect to the string modifier's edit history.
			fEditHistory.undo();
		}

		public void redo() {
			// Redirect to the string modifier's edit history.
			fEditHistory.redo();
		}
		
		public boolean canUndo() {
			return fEditHistory.canUndo();
		}

		public boolean canRedo() {
			return fEditHistory.canRedo();
		}

		public String getUndoPresentationName() {
			return fEditHistory.getUndoPresentationName();
		}

		public String getRedoPresentationName() {
			// Get the presentation name from the string modifier.
			return fEditHistory.getRedoPresentationName();
		}
	}
	
}
