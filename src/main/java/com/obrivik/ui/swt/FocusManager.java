package com.obrivik.ui.swt;

import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.PanelView;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Helper object to listen for focus change events.
 */
public class FocusManager {

	private static final Logger sLogger = Logger.getLogger(FocusManager.class);
	private static FocusManager sInstance;

	/**
	 * Only one instance may exist. Until this runs, getInstance() returns null.
	 */
	static final void init(final Display display, final List<DocumentWindow> windows,
								  final boolean logFocusChanges) {
		if (sInstance != null) {
			throw new RuntimeException("FocusManager.init() called a second time");
		}
		sInstance = new FocusManager(display, windows, logFocusChanges);
	}

	/**
	 * Not public on purpose: only one instance is created through init().
	 */
	private FocusManager(final Display display, final List<DocumentWindow> windows,
						final boolean logFocusChanges) {
		// finds the panel with its parent widgets on SWT.FocusIn and notifies windows of this
		display.addFilter(SWT.FocusIn, new Listener() {
			@Override
			public void handleEvent(Event ev) {
				if (logFocusChanges) {
					sLogger.debug("SWT.FocusIn, widget: " + ev.widget);
				}

				Control c = null;
				if (ev.widget instanceof Control) {
					c = (Control) ev.widget;
					// Only Control widgets update the previous and current focus. Other widgets
					// leave both fields unchanged.
					fPreviousFocusControl = fFocusControl;
					fFocusControl = c;
				}
				final Control focused = c;
				// Walks up the parents until a PanelView is found. A MainPanel is replaced by its
				// panel view. If neither is found, c ends as null, and windows get null together
				// with the focused control.
				while (c != null && !(c instanceof PanelView)) {
					if (c instanceof MainPanel) {
						// we hit a MainPanel, find the actual panel view that is focused
						MainPanel panel = (MainPanel) c;
						c = panel.getPanelView();
						break;
					} else {
						c = c.getParent();
					}
				}

				for (DocumentWindow window : windows) {
					window.focusControlChanged(c, focused);
				}
			}
		});

		// helper for logging only
		display.addFilter(SWT.FocusOut, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (logFocusChanges) {
					sLogger.debug("SWT.FocusOut, widget: " + event.widget);
				}
			}
		});
	}

	public static FocusManager getInstance() {
		return sInstance;
	}

	private Control fPreviousFocusControl;
	private Control fFocusControl;

	/**
	 * @return  The control that previously had the focus, or null
	 */
	public Control getPreviousFocusControl() {
		// A disposed control is dropped here, so callers get either null or a live widget.
		if (fPreviousFocusControl != null && fPreviousFocusControl.isDisposed()) {
			fPreviousFocusControl = null;
		}
		return fPreviousFocusControl;
	}
}
