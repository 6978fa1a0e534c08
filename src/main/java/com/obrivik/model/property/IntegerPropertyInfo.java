package com.obrivik.model.property;

/**
 * This class defines an integer property.
 */
public class IntegerPropertyInfo extends PropertyInfo {
	private int fDefaultValue;							// default value of created values
	private final int fMinValue;						// minimum allowed value (if values less than this are set, the value is clamped to the min value
	private final int fMaxValue;						// maximum allowed value (if values greater than this are set, the value is clamped to the max value
	
	/**
	 * Constructor
	 * 
	 * @param id			property ID from the "Property" enum
	 * @param name			a name, e.g. "color.foo"
	 * @param description	a description, e.g. "MyObject:FooColor"
	 * @param defaultValue	The initial value
	 */
	public IntegerPropertyInfo(int id, String name, String description, int defaultValue) {
		// The range is min(default, 0) up to Integer.MAX_VALUE. Default 5 gives 0..MAX_VALUE,
		// default -3 gives -3..MAX_VALUE, so the default always lies inside.
		this(id, name, description, defaultValue, Math.min(defaultValue, 0), Integer.MAX_VALUE);
	}
	
	/**
	 * Constructor
	 * 
	 * @param id			property ID from the "Property" enum
	 * @param name			a name, e.g. "color.foo"
	 * @param description	a description, e.g. "MyObject:FooColor"
	 * @param defaultValue	The initial value
	 * @param minValue		The allowed minimum value
	 * @param maxValue		The allowed maximum value
	 */
	public IntegerPropertyInfo(int id, String name, String description, int defaultValue, int minValue, int maxValue) {
		super(id, name, description);
		// Equal bounds are allowed. The default is not checked against the bounds.
		if (minValue > maxValue)
			throw new IllegalArgumentException();
		fDefaultValue = defaultValue;
		fMinValue = minValue;
		fMaxValue = maxValue;
	}

	/**
	 * Returns the default value for new integer property objects 
	 * @return
	 */
	public final int getDefaultValue() {
		return fDefaultValue;
	}
	
	/**
	 * Returns the defined minimum value for the integer property.<br>
	 * If setValue() is called to set a value less than this value, the value is clamped to this min value.
	 */
	public final int getMinValue() {
		return fMinValue;
	}
	
	/**
	 * Returns the defined maximum value for the integer property.<br>
	 * If setValue() is called to set a value greater than this value, the value is clamped to this max value.
	 */
	public final int getMaxValue() {
		return fMaxValue;
	}
}
