package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.IntegerProperty;

import java.util.UUID;

public class Station extends ScriptElement {
		
	/**
	 * Package-private, so only code in this package creates stations.
	 */
	Station(I18n i18n, UUID id) {
		super(i18n, Messages.STATION_TYPE_NAME, ChildrenMode.kOwnsChildren, id);
	}

	Station(I18n i18n, Station original, boolean cloneChildren, CloneFactory factory) {
		super(i18n, Messages.STATION_TYPE_NAME, original, cloneChildren, factory);
	}

	@Override
	public Station clone(I18n i18n, CloneFactory factory) {
		// A clone always copies the children.
		return new Station(i18n, this, true, factory);
	}

	@Override
	public boolean acceptsChild(final ScriptElement newChild, final ScriptElementList sourceList) {
		// Only Proxy children are accepted, whatever list they come from.
		return newChild instanceof Proxy;
	}
	
	public static String getTypeLabel(I18n i18n) {
		return i18n.format(Messages.STATION_TYPE_NAME);
	}
	
	/**
	 * True if the element's stage index marks it as custom, false if it has no stage index or another value.
	 */
	public static boolean isCustom(final ScriptElement scriptElement) {
		// The cast expects an IntegerProperty. A stage index property of any other type throws
		// ClassCastException.
		IntegerProperty property = (IntegerProperty) scriptElement.findProperty(ScriptElementFactory.kStageIndexPropertyInfo.getID());
		if (property == null) {
			return false;
		}
		return isCustomStageIndex(property.getValue());
	}
	
	/**
	 * True if the stage index equals the stage index property's default value, which marks a custom station.
	 */
	public static boolean isCustomStageIndex(final int stageIndex) {
		return stageIndex == ScriptElementFactory.kStageIndexPropertyInfo.getDefaultValue();
	}
}
