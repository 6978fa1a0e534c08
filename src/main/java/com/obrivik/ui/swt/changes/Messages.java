/*
 * Holds the localized strings of the change-tracking UI as public static fields filled by Eclipse
 * NLS. When the class is first initialized, the static block loads the properties bundle named by
 * BUNDLE_NAME and gives each field the value of the key with the same name. Other classes read the
 * fields directly, for example Messages.CHANGES_REVISION as a table column property, and often
 * pass them through I18n.format before display. No instance is ever created; the class exists only
 * to carry these fields.
 */
package com.obrivik.ui.swt.changes;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle, looked up on the classpath; moving or renaming the
     * properties file without updating this string breaks the lookup for every field.
     */
    private static final String BUNDLE_NAME = "com.obrivik.ui.swt.changes.messages"; //$NON-NLS-1$
    /**
     * Each field name is also its bundle key, so renaming a field means renaming the matching key
     * in every properties file as well.
     */
    public static String CHANGES_HIGHLIGHT_INLINE;
    public static String CHANGES_HIGHLIGHT_UNDERLINE;
    public static String CHANGES_HIGHLIGHT_MARGIN;
    public static String CHANGES_SHOW_CHANGES;
    public static String CHANGES_TRACK_CHANGES;
    public static String CHANGES_TRACK_AND_SHOW_CHANGES;
    public static String CHANGES_SHOW_CHANGE_HOVER_WINDOW;
    public static String CHANGES_TRACK;
    public static String CHANGES_PAUSE;
    public static String CHANGES_PREVIOUS_CHANGE;
    public static String CHANGES_NEXT_CHANGE;
    public static String CHANGES_ACCEPT_CHANGE;
    public static String CHANGES_ACCEPT_CHANGE_AND_NEXT;
    public static String CHANGES_ACCEPT_COMPLEX_CHANGE;
    public static String CHANGES_ACCEPT_CHANGES;
    public static String CHANGES_CHANGE_ACCEPTED;
    public static String CHANGES_REJECT_CHANGE;
    public static String CHANGES_REJECT_CHANGE_AND_NEXT;
    public static String CHANGES_REJECT_COMPLEX_CHANGE;
    public static String CHANGES_REJECT_CHANGES;
    public static String CHANGES_CHANGE_REJECTED;
    /**
     * Also used as the accept and reject button labels of the delete-revision question in
     * ManageRevisionsDialog.
     */
    public static String CHANGES_ACCEPT_ALL_VISIBLE_CHANGES;
    public static String CHANGES_REJECT_ALL_VISIBLE_CHANGES;
    public static String CHANGES_ACCEPT_ALL_CHANGES;
    public static String CHANGES_REJECT_ALL_CHANGES;
    public static String CHANGES_MARK_AS_CHANGED;
    public static String CHANGES_MARK_AS_UNCHANGED;
    public static String CHANGES_INSERT_COMMENT;
    public static String CHANGES_START_NEW_REVISION;
    public static String CHANGES_SIMPLIFY_CHANGES;
    public static String CHANGES_SIMPLIFIED_NOTHING;
    public static String CHANGES_SIMPLIFIED_SUPERFLUOUS_REMOVEDS;
    public static String CHANGES_SIMPLIFIED_NO_CHANGE_EDITS;
    public static String CHANGES_CLEAR_TIMESTAMPS;
    public static String CHANGES_NO_CHANGE_FOUND_TITLE;
    public static String CHANGES_NO_CHANGE_FOUND_MESSAGE;
    public static String CHANGES_NO_CHANGES_UNTIL_START;
    public static String CHANGES_NO_CHANGES_UNTIL_END;
    public static String CHANGES_NO_CHANGES_YET;
    public static String CHANGES_SEARCH_FROM_DOC_END;
    public static String CHANGES_SEARCH_FROM_DOC_START;
    public static String CHANGES_COMMENTED_BY;
    public static String CHANGES_COMMENTED;
    public static String CHANGES_INSERTED_BY;
    public static String CHANGES_INSERTED;
    public static String CHANGES_REMOVED_BY;
    public static String CHANGES_REMOVED;
    public static String CHANGES_CHANGED_BY;
    public static String CHANGES_CHANGED;
    public static String CHANGES_AUTHOR;
    public static String CHANGES_AUTHOR_COLOR_COLUMN;
    /**
     * Serves both as the revision table's single column property and as the label source passed to
     * its label provider.
     */
    public static String CHANGES_REVISION;
    public static String CHANGES_REVISION_NAME_LABEL;
    public static String CHANGES_REVISION_COLOR_LABEL;
    public static String CHANGES_NEW_REVISION;
    public static String CHANGES_ACTIVATE_REVISION;
    public static String CHANGES_DELETE_REVISION;
    public static String CHANGES_CONFIGURE_CHANGE_DISPLAY_ACTION;
    public static String CHANGES_CONFIGURE_CHANGE_DISPLAY_TITLE;
    public static String CHANGES_CHANGE_DISPLAY_REVISIONS_TITLE;
    public static String CHANGES_CHANGE_X_OF_N;
    public static String CHANGES_NO_CHANGES;
    public static String CHANGES_ONE_CHANGE;
    public static String CHANGES_N_CHANGES;
    public static String CHANGES_X_OF_Y_SELECTED;
    public static String CHANGES_SHOW_CHANGES_FROM_AUTHORS;
    public static String CHANGES_MANAGE_REVISIONS_ACTION;
    public static String CHANGES_MANAGE_REVISIONS_TITLE;
    /**
     * Title and text of the question shown before deleting a revision that still has attributed
     * changes.
     */
    public static String CHANGES_REVISION_HAS_CHANGES_TITLE;
    public static String CHANGES_REVISION_HAS_CHANGES_MESSAGE;
    public static String CHANGES_DISPLAY_SETTINGS_PAGE;
    public static String CHANGES_MANAGE_REVISIONS_PAGE;
    public static String CHANGES_RECORD_TIMESTAMPS;
    public static String CHANGES_COLOR_MODE_AUTHOR;
    public static String CHANGES_COLOR_MODE_AUTHOR_BG;
    public static String CHANGES_COLOR_MODE_REVISION;
    public static String CHANGES_COLOR_MODE_REVISION_BG;
    public static String CHANGES_SHOW_REVISIONS_LABEL;
    public static String CHANGES_SHOW_REVISIONS_CURRENT;
    public static String CHANGES_SHOW_REVISIONS_ALL;
    /**
     * Title, leading and trailing message text, and the three option labels used by
     * QuitTrackingDialog.
     */
    public static String CHANGES_QUIT_TRACKING;
    public static String CHANGES_QUIT_MESSAGE_LEADING;
    public static String CHANGES_QUIT_MESSAGE_TRAILING;
    public static String CHANGES_QUIT_DO_NOTHING;
    public static String CHANGES_QUIT_ACCEPT_ALL;
    public static String CHANGES_QUIT_REJECT_ALL;
    public static String CHANGES_ACTIVE_REVISION_EXTENSION;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private, so the class is used only through its static fields, which the static initializer
     * has already filled by the time any of them is read.
     */
    private Messages() {
    }
}
