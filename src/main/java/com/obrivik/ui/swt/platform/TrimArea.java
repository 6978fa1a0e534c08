package com.obrivik.ui.swt.platform;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * The unified title/tool bar area of a shell, which only a patched SWT on macOS offers. The
 * published SWT has none, so there is no such area and callers lay out their own.
 */
public class TrimArea {

	private TrimArea() {
	}

	/**
	 * Returns null: the shell has no trim area.
	 */
	public static Composite createTrimArea(Shell shell) {
		return null;
	}
}
