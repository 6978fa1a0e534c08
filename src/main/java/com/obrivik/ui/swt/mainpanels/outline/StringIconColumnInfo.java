/*
 * Icon column that takes the icon name straight from a string property's value; the base
 * IconColumnInfo asks getPropertyID which property to read and getIconNameForPropertyValue which
 * name to show.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.property.Property;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.StringPropertyInfo;

/**
 * Icon column whose icon name is the value of a string property.
 */
class StringIconColumnInfo extends IconColumnInfo {

	protected final StringPropertyInfo fPropertyInfo;

	public StringIconColumnInfo(int index, StringPropertyInfo info, ElementTypeColumnInfo master) {
		super(index, master);
		fPropertyInfo = info;
	}

	@Override
	protected int getPropertyID() {
		return fPropertyInfo.getID();
	}

	@Override
	protected String getIconNameForPropertyValue(Property property) {
		return ((StringProperty)property).getValue();
	}
}
