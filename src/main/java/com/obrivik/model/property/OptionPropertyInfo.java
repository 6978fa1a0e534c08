package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines a "property info" that has an integer value that can have any of a range of user-defined values (e.g. line cap values "butt", "round" or "square")
 */
public class OptionPropertyInfo extends PropertyInfo {
	
	/**
	 * The display modes are 0 to 3. fDisplayMode is stored as given and not checked against them.
	 */
	public static final int kDisplayAsRadioButtons = 0;		// all options are shown as radio buttons
	public static final int kDisplayAsIconButtons = 1;		// all options are shown as icon buttons
	public static final int kDisplayAsMenuPopup = 2;		// shown as menu popup. The options are usually text lables (with i18n)
	public static final int kDisplayAsDrawablePopup = 3;	// shown as custom drawn popup. The options are non-text objects like line width or line cap values
	
	/**
	 * Internal class for storing an option's data
	 */
	private class Option {
		/**
		 * The localized getters pass this to i18n.format.
		 */
		private String name;				// name of the option (e.g. "Option 1" or "Right side toward inner")
		private String iconName;			// the option name's icon file  (e.g. "orientation_right.png")
		/**
		 * Values need not be unique or follow the adding order. Lookups by value take the first
		 * match.
		 */
		private int value;					// the value when the option is selected (e.g. 1 or 5)
		private boolean isVisible;			// is the option visible to the user?
	}
	
	/** all defined options */
	private final List<Option> fOptions = new ArrayList<Option>();

	/** The value that is set when the property is created */
	private final int fDefaultValue;
	// One of the kDisplayAs.. options above; determines how the option should be shown	 
	private final int fDisplayMode;
	/** is it allowed to unset the option so it has no value at all? */
	private boolean fAllowsUnsettingOption;
	
	/**
	 * Constructor
	 * 
	 * @param id				The id of the property
	 * @param name				The name of the property
	 * @param description		The description of the property
	 * @param defaultValue		The default value that is set when the object is created
	 * @param displayMode		one of kDisplayAs... how the property shall be shown to the user (as radio button, icon button, menu, pulldown, ...)
	 */
	public OptionPropertyInfo(int id, String name, String description, int defaultValue, int displayMode) {
		this(id, name, description, defaultValue, displayMode, false);
	}

	/**
	 * Constructor
	 * 
	 * @param id						The id of the property
	 * @param name						The name of the property
	 * @param description				The description of the property
	 * @param defaultValue				The default value that is set when the object is created
	 * @param displayMode				one of kDisplayAs... how the property shall be shown to the user (as radio button, icon button, menu, pulldown, ...)
	 * @param allowUnsettingOption		true if the option can be set to "not set" (i.e. there exists an option "don't set the property")
	 */
	public OptionPropertyInfo(int id, String name, String description, int defaultValue, int displayMode, boolean allowUnsettingOption) {
		super(id, name, description);
		fDefaultValue = defaultValue;
		fDisplayMode = displayMode;
		// Can change later through setAllowsUnsettingOption. The change affects every property
		// sharing this info.
		fAllowsUnsettingOption = allowUnsettingOption;
	}
	
	/**
	 * Returns the default value for new option property objects 
	 * @return
	 */
	public final int getDefaultValue() {
		assert(fDefaultValue < countOptions() || getOptionIndex(fDefaultValue) >= 0);
		return fDefaultValue;
	}

	public final boolean allowsUnsettingOption() {
		return fAllowsUnsettingOption;
	}
	
	/**
	 * Sets if the property can be unset (i.e. have set no value at all)
	 * 
	 * @param allows	true to allow this, false to not allow it.<br>
	 * 					Default: false
	 */
	public final void setAllowsUnsettingOption(boolean allows) {
		fAllowsUnsettingOption = allows;
	}
	
	/**
	 * Add a new option.
	 * 
	 * @param optionName				The name of the option ("Snap to grid" or "Align left" or...)
	 * @param optionValue				The integer value that is used internally for the option
	 */
	public final void addOption(String optionName, int optionValue) {
		// Without an icon, iconName is "" and the option is visible.
		addOption(optionName, "", optionValue);
	}

	public final void addOption(String optionName, int optionValue, boolean isVisible) {
		// iconName is "" here.
		addOption(optionName, "", optionValue, isVisible);
	}

	/**
	 * Add a new option.
	 * 
	 * @param optionName				The name of the option ("Snap to grid" or "Align left" or...)
	 * @param iconName					The name of the icon file ("snap_to_grid.png" or "align_left.png" or...)
	 * @param optionValue				The integer value that is used internally for the option
	 */
	public final void addOption(String optionName, String iconName, int optionValue) {
		addOption(optionName, iconName, optionValue, true);
	}

	public final void addOption(String optionName, String iconName, int optionValue, boolean isVisible) {
		Option option = new Option();
		option.name = optionName;
		option.iconName = iconName;
		option.value = optionValue;
		option.isVisible = isVisible;
		// Options keep the order in which they were added, and that order gives the indexes used
		// by the index-based getters. Duplicate values are not rejected.
		fOptions.add(option);
	}
		
	/**
	 * Get the number of options that have been added to the OptionPropertyInfo
	 * @return
	 */
	public final int countOptions() {
		return fOptions.size();
	}
	
	/**
	 * Returns the name of the option with the given index
	 * @param i					index between 0 and countOptions()-1
	 * @return
	 */
	public final String getLocalizedOptionName(I18n i18n, int i) {
		// An out-of-range index gives "" instead of an exception.
		if (i >= 0 && i < fOptions.size()) {
			Option option = fOptions.get(i);
			return i18n.format(option.name);
		}
		return "";
	}

	public final String getOptionName(int i) {
		if (i >= 0 && i < fOptions.size()) {
			Option option = fOptions.get(i);
			return option.name;
		}
		return "";
	}	
		
	/**
	 * Returns the name of the option that has the given value
	 * @param value
	 * @return
	 */
	public final String getLocalizedOptionNameForValue(I18n i18n, int value) {
		// Scans in adding order and returns the first match, or "" if no option has the value.
		for (Option option : fOptions) {
			if (option.value == value)
				return i18n.format(option.name);
		}
		return "";
	}

	/**
	 * Returns the name of the option that has the given value
	 * @param value
	 * @return
	 */
	public final String getOptionNameForValue(int value) {
		for (Option option : fOptions) {
			if (option.value == value)
				return option.name;
		}
		return "";
	}	
	
	/**
	 * Returns the icon name of the option with the given index
	 * @param i					index between 0 and countOptions()-1
	 * @return
	 */
	public final String getOptionIconName(int i) {
		if (i >= 0 && i < fOptions.size()) {
			Option option = fOptions.get(i);
			return option.iconName;
		}
		return "";
	}
	
	/**
	 * Returns the internal value of the i-th option in the list of options<br>
	 * Note that this is not necessarily the i-th value itself!
	 * 
	 * @param i							An index in the range 0 to countOptions()-1
	 * @return
	 * @see							getOptionIndex()
	 */
	public final int getOptionValue(int i) {
		if (i >= 0 && i < fOptions.size()) {
			Option option = fOptions.get(i);
			return option.value;
		}
		// An out-of-range index falls back to the default value. For example, with options added
		// as value 5 and then value 1, getOptionValue(0) is 5 and getOptionValue(7) is
		// fDefaultValue.
		return fDefaultValue;
	}

	/**
	 * Given an option value this returns the index of the option (starting from 0)
	 * 
	 * @param optionValue				the internal option value
	 * @return							the option index (starting from 0) or -1 if no option has this value 
	 */
	public final int getOptionIndex(int optionValue) {
		// With options added as value 5 and then value 1, getOptionIndex(1) is 1 and
		// getOptionIndex(3) is -1.
		for (int i=0; i<fOptions.size(); i++)
			if (fOptions.get(i).value == optionValue)
				return i;
		
		// not found
		return -1;
	}
	
	/**
	 * Returns the visibility of an option
	 * 
	 * @param i							An index in the range 0 to countOptions()-1
	 * @return							true if the option is visible, false otherwise
	 */
	public final boolean getOptionIsVisible(int i) {
		if (i >= 0 && i < fOptions.size()) {
			Option option = fOptions.get(i);
			return option.isVisible;
		}
		// An out-of-range index counts as not visible.
		return false;
		
	}	
	
	public final int getDisplayMode() {
		return fDisplayMode;
	}
}
