/*
 * Holds the localized strings for the text editor and the image dialogs. The static initializer
 * calls NLS.initializeMessages once when the class loads, filling each public static String field
 * from the bundle entry whose key matches the field name. The dialogs pass these field values to
 * I18n.format.
 */
package com.obrivik.ui.swt.text;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle in this package; NLS chooses the locale variant.
     */
    private static final String BUNDLE_NAME = "com.obrivik.ui.swt.text.messages"; //$NON-NLS-1$

    /**
     * Private because the class is used only through its static fields.
     */
    private Messages() {
        // Do not instantiate
    }

    static {
        // Must run before any field is read. NLS fills a field that has no matching key with a
        // missing-message text rather than leaving it null.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Labels for the text editor. Fields bind to keys by exact name, spelling included, so
     * renaming a field means renaming its key in the bundle too.
     */
    public static String TEXT_EDITOR_ALIGNMENT;
    public static String TEXT_EDITOR_ALIGN_CENTER;
    public static String TEXT_EDITOR_ALIGN_JUSTIFY;
    public static String TEXT_EDITOR_ALIGN_LEFT;
    public static String TEXT_EDITOR_ALIGN_RIGHT;
    public static String TEXT_EDITOR_BOLD;
    public static String TEXT_EDITOR_BULLET_LIST;
    public static String TEXT_EDITOR_CAPS_REGULAR;
    public static String TEXT_EDITOR_CAPS_ALL;
    public static String TEXT_EDITOR_CAPS_SMALL;
    public static String TEXT_EDITOR_COLOR_BACKGROUND;
    public static String TEXT_EDITOR_COLOR_FOREGROUND;
    public static String TEXT_EDITOR_COPY;
    public static String TEXT_EDITOR_CUT;
    public static String TEXT_EDITOR_EDIT_IMAGE_PROPERTIES;
    public static String TEXT_EDITOR_FILE_TYPE_IMAGES;
    public static String TEXT_EDITOR_FILE_TYPE_ALL_FILES;
    public static String TEXT_EDITOR_FONT_NAME;
    public static String TEXT_EDITOR_FONT_SIZE;
    public static String TEXT_EDITOR_FONT_SIZE_DECREASE;
    public static String TEXT_EDITOR_FONT_SIZE_INCREASE;
    public static String TEXT_EDITOR_INDENT_DECREASE;
    public static String TEXT_EDITOR_INDENT_INCREASE;
    public static String TEXT_EDITOR_INSERT_IMAGE;
    public static String TEXT_EDITOR_INSERT_IMAGE_ERROR;
    public static String TEXT_EDITOR_ITALIC;
    public static String TEXT_EDITOR_NUMBERED_LIST;
    public static String TEXT_EDITOR_PARAGRAPH_SPACING_BOTTOM;
    public static String TEXT_EDITOR_PARAGRAPH_SPACING_TOP;
    public static String TEXT_EDITOR_PASTE;
    public static String TEXT_EDITOR_SCRIPT_HALF_SUBSCRIPT;
    public static String TEXT_EDITOR_SCRIPT_HALF_SUPERSCRIPT;
    public static String TEXT_EDITOR_SCRIPT_NORMAL;
    public static String TEXT_EDITOR_SCRIPT_SUBSCRIPT;
    public static String TEXT_EDITOR_SCRIPT_SUPERSCRIPT;
    public static String TEXT_EDITOR_SELECT_ALL;
    public static String TEXT_EDITOR_SELECT_COLOR;
    public static String TEXT_EDITOR_STRIKE_OUT;
    public static String TEXT_EDITOR_STRIKE_OUT_COLOR;
    public static String TEXT_EDITOR_STRIKE_OUT_SELECT_COLOR;
    public static String TEXT_EDITOR_TABS;
    public static String TEXT_EDITOR_UNDERLINE;
    public static String TEXT_EDITOR_UNDERLINE_COLOR;
    public static String TEXT_EDITOR_UNDERLINE_DOUBLE;
    public static String TEXT_EDITOR_UNDERLINE_ERROR;
    public static String TEXT_EDITOR_UNDERLINE_SELECT_COLOR;
    public static String TEXT_EDITOR_UNDERLINE_SINGLE;
    public static String TEXT_EDITOR_UNDERLINE_WIGGLE;
    public static String TEXT_EDITOR_UNKOWN_ERROR;

    /**
     * Strings for the image properties dialog; ImageScaleDialog also uses the width and height
     * entries for its own fields.
     */
    public static String IMAGE_PROPERTIES_TITLE;
    public static String IMAGE_PROPERTIES_LEADING_MESSAGE;
    public static String IMAGE_PROPERTIES_TRAILING_MESSAGE;
    public static String IMAGE_PROPERTIES_RESET;
    public static String IMAGE_PROPERTIES_SIZE;
    public static String IMAGE_PROPERTIES_MARGINS;
    public static String IMAGE_PROPERTIES_WIDTH;
    public static String IMAGE_PROPERTIES_HEIGHT;
    public static String IMAGE_PROPERTIES_MARGIN_LEFT;
    public static String IMAGE_PROPERTIES_MARGIN_RIGHT;
    public static String IMAGE_PROPERTIES_MARGIN_TOP;
    public static String IMAGE_PROPERTIES_MARGIN_BOTTOM;
    public static String IMAGE_PROPERTIES_LOCK_PROPORTIONS;

    /**
     * Strings for the image scale dialog, covering its OK label when scaling down and the names of
     * its presets.
     */
    public static String IMAGE_SCALE_TITLE;
    public static String IMAGE_SCALE_LEADING_MESSAGE;
    public static String IMAGE_SCALE_APPLY_SCALE;
    public static String IMAGE_SCALE_ORIGINAL_SIZE;
    public static String IMAGE_SCALE_LOW_QUALITY;
    public static String IMAGE_SCALE_MEDIUM_QUALITY;
    public static String IMAGE_SCALE_HIGH_QUALITY;
}
