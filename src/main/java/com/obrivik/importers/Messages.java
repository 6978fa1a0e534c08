/*
 * Holds localized importer message texts. The static block has Eclipse NLS fill each public static
 * String field from the messages bundle, matching field names to keys. The private constructor
 * prevents instances.
 */
package com.obrivik.importers;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.obrivik.importers.messages"; //$NON-NLS-1$
	public static String FINAL_DRAFT_IMPORTER_ERROR;
	public static String IMPORTER_ERROR;
	public static String IMPORTER_IO_ERROR;
	public static String NATIVE_IMPORTER_FILE_INCOMPLETE;
	public static String NATIVE_IMPORTER_XML_ERROR;
	public static String NATIVE_IMPORTER_CUSTOM_STRUCTURE_MODEL;
	public static String PLAIN_TEXT_IMPORTER_UNSUPPORTED_ENCODING;
	public static String RTF_IMPORTER_ERROR;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
