package com.obrivik.exporters;

import com.obrivik.util.Length;

import org.eclipse.swt.widgets.Display;

public class LengthToPointConverter {

	private final int fScreenDPI;

	/**
	 * Convert lengths to points. The default constructor will use SWT
	 * to get the resolution.
	 */
	public LengthToPointConverter() {
		// Display.getCurrent() is null off the SWT UI thread, so this constructor must run there.
		this(Display.getCurrent().getDPI().y);
	}
	
	public LengthToPointConverter(int screenDPI) {
		fScreenDPI = screenDPI;
	}

	/**
	 * Convert a length to points.
	 * Pixels are converted using the screen DPI value; font size relative units
	 * assume 12 points per unit.
	 * @param length
	 * @return Length in points.
	 */
	public final float lengthToPoints(Length length) {
		float v = length.getValue();
		switch(length.getUnit()) {
		case PIXEL:
			// Float division: at 96 DPI, 96 px gives 72 pt. A DPI of 0 yields infinity or NaN
			// instead of an exception.
			return v * 72.0f / fScreenDPI;
		case CM:
			return v * 72.0f / 2.54f;
		case INCH:
			return v * 72.0f;
		case MM:
			return v * 72.0f / 25.4f;
		case FONT_SIZE_RELATIVE:
			return v * 12.0f;
		default:
			// Any other unit is taken as already being points.
			return v;
		}
	}

	/**
	 * Convert a length to points, rounded to the nearest integer.
	 * @param length
	 * @return Rounded length in points.
	 */
	public final int lengthToPointsRounded(Length length) {
		// Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
		return Math.round(lengthToPoints(length));
	}
	
}
