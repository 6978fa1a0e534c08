/*
 * Supplies localized exporter type names and export error texts. The static initializer fills each
 * public static String field from the bundle entry whose key matches the field's name.
 */
package com.obrivik.exporters;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle the fields are read from.
     */
    private static final String BUNDLE_NAME = "com.obrivik.exporters.messages";
    
    public static String WORD_EXPORTER_TYPE_NAME;
    public static String RTF_EXPORTER_TYPE_NAME;
    public static String OOXML_EXPORTER_TYPE_NAME;
    public static String FINAL_DRAFT_EXPORTER_TYPE_NAME;
    public static String PDF_EXPORTER_TYPE_NAME;
    public static String EXPORTER_FILE_ERROR;
    public static String EXPORTER_IO_ERROR;
    public static String EXPORTER_UNKNOWN_ERROR;
    public static String FINAL_DRAFT_EXPORTER_UNMARSHALL_ERROR;
    public static String OOXML_EXPORTER_ERROR;
    public static String RTF_EXPORTER_ERROR;
    public static String NATIVE_EXPORTER_TYPE_NAME;
    public static String EPUB_EXPORTER_TYPE_NAME;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class is only used through its static fields.
     */
    private Messages() {
    }
}
