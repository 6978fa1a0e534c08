/*
 * Lists the sort modes for locations, with localized labels, and restores a stored mode by
 * ordinal. Because of that ordinal mapping, the order in which the constants are declared is part
 * of what gets stored, and the display order is kept separately.
 */
package com.obrivik.model.sorting;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.ui.swt.Messages;

public enum LocationSortMode implements SortMode  {
	ALPHABETICALLY,
	BY_ORDER_OF_APPEARANCE,
	BY_TOTAL_USAGE,
	BY_MODIFICATION_TIME,
	MANUALLY,
	BY_CREATION_TIME_NEWEST_FIRST,
	BY_CREATION_TIME_OLDEST_FIRST;
	
	// List the relevant global Sort Modes
	public static LocationSortMode[] getGlobalModes() {
		return new LocationSortMode[] {ALPHABETICALLY, BY_TOTAL_USAGE, BY_ORDER_OF_APPEARANCE, BY_CREATION_TIME_NEWEST_FIRST, BY_CREATION_TIME_OLDEST_FIRST, BY_MODIFICATION_TIME, MANUALLY};
	}

	/**
	 * The default branch is reached only by a constant that lacks a case.
	 */
	public String getLabel(I18n i18n) {
		switch(this) {
		case ALPHABETICALLY: return i18n.format(Messages.CHARACTER_PANEL_SORT_ALPHABETICALLY); 
		case BY_ORDER_OF_APPEARANCE: return i18n.format(Messages.LOCATION_PANEL_SORT_BY_ORDER_OF_APPEARANCE); 
		case BY_TOTAL_USAGE: return i18n.format(Messages.CHARACTER_PANEL_SORT_BY_TOTAL_USAGE); 
		case BY_MODIFICATION_TIME: return i18n.format(Messages.IDEAS_PANEL_SORT_BY_MODIFICATION_TIME);
		case MANUALLY: return i18n.format(Messages.CHARACTER_PANEL_SORT_MANUALLY);
		case BY_CREATION_TIME_NEWEST_FIRST: return i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME);
		case BY_CREATION_TIME_OLDEST_FIRST: return i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME_OLDEST_FIRST);
		default:
			throw new RuntimeException("Unknown SortMode");
		}
	}
	
	/**
	 * A null property or an out-of-range value falls back to ALPHABETICALLY. Example: 5 gives
	 * BY_CREATION_TIME_NEWEST_FIRST, while 7 or -1 give ALPHABETICALLY. Inserting or reordering
	 * constants would change what saved values mean.
	 */
	public static LocationSortMode getModeForProperty(IntegerProperty property) {
		LocationSortMode defaultMode = LocationSortMode.ALPHABETICALLY;
		if (property == null) {
			return defaultMode;
		}
		LocationSortMode[] modes = LocationSortMode.values();
		int i = property.getValue();
		if (i < 0 || i >= modes.length) {
			return defaultMode;
		}
		return modes[i];
	}
}
