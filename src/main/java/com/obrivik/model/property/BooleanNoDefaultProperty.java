/*
 * A boolean property that never reports holding its default value, and whose clones keep that
 * behaviour.
 */
package com.obrivik.model.property;

public class BooleanNoDefaultProperty extends BooleanProperty {
	public BooleanNoDefaultProperty(BooleanPropertyInfo info) {
		super(info);
	}

	private BooleanNoDefaultProperty(BooleanNoDefaultProperty toClone) {
		super(toClone);
	}

	@Override
	public boolean isDefaultValue() {
		// Returns false regardless of the current value.
		return false;
	}

	@Override
	public BooleanNoDefaultProperty clone() {
		return new BooleanNoDefaultProperty(this);
	}
}
