package com.obrivik.model;

import com.obrivik.model.property.Property;

/**
 * Helper interface to determine if a {@link Property} has the default value.
 */
public interface PropertyDefaultTester {

	/**
	 * Returns whether the current value is considered a default value.
	 * 
	 * @param prop
	 *            the property to check
	 * @return <code>true</code> if the property has the default value,
	 * <code>false</code> otherwise
	 */
	boolean isPropertyDefaultValue(Property prop);

	/**
	 * Whether properties that are not default values should be printed.
	 * 
	 * @return <code>true</code> if non-default values should be printed
	 *         <code>false</code> otherwise
	 */
	boolean printNonDefaultProperties();
}
