/*
 * Clears the six tag properties named in the class comment on each outline row the base action
 * visits and, where it differs, on the element the row's properties are shown from; properties
 * already at their defaults are skipped, so the compound edit holds only real changes.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFilter;

/**
 * Resets the tags: mood 7, life cycle 97, edit state 17, rating 330, emoticon 331 and icon tags 332 of the outline's elements.
 */
class ResetTagsAction extends ResetPropertiesAction {

	public ResetTagsAction(String text, String editName, String id, OutlinePanel panel, ScriptElementFilter filter) {
		super(text, editName, id, panel, filter);
	}

	public ResetTagsAction(String text, String id, OutlinePanel panel, ScriptElementFilter filter) {
		super(text, id, panel, filter);
	}

	@Override
	protected void resetProperties(ScriptElement element) {
		for (ScriptElement propertyElement : rowAndPropertyElement(element)) {
			clearProperties(propertyElement, PropertyIDs.MOOD, PropertyIDs.LIVE_CYCLE, PropertyIDs.EDIT_STATE, PropertyIDs.THUMB_RATING, PropertyIDs.EMOTICON, PropertyIDs.ICON_TAGS);
		}
	}
}
