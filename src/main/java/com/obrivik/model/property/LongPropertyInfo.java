package com.obrivik.model.property;

/**
 * This class defines a long property.
 */
public class LongPropertyInfo extends PropertyInfo {
	/**
	 * There are no min or max bounds here. The field is set only in the constructor.
	 */
	private long fDefaultValue;							// default value of created values
		
	/**
	 * Constructor
	 * 
	 * @param id			property ID from the "Property" enum
	 * @param name			a name, e.g. "color.foo"
	 * @param description	a description, e.g. "MyObject:FooColor"
	 * @param defaultValue	The initial value
	 */
	public LongPropertyInfo(int id, String name, String description, long defaultValue) {
		super(id, name, description);
		fDefaultValue = defaultValue;
	}

	/**
	 * Returns the default value for new long property objects 
	 * @return
	 */
	public final long getDefaultValue() {
		return fDefaultValue;
	}	
}
