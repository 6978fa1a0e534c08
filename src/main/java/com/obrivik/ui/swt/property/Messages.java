/*
 * Supplies localized strings for the property editors: when the class loads, Eclipse's NLS fills
 * each public static String field from the properties bundle named by BUNDLE_NAME.
 */
package com.obrivik.ui.swt.property;

import org.eclipse.osgi.util.NLS;

/**
 * Localized messages for com.obrivik.ui.swt.property
 */
public class Messages extends NLS {
    
    private static final String BUNDLE_NAME =
        "com.obrivik.ui.swt.property.messages" //$NON-NLS-1$
    ;
    /**
     * NLS matches each field to the bundle key with the same name, so renaming a field also means
     * renaming its key.
     */
    public static String FONT_PROPERTY_EDITOR_PROPORTIONAL_FONTS;
    public static String FONT_PROPERTY_EDITOR_MONOSPACE_FONTS;
    public static String PLOT_PROPERTY_EDITOR_STORY;
    public static String PLOT_PROPERTY_EDITOR_0;
    public static String PLOT_PROPERTY_EDITOR_EXTRACT_FROM_ARCHIVE;
    public static String PLOT_PROPERTY_EDITOR_MOVE_INTO_ARCHIVE;
    public static String PLOT_PROPERTY_EDITOR_PLOT_ASSIGNMENT;
    public static String PLOT_PROPERTY_EDITOR_DELETE_FROM_ALL_PLOTS;
    public static String PLOT_PROPERTY_EDITOR_DELETE_FROM_STORY;
    public static String RenamingDynamicOptionPropertyInfo_NameInUse;
    public static String PLOT_PROPERTY_EDITOR_ASSIGN_PLOT;
    public static String PROPERTY_EDITORS_SELECT;
    public static String PROPERTY_EDITORS_REMOVE_OPTION;
    public static String PROPERTY_EDITORS_SELECT_COLOR;
    
    static {
        // Runs once when the class is first used, so every field is set before callers can read
        // it.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
    
    /**
     * The private constructor keeps the class from being created; callers only read its static
     * fields.
     */
    private Messages() {
        // don't instantiate
    }
    
}
