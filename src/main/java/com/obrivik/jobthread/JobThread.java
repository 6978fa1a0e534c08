/*
 * Runs a worker thread that performs one Job at a time, taken from a next-job slot that any thread
 * may replace under this object's lock. run begins with createInitialJob and loops until quit or a
 * null job. A job still in the slot after perform is retried after a sleep of its retry interval,
 * which setNextJob or quit cuts short. Fatal JobThreadExceptions park the thread on a wait job
 * while an SWT dialog on the display thread lets the user choose the next job.
 */
package com.obrivik.jobthread;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.settings.Settings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class JobThread extends Thread
{
	private final Display					fDisplay;
	protected final I18n						fI18n;
	private final Shell						fDialogParentShell;
	private boolean							fQuit;
	private Job								fNextJob;
	private boolean							fIsBusy;
	private final Settings					fSettings;

	
	
	protected abstract Job createInitialJob();

	protected abstract String getErrorTitle();
	
	protected abstract String getErrorMessage();
	
	protected abstract String getErrorOkLabel();
	
	protected abstract String getErrorRetryLabel();
	
	
	/**
	 * A null display is refused because every prompt needs it; the thread reports busy from the
	 * start until run picks its first job.
	 */
	public JobThread(String name, I18n i18n, Display display, Shell dialogParentShell, Settings settings)
	{
		super(name);
		fQuit = false;
		fI18n = i18n;
		if (display == null)
			throw new IllegalArgumentException();
		fDisplay = display;
		fDialogParentShell = dialogParentShell;
		fSettings = settings;
		setBusy(true);
	}

	

	public I18n getI18n()
	{
		return fI18n;
	}
	
	/**
	 * Setting the current job again does nothing. Otherwise the outgoing job learns its successor
	 * through jobChanged, and the worker is interrupted unless it is the caller, since a pending
	 * interrupt would end its own next sleep at once.
	 */
	public synchronized void setNextJob(Job job)
	{
		if (fNextJob != job)
		{
			if (fNextJob != null)
				fNextJob.jobChanged(job);

			fNextJob = job;

			if (Thread.currentThread() != this)
				interrupt();
		}
	}

	public synchronized Job getNextJob()
	{
		return fNextJob;
	}
	
	private synchronized void setBusy(boolean isBusy)
	{
		fIsBusy = isBusy;
	}
	
	public synchronized boolean isBusy()
	{
		return fIsBusy;
	}
	
	public synchronized void quit()
	{
		fQuit = true;
		interrupt();
	}
	
	public synchronized boolean isQuitting()
	{
		return fQuit;
	}
	
	protected abstract boolean jobClassIndicatesBusyStatus(Job job);
	
	protected abstract boolean retryJobClassIndicatesBusyStatus(Job job);
	
	protected void handlingError(boolean handlingError)
	{
		// hook for subclasses
	}

	public Settings getSettings()
	{
		return fSettings;
	}
	

	public void run()
	{
		setNextJob(createInitialJob());
		Job job = getNextJob();

		while (!isQuitting())
		{
			if (job == null)
				break;

			boolean busyStatus = jobClassIndicatesBusyStatus(job);
			setBusy(busyStatus);

			Job newJob = null;
			try
			{
				job.perform();
			}
			catch (JobThreadException e)
			{
				handleException(e, job);
			}
			
			newJob = getNextJob();

			// Nothing replaced the job, so it runs again after a pause; the slot is read again
			// afterwards because setNextJob may have ended the sleep.
			if (newJob == job)
			{
				try
				{
					busyStatus = retryJobClassIndicatesBusyStatus(newJob);
					setBusy(busyStatus);
					sleep(job.getRetryInterval());
				}
				catch (InterruptedException ie)
				{
					// don't do busy loop
				}
				newJob = getNextJob();
			}
			
			job = newJob;
		}
	}
	
	public final void promptUser(final UserPrompt prompt)
	{
		promptUser(prompt, false);
	}
	
	/**
	 * The wait job goes in first so the worker idles rather than retrying. In error mode,
	 * replacing the WaitErrorJob calls handlingError(false), which closes the bracket opened here.
	 */
	private void promptUser(final UserPrompt prompt, boolean error)
	{
		if (error)
		{
			handlingError(true);
			setNextJob(new WaitErrorJob(this));
		}
		else
		{
			setNextJob(new WaitJob(this));
		}

		runOnDisplayThread(new Runnable()
		{
			@Override
			public void run()
			{
				prompt.open();
			}
		}, true);
	}
	
	/**
	 * Non-fatal errors are ignored. %Error% gets the exception text, or the unknown-error text
	 * when that is null or empty. Button 0 chooses a WaitOnceJob around the failed job, and any
	 * other close runs the failed job again.
	 */
	protected final void handleException(JobThreadException e, Job triggeredByJob)
	{
		if (!e.isFatal())
		{
			// do nothing
			return;
		}

		String message = getErrorMessage();
		String eMessage = e.getLocalizedMessage();
		if (eMessage == null || eMessage.length() == 0)
			eMessage = fI18n.format(Messages.JOB_THREAD_UNKNOWN_ERROR);
		
		message = message.replace("%Error%", eMessage);
		
		promptUser(new MessageUserPrompt(
						this,
						fDialogParentShell,
						true,
						getErrorTitle(),
						message,
						SWT.ICON_ERROR,
						new String[] {
								getErrorOkLabel(),
								getErrorRetryLabel() },
						new WaitOnceJob(this, triggeredByJob),
						triggeredByJob), true);
	}
	

	/**
	 * Runs inline on the display's own thread. Elsewhere, when onIdle, it first tries the subclass
	 * idle hook, then falls back to asyncExec, and drops the runnable once the display is
	 * disposed.
	 */
	public final void runOnDisplayThread(Runnable onDisplayThread, boolean onIdle)
	{
		if (Display.findDisplay(Thread.currentThread()) == fDisplay)
			onDisplayThread.run();
		else
		{
			if (!onIdle || !scheduleIdleRunnable(onDisplayThread))
			{
				if (fDisplay.isDisposed() == false)
					fDisplay.asyncExec(onDisplayThread);
			}
		}
	}
	
	protected boolean scheduleIdleRunnable(Runnable onDisplayIdleThread)
	{
		// hook for subclasses
		return false;
	}

	private static class WaitJob extends Job
	{
		WaitJob(JobThread jobThread)
		{
			super(jobThread, 1000);
		}
		
		public void perform()
		{
			// nothing to do, just switch state
		}
	}
	
	private class WaitErrorJob extends WaitJob
	{
		WaitErrorJob(JobThread jobThread)
		{
			super(jobThread);
		}
		
		public void jobChanged(Job newJob)
		{
			handlingError(false);
		}
	}
	
	public final Shell getDialogParentShell()
	{
		return fDialogParentShell;
	}

}
