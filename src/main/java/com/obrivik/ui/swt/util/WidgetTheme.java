/*
 * Names two widget themes, WINDOWS and MACOS, with no behavior attached.
 */
package com.obrivik.ui.swt.util;

public enum WidgetTheme {
	WINDOWS, MACOS
	}
