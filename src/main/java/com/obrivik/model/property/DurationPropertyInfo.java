/*
 * Adds an int default duration to property metadata, set at construction and readable through a
 * final getter.
 */
package com.obrivik.model.property;

public class DurationPropertyInfo extends PropertyInfo {
	private int fDefaultValue;

	public DurationPropertyInfo(int id, String localizedName, String localizerKey, int defaults) {
		super(id, localizedName, localizerKey);

		fDefaultValue = defaults;
	}

	public final int getDefaultValue() {
		return fDefaultValue;
	}
}
