/*
 * Holds autosave dialog and error strings as static fields, which NLS fills when the class loads
 * by matching each field name to a key in the messages bundle.
 */
package com.obrivik.autosave;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String	BUNDLE_NAME	= "com.obrivik.autosave.messages"; //$NON-NLS-1$

	public static String			AUTO_SAVE_DIALOG_MESSAGE;

	public static String			AUTO_SAVE_ERROR_MESSAGE;

	public static String			AUTO_SAVE_ERROR_TITLE;

	public static String			AUTO_SAVE_OK;

	public static String			AUTO_SAVE_RETRY;

	public static String			AUTO_SAVE_SEND_ERROR_REPORT;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only static access is needed.
	 */
	private Messages() {}
}
