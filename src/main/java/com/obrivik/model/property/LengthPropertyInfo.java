package com.obrivik.model.property;

import com.obrivik.util.Length;

import java.util.EnumSet;

/**
 * This class defines a length property.<br>
 * A length property has a value (in inch or millimeters or ...) and min and max values.
 */
public class LengthPropertyInfo extends PropertyInfo {
	private final Length fDefaultValue;								// the default value when the object is created
	private final Length fMinValue;									// the minimum allowed value
	private final Length fMaxValue;									// the maximum allowed value
	/**
	 * Stored as given, not copied. The static k...Units sets below end up shared by every info
	 * that is passed one of them.
	 */
	private final EnumSet<Length.Unit> fAllowedUnits;				// the units that can be used for the value
	
	/** A set with all available units */
	public static final EnumSet<Length.Unit> kAllUnits = EnumSet.allOf(Length.Unit.class);
	
	/** A set with all units that measure lengths */
	public static final EnumSet<Length.Unit> kLengthUnits = EnumSet.of(Length.Unit.MM, Length.Unit.CM, Length.Unit.INCH);
	
	/** A set with all units that measure lengths and that can be a percent value relative to the font size */
	public static final EnumSet<Length.Unit> kLengthAndPercentUnits =
		EnumSet.of(Length.Unit.MM, Length.Unit.CM, Length.Unit.INCH, Length.Unit.FONT_SIZE_RELATIVE);
	
	/** A set with all units that measure the font size */
	public static final EnumSet<Length.Unit> kFontSizeUnits = EnumSet.of(Length.Unit.POINT);

	/** A set with all units that measure the font size and that can be a percent value relative to the font size */
	public static final EnumSet<Length.Unit> kFontSizeAndPercentUnits =
		EnumSet.of(Length.Unit.POINT, Length.Unit.FONT_SIZE_RELATIVE);
	
	/** A set with all units except pixels */
	public static final EnumSet<Length.Unit> kAllButPixelsUnits =
		EnumSet.of(Length.Unit.POINT, Length.Unit.MM, Length.Unit.CM, Length.Unit.INCH, Length.Unit.FONT_SIZE_RELATIVE);
	
	/** Length values in percents relative to the font size */
	public static final EnumSet<Length.Unit> kPercentUnits = EnumSet.of(Length.Unit.FONT_SIZE_RELATIVE);
	
	/**
	 * Constructor
	 * 
	 * @param id				property ID from the "Property" enum
	 * @param name				a name, e.g. "color.foo"
	 * @param description		a description, e.g. "MyObject:FooColor"
	 * @param defaultValue		the initial value of the property
	 * @param allowedUnits		the units that will be shown to the user and allow him to convert the current value to another unit
	 */
	public LengthPropertyInfo(int id, String name, String description, Length defaultValue, EnumSet<Length.Unit> allowedUnits) {
		// The default range is Length.ZERO up to 100000 in the base unit of the default's unit.
		// defaultValue must not be null, because its unit is read here.
		this(id, name, description, defaultValue, 
			 Length.ZERO, new Length(100000.0f, defaultValue.getUnit().getBaseUnit()),
			 allowedUnits);
	}
	
	/**
	 * Constructor
	 * 
	 * @param id				property ID from the "Property" enum
	 * @param name				a name, e.g. "color.foo"
	 * @param description		a description, e.g. "MyObject:FooColor"
	 * @param defaultValue		the initial value of the property
	 * @param minValue			the min value of the property
	 * @param maxValue			the max value of the property
	 */
	public LengthPropertyInfo(int id, String name, String description, Length defaultValue, Length minValue, Length maxValue) {
		// Allows every unit in Length.Unit.
		this(id, name, description, defaultValue, minValue, maxValue, kAllUnits);
	}
	
	/**
	 * Constructor
	 * 
	 * @param id				property ID from the "Property" enum
	 * @param name				a name, e.g. "color.foo"
	 * @param description		a description, e.g. "MyObject:FooColor"
	 * @param defaultValue		the initial value of the property
	 * @param minValue			the min value of the property
	 * @param maxValue			the max value of the property
	 * @param allowedUnits		the units that will be shown to the user and allow him to convert the current value to another unit
	 */
	public LengthPropertyInfo(int id, String name, String description, Length defaultValue, Length minValue, Length maxValue, EnumSet<Length.Unit> allowedUnits) {
		// No checks are made: min may exceed max, and the default need not lie between them.
		super(id, name, description);
		fDefaultValue = defaultValue;
		fMinValue = minValue;
		fMaxValue = maxValue;
		// Because the set is not copied, modifying a shared k...Units set changes it for every
		// info holding it.
		fAllowedUnits = allowedUnits;
	}

	/**
	 * Returns the default value for new length property objects
	 * 
	 * @return The default length
	 */
	public final Length getDefaultValue() {
		return fDefaultValue;
	}
	
	/**
	 * Returns the defined minimum value for the length property.
	 */
	public final Length getMinValue() {
		return fMinValue;
	}
	
	/**
	 * Returns the defined maximum value for the length property.
	 */
	public final Length getMaxValue() {
		return fMaxValue;
	}

	/**
	 * Returns the set of allowed conversion units for the length value
	 * 
	 * @return	a set with length units
	 */
	public final EnumSet<Length.Unit> getAllowedUnits() {
		// Returns the stored set itself, not a copy.
		return fAllowedUnits;
	}
}
