/*
 * Validates a licence key against a server and schedules what runs next on the validation job
 * thread. perform() builds or reuses a Validator, checks the reply with checkLicenseReply and
 * reports status to the owning ValidationJobThread. On success it queues a new CHECK job after a
 * wait. A reply saying activation is needed is answered with an ACTIVATION job instead. Failures
 * either fall back on the last validation date through handleErrorBasedOnValidationDate or prompt
 * the user to retry the same instance or clear the licence.
 */
package com.obrivik.validation;

import com.obrivik.i18n.I18n;
import com.obrivik.jobthread.Job;
import com.obrivik.jobthread.JobThreadException;
import com.obrivik.jobthread.MessageUserPrompt;
import com.obrivik.jobthread.WaitOnceJob;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.update.Version;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ValidateJob extends Job {

	/**
	 * Logs under the ValidationJobThread category, so both classes write to one logger name.
	 */
	static final Logger sLogger = Logger.getLogger(ValidationJobThread.class);

	static final String CHECK = "check";
	static final String ACTIVATION = "activation";
	static final String CODE = "code";
	static final String SUCCESS = "success";
	static final String ERROR = "error";
	static final String NAME = "name";
	static final String EMAIL = "email";
	static final String PRODUCT_ID = "software_product_id";
	static final String PRODUCT_VERSION = "software_version";
	static final String ERROR_101 = "101";
	static final String ERROR_102 = "102";
	static final String ERROR_103 = "103";
	static final String ERROR_104 = "104";
	static final String ERROR_105 = "105";
	static final String ERROR_106 = "106";
	static final String ERROR_107 = "107";

	private final ValidationJobThread fValidationJobThread;
	private final String fValidationServer;
	private final String fCommand;
	private final String fLicenseKey;
	private String fUniqueDeviceHash;
	private Date fInitialValidatedDate;
	private Date fLastValidatedDate;
	private boolean fIsManualValidation;
	private boolean fLastValidationSuccessful;

	private Validator fValidator;
	/**
	 * Counts perform() calls on this instance since the last reset; it persists across user
	 * retries because the prompt re-queues this same object.
	 */
	private int fRetryCount = 0;

	ValidateJob(ValidationJobThread jobThread, String validationServer, String command,
			String licenseKey, String uniqueDeviceHash, Date validatedDate, Date initialValidatedDate,
			boolean isManualValidation, boolean lastValidationSuccessful) {
		super(jobThread, 1000);
		fValidationJobThread = jobThread;
		fValidationServer = validationServer;
		fCommand = command;
		fLicenseKey = licenseKey;
		fUniqueDeviceHash = uniqueDeviceHash;
		fLastValidatedDate = validatedDate;
		fInitialValidatedDate = initialValidatedDate;
		fIsManualValidation = isManualValidation;
		fLastValidationSuccessful = lastValidationSuccessful;
	}

	@Override
	public void perform() throws JobThreadException {
		// On the sixth consecutive call the counter resets and the date-based fallback decides. It
		// either throws a fatal JobThreadException or schedules an hourly rerun and returns true,
		// so this branch never falls through.
		++fRetryCount;
		if (fRetryCount > 5) {
			fRetryCount = 0;
			if (handleErrorBasedOnValidationDate(null)) {
				return;
			}
		}
		try {
			// Marks validation as started; ValidationJobThread ignores the call if it is already
			// validating.
			fValidationJobThread.setValidationStatus(true, null, null, null);
			// Created lazily and kept, so a rerun of this instance reuses the same Validator.
			if (fValidator == null) {
				fValidator = new Validator(fI18n, fValidationServer, fCommand, fLicenseKey, fUniqueDeviceHash);
			}
			fValidator.run();
			HashMap<String, String> replyMap = fValidator.getResult();
			if (replyMap != null) {
				if (replyMap.containsKey(ERROR)) {
					// Code 107 on a CHECK request switches to a fresh ACTIVATION job carrying the
					// same state. On an ACTIVATION request the code goes on to checkLicenseReply,
					// which throws for it, so activation is not retried endlessly.
					if (ERROR_107.equals(replyMap.get(CODE)) && !ACTIVATION.equals(fCommand)) {
						sLogger.warn("Activation needed for key '" + fLicenseKey + "'.");
						setNextJob(new ValidateJob(fValidationJobThread, fValidationServer, ValidateJob.ACTIVATION,
								fLicenseKey, fUniqueDeviceHash, fLastValidatedDate, fInitialValidatedDate, fIsManualValidation, fLastValidationSuccessful));
						return;
					} else {
						sLogger.info("Not trying to activate invalid key '" + fLicenseKey + "'.");
					}
				} else {
					sLogger.info("Activation valid for key '" + fLicenseKey + "'.");
				}
				// Throws for any reply containing a code, a missing name or an unsuitable product
				// or version, sending control to the catch block below.
				checkLicenseReply(fI18n, replyMap, ObriVik.sAppVersion);
				String productId = replyMap.get(PRODUCT_ID);
				String productVersion = replyMap.get(PRODUCT_VERSION);
				String name = replyMap.get(NAME);
				String email = replyMap.get(EMAIL);
				if (email == null) {
					email = "";
				}
				// Takes the hash the validator actually used, so it can be persisted by
				// setValidationStatus and passed to the follow-up job.
				fUniqueDeviceHash = fValidator.getUniqueDeviceHash();
				LicenseInfo info = new LicenseInfo(fLicenseKey, name, email, productId, productVersion);
				fValidationJobThread.setValidationStatus(false, info, fUniqueDeviceHash, null);
				try {
					// If trusted time is unavailable the previous validation date is kept.
					fLastValidatedDate = fValidationJobThread.getTrustedTime();
				} catch (Exception ignore) {
				}
				Job nextJob = new ValidateJob(fValidationJobThread, fValidationServer, ValidateJob.CHECK,
						fLicenseKey, fUniqueDeviceHash, fLastValidatedDate, fInitialValidatedDate, false, true);
				// The next routine CHECK runs after 12 hours (43,200,000 ms), or 3 seconds when
				// ObriVik.sTestExpire is set. It is passed as not manual and as last successful,
				// so a later failure will still prompt the user.
				Job handlerJob = new WaitOnceJob(getJobThread(), ObriVik.sTestExpire ? 3 * 1000l : 12 * 60 * 60 * 1000l, nextJob);
				setNextJob(handlerJob);
			}
		} catch (Exception e) {
			sLogger.error(e);
			String errorMessage = e.getLocalizedMessage();
			if (errorMessage == null || errorMessage.length() == 0) {
				errorMessage = fI18n.format(Messages.VALIDATION_ERROR_UNKOWN_ERROR);
			}
			String message;
			// Errors that may be local or transient fall back on the last validation date. If that
			// fallback throws because there is no date or it has expired, the user sees the
			// no-device message instead.
			if (errorMessage.equals(fI18n.format(Messages.VALIDATOR_GENERATING_HASH_FAILED))
					|| errorMessage.equals(fI18n.format(Messages.VALIDATION_INVALID_REPLY))
					|| errorMessage.equals(fI18n.format(Messages.VALIDATION_ERROR_REPLY_NOT_UNDERSTOOD))) {
				try {
					handleErrorBasedOnValidationDate(errorMessage);
					return;
				} catch (Exception e2) {
					message = fI18n.format(Messages.VALIDATION_NEEDS_INTERNET_NO_DEVICE);
				}
			} else {
				if (errorMessage.equals(fI18n.format(Messages.VALIDATION_ERROR_INVALID_KEY))) {
					message = fI18n.format(Messages.VALIDATION_ACTIVATION_FAILED_WRONG_CODE_MESSAGE);
				} else {
					message = fI18n.format(Messages.VALIDATION_ACTIVATION_FAILED_MESSAGE);
				}
				message = message.replace("%Error%", errorMessage);
			}
			message = message.replaceAll("%AppName%", "ObriVik");
			fValidationJobThread.setValidationStatus(false, null, null, errorMessage);
			// Only a manual validation or one following a success prompts; Retry re-queues this
			// job, and Cancel runs UnsetLicenseJob. Otherwise the licence is cleared silently.
			if (fIsManualValidation || fLastValidationSuccessful) {
				fValidationJobThread.promptUser(new MessageUserPrompt(
						fValidationJobThread, fValidationJobThread.getDialogParentShell(), true,
						fI18n.format(Messages.VALIDATION_ACTIVATION_FAILED_TITLE), message,
						new String[] {fI18n.format(Messages.VALIDATION_RETRY), fI18n.format(Messages.VALIDATION_CANCEL) },
						this, new UnsetLicenseJob()));
			} else {
				setNextJob(new UnsetLicenseJob());
			}
		}
	}

	/**
	 * Returns true after scheduling an hourly retry when the last validation is still within a
	 * month. It throws a fatal exception when there was never a validation or the month has
	 * passed. A null message is replaced by a default that matches the case.
	 */
	private boolean handleErrorBasedOnValidationDate(String errorMessage)
			throws JobThreadException {
		boolean isFatal = false;
		if (fLastValidatedDate == null) {
			isFatal = true;
			if (errorMessage == null) {
				errorMessage = fI18n.format(Messages.VALIDATION_NEEDS_INTERNET_TO_UNLOCK);
			}
		} else {
			isFatal = isValidationExpired();
			if (errorMessage == null) {
				if (isFatal) {
					errorMessage = fI18n.format(Messages.VALIDATION_NEEDS_INTERNET_EVERY_MONTH);
				} else {
					errorMessage = fI18n.format(Messages.VALIDATION_TIMED_OUT);
				}
			}
		}
		errorMessage = errorMessage.replaceAll("%AppName%", "ObriVik");
		if (isFatal) {
			throw new JobThreadException(errorMessage, true);
		} else {
			sLogger.warn(errorMessage);
			// Reports a finished, preliminary state that keeps the current licence info, so the
			// licence stays usable while offline.
			fValidationJobThread.setValidationStatus(false, ObriVik.getLicenseInfo(), fUniqueDeviceHash,
					"Preliminary validation");
			fRetryCount = 0;
			Job handlerJob = new WaitOnceJob(fValidationJobThread, ObriVik.sTestExpire ? 3 * 1000l : 60 * 60 * 1000l, this);
			setNextJob(handlerJob);
			return true;
		}
	}

	/**
	 * Expiry is one calendar month after the last validation. For example, validated on 10 March,
	 * it expires after 10 April, so 11 April returns true. The local clock is used when trusted
	 * time fails.
	 */
	private boolean isValidationExpired() {
		Calendar expiry = Calendar.getInstance();
		expiry.setTime(fLastValidatedDate);
		expiry.add(Calendar.MONTH, 1);
		Date now;
		try {
			now = fValidationJobThread.getTrustedTime();
		} catch (Exception e) {
			now = new Date();
		}
		return now.after(expiry.getTime());
	}

	/**
	 * Throws a RuntimeException with a localized message for any rejected reply and returns
	 * normally only for an accepted one. An unparsable licensed version leaves licensedVersion
	 * null and major 0, while an unparsable appVersion propagates.
	 */
	static void checkLicenseReply(I18n i18n, HashMap<String,String> replyMap, String appVersion) {
		String product = replyMap.get(PRODUCT_ID);
		String name = replyMap.get(NAME);
		int licensedMajorVersion = 0;
		Version licensedVersion = null;
		try {
			licensedVersion = Version.parse(replyMap.get(PRODUCT_VERSION));
			licensedMajorVersion = versionComponentToInt(licensedVersion.getMajor());
		} catch (Exception ignore) {
		}
		Version version = Version.parse(appVersion);
		int majorVersion = versionComponentToInt(version.getMajor());
		int minorVersion = versionComponentToInt(version.getMinor());
		if (replyMap.containsKey(CODE)) {
			String code = replyMap.get(CODE);
			String errorMessage;
			if (ERROR_101.equals(code)) {
				errorMessage = i18n.format(Messages.VALIDATION_ERROR_INVALID_KEY);
			} else if (ERROR_102.equals(code)) {
				errorMessage = i18n.format(Messages.VALIDATION_ERROR_SOFTWARE_DEACTIVATED);
			} else if (ERROR_103.equals(code)) {
				errorMessage = i18n.format(Messages.VALIDATION_ERROR_ACTIVATION_LIMIT_REACHED);
			} else if (ERROR_104.equals(code)) {
				errorMessage = i18n.format(Messages.VALIDATION_ERROR_INVALID_INSTANCE_ID);
			} else if (ERROR_105.equals(code)) {
				errorMessage = i18n.format(Messages.VALIDATION_ERROR_INVALID_SECURITY_ID);
			} else if (ERROR_106.equals(code)) {
				errorMessage = i18n.format(Messages.VALIDATION_ERROR_INVALID_HASH);
			} else if (ERROR_107.equals(code)) {
				errorMessage = i18n.format(Messages.VALIDATION_ERROR_LICENSE_NOT_ACTIVATED_FOR_HASH);
			} else {
				errorMessage = i18n.format(Messages.VALIDATION_ERROR_UNKOWN_ERROR);
			}
			throw new RuntimeException(errorMessage);
		} else if (name == null) {
			throw new RuntimeException(i18n.format(Messages.VALIDATION_INVALID_REPLY));
		} else if (product != null && product.startsWith("ObriVik")) {
			// A licence with major version 2 or higher covers app majors up to its own, so licence
			// 2.x rejects app 3.0. Older licences cover apps below 2.1, so licence 1.x accepts 2.0
			// and rejects 2.1.
			if (licensedVersion == null || licensedMajorVersion == 0) {
				throw new RuntimeException(i18n.format(Messages.VALIDATION_INVALID_PRODUCT_VERSION));
			} else if (licensedMajorVersion >= 2 && (majorVersion > licensedMajorVersion)) {
				throw new RuntimeException(i18n.format(Messages.VALIDATION_LICENSED_FOR_OLD_VERSION));
			} else if (licensedMajorVersion < 2 && (majorVersion > 2 || (majorVersion == 2 && minorVersion >= 1))) {
				throw new RuntimeException(i18n.format(Messages.VALIDATION_LICENSED_FOR_OLD_VERSION));
			}
		} else {
			throw new RuntimeException(i18n.format(Messages.VALIDATION_WRONG_PRODUCT_ID));
		}
	}

	/**
	 * Null or non-numeric components yield 0, which checkLicenseReply treats as an invalid
	 * licensed version.
	 */
	private static int versionComponentToInt(String version) {
		try {
			return Integer.parseInt(version);
		} catch (Exception ignore) {
			return 0;
		}
	}

	/**
	 * Clears the licence key, which also notifies listeners and schedules the test-mode check.
	 */
	private class UnsetLicenseJob extends Job {

		protected UnsetLicenseJob() {
			super(fValidationJobThread, 1000);
		}

		@Override
		public void perform() {
			fValidationJobThread.setLicenseKey(null, null, null, false);
		}
	}
}
