package com.obrivik.jobthread;

/**
 * A job that does nothing on its first perform and sets <code>newNextJob</code> as the next job on its second
 * perform.
 */
public class WaitOnceJob extends Job {
	/** Performed once flag. */
	private boolean fPerformedOnce = false;

	/** The next job to run. */
	private final Job fNextJob;

	/**
	 * Creates a job that waits once before setting <code>nextJob</code>.
	 */
	public WaitOnceJob(JobThread jobThread, Job nextJob) {
		// 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
		this(jobThread, 30 * 60 * 1000, nextJob); // by default, waits half an hour
	}

	/**
	 * Creates a job that waits once before setting <code>newNextJob</code>.
	 * 
	 * @param retryInterval
	 *            the retry interval
	 */
	public WaitOnceJob(JobThread jobThread, long retryInterval, Job newNextJob) {
		super(jobThread, retryInterval);

		fNextJob = newNextJob;
	}

	/**
	 * Does nothing the first time and then takes <code>newNextJob</code> after having been run once.
	 */
	public void perform() {
		// The first perform only sets the flag; the loop then sleeps for one retry interval. The
		// second perform sets the new job, so the switch happens after one interval.
		if (fPerformedOnce) {
			// skips this job
			setNextJob(fNextJob);
		} else {
			fPerformedOnce = true;
		}
	}
}
