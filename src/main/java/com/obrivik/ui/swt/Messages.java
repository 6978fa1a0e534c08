/*
 * Holds the interface texts of the SWT user interface as public static String fields, which
 * Eclipse NLS fills from a properties bundle. The first time any field is touched, the static
 * initializer passes BUNDLE_NAME and this class to NLS.initializeMessages. That call reads the
 * bundle for the current locale and gives each field the value stored under the key spelled
 * exactly like the field's name. Callers then read the fields directly and nothing here looks a
 * value up again. The field declarations and the keys in every locale's properties file must
 * therefore stay in step, name for name.
 */
package com.obrivik.ui.swt;

import org.eclipse.osgi.util.NLS;

/**
 * Subclassing NLS lets NLS.initializeMessages treat this class as a message holder, and it makes
 * the static helpers of NLS, such as bind, callable as Messages.bind. The class keeps no instance
 * state. Every value lives in a static field shared by the whole JVM once class initialization has
 * finished, and the JVM makes those values visible to every thread from then on without further
 * locking.
 */
public class Messages extends NLS {
    /**
     * Base name of the bundle in dotted form. NLS turns the dots into path separators, appends
     * locale suffixes and .properties, and resolves the resulting files through the class loader
     * of Messages, so the files must sit in this class's own package. For a default locale of
     * de_CH the candidates are messages_de_CH.properties, then messages_de.properties, then
     * messages.properties. A key found in a more specific file is not replaced by a less specific
     * one. Because this field is private and final, NLS skips it when assigning values, so it
     * needs no key. The NON-NLS marker tells the Eclipse string-externalization check to leave
     * this literal alone.
     */
    private static final String BUNDLE_NAME = "com.obrivik.ui.swt.messages"; //$NON-NLS-1$
    
    /**
     * Receives the bundle entry whose key is exactly ABOUT_TITLE. Keys are case-sensitive, so an
     * entry spelled About_Title would not match. A public static String field with no matching key
     * does not stay null: NLS gives it a placeholder text naming the key and the bundle, so a
     * mismatch shows up on screen rather than as a NullPointerException. The Java compiler cannot
     * check any of this; only running the program reveals a key that does not match.
     */
    public static String ABOUT_TITLE;
    public static String ABOUT_LICENSE;
    public static String ABOUT_MESSAGE;
    
    /**
     * Fields next to each other share a prefix only by naming habit, and NLS matches each one to
     * its key on its own. Reordering or regrouping these declarations therefore changes nothing at
     * runtime. Renaming a field, however, means renaming its key in the base file and in every
     * locale file in the same step; otherwise the renamed field gets the placeholder and the old
     * key is simply not assigned to anything.
     */
    public static String ADD_CHARACTER_ACTION_CHARACTER_DIALOG_TITLE;
    public static String ADD_CHARACTER_ACTION_LABEL;
    public static String ADD_PLOT_ACTION_LABEL;

    /**
     * Like every field here, each of these gets its text once, during class initialization, for
     * the locale in effect when the bundle was loaded. Changing the default locale afterwards does
     * not refresh any of them, because nothing in this class reloads the bundle. Showing a
     * different language therefore needs a new JVM or a fresh class loader.
     */
    public static String ANALYSIS_PANEL_CHARACTERS;
    public static String ANALYSIS_PANEL_COUNT_COLUMN;
    public static String ANALYSIS_PANEL_DAY_FRAMES;
    public static String ANALYSIS_PANEL_ELEMENT_COLUMN;
    public static String ANALYSIS_PANEL_FRAMES;
    public static String ANALYSIS_PANEL_INSIDE_FRAMES;
    public static String ANALYSIS_PANEL_LOCATIONS;
    public static String ANALYSIS_PANEL_NIGHT_FRAMES;
    public static String ANALYSIS_PANEL_OUTSIDE_FRAMES;
    public static String ANALYSIS_PANEL_SCENES;
    public static String ANALYSIS_PANEL_STEPS;
    public static String ANALYSIS_PANEL_TWILIGHT_FRAMES;

    /**
     * A new key only has to exist in the base messages.properties for its field to get a value.
     * Locale files that do not carry it yet fall back, key by key, to the less specific files, so
     * a translation can lag behind without producing a placeholder.
     */
    public static String ANNOTATIONS_PANEL_ANNOTATIONS_FOR_ACTIVE_ELEMENT;
    public static String ANNOTATIONS_PANEL_ANNOTATIONS_FOR_ALL_ELEMENTS;
    public static String ANNOTATIONS_PANEL_SAVE_AS_TEMPLATE;
    public static String ANNOTATIONS_PANEL_LOAD_FROM_TEMPLATE;
    public static String ANNOTATIONS_PANEL_CLEAR_ALL;
    public static String ANNOTATIONS_PANEL_CLEAR_TEMPLATE;
    public static String ANNOTATIONS_PANEL_SHOW_REFERENCES;
  
    /**
     * Numbered parts are separate keys, and NLS sees no link between them. Each part resolves on
     * its own, so a locale file that lacks only INFO_3 yields a fallback or placeholder for that
     * part while the others show translated text. A fifth part would need both a new field here
     * and a new key in the files.
     */
    public static String ARCHIVE_MODE_INFO_DIALOG_INFO_1;
    public static String ARCHIVE_MODE_INFO_DIALOG_INFO_2;
    public static String ARCHIVE_MODE_INFO_DIALOG_INFO_3;
    public static String ARCHIVE_MODE_INFO_DIALOG_INFO_4;
    public static String ARCHIVE_MODE_INFO_DIALOG_TITLE;

    /**
     * The BACKUP_EXISTS set and the BACKUPS_EXIST set are distinct keys. NLS does no plural
     * handling, so choosing between the two wordings is up to whatever code reads them, and each
     * set needs its own entries in every locale file.
     */
    public static String AUTO_SAVE_BACKUP_EXISTS_TITLE;
    public static String AUTO_SAVE_BACKUP_EXISTS_MESSAGE;
    public static String AUTO_SAVE_BACKUP_EXISTS_OPEN;
    public static String AUTO_SAVE_BACKUP_EXISTS_DISCARD;
    public static String AUTO_SAVE_BACKUPS_EXIST_TITLE;
    public static String AUTO_SAVE_BACKUPS_EXIST_MESSAGE;
    public static String AUTO_SAVE_BACKUPS_EXIST_OPEN_ALL;
    public static String AUTO_SAVE_BACKUPS_EXIST_DISCARD_ALL;

    /**
     * Standing alone in its group makes no difference: this key is resolved exactly like the
     * grouped ones, by its full field name.
     */
    public static String BLANK_PAPER_PANEL_STATUS_TEXT;

    /**
     * Keys must match the declared field names exactly, including forms such as
     * CHARACTER_PANEL_PROFIL and CHARACTER_PANEL_WIKI_LINK_PECULARITIES below. Changing the
     * spelling of any field name without changing the key in every file leaves that field holding
     * the placeholder.
     */
    public static String CHARACTER_PANEL_CHARACTER;
    public static String CHARACTER_PANEL_CHARACTERS;
    public static String CHARACTER_PANEL_CREATE_CHARACTER;
    public static String CHARACTER_PANEL_DESCRIPTION;
    public static String CHARACTER_PANEL_DELETE_OTHER_CHARACTER;
    public static String CHARACTER_PANEL_DISPOSITIONS;
    public static String CHARACTER_PANEL_DRAMATIC_PROPERTIES;
    public static String CHARACTER_PANEL_EMPTY_NAME_TEXT;
    public static String CHARACTER_PANEL_MENTIONS_ANNOTATIONS;
    public static String CHARACTER_PANEL_MENTIONS_CHARACTER_FIELDS;
    public static String CHARACTER_PANEL_MENTIONS_EXPOSE;
    public static String CHARACTER_PANEL_MENTIONS_IDEAS;
    public static String CHARACTER_PANEL_MENTIONS_LOCATIONS;
    public static String CHARACTER_PANEL_MENTIONS_PLOTS;
    public static String CHARACTER_PANEL_MENTIONS_SCRIPT;
    public static String CHARACTER_PANEL_MENTIONS_SCRIPT_ROLES;
    public static String CHARACTER_PANEL_MENTIONS_SCRIPT_TEXT;
    public static String CHARACTER_PANEL_MENTIONS_TREATMENT;
    public static String CHARACTER_PANEL_MERGE_CHARACTERS;
    public static String CHARACTER_PANEL_NAME_IN_USE;
    public static String CHARACTER_PANEL_NO_CHARACTERS_MESSAGE;
    public static String CHARACTER_PANEL_PROFIL;
    public static String CHARACTER_PANEL_REPLACE_EVERYWHERE;
    public static String CHARACTER_PANEL_SELECTED_CHARACTER;
    public static String CHARACTER_PANEL_SORT_BY_TOTAL_USAGE;
    public static String CHARACTER_PANEL_SORT_BY_ORDER_OF_APPEARANCE;
    public static String CHARACTER_PANEL_SORT_BY_DIALOG_LENGTH;
    public static String CHARACTER_PANEL_SORT_ALPHABETICALLY;
    public static String CHARACTER_PANEL_SORT_MANUALLY;
    /**
     * Values under these keys come from the bundle like any other text, so each locale file may
     * carry its own value for them. A locale file that omits one falls back to the entry in a less
     * specific file, down to the base messages.properties.
     */
    public static String CHARACTER_PANEL_WIKI_LINK_CHARACTER_DEVELOPMENT;
    public static String CHARACTER_PANEL_WIKI_LINK_CONFLICT;
    public static String CHARACTER_PANEL_WIKI_LINK_CREDO;
    public static String CHARACTER_PANEL_WIKI_LINK_DRAMATIC_FUNCTION;
    public static String CHARACTER_PANEL_WIKI_LINK_NEED;
    public static String CHARACTER_PANEL_WIKI_LINK_PECULARITIES;
    public static String CHARACTER_PANEL_WIKI_LINK_WANT;
    public static String CHARACTER_PANEL_WIKI_LINK_WOUND;
    
    /**
     * Values read from a properties file follow the usual escape rules of that format: a
     * backslash-n inside a value becomes a line break in the field, and a backslash at the end of
     * a line joins the next line onto the value. Long multi-line texts can therefore be kept
     * readable in the file without affecting the resulting string.
     */
    public static String CHARACTER_PROPERTIES_DIALOG_INFO;
    public static String CHARACTER_PROPERTIES_DIALOG_MAIN_CHARACTER;
    public static String CHARACTER_PROPERTIES_DIALOG_NAME_HINT;
    public static String CHARACTER_PROPERTIES_DIALOG_REGULAR_CHARACTER;
    
    /**
     * This key has no group prefix. NLS only cares that the entry in the files is spelled
     * CLEAR_RECENT_FILES, with no prefix added.
     */
    public static String CLEAR_RECENT_FILES;
    
    /**
     * The two message parts are two keys, and NLS does not join them. Any combining happens
     * wherever the fields are read, so each part must be translated so that it still works next to
     * the other.
     */
    public static String CONFIRM_AUTO_CRASHLOG_DIALOG_ALWAYS_SEND_LABEL;
    public static String CONFIRM_AUTO_CRASHLOG_DIALOG_MESSAGE_PART_1;
    public static String CONFIRM_AUTO_CRASHLOG_DIALOG_MESSAGE_PART_2;
    public static String CONFIRM_AUTO_CRASHLOG_DIALOG_PRIVACY_STATEMENT_LINK;
    public static String CONFIRM_AUTO_CRASHLOG_DIALOG_PRIVACY_STATEMENT_NAME;
    public static String CONFIRM_AUTO_CRASHLOG_DIALOG_TITLE;

    /**
     * These fields are non-final on purpose, because NLS assigns them by reflection and skips
     * final fields. The flip side is that any code in the program could assign one of them, and
     * such an assignment would change the text for every reader in the JVM.
     */
    public static String CONVERT_TO_MOVIE_DOCUMENT;
    public static String CONVERT_TO_NOVEL_DOCUMENT;
    public static String CONVERT_TO_STEP;
    public static String CONVERT_TO_SCENE;
    public static String CONVERT_TO_SUBSCENE;
    
    /**
     * Heading, body and footer are three separate keys. Each can fall back to a different locale
     * file on its own, so a partial translation can mix languages within one screen.
     */
    public static String CRASH_DIALOG_CRASH_REPORT_REWARD_BODY;
    public static String CRASH_DIALOG_CRASH_REPORT_REWARD_FOOTER;
    public static String CRASH_DIALOG_CRASH_REPORT_REWARD_HEADING;
    
    /**
     * The colour, name and delete entries in this group are plain keys. The fields ending in
     * _PATTERN below carry no special meaning for NLS; they differ only in how the reading code
     * uses their values.
     */
    public static String CURRENT_PLOT_EDITOR_EDIT_PLOT_COLOR;
    public static String CURRENT_PLOT_EDITOR_DELETE_PLOT;
    /**
     * A value passed through NLS.bind has its {0}, {1} and similar markers replaced by the
     * arguments in order. For example, a value of the form Delete {0} bound with the argument X
     * becomes Delete X. A marker whose argument is not supplied is replaced by a fixed
     * missing-argument text rather than throwing. A value read directly, without bind, shows the
     * braces literally.
     */
    public static String CURRENT_PLOT_EDITOR_DELETE_PLOT_PATTERN;
    public static String CURRENT_PLOT_EDITOR_DUPLICATE_PLOT;
    public static String CURRENT_PLOT_EDITOR_DUPLICATE_PLOT_PATTERN;
    public static String CURRENT_PLOT_EDITOR_EDIT_PLOT;
    public static String CURRENT_PLOT_EDITOR_EDIT_PLOT_NAME;
    public static String CURRENT_PLOT_EDITOR_EDIT_PLOT_NAME_TOOL_TIP;
    public static String CURRENT_PLOT_EDITOR_EDIT_PLOT_PATTERN;
    public static String CURRENT_PLOT_EDITOR_NAME_PATTERN;
    public static String CURRENT_PLOT_EDITOR_NEW_PLOT;
    public static String CURRENT_PLOT_EDITOR_PICK_COLOR;
    public static String CURRENT_PLOT_EDITOR_SET_PLOT_TOOL_TIP;
    public static String CURRENT_PLOT_EDITOR_STORY;
    
    /**
     * Each of these dialog texts is a separate key. Changing the wording in one locale file
     * affects only that locale and leaves the other files and the base file untouched.
     */
    public static String DELETE_PLOT_ACTION_CONFIRM_DELETE_TITLE;
    public static String DELETE_PLOT_ACTION_DELETE_ALL_ELEMENTS;
    public static String DELETE_PLOT_ACTION_DELETE_PLOT_AND_ELEMENTS;
    public static String DELETE_PLOT_ACTION_DELETE_STORY_ELEMENTS_OR_REMOVE_ASSIGNMENT_INFO;
    public static String DELETE_PLOT_ACTION_DELETING_PLOT_REMOVES_ASSIGNMENT_INFO;
    public static String DELETE_PLOT_ACTION_REMOVE_PLOT_ASSIGNMENT;
    public static String DELETE_PLOT_ACTION_WILL_DELETE_CONTAINED_ELEMENTS_INFO;
    public static String DELETE_PLOT_ACTION_WILL_DELETE_EXCLUSIVE_ELEMENTS_INFO;
    
    /**
     * The leading and trailing messages are separate keys. NLS loads both without knowing what
     * sits between them in the dialog.
     */
    public static String DIALOG_NUMBERS_TITLE;
    public static String DIALOG_NUMBERS_LEADING_MESSAGE;
    public static String DIALOG_NUMBERS_TRAILING_MESSAGE;
    
    /**
     * The two document-type labels come from the bundle, so any comparison against them yields
     * locale-dependent results. Only the field names stay the same across languages; their values
     * do not.
     */
    public static String DOCUMENT_TYPE_MOVIE;
    public static String DOCUMENT_TYPE_NOVEL;
    
    /**
     * These two error texts and the long group after them share one prefix only by naming habit;
     * NLS resolves each field on its own.
     */
    public static String DRAMA_QUEEN_INTERNAL_ERROR_FIRST_WINDOW;
    public static String DRAMA_QUEEN_INTERNAL_ERROR_NEW_WINDOW;
    
    public static String DRAMA_QUEEN_ABOUT;
    public static String DRAMA_QUEEN_ACCESS_DENIED;
    public static String DRAMA_QUEEN_ADD_CRASH_INFO;
    public static String DRAMA_QUEEN_ALL_FILES_FILTER;
    public static String DRAMA_QUEEN_AUTO_CRASH_LOGS_ACTIVATED;
    public static String DRAMA_QUEEN_CLOSE_DOCUMENTS_TO_CONTINUE;
    public static String DRAMA_QUEEN_DEMO_POPUP_TEXT;
    public static String DRAMA_QUEEN_DEMO_POPUP_TITLE;
    public static String DRAMA_QUEEN_ERROR_REPORT;
    public static String DRAMA_QUEEN_ERROR_WHILE_LOADING_TITLE;
    public static String DRAMA_QUEEN_EXAMPLE_ERROR_TEXT;
    public static String DRAMA_QUEEN_EXAMPLE_ERROR_TITLE;
    public static String DRAMA_QUEEN_EXAMPLE_ERROR_UNKNOWN;
    public static String DRAMA_QUEEN_FEEDBACK;
    public static String DRAMA_QUEEN_FEEDBACK_ERROR;
    public static String DRAMA_QUEEN_FEEDBACK_SUCCESS;
    public static String DRAMA_QUEEN_FILE_MENU;
    public static String DRAMA_QUEEN_FILE_NOT_FOUND;
    public static String DRAMA_QUEEN_FILE_NOT_FOUND_INFO;
    /**
     * The three platform variants are three keys. All of them are loaded on every platform,
     * because NLS assigns every matching field regardless of which one the running code later
     * reads.
     */
    public static String DRAMA_QUEEN_FILE_NOT_FOUND_HELP_LINUX;
    public static String DRAMA_QUEEN_FILE_NOT_FOUND_HELP_MACOS;
    public static String DRAMA_QUEEN_FILE_NOT_FOUND_HELP_WINDOWS;
    public static String DRAMA_QUEEN_FONT_NOT_FOUND;
    public static String DRAMA_QUEEN_FONT_NOT_FOUND_INFO;
    /**
     * The single and plural title and message fields are four independent keys. NLS does no
     * counting, so the reading code has to pick the form; NLS.bind can then insert the count or
     * the names into the chosen one.
     */
    public static String DRAMA_QUEEN_FONT_REPLACED_TITLE_SINGLE;
    public static String DRAMA_QUEEN_FONT_REPLACED_TITLE_PLURAL;
    public static String DRAMA_QUEEN_FONT_REPLACED_MESSAGE_SINGLE;
    public static String DRAMA_QUEEN_FONT_REPLACED_MESSAGE_PLURAL;
    public static String DRAMA_QUEEN_FORCE_QUIT;
    public static String DRAMA_QUEEN_INITIAL_CHARACTER_NAME;
    public static String DRAMA_QUEEN_INITIAL_IDEA_NAME;
    public static String DRAMA_QUEEN_INTERNAL_ERROR;
    public static String DRAMA_QUEEN_INTERNAL_ERROR_INFO;
    /**
     * The license-file names are ordinary bundle values. A locale file can give them different
     * text from the base file, and whatever the reading code does with them sees the value for the
     * locale that was active when the bundle was loaded.
     */
    public static String DRAMA_QUEEN_LICENSE_FILE_FREE;
    public static String DRAMA_QUEEN_LICENSE_FILE_PLUS;
    public static String DRAMA_QUEEN_LICENSE_FILE_PRO;
    public static String DRAMA_QUEEN_LICENSE_FILE_PRO_STUDENT;
    public static String DRAMA_QUEEN_LOADING_FAILED_NEWER_FORMAT;
    public static String DRAMA_QUEEN_LOADING_FAILED_WITH_ALL_IMPORTERS;
    public static String DRAMA_QUEEN_LOADING_FAILED_WITH_IMPORTER;
    public static String DRAMA_QUEEN_LOW_MEMORY_DETECTED;
    public static String DRAMA_QUEEN_MEMORY_LIMIT_REACHED;
    public static String DRAMA_QUEEN_NATIVE_FILE_FILTER;
    public static String DRAMA_QUEEN_NEW;
    public static String DRAMA_QUEEN_NEWER_FILE_ERROR_TITLE;
    public static String DRAMA_QUEEN_NEWER_FILE_ERROR_MESSAGE;
    public static String DRAMA_QUEEN_OPEN_ACTION;
    public static String DRAMA_QUEEN_OPEN_LABEL;
    public static String DRAMA_QUEEN_OTHER_FILE_FILTER;
    public static String DRAMA_QUEEN_OTHER_LICENSES_FILE;
    /**
     * Title and message are looked up under their own keys. Supplying only one of them in a locale
     * file makes that one fall back on its own, while the other keeps its translated value.
     */
    public static String DRAMA_QUEEN_PPC_CPU_MESSAGE;
    public static String DRAMA_QUEEN_PPC_CPU_TITLE;
    public static String DRAMA_QUEEN_PREFERENCES;
    public static String DRAMA_QUEEN_PREFERENCES_NOT_IMPLEMENTED;
    public static String DRAMA_QUEEN_PROGRAM_ERROR;
    public static String DRAMA_QUEEN_QUIT;
    public static String DRAMA_QUEEN_SEND_CRASH_LOG;
    public static String DRAMA_QUEEN_SEND_CRASHLOGS_AUTOMATICALLY;
    public static String DRAMA_QUEEN_SEND_FEEDBACK;
    public static String DRAMA_QUEEN_SEND_LOG;
    public static String DRAMA_QUEEN_SHOW_HIDE_TOOL_BARS_DYNAMICALLY;
    public static String DRAMA_QUEEN_SHOW_TOOL_TIPS;
    public static String DRAMA_QUEEN_SHOW_TOOL_TIPS_TOOL_TIP;
    public static String DRAMA_QUEEN_SUPPORT_REQUEST;
    /**
     * Each trial-period variant is a separate key, all loaded at once. Which variant appears
     * depends entirely on the code that reads these fields.
     */
    public static String DRAMA_QUEEN_TEST_PERIOD_INFO_REGULAR;
    public static String DRAMA_QUEEN_TEST_PERIOD_INFO_CHRISTMAS;
    public static String DRAMA_QUEEN_TEST_PERIOD_INFO_25_UPGRADE;
    /**
     * These fields are declared in the middle of a differently prefixed group. Their position is
     * irrelevant to NLS, and they are looked up under their own TEST_MODE_DIALOG_ names, just like
     * the TEST_MODE_DIALOG_ fields further down.
     */
    public static String TEST_MODE_DIALOG_TEXT_25_UPGRADE_END_HEADING;
    public static String TEST_MODE_DIALOG_TEXT_25_UPGRADE_START;
    public static String TEST_MODE_DIALOG_TEXT_25_UPGRADE_START_HEADING;
    public static String DRAMA_QUEEN_TEST_PERIOD_INFO_26_UPGRADE;
    public static String TEST_MODE_DIALOG_TEXT_26_UPGRADE_END_HEADING;
    public static String TEST_MODE_DIALOG_TEXT_26_UPGRADE_START;
    public static String TEST_MODE_DIALOG_TEXT_26_UPGRADE_START_HEADING;
    public static String DRAMA_QUEEN_TOO_LITTLE_MEMORY;
    public static String DRAMA_QUEEN_TOO_LITTLE_MEMORY_TO_BOOT;
    /**
     * Any value built from this field together with other text is assembled wherever it is read.
     * NLS itself only supplies the stored string.
     */
    public static String DRAMA_QUEEN_WIKI_LINK_BASE;
    
    /**
     * A default name read from the bundle is itself locale-dependent. Code that later checks for
     * this name would have to compare against the same field, not against a fixed literal.
     */
    public static String DUPLICATE_PLOT_ACTION_INITIAL_NAME;
    
    /**
     * The edit texts are ordinary keys. Keyboard hints written into a value appear only as text;
     * NLS gives them no behaviour.
     */
    public static String EDIT_ACTIONS_COPY;
    public static String EDIT_ACTIONS_CUT;
    public static String EDIT_ACTIONS_FIND;
    public static String EDIT_ACTIONS_FIND_MENU;
    public static String EDIT_ACTIONS_PASTE;
    public static String EDIT_ACTIONS_REPLACE_NOT_POSSIBLE_TEXT;
    public static String EDIT_ACTIONS_REPLACE_NOT_POSSIBLE_TITLE;
    public static String EDIT_ACTIONS_SELECT_ALL;
    public static String EDIT_GENERAL_FIND_REPLACE;
    public static String EDIT_REPLACE_LOCATION;
    public static String EDIT_REPLACE_LOCATION_EDIT;
    
    /**
     * A field name ending in _PATTERN here, as elsewhere, is a naming habit; NLS assigns its value
     * like any other field, and only NLS.bind at the reading site fills in the markers.
     */
    public static String ELEMENT_MANAGEMENT_ACTIONS_CONFIRM_DELETE_ELEMENT_MESSAGE;
    public static String ELEMENT_MANAGEMENT_ACTIONS_CONFIRM_DELETE_ELEMENT_TITLE;
    public static String ELEMENT_MANAGEMENT_ACTIONS_DELETE;
    public static String ELEMENT_MANAGEMENT_ACTIONS_DELETE_ELEMENT;
    public static String ELEMENT_MANAGEMENT_ACTIONS_DELETE_ELEMENT_PATTERN;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_MANUALLY;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_MANUALLY_PAGE_BREAK;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_MANUALLY_LINE_BREAK;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_FRAME;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_FRAME_TOOLTIP;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_TOOLTIP;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_IN;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_IN_TOOLTIP;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_IN_NEW_STEP;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_IN_NEW_STEP_TOOLTIP;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_STEP;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_STEP_TOOLTIP;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ADD_ELEMENT;
    /**
     * The KEEP_SCENE and KEEP_SCENES sets are separate singular and plural keys, each with its own
     * title, message and button entry. A translator must supply all of them for the texts to stay
     * consistent.
     */
    public static String ELEMENT_MANAGEMENT_ACTIONS_KEEP_SCENE_MESSAGE;
    public static String ELEMENT_MANAGEMENT_ACTIONS_KEEP_SCENE_TITLE;
    public static String ELEMENT_MANAGEMENT_ACTIONS_KEEP_SCENES_MESSAGE;
    public static String ELEMENT_MANAGEMENT_ACTIONS_KEEP_SCENE;
    public static String ELEMENT_MANAGEMENT_ACTIONS_KEEP_SCENES;
    public static String ELEMENT_MANAGEMENT_ACTIONS_KEEP_SCENES_TITLE;
    public static String ELEMENT_MANAGEMENT_ACTIONS_MOVE_DOWN_ELEMENT;
    public static String ELEMENT_MANAGEMENT_ACTIONS_MOVE_DOWN_ELEMENT_PATTERN;
    public static String ELEMENT_MANAGEMENT_ACTIONS_MOVE_UP_ELEMENT;
    public static String ELEMENT_MANAGEMENT_ACTIONS_MOVE_UP_ELEMENT_PATTERN;
    public static String ELEMENT_MANAGEMENT_ACTIONS_NEW_CHARACTER;
    public static String ELEMENT_MANAGEMENT_ACTIONS_NEW_LOCATION;
    public static String ELEMENT_MANAGEMENT_ACTIONS_NEW_IDEA;
    public static String ELEMENT_MANAGEMENT_ACTIONS_NEW_STORYLINE;
    public static String ELEMENT_MANAGEMENT_ACTIONS_ONLY_IN_PLOT;
    /**
     * Title and message of each not-empty notice are separate keys. Their values can come from
     * different locale files when one of them is untranslated.
     */
    public static String ELEMENT_MANAGEMENT_ACTIONS_SCRIPT_LEVEL_NOT_EMPTY_MESSAGE;
    public static String ELEMENT_MANAGEMENT_ACTIONS_SCRIPT_LEVEL_NOT_EMPTY_TITLE;;
    public static String ELEMENT_MANAGEMENT_ACTIONS_TREATMENT_LEVEL_NOT_EMPTY_MESSAGE;;
    public static String ELEMENT_MANAGEMENT_ACTIONS_TREATMENT_LEVEL_NOT_EMPTY_TITLE;;
    
    /**
     * Every value in this panel group is assigned once when the class initializes. None of these
     * fields is ever reloaded by NLS afterwards.
     */
    public static String ELEMENT_PROPERTIES_PANEL_DELETE_ELEMENTS;
    public static String ELEMENT_PROPERTIES_PANEL_EMPTY_NAME;
    public static String ELEMENT_PROPERTIES_PANEL_NAME_IN_USE_TITLE;
    public static String ELEMENT_PROPERTIES_PANEL_SEARCH_LABEL;
    public static String ELEMENT_PROPERTIES_PANEL_SEARCH_LABEL_TOOL_TIP;
    public static String ELEMENT_PROPERTIES_PANEL_SELECT_SUGGESTION;
    public static String ELEMENT_PROPERTIES_PANEL_COPY_ELEMENT;
    public static String ELEMENT_PROPERTIES_PANEL_IMPORT_ELEMENT;
    public static String ELEMENT_PROPERTIES_PANEL_MOVE_ELEMENT;
    public static String ELEMENT_PROPERTIES_TOOL_BAR_TAGS;
    public static String ELEMENT_PROPERTIES_TOOL_BAR_TAGS_TOOL_TIP;
    
    /**
     * The menu texts are independent keys. Renaming any of these fields without renaming its key
     * leaves the menu showing the placeholder text instead of the label.
     */
    public static String ELEMENT_PROPERTY_MENU_CREATE_AND_ASSIGN_PLOT;
    public static String ELEMENT_PROPERTY_MENU_CREATE_PLOT;
    public static String ELEMENT_PROPERTY_MENU_TAGS;
    public static String ELEMENT_PROPERTY_MENU_HIGHLIGHTS;
   
    /**
     * The dialog's title, message, invalid-image notices and option labels are each looked up by
     * name. The INVALID_COVER_IMAGE fields come as two title-and-message pairs that resolve
     * independently of each other.
     */
    public static String EPUB_EXPORT_ARGUMENTS_DIALOG_BROWSE;
    public static String EPUB_EXPORT_ARGUMENTS_DIALOG_COVER_IMAGE;
    public static String EPUB_EXPORT_ARGUMENTS_DIALOG_GENERATE_TOC;
    public static String EPUB_EXPORT_ARGUMENTS_DIALOG_INVALID_COVER_IMAGE_PATH_MESSAGE;
    public static String EPUB_EXPORT_ARGUMENTS_DIALOG_INVALID_COVER_IMAGE_PATH_TITLE;
    public static String EPUB_EXPORT_ARGUMENTS_DIALOG_INVALID_COVER_IMAGE_TYPE_MESSAGE;
    public static String EPUB_EXPORT_ARGUMENTS_DIALOG_INVALID_COVER_IMAGE_TYPE_TITLE;
    public static String EPUB_EXPORT_ARGUMENTS_DIALOG_MESSAGE;
    public static String EPUB_EXPORT_ARGUMENTS_DIALOG_TITLE;
    public static String EPUB_EXPORT_ARGUMENTS_DIALOG_TOC_LEVELS;
    
    /**
     * These additions are text keys only. NLS attaches no behaviour to them, so any mapping from a
     * label to an export choice lives in the code that reads them.
     */
    public static String EXPORT_ADDITION_CHARACTERS;
    public static String EXPORT_ADDITION_CHARACTER_DESCRIPTIONS;
    public static String EXPORT_ADDITION_IDEAS;
    public static String EXPORT_ADDITION_LOCATIONS;
    public static String EXPORT_ADDITION_LOCATION_DESCRIPTIONS;
    public static String EXPORT_ADDITION_STORYLINES;
    public static String EXPORT_ADDITION_STORYLINE_DESCRIPTIONS;
    
    /**
     * Export-level labels are resolved by their full field names. Two fields whose values happen
     * to be equal still need two separate keys in every file.
     */
    public static String EXPORT_LEVEL_DIALOG_ANNOTATIONS;
    public static String EXPORT_LEVEL_DIALOG_ANNOTATIONS_AND_EXPOSE;
    public static String EXPORT_LEVEL_DIALOG_ANNOTATIONS_AND_SCRIPT;
    public static String EXPORT_LEVEL_DIALOG_ANNOTATIONS_AND_TREATMENT;
    public static String EXPORT_LEVEL_DIALOG_CHARACTERS;
    public static String EXPORT_LEVEL_DIALOG_CHARACTERS_COMPLETE;
    public static String EXPORT_LEVEL_DIALOG_EXPOSE;
    public static String EXPORT_LEVEL_DIALOG_IDEAS;
    public static String EXPORT_LEVEL_DIALOG_LOCATIONS;
    public static String EXPORT_LEVEL_DIALOG_LOCATIONS_COMPLETE;
    public static String EXPORT_LEVEL_DIALOG_OUTLINES_STEPS;
    public static String EXPORT_LEVEL_DIALOG_OUTLINES_SCENES;
    public static String EXPORT_LEVEL_DIALOG_OUTLINES_STEPS_AND_SCENES;
    public static String EXPORT_LEVEL_DIALOG_PLOTS;
    public static String EXPORT_LEVEL_DIALOG_PLOTS_COMPLETE;
    public static String EXPORT_LEVEL_DIALOG_SCRIPT;
    public static String EXPORT_LEVEL_DIALOG_TITLE;
    public static String EXPORT_LEVEL_DIALOG_TREATMENT;
    
    /**
     * Conversion-failure title and message follow the same one-key-per-field rule as every other
     * pair in the class.
     */
    public static String FAILED_DOC_CONVERSION_TITLE;
    public static String FAILED_DOC_CONVERSION_MESSAGE;
    
    /**
     * The feedback dialog texts come from the bundle per locale. Privacy and reply texts in
     * different languages are simply different values under the same keys.
     */
    public static String FEEDBACK_DIALOG_EMAIL_ADDRESS;
    public static String FEEDBACK_DIALOG_INCLUDE_CRASHLOG;
    public static String FEEDBACK_DIALOG_INCLUDE_LOG;
    public static String FEEDBACK_DIALOG_PRIVACY_LINK;
    public static String FEEDBACK_DIALOG_PRIVACY_STATEMENT_FEEDBACK;
    public static String FEEDBACK_DIALOG_PRIVACY_STATEMENT_SUPPORT;
    public static String FEEDBACK_DIALOG_REPLY_REQUIRED_MESSAGE;
    public static String FEEDBACK_DIALOG_REPLY_REQUIRED_TITLE;
    public static String FEEDBACK_DIALOG_REPLY_WANTED;
    public static String FEEDBACK_DIALOG_REWARD_OR_REPLY_WANTED;
    public static String FEEDBACK_DIALOG_SEND;
    public static String FEEDBACK_DIALOG_SUBJECT;
    public static String FEEDBACK_DIALOG_TITLE_ERROR;
    public static String FEEDBACK_DIALOG_TITLE_FEEDBACK;
    public static String FEEDBACK_DIALOG_TITLE_SUPPORT_REQUEST;
    
    /**
     * Each GENERAL_ field is one key and one shared string. Every piece of code that reads, say,
     * GENERAL_OK sees the same text, so changing its value in a file changes it everywhere it is
     * shown.
     */
    public static String GENERAL_CANCEL;
    public static String GENERAL_OK;
    public static String GENERAL_CLOSE;
    public static String GENERAL_CONTINUE;
    /**
     * The modifier names are localized text like everything else. They are strings for display,
     * not key codes, and NLS does nothing to check that they match any actual key.
     */
    public static String GENERAL_MODIFIER_CMD;
    public static String GENERAL_MODIFIER_CTRL;
    public static String GENERAL_MODIFIER_SHIFT;
    public static String GENERAL_MODIFIER_ALT;
    public static String GENERAL_NAME;
    public static String GENERAL_SELECT;
    public static String GENERAL_SORT_MODE;
    public static String GENERAL_QUICK_SEARCH;
    
    /**
     * Guidance texts are loaded together with every other field during the single initialization
     * pass. There is no lazy per-field loading, so the whole bundle is read at once.
     */
    public static String GUIDANCE_PANEL_BUILDING_GUIDANCE;
    public static String GUIDANCE_PANEL_CHARACTER_PROPERTIES;
    public static String GUIDANCE_PANEL_CURVE_LABEL_PLOT;
    public static String GUIDANCE_PANEL_CURVE_LABEL_STORY;
    public static String GUIDANCE_PANEL_DEVELOP_STEP;
    public static String GUIDANCE_PANEL_EDIT_CHARACTER;
    public static String GUIDANCE_PANEL_FOLD_PARAGRAPHS;
    public static String GUIDANCE_PANEL_PLOT_TOOL_TIP;
    public static String GUIDANCE_PANEL_SEARCH_MESSAGE;
    public static String GUIDANCE_PANEL_SELECT_OPTION;
    public static String GUIDANCE_PANEL_SHOW_STEP;
    public static String GUIDANCE_PANEL_UNFOLD_PARAGRAPHS;
    
    /**
     * The spelled-out number fields TWO through TEN and the variant HELP_PANEL_FORE beside
     * HELP_PANEL_FOUR are separate keys. Each name must appear in the files exactly as declared
     * for its field to be filled.
     */
    public static String HELP_PANEL_SEARCH_HITS;
    public static String HELP_PANEL_BACK;
    public static String HELP_PANEL_EIGHT;
    public static String HELP_PANEL_EMBEDDING_BROWSER_FAILED;
    public static String HELP_PANEL_FIVE;
    public static String HELP_PANEL_FORE;
    public static String HELP_PANEL_FOUR;
    public static String HELP_PANEL_HEADING;
    public static String HELP_PANEL_INDEX_HEADING;
    /**
     * Values that name image files, such as HELP_PANEL_MAIN_WINDOW_IMAGE_FILE here or the
     * version-image fields later, are strings from the bundle. Each locale file may therefore
     * point to a different file under the same key.
     */
    public static String HELP_PANEL_MAIN_WINDOW_IMAGE_FILE;
    public static String HELP_PANEL_MAIN_WINDOW_POPUP_TITLE;
    public static String HELP_PANEL_MISSING_SCREENCAST;
    public static String HELP_PANEL_NEW_WINDOW;
    public static String HELP_PANEL_NINE;
    public static String HELP_PANEL_NO_SEARCH_RESULTS;
    /**
     * The PLUS and PRO fields come in BEFORE and AFTER halves. NLS resolves each half separately
     * and has no notion that the two belong around something else.
     */
    public static String HELP_PANEL_PLUS_AFTER;
    public static String HELP_PANEL_PLUS_BEFORE;
    public static String HELP_PANEL_PRO_AFTER;
    public static String HELP_PANEL_PRO_BEFORE;
    public static String HELP_PANEL_SCREENCASTS_DISABLED_IN_LINUX;
    public static String HELP_PANEL_SEARCH_TERMS;
    public static String HELP_PANEL_SEARCH_TERMS_TOOL_TIP;
    public static String HELP_PANEL_SEVEN;
    public static String HELP_PANEL_SIX;
    public static String HELP_PANEL_TEN;
    public static String HELP_PANEL_THREE;
    public static String HELP_PANEL_TWO;
    
    /**
     * The idea-panel fields mirror the naming of the character and location panel fields, but only
     * because of how they are named. Each key is resolved independently, and the three groups
     * share nothing at runtime.
     */
    public static String IDEAS_PANEL_CREATE_IDEA;
    public static String IDEAS_PANEL_DELETE_OTHER_IDEA;
    public static String IDEAS_PANEL_EMPTY_NAME_TEXT;
    public static String IDEAS_PANEL_MERGE_IDEAS;
    public static String IDEAS_PANEL_NAME_IN_USE;
    public static String IDEAS_PANEL_NO_IDEAS_MESSAGE;
    public static String IDEAS_PANEL_IDEA;
    public static String IDEAS_PANEL_IDEAS;
    public static String IDEAS_PANEL_PROPERTY_CONTENT;
    public static String IDEAS_PANEL_SELECTED_IDEA;
    public static String IDEAS_PANEL_SORT_BY_CREATION_TIME;
    public static String IDEAS_PANEL_SORT_BY_CREATION_TIME_OLDEST_FIRST;
    public static String IDEAS_PANEL_SORT_BY_MODIFICATION_TIME;
    
    /**
     * Both notice pairs, wrong type and no elements, are two keys each. Either key may fall back
     * on its own to the base file.
     */
    public static String IMPORT_DOCUMENT_WRONG_TYPE_TITLE;
    public static String IMPORT_DOCUMENT_WRONG_TYPE_MESSAGE;
    
    public static String IMPORT_DOCUMENT_NO_ELEMENTS_TITLE;
    public static String IMPORT_DOCUMENT_NO_ELEMENTS_MESSAGE;
    
    /**
     * These import fields sit apart from their CHARACTER_PANEL_ group. Declaration order means
     * nothing to NLS; matching is by name alone.
     */
    public static String CHARACTER_PANEL_IMPORT_CHARACTERS_MENU;
    public static String CHARACTER_PANEL_IMPORT_CHARACTERS_ACTION;
    public static String CHARACTER_PANEL_IMPORT_CHARACTERS_SELECT;
    
    public static String IDEAS_PANEL_IMPORT_IDEAS_MENU;
    public static String IDEAS_PANEL_IMPORT_IDEAS_ACTION;
    public static String IDEAS_PANEL_IMPORT_IDEAS_SELECT;

    public static String LOCATION_PANEL_IMPORT_LOCATIONS_MENU;
    public static String LOCATION_PANEL_IMPORT_LOCATIONS_ACTION;
    public static String LOCATION_PANEL_IMPORT_LOCATIONS_SELECT;

    public static String PLOTS_PANEL_IMPORT_STORYLINES_MENU;
    public static String PLOTS_PANEL_IMPORT_STORYLINES_ACTION;
    public static String PLOTS_PANEL_IMPORT_STORYLINES_SELECT;

    /**
     * This large group is only a set of names, and NLS binds each one independently. Adding a key
     * to the files without a field here leaves it unused, because NLS assigns values only to
     * fields that exist on this class.
     */
    public static String LEVEL_MENU_MANAGER_ACTIVATE_AGAIN_EXPOSE;
    public static String LEVEL_MENU_MANAGER_ACTIVATE_AGAIN_SCRIPT;
    public static String LEVEL_MENU_MANAGER_ACTIVATE_AGAIN_TREATMENT;
    public static String LEVEL_MENU_MANAGER_ACTIVATE_ONLY;
    public static String LEVEL_MENU_MANAGER_ACTIVATE_SCENES;
    public static String LEVEL_MENU_MANAGER_ACTIVATE_SCRIPT;
    public static String LEVEL_MENU_MANAGER_ACTIVATE_STEPS;
    public static String LEVEL_MENU_MANAGER_CLEAR_AND_TRANSFER_EXPOSE;
    public static String LEVEL_MENU_MANAGER_CLEAR_AND_TRANSFER_SCRIPT;
    public static String LEVEL_MENU_MANAGER_CLEAR_AND_TRANSFER_TREATMENT;
    public static String LEVEL_MENU_MANAGER_CLEAR_EXPOSE;
    public static String LEVEL_MENU_MANAGER_CLEAR_SCRIPT;
    public static String LEVEL_MENU_MANAGER_CLEAR_TREATMENT;
    public static String LEVEL_MENU_MANAGER_DEACTIVATE_SCENES;
    public static String LEVEL_MENU_MANAGER_DEACTIVATE_SCRIPT;
    public static String LEVEL_MENU_MANAGER_DEACTIVATE_STEPS;
    public static String LEVEL_MENU_MANAGER_EXPOSE_NOT_EMPTY;
    public static String LEVEL_MENU_MANAGER_FORCE_STEPS;
    public static String LEVEL_MENU_MANAGER_DO_NOT_FORCE_STEPS;
    public static String LEVEL_MENU_MANAGER_FORCE_STEPS_TITLE;
    public static String LEVEL_MENU_MANAGER_FORCE_STEPS_MESSAGE;
    public static String LEVEL_MENU_MANAGER_INFO_TEXT;
    public static String LEVEL_MENU_MANAGER_INFO_TITLE;
    public static String LEVEL_MENU_MANAGER_LABEL_FRAMES;
    public static String LEVEL_MENU_MANAGER_LABEL_SCENES;
    public static String LEVEL_MENU_MANAGER_LABEL_STEPS;
    public static String LEVEL_MENU_MANAGER_LEVELS;
    public static String LEVEL_MENU_MANAGER_NAME_OF_EXPOSE_ELEMENTS;
    public static String LEVEL_MENU_MANAGER_QUESTION_ACTIVATE_EXPOSE;
    /**
     * Long field names such as this one must be copied exactly into every properties file. A
     * single transposed word between the declaration and the key leaves the field with the
     * placeholder text.
     */
    public static String LEVEL_MENU_MANAGER_QUESTION_TRANSFER_EXPOSE_OR_SCRIPT_TO_TREATMENT;
    public static String LEVEL_MENU_MANAGER_QUESTION_TRANSFER_EXPOSE_OR_TREATMENT_INTO_SCRIPT;
    public static String LEVEL_MENU_MANAGER_QUESTION_TRANSFER_EXPOSE;
    public static String LEVEL_MENU_MANAGER_QUESTION_TRANSFER_EXPOSE_INTO_SCRIPT;
    public static String LEVEL_MENU_MANAGER_QUESTION_TRANSFER_EXPOSE_TO_TREATMENT;
    public static String LEVEL_MENU_MANAGER_QUESTION_TRANSFER_SCRIPT;
    public static String LEVEL_MENU_MANAGER_QUESTION_TRANSFER_SCRIPT_TO_TREATMENT;
    public static String LEVEL_MENU_MANAGER_QUESTION_TRANSFER_TEXT;
    public static String LEVEL_MENU_MANAGER_QUESTION_TRANSFER_TREATMENT;
    public static String LEVEL_MENU_MANAGER_QUESTION_TRANSFER_TREATMENT_INTO_SCRIPT;
    public static String LEVEL_MENU_MANAGER_SCRIPT_NOT_EMPTY;
    public static String LEVEL_MENU_MANAGER_TRANSFER_EXPOSE;
    public static String LEVEL_MENU_MANAGER_TRANSFER_SCRIPT;
    public static String LEVEL_MENU_MANAGER_TRANSFER_TREATMENT;
    public static String LEVEL_MENU_MANAGER_TREATMENT_NOT_EMPTY;

    /**
     * The location-panel keys are independent of the character-panel keys with similar names. A
     * translation entered under one name does nothing for the other.
     */
    public static String LOCATION_PANEL_CREATE_LOCATION;
    public static String LOCATION_PANEL_DELETE_OTHER_LOCATION;
    public static String LOCATION_PANEL_DESCRIPTION;
    public static String LOCATION_PANEL_DRAMATIC_PROPERTIES;
    public static String LOCATION_PANEL_EMPTY_NAME_TEXT;
    public static String LOCATION_PANEL_LOCATION;
    public static String LOCATION_PANEL_LOCATIONS;
    public static String LOCATION_PANEL_MERGE_LOCATIONS;
    public static String LOCATION_PANEL_NAME_IN_USE;
    public static String LOCATION_PANEL_NO_LOCATIONS_MESSAGE;
    public static String LOCATION_PANEL_SELECTED_LOCATION;
    public static String LOCATION_PANEL_SORT_BY_ORDER_OF_APPEARANCE;
    
    /**
     * The panel names in this factory group are plain display values. Identifying a panel by
     * comparing against these strings would give different results under different locales.
     */
    public static String MAIN_PANEL_FACTORY_ANNOTATIONS;
    public static String MAIN_PANEL_FACTORY_ARCHIVE;
    public static String MAIN_PANEL_FACTORY_BLANK_PAPER;
    public static String MAIN_PANEL_FACTORY_CHARACTER_RELATIONS;
    public static String MAIN_PANEL_FACTORY_CHARACTERS;
    public static String MAIN_PANEL_FACTORY_DIAGRAM;
    public static String MAIN_PANEL_FACTORY_EXCERPTS;
    public static String MAIN_PANEL_FACTORY_HELP;
    public static String MAIN_PANEL_FACTORY_IDEAS;
    public static String MAIN_PANEL_FACTORY_LOCATIONS;
    public static String MAIN_PANEL_FACTORY_MICRO_OUTLINE;
    public static String MAIN_PANEL_FACTORY_MODEL;
    public static String MAIN_PANEL_FACTORY_OUTLINE;
    public static String MAIN_PANEL_FACTORY_PLOT_CURVES;
    public static String MAIN_PANEL_FACTORY_PLOT;
    public static String MAIN_PANEL_FACTORY_PLOTS;
    public static String MAIN_PANEL_FACTORY_SHOT_LIST;
    public static String MAIN_PANEL_FACTORY_SHOTS;
    
    /**
     * The font-size labels are looked up once. Changing them requires editing the properties files
     * and restarting, not a call into this class.
     */
    public static String MAIN_PANEL_FONT_SIZE;
    public static String MAIN_PANEL_FONT_INCREASE;
    public static String MAIN_PANEL_FONT_DECREASE;
    
    /**
     * GENERAL_STATISTICS and its ACTION variant are declared outside the block with the other
     * GENERAL_ fields. They are found purely by name, so where they sit in the class makes no
     * difference.
     */
    public static String GENERAL_STATISTICS;
    public static String GENERAL_STATISTICS_ACTION;
    
    public static String MAIN_PANEL_FACTORY_STORY_TELLING;
    public static String MAIN_PANEL_FACTORY_TEXT;
    public static String MAIN_PANEL_FACTORY_TEXTS;
    
    /**
     * Tooltip values come from the bundle like labels. A tooltip key with no entry in any locale
     * file shows the placeholder text in the tooltip.
     */
    public static String MAIN_TOOL_BAR_VIEW_MISSING_ITEMS_TOOL_TIP;
    public static String MAIN_TOOL_BAR_VIEW_PLOT_TOOL_TIP;
    public static String MAIN_TOOL_BAR_VIEW_SHOW_VIEW_BUTTONS_TOOL_TIP;
    public static String MAIN_TOOL_BAR_VIEW_WORK_CONTEXT_TOOL_TIP;
    
    public static String MAIN_WINDOW_ADD_PANEL_BUTTON;
    public static String MAIN_WINDOW_ALL_FILES;
    public static String MAIN_WINDOW_ANALYSIS;
    /**
     * Values under the URL and site keys are strings from the bundle and can differ per locale.
     * Any code that opens one uses whatever text the resolved file supplies, so the base file must
     * carry a value that works when a locale file omits the key.
     */
    public static String MAIN_WINDOW_BUY_PRODUCT_URL;
    public static String MAIN_WINDOW_DEMO;
    public static String MAIN_WINDOW_DEMO_FREE;
    public static String MAIN_WINDOW_DEMO_PLUS;
    public static String MAIN_WINDOW_DEMO_PRO;
    public static String MAIN_WINDOW_DEVELOPMENT;
    public static String MAIN_WINDOW_DOC_FILES;
    public static String MAIN_WINDOW_DOCUMENT_SETTINGS;
    public static String MAIN_WINDOW_DOWNLOAD_SITE_URL;
    public static String MAIN_WINDOW_DUPLICATE_PANEL_BUTTON_CONTEXT_MENU;
    public static String MAIN_WINDOW_DUPLICATE_ACTIVE_PANEL;
    public static String MAIN_WINDOW_EDIT;
    public static String MAIN_WINDOW_EXPORT;
    public static String MAIN_WINDOW_EXPORT_AS;
    /**
     * Each export menu label and file-type label is a separate key. Menus built from these fields
     * show the locale's wording, but only the field names link the code to the entries.
     */
    public static String MAIN_WINDOW_EXPORT_AS_PDF;
    public static String MAIN_WINDOW_EXPORT_DOC_MENU_LABEL;
    public static String MAIN_WINDOW_EXPORT_EPUB_MENU_LABEL;
    public static String MAIN_WINDOW_EXPORT_FINAL_DRAFT_MENU_LABEL;
    public static String MAIN_WINDOW_EXPORT_OOXML_MENU_LABEL;
    public static String MAIN_WINDOW_EXPORT_PDF_TOOL_TIP;
    public static String MAIN_WINDOW_EXPORT_PICK_LEVEL_BUTTON;
    public static String MAIN_WINDOW_EXPORT_PICK_LEVEL_MESSAGE;
    public static String MAIN_WINDOW_EXPORT_RTF_MENU_LABEL;
    public static String MAIN_WINDOW_EXPORT_SCRIPT_ONLY;
    public static String MAIN_WINDOW_EXPORT_TEXT;
    public static String MAIN_WINDOW_EXPORTER_ONLY_SUPPORTS_SCRIPT_BUT_EMPTY_TITLE;
    public static String MAIN_WINDOW_EXPORTER_ONLY_SUPPORTS_SCRIPT_BUT_IS_EMPTY;
    public static String MAIN_WINDOW_EXTRAS;
    public static String MAIN_WINDOW_FD_EXPORT_BULLET_SCRIPT;
    public static String MAIN_WINDOW_FD_EXPORT_BULLET_SYNOPSIS;
    public static String MAIN_WINDOW_FD_EXPORT_BULLET_TREATMENT;
    public static String MAIN_WINDOW_FD_EXPORT_DOCUMENT_CONTAINS_LABEL;
    public static String MAIN_WINDOW_FD_EXPORT_LABEL;
    public static String MAIN_WINDOW_FD_EXPORT_NO_SYNOPSIS_INFO;
    public static String MAIN_WINDOW_FD_EXPORT_NO_TEXT_IN_TREATMENT_OR_SCRIPT_INFO;
    public static String MAIN_WINDOW_FD_EXPORT_NO_TEXT_IN_TREATMENT_OR_SCRIPT_TITLE;
    public static String MAIN_WINDOW_FD_EXPORT_SCENE_SUMMARIES_INFO;
    public static String MAIN_WINDOW_FD_EXPORT_SCENE_TITLES_INFO;
    public static String MAIN_WINDOW_FD_EXPORT_SCRIPT_NOTES_INFO;
    public static String MAIN_WINDOW_FILE;
    public static String MAIN_WINDOW_FILE_EXISTS;
    public static String MAIN_WINDOW_FINAL_DRAFT_FILES;
    public static String MAIN_WINDOW_FULLSCREEN;
    public static String MAIN_WINDOW_GENERATE_TEXT;
    public static String MAIN_WINDOW_GLOBAL_TOOL_BAR;
    /**
     * The generate-menu fields come in families, lists, descriptions, profiles and outlines, each
     * with per-kind variants. All of them are independent keys, and a family name on its own, such
     * as MAIN_WINDOW_MENU_GENERATE_LISTS, is a key in its own right.
     */
    public static String MAIN_WINDOW_MENU_GENERATE_TEXT;
    public static String MAIN_WINDOW_MENU_GENERATE_CHARACTER_LIST;
    public static String MAIN_WINDOW_MENU_GENERATE_CHARACTER_DESCRIPTIONS;
    public static String MAIN_WINDOW_MENU_GENERATE_CHARACTER_PROFILES;
    public static String MAIN_WINDOW_MENU_GENERATE_LOCATION_LIST;
    public static String MAIN_WINDOW_MENU_GENERATE_LOCATION_DESCRIPTIONS;
    public static String MAIN_WINDOW_MENU_GENERATE_LOCATION_PROFILES;
    public static String MAIN_WINDOW_MENU_GENERATE_STORYLINE_LIST;
    public static String MAIN_WINDOW_MENU_GENERATE_STORYLINE_DESCRIPTIONS;
    public static String MAIN_WINDOW_MENU_GENERATE_STORYLINE_PROFILES;
    public static String MAIN_WINDOW_MENU_GENERATE_LISTS;
    public static String MAIN_WINDOW_MENU_GENERATE_LISTS_CHARACTERS;
    public static String MAIN_WINDOW_MENU_GENERATE_LISTS_LOCATIONS;
    public static String MAIN_WINDOW_MENU_GENERATE_LISTS_STORYLINES;
    public static String MAIN_WINDOW_MENU_GENERATE_LISTS_STEPS;
    public static String MAIN_WINDOW_MENU_GENERATE_LISTS_SCENES;
    public static String MAIN_WINDOW_MENU_GENERATE_LISTS_STEPS_AND_SCENES;
    public static String MAIN_WINDOW_MENU_GENERATE_DESCRIPTIONS;
    public static String MAIN_WINDOW_MENU_GENERATE_DESCRIPTIONS_CHARACTERS;
    public static String MAIN_WINDOW_MENU_GENERATE_DESCRIPTIONS_LOCATIONS;
    public static String MAIN_WINDOW_MENU_GENERATE_DESCRIPTIONS_STORYLINES;
    public static String MAIN_WINDOW_MENU_GENERATE_PROFILES;
    public static String MAIN_WINDOW_MENU_GENERATE_PROFILES_CHARACTERS;
    public static String MAIN_WINDOW_MENU_GENERATE_PROFILES_LOCATIONS;
    public static String MAIN_WINDOW_MENU_GENERATE_PROFILES_STORYLINES;
    public static String MAIN_WINDOW_MENU_GENERATE_OUTLINES;
    public static String MAIN_WINDOW_MENU_GENERATE_OUTLINES_STEPS;
    public static String MAIN_WINDOW_MENU_GENERATE_OUTLINES_SCENES;
    public static String MAIN_WINDOW_MENU_GENERATE_OUTLINES_STEPS_AND_SCENES;
    public static String MAIN_WINDOW_MENU_GENERATE_TEXT_LEVEL;
    public static String MAIN_WINDOW_MENU_GENERATE_EXPOSE;
    public static String MAIN_WINDOW_MENU_GENERATE_TREATMENT;
    public static String MAIN_WINDOW_MENU_GENERATE_SCRIPT;
    public static String MAIN_WINDOW_MENU_GENERATE_IDEAS;
    public static String MAIN_WINDOW_MENU_GENERATE_ANNOTATIONS;
    
    /**
     * Each report action has separate ACTION, DISABLED and GEARMENU keys. NLS assigns all three
     * however the reading code chooses among them.
     */
    public static String MAIN_WINDOW_REPORT_MENU;
    public static String MAIN_WINDOW_REPORT_CHARACTER_ACTION;
    public static String MAIN_WINDOW_REPORT_CHARACTER_ACTION_DISABLED;
    public static String MAIN_WINDOW_REPORT_CHARACTER_ACTION_GEARMENU;
    public static String MAIN_WINDOW_REPORT_CHARACTER_TITLE;
    public static String MAIN_WINDOW_REPORT_CHARACTER_LIST_TITLE;
    public static String MAIN_WINDOW_REPORT_CHARACTER_DESCRIPTIONS_TITLE;
    public static String MAIN_WINDOW_REPORT_CHARACTER_PROFILES_TITLE;
    public static String MAIN_WINDOW_REPORT_LOCATION_LIST_TITLE;
    public static String MAIN_WINDOW_REPORT_LOCATION_DESCRIPTIONS_TITLE;
    public static String MAIN_WINDOW_REPORT_LOCATION_PROFILES_TITLE;
    public static String MAIN_WINDOW_REPORT_STORYLINE_LIST_TITLE;
    public static String MAIN_WINDOW_REPORT_STORYLINE_DESCRIPTIONS_TITLE;
    public static String MAIN_WINDOW_REPORT_STORYLINE_PROFILES_TITLE;
    public static String MAIN_WINDOW_REPORT_IDEA_TITLE;
    public static String MAIN_WINDOW_REPORT_CHARACTER_INFO;
    public static String MAIN_WINDOW_REPORT_LOCATION_INFO;
    public static String MAIN_WINDOW_REPORT_STORYLINE_INFO;
    public static String MAIN_WINDOW_REPORT_IDEA_INFO;
    public static String MAIN_WINDOW_REPORT_DIALOG_BOOK_ACTION;
    public static String MAIN_WINDOW_REPORT_DIALOG_BOOK_ACTION_DISABLED;
    public static String MAIN_WINDOW_REPORT_DIALOG_BOOK_TITLE;
    public static String MAIN_WINDOW_REPORT_CAST_ACTION;
    public static String MAIN_WINDOW_REPORT_CAST_ACTION_DISABLED;
    public static String MAIN_WINDOW_REPORT_CAST_ACTION_GEARMENU;
    public static String MAIN_WINDOW_REPORT_EXPOSE_TITLE;
    public static String MAIN_WINDOW_REPORT_TREATMENT_TITLE;
    public static String MAIN_WINDOW_REPORT_SCRIPT_TITLE;
    public static String MAIN_WINDOW_REPORT_TEXT_LEVEL_TITLE;
    public static String MAIN_WINDOW_REPORT_NUMBER_DIALOGS;
    public static String MAIN_WINDOW_REPORT_KEEP_ALL_SCENES;
    public static String MAIN_WINDOW_REPORT_KEEP_PARENTHETICALS;
    public static String MAIN_WINDOW_REPORT_KEEP_SCRIPT_LAYOUT;
    /**
     * The dialog-number labels NONE, GLOBAL and PER_CHARACTER are display texts. They are loaded
     * whether or not the dialog is ever opened.
     */
    public static String MAIN_WINDOW_REPORT_DIALOG_NUMBERS_LABEL;
    public static String MAIN_WINDOW_REPORT_DIALOG_NUMBERS_NONE;
    public static String MAIN_WINDOW_REPORT_DIALOG_NUMBERS_GLOBAL;
    public static String MAIN_WINDOW_REPORT_DIALOG_NUMBERS_PER_CHARACTER;
    public static String MAIN_WINDOW_REPORT_PREPEND_TITLEPAGE;
    public static String MAIN_WINDOW_REPORT_KEEP_TEXT_NOTES;
    public static String MAIN_WINDOW_REPORT_IN_STORYLINE;
    public static String MAIN_WINDOW_REPORT_IN_TEXTLEVEL;
    public static String MAIN_WINDOW_REPORT_ALL_USED;
    public static String MAIN_WINDOW_REPORT_SELECT_RANGE_ALL;
    public static String MAIN_WINDOW_REPORT_SELECT_RANGE_ACTIVE_ELEMENT;
    public static String MAIN_WINDOW_REPORT_SELECT_RANGE_SPECIFY_STEPS;
    public static String MAIN_WINDOW_REPORT_SELECT_RANGE_SPECIFY_SCENES;
    public static String MAIN_WINDOW_REPORT_SELECT_RANGE_SPECIFY_FRAMES;
    public static String MAIN_WINDOW_REPORT_SELECT_RANGE_SPECIFY;
    public static String MAIN_WINDOW_REPORT_SELECT_PLOT;
    public static String MAIN_WINDOW_REPORT_SELECT_RANGE;
    public static String MAIN_WINDOW_REPORT_SELECT_RANGE_TO;
    public static String MAIN_WINDOW_REPORT_TRAILING_MESSAGE;
    /**
     * The help, import and internal-error fields continue the MAIN_WINDOW_ group in no particular
     * order. NLS matches every entry by name, so order only helps the reader.
     */
    public static String MAIN_WINDOW_HELP;
    public static String MAIN_WINDOW_IMPORT_DOC;
    public static String MAIN_WINDOW_IMPORT_FINAL_DRAFT;
    public static String MAIN_WINDOW_IMPORT_OOXML;
    public static String MAIN_WINDOW_IMPORT_PDF;
    public static String MAIN_WINDOW_IMPORT_PLAIN_TEXT;
    public static String MAIN_WINDOW_IMPORT_RTF;
    public static String MAIN_WINDOW_IMPORT;
    public static String MAIN_WINDOW_IMPORT_FILE_PANEL_TITLE;
    public static String MAIN_WINDOW_IMPORT_ELEMENTS_FROM_FILE;
    public static String MAIN_WINDOW_IMPORT_IDEAS;
    public static String MAIN_WINDOW_IMPORT_STORYLINES;
    public static String MAIN_WINDOW_IMPORT_CHARACTERS;
    public static String MAIN_WINDOW_IMPORT_LOCATIONS;
    public static String MAIN_WINDOW_INTERNAL_ERROR_WHILE_SAVING;
    public static String MAIN_WINDOW_LAYOUT;
    public static String MAIN_WINDOW_LEVEL_LIMIT_INFO;
    public static String MAIN_WINDOW_LEVEL_LIMIT_MESSAGE;
    public static String MAIN_WINDOW_LEVEL_LIMIT_TITLE;
    public static String MAIN_WINDOW_MAX_VISIBLE_PANELS;
    public static String MAIN_WINDOW_MAX_VISIBLE_PANELS_AUTOMATIC;
    public static String MAIN_WINDOW_MINIMIZE;
    /**
     * The never-saved and unsaved-changes texts are separate titles, messages and button labels. A
     * locale file has to cover each key for the whole confirmation to appear in one language.
     */
    public static String MAIN_WINDOW_NEVER_SAVED_BUT_EXPORTED_MESSAGE;
    public static String MAIN_WINDOW_NEVER_SAVED_DISCARD;
    public static String MAIN_WINDOW_NEVER_SAVED_MESSAGE;
    public static String MAIN_WINDOW_NEVER_SAVED_TITLE;
    public static String MAIN_WINDOW_NEXT_ELEMENT;
    public static String MAIN_WINDOW_NEXT_ELEMENT_SAME_PLOT;
    public static String MAIN_WINDOW_NO_EXPORT_FOR_EXPOSE_AND_TREATMENT_MESSAGE;
    public static String MAIN_WINDOW_NO_EXPORT_FOR_EXPOSE_AND_TREATMENT_TITLE;
    public static String MAIN_WINDOW_NO_EXPORT_FOR_EXPOSE_MESSAGE;
    public static String MAIN_WINDOW_NO_EXPORT_FOR_EXPOSE_TITLE;
    public static String MAIN_WINDOW_NO_EXPORT_FOR_TREATMENT_MESSAGE;
    public static String MAIN_WINDOW_NO_EXPORT_FOR_TREATMENT_TITLE; 
    public static String MAIN_WINDOW_NO_EXTENSION_MESSAGE;
    public static String MAIN_WINDOW_NO_EXTENSION_TITLE;
    public static String MAIN_WINDOW_OFFER_BETA_VERSIONS;
    public static String MAIN_WINDOW_OOXML_FILES;
    public static String MAIN_WINDOW_OPEN_ADDITIONAL_WINDOW;
    public static String MAIN_WINDOW_OPEN_ADDITIONAL_WINDOW_CONNECTED;
    public static String MAIN_WINDOW_OPEN_ADDITIONAL_WINDOW_INDEPENDENT;
    public static String MAIN_WINDOW_OPEN_QUESTIONNAIRE;
    public static String MAIN_WINDOW_OVER_WRITE_FILE_MESSAGE;
    public static String MAIN_WINDOW_OVERWRITE;
    public static String MAIN_WINDOW_FILE_HAS_CHANGED;
    public static String MAIN_WINDOW_CHANGED_FILE_MESSAGE;
    public static String MAIN_WINDOW_OPEN_CHANGED_FILE;
    public static String MAIN_WINDOW_PDF_FILES;
    public static String MAIN_WINDOW_PLAIN_TEXT_FILES;
    public static String MAIN_WINDOW_PLANNED_WORK_CONTEXT;
    public static String MAIN_WINDOW_PLANNED_WORK_CONTEXT_MESSAGE;
    public static String MAIN_WINDOW_PREVIOUS_ELEMENT;
    public static String MAIN_WINDOW_PREVIOUS_ELEMENT_SAME_PLOT;
    public static String MAIN_WINDOW_PRINT_PICK_LEVEL_MESSAGE;
    public static String MAIN_WINDOW_PRINT;
    public static String MAIN_WINDOW_PRINT_TEXT;
    public static String MAIN_WINDOW_PRINT_TOOL_TIP;
    public static String MAIN_WINDOW_PROPERTIES;
    public static String MAIN_WINDOW_RECENT_FILES;
    public static String MAIN_WINDOW_REDO;
    public static String MAIN_WINDOW_REDO_ALL;
    public static String MAIN_WINDOW_REMOVE_PANEL_BUTTON;
    public static String MAIN_WINDOW_REMOVE_PANEL_BUTTON_CONTEXT_MENU;
    public static String MAIN_WINDOW_RENAME_CHARACTER_EDIT;
    public static String MAIN_WINDOW_RENAME_CHARACTER_ITEM;
    public static String MAIN_WINDOW_RENAMING_TEMP_FILE_FAILED;
    public static String MAIN_WINDOW_RESET_ALL_DIALOGS;
    public static String MAIN_WINDOW_RTF_FILES;
    /**
     * The save field and the SAVE_*_DOCUMENT fields are distinct keys. Providing one does not
     * provide another, even when their wording would be the same.
     */
    public static String MAIN_WINDOW_SAVE;
    public static String MAIN_WINDOW_SAVE_AS;
    public static String MAIN_WINDOW_SAVE_DOC_DOCUMENT;
    public static String MAIN_WINDOW_SAVE_EPUB_DOCUMENT;
    public static String MAIN_WINDOW_SAVE_FINAL_DRAFT_DOCUMENT;
    public static String MAIN_WINDOW_SAVE_NATIVE_DOCUMENT;
    public static String MAIN_WINDOW_SAVE_OOXML_DOCUMENT;
    public static String MAIN_WINDOW_SAVE_PDF_DOCUMENT;
    public static String MAIN_WINDOW_SAVE_RTF_DOCUMENT;
    public static String MAIN_WINDOW_SAVING_FAILED_MESSAGE;
    public static String MAIN_WINDOW_SAVING_FAILED_TITLE;
    public static String MAIN_WINDOW_SEND_FEEDBACK;
    public static String MAIN_WINDOW_SEND_SUPPORT_REQUEST;
    public static String MAIN_WINDOW_SHOW_ACTIVE_ELEMENT;
    public static String MAIN_WINDOW_SHOW_NEW_ICON;
    public static String MAIN_WINDOW_SHOW_OPEN_ICON;
    public static String MAIN_WINDOW_SHOW_SAVE_ICON;
    public static String MAIN_WINDOW_SHOW_SAVE_AS_ICON;
    public static String MAIN_WINDOW_SHOW_EXPORT_PDF_ICON;
    public static String MAIN_WINDOW_SHOW_PRINT_ICON;
    public static String MAIN_WINDOW_SHOW_DOCUMENT_SETTINGS_ICON;
    /**
     * The SHOW_*_ICON(S) fields are display strings only. Whatever toggling they label is done
     * elsewhere; NLS just supplies the text for each one.
     */
    public static String MAIN_WINDOW_SHOW_UNDO_ICONS;
    public static String MAIN_WINDOW_SHOW_CUT_COPY_PASTE_ICONS;
    public static String MAIN_WINDOW_SHOW_SELECT_ALL_ICON;
    public static String MAIN_WINDOW_SHOW_CRASHLOGS_FOLDER;
    public static String MAIN_WINDOW_SHOW_FILE_ICONS;
    public static String MAIN_WINDOW_SHOW_GLOBAL_TOOL_BAR;
    public static String MAIN_WINDOW_SHOW_HELP_PANEL;
    public static String MAIN_WINDOW_SHOW_NAVIGATION_ICONS;
    public static String MAIN_WINDOW_SHOW_PANEL_BUTTONS;
    public static String MAIN_WINDOW_STATISTICS_MENU;
    public static String MAIN_WINDOW_SUBSCRIBE_NEWSLETTER;
    public static String MAIN_WINDOW_GENERATE_LISTS_MENU;
    public static String MAIN_WINDOW_GENERATE_DESCRIPTIONS_MENU;
    public static String MAIN_WINDOW_TEXT_STATISTICS;
    public static String MAIN_WINDOW_TEXT_STATISTICS_ACTION;

    public static String MAIN_WINDOW_TO_BUY_PRODUCT_ON_WEBSITE;
    public static String MAIN_WINDOW_TO_DOWNLOAD_SITE;
    public static String MAIN_WINDOW_TO_UPDATE_REPORTS_ON_WEBSITE;
    public static String MAIN_WINDOW_TO_VIDEO_TUTORIALS_ON_WEBSITE;
    public static String MAIN_WINDOW_TO_WEBSITE;
    /**
     * The check-for-update text, and the undo and redo texts at MAIN_WINDOW_UNDO, MAIN_WINDOW_REDO
     * and MAIN_WINDOW_REDO_ALL, each resolve on their own. Undo and redo are not kept together in
     * the declarations, but that does not affect them.
     */
    public static String MAIN_WINDOW_CHECK_FOR_UPDATE;
    public static String MAIN_WINDOW_UNDO;
    public static String MAIN_WINDOW_UNSAVED_CHANGES_DISCARD;
    public static String MAIN_WINDOW_UNSAVED_CHANGES_MESSAGE;
    public static String MAIN_WINDOW_UNSAVED_CHANGES_TITLE;
    public static String MAIN_WINDOW_UPDATE_REPORTS_URL;
    public static String MAIN_WINDOW_VERSION_DROP_DOWN_CHANGE_UNLOCK_CODE;
    public static String MAIN_WINDOW_VERSION_DROP_DOWN_DEMO_TOOL_TIP;
    public static String MAIN_WINDOW_VERSION_DROP_DOWN_NON_DEMO_TOOL_TIP;
    public static String MAIN_WINDOW_VERSION_DROP_DOWN_TO_PRODUCT_PAGE;
    public static String MAIN_WINDOW_VERSION_DROP_DOWN_TO_PRODUCT_PAGE_UPGRADE;
    public static String MAIN_WINDOW_VERSION_DROP_DOWN_UNLOCK;
    public static String MAIN_WINDOW_VIDEO_TUTORIALS_URL;
    public static String MAIN_WINDOW_VIEW;
    public static String MAIN_WINDOW_WEBSITE_URL;
    public static String MAIN_WINDOW_WINDOW;
    /**
     * The general title pattern and its Windows variant are separate keys that are both loaded on
     * every platform. If the reading code formats them with NLS.bind, any {n} marker without an
     * argument is replaced by the missing-argument text.
     */
    public static String MAIN_WINDOW_WINDOW_TITLE_PATTERN;
    public static String MAIN_WINDOW_WINDOW_TITLE_PATTERN_WINDOWS;
    
    /**
     * The next and previous edit-location texts form a pair only by name. Either may fall back to
     * the base file without the other.
     */
    public static String NAVIGATION_HISTORY_NEXT_EDIT_LOCATION;
    public static String NAVIGATION_HISTORY_PREVIOUS_EDIT_LOCATION;
    
    public static String NEWSLETTER_SUBSCRIPTION_DIALOG_TITLE;

    /**
     * Each button, edit label, text and title of this dialog is a separate key. Translators can
     * change them independently.
     */
    public static String OFFER_TITLE_PAGE_TRANSFER_DIALOG_BUTTON_SHOW;
    public static String OFFER_TITLE_PAGE_TRANSFER_DIALOG_BUTTON_TRANSFER;
    public static String OFFER_TITLE_PAGE_TRANSFER_DIALOG_EDIT_LABEL;
    public static String OFFER_TITLE_PAGE_TRANSFER_DIALOG_TEXT;
    public static String OFFER_TITLE_PAGE_TRANSFER_DIALOG_TITLE;

    /**
     * The act fields, including the 2A and 2B variants, are separate keys. A locale file that
     * supplies OUTLINE_ACT_2 does not thereby supply OUTLINE_ACT_2A.
     */
    public static String OUTLINE_ACT;
    public static String OUTLINE_ACT_1;
    public static String OUTLINE_ACT_2;
    public static String OUTLINE_ACT_2A;
    public static String OUTLINE_ACT_2B;
    public static String OUTLINE_ACT_3;
    public static String OUTLINE_ACT_4;
    public static String OUTLINE_ACT_5;
    public static String OUTLINE_ACTION_CUT;
    public static String OUTLINE_ACTION_COPY;
    public static String OUTLINE_ACTION_PASTE;
    public static String OUTLINE_ACTIVE_PLOT;
    public static String OUTLINE_ASSIGN_ELEMENT;
    public static String OUTLINE_CANNOT_SHOW_PLOT_POINTS_NO_PLOT;
    /**
     * The column labels, icon column labels and value labels are separate keys. The ICON_ variants
     * are independent of their plain counterparts, so each pair needs two entries.
     */
    public static String OUTLINE_CELL_MODIFIER_OUTLINE_COLUMN_LABEL;
    public static String OUTLINE_CHARACTER_COLUMN;
    public static String OUTLINE_CHARACTER_SORT_BY_APPEARANCE_ELEMENT;
    public static String OUTLINE_CHARACTER_SORT_BY_USAGE_ELEMENT;
    public static String OUTLINE_CHARACTER_SORT_BY_USAGE_TOTAL;
    public static String OUTLINE_CHARACTER_SORT_BY_ORDER_OF_APPEARANCE;
    public static String OUTLINE_CHARACTER_SORT_BY_DIALOG_ELEMENT;
    public static String OUTLINE_CHARACTER_SORT_BY_DIALOG_TOTAL;
    public static String OUTLINE_CHARACTER_SORT_BY_NAME;
    public static String OUTLINE_CHARACTER_SORT_BY_CREATION_TIME_NEWEST_FIRST;
    public static String OUTLINE_CHARACTER_SORT_BY_CREATION_TIME_OLDEST_FIRST;
    public static String OUTLINE_CHARACTER_SORT_BY_MODIFICATION_TIME;
    public static String OUTLINE_CLOSE_HELP_TOOL_TIP;
    public static String OUTLINE_COLLAPSE_ALL;
    public static String OUTLINE_COLORINGS;
    public static String OUTLINE_COLUMN_LABEL_CHARACTERS;
    public static String OUTLINE_COLUMN_LABEL_DRAMATIC_FUNCTION;
    public static String OUTLINE_COLUMN_LABEL_EDIT_STATE;
    public static String OUTLINE_COLUMN_LABEL_EMOTICON;
    public static String OUTLINE_COLUMN_LABEL_ICON_CONSTRUCTION;
    public static String OUTLINE_COLUMN_LABEL_ICON_DEVELOPMENT;
    public static String OUTLINE_COLUMN_LABEL_ICON_EMOTICON;
    public static String OUTLINE_COLUMN_LABEL_ICON_LIFE_CYCLE;
    public static String OUTLINE_COLUMN_LABEL_ICON_MOOD;
    public static String OUTLINE_COLUMN_LABEL_ICON_PLOT_ASSIGNMENT;
    public static String OUTLINE_COLUMN_LABEL_ICON_RATING;
    public static String OUTLINE_COLUMN_LABEL_ICON_SETTING;
    public static String OUTLINE_COLUMN_LABEL_ICON_TAGS;
    public static String OUTLINE_COLUMN_LABEL_ICON_TIME_OF_DAY;
    public static String OUTLINE_COLUMN_LABEL_INSIDE_OUTSIDE;
    public static String OUTLINE_COLUMN_LABEL_LIFE_CYCLE;
    public static String OUTLINE_COLUMN_LABEL_LOCATION;
    public static String OUTLINE_COLUMN_LABEL_MOOD;
    public static String OUTLINE_COLUMN_LABEL_OUTLINE;
    public static String OUTLINE_COLUMN_LABEL_OVERVIEW;
    public static String OUTLINE_COLUMN_LABEL_PLOT_ASSIGNMENT;
    public static String OUTLINE_COLUMN_LABEL_RATING;
    public static String OUTLINE_COLUMN_LABEL_SETTING;
    public static String OUTLINE_COLUMN_LABEL_TAGS;
    public static String OUTLINE_COLUMN_LABEL_TIME_OF_DAY;
    public static String OUTLINE_COLUMN_VALUE_INSIDE;
    public static String OUTLINE_COLUMN_VALUE_INSIDE_OUTSIDE;
    public static String OUTLINE_COLUMN_VALUE_OUTSIDE;
    /**
     * The configuration-menu texts are loaded at class initialization with the rest. A change in
     * the file is not picked up until the class is loaded again.
     */
    public static String OUTLINE_CONFIG_MENU_VISIBLE_COLUMNS;
    public static String OUTLINE_CONFIG_MENU_VISIBLE_COLUMNS_MAXIMIZED;
    public static String OUTLINE_CONFIGURE_PANEL;
    public static String OUTLINE_CONFIGURE_STRUCTURE_MODEL;
    public static String OUTLINE_CONFIGURE_VISIBLE_PLOT_POINTS_IN_CONFIG_MENU;
    public static String OUTLINE_CONFIGURE_VISIBLE_PLOTS_NO_SUB_PLOTS;
    public static String OUTLINE_CONFIGURE_TURNING_POINTS_STORYLINES_PANEL;
    public static String OUTLINE_CONTEXT_MENU_UNASSIGN_TURNING_POINT;
    public static String OUTLINE_COPY_ELEMENT;
    public static String OUTLINE_CREATE_NEW_PLOT_EDIT;
    public static String OUTLINE_CREATE_NEW_PLOT_LABEL;
    public static String OUTLINE_CREATE_PLOT;
    public static String OUTLINE_DROP_FAILED_MESSAGE;
    public static String OUTLINE_DROP_FAILED_TITLE;
    public static String OUTLINE_ELEMENT_ALREADY_IN_STORY_MESSAGE;
    public static String OUTLINE_ELEMENT_ALREADY_IN_STORY_TITLE;
    public static String OUTLINE_EMPTY_SUMMARY_HINT;
    public static String OUTLINE_EXPAND_ALL;
    /**
     * Each IMMOVABLE notice comes as a title and a message under its own key. The four notices are
     * separate sets of keys with nothing in common at load time.
     */
    public static String OUTLINE_FIRST_ACT_IMMOVABLE_MESSAGE;
    public static String OUTLINE_FIRST_ACT_IMMOVABLE_TITLE;
    public static String OUTLINE_FIRST_SEQUENCE_IMMOVABLE_MESSAGE;
    public static String OUTLINE_FIRST_SEQUENCE_IMMOVABLE_TITLE;
    public static String OUTLINE_FIRST_STATION_IMMOVABLE_MESSAGE;
    public static String OUTLINE_FIRST_STATION_IMMOVABLE_TITLE;
    public static String OUTLINE_FIRST_STRUCTURE_ELEMENT_IMMOVABLE_MESSAGE;
    public static String OUTLINE_FIRST_STRUCTURE_ELEMENT_IMMOVABLE_TITLE;
    public static String OUTLINE_HELP;
    public static String OUTLINE_INSERT_ELEMENT;
    public static String OUTLINE_LEFT_STATUS_NO_STRUCTURE;
    public static String OUTLINE_LEFT_STATUS_PATTERN;
    public static String OUTLINE_LEFT_STATUS_SCENE_LABEL;
    public static String OUTLINE_LEFT_STATUS_STEPS_LABEL;
    public static String OUTLINE_MOVE_ELEMENT;
    public static String OUTLINE_MENU_OUTLINES;
    public static String OUTLINE_MENU_CHARACTERS;
    public static String OUTLINE_MENU_SETTINGS;
    public static String OUTLINE_NO_MAIN_PLOT_TITLE;
    public static String OUTLINE_NO_MAIN_PLOT_MESSAGE;
    public static String OUTLINE_NO_PLOTS;
    public static String OUTLINE_NUMBERING;
    public static String OUTLINE_OPEN_IN_SEPARATE_PANELS;
    public static String OUTLINE_PLOT_POINTS;
    public static String OUTLINE_REMOVE_CHARACTERS;
    /**
     * The ACTION and EDIT variants here are two keys per operation, so translating one does not
     * translate the other. The same pairing repeats through the REMOVE_ and
     * REMOVE_ALL_ENTERED_OUTLINES groups below.
     */
    public static String OUTLINE_REMOVE_CHARACTERS_STEPS_ACTION;
    public static String OUTLINE_REMOVE_CHARACTERS_STEPS_EDIT;
    public static String OUTLINE_REMOVE_CHARACTERS_SCENES_ACTION;
    public static String OUTLINE_REMOVE_CHARACTERS_SCENES_EDIT;
    public static String OUTLINE_REMOVE_CHARACTERS_ANY_ACTION;
    public static String OUTLINE_REMOVE_CHARACTERS_ANY_EDIT;
    public static String OUTLINE_REMOVE_COLORS;
    public static String OUTLINE_REMOVE_COLORS_STEPS_ACTION;
    public static String OUTLINE_REMOVE_COLORS_STEPS_EDIT;
    public static String OUTLINE_REMOVE_COLORS_SCENES_ACTION;
    public static String OUTLINE_REMOVE_COLORS_SCENES_EDIT;
    public static String OUTLINE_REMOVE_COLORS_STATIONS_ACTION;
    public static String OUTLINE_REMOVE_COLORS_STATIONS_EDIT;
    public static String OUTLINE_REMOVE_COLORS_ANY_ACTION;
    public static String OUTLINE_REMOVE_COLORS_ANY_EDIT;
    public static String OUTLINE_REMOVE_STORYLINES;
    public static String OUTLINE_REMOVE_STORYLINES_STEPS_ACTION;
    public static String OUTLINE_REMOVE_STORYLINES_STEPS_EDIT;
    public static String OUTLINE_REMOVE_STORYLINES_SCENES_ACTION;
    public static String OUTLINE_REMOVE_STORYLINES_SCENES_EDIT;
    public static String OUTLINE_REMOVE_STORYLINES_ANY_ACTION;
    public static String OUTLINE_REMOVE_STORYLINES_ANY_EDIT;
    public static String OUTLINE_REMOVE_TAGS;
    public static String OUTLINE_REMOVE_TAGS_STEPS_ACTION;
    public static String OUTLINE_REMOVE_TAGS_STEPS_EDIT;
    public static String OUTLINE_REMOVE_TAGS_SCENES_ACTION;
    public static String OUTLINE_REMOVE_TAGS_SCENES_EDIT;
    public static String OUTLINE_REMOVE_TAGS_ANY_ACTION;
    public static String OUTLINE_REMOVE_TAGS_ANY_EDIT;
    public static String OUTLINE_REMOVE_FROM_PLOT;
    public static String OUTLINE_RESET_PROPERTIES;
    public static String OUTLINE_LOCATION_SORTING;
    /**
     * The row-spacing level names are ordinary keys. Their values are display text only, and any
     * spacing logic relies on the code, not on these strings.
     */
    public static String OUTLINE_ROW_SPACING;
    public static String OUTLINE_ROW_SPACING_TIGHT;
    public static String OUTLINE_ROW_SPACING_NORMAL;
    public static String OUTLINE_ROW_SPACING_WIDE;
    public static String OUTLINE_ROW_SPACING_EXTRA_WIDE;
    public static String OUTLINE_SELECT_LOCATIONS;
    public static String OUTLINE_SELECT_STORYLINES;
    public static String OUTLINE_SELECT_TAGS;
    public static String OUTLINE_SELECT_TURNING_POINTS;
    public static String OUTLINE_SELECT_TURNING_POINT_PLOTS_INTRO;
    public static String OUTLINE_SEQUENCE;
    public static String OUTLINE_SHOW_ALL_PLOTS_IN_SEPARATE_PANELS;
    public static String OUTLINE_SHOW_CHARACTERS_COLUMN;
    public static String OUTLINE_SHOW_ELEMENT_TYPE;
    public static String OUTLINE_SHOW_FRAMES;
    public static String OUTLINE_SHOW_NUMBERING;
    public static String OUTLINE_SHOW_OUTLINE_COLUMN;
    public static String OUTLINE_SHOW_PLOT_POINTS;
    public static String OUTLINE_SHOW_PLOT_COLUMN;
    public static String OUTLINE_SHOW_PLOT_COLUMN_MENU;
    public static String OUTLINE_SHOW_PLOT_COLUMN_ITEM;
    public static String OUTLINE_SHOW_SCENES;
    public static String OUTLINE_SHOW_SETTING_COLUMN;
    public static String OUTLINE_SHOW_SETTING_COLUMNS;
    public static String OUTLINE_SHOW_STEPS;
    public static String OUTLINE_FORCE_STEPS;
    public static String OUTLINE_SHOW_STRUCTURE;
    public static String OUTLINE_SHOW_TAGS_COLUMN;
    public static String OUTLINE_SHOW_TAGS_COLUMNS;
    public static String OUTLINE_SHOW_ON_ELEMENT_SUBMENU;
    public static String OUTLINE_SHOW_COLOR_HIGHLIGHTS;
    public static String OUTLINE_STAGE;
    public static String OUTLINE_STATION;
    public static String OUTLINE_STORY;
    public static String OUTLINE_STRUCTURE_MODEL;
    public static String OUTLINE_UNLOCK_ORDER;
    public static String OUTLINE_UNLOCK_PLOT_ORDER_INFO_MESSAGE;
    public static String OUTLINE_UNLOCK_PLOT_ORDER_INFO_TITLE;
    public static String OUTLINE_UNLOCK_PLOT_ORDER_TOOL_TIP;
    public static String OUTLINE_REMOVE_ALL_ENTERED_OUTLINES;
    public static String OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_SCENES_ACTION;
    public static String OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_SCENES_EDIT;
    public static String OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_STEPS_ACTION;
    public static String OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_STEPS_EDIT;
    public static String OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_ANY_ACTION;
    public static String OUTLINE_REMOVE_ALL_ENTERED_OUTLINES_ANY_EDIT;
    public static String OUTLINE_VISIBLE_TURNING_POINTS_ACTION;
    
    /**
     * The panel-view texts are shared static strings. Once loaded they are identical for every
     * window the JVM shows.
     */
    public static String PANEL_VIEW_CLOSE;
    public static String PANEL_VIEW_CONTAINER_NO_PANELS_USE_BUTTONS;
    public static String PANEL_VIEW_CONTAINER_NO_PANELS_USE_MENU;
    public static String PANEL_VIEW_FULL_SCREEN;
    public static String PANEL_VIEW_MAXIMIZE;
    public static String PANEL_VIEW_PANEL_NOT_IMPLEMENTED_TEXT;
    public static String PANEL_VIEW_PANEL_NOT_IMPLEMENTED_TITLE;
    public static String PANEL_VIEW_SHOW_ALL_PANELS;
    public static String PANEL_VIEW_DUPLICATE_PANEL;
    
    /**
     * The select-all and select-none labels are two keys. Neither value is derived from the other.
     */
    public static String PICK_ELEMENTS_DIALOG_QUICK_SELECT_ALL;
    public static String PICK_ELEMENTS_DIALOG_QUICK_SELECT_NONE;
    
    /**
     * The BEFORE_ICON and AFTER_ICON fields are two halves that NLS resolves independently.
     * Whatever sits between them in the dialog is not part of either value.
     */
    public static String PICK_STRUCTURE_MODEL_DIALOG_CONFIG_MENU_INFO_AFTER_ICON;
    public static String PICK_STRUCTURE_MODEL_DIALOG_CONFIG_MENU_INFO_BEFORE_ICON;
    public static String PICK_STRUCTURE_MODEL_DIALOG_EXPOSE_LEVEL;
    public static String PICK_STRUCTURE_MODEL_DIALOG_EXPOSE_ELEMENT_LABEL;
    public static String PICK_STRUCTURE_MODEL_DIALOG_INTRO_QUESTION;
    public static String PICK_STRUCTURE_MODEL_DIALOG_TITLE;
    public static String PICK_STRUCTURE_MODEL_DIALOG_IMPORT_SETTINGS;
    public static String PICK_STRUCTURE_MODEL_DIALOG_CUSTOM_MODE;
    public static String PICK_STRUCTURE_MODEL_DIALOG_CUSTOM_MODEL_NAME;
    public static String PICK_STRUCTURE_MODEL_DIALOG_CUSTOM_MODEL_NAME_MESSAGE;
    public static String PICK_STRUCTURE_MODEL_DIALOG_CUSTOM_MODEL_UNIT_MESSAGE;
    public static String PICK_STRUCTURE_MODEL_DIALOG_CUSTOM_MODEL_NUMBERING;
    public static String PICK_STRUCTURE_MODEL_DIALOG_STANDARD_MODE;
    public static String PICK_STRUCTURE_MODEL_DIALOG_STRUCTURE_MODEL;
    public static String PICK_STRUCTURE_MODEL_DIALOG_SHOW_STEPS;
    public static String PICK_STRUCTURE_MODEL_DIALOG_SHOW_STEPS_INFO;
    public static String PICK_STRUCTURE_MODEL_DIALOG_UNNAMED_MODEL;
    public static String PICK_STRUCTURE_MODEL_DIALOG_ADD_MODEL;
    public static String PICK_STRUCTURE_MODEL_DIALOG_IMPORT_MODEL;
    public static String PICK_STRUCTURE_MODEL_DIALOG_IMPORT_MODEL_EDIT;
    public static String PICK_STRUCTURE_MODEL_DIALOG_IMPORT_SELECT;
    public static String PICK_STRUCTURE_MODEL_DIALOG_IMPORT_SELECT_INFO;
    public static String PICK_STRUCTURE_MODEL_DIALOG_DELETE_MODEL;
    public static String PICK_STRUCTURE_MODEL_DIALOG_SELECT;
    public static String PICK_STRUCTURE_MODEL_DIALOG_STANDARD_MODE_INFO;
    public static String PICK_STRUCTURE_MODEL_DIALOG_ACTS_MODE_INFO;
    public static String PICK_STRUCTURE_MODEL_DIALOG_COPY_ACTS;
    public static String PICK_STRUCTURE_MODEL_DIALOG_SEQUENCES_MODE_INFO;
    public static String PICK_STRUCTURE_MODEL_DIALOG_COPY_SEQUENCES;
    public static String PICK_STRUCTURE_MODEL_DIALOG_STAGES_TEMPLATE_INFO;
    public static String PICK_STRUCTURE_MODEL_DIALOG_COPY_STAGES;
    public static String PICK_STRUCTURE_MODEL_DIALOG_CUSTOM_MODE_INFO;
    
    /**
     * The text-level dialog fields are independent keys. The single-level and concurrent-level
     * information texts must each be present in a file to be translated there.
     */
    public static String PICK_TEXT_LEVEL_DIALOG_INFO_CONCURRENT_LEVELS;
    public static String PICK_TEXT_LEVEL_DIALOG_INFO_SINGLE_LEVEL;
    public static String PICK_TEXT_LEVEL_DIALOG_MESSAGE;
    public static String PICK_TEXT_LEVEL_DIALOG_TITLE;
    public static String PICK_TEXT_LEVEL_DIALOG_DEACTIVATE_OTHER_LEVELS;
    
    /**
     * The plot-characters panel keys are all read in the one initialization pass, together with
     * the column headers and mark labels that follow.
     */
    public static String PLOT_CHARACTERS_PANEL_AUTO_ASSIGN_LABEL;
    public static String PLOT_CHARACTERS_PANEL_AUTO_ASSIGN_NOT_AVAILABLE;
    public static String PLOT_CHARACTERS_PANEL_COLUMN_HEADER_ADDITIONAL;
    public static String PLOT_CHARACTERS_PANEL_COLUMN_HEADER_ALWAYS;
    public static String PLOT_CHARACTERS_PANEL_COLUMN_HEADER_ELEMENT;
    public static String PLOT_CHARACTERS_PANEL_COLUMN_HEADER_ELEMENT_BY_USAGE;
    public static String PLOT_CHARACTERS_PANEL_COLUMN_HEADER_MAIN_CHARACTER;
    public static String PLOT_CHARACTERS_PANEL_COLUMN_HEADER_NEVER;
    public static String PLOT_CHARACTERS_PANEL_DEFINE_PLOT_CHARACTERS_EDIT_LABEL;
    public static String PLOT_CHARACTERS_PANEL_HEADER;
    public static String PLOT_CHARACTERS_PANEL_MARK_LABEL_ADDITIONAL_CHARACTER;
    /**
     * The lettered parts A, B and C are three keys per label. NLS joins nothing, so a missing part
     * falls back on its own while the other parts stay translated.
     */
    public static String PLOT_CHARACTERS_PANEL_MARK_LABEL_ALWAYS_A;
    public static String PLOT_CHARACTERS_PANEL_MARK_LABEL_ALWAYS_B;
    public static String PLOT_CHARACTERS_PANEL_MARK_LABEL_ALWAYS_C;
    public static String PLOT_CHARACTERS_PANEL_MARK_LABEL_MAIN_CHARACTER;
    public static String PLOT_CHARACTERS_PANEL_MARK_LABEL_NEVER_A;
    public static String PLOT_CHARACTERS_PANEL_MARK_LABEL_NEVER_B;
    public static String PLOT_CHARACTERS_PANEL_MARK_LABEL_NEVER_C;
    public static String PLOT_CHARACTERS_PANEL_MORE_OPTIONS;
    public static String PLOT_CHARACTERS_PANEL_OPTION_ALL_ADDITIONALS;
    public static String PLOT_CHARACTERS_PANEL_OPTION_AT_LEAST_ONE_ADDITIONAL;
    public static String PLOT_CHARACTERS_PANEL_PICK_MORE_CHARACTERS;
    public static String PLOT_CHARACTERS_PANEL_TITLE;
    
    /**
     * The curve-painter point names are plain strings. Any drawing logic relies on the code, not
     * on these values, so translating them cannot change what is drawn.
     */
    public static String PLOT_CURVE_PAINTER_CLIMAX;
    public static String PLOT_CURVE_PAINTER_IMPULSE;
    public static String PLOT_CURVE_PAINTER_LAST_TWIST;
    public static String PLOT_CURVE_PAINTER_MID_POINT;
    public static String PLOT_CURVE_PAINTER_PINCH_POINT_ONE;
    public static String PLOT_CURVE_PAINTER_PINCH_POINT_TWO;
    public static String PLOT_CURVE_PAINTER_PLOT_POINT_ONE;
    public static String PLOT_CURVE_PAINTER_PLOT_POINT_TWO;

    /**
     * The LONG, SHORT and SHORTEST forms are three keys per act. NLS chooses none of them; all
     * three are loaded and the reading code picks one.
     */
    public static String PLOT_CURVES_PANEL_ABOUT_PLOT_CURVES;
    public static String PLOT_CURVES_PANEL_ACT_1_LONG;
    public static String PLOT_CURVES_PANEL_ACT_1_SHORT;
    public static String PLOT_CURVES_PANEL_ACT_1_SHORTEST;
    public static String PLOT_CURVES_PANEL_ACT_2_LONG;
    public static String PLOT_CURVES_PANEL_ACT_2_SHORT;
    public static String PLOT_CURVES_PANEL_ACT_2_SHORTEST;
    public static String PLOT_CURVES_PANEL_ACT_2A_LONG;
    public static String PLOT_CURVES_PANEL_ACT_2A_SHORT;
    public static String PLOT_CURVES_PANEL_ACT_2A_SHORTEST;
    public static String PLOT_CURVES_PANEL_ACT_2B_LONG;
    public static String PLOT_CURVES_PANEL_ACT_2B_SHORT;
    public static String PLOT_CURVES_PANEL_ACT_2B_SHORTEST;
    public static String PLOT_CURVES_PANEL_ACT_3_LONG;
    public static String PLOT_CURVES_PANEL_ACT_3_SHORT;
    public static String PLOT_CURVES_PANEL_ACT_3_SHORTEST;
    public static String PLOT_CURVES_PANEL_ACT_4_LONG;
    public static String PLOT_CURVES_PANEL_ACT_4_SHORT;
    public static String PLOT_CURVES_PANEL_ACT_4_SHORTEST;
    public static String PLOT_CURVES_PANEL_ACT_5_LONG;
    public static String PLOT_CURVES_PANEL_ACT_5_SHORT;
    public static String PLOT_CURVES_PANEL_ACT_5_SHORTEST;
    /**
     * The average-length texts are separate keys per level. If the reading code passes them
     * through NLS.bind, each value needs the markers that code expects.
     */
    public static String PLOT_CURVES_PANEL_AVERAGE_EMPTY_FRAME_LENGTH;
    public static String PLOT_CURVES_PANEL_AVERAGE_EMPTY_SCENE_LENGTH;
    public static String PLOT_CURVES_PANEL_AVERAGE_EMPTY_STEP_LENGTH;
    public static String PLOT_CURVES_PANEL_CREATING_PLOTS;
    public static String PLOT_CURVES_PANEL_DEFINING_PLOT_CURVES;
    public static String PLOT_CURVES_PANEL_DEFINING_PLOT_POINTS;
    public static String PLOT_CURVES_PANEL_GAPS_IN_CURVES;
    public static String PLOT_CURVES_PANEL_HELP_MESSAGE_BUTTON;
    public static String PLOT_CURVES_PANEL_HELP_MESSAGE_TITLE;
    public static String PLOT_CURVES_PANEL_INTERPRETATION_LINK;
    public static String PLOT_CURVES_PANEL_INTERPRETATION_LINK_LABEL;
    public static String PLOT_CURVES_PANEL_NO_COMPLETE_CURVE;
    public static String PLOT_CURVES_PANEL_NO_CURVE_INTRO;
    public static String PLOT_CURVES_PANEL_NO_LEVELS_ACTIVATED;
    public static String PLOT_CURVES_PANEL_NO_PLOTS;
    public static String PLOT_CURVES_PANEL_NO_STRUCTURE_MODEL;
    /**
     * The act, sequence and stage fields here are distinct from the LONG and SHORT act fields
     * above. Keys with similar names never share values.
     */
    public static String PLOT_CURVES_PANEL_ACT_1;
    public static String PLOT_CURVES_PANEL_ACT_2;
    public static String PLOT_CURVES_PANEL_ACT_3;
    public static String PLOT_CURVES_PANEL_ACT_4;
    public static String PLOT_CURVES_PANEL_SEQUENCE_1;
    public static String PLOT_CURVES_PANEL_SEQUENCE_2;
    public static String PLOT_CURVES_PANEL_SEQUENCE_3;
    public static String PLOT_CURVES_PANEL_SEQUENCE_4;
    public static String PLOT_CURVES_PANEL_STAGE_1;
    public static String PLOT_CURVES_PANEL_STAGE_2;
    public static String PLOT_CURVES_PANEL_STAGE_3;
    public static String PLOT_CURVES_PANEL_STAGE_4;
    public static String PLOT_CURVES_PANEL_STRUCTURE_MODEL_STEPS;
    public static String PLOT_CURVES_PANEL_TEXT_LENGTH_EXPOSE;
    public static String PLOT_CURVES_PANEL_TEXT_LENGTH_SCRIPT;
    public static String PLOT_CURVES_PANEL_TEXT_LENGTH_TREATMENT;

    /**
     * The property-dialog labels and information texts are resolved by their full names like all
     * other fields.
     */
    public static String PLOT_PROPERTY_DIALOG_ASSIGN_ALL_EXISTING_STEPS;
    public static String PLOT_PROPERTY_DIALOG_COLOR_LABEL;
    public static String PLOT_PROPERTY_DIALOG_IS_MAIN_PLOT;
    public static String PLOT_PROPERTY_DIALOG_NAME_LABEL;
    public static String PLOT_PROPERTY_DIALOG_NAME_TOOL_TIP;
    public static String PLOT_PROPERTY_DIALOG_TITLE;
    public static String PLOT_PROPERTY_DIALOG_VISIBLE_TURNING_POINTS;
    public static String PLOT_PROPERTY_DIALOG_VISIBLE_TURNING_POINTS_INFO;
    
    /**
     * The spelling PLOT_SYNC_DIALOG_KEEP_STORY_ODER is the key name as declared. The entry in
     * every file must use that same spelling for the field to be filled.
     */
    public static String PLOT_SYNC_DIALOG_KEEP_PLOT_ORDER;
    public static String PLOT_SYNC_DIALOG_KEEP_STORY_ODER;
    public static String PLOT_SYNC_DIALOG_MESSAGE;
    public static String PLOT_SYNC_DIALOG_TITLE;
    
    /**
     * The numbered information parts 1 to 4 resolve independently, as in the archive-mode dialog.
     * A gap in a locale file shows a fallback for that part only.
     */
    public static String PLOT_MODE_INFO_DIALOG_INFO_1;
    public static String PLOT_MODE_INFO_DIALOG_INFO_2;
    public static String PLOT_MODE_INFO_DIALOG_INFO_3;
    public static String PLOT_MODE_INFO_DIALOG_INFO_4;
    public static String PLOT_MODE_INFO_DIALOG_TITLE;

    /**
     * The plots-panel fields are separate from the curves-panel and character-panel fields, even
     * where their wording might match. Each needs its own entries.
     */
    public static String PLOTS_PANEL_CREATE_PLOT;
    public static String PLOTS_PANEL_DEFINE_PLOT_VIA_CHARACTERS;
    public static String PLOTS_PANEL_DELETE_OTHER_PLOT;
    public static String PLOTS_PANEL_DESCRIPTION;
    public static String PLOTS_PANEL_DRAMATIC_ARC_LOOKING_FROM;
    public static String PLOTS_PANEL_DRAMATIC_ARC_LOOKING_FROM_PATTERN;
    public static String PLOTS_PANEL_EMPTY_NAME_TEXT;
    public static String PLOTS_PANEL_MERGE_PLOTS;
    public static String PLOTS_PANEL_NAME_IN_USE;
    public static String PLOTS_PANEL_NO_PLOTS_MESSAGE;
    public static String PLOTS_PANEL_PLOT_CURVE;
    public static String PLOTS_PANEL_PLOT_CURVE_LABEL;
    public static String PLOTS_PANEL_PLOT;
    public static String PLOTS_PANEL_PLOT_CHARACTERS_LABEL;
    public static String PLOTS_PANEL_PLOT_CHARACTERS_TOOL_TIP;
    public static String PLOTS_PANEL_PLOTS;
    public static String PLOTS_PANEL_PROPERTIES;
    public static String PLOTS_PANEL_REMOVE_MANUAL_ASSIGNMENTS;
    public static String PLOTS_PANEL_REMOVE_MANUAL_ASSIGNMENTS_BUTTON_LABEL;
    public static String PLOTS_PANEL_REMOVE_MANUAL_ASSIGNMENTS_QUESTION;
    public static String PLOTS_PANEL_REMOVE_MANUAL_ASSIGNMENTS_TITLE;
    public static String PLOTS_PANEL_SELECTED_PLOT;
    public static String PLOTS_PANEL_SET_MAIN_PLOT_TOOL_TIP;
    
    /**
     * The one-scene, one-step and count fields are separate singular and counted keys. NLS does no
     * plural selection between them.
     */
    public static String PLOTS_PANEL_STATUS_ALL_LEVELS;
    public static String PLOTS_PANEL_STATUS_ONE_SCENE;
    public static String PLOTS_PANEL_STATUS_ONE_STEP;
    public static String PLOTS_PANEL_STATUS_SCENE_COUNT;
    public static String PLOTS_PANEL_STATUS_SCENE_LEVEL;
    public static String PLOTS_PANEL_STATUS_STEP_COUNT;
    public static String PLOTS_PANEL_STATUS_STEP_LEVEL;
    
    /**
     * The wiki-link fields are bundle values that each locale may override. Without an override
     * they fall back to the base file's value.
     */
    public static String PLOTS_PANEL_WIKI_LINK_CLIMAX;
    public static String PLOTS_PANEL_WIKI_LINK_IMPULSE;
    public static String PLOTS_PANEL_WIKI_LINK_MAIN_CHARACTER;
    public static String PLOTS_PANEL_WIKI_LINK_MIDPOINT;
    public static String PLOTS_PANEL_WIKI_LINK_PINCH_POINT_ONE;
    public static String PLOTS_PANEL_WIKI_LINK_PINCH_POINT_TWO;
    public static String PLOTS_PANEL_WIKI_LINK_PLOT_POINT_ONE;
    public static String PLOTS_PANEL_WIKI_LINK_PLOT_POINT_TWO;
    public static String PLOTS_PANEL_WIKI_LINK_LAST_TWIST;
    
    /**
     * A lone key with no prefix still follows the exact-name rule. REFERENCED_FILES must appear
     * spelled that way in the files.
     */
    public static String REFERENCED_FILES;
    
    /**
     * The report-failure title, message and send-log label are three keys that resolve
     * independently.
     */
    public static String REPORT_FAILED_TITLE;
    public static String REPORT_FAILED_MESSAGE;
    public static String REPORT_FAILED_SEND_LOG;

    /**
     * The REPLACE_CHARACTER_NAME_DIALOG_ and REPLACE_NAME_DIALOG_ fields carry their name-based
     * prefixes as declared, including REPLACE_CHARACTER_NAME_DIALOGEMPTY_NAME. The keys in every
     * file must match these names character for character.
     */
    public static String REPLACE_CHARACTER_NAME_DIALOG_ADD_MUTATION;
    public static String REPLACE_NAME_DIALOG_MENTIONS_LABEL_PATTERN;
    public static String REPLACE_NAME_DIALOG_NEW_MENTIONS_LABEL_PATTERN;
    public static String REPLACE_NAME_DIALOG_OLD_NAME_MENTIONS_LABEL_PATTERN;
    public static String REPLACE_CAUSES_EMPTY_NAMES_MESSAGE;
    public static String REPLACE_CHARACTER_NAME_DIALOG_MENTIONS_NEW_INFO;
    public static String REPLACE_CHARACTER_NAME_DIALOG_MUTATIONS_LABEL;
    public static String REPLACE_CHARACTER_NAME_DIALOG_NAME_IN_USE;
    public static String REPLACE_CHARACTER_NAME_DIALOG_REMOVE_MUTATION;
    public static String REPLACE_CHARACTER_NAME_DIALOG_REPLACE_WITH;
    public static String REPLACE_CHARACTER_NAME_DIALOG_TITLE;
    public static String REPLACE_CHARACTER_NAME_DIALOG_TITLE_PATTERN;
    public static String REPLACE_CHARACTER_NAME_DIALOGEMPTY_NAME;

    /**
     * The replace-location texts and mode labels are plain bundle values, loaded at class
     * initialization with all the others.
     */
    public static String REPLACE_LABEL;
    public static String REPLACE_LOCATION_COMPONENT_NOT_FOUND;
    public static String REPLACE_LOCATION_MODE;
    public static String REPLACE_MODE_EXACT_LOCATION;
    public static String REPLACE_MODE_LOCATION_COMPONENT;
    public static String REPLACE_MODE_LOCATION_COMPONENT_TOOL_TIP;
    public static String REPLACE_SEARCH_TERM_NOT_FOUND;

    public static String SAME_PLOT_NAVIGATION_FILTER_PROVIDER_LABEL;
    
    /**
     * The search-and-replace dialog labels are separate keys. The two ONLY_IN_LOCATION_LIST
     * variants are distinct entries even though one name extends the other.
     */
    public static String SEARCH_AND_REPLACE_DIALOG_ONLY_IN_LOCATION_LIST;
    public static String SEARCH_AND_REPLACE_DIALOG_ONLY_IN_LOCATION_LIST_AND_SCENE_HEADINGS;
    public static String SEARCH_AND_REPLACE_DIALOG_REPLACE_IN_DOCUMENT;
    public static String SEARCH_AND_REPLACE_DIALOG_REPLACE_LOCATION;
    public static String SEARCH_AND_REPLACE_DIALOG_SCENE_HEADINGS;
    
    /**
     * The element-number dialog's information and warning texts are independent keys. Each warning
     * must be translated separately.
     */
    public static String SET_ELEMENT_NUMBER_DIALOG_FOLLOW_INFO;
    public static String SET_ELEMENT_NUMBER_DIALOG_INFO_LABEL;
    public static String SET_ELEMENT_NUMBER_DIALOG_INFO;
    public static String SET_ELEMENT_NUMBER_DIALOG_LABEL;
    public static String SET_ELEMENT_NUMBER_DIALOG_TITLE;
    public static String SET_ELEMENT_NUMBER_DIALOG_NOT_MATCHING_WARNING;
    public static String SET_ELEMENT_NUMBER_DIALOG_NOT_UNIQUE_WARNING;
    
    public static String START_DIALOG_ACTIVATING;

    /**
     * Message parts 1 to 3 are three keys, and no ordering between them exists in NLS.
     */
    public static String START_DIALOG_AUTO_CRASHLOGS_MESSAGE_PART_1;
    public static String START_DIALOG_AUTO_CRASHLOGS_MESSAGE_PART_2;
    public static String START_DIALOG_AUTO_CRASHLOGS_MESSAGE_PART_3;

    /**
     * The start-dialog outline, text-type and import labels are all separate keys. The import
     * information texts for steps, chapters, scenes, bits and script resolve one by one.
     */
    public static String START_DIALOG_BIT_OUTLINE;
    public static String START_DIALOG_CHAPTER_OUTLINE;
    public static String START_DIALOG_CHARACTERS;
    public static String START_DIALOG_CONCEPT;
    public static String START_DIALOG_CONTINUE;
    public static String START_DIALOG_NO_THANKS_CONTINUE;
    public static String START_DIALOG_EXAMPLE_DOCUMENT;
    public static String START_DIALOG_EXAMPLE_INFO;
    public static String START_DIALOG_EXPOSE_MOVIE;
    public static String START_DIALOG_EXPOSE_NOVEL;
    public static String START_DIALOG_IDEA;
    public static String START_DIALOG_IMPORT;
    public static String START_DIALOG_IMPORT_DOCUMENT;
    public static String START_DIALOG_IMPORT_MODE_LABEL;
    public static String START_DIALOG_IMPORT_MODE_TOOL_TIP;
    public static String START_DIALOG_IMPORT_STEPS_INFO;
    public static String START_DIALOG_IMPORT_CHAPTERS_INFO;
    public static String START_DIALOG_IMPORT_SCENES_INFO;
    public static String START_DIALOG_IMPORT_BITS_INFO;
    public static String START_DIALOG_IMPORT_SCRIPT_INFO;
    public static String START_DIALOG_INTRO_READ_THE_HINTS;
    public static String START_DIALOG_INTRO_THANKS_FOR_USING;
    public static String START_DIALOG_INTRO_VIDEO_GET_STARTED_LINK;
    public static String START_DIALOG_INTRO_VIDEO_GET_STARTED_LINK_LABEL;
    public static String START_DIALOG_INTRO_VIDEO_HINTS;
    public static String START_DIALOG_INTRO_VIDEO_HOW_TO_LINK;
    public static String START_DIALOG_INTRO_VIDEO_HOW_TO_LINK_NAME;
    public static String START_DIALOG_INTRO_VIDEO_TEXT_LINK;
    public static String START_DIALOG_INTRO_VIDEO_TEXT_LINK_NAME;
    public static String START_DIALOG_INTRO_VIDEO_SHOW_EACH_START;
    public static String START_DIALOG_INTRO_VIDEO_VIDEO_LINK;
    public static String START_DIALOG_LEVEL_INFO;
    public static String START_DIALOG_LICENSED_PRODUCT_LABEL;
    public static String START_DIALOG_LICENSED_TO;
    public static String START_DIALOG_NEW;
    public static String START_DIALOG_NEW_DOCUMENT;
    public static String START_DIALOG_NO_LEVELS_INFO;
    public static String START_DIALOG_NOVEL;
    /**
     * The newsletter texts, including the title and message pairs for no address, success and
     * error, are loaded at once with the rest of the class.
     */
    public static String START_DIALOG_NEWSLETTER_TITLE;
    public static String START_DIALOG_NEWSLETTER_FIRST_OFFER;
    public static String START_DIALOG_NEWSLETTER_SECOND_OFFER;
    public static String START_DIALOG_NEWSLETTER_FEATURE_WISH;
    public static String START_DIALOG_NEWSLETTER_FEATURE_WISH_MESSAGE;
    public static String START_DIALOG_NEWSLETTER_MAIL;
    public static String START_DIALOG_NEWSLETTER_SUBSCRIBE;
    public static String START_DIALOG_NEWSLETTER_SUBMIT;
    public static String START_DIALOG_NEWSLETTER_ALREADY_SUBSCRIBED;
    public static String START_DIALOG_NEWSLETTER_NO_ADDRESS_TITLE;
    public static String START_DIALOG_NEWSLETTER_NO_ADDRESS_MESSAGE;
    public static String START_DIALOG_NEWSLETTER_SUCCESS_TITLE;
    public static String START_DIALOG_NEWSLETTER_SUCCESS_MESSAGE;
    public static String START_DIALOG_NEWSLETTER_ERROR_TITLE;
    public static String START_DIALOG_NEWSLETTER_ERROR_MESSAGE;
    public static String START_DIALOG_OPEN;
    public static String START_DIALOG_OPEN_DOCUMENT;
    public static String START_DIALOG_OPEN_EXAMPLE;
    public static String START_DIALOG_RECENTLY_OPENED;
    public static String START_DIALOG_RECENTLY_OPENED_TOOL_TIP;
    public static String START_DIALOG_SCENE_OUTLINE;
    public static String START_DIALOG_SCRIPT;
    public static String START_DIALOG_START_WITH;
    public static String START_DIALOG_START_WITH_TOOL_TIP;
    public static String START_DIALOG_START_TYPE;
    public static String START_DIALOG_START_TYPE_TOOL_TIP;
    public static String START_DIALOG_STEP_OUTLINE;
    public static String START_DIALOG_TEST_VERSION_TEXT;
    public static String START_DIALOG_TEXT_TYPE;
    public static String START_DIALOG_TREATMENT;
    public static String START_DIALOG_UNLOCK;
    public static String START_DIALOG_UPGRADE_AVAILABLE_LINK;
    public static String START_DIALOG_VALIDATING_LICENSE;
    public static String START_DIALOG_WELCOME;
    public static String START_DIALOG_OFFER_BETA_SHOW_AGAIN;
    public static String START_DIALOG_OFFER_BETA_MESSAGE;
    public static String START_DIALOG_OFFER_BETA_LINK;
    public static String START_DIALOG_OFFER_BETA_LINK_TARGET;
    public static String START_DIALOG_SWITCH_VERSION_IMAGE;
    
    /**
     * The expired and started texts each have a body, a COMMON part and a heading under separate
     * keys. NLS does not combine them.
     */
    public static String TEST_MODE_DIALOG_TEXT_EXPIRED;
    public static String TEST_MODE_DIALOG_TEXT_EXPIRED_COMMON;
    public static String TEST_MODE_DIALOG_TEXT_EXPIRED_HEADING;
    public static String TEST_MODE_DIALOG_TEXT_STARTED;
    public static String TEST_MODE_DIALOG_TEXT_STARTED_COMMON;
    public static String TEST_MODE_DIALOG_TEXT_STARTED_HEADING;
    
    /**
     * The seasonal start and end texts are ordinary keys. NLS loads them every time, whether or
     * not they are shown.
     */
    public static String TEST_MODE_DIALOG_TEXT_CHRISTMAS_END_HEADING;
    public static String TEST_MODE_DIALOG_TEXT_CHRISTMAS_START;
    public static String TEST_MODE_DIALOG_TEXT_CHRISTMAS_START_HEADING;
    
    public static String TEST_MODE_DIALOG_TITLE_EXPIRED;
    public static String TEST_MODE_DIALOG_TITLE_STARTED;
    
    /**
     * The survey image, heading, text, footnote and target are bundle values per locale. The image
     * field holds only a string, and whatever it names is resolved by the code that reads it.
     */
    public static String TEST_MODE_DIALOG_SURVEY_VOUCHER_IMG;
    public static String TEST_MODE_DIALOG_SURVEY_HEADING;
    public static String TEST_MODE_DIALOG_SURVEY_TEXT;
    
    public static String TEST_MODE_DIALOG_SURVEY_PRICING_FOOTNOTE;
    
    public static String TEST_MODE_DIALOG_SURVEY_LINK;

    /**
     * The special-offer texts come in plain, DYN and LAST forms as separate keys. Any choice among
     * them is made outside NLS.
     */
    public static String TEST_MODE_DIALOG_SPECIAL_IMG;
    public static String TEST_MODE_DIALOG_SPECIAL_OFFER_TITLE;
    public static String TEST_MODE_DIALOG_SPECIAL_OFFER_HEADING;
    public static String TEST_MODE_DIALOG_SPECIAL_OFFER_DYN_HEADING;
    public static String TEST_MODE_DIALOG_SPECIAL_OFFER_LAST_HEADING;
    public static String TEST_MODE_DIALOG_SPECIAL_OFFER_TEXT;
    public static String TEST_MODE_DIALOG_SPECIAL_OFFER_DYN_TEXT;
    public static String TEST_MODE_DIALOG_SPECIAL_OFFER_LAST_TEXT;
    public static String TEST_MODE_DIALOG_SPECIAL_OFFER_TRAILING_TEXT;

    /**
     * The survey-notification title, text and button label resolve independently by name.
     */
    public static String SURVEY_NOTIFICATION_DIALOG_TITLE;
    public static String SURVEY_NOTIFICATION_DIALOG_TEXT;
    public static String SURVEY_NOTIFICATION_DIALOG_TO_SURVEY;
   
    public static String TEXT_DOCUMENT_MENU_TEXT;
    
    /**
     * The inactive-text-level button, title and view message are separate keys that can fall back
     * separately.
     */
    public static String TEXT_LEVEL_INACTIVE_DIALOG_BUTTON;
    public static String TEXT_LEVEL_INACTIVE_DIALOG_TITLE;
    public static String TEXT_LEVEL_INACTIVE_VIEW_MESSAGE;
    
    /**
     * The statistics dialog labels are display strings only. The counts come from the reading
     * code, and NLS.bind or string concatenation there combines them with these values.
     */
    public static String TEXT_STATISTICS_DIALOG_CHAR_COUNT;
    public static String TEXT_STATISTICS_DIALOG_LETTER_COUNT;
    public static String TEXT_STATISTICS_DIALOG_MISC_COUNT;
    public static String TEXT_STATISTICS_DIALOG_PARAGRAPH_COUNT;
    public static String TEXT_STATISTICS_DIALOG_SCRIPT_SCENES;
    public static String TEXT_STATISTICS_DIALOG_TITLE;
    public static String TEXT_STATISTICS_DIALOG_WORD_COUNT;
    public static String TEXT_STATISTICS_DIALOG_WORD_LENGTH;
    
    /**
     * The alignment labels and the annotation and footnote texts that follow are independent keys.
     * The TEXTS_ANNOTATIONS_UNSPCIFIED_DATE spelling is the key as declared and must match in
     * every file.
     */
    public static String TEXTS_ALIGN_CENTER;
    public static String TEXTS_ALIGN_JUSTIFY;
    public static String TEXTS_ALIGN_LEFT;
    public static String TEXTS_ALIGN_RIGHT;
    public static String TEXTS_ANNOTATION;
    public static String TEXTS_ANNOTATION_DELETE;
    public static String TEXTS_ANNOTATION_EMPTY_LABEL_PATTERN;
    public static String TEXTS_ANNOTATION_INSERT;
    public static String TEXTS_ANNOTATIONS_AUTHOR;
    public static String TEXTS_ANNOTATIONS;
    public static String TEXTS_ANNOTATIONS_CLOSE;
    public static String TEXTS_ANNOTATIONS_CONFIGURE_VIEW;
    public static String TEXTS_ANNOTATIONS_CREATED;
    public static String TEXTS_ANNOTATIONS_DELETE;
    public static String TEXTS_ANNOTATIONS_MODIFIED;
    public static String TEXTS_ANNOTATIONS_NONE_SELECTED_TIP;
    public static String TEXTS_ANNOTATIONS_SEARCH_FIELD_TIP;
    public static String TEXTS_ANNOTATIONS_SHOW_ANY;
    public static String TEXTS_ANNOTATIONS_SHOW_NOTES;
    public static String TEXTS_ANNOTATIONS_SHOW_COMMENTS;
    public static String TEXTS_ANNOTATIONS_SORT_BY_AUTHOR_AND_DATE;
    public static String TEXTS_ANNOTATIONS_SORT_BY_AUTHOR_AND_REVERSE_DATE;
    public static String TEXTS_ANNOTATIONS_SORT_BY_DATE;
    public static String TEXTS_ANNOTATIONS_SORT_BY_REVERSE_DATE;
    public static String TEXTS_ANNOTATIONS_SORT_BY_LOCATION;
    public static String TEXTS_ANNOTATIONS_UNSPCIFIED_DATE;
    public static String TEXTS_ANNOTATIONS_UNSPECIFIED_AUTHOR;
    public static String TEXTS_FOOTNOTE_DELETE;
    public static String TEXTS_FOOTNOTE_INSERT;
    public static String TEXTS_FOOTNOTE_SETTINGS;
    public static String TEXTS_FOOTNOTES_DELETE;
    public static String TEXTS_FOOTNOTES_SORT_BY_LOCATION;
    public static String TEXTS_FOOTNOTES_SEARCH_FIELD_TIP;
    public static String TEXTS_FOOTNOTE;
    public static String TEXTS_FOOTNOTES;
    public static String TEXTS_FOOTNOTES_CLOSE;
    public static String TEXTS_FOOTNOTES_NONE_SELECTED_TIP;
    public static String TEXTS_FOOTNOTE_EMPTY_LABEL_PATTERN;
    public static String TEXTS_TEXT_OBJECT_DELETE;
    public static String TEXTS_AT_CURSOR_POSITION;
    public static String TEXTS_AUTO_CORRECT;
    public static String TEXTS_AUTOFORMAT_SELECTED_TEXT_MESSAGE;
    public static String TEXTS_AUTOFORMAT_SELECTED_TEXT_TITLE;
    public static String TEXTS_AUTOFORMATTING_INFO_ACTIVATE;
    public static String TEXTS_AUTOFORMATTING_INFO_TITLE;
    public static String TEXTS_AUTOFORMATTING;
    public static String TEXTS_AUTOFORMATTING_ACTIVE;
    public static String TEXTS_AUTOFORMATTING_ACTIVE_DEACTIVATE;
    public static String TEXTS_AUTOFORMATTING_ACTIVE_KEEP_ACTIVE;
    public static String TEXTS_AUTOFORMATTING_ACTIVE_MESSAGE;
    public static String TEXTS_AUTOFORMATTING_TOOL_TIP;
    public static String TEXTS_ADD_DIALOG_NUMBERS_ACTION;
    public static String TEXTS_ADD_DIALOG_NUMBERS_EDIT;
    public static String TEXTS_REMOVE_DIALOG_NUMBERS;
    public static String TEXTS_ALL_CAPS;
    public static String TEXTS_BACKGROUND_COLOR;
    /**
     * The background-colour names are display text. Translating one changes only its label and not
     * any colour value the code uses.
     */
    public static String TEXTS_BG_BLUE;
    public static String TEXTS_BG_BRIGHT_BLUE;
    public static String TEXTS_BG_BRIGHT_GREEN;
    public static String TEXTS_BG_BRIGHT_RED;
    public static String TEXTS_BG_BRIGHT_YELLOW;
    public static String TEXTS_BG_GREEN;
    public static String TEXTS_BG_PIGGY_PINK;
    public static String TEXTS_BG_PINK;
    public static String TEXTS_BG_RED;
    public static String TEXTS_BG_YELLOW;
    public static String TEXTS_BOLD;
    public static String TEXTS_BULLET_LIST;
    public static String TEXTS_CHANGES;
    public static String TEXTS_CHANGE_ANNOTATION;
    public static String TEXTS_CHANGE_OF_TIME_WITHIN_SCENE_MESSAGE;
    public static String TEXTS_CHANGE_OF_TIME_WITHIN_SCENE_TITLE;
    public static String TEXTS_CHECK_SPELLING;
    public static String TEXTS_CHECK_SPELLING_IN_DIALOGS;
    public static String TEXTS_CHECK_STYLE;
    public static String TEXTS_CHECK_STYLE_IN_DIALOGS;
    public static String TEXTS_CLEANUP_FORMATTING;
    public static String TEXTS_CLOSE;
    public static String TEXTS_CLOSE_HELP;
    public static String TEXTS_CONFIGURE_PANEL_TOOL_TIP;
    public static String TEXTS_CONVERT_TO_UPPER_CASE;
    public static String TEXTS_OPEN_AUTO_CORRECT_SETTINGS;
    public static String TEXTS_DECREASE_INDENTATION;
    public static String TEXTS_EDIT_ANNOTATIONS;
    public static String TEXTS_EDIT_FOOTNOTES;
    public static String TEXTS_ELEMENT_OUTLINE_TOOL_TIP_PATTERN;
    public static String TEXTS_LEFT_STATUS_MESSAGE_FORMAT;
    public static String TEXTS_EMPTY_ELEMENT_HEADING;
    public static String TEXTS_EMPTY_OUTLINE_TOOL_TIP;
    public static String TEXTS_EMPTY_SCENE_HEADING;
    public static String TEXTS_EMPTY_STEP_HEADING;
    public static String TEXTS_EXPOSE;
    public static String TEXTS_EXPOSE_IS_ACTIVE;
    public static String TEXTS_FRAGMENT_ERROR_TITLE;
    public static String TEXTS_INSERT_FRAGMENT_ERROR_BODY;
    public static String TEXTS_RECORD_FRAGMENT_ERROR_BODY;
    public static String TEXTS_NEXT_LEVEL_TEXT_LOST_TITLE;
    public static String TEXTS_NEXT_LEVEL_TEXT_LOST_INFO;
    /**
     * The foreground-colour names resolve like the background ones, each under its own TEXTS_FG_
     * key.
     */
    public static String TEXTS_FG_BLACK;
    public static String TEXTS_FG_BLUE;
    public static String TEXTS_FG_BROWN;
    public static String TEXTS_FG_GRAY;
    public static String TEXTS_FG_GREEN;
    public static String TEXTS_FG_PURPLE;
    public static String TEXTS_FG_RED;
    public static String TEXTS_FIND_CASE_SENSITIVE;
    public static String TEXTS_FIND_LABEL;
    public static String TEXTS_FIND_NEXT;
    public static String TEXTS_FIND_PREVIOUS;
    public static String TEXTS_FIND_WHOLE_WORDS;
    public static String TEXTS_GARBLE_TEXT;
    public static String TEXTS_GENERATED_TEXT;
    public static String TEXTS_GENERATED_TEXT_MESSAGE;
    public static String TEXTS_HELP;
    public static String TEXTS_HIDE_PRETEXT;
    public static String TEXTS_INCREASE_INDENTATION;
    public static String TEXTS_INSERT;
    public static String TEXTS_INSERT_IMAGE;
    public static String TEXTS_INSIDE_OUTSIDE_POPUP_LABEL;
    public static String TEXTS_ITALIC;
    public static String TEXTS_LEARN_SPELLING;
    public static String TEXTS_IGNORE_SPELLING_HERE;
    public static String TEXTS_IGNORE_GRAMMAR_HERE;
    public static String TEXTS_DEACTIVATE_GRAMMAR_RULE;
    public static String TEXTS_LOCATION_NAME_IN_USE;
    public static String TEXTS_LOCK_TEXT_LEVEL_CLOSE;
    public static String TEXTS_LOCK_TEXT_LEVEL_OPEN;
    public static String TEXTS_MAX_ZOOM;
    public static String TEXTS_MIN_ZOOM;
    public static String TEXTS_MULTIPLE_ELEMENTS;
    public static String TEXTS_MULTIPLE_ELEMENTS_MESSAGE;
    public static String TEXTS_NEW_SCENE_SCRIPT;
    public static String TEXTS_NEXT_ELEMENT;
    public static String TEXTS_NEXT_STEP;
    public static String TEXTS_NEXT_SCENE;
    public static String TEXTS_PREVIOUS_ELEMENT;
    public static String TEXTS_PREVIOUS_STEP;
    public static String TEXTS_PREVIOUS_SCENE;
    public static String TEXTS_NO_ELEMENT;
    public static String TEXTS_NO_ELEMENT_MESSAGE;
    public static String TEXTS_NO_ELEMENT_SCENE;
    public static String TEXTS_NO_ELEMENT_STEP;
    public static String TEXTS_NO_ELEMENT_SCENE_IN_PLOT;
    public static String TEXTS_NO_ELEMENT_STEP_IN_PLOT;
    public static String TEXTS_NO_ELEMENT_SCENE_VISIBLE;
    public static String TEXTS_NO_ELEMENT_STEP_VISIBLE;
    public static String TEXTS_NO_SCENE_MESSAGE;
    public static String TEXTS_NO_SCENE_TITLE;
    public static String TEXTS_NUMBERED_LIST;
    public static String TEXTS_NUMBERING;
    public static String TEXTS_OPEN_LAYOUT_OPTIONS;
    public static String TEXTS_PAGE_POSITION;
    public static String TEXTS_SET_PARAGRAPH_STYLE;
    public static String TEXTS_PRE_TEXT;
    public static String TEXTS_REMOVE_EMPTY_LINES;
    public static String TEXTS_REMOVE_EMPTY_LINES_ALL_TITLE;
    public static String TEXTS_REMOVE_EMPTY_LINES_ALL_MESSAGE;
    public static String TEXTS_REMOVE_EMPTY_LINES_ALL_BUTTON;
    public static String TEXTS_RESET_FORMATTING;
    public static String TEXTS_RESET_FORMATTING_RESET_ALL_TITLE;
    public static String TEXTS_RESET_FORMATTING_RESET_ALL_MESSAGE;
    public static String TEXTS_RESET_FORMATTING_RESET_ALL_BUTTON;
    /**
     * The removal texts come as separate DELETE, CUT and KEEP variants with matching messages.
     * Each combination is a distinct key that needs its own translation.
     */
    public static String TEXTS_REMOVE_AFFECTS_OTHER_LEVELS_DELETE;
    public static String TEXTS_REMOVE_AFFECTS_OTHER_LEVELS_CUT;
    public static String TEXTS_REMOVE_AFFECTS_OTHER_LEVELS_KEEP;
    public static String TEXTS_REMOVE_AFFECTS_LEVELS;
    public static String TEXTS_REMOVE_AFFECTS_LEVELS_WITH_ARTICLE;
    public static String TEXTS_REMOVE_AFFECTS_TITLE;
    public static String TEXTS_REMOVE_AFFECTS_MESSAGE_DELETE;
    public static String TEXTS_REMOVE_AFFECTS_MESSAGE_CUT;
    public static String TEXTS_REMOVE_AFFECTS_MESSAGE_DELETE_KEEP;
    public static String TEXTS_REMOVE_AFFECTS_MESSAGE_CUT_KEEP;
    public static String TEXTS_REMOVE_TEXT;
    public static String TEXTS_REPLACE_ALL_EDIT;
    public static String TEXTS_REPLACE_ALL_IN_DOCUMENT;
    public static String TEXTS_REPLACE_ALL_IN_LEVEL;
    public static String TEXTS_REPLACE_AND_FIND;
    public static String TEXTS_REPLACE_CURRENT;
    public static String TEXTS_REPLACE;
    public static String TEXTS_REPLACE_ONCE_EDIT;
    public static String TEXTS_REPLACE_SCOPE_DOCUMENT;
    public static String TEXTS_REPLACE_SCOPE_EXPOSE;
    public static String TEXTS_REPLACE_SCOPE_SCRIPT;
    public static String TEXTS_REPLACE_SCOPE_TREATMENT;
    public static String TEXTS_REPLACE_WITH;
    /**
     * The nothing, once and X_TIMES results are three keys. A count would only be inserted if the
     * reading code binds it into the X_TIMES value.
     */
    public static String TEXTS_REPLACED_NOTHING;
    public static String TEXTS_REPLACED_ONCE;
    public static String TEXTS_REPLACED_X_TIMES;
    public static String TEXTS_TEXT_SCOPE_STEP;
    public static String TEXTS_TEXT_SCOPE_SCENE;
    public static String TEXTS_SCRIPT;
    public static String TEXTS_SCRIPT_IS_ACTIVE;
    public static String TEXTS_SCRIPT_LAYOUT;
    public static String TEXTS_SCRIPT_LAYOUT_NORMAL;
    public static String TEXTS_SCRIPT_LAYOUT_PRODUCTION;
    public static String TEXTS_SCRIPT_LAYOUT_SHOOTING;
    public static String TEXTS_SHOW_ACTIVE_ELEMENT;
    public static String TEXTS_SHOW_ACTIVE_ELEMENT_LABEL;
    public static String TEXTS_SHOW_MENU;
    public static String TEXTS_SHOW_NUMBERING;
    public static String TEXTS_SHOW_SCRIPT_STYLES_AS_ICONS;
    public static String TEXTS_SHOW_SUB_NUMBERING;
    public static String TEXTS_SHOW_PARENT_TEXT_LEVEL;
    public static String TEXTS_SHOW_PUNCH_HOLES;
    public static String TEXTS_SHOW_PRETEXT;
    public static String TEXTS_SHOW_SCENE_HEADING_INDICATION;
    public static String TEXTS_SPELLING_AND_STYLE_HELP;
    public static String TEXTS_SPELLING_PLUGIN_MISSING;
    public static String TEXTS_SPELLING_PLUGIN_MISSING_MESSAGE;
    public static String TEXTS_SPELLING_PLUGIN_MISSING_MESSAGE_LINUX;
    public static String TEXTS_SPELLING_PLUGIN_MISSING_TITLE;
    public static String TEXTS_STRIKE_THROUGH;
    public static String TEXTS_SWITCH_TO_EXPOSE;
    public static String TEXTS_SWITCH_TO_SCRIPT;
    public static String TEXTS_SWITCH_TO_TREATMENT;
    public static String TEXTS_TEXT_COLOR;
    public static String TEXTS_TEXT_IS_GENERATED;
    public static String TEXTS_TIME_OF_DAY_POPUP_LABEL;
    public static String TEXTS_TITLE_PAGE;
    public static String TEXTS_SHOW_TITLE_PAGE;
    public static String TEXTS_SHOW_TITLE_PAGE_MENU;
    public static String TEXTS_SHOW_TITLE_PAGE_DISABLED;
    public static String TEXTS_REGENERATE_TITLE_PAGE;
    public static String TEXTS_TREATMENT;
    public static String TEXTS_TREATMENT_IS_ACTIVE;
    public static String TEXTS_UNDERLINE;
    public static String TEXTS_UNGARBLE_TEXT;
    public static String TEXTS_USE_FORMATTING_POPUP;
    public static String TEXTS_ZOOM;
    /**
     * The zoom level names are separate keys, from very small to very big. They are labels only
     * and carry no zoom factor themselves.
     */
    public static String TEXTS_ZOOM_BIG;
    public static String TEXTS_ZOOM_DOUBLE;
    public static String TEXTS_ZOOM_FIT_PAGE;
    public static String TEXTS_ZOOM_FIT_PAGE_CONTENTS;
    public static String TEXTS_ZOOM_NORMAL;
    public static String TEXTS_ZOOM_SMALL;
    public static String TEXTS_ZOOM_TOOL_TIP;
    public static String TEXTS_ZOOM_VERY_BIG;
    public static String TEXTS_ZOOM_VERY_SMALL;
    public static String TEXTS_SECONDARY_FONT_SIZE;
    
    /**
     * The BEFORE_ICON and AFTER_ICON halves resolve on their own, as in the structure-model
     * dialog.
     */
    public static String TURNING_POINT_INFO_DIALOG_CONFIG_INFO_AFTER_ICON;
    public static String TURNING_POINT_INFO_DIALOG_CONFIG_INFO_BEFORE_ICON;
    public static String TURNING_POINT_INFO_DIALOG_INTRO;
    public static String TURNING_POINT_INFO_DIALOG_REMAINING_INFO;
    public static String TURNING_POINT_INFO_DIALOG_TITLE;

    /**
     * The unlock-dialog texts and targets are bundle values. The link fields can vary per locale
     * exactly like the texts around them.
     */
    public static String UNLOCK_DIALOG_LICENSE_CODE;
    public static String UNLOCK_DIALOG_LICENSE_CODE_INFO;
    public static String UNLOCK_DIALOG_LOST_LICENSE;
    public static String UNLOCK_DIALOG_LOST_LICENSE_LINK;
    public static String UNLOCK_DIALOG_PRODUCT_PAGE_LINK;
    public static String UNLOCK_DIALOG_PRODUCT_PAGE_TEXT;
    public static String UNLOCK_DIALOG_TITLE;
    
    /**
     * The trial image fields hold strings from the bundle. Each locale may name a different image,
     * and anything that loads the image uses that string.
     */
    public static String VERSION_IMAGE_TRIAL_FREE;
    public static String VERSION_IMAGE_TRIAL_PLUS;
    public static String VERSION_IMAGE_TRIAL_PRO;
    
    /**
     * The view-button-row texts, including the drag information and tooltip extension, are
     * independent keys.
     */
    public static String VIEW_BUTTON_ROW_ACTIVATE_PANEL;
    public static String VIEW_BUTTON_ROW_AVAILABLE_IN_PRO_TOO_TIP_EXTENSION;
    public static String VIEW_BUTTON_ROW_CLOSE_PANEL;
    public static String VIEW_BUTTON_ROW_DRAG_COPY_INFO;
    public static String VIEW_BUTTON_ROW_DRAG_MOVE_INFO;
    public static String VIEW_BUTTON_ROW_DRAG_SORT_INFO;
    public static String VIEW_BUTTON_ROW_HIDE_TOOL_TIP;
    public static String VIEW_BUTTON_ROW_OPEN_PANEL;
    public static String VIEW_BUTTON_ROW_SHOW_PANEL;
    
    /**
     * The wait-for-fonts title and message are two keys, loaded before any font work because
     * loading happens whenever this class is first touched.
     */
    public static String WAIT_FOR_FONTS_DIALOG_MESSAGE;
    public static String WAIT_FOR_FONTS_DIALOG_TITLE;
    
    /**
     * The work-context add, remove and help texts and their tooltips are separate keys that each
     * need their own entries.
     */
    public static String WORK_CONTEXT_ADD_PANEL;
    public static String WORK_CONTEXT_ADD_PANEL_TOOL_TIP;
    public static String WORK_CONTEXT_HELP_PANEL;
    public static String WORK_CONTEXT_REMOVE_PANEL;
    public static String WORK_CONTEXT_REMOVE_PANEL_TOOL_TIP;
    
    /**
     * The reference-related fields are declared after the alphabetical groups. NLS resolves them
     * by name all the same, so their place at the end has no effect.
     */
    public static String ADD_NEW_FILE_REFERENCE;
    public static String ADD_NEW_URL_REFERENCE;
    public static String ADD_NEW_URL_REFERENCE_FROM_CLIPBOARD;
    public static String ADD_NEW_INTERNAL_REFERENCE;
    public static String ADD_NEW_EXTERNAL_REFERENCE;
    public static String REFERENCES_ADD_REFERENCE_TOOL_TIP;
    public static String DELETE_SELECTED_FILE_REFERENCES;
    public static String TOGGLE_FILE_REFERENCE_PREVIEW;
    public static String REFERENCES_LAYOUT_LIST;
    public static String REFERENCES_LAYOUT_GRID;
    public static String REFERENCES_ENLARGE_ICONS;
    public static String REFERENCES_SHRINK_ICONS;
    public static String REFERENCES_SEARCH_FIELD_TIP;
    public static String REFERENCES_ENTER_URL_TITLE;
    public static String REFERENCES_ENTER_URL_LEADING_INFO;
    public static String PICK_ELEMENT_FROM_DOCUMENT_TITLE;
    public static String PICK_ELEMENT_FROM_DOCUMENT_MESSAGE;
    /**
     * The reference error texts, title, message and the specific causes, are separate keys. A
     * cause without an entry shows the placeholder on its own, without affecting the others.
     */
    public static String REFERENCES_ERROR_TITLE;
    public static String REFERENCES_ERROR_MESSAGE;
    public static String REFERENCES_ERROR_INTERNAL;
    public static String REFERENCES_ERROR_FILE_MISSING;
    public static String REFERENCES_ERROR_ELEMENT_MISSING;
    public static String REFERENCES_ERROR_UNKNOWN_ELEMENT_TYPE;
    public static String REFERENCES_ERROR_PROGRAM_LAUNCH_FAILED;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor blocks instances, so every access goes through the static fields.
     * The first such access triggers class initialization, and with it the one call to
     * NLS.initializeMessages that fills all fields before any value is returned.
     */
    private Messages() {
    }

    
}
