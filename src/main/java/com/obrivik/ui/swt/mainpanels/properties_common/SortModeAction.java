package com.obrivik.ui.swt.mainpanels.properties_common;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.sorting.SortMode;

import org.eclipse.jface.action.Action;

/**
 * Action that sets a property for a document affected by a panel's sort mode.
 */
public class SortModeAction extends Action {
	private final ScriptDocument fDocument;
	private final int fPropertyID;
	private final SortMode fSortMode;




	/**
	 * Constructor requiring arguments necessary to perform changes that the action
	 * is intended to do.
	 * @param label The action label.
	 * @param document The document where the property resides.
	 * @param propertyID ID of the document property.
	 * @param sortMode Sort mode that the document property will be set to when the action is run.
	 */
	public SortModeAction(String label, ScriptDocument document, int propertyID, SortMode sortMode) {
		// Radio style: the manager keeps only the action for the current mode checked.
		super(label, AS_RADIO_BUTTON);
		fDocument = document;
		fPropertyID = propertyID;
		fSortMode = sortMode;
	}




	/**
	 * Returns the sort mode that the action represents.
	 * @return The sort mode.
	 */
	public final SortMode getSortMode() { return fSortMode; }




	/** {@inheritDoc} */
	@Override
	public void run() {
		// Set a document property.
		IntegerProperty sortModeProperty = (IntegerProperty) fDocument.findProperty(fPropertyID);
		// If the document has no such property, running the action changes nothing.
		if (sortModeProperty != null) {
			// The mode is stored as its ordinal, so reordering SortMode constants changes the
			// meaning of stored values. The change bypasses undo, so the document is marked
			// unsaved directly, and only when the setter returns non-null.
			if (sortModeProperty.setValueNoUndo(this, fSortMode.ordinal()) != null) {
				fDocument.getEditManager().setSaved(false);
			}
		}
	}
}
