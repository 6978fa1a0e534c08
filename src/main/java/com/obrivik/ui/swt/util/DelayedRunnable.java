/*
 * Collapses repeated schedule() calls into a single execute() on the current SWT Display, run with
 * timerExec after fDelay milliseconds or with asyncExec when the delay is zero.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.swt.widgets.Display;

public abstract class DelayedRunnable implements Runnable {

	private final int fDelay;
	private boolean fIsScheduled = false;

	public DelayedRunnable(int delay) {
		fDelay = delay;
	}

	public DelayedRunnable() {
		this(0);
	}

	public void schedule() {
		if (!fIsScheduled) {
			fIsScheduled = true;
			if (fDelay > 0) {
				// Display.getCurrent() is null off the UI thread, so schedule() must be called on
				// that thread.
				Display.getCurrent().timerExec(fDelay, this);
			} else {
				Display.getCurrent().asyncExec(this);
			}
		}
	}

	public final void run() {
		// The flag is cleared first, so execute() may schedule again.
		fIsScheduled = false;
		execute();
	}

	protected abstract void execute();
}
