package com.obrivik.ui.swt.platform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Windows sends the mouse wheel to the focus control; this filter hands it to the control under
 * the cursor instead.
 */
public class Win32MouseWheelFilter implements Listener {

	private final Display fDisplay;
	private boolean fForwarding = false;

	public Win32MouseWheelFilter(Display display) {
		fDisplay = display;
		fDisplay.addFilter(SWT.MouseVerticalWheel, this);
	}

	public void dispose() {
		if (!fDisplay.isDisposed()) {
			fDisplay.removeFilter(SWT.MouseVerticalWheel, this);
		}
	}

	@Override
	public void handleEvent(Event event) {
		if (fForwarding || !(event.widget instanceof Control)) {
			return;
		}
		Control target = fDisplay.getCursorControl();
		if (target == null || target == event.widget || target.isDisposed()) {
			return;
		}
		org.eclipse.swt.graphics.Point p = fDisplay.map((Control) event.widget, target, event.x, event.y);
		Event forwarded = new Event();
		forwarded.x = p.x;
		forwarded.y = p.y;
		forwarded.count = event.count;
		forwarded.detail = event.detail;
		forwarded.stateMask = event.stateMask;
		// a filter that sets the type to None keeps the event from the focus control
		event.type = SWT.None;
		fForwarding = true;
		try {
			target.notifyListeners(SWT.MouseVerticalWheel, forwarded);
		} finally {
			fForwarding = false;
		}
	}
}
