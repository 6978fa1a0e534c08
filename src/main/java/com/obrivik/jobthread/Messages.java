/*
 * Loads the message bundle into its public static String fields by name when the class first
 * initializes.
 */
package com.obrivik.jobthread;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.obrivik.jobthread.messages"; //$NON-NLS-1$
	/**
	 * Set from the bundle key of this exact name.
	 */
	public static String JOB_THREAD_UNKNOWN_ERROR;


	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
	
	
}
