/*
 * Static bridge to native splash-screen code. getBounds wraps four native-filled ints as x, y,
 * width, height, returning null when the native call fails.
 */
package com.obrivik.ui.splash;

import java.awt.Rectangle;

public class SplashScreen {
	
	public static Rectangle getBounds() {
		int[] boundsArray = new int[4];
		if (!getBounds(boundsArray)) {
			return null;
		}
		return new Rectangle(
			boundsArray[0], boundsArray[1],
			boundsArray[2], boundsArray[3]);
	}
	
	public static native boolean close();
	
	private static native boolean getBounds(int[] bounds);
}
