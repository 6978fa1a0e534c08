package com.obrivik.ui.swt.pagedtext;

import java.util.EventListener;

import org.eclipse.swt.widgets.Control;

public interface ScrollListener extends EventListener {
	/**
	 * The content of the control moved by dx, dy pixels.
	 */
	void controlScrolled(Control control, int dx, int dy);
}
