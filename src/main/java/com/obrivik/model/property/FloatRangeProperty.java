/*
 * A float property that clamps each written value into the min and max bounds of its
 * FloatRangePropertyInfo before storing it.
 */
package com.obrivik.model.property;

public class FloatRangeProperty extends FloatProperty {

	public FloatRangeProperty(FloatRangePropertyInfo info) {
		super(info);
	}

	@Override
	public Property setValueNoUndo(Object source, float value) {
		// An unchanged value returns null without clamping.
		if (getValue() == value) {
			return null;
		}

		FloatRangePropertyInfo info = (FloatRangePropertyInfo) getInfo();
		// With min 0 and max 1, 1.5 becomes 1 and -0.2 becomes 0.
		if (value < info.getMin()) {
			value = info.getMin();
		}
		if (value > info.getMax()) {
			value = info.getMax();
		}
		return super.setValueNoUndo(source, value);
	}
}
