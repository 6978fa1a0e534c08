/*
 * Clears the character list property of each outline row the base action visits and, where it
 * differs, of the element the row's properties come from, as part of the base class's single
 * compound edit.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFilter;

/**
 * Resets the character assignments (18) of the outline's elements.
 */
class ResetCharactersAction extends ResetPropertiesAction {

	public ResetCharactersAction(String text, String editName, String id, OutlinePanel panel, ScriptElementFilter filter) {
		super(text, editName, id, panel, filter);
	}

	public ResetCharactersAction(String text, String id, OutlinePanel panel, ScriptElementFilter filter) {
		super(text, id, panel, filter);
	}

	@Override
	protected void resetProperties(ScriptElement element) {
		for (ScriptElement propertyElement : rowAndPropertyElement(element)) {
			clearProperties(propertyElement, PropertyIDs.CHARACTER_LIST);
		}
	}
}
