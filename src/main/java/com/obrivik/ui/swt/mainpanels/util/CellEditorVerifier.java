package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.model.property.Property;

/**
 * An action that is associated with a tree- or table-widget can create
 * cell editors with this verifier in order for the cell editor to verify
 * cell value changes with the user. 
 */
public interface CellEditorVerifier {

	/**
	 * Asks whether the given value may be applied to the property.
	 * @return true if setting this value is okay
	 */
	boolean confirmApplyCellEditorValue(Property p, Object currentValue);
	
}
