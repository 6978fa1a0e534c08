package com.obrivik.jobthread;

import com.obrivik.i18n.I18n;

/**
 * Base class for work run by a JobThread. The thread performs the job again after each retry
 * interval for as long as it stays the thread's next job.
 */
abstract public class Job {
	final protected I18n fI18n;
	private final JobThread fJobThread;
	private long fRetryInterval;

	/**
	 * Creates a job and assigns it to the specified job thread.
	 * 
	 * @param jobThread
	 *            the job thread on which the job performs.
	 * @param retryInterval
	 *            the interval after which the job should be perform again if
	 *            still set as <code>nextJob</code> of the job thread
	 */
	protected Job(JobThread jobThread, long retryInterval) {
		// jobThread must not be null, because the i18n service is read from it before anything
		// else.
		fI18n = jobThread.getI18n();

		fJobThread = jobThread;
		fRetryInterval = retryInterval;
	}

	/**
	 * Sets the interval after which the job should be perform again if still
	 * set as <code>nextJob</code> of the job thread.
	 * 
	 * @param retryInterval
	 *            the interval
	 */
	public synchronized void setRetryInterval(long retryInterval) {
		// The retry interval is passed to Thread.sleep, so it is in milliseconds and must not be
		// negative. It is synchronized because other threads may set it while the job thread reads
		// it.
		fRetryInterval = retryInterval;
	}

	/**
	 * Gets the retry interval. See {@link #setRetryInterval(long)}.
	 * 
	 * @return the retry interval
	 */
	synchronized long getRetryInterval() {
		return fRetryInterval;
	}

	/**
	 * Gets the job thread.
	 * 
	 * @return the job thread.
	 */
	final public JobThread getJobThread() {
		return fJobThread;
	}

	/**
	 * Let <code>job</code> be the next <code>job</code> after this job. This
	 * can be called by this job or another thread.
	 * 
	 * @param job
	 *            job to perform next
	 */
	final protected void setNextJob(Job job) {
		// When called from a thread other than the job thread, this interrupts the job thread.
		fJobThread.setNextJob(job);
	}

	/**
	 * Informs the user by launching a prompt on the display thread.
	 * 
	 * @param userPrompt
	 *            user prompt (opened by calling its <code>open()</code>
	 *            method).
	 */
	final protected void promptUser(UserPrompt userPrompt) {
		fJobThread.promptUser(userPrompt);
	}

	/**
	 * Let the associated job thread run the specified runnable on the display
	 * thread or putting it idle to execute it later.
	 * 
	 * @param runnable
	 *            runnable to run
	 * @param allowIdleRunnable
	 *            whether runnable can be executed idle
	 * @see JobThread#runOnDisplayThread(Runnable, boolean)
	 */
	final protected void runOnDisplayThread(Runnable runnable, boolean allowIdleRunnable) {
		fJobThread.runOnDisplayThread(runnable, allowIdleRunnable);
	}

	/**
	 * Performs this job's execution.
	 * 
	 * @throws JobThreadException if an error occurs.
	 */
	abstract public void perform() throws JobThreadException;

	/**
	 * Notifies this job that the job set as <code>nextJob</code> of the job
	 * thread has changed (and can eventually be changed again).
	 * 
	 * @param nextJob
	 *            the job set as next job
	 */
	public void jobChanged(Job nextJob) {
		// by default nothing todo
	}
}
