/*
 * Clears the two overview colour properties of each row element the base action visits, inside its
 * one compound edit. Unlike the other reset actions here, only the row element itself is cleared,
 * not a separate element whose properties the row shows.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFilter;

/**
 * Resets the highlight colours (foreground 384, background 385) of the outline's elements.
 */
class ResetColorsAction extends ResetPropertiesAction {

	public ResetColorsAction(String text, String editName, String id, OutlinePanel panel, ScriptElementFilter filter) {
		super(text, editName, id, panel, filter);
	}

	public ResetColorsAction(String text, String id, OutlinePanel panel, ScriptElementFilter filter) {
		super(text, id, panel, filter);
	}

	@Override
	protected void resetProperties(ScriptElement element) {
		clearProperties(element, PropertyIDs.OVERVIEW_FG_COLOR, PropertyIDs.OVERVIEW_BG_COLOR);
	}
}
