/*
 * At class load, NLS fills each public static field with the bundle entry keyed by that field's
 * name.
 */
package com.obrivik.util;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.obrivik.util.messages"; //$NON-NLS-1$

	/**
	 * Each field name must match a key in the bundle exactly.
	 */
	public static String NAMED_EDIT_COMPOSITION;
	public static String NAMED_EDIT_REDO;
	public static String NAMED_EDIT_UNDO;
	public static String TODAY;
	public static String YESTERDAY;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages () {
	}

}
