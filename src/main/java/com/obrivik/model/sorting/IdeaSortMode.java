/*
 * Lists the sort modes for ideas, with localized labels, and restores a stored mode by ordinal, so
 * the order of the constants is part of what gets stored.
 */
package com.obrivik.model.sorting;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.ui.swt.Messages;

public enum IdeaSortMode implements SortMode  {
	ALPHABETICALLY,
	BY_CREATION_TIME_NEWEST_FIRST,
	BY_MODIFICATION_TIME, 
	MANUALLY,
	BY_CREATION_TIME_OLDEST_FIRST;
	
	// List the relevant global Sort Modes
	public static IdeaSortMode[] getGlobalModes() {
		return new IdeaSortMode[] {ALPHABETICALLY, BY_CREATION_TIME_NEWEST_FIRST, BY_CREATION_TIME_OLDEST_FIRST, BY_MODIFICATION_TIME};
	}

	/**
	 * The default branch is reached only by a constant that lacks a case.
	 */
	public String getLabel(I18n i18n) {
		switch(this) {
		case ALPHABETICALLY: return i18n.format(Messages.CHARACTER_PANEL_SORT_ALPHABETICALLY); 
		case BY_CREATION_TIME_NEWEST_FIRST: return i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME);
		case BY_MODIFICATION_TIME: return i18n.format(Messages.IDEAS_PANEL_SORT_BY_MODIFICATION_TIME);
		case MANUALLY: return i18n.format(Messages.CHARACTER_PANEL_SORT_MANUALLY);
		case BY_CREATION_TIME_OLDEST_FIRST: return i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME_OLDEST_FIRST);
		default:
			throw new RuntimeException("Unknown SortMode");
		}
	}
	
	/**
	 * A null property or an out-of-range value falls back to ALPHABETICALLY. Example: 4 gives
	 * BY_CREATION_TIME_OLDEST_FIRST, while 5 or -1 give ALPHABETICALLY.
	 */
	public static IdeaSortMode getModeForProperty(IntegerProperty property) {
		IdeaSortMode defaultMode = IdeaSortMode.ALPHABETICALLY;
		if (property == null) {
			return defaultMode;
		}
		IdeaSortMode[] modes = IdeaSortMode.values();
		int i = property.getValue();
		if (i < 0 || i >= modes.length) {
			return defaultMode;
		}
		return modes[i];
	}
}
