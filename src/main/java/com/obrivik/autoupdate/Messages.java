/*
 * Holds the auto-update package's user-facing texts as public static String fields. When the class
 * first loads, its static initializer has NLS fill each field from the resource bundle entry whose
 * key matches the field's name. The other classes pass these values to I18n.format before showing
 * them in dialogs or errors.
 */
package com.obrivik.autoupdate;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Bundle base name, resolved on the classpath to com/obrivik/autoupdate/messages.properties
	 * plus any locale variants.
	 */
	private static final String BUNDLE_NAME = "com.obrivik.autoupdate.messages";

	/**
	 * Fields stay public, static and non-final because NLS assigns them by reflection; renaming
	 * one means renaming its bundle key too.
	 */
	public static String DOWNLOAD_FAILED;

	public static String DOWNLOAD_MD5;

	public static String DOWNLOAD_PROGRESS_DOWNLOADING;

	public static String DOWNLOAD_PROGRESS_TITLE;

	public static String DOWNLOAD_URL;

	public static String EXTRACT_INSTALL_NOT_FOUND;

	public static String EXTRACT_INVALID_UPDATE;

	public static String EXTRACT_NOT_IMPLEMENTED;

	public static String EXTRACT_RUNS_IN_ECLIPSE;

	public static String EXTRACT_UNPACK;

	public static String EXTRACT_UNPACK_PERMANENT;

	public static String PROMPT_INSTALL_INSTALL;

	public static String PROMPT_INSTALL_LATER;

	public static String PROMPT_INSTALL_MESSAGE;

	public static String PROMPT_INSTALL_TITLE;

	public static String UPDATE_AVAILABLE_CHANGES_SHELL_TITLE;

	public static String UPDATE_AVAILABLE_CHANGES_TITLE;

	public static String UPDATE_AVAILABLE_DOWNLOAD_LATER;

	public static String UPDATE_AVAILABLE_ERROR_LOADING_REPORT;

	public static String UPDATE_AVAILABLE_MESSAGE;

	public static String UPDATE_AVAILABLE_PROMPT_TITLE;

	public static String UPDATE_AVAILABLE_SHOW_CHANGES;

	public static String UPDATE_AVAILABLE_SHOW_CHANGES_ERROR_MESSAGE;

	public static String UPDATE_AVAILABLE_SHOW_CHANGES_ERROR_TITLE;

	public static String UPDATE_AVAILABLE_START_DOWNLOAD;

	public static String NO_UPDATE_AVAILABLE_TITLE;

	/**
	 * NoUpdateAvailableUserPrompt replaces %AppName% and %CurrentVersionName% in this text after
	 * formatting it.
	 */
	public static String NO_UPDATE_AVAILABLE_MESSAGE;

	public static String UPDATE_ERROR_MESSAGE;

	public static String UPDATE_ERROR_OK;

	public static String UPDATE_ERROR_RETRY;

	public static String UPDATE_ERROR_TITLE;

	static {
		/* Initialize resource bundle. */
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class is used only through its static fields, so it is never instantiated.
	 */
	private Messages() {
	}
}
