package com.obrivik.ui.swt.util;

import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.widgets.Display;

/**
 * SWT Utility methods
 */
public abstract class SwtUtils
{

	/**
	 * Returns the backing scale for Retina support, taken from the primary screen.
	 * @param display the display
	 * @return the required scaling factor defaulting to 1
	 */
    public static double getBackingScale(final Display display)
    {
        // Values below 1 are raised to 1.
        return Math.max(1, getPrimaryScreenBackingScale(display));
    }

    /**
     * Returns the backing scale from the primary screen on the Cocoa platform.
     * Otherwise, or if it cannot be queried, 1 is returned.
     * @param display the display
     * @return the backing scale of the primary screen
     */
    private static double getPrimaryScreenBackingScale(final Display display)
    {
        double result = 1;

        if (SWT.getPlatform().equals("cocoa"))
        {
            try
            {
                // The internal Cocoa classes are reached by reflection; any failure (missing class
                // or method, unexpected result) is printed and 1 is kept.
                final Class deviceClass = Device.class;
                final Class nsScreenClass = Class.forName("org.eclipse.swt.internal.cocoa.NSScreen");
                Method getPrimaryScreenMethod = deviceClass.getDeclaredMethod("getPrimaryScreen");
                getPrimaryScreenMethod.setAccessible(true);
                Method backingScaleMethod = nsScreenClass.getDeclaredMethod("backingScaleFactor");
                Object backingScale = backingScaleMethod.invoke(getPrimaryScreenMethod.invoke(display));
                // Accepts a Double or Float result; any other type throws ClassCastException,
                // caught below, leaving 1.
                result =
                    (backingScale instanceof Double) ? ((Double) backingScale).doubleValue()
                        : ((Float) backingScale).floatValue();
            }
            catch (final Throwable throwable)
            {
                throwable.printStackTrace();
            }
        }

        return result;
    }

}
