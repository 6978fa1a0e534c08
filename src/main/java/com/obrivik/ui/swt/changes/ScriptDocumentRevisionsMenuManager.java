package com.obrivik.ui.swt.changes;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;

/**
 * Revisions menu manager for a script document.
 */
public class ScriptDocumentRevisionsMenuManager
		extends RevisionsMenuManager {
	
	private final ScriptDocument fDocument;
	
	/**
	 * Creates a new script document revisions menu manager.
	 * @param document the script document to manage the menu for
	 */
	public ScriptDocumentRevisionsMenuManager(final ScriptDocument document) {
		// The document supplies every collaborator the base menu needs.
		super(
				document.getI18n(),
				document.getRevisionManager(),
				document.getAuthorManager(),
				document.getChangeDisplaySettings());
		
		fDocument = document;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void startCompoundEdit() {
		// The compound-edit calls all go to the document's own compound-edit handling.
		fDocument.startCompoundEdit();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void setTrackChanges(final boolean trackChanges) {
		// Both document change-tracking values are switched on
		fDocument.setValue(this, PropertyIDs.SHOW_CHANGES, true);
		fDocument.setValue(this, PropertyIDs.TRACK_CHANGES, true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void endCompoundEdit(final String label) {
		fDocument.endCompoundEdit(label);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void cancelCompoundEdit() {
		fDocument.cancelCompoundEdit();
	}
}
