package com.obrivik.i18n;

/**
 * Interface with names of internationalization parameters.
 */
public interface I18nParameters {
	/** {@value} */
	String kDocumentType = "doctype";

	/** {@value} */
	String kStepLabel = "steplabel";
}
