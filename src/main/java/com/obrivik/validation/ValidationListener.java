package com.obrivik.validation;

/**
 * A listener to the validation process.
 */
public interface ValidationListener {
	/** The license info has changed */
	public void licenseInfoChanged(LicenseInfo licenseInfo);
	/** Validation process started */
	public void validationStarted();
	/** Validation process finished */
	public void validationFinished(LicenseInfo licenseInfo, String validationSummary);
}
