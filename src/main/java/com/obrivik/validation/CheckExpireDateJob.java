package com.obrivik.validation;

import com.obrivik.jobthread.Job;
import com.obrivik.jobthread.JobThreadException;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.validation.TrustedTime.TrustedTimeException;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for jobs that need to establish a trusted date (current time) and
 * then notify the listeners on the validation job thread somehow.<br>
 * It will wait 12 hours before checking again. Don't inherit from it if you
 * need a shorter interval.
 */
abstract class CheckExpireDateJob extends Job {
	protected final ValidationJobThread fValidationJobThread;
	protected final Date fExpireDate;

	CheckExpireDateJob(final ValidationJobThread validationJobThread,
			final Date expireDate) {
		// Repeat interval in ms: 3 seconds when sTestExpire is set, otherwise 12 hours (43,200,000
		// ms).
		super(validationJobThread, ObriVik.sTestExpire ? 3 * 1000 : 12 * 60 * 60 * 1000);

		fValidationJobThread = validationJobThread;
		fExpireDate = expireDate;
	}

	/**
	 * Goes through timeUntilExpired, so a subclass override decides this too.
	 */
	public final boolean isExpired() throws TrustedTimeException {
		return timeUntilExpired() <= 0;
	}

	public synchronized long timeUntilExpired() throws TrustedTimeException {
		// prefer the trusted time while the local clock says it's not expired yet
		Date now = Calendar.getInstance().getTime();
		
		// Trusted time is fetched only while the local clock is before the expire date. A local
		// clock past the date is final, and a failed fetch keeps the local time.
		if (now.getTime() < fExpireDate.getTime()) {
			try {
				now = fValidationJobThread.getTrustedTime();
			} catch (Exception e) {
				// ignore
			}
		}

		if (now.getTime() < fExpireDate.getTime()) {
			// still within time
			return fExpireDate.getTime() - now.getTime();
		} else {
			// Never negative; 0 means expired.
			return 0;
		}
	}

	@Override
	public final void perform() throws JobThreadException {
		try {
			long timeUntilExpired = timeUntilExpired();
			// numDays is at least 1 here, e.g. 1.5 days left: 129,600,000 / 86,400,000 = 1, plus 1
			// = 2. So the "today" text is never reached from this path.
			if (timeUntilExpired > 0) {
				// add one in order to display 2 days, even if only 1 and a few hours are left
				handleNotExpired(timeUntilExpired / (1000 * 60 * 60 * 24) + 1);
			} else {
				handleExpired();
			}
		} catch (TrustedTimeException e) {
			throw new JobThreadException(getTrustedTimeExceptionMessage(e),
					true);
		}
	}

	protected abstract void handleNotExpired(long numDays);

	protected abstract void handleExpired();

	protected abstract String getTrustedTimeExceptionMessage(
			TrustedTimeException e);

	/**
	 * The %Days% replacement is only digits, so replaceAll's regex rules don't change it.
	 */
	protected String getDaysString(long days) {
		if (days == 0) {
			return fI18n.format(Messages.CHECK_EXPIRE_TODAY);
		} else if (days == 1) {
			return fI18n.format(Messages.CHECK_EXPIRE_ONE_DAY);
		} else {
			return fI18n.format(Messages.CHECK_EXPIRE_IN_DAYS_PATTERN)
					.replaceAll("%Days%", Long.toString(days));
		}
	}
}
