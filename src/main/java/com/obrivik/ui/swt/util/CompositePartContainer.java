package com.obrivik.ui.swt.util;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.widgets.Composite;

/**
 * A control that draws and lays out {@link CompositePart}s (lightweight parts without widgets of
 * their own).
 */
public interface CompositePartContainer {

	/**
	 * Redraws the given area of the container.
	 */
	void redraw(int x, int y, int width, int height);

	/**
	 * Asks the container to lay out its parts again soon.
	 */
	void scheduleItemLayout();

	/**
	 * Tells the container that the tool tip text of a part changed.
	 */
	void toolTipTextChanged(CompositePart part);

	/**
	 * @return the control that holds the parts
	 */
	Composite getComposite();

	/**
	 * @return the device the parts are drawn on
	 */
	Device getDevice();
}
