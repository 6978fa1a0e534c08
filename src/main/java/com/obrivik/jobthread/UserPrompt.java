package com.obrivik.jobthread;

import org.eclipse.swt.widgets.Shell;

/**
 * A UserPrompt is a class that creates a user prompt and makes the related
 * JobThread job work accordingly when it closes.
 * 
 * @see JobThread
 */
abstract public class UserPrompt {
	/** The dialog thread. */
	private final JobThread fJobThread;

	/**
	 * Creates a user prompt.
	 * 
	 * @param jobThread
	 *            the associated job thread
	 */
	protected UserPrompt(JobThread jobThread) {
		// The prompt is tied to one job thread, and every setNextJob call goes to that thread.
		fJobThread = jobThread;
	}

	/**
	 * Opens the prompt on the UI thread.
	 */
	abstract public void open();

	/**
	 * Let the specified <code>nextJob</code> be the next job to perform. This
	 * is generally called when the prompt closes.
	 * 
	 * @param nextJob
	 *            the next job to perform by the associated job thread
	 */
	protected void setNextJob(Job nextJob) {
		fJobThread.setNextJob(nextJob);
	}

	/**
	 * Gives the best parent shell to use for displaying dialogs: the active
	 * shell of the display of <code>parentShell</code> if there is one that is
	 * not disposed, otherwise <code>parentShell</code>.
	 * 
	 * @param parentShell
	 *            the fallback parent shell
	 * @return the best parent shell to set for the dialog.
	 */
	protected Shell bestParentShell(Shell parentShell) { 
		// parentShell must not be null. getActiveShell returns null when no shell of the display
		// has focus; in that case, or if the active shell is disposed, the given shell is used.
		Shell shell = parentShell.getDisplay().getActiveShell();
		
		if (shell == null || shell.isDisposed()) {
			shell = parentShell;
		}

		
		return shell;
	}
}
