/*
 * Loads localized message strings from a properties bundle into static fields through Eclipse NLS
 * when the class is first loaded.
 */
package com.obrivik.text.document.itext.rtf;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.obrivik.text.document.itext.rtf.messages"; //$NON-NLS-1$
    /**
     * NLS fills this field from the bundle key with the same name.
     */
    public static String RTF_WRITER_ERROR;

    private Messages() {
        // cannot be instanciated
    }

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
