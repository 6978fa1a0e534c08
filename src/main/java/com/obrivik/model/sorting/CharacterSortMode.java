/*
 * Lists the sort modes for characters, with a localized label for each, and the subsets offered
 * for columns and as global choices. getModeForProperty turns a stored integer back into a mode by
 * ordinal, so the order of the constants is part of what gets stored.
 */
package com.obrivik.model.sorting;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.ui.swt.Messages;

public enum CharacterSortMode implements SortMode {
	BY_TOTAL_USAGE,
	BY_ELEMENT_USAGE,
	BY_ELEMENT_FIRST_APPEARANCE,
	BY_ORDER_OF_APPEARANCE,
	BY_MODIFICATION_TIME,
	BY_CREATION_TIME_NEWEST_FIRST,
	BY_TOTAL_DIALOG_LENGTH,
	BY_ELEMENT_DIALOG_LENGTH,
	ALPHABETICALLY,
	MANUALLY,
	BY_CREATION_TIME_OLDEST_FIRST;

	// List the relevant Sort Modes for columns
	public static CharacterSortMode[] getColumnModes() {
		return new CharacterSortMode[]{ALPHABETICALLY, BY_TOTAL_USAGE, BY_ELEMENT_USAGE, BY_ORDER_OF_APPEARANCE, BY_ELEMENT_FIRST_APPEARANCE, BY_TOTAL_DIALOG_LENGTH, BY_ELEMENT_DIALOG_LENGTH, BY_CREATION_TIME_NEWEST_FIRST, BY_CREATION_TIME_OLDEST_FIRST, BY_MODIFICATION_TIME, MANUALLY};
	}

	// List the relevant global Sort Modes
	public static CharacterSortMode[] getGlobalModes() {
		return new CharacterSortMode[] {ALPHABETICALLY, BY_TOTAL_USAGE, BY_ORDER_OF_APPEARANCE, BY_TOTAL_DIALOG_LENGTH, BY_CREATION_TIME_NEWEST_FIRST, BY_CREATION_TIME_OLDEST_FIRST, BY_MODIFICATION_TIME, MANUALLY};
	}

	/**
	 * True for exactly the eight modes getGlobalModes lists. sm must be non-null, because a switch
	 * on null throws NullPointerException.
	 */
	public static boolean isGlobalMode(CharacterSortMode sm) {
		switch(sm) {
		case BY_TOTAL_USAGE:
		case BY_ORDER_OF_APPEARANCE:
		case BY_MODIFICATION_TIME:
		case BY_CREATION_TIME_NEWEST_FIRST:
		case BY_CREATION_TIME_OLDEST_FIRST:
		case BY_TOTAL_DIALOG_LENGTH: case ALPHABETICALLY: case MANUALLY:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Each constant has its own case, so the default branch throws only for a constant added
	 * without a matching case.
	 */
	public String getLabel(I18n i18n) {
		switch (this) {
		case BY_TOTAL_USAGE:
			return i18n.format(Messages.CHARACTER_PANEL_SORT_BY_TOTAL_USAGE);
		case BY_ORDER_OF_APPEARANCE:
			return i18n.format(Messages.CHARACTER_PANEL_SORT_BY_ORDER_OF_APPEARANCE);
		case BY_MODIFICATION_TIME:
			return i18n.format(Messages.IDEAS_PANEL_SORT_BY_MODIFICATION_TIME);
		case BY_CREATION_TIME_NEWEST_FIRST:
			return i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME);
		case BY_CREATION_TIME_OLDEST_FIRST:
			return i18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME_OLDEST_FIRST);
		case BY_TOTAL_DIALOG_LENGTH:
			return i18n.format(Messages.CHARACTER_PANEL_SORT_BY_DIALOG_LENGTH);
		case ALPHABETICALLY:
			return i18n.format(Messages.CHARACTER_PANEL_SORT_ALPHABETICALLY);
		case MANUALLY:
			return i18n.format(Messages.CHARACTER_PANEL_SORT_MANUALLY);
		case BY_ELEMENT_USAGE:
			return i18n.format(Messages.OUTLINE_CHARACTER_SORT_BY_USAGE_ELEMENT);
		case BY_ELEMENT_FIRST_APPEARANCE:
			return i18n.format(Messages.OUTLINE_CHARACTER_SORT_BY_APPEARANCE_ELEMENT);
		case BY_ELEMENT_DIALOG_LENGTH:
			return i18n.format(Messages.OUTLINE_CHARACTER_SORT_BY_DIALOG_ELEMENT);
		default:
				throw new RuntimeException("Unknown SortMode");
		}
	}
	
	/**
	 * A null property or an out-of-range value falls back to ALPHABETICALLY. Example: 4 gives
	 * BY_MODIFICATION_TIME, while -1 or 11 give ALPHABETICALLY. Reordering or inserting constants
	 * would change what saved values mean.
	 */
	public static CharacterSortMode getModeForProperty(IntegerProperty property) {
		CharacterSortMode defaultMode = CharacterSortMode.ALPHABETICALLY;
		if (property == null) {
			return defaultMode;
		}
		CharacterSortMode[] modes = CharacterSortMode.values();
		int i = property.getValue();
		if (i < 0 || i >= modes.length) {
			return defaultMode;
		}
		return modes[i];
	}
}
