package com.obrivik.util;

import java.util.EnumSet;

/**
 * Length with a length unit. The value is stored internally quantized to
 * <code>1 / PRECISION</code> of the base unit of the unit's group.
 */
public class Length implements Comparable<Length> {

	/**
	 * Units of measure used for a Length. The units of measure are organized into groups,
	 * in each of which each unit can be converted to the group's <em>base unit</em> by a
	 * fixed multiplication factor. Two units are <em>compatible</em> if they share the
	 * same base unit.
	 */
	public enum Unit {
		/*
		 * Base unit in its group.
		 */
		PIXEL (null, 1, "px"),
		/**
		 * FONT_SIZE_RELATIVE is its own base unit, so it is incompatible with PIXEL and MM, and
		 * conversions between them throw.
		 */
		FONT_SIZE_RELATIVE (null, 1, "%fh"),

		/*
		 * Physical units, based on millimeters. 1pt is 1/72 inch.
		 */
		MM (null, 1, "mm"),
		CM (MM, 10f, "cm"),
		POINT (MM, 0.35277778f, "pt"),
		/**
		 * 127 / 5 is 25.4 mm per inch; POINT is that divided by 72, about 0.35277778 mm.
		 */
		INCH (MM, 127f / 5f, "in");

		private final Unit fBaseUnit;
		private final float fConversionFactor;
		private final String fSymbol;

		private Unit (Unit baseUnit, float conversionFactor, String symbol) {
			// A unit without a given base unit is its own base unit.
			fBaseUnit = (baseUnit != null) ? baseUnit : this;
			fConversionFactor = conversionFactor;
			fSymbol = symbol;
		}

		public boolean isCompatibleWith (Unit other) {
			// Compatibility is identity of the base unit enum constants, so every unit is
			// compatible with itself.
			return (fBaseUnit == other.fBaseUnit);
		}

		public void checkIsCompatible (Unit other) {
			if (!isCompatibleWith(other)) {
				throw new IllegalArgumentException("Incompatible units: " + this + " vs. " + other);
			}
		}
		

		/**
		 * Returns the base unit of this unit's group.
		 * 
		 * @return The base unit internally used.
		 */
		public Unit getBaseUnit () {
			return fBaseUnit;
		}

		/**
		 * Returns the conversion factor from this unit to the base unit of this
		 * unit's group.
		 * 
		 * @return The conversion factor to the base unit.
		 */
		public float getBaseUnitConversionFactor () {
			return fConversionFactor;
		}

		public float getConversionFactor (Unit other) throws IllegalArgumentException {
			checkIsCompatible(other);
			if (this == other) {
				return 1.0f;
			} else {
				// Both factors are relative to the same base unit, so their ratio converts
				// directly, e.g. CM to MM gives 10 / 1 = 10 and INCH to POINT gives about 72.
				return fConversionFactor / other.fConversionFactor;
			}
		}

		public String getSymbol () {
			return fSymbol;
		}
	}

	/**
	 * A zero-length Length. (The unit of measure of this length is
	 * unimportant.)
	 */
	public static final Length ZERO = new Length();

	/**
	 * A length of 100%, meaning relative to font-size height.
	 */
	public static final Length HUNDRED_PERCENT = new Length("100%fh");

	/**
	 * The number of steps a base unit is divided into when quantizing
	 * (73728 is a small multiple of both 72 and 96).
	 */
	public static final int PRECISION = 72 * 1024;
	
	/** The number of the length units of measure. */
	private float fValue;

	/**
	 * The value converted to the base unit and quantized to a multiple of
	 * <code>1 / PRECISION</code> of it.
	 */
	private float fQuantizedValue;

	/**
	 * The unit of measure used for {@link #fValue}. If {@link #fValue} is zero,
	 * this is always {@link Unit#MM}.
	 */
	private Unit fUnit;

	/**
	 * Constructs a length whose value is initially zero and whose unit of
	 * measure is millimeters.
	 * 
	 * @see Unit
	 */
	public Length () {
		init(0, Unit.MM, false);
	}

	/**
	 * Constructs a length with a value and a unit of measure.
	 * 
	 * @param value The value of the new length, in the unit of measure
	 * @param unit The unit of measure used
	 * @throws NullPointerException if <code>unit</code> is <code>null</code>
	 */
	public Length (float value, Unit unit) {
		init(value, unit, false);
	}

	/**
	 * Creates a new length with a value and unit of measure based on the values
	 * in <code>text</code>. The string can contain any number followed by one
	 * of the suffixes recognized, e.g. <code>cm</code> or <code>pt</code>.
	 * <code>null</code> is not allowed.
	 * 
	 * @param text The character string to parse
	 * @throws NullPointerException if <code>text</code> is <code>null</code>
	 * @throws NumberFormatException if the format of <code>text</code> is not
	 *           recognized
	 */
	public Length (String text) throws NumberFormatException {
		// Symbols are tried in declaration order and the first suffix match wins, e.g. "2.5cm"
		// gives 2.5 in CM; "100%" without "fh" matches nothing.
		for (Unit unit : EnumSet.allOf(Unit.class)) {
			String symbol = unit.getSymbol();
			if (text.endsWith(symbol)) {
				// A bare symbol with no number, or text left over before it, makes parseFloat
				// throw NumberFormatException.
				float value = Float.parseFloat(text.substring(0, text.length() - symbol.length()));
				init(value, unit, false);
				return;
			}
		}
		throw new NumberFormatException("Unrecognized unit");
	}

	/**
	 * Used by arithmetic and conversions to pass a value that is already in quantized base-unit
	 * steps, so it is not scaled a second time.
	 */
	private Length (float value, Unit unit, boolean isQuantized) {
		init(value, unit, isQuantized);
	}

	/**
	 * Returns the value for this length in its current unit of measure.
	 * 
	 * @return The value of this length in <code>getUnit()</code> unit of measure
	 */
	public float getValue () {
		return fValue;
	}

	/**
	 * Returns the unit of measure this length is measured in.
	 * 
	 * @return The unit of measure
	 */
	public Unit getUnit () {
		return fUnit;
	}

	/**
	 * Converts this length to the base unit in its group of units of measure.
	 * E.g. if this length's unit of measure is inches, it will be converted to
	 * millimeters.
	 * 
	 * @return The length converted to the base unit
	 */
	public Length convertToBaseUnit () {
		if (fUnit == fUnit.getBaseUnit()) {
			return this;
		}
		// The quantized value is shared by all units of a group, so only the unit changes, e.g.
		// 1in holds 1872691.2 steps, read back as 25.4 in MM.
		return new Length(fQuantizedValue, fUnit.getBaseUnit(), true);
	}

	/**
	 * Converts this length to another unit of measure.
	 * <p>
	 * If the value is zero, the unit can be set to anything; otherwise, the new
	 * unit must be compatible with the current one.
	 * 
	 * @param newUnit The unit of measure the length should be converted to
	 * @return The new length, with value expressed in <code>newUnit</code>
	 * @throws IllegalArgumentException if the length is not zero and the
	 *           requested unit is not compatible with the current unit of measure
	 */
	public Length toUnit (Unit newUnit) {
		if (fUnit == newUnit) {
			return this;
		}
		// A zero length may take any unit; init still stores zero with MM.
		if (fValue != 0) {
			fUnit.checkIsCompatible(newUnit);
		}
		// Reusing the quantized value is only valid because compatible units share the base unit
		// it is counted in.
		return new Length(fQuantizedValue, newUnit, true);
	}

	/**
	 * Returns the negation of this length. The returned length has the same
	 * magnitude and unit as this one, but the opposite sign.
	 * 
	 * @return The length to the other direction
	 */
	public Length negate () {
		// The negated value is scaled again from the unit value rather than copied from the
		// quantized one.
		return (fValue == 0) ? this : new Length(-fValue, fUnit);
	}

	/**
	 * Returns the sum of this length and another one, expressed in this
	 * length's unit of measure. If either length is zero, the other one is
	 * returned.
	 * 
	 * @param other The length to add value to
	 * @return The length that is the sum of them
	 * @throws NullPointerException if <code>other</code> is <code>null</code>
	 */
	public Length add (Length other) throws IllegalArgumentException {
		if (other.fValue == 0) {
			return this;
		} else if (fValue == 0) {
			// Returns the other length as is, so the result keeps the other length's unit.
			return other;
		} else {
			fUnit.checkIsCompatible(other.fUnit);
			// The sum is formed from quantized values and expressed in this length's unit.
			return new Length(fQuantizedValue + other.fQuantizedValue, fUnit, true);
		}
	}

	/**
	 * Returns the difference between this length and another one, expressed in
	 * this length's unit of measure.
	 * 
	 * @param other The length to subtract
	 * @return The length that is the difference
	 * @throws NullPointerException if <code>other</code> is <code>null</code>
	 */
	public Length subtract (Length other) throws IllegalArgumentException {
		if (other.fValue == 0) {
			return this;
		} else if (this.fValue == 0) {
			// Returned in the other length's unit, not this one's.
			return other.negate();
		} else {
			fUnit.checkIsCompatible(other.fUnit);
			return new Length(fQuantizedValue - other.fQuantizedValue, fUnit, true);
		}
	}

	/**
	 * Returns the product of the multiplication of this length and a scalar.
	 * The quantized result is rounded to a whole number.
	 * 
	 * @param multiplicand The scalar to multiply value by
	 * @return The length with the value multiplied by the scalar
	 */
	public Length multiply (float multiplicand) {
		if (fValue == 0) {
			return this;
		} else if (multiplicand == 0) {
			return ZERO;
		} else {
			// Math.round returns an int and saturates at Integer.MAX_VALUE, so results above about
			// 29127 base units are clamped; e.g. 1.5mm * 3 is 331776 steps, read back as 4.5mm.
			return new Length(Math.round(fQuantizedValue * multiplicand), fUnit, true);
		}
	}

	/**
	 * Checks if this instance is comparable to another one, i.e. if either is
	 * zero or their units of measure are compatible.
	 * 
	 * @param other The length to compare this to
	 * @return <code>true</code> if and only if <code>other</code> is compatible
	 *         with this unit instance
	 */
	public boolean isCompatibleWith (Length other) {
		// A zero length is compatible with any length, whatever its unit.
		return fValue == 0 || other.fValue == 0 || fUnit.isCompatibleWith(other.fUnit);
	}

	/**
	 * Compares this length with another Object for equality. Returns
	 * <code>true</code> if this length is measured with a unit of measure that
	 * is compatible with the other length's unit of measure and has exactly the
	 * same quantized value. No tolerance is applied to compensate for errors in
	 * floating-point rounding or quantization.
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals (final Object other) {
		if (other == this) {
			return true;
		} else if ((other == null) || (other.getClass() != this.getClass())) {
			return false;
		}
		Length that = (Length) other;
		// Lengths in different compatible units are equal when their quantized values match, e.g.
		// 1cm and 10mm.
		return fUnit.isCompatibleWith(that.fUnit) && (fQuantizedValue == that.fQuantizedValue);
	}

	/**
	 * Returns a hash code for this length. The hash code depends on the
	 * quantized value and the base unit, so lengths that are equal in
	 * compatible units have the same hash code.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode () {
		/*
		 * Using a bitwise eXclusive OR to avoid losing digits when using
		 * addition/subtraction.
		 */
		return fUnit.getBaseUnit().hashCode() ^ Float.floatToRawIntBits(fQuantizedValue);
	}

	/**
	 * Returns a string representation of this length, consisting of its value
	 * followed by an abbreviation of its unit of measure.
	 * 
	 * @return A string representation of this length
	 */
	@Override
	public String toString () {
		final StringBuilder buffy = new StringBuilder();
		buffy.append(fValue).append(fUnit.getSymbol());
		return buffy.toString();
	}

	/**
	 * Compares this length to another one by their quantized values.
	 * 
	 * @param other The length to compare with
	 * @return A negative integer, zero, or a positive integer as this length is
	 *         less than, equal to, or greater than <code>other</code>
	 * @throws NullPointerException if <code>other</code> is <code>null</code>
	 * @throws IllegalArgumentException if <code>isCompatibleWith(other)</code>
	 *           returns <code>false</code>
	 */
	@Override
	public int compareTo (Length other) {
		if (!isCompatibleWith(other)) {
			// Thrown without a message.
			throw new IllegalArgumentException();
		}
		return Float.compare(fQuantizedValue, other.fQuantizedValue);
	}

	/**
	 * Every constructor goes through here, so the zero-to-MM rule always holds.
	 */
	private void init (float value, Unit unit, boolean isValueQuantized) {
		if (isValueQuantized) {
			fQuantizedValue = value;
		} else {
			// Scaled to steps of 1 / PRECISION base unit without rounding, so the result can be
			// fractional, e.g. 1pt gives 25.4 * 1024 = 26009.6.
			fQuantizedValue = value * unit.getBaseUnitConversionFactor() * PRECISION;
		}
		// Also true for -0.0, which is stored as a positive zero in MM.
		if (fQuantizedValue == 0) {
			fQuantizedValue = 0;
			fUnit = Unit.MM;
			fValue = 0;
		} else {
			fUnit = unit;
			// The unit value is recomputed from the stored steps, so getValue reflects the same
			// value that arithmetic and comparisons use.
			fValue = fQuantizedValue / PRECISION / unit.getBaseUnitConversionFactor();
		}
	}

}
