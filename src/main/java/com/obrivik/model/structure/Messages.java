/*
 * Localized structure labels and a no-structure text; NLS fills each public static field from the
 * bundle entry of the same name when the class loads.
 */
package com.obrivik.model.structure;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.obrivik.model.structure.messages"; //$NON-NLS-1$

    public static String STATION_LABEL_ACT;
    public static String STATION_LABEL_SEQUENCE;
    public static String STATION_LABEL_STAGE;
    public static String STATION_LABEL_STEP;

    public static String NO_STRUCTURE;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages()
    {
    }
}
