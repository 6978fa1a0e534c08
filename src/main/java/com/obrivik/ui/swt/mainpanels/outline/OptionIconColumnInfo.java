/*
 * Shows an option property as an icon column by turning the element's current option value into
 * that option's icon name, which IconColumnInfo then loads, caches and paints.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;

class OptionIconColumnInfo extends IconColumnInfo {

	protected final OptionPropertyInfo fPropertyInfo;

	public OptionIconColumnInfo(int index, OptionPropertyInfo info, ElementTypeColumnInfo master) {
		super(index, master);
		fPropertyInfo = info;
	}

	@Override
	protected int getPropertyID() {
		return fPropertyInfo.getID();
	}

	@Override
	protected String getIconNameForPropertyValue(Property property) {
		OptionProperty optionProperty = (OptionProperty)property;
		// The stored value is first mapped to its index among the defined options, and that index
		// selects the icon name.
		int optionIndex = fPropertyInfo.getOptionIndex(optionProperty.getValue());
		return fPropertyInfo.getOptionIconName(optionIndex);
	}
}
