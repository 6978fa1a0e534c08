/*
 * Runs licence validation as a job thread and holds the licence state that the jobs read and
 * update. With a non-empty key it queues ValidateJob CHECK jobs, and without one it reuses a
 * single test-mode check job. ValidateJob reports progress through setValidationStatus, which
 * notifies listeners only on transitions and persists a new device hash in settings. Trusted time
 * backs every date decision, and setLicenseKey restarts the job chain for the new state.
 */
package com.obrivik.validation;

import com.obrivik.i18n.I18n;
import com.obrivik.jobthread.Job;
import com.obrivik.jobthread.JobThread;
import com.obrivik.jobthread.JobThreadException;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.util.ListenerList;

import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ValidationJobThread extends JobThread {

	static final Logger sLogger = Logger.getLogger(ValidationJobThread.class);

	private final String fValidationServer;
	private String fLicenseKey;

	private String fUniqueDeviceHash;

	private Date fLastValidatedDate;
	private Date fInitialValidatedDate;
	private boolean fIsManualValidation;
	private boolean fLastValidationSuccessful;
	private final TrustedTime fTrustedTime;
	private final CheckTestModeJob fCheckTestModeJob;

	/**
	 * True between a started and a finished status report; it lets setValidationStatus skip
	 * repeated reports.
	 */
	private boolean fValidating = false;

	private static final String sUniqueDeviceHashKey = "dq.v.udh";

	private final ListenerList<Listener> fListeners;

	public ValidationJobThread(I18n i18n, Display display, Shell dialogParentShell, Settings settings,
									   String validationServer,
									   Date simulatedValidationTime,
									   TestPeriodInfo[] testPeriodInfo,
									   String[] betaPhaseTestPeriodInfo) {
		super("validation", i18n, display, dialogParentShell, settings);
		fValidationServer = validationServer;
		fListeners = new ListenerList<ValidationJobThread.Listener>();
		fTrustedTime = new TrustedTime(fI18n, betaPhaseTestPeriodInfo, settings);
		fCheckTestModeJob = new CheckTestModeSingleDaysJob(this, settings, simulatedValidationTime,
				testPeriodInfo);
		// The device hash survives restarts through settings and is null until the first
		// successful validation stores one.
		fUniqueDeviceHash = settings.get(sUniqueDeviceHashKey, null);
	}

	public final synchronized void addListener(Listener listener) {
		fListeners.addListener(listener);
	}

	public final synchronized void removeListener(Listener listener) {
		fListeners.removeListener(listener);
	}

	final synchronized void notifyValidationStarted() {
		for (Listener listener : fListeners) {
			listener.validationStartet();
		}
	}

	final synchronized void notifyValidationFinished(LicenseInfo licenseInfo, String licenseError) {
		for (Listener listener : fListeners) {
			listener.validationFinished(licenseInfo, licenseError);
		}
	}

	final synchronized void notifyTestModeStatusChanged(boolean inTestPeriod,
			String title, String message, String checkboxLabel, boolean defaultValue) {
		for (Listener listener : fListeners) {
			listener.testModeStatusChanged(inTestPeriod, title, message, checkboxLabel, defaultValue);
		}
	}

	final synchronized void notifyBetaPhaseStatusChanged(boolean inBetaPhase, String dateString) {
		for (Listener listener : fListeners) {
			listener.betaPhaseStatusChanged(inBetaPhase, dateString);
		}
	}

	@Override
	protected Job createInitialJob() {
		return createJobForState();
	}

	@Override
	protected String getErrorTitle() {
		return fI18n.format(Messages.VALIDATION_ERROR_TITLE);
	}

	@Override
	protected String getErrorMessage() {
		return fI18n.format(Messages.VALIDATION_ERROR_OCCURRED);
	}

	@Override
	protected String getErrorOkLabel() {
		return fI18n.format(Messages.VALIDATION_OK);
	}

	@Override
	public String getErrorRetryLabel() {
		return fI18n.format(Messages.VALIDATION_RETRY);
	}

	@Override
	protected boolean jobClassIndicatesBusyStatus(Job job) {
		// Every job, including retries, is reported as busy.
		return true;
	}

	@Override
	protected boolean retryJobClassIndicatesBusyStatus(Job job) {
		return true;
	}

	@Override
	protected void handlingError(boolean hasError) {
		for (Listener listener : fListeners) {
			listener.errorStatusChanged(hasError);
		}
	}

	@Override
	protected boolean scheduleIdleRunnable(Runnable runnable) {
		ObriVik.scheduleIdleRunnable(runnable);
		return true;
	}

	/**
	 * Clearing a previously set key tells listeners the licence is gone with an empty error. The
	 * call goes through setValidationStatus while validating so that the flag is reset too. The
	 * new state then replaces the next job.
	 */
	public synchronized void setLicenseKey(String licenseKey, Date validatedDate, Date initialValidatedDate, boolean isManualValidation) {
		if (fLicenseKey != null && fLicenseKey.length() > 0
				&& (licenseKey == null || licenseKey.length() == 0)) {
			if (fValidating) {
				setValidationStatus(false, null, null, "");
			} else {
				notifyValidationFinished(null, "");
			}
		}
		fLicenseKey = licenseKey;
		fLastValidatedDate = validatedDate;
		fInitialValidatedDate = initialValidatedDate;
		fIsManualValidation = isManualValidation;
		setNextJob(createJobForState());
	}

	public synchronized String getLicenseKey() {
		return fLicenseKey;
	}

	/**
	 * Runs the test-mode check synchronously on the caller's thread. For a licence key it only
	 * reports a preliminary result and does not contact the server. After a fatal
	 * JobThreadException has been handled, the loop tries again; any other exception ends it.
	 */
	public void validateNow(boolean lastValidationSuccessful) {
		fLastValidationSuccessful = lastValidationSuccessful;
		while (true) {
			try {
				Job job = createJobForState();
				if (job == fCheckTestModeJob) {
					fCheckTestModeJob.perform();
				} else if (job instanceof ValidateJob) {
					notifyValidationFinished(ObriVik.getLicenseInfo(), "Preliminary validation");
				}
				return;
			} catch (JobThreadException e) {
				handleException(e, getNextJob());
				if (e.isFatal()) {
					continue;
				}
			}
			break;
		}
	}

	public boolean isTestPhase() {
		try {
			return !fCheckTestModeJob.isExpired();
		} catch (TrustedTime.TrustedTimeException e) {
			return false;
		}
	}

	/**
	 * Each call with a key builds a new ValidateJob from the current fields, while the no-key case
	 * always returns the same fCheckTestModeJob instance, which validateNow relies on for its
	 * identity check.
	 */
	private Job createJobForState() {
		if (fLicenseKey != null && fLicenseKey.length() > 0) {
			return new ValidateJob(this, fValidationServer, ValidateJob.CHECK, fLicenseKey, fUniqueDeviceHash,
					fLastValidatedDate, fInitialValidatedDate, fIsManualValidation, fLastValidationSuccessful);
		} else {
			return fCheckTestModeJob;
		}

	}

	final Job getCheckTestModeJob() {
		return fCheckTestModeJob;
	}

	public final Date getTrustedTime() throws TrustedTime.TrustedTimeException {
		// Uses a tolerance of two days, 172,800,000 ms.
		return getTrustedTime(2 * 24 * 60 * 60 * 1000l);
	}

	public final Date getTrustedTime(long maxTimeDiff) throws TrustedTime.TrustedTimeException {
		return fTrustedTime.getTime(maxTimeDiff);
	}

	/**
	 * Both notifications and hash persistence happen only when the validating flag actually
	 * changes. A hash is stored only when licence info is present and the hash is non-empty and
	 * differs from the current one.
	 */
	final void setValidationStatus(boolean validating, LicenseInfo licenseInfo, String uniqueDeviceHash, String licenseError) {
		if (validating == fValidating) {
			return;
		}
		fValidating = validating;
		if (fValidating) {
			notifyValidationStarted();
		} else {
			notifyValidationFinished(licenseInfo, licenseError);
		}
		if (licenseInfo != null && uniqueDeviceHash != null && uniqueDeviceHash.length() > 0
				&& !uniqueDeviceHash.equals(fUniqueDeviceHash)) {
			fUniqueDeviceHash = uniqueDeviceHash;
			getSettings().put(sUniqueDeviceHashKey, fUniqueDeviceHash);
		}
	}

	/**
	 * Callbacks are invoked while the thread's monitor is held, except errorStatusChanged.
	 */
	public interface Listener {

		void validationStartet();

		void validationFinished(LicenseInfo licenseInfo, String licenseError);

		void testModeStatusChanged(boolean inTestPeriod,
				String title, String message, String checkboxLabel, boolean defaultValue);

		void betaPhaseStatusChanged(boolean inBetaPhase, String message);

		void errorStatusChanged(boolean hasError);
	}
}
