/*
 * Adds final min and max bounds to float property metadata, and FloatRangeProperty clamps assigned
 * values into them.
 */
package com.obrivik.model.property;

public class FloatRangePropertyInfo extends FloatPropertyInfo {
	/**
	 * This is an inclusive lower bound, so lower values are raised to equal it.
	 */
	private final float fMin;
	private final float fMax;

	public FloatRangePropertyInfo(int id, String localizedName, String localizerKey, float defaultValue, float min,
			float max) {
		super(id, localizedName, localizerKey, defaultValue);

		fMin = min;
		fMax = max;
	}

	public final float getMin() {
		return fMin;
	}

	public final float getMax() {
		return fMax;
	}
}
