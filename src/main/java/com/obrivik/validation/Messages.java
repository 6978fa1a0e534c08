/*
 * Holds the localized validation, expiry and test-mode texts as static string fields that the
 * Eclipse NLS loader fills in from a properties bundle when the class is first initialized;
 * callers read the fields directly.
 */
package com.obrivik.validation;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * NLS resolves this as a properties file in this package and picks locale-specific variants
	 * for the current locale.
	 */
	private static final String BUNDLE_NAME = "com.obrivik.validation.messages"; //$NON-NLS-1$

	/**
	 * Private so the class is not instantiated; only its static fields carry data.
	 */
	private Messages() {
	}

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Each field name must match a key in the bundle exactly; renaming one without its key leaves
	 * the field with NLS's missing-message text instead of a translation.
	 */
	public static String CHECK_EXPIRE_DAYS;
	public static String CHECK_EXPIRE_EXPIRES_IN_X_DAYS;
	/**
	 * getDaysString in the expiry check replaces every "%Days%" in this text with the day count,
	 * so for 5 days the placeholder becomes "5".
	 */
	public static String CHECK_EXPIRE_IN_DAYS_PATTERN;
	public static String CHECK_EXPIRE_ONE_DAY;
	public static String CHECK_EXPIRE_TODAY;
	public static String CHECK_TEST_RESTORE_INTERNET;
	public static String TRUSTED_TIME_NEEDS_INTERNET;
	public static String VALIDATION_ACTIVATION_FAILED_MESSAGE;
	public static String VALIDATION_ACTIVATION_FAILED_WRONG_CODE_MESSAGE;
	public static String VALIDATION_ACTIVATION_FAILED_TITLE;
	public static String VALIDATION_CANCEL;
	public static String VALIDATION_ERROR_ACTIVATION_LIMIT_REACHED;
	public static String VALIDATION_ERROR_INVALID_HASH;
	public static String VALIDATION_ERROR_INVALID_INSTANCE_ID;
	public static String VALIDATION_ERROR_INVALID_KEY;
	public static String VALIDATION_ERROR_INVALID_SECURITY_ID;
	public static String VALIDATION_ERROR_LICENSE_NOT_ACTIVATED_FOR_HASH;
	public static String VALIDATION_ERROR_REPLY_NOT_UNDERSTOOD;
	public static String VALIDATION_ERROR_OCCURRED;
	public static String VALIDATION_ERROR_SOFTWARE_DEACTIVATED;
	public static String VALIDATION_ERROR_TITLE;
	public static String VALIDATION_ERROR_UNKOWN_ERROR;
	public static String VALIDATION_IN_TEST_MODE;
	public static String VALIDATION_INVALID_REPLY;
	public static String VALIDATION_NEEDS_INTERNET_EVERY_MONTH;
	public static String VALIDATION_NEEDS_INTERNET_NO_DEVICE;
	public static String VALIDATION_NEEDS_INTERNET_TO_UNLOCK;
	public static String VALIDATION_OK;
	public static String VALIDATION_RETRY;
	public static String VALIDATION_TEST_MODE_EXPIRED;
	public static String VALIDATION_TEST_PERIOD_REGULAR;
	public static String VALIDATION_TIMED_OUT;
	public static String VALIDATION_WRONG_PRODUCT_ID;
	public static String VALIDATION_INVALID_PRODUCT_VERSION;
	public static String VALIDATION_LICENSED_FOR_OLD_VERSION;
	public static String VALIDATOR_GENERATING_HASH_FAILED;
	public static String VALIDATOR_INVALID_LICENSE_CODE_FORMAT;
}
