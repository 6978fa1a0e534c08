/*
 * Extends property metadata with a default color that is set once at construction and read through
 * a final getter.
 */
package com.obrivik.model.property;

import com.obrivik.textengine.Color;

public class ColorPropertyInfo extends PropertyInfo {
	/**
	 * Stored exactly as passed, so it may be null.
	 */
	private Color fDefaultValue;

	public ColorPropertyInfo(int id, String localizedName, String localizerKey, Color defaultValue) {
		super(id, localizedName, localizerKey);

		fDefaultValue = defaultValue;
	}

	public final Color getDefaultValue() {
		return fDefaultValue;
	}
}
