/*
 * Holds the user-visible texts of the model package as public static String fields that are filled
 * in once, when the class is first initialized. The static block at the end passes BUNDLE_NAME and
 * this class to NLS.initializeMessages. That call reads the messages properties files and gives
 * each public static non-final field the value whose key equals the field name. After that,
 * callers read the fields directly, and no method here looks anything up again. The private
 * constructor leaves the class as a holder of static strings only.
 */
package com.obrivik.model;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS gives access to the static loader called at the bottom of the class. It also gives
 * access to the NLS.bind helpers, which callers use when a loaded value contains numbered
 * placeholders such as {0}. Whether a value takes arguments is decided by the properties text, not
 * by anything declared here.
 */
public class Messages extends NLS {

    /**
     * This is a bundle base name, not a file path. NLS resolves it to
     * com/obrivik/model/messages.properties and also looks for locale-suffixed files next to
     * it. For a default locale of de_DE, for example, it checks messages_de_DE.properties, then
     * messages_de.properties, then messages.properties, and each key comes from the most specific
     * file that defines it. The locale is read at class initialization, so changing the default
     * locale later does not reload these fields. The $NON-NLS-1$ marker stops Eclipse's string
     * externalization check from flagging this literal. It is an identifier and must keep this
     * exact value, or no file is found.
     */
    private static final String BUNDLE_NAME = "com.obrivik.model.messages"; //$NON-NLS-1$
    
    /**
     * Every field below is matched to a properties key by its exact, case-sensitive name.
     * ANNOTATION_TYPE_LABEL is filled only from a line whose key is ANNOTATION_TYPE_LABEL.
     * Renaming a field therefore means renaming the key in every locale file as well, or the field
     * loses its text.
     */
    public static String						ANNOTATION_TYPE_LABEL;
    public static String						CHARACTER_TYPE_LABEL;
    /**
     * The loader treats a key as an opaque identifier, so underscores and word order inside a name
     * carry no meaning for lookup. A long name like this one is matched exactly like a short one.
     */
    public static String						COMPOUND_DOCUMENT_CREATOR_ANNOTATION_PREPEND;
    public static String						CONTRIBUTOR_TYPE_LABEL;
    public static String						DEFINE_AS_MAIN_PLOT;
    /**
     * The four DIALOG_NUMBERS_ entries are loaded independently of each other. If one key is
     * absent from every file, only that field gets the loader's missing-message placeholder, and
     * the other three keep their real text.
     */
    public static String						DIALOG_NUMBERS_START_NUMBER;
    public static String						DIALOG_NUMBERS_KEEP_NUMBERS;
    public static String						DIALOG_NUMBERS_EACH_CHARACTER;
    public static String						DIALOG_NUMBERS_RESTART_EACH_SCENE;
    public static String						DOCUMENT_ARCHIVE_LABEL;
    public static String						DOCUMENT_ENUMERATION_LABEL;
    /**
     * NLS does not derive one key from another. If DOCUMENT_LIKE_GENERAL_IN_SCRIPT is missing, it
     * does not fall back to DOCUMENT_LIKE_GENERAL. Each of these variants needs its own line in
     * the base file so that every locale has at least one value.
     */
    public static String						DOCUMENT_LIKE_GENERAL;
    public static String						DOCUMENT_LIKE_GENERAL_IN_EXPOSE;
    public static String						DOCUMENT_LIKE_GENERAL_IN_SCRIPT;
    public static String						DOCUMENT_LIKE_GENERAL_IN_TREATMENT;
    /**
     * DOCUMENT_LIKE_SYNOPSIS and its _IN_TREATMENT variant follow the same rule as the group
     * above: each is a separate key with no fallback between them.
     */
    public static String						DOCUMENT_LIKE_SYNOPSIS;
    public static String						DOCUMENT_LIKE_SYNOPSIS_IN_TREATMENT;
    /**
     * Label fields and their _TOOL_TIP partners are unrelated as far as the loader is concerned. A
     * locale file may translate the label but not the tooltip. In that case, for example under
     * de_DE, the label comes from messages_de.properties and the tooltip still comes from
     * messages.properties.
     */
    public static String                        DOCUMENT_PROPERTY_APPEARING_CASE_TOOL_TIP;
    public static String                        DOCUMENT_PROPERTY_APPEARING_CHARACTERS;
    public static String                        DOCUMENT_PROPERTY_CONTRIBUTOR;
    public static String                        DOCUMENT_PROPERTY_CONTRIBUTOR_TOOL_TIP;
    public static String						DOCUMENT_PROPERTY_DAYTIME_TOOL_TIP;
    public static String						DOCUMENT_PROPERTY_IDEA;
    public static String						DOCUMENT_PROPERTY_IDEA_TOOL_TIP;
    public static String						DOCUMENT_PROPERTY_LOCATION;
    public static String						DOCUMENT_PROPERTY_LOCATION_TOOL_TIP;
    public static String                        DOCUMENT_PROPERTY_MAIN_CHARACTER;
    public static String                        DOCUMENT_PROPERTY_MAIN_CHARACTER_TOOL_TIP;
    /**
     * The mix of tabs and spaces between type and name has no effect; only the identifier itself
     * becomes the key.
     */
    public static String						DOCUMENT_PROPERTY_PLOT_ASSIGNMENT;
    public static String						DOCUMENT_PROPERTY_STRUCTURE_MODEL_TOOL_TIP;
    public static String						DOCUMENT_PROPERTY_TITLE;
    public static String						DOCUMENT_PROPERTY_TITLE_TOOL_TIP;
    public static String						DOCUMENT_UNNAMED;
    public static String						ELEMENT_REFERENCE;
    public static String						FRAME_CONTINUED;
    public static String						TEXT_SETTINGS_TYPE_LABEL;
    public static String						TEXT_SETTINGS_TEMPLATE_TYPE_LABEL;
    /**
     * The PLOT_ fields here and the PROPERTY_ fields further down with the same ending are
     * distinct keys. Take PLOT_CLIMAX and PROPERTY_CLIMAX: editing the value of one in a
     * properties file leaves the other unchanged.
     */
    public static String						PLOT_CLIMAX;
    public static String						PLOT_IMPULSE;
    public static String						PLOT_MID_POINT;
    public static String						PLOT_PINCH_POINT_ONE;
    public static String						PLOT_PINCH_POINT_TWO;
    public static String						PLOT_PLOT_POINT_ONE;
    public static String						PLOT_PLOT_POINT_TWO;
    /**
     * PLOT_STATION_LABEL and PLOT_STEP_LABEL are separate entries from PROPERTY_STEP_LABEL and the
     * STEP_LABEL_ group at the end. The shared word in their names does not link their values.
     */
    public static String						PLOT_STATION_LABEL;
    public static String						PLOT_STEP_LABEL;
    public static String						PLOT_LAST_TWIST;
    public static String						PLOT_TYPE_NAME;
    /**
     * The PROPERTY_ prefix is only part of each key string. Nothing in the loader groups or
     * filters fields by prefix, so every field starting here is filled in exactly the same way as
     * the unprefixed ones above.
     */
    public static String						PROPERTY_ACT_OUTLINE;
    public static String						PROPERTY_ACT_OUTLINE_TOOL_TIP;
    public static String						PROPERTY_ACTIVATED;
    /**
     * Each gendered variant, _FEMALE or _MALE, is its own key and its own field. A locale that
     * needs only one form must still supply both keys, or the unsupplied one shows the
     * missing-message placeholder.
     */
    public static String						PROPERTY_ALLY_FEMALE;
    public static String						PROPERTY_ALLY_MALE;
    public static String						PROPERTY_ANNOTATIONS;
    public static String						PROPERTY_ANNOTATIONS_TEMPLATE;
    public static String						PROPERTY_ANTAGONIST_FEMALE;
    public static String						PROPERTY_ANTAGONIST_MALE;
    /**
     * The three PROPERTY_ANTI_HERO_ fields share a stem but are looked up one by one; the loader
     * has no notion of a group of choices.
     */
    public static String						PROPERTY_ANTI_HERO_OUTLAW;
    public static String						PROPERTY_ANTI_HERO_UNDERDOG;
    public static String						PROPERTY_ANTI_HERO_UNSPECIFIED;
    public static String						PROPERTY_ATTENTION;
    public static String						PROPERTY_AUTHOR_COLOR;
    public static String						PROPERTY_AUTHOR_COLOR_TOOL_TIP;
    public static String                        PROPERTY_AUTHORS;
    public static String                        PROPERTY_AUTHORS_TOOL_TIP;
    /**
     * The _DESCRIPTION fields are ordinary entries loaded like any other. The loader does not
     * attach them to the field whose name they extend.
     */
    public static String                        PROPERTY_AUTO_DETECT_PLOT;
    public static String                        PROPERTY_AUTO_DETECT_PLOT_DESCRIPTION;
    public static String                        PROPERTY_AUTO_DETECT_PLOT_MODE;
    public static String                        PROPERTY_AUTO_DETECT_PLOT_MODE_DESCRIPTION;
    public static String                        PROPERTY_BONFIRE;
    /**
     * Declaration order plays no part in loading, because NLS finds each field by name. The
     * PROPERTY_CHARACTER_ fields can be reordered or interleaved, and the lines in the properties
     * files need not follow the same order.
     */
    public static String						PROPERTY_CHARACTER_AGE;
    public static String						PROPERTY_CHARACTER_ALIAS_NAMES;
    public static String						PROPERTY_CHARACTER_ALIAS_NAMES_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_BACKSTORY;
    public static String						PROPERTY_CHARACTER_BIOGRAPHY_STATIONS;
    public static String						PROPERTY_CHARACTER_LIFE_DATES;
    public static String						PROPERTY_CHARACTER_CONFLICT;
    public static String						PROPERTY_CHARACTER_CREDO;
    public static String						PROPERTY_CHARACTER_CREDO_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_DEVELOPMENT;
    public static String						PROPERTY_CHARACTER_DEVELOPMENT_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_DRAMATURGIC_FUNCTION;
    public static String						PROPERTY_CHARACTER_DRAMATURGIC_FUNCTION_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_EXTERNALPERCEPTION;
    public static String						PROPERTY_CHARACTER_EXTERNALPERCEPTION_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_FALL;
    public static String						PROPERTY_CHARACTER_FEAR;
    public static String						PROPERTY_CHARACTER_FULL_NAME;
    public static String						PROPERTY_CHARACTER_HOBBIES;
    /**
     * PROPERTY_CHARACTER_LEARNS_NO and _YES are plain strings, not booleans. Any code that turns a
     * choice into one of them decides the mapping itself.
     */
    public static String						PROPERTY_CHARACTER_LEARNS_NO;
    public static String						PROPERTY_CHARACTER_LEARNS_YES;
    public static String						PROPERTY_CHARACTER_LOOK;
    public static String						PROPERTY_CHARACTER_MOTIVATION;
    public static String						PROPERTY_CHARACTER_NEED;
    public static String						PROPERTY_CHARACTER_NEED_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_OCCUPATION;
    public static String						PROPERTY_CHARACTER_PECULIARITIES;
    public static String						PROPERTY_CHARACTER_PECULIARITIES_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_RELATIONSHIP_STATUS;
    public static String						PROPERTY_CHARACTER_ROLES;
    public static String						PROPERTY_CHARACTER_ROLES_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_SELFPERCEPTION;
    public static String						PROPERTY_CHARACTER_SELFPERCEPTION_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_SPEAKING_STYLE;
    public static String						PROPERTY_CHARACTER_SPEAKING_STYLE_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_GENDER;
    public static String						PROPERTY_CHARACTER_SOCIAL_STATUS;
    public static String						PROPERTY_CHARACTER_STRENGTH;
    public static String						PROPERTY_CHARACTER_TACTICS;
    public static String						PROPERTY_CHARACTER_TRAUMA;
    public static String						PROPERTY_CHARACTER_TRAUMA_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_TRUE_SELF;
    public static String						PROPERTY_CHARACTER_TRUE_SELF_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_WANT;
    public static String						PROPERTY_CHARACTER_WANT_TOOL_TIP;
    public static String						PROPERTY_CHARACTER_WEAKNESSES;
    public static String						PROPERTY_CHARACTER_WEAKNESSES_TOOL_TIP;
    /**
     * PROPERTY_CLIMAX and PROPERTY_CLIMAX_TOOL_TIP are separate entries; see the tooltip rule
     * above.
     */
    public static String                        PROPERTY_CLIMAX;
    public static String                        PROPERTY_CLIMAX_TOOL_TIP;
    public static String						PROPERTY_COMEDIAN_HERO;
    public static String                        PROPERTY_CONFLICT;
    /**
     * The four PROPERTY_CONTRIBUTOR_ROLE_ fields hold display text only. Changing a value in a
     * properties file changes what is shown, but cannot change any stored role, because nothing
     * here writes data.
     */
    public static String						PROPERTY_CONTRIBUTOR_ROLE;
    public static String						PROPERTY_CONTRIBUTOR_ROLE_AUTHOR;
    public static String						PROPERTY_CONTRIBUTOR_ROLE_EDITOR;
    public static String						PROPERTY_CONTRIBUTOR_ROLE_ILLUSTRATOR;
    /**
     * Each field is public, static and not final, which is the combination NLS looks for when it
     * assigns values. Making a field final would stop the loader from setting it.
     */
    public static String						PROPERTY_CONTRIBUTOR_PRIMARY;
    public static String						PROPERTY_CORRESPONDENCE;
    public static String                        PROPERTY_CREATED_BY_USER;
    public static String                        PROPERTY_CREATED_BY_USER_TOOL_TIP;
    public static String						PROPERTY_CURRENT_REVISION;
    public static String						PROPERTY_DAWN;
    public static String                        PROPERTY_DAY;
    public static String						PROPERTY_DEACTIVATED;
    public static String                        PROPERTY_DEVELOPMENT;
    public static String						PROPERTY_DEVELOPMENT_TOOL_TIP;
    public static String						PROPERTY_DIALOG_PAGE_BREAKS;
    public static String						PROPERTY_DIALOG_PAGE_BREAKS_TOOL_TIP;
    /**
     * PROPERTY_DOCUMENT_LANGUAGE_NAME and _TOOL_TIP are ordinary entries like the rest. They do
     * not influence which locale file is read; that depends only on the default locale at class
     * initialization.
     */
    public static String                        PROPERTY_DOCUMENT_LANGUAGE_NAME;
    public static String                        PROPERTY_DOCUMENT_LANGUAGE_TOOL_TIP;
    /**
     * The PROPERTY_DOCUMENT_TITLE_TYPE_ values are loaded as display strings. If a key appears
     * twice in the same properties file, the later line replaces the earlier one, as with
     * java.util.Properties, so only one value reaches the field.
     */
    public static String						PROPERTY_DOCUMENT_TITLE_TYPE;
    public static String						PROPERTY_DOCUMENT_TITLE_TYPE_MAIN;
    public static String						PROPERTY_DOCUMENT_TITLE_TYPE_SUB;
    public static String						PROPERTY_DOCUMENT_TITLE_TYPE_EDITION;
    public static String						PROPERTY_DOCUMENT_TITLE_TYPE_COLLECTION;
    public static String						PROPERTY_DOCUMENT_TITLE_TYPE_SHORT;
    public static String						PROPERTY_DOCUMENT_TITLE_TYPE_EXPANDED;
    /**
     * PROPERTY_DOCUMENT_TYPE, _MOVIE and _NOVEL are three separate keys with no inheritance
     * between the base name and its suffixed forms.
     */
    public static String						PROPERTY_DOCUMENT_TYPE;
    public static String						PROPERTY_DOCUMENT_TYPE_MOVIE;
    public static String						PROPERTY_DOCUMENT_TYPE_NOVEL;
    public static String						PROPERTY_DOMINANT_FIGURE_FEMALE;
    public static String						PROPERTY_DOMINANT_FIGURE_MALE;
    public static String						PROPERTY_DRAMATIC;
    public static String						PROPERTY_DRAMATIC_FUNCTION;
    public static String						PROPERTY_DRAMATIC_FUNCTION_TOOL_TIP;
    public static String                        PROPERTY_DURATION;
    public static String                        PROPERTY_DURATION_TOOL_TIP;
    public static String                        PROPERTY_DUSK;
    public static String						PROPERTY_EDIT_STATE;
    public static String						PROPERTY_EDIT_STATE_TOOL_TIP;
    public static String                        PROPERTY_ELEMENT_STATE;
    public static String                        PROPERTY_ELEMENT_STATE_TOOL_TIP;
    public static String                        PROPERTY_EMOTION;
    /**
     * These five gender entries are independent strings; the set of choices they label is fixed by
     * the fields declared, not by the properties files. A key added to a file without a matching
     * field is not loaded into anything here.
     */
    public static String						PROPERTY_FEMALE;
    public static String						PROPERTY_MALE;
    public static String						PROPERTY_INTERSEXUAL;
    public static String						PROPERTY_ASEXUAL;
    public static String						PROPERTY_GENDER_UNDEFINED;
    public static String                        PROPERTY_FIGHT;
    public static String						PROPERTY_FINISHED;
    public static String						PROPERTY_FOLLOW_WANT_OR_NEED;
    public static String						PROPERTY_FOLLOW_WANT_OR_NEED_TOOL_TIP;
    /**
     * PROPERTY_FONT and its suffixed fields are text only; they carry no font data or sizes, just
     * the words the files provide.
     */
    public static String						PROPERTY_FONT;
    public static String						PROPERTY_FONT_NORMAL;
    public static String						PROPERTY_FONT_SCRIPT;
    public static String						PROPERTY_FONT_SIZE;
    public static String						PROPERTY_FORCE_STEPS;
    /**
     * The tab-indented lines in this group are ordinary declarations; indentation does not affect
     * how they load.
     */
    public static String						PROPERTY_FOOTNOTES_NUMBER_SCOPE;
	public static String						PROPERTY_FOOTNOTES_NUMBER_SCOPE_GLOBAL;
	public static String						PROPERTY_FOOTNOTES_NUMBER_SCOPE_PAGE;
	public static String						PROPERTY_FOOTNOTES_FIRST_NUMBER;
    public static String						PROPERTY_FUNNY;
    public static String						PROPERTY_HAPPY_END_IMPERFECT;
    public static String						PROPERTY_HAPPY_END_PERFECT;
    public static String						PROPERTY_HAPPY_END_TYPE;
    public static String						PROPERTY_HAPPY_END_TYPE_TOOL_TIP;
    public static String						PROPERTY_HARVEST;
    /**
     * Because the fields are public and mutable, any assignment elsewhere in the program to one of
     * them replaces the text for every later reader in the process.
     */
    public static String						PROPERTY_HERO;
    public static String                        PROPERTY_HIDE;
    public static String						PROPERTY_HIGHPOINT;
    public static String						PROPERTY_ICON_TAGS;
    public static String						PROPERTY_IGNORED_WORDS;
    public static String						PROPERTY_IMPULSE;
    public static String						PROPERTY_IMPULSE_TOOL_TIP;
    public static String						PROPERTY_INCORRESPONDENCE;
    /**
     * The _ALT fields are separate keys next to their base names. Supplying PROPERTY_INSIDE in a
     * locale file does not provide PROPERTY_INSIDE_ALT.
     */
    public static String						PROPERTY_INSIDE;
    public static String						PROPERTY_INSIDE_ALT;
    public static String						PROPERTY_INSIDE_OUTSIDE;
    public static String						PROPERTY_INSIDE_OUTSIDE_ALT;
    public static String						PROPERTY_INSIDE_OUTSIDE_TOOL_TIP;
    public static String						PROPERTY_INSIDE_TOOL_TIP;
    public static String                        PROPERTY_LAST_TWIST;
    public static String                        PROPERTY_LAST_TWIST_TOOL_TIP;
    /**
     * Each of the four PROPERTY_LANGUAGE_ fields holds display text. Their suffixes look like
     * locale codes but have no effect on bundle resolution; under any default locale all four are
     * loaded from whichever file defines them most specifically.
     */
    public static String                        PROPERTY_LANGUAGE_DE_DE;
    public static String                        PROPERTY_LANGUAGE_EN_US;
    public static String                        PROPERTY_LANGUAGE_FR_FR;
    public static String                        PROPERTY_LANGUAGE_ES_ES;
    /**
     * The PROPERTY_LAYOUT_TEMPLATE_ names are just keys. Nothing here maps them to actual layout
     * templates.
     */
    public static String                        PROPERTY_LAYOUT_TEMPLATE;
    public static String						PROPERTY_LAYOUT_TEMPLATE_DEFAULT;
    public static String                        PROPERTY_LAYOUT_TEMPLATE_NORMSEITE;
    public static String                        PROPERTY_LAYOUT_TEMPLATE_USER;
    public static String                        PROPERTY_LAYOUT_TEMPLATE_SCRIPT_STANDARD;
    /**
     * Every _ACTIVATED field and its _TOOL_TIP is resolved separately, so a locale file may
     * override any subset of these six entries.
     */
    public static String						PROPERTY_LEVEL_FRAMES_ACTIVATED;
    public static String						PROPERTY_LEVEL_FRAMES_ACTIVATED_TOOL_TIP;
    public static String						PROPERTY_LEVEL_SCENES_ACTIVATED;
    public static String						PROPERTY_LEVEL_SCENES_ACTIVATED_TOOL_TIP;
    public static String						PROPERTY_LEVEL_STEPS_ACTIVATED;
    public static String						PROPERTY_LEVEL_STEPS_ACTIVATED_TOOL_TIP;
    public static String                        PROPERTY_LOCATION_DEVELOPMENT;
    public static String                        PROPERTY_LOCATION_DEVELOPMENT_TOOL_TIP;
    public static String						PROPERTY_LOCATION_DRAMATURGIC_FUNCTION;
    public static String						PROPERTY_LOCATION_DRAMATURGIC_FUNCTION_TOOL_TIP;
    public static String						PROPERTY_LOVE_INTEREST_FEMALE;
    public static String						PROPERTY_LOVE_INTEREST_MALE;
    public static String						PROPERTY_LOWPOINT;
    public static String						PROPERTY_MAIN_CHARACTER_LEARNS;
    public static String						PROPERTY_MAIN_CHARACTER_LEARNS_TOOL_TIP;
    public static String                        PROPERTY_MAIN_CHARACTER_SEX;
    public static String                        PROPERTY_MAIN_CHARACTER_SEX_TOOL_TIP;
    public static String                        PROPERTY_MAIN_CHARACTER_TYPE;
    public static String						PROPERTY_MAIN_CHARACTER_TYPE_TOOL_TIP;
    public static String                        PROPERTY_MID_POINT;
    public static String                        PROPERTY_MID_POINT_TOOL_TIP;
    public static String                        PROPERTY_MOOD;
    public static String                        PROPERTY_MOOD_TOOL_TIP;
    public static String						PROPERTY_MOVE_DOWN;
    public static String						PROPERTY_MOVE_UP;
    /**
     * PROPERTY_MUST_DETECT_MAIN_CHARACTER and its _PLUS_ALL and _PLUS_ONE forms are three keys;
     * the base name is not used as a prefix during lookup.
     */
    public static String						PROPERTY_MUST_DETECT_MAIN_CHARACTER;
    public static String						PROPERTY_MUST_DETECT_MAIN_CHARACTER_PLUS_ALL;
    public static String						PROPERTY_MUST_DETECT_MAIN_CHARACTER_PLUS_ONE;
    public static String						PROPERTY_NAME;
    public static String						PROPERTY_NAME_TOOL_TIP;
    public static String                        PROPERTY_NEED;
    public static String						PROPERTY_NEGATIVE;
    public static String						PROPERTY_NEGATIVE_DEVELOPMENT;
    public static String						PROPERTY_NEW;
    public static String						PROPERTY_NEW_LIVE_DESCRIPTION;
    public static String						PROPERTY_NEW_PAGE_BEFORE_FRAMES;
    public static String						PROPERTY_NEW_PAGE_BEFORE_SCENES;
    public static String						PROPERTY_NEW_PAGE_BEFORE_STEPS;
    public static String						PROPERTY_NEW_PAGE_BEFORE_SUB_FRAMES;
    public static String                        PROPERTY_NIGHT;
    public static String						PROPERTY_NO_STRUCTURE;
    public static String                        PROPERTY_NO_TURN;
    public static String                        PROPERTY_NON_EXISTENT;
    /**
     * PROPERTY_NO here and PROPERTY_YES further down are the generic pair. They are not tied to
     * the other YES/NO fields such as PROPERTY_WAS_FIRST_ELEMENT_NO, which need their own values.
     */
    public static String                        PROPERTY_NO;
    public static String                        PROPERTY_NOTE;
    public static String                        PROPERTY_NOTE_TOOL_TIP;
    public static String                        PROPERTY_OBSTACLE_FEMALE;
    public static String                        PROPERTY_OBSTACLE_MALE;
    public static String                        PROPERTY_OLD_LIVE_DESCRIPTION;
    public static String						PROPERTY_OLD_LIVE_HAPPY;
    public static String						PROPERTY_OLD_LIVE_QUALITY;
    public static String						PROPERTY_OLD_LIVE_QUALITY_TOOL_TIP;
    public static String						PROPERTY_OLD_LIVE_SATISFIED;
    public static String						PROPERTY_OLD_LIVE_UNDEFINED;
    public static String						PROPERTY_OLD_LIVE_UNHAPPY;
    public static String						PROPERTY_OLD_LIVE_UNSATISFIED;
    public static String						PROPERTY_OUTLINE;
    public static String						PROPERTY_OUTLINE_TOOL_TIP;
    /**
     * Each PROPERTY_OUTLINE_MODE_ value, including the deeper _AUTO_ONLY_ forms, is filled from
     * its own full key. PROPERTY_OUTLINE_MODE_AUTO_ONLY_HEADINGS needs a line with exactly that
     * name.
     */
    public static String						PROPERTY_OUTLINE_MODE;
    public static String						PROPERTY_OUTLINE_MODE_MANUAL_AND_AUTO;
    public static String						PROPERTY_OUTLINE_MODE_MANUAL_ONLY;
    public static String						PROPERTY_OUTLINE_MODE_AUTO_ONLY;
        public static String						 PROPERTY_OUTLINE_MODE_AUTO_ONLY_HEADINGS;
        public static String						 PROPERTY_OUTLINE_MODE_AUTO_ONLY_SCENE_HEADINGS;
    public static String                        PROPERTY_OUTSIDE;
    public static String                        PROPERTY_OUTSIDE_ALT;
    public static String                        PROPERTY_OUTSIDE_INSIDE;
    public static String                        PROPERTY_OUTSIDE_INSIDE_ALT;
    public static String                        PROPERTY_OUTSIDE_TOOL_TIP;
    public static String						PROPERTY_OVERVIEW_BG_COLOR;
    public static String						PROPERTY_OVERVIEW_FG_COLOR;
    public static String                        PROPERTY_PINCH_POINT_ONE;
    public static String                        PROPERTY_PINCH_POINT_ONE_TOOL_TIP;
    public static String                        PROPERTY_PINCH_POINT_TWO;
    public static String                        PROPERTY_PINCH_POINT_TWO_TOOL_TIP;
    /**
     * The PROPERTY_PLOT_ARCHIVE_ group has four fields: a label, on and off texts and a tooltip.
     * Leaving one out of a locale file makes the lookup for that key fall back to the less
     * specific files.
     */
    public static String						PROPERTY_PLOT_ARCHIVE;
    public static String						PROPERTY_PLOT_ARCHIVE_OFF;
    public static String						PROPERTY_PLOT_ARCHIVE_ON;
    public static String						PROPERTY_PLOT_ARCHIVE_TOOL_TIP;
    public static String						PROPERTY_PLOT_COLOR;
    public static String						PROPERTY_PLOT_COLOR_TOOL_TIP;
    public static String						PROPERTY_PLOT_POINT_NAME;
    public static String                        PROPERTY_PLOT_POINT_ONE;
    public static String                        PROPERTY_PLOT_POINT_ONE_TOOL_TIP;
    public static String						PROPERTY_PLOT_POINT_OUTLINE;
    public static String						PROPERTY_PLOT_POINT_OUTLINE_TOOL_TIP;
    public static String                        PROPERTY_PLOT_POINT_TWO;
    public static String                        PROPERTY_PLOT_POINT_TWO_TOOL_TIP;
    public static String                        PROPERTY_POSITIVE;
    public static String                        PROPERTY_POSITIVE_DEVELOPMENT;
    public static String                        PROPERTY_PROMOTER_FEMALE;
    public static String                        PROPERTY_PROMOTER_MALE;
    public static String                        PROPERTY_PROTAGONIST_FEMALE;
    public static String                        PROPERTY_PROTAGONIST_MALE;
    public static String						PROPERTY_QUESTIONABLE;
    public static String						PROPERTY_RED_PEN;
    public static String						PROPERTY_REVISION_COLOR;
    public static String						PROPERTY_REVISION_COLOR_TOOL_TIP;
    public static String						PROPERTY_SEED;
    public static String						PROPERTY_SEQUENCE_OUTLINE;
    public static String						PROPERTY_SEQUENCE_OUTLINE_TOOL_TIP;
    public static String                        PROPERTY_SHOW;
	public static String						PROPERTY_SHOW_NUMBERS_IN_EXPOSE;
	public static String						PROPERTY_SHOW_NUMBERS_IN_EXPOSE_TOOL_TIP;
	public static String						PROPERTY_SHOW_NUMBERS_IN_SCRIPT;
	public static String						PROPERTY_SHOW_NUMBERS_IN_SCRIPT_TOOL_TIP;
	public static String						PROPERTY_SHOW_NUMBERS_IN_TREATMENT;
	public static String						PROPERTY_SHOW_NUMBERS_IN_TREATMENT_TOOL_TIP;
    /**
     * The PROPERTY_SHOW_PLOT_POINTS_ and _IN_STORY_ fields are eight separate keys. The _ON and
     * _OFF texts of one group are never reused for the other.
     */
    public static String                        PROPERTY_SHOW_PLOT_POINTS;
    public static String                        PROPERTY_SHOW_PLOT_POINTS_IN_STORY;
    public static String                        PROPERTY_SHOW_PLOT_POINTS_IN_STORY_OFF;
    public static String                        PROPERTY_SHOW_PLOT_POINTS_IN_STORY_ON;
    public static String                        PROPERTY_SHOW_PLOT_POINTS_IN_STORY_TOOL_TIP;
    public static String                        PROPERTY_SHOW_PLOT_POINTS_OFF;
    public static String                        PROPERTY_SHOW_PLOT_POINTS_ON;
    public static String                        PROPERTY_SHOW_PLOT_POINTS_TOOL_TIP;
    public static String                        PROPERTY_SHOW_PRETEXT;
    public static String						PROPERTY_SHOW_SCENE_HEADINGS;
    public static String                        PROPERTY_SHOW_STRUCTURE_MODEL;
    public static String                        PROPERTY_SHOW_STRUCTURE_MODEL_OUTLINE;
    /**
     * PROPERTY_STRUCTURE_CUSTOM_NAME and _NUMBERING are read once; a later change to the
     * properties files does not reach them until the class is initialized again.
     */
    public static String                        PROPERTY_STRUCTURE_CUSTOM_NAME;
    public static String						PROPERTY_STRUCTURE_CUSTOM_NUMBERING;
    public static String                        PROPERTY_SHOW_COLOR_HIGHLIGHTS;
    public static String                        PROPERTY_SHOW_ON_STEPS;
    public static String                        PROPERTY_SHOW_ON_SCENES;
    public static String                        PROPERTY_SHOW_STORYLINE_STRIPE;
    public static String                        PROPERTY_SHOW_STORYLINE_STRIPE_TOOL_TIP;
    public static String						PROPERTY_SHOW_TURNING_POINTS_IN_STORY;
    public static String						PROPERTY_SHOW_TURNING_POINTS_IN_STORY_TOOL_TIP;
    public static String                        PROPERTY_SHOW_TITLE_PAGE_IN_EXPOSE;
    public static String                        PROPERTY_SHOW_TITLE_PAGE_IN_EXPOSE_TOOL_TIP;
    public static String                        PROPERTY_SHOW_TITLE_PAGE_IN_SCRIPT;
    public static String                        PROPERTY_SHOW_TITLE_PAGE_IN_SCRIPT_TOOL_TIP;
    public static String                        PROPERTY_SHOW_TITLE_PAGE_IN_TREATMENT;
    public static String                        PROPERTY_SHOW_TITLE_PAGE_IN_TREATMENT_TOOL_TIP;
    public static String						PROPERTY_SIDEKICK_FEMALE;
    public static String						PROPERTY_SIDEKICK_MALE;
    public static String                        PROPERTY_SPACE_BETWEEN_SCENES;
    public static String                        PROPERTY_SPACE_BETWEEN_STEPS;
    /**
     * PROPERTY_STATION_COUNT holds text, not a number. Code needing a count cannot take it from
     * this field.
     */
    public static String                        PROPERTY_STATION_COUNT;
    public static String                        PROPERTY_STATION_COUNT_TOOL_TIP;
    public static String						PROPERTY_STEP_LABEL;
    public static String						PROPERTY_STEPS;
    public static String                        PROPERTY_CUSTOM_STRUCTURE;
    public static String                        PROPERTY_STRUCTURE_MODEL;
    public static String                        PROPERTY_STRUCTURE_MODEL_TOOL_TIP;
    /**
     * The six PROPERTY_STRUCTURE_MODEL_MODE_ fields label choices. Their number and names are
     * fixed at compile time; adding a mode needs both a new field here and a new key in the files.
     */
    public static String                        PROPERTY_STRUCTURE_MODEL_MODE;
    public static String                        PROPERTY_STRUCTURE_MODEL_MODE_STANDARD;
    public static String                        PROPERTY_STRUCTURE_MODEL_MODE_ACTS;
    public static String                        PROPERTY_STRUCTURE_MODEL_MODE_SEQUENCES;
    public static String                        PROPERTY_STRUCTURE_MODEL_MODE_TEMPLATE_STAGES;
    public static String                        PROPERTY_STRUCTURE_MODEL_MODE_TEMPLATE_STEPS;
    public static String                        PROPERTY_STRUCTURE_MODEL_MODE_CUSTOM;
    public static String						PROPERTY_STRUCTURE_ACTS_COUNT;
    public static String						PROPERTY_STRUCTURE_SEQUENCES_COUNT;
    /**
     * The counts spelled in these template names are part of the keys only. The loaded values may
     * word them differently in each locale.
     */
    public static String                        PROPERTY_STRUCTURE_TEMPLATE_TWELVE_STAGES;
    public static String                        PROPERTY_STRUCTURE_TEMPLATE_SEVENTEEN_STAGES;
    public static String                        PROPERTY_STRUCTURE_TEMPLATE_SIXTEEN_STEPS_WK;
    public static String                        PROPERTY_STRUCTURE_TEMPLATE_SIXTEEN_STEPS_KC;
    public static String                        PROPERTY_SYNCHRONIZE_ORDER;
    public static String                        PROPERTY_SYNCHRONIZE_ORDER_OFF;
    public static String                        PROPERTY_SYNCHRONIZE_ORDER_ON;
    public static String                        PROPERTY_SYNCHRONIZE_ORDER_TOOL_TIP;
    public static String						PROPERTY_TEXT;
    public static String						PROPERTY_TEXT_FRAGMENT;
    public static String						PROPERTY_TEXT_FRAGMENT_TOOL_TIP;
    /**
     * Each PROPERTY_RATING_ field is a standalone label. The order of declaration is not a
     * ranking, because NLS assigns by name and keeps no ordering.
     */
    public static String						PROPERTY_THUMB_RATING;
    public static String						PROPERTY_RATING_VERY_GOOD;
    public static String						PROPERTY_RATING_GOOD;
    public static String						PROPERTY_RATING_OK;
    public static String						PROPERTY_RATING_NEEDS_IMPROVEMENT;
    public static String						PROPERTY_RATING_NEEDS_REWORK;
    /**
     * These number-word fields, from PROPERTY_TWO_ACTS through PROPERTY_TWELVE_STATIONS, carry
     * display text only. A value cannot be parsed back into a count, since a locale may spell it
     * in words or digits.
     */
    public static String                        PROPERTY_TWO_ACTS;
    public static String                        PROPERTY_THREE_ACTS;
    public static String                        PROPERTY_FOUR_ACTS;
    public static String                        PROPERTY_FIVE_ACTS;
    public static String                        PROPERTY_SIX_SEQUENCES;
    public static String                        PROPERTY_SEVEN_SEQUENCES;
    public static String                        PROPERTY_EIGHT_SEQUENCES;
    public static String                        PROPERTY_NINE_SEQUENCES;
    public static String                        PROPERTY_TEN_SEQUENCES;
    public static String                        PROPERTY_ELEVEN_SEQUENCES;
    public static String                        PROPERTY_TWELVE_STATIONS;
    public static String                        PROPERTY_TIME_OF_DAY;
    public static String                        PROPERTY_TIME_OF_DAY_TOOL_TIP;
    public static String                        PROPERTY_TIME_PRESSURE;
    public static String						PROPERTY_TITLE_PAGE;
    public static String						PROPERTY_TITLE_PAGE_TOOL_TIP;
    public static String                        PROPERTY_TURN;
    public static String						PROPERTY_TURNING_POINT_DESCRIPTION;
    public static String						PROPERTY_UNFINISHED;
    public static String                        PROPERTY_WANT;
    public static String						PROPERTY_WANT_AND_NEED;
    public static String						PROPERTY_WANT_AND_NEED_TOOL_TIP;
    public static String						PROPERTY_WAS_FIRST_ELEMENT;
    public static String						PROPERTY_WAS_FIRST_ELEMENT_NO;
    public static String						PROPERTY_WAS_FIRST_ELEMENT_TOOL_TIP;
    public static String						PROPERTY_WAS_FIRST_ELEMENT_YES;
    /**
     * PROPERTY_YES pairs with PROPERTY_NO above. The two are separate keys and may be overridden
     * in different locale files.
     */
    public static String                        PROPERTY_YES;
    /**
     * The page layout fields from here on are resolved independently. With a default locale of
     * fr_FR, for example, PROPERTY_LEFT may come from messages_fr.properties while PROPERTY_RIGHT
     * comes from messages.properties, if only the former is translated.
     */
    public static String						PROPERTY_ALIGNED_WITH_TEXT;
    public static String						PROPERTY_BOTTOM;
    public static String						PROPERTY_CONFIGURE_ODD_AND_EVEN_PAGES;
    public static String						PROPERTY_ELEMENT_SPACING_TOOL_TIP;
    public static String						PROPERTY_FIRST_PAGE_NUMBER;
    public static String						PROPERTY_FIRST_PAGE_NUMBER_TOOL_TIP;
    public static String                        PROPERTY_HEADER_SHOW;
    public static String                        PROPERTY_FOOTER_SHOW;
    /**
     * Each PROPERTY_HEADER_FOOTER_ field and the _HEADER_ and _FOOTER_ mode fields is a distinct
     * key; the shared prefix does not link their values.
     */
    public static String						PROPERTY_HEADER_FOOTER_MODE;
    public static String						PROPERTY_HEADER_FOOTER_MODE_PAGE_NUMBER;
    public static String						PROPERTY_HEADER_MODE_USER;
    public static String						PROPERTY_FOOTER_MODE_USER;
    public static String						PROPERTY_HEADER_FOOTER_PAGE_NUMBER_ALIGNMENT;
    public static String						PROPERTY_HEADER_FOOTER_SPACING;
    public static String						PROPERTY_HEADER_START_PAGE;
    public static String						PROPERTY_FOOTER_START_PAGE;
    public static String						PROPERTY_HEADER_FOOTER_START_FIRST_PAGE;
    public static String						PROPERTY_HEADER_FOOTER_START_SECOND_PAGE;
    public static String						PROPERTY_HEADER_FOOTER_START_TITLE_PAGE;
    public static String						PROPERTY_HEIGHT;
    public static String						PROPERTY_LEFT;
    public static String						PROPERTY_RIGHT;
    public static String						PROPERTY_CENTER;
    public static String						PROPERTY_LEFT_AND_RIGHT_IN_PAGE_MARGINS;
    public static String						PROPERTY_LEFT_IN_PAGE_MARGIN;
    public static String						PROPERTY_NO_SPACING;
    /**
     * PROPERTY_NUMBERING_PLACEMENT and the PROPERTY_NUMBERS_ fields hold labels, not numbering
     * settings. No value here feeds any layout computation.
     */
    public static String						PROPERTY_NUMBERING_PLACEMENT;
    public static String						PROPERTY_NUMBERS_START_STEPS;
    public static String						PROPERTY_NUMBERS_START_SCENES;
    public static String						PROPERTY_NUMBERS_LOCKED;
    public static String						PROPERTY_SCENE_HEADING_ORDER;
    public static String						PROPERTY_SCENE_HEADING_ORDER_LEFT;
    public static String						PROPERTY_SCENE_HEADING_ORDER_SPLIT;
    public static String						PROPERTY_SCENE_HEADING_ORDER_TOOL_TIP;
    public static String						PROPERTY_SCENE_SPACING_MODE;
    public static String						PROPERTY_SCENE_SPACING_MODE_TOOL_TIP;
    public static String						PROPERTY_FRAME_SPACING_MODE;
    public static String						PROPERTY_FRAME_SPACING_MODE_TOOL_TIP;
    /**
     * The extra space before the tabs in this declaration and the next is ignored by the compiler
     * and the loader alike.
     */
    public static String 						PROPERTY_SHOW_NUMBERING;
    public static String 						PROPERTY_SHOW_SUB_NUMBERING;
    public static String						PROPERTY_STEP_SPACING_MODE;
    public static String						PROPERTY_STEP_SPACING_MODE_TOOL_TIP;
    public static String						PROPERTY_TOP;
    public static String						PROPERTY_USER_SPACING;
    public static String						PROPERTY_WIDTH;
    /**
     * The PROPERTY_PARAGRAPH_ fields are loaded like all others. A key misspelled in a properties
     * file, such as one letter in the wrong case, leaves the field with the missing-message
     * placeholder instead of null.
     */
    public static String						PROPERTY_PARAGRAPH_ALL_CAPS;
    public static String						PROPERTY_PARAGRAPH_FIRST_LINE_INDENT;
    public static String						PROPERTY_PARAGRAPH_GLYPH_SPACING;
    public static String						PROPERTY_PARAGRAPH_GLYPH_SPACING_TOOL_TIP;
    public static String						PROPERTY_PARAGRAPH_HAS_NUMBERING_IN_MARGIN;
    public static String						PROPERTY_PARAGRAPH_LINE_SPACING;
    public static String						PROPERTY_PARAGRAPH_LINE_SPACING_TOOL_TIP;
    public static String						PROPERTY_PARAGRAPH_PAGE_BREAK_FORCE_AFTER;
    public static String						PROPERTY_PARAGRAPH_PAGE_BREAK_FORCE_BEFORE;
    public static String						PROPERTY_PARAGRAPH_PAGE_BREAK_MIN_LINES_AFTER;
    public static String						PROPERTY_PARAGRAPH_PAGE_BREAK_MIN_LINES_BEFORE;
    public static String						PROPERTY_PARAGRAPH_PAGE_BREAK_NONE_AFTER;
    public static String						PROPERTY_PARAGRAPH_PAGE_BREAK_NONE_BEFORE;
    public static String						PROPERTY_PARAGRAPH_RELATIVE_FONT_SIZE_TOOL_TIP;
    public static String						PROPERTY_PARAGRAPH_SPACING_AFTER;
    public static String						PROPERTY_PARAGRAPH_SPACING_BEFORE;
    public static String						PROPERTY_PARAGRAPH_TYPE;
    public static String						PROPERTY_PARAGRAPH_TYPE_HEADING;
    public static String						PROPERTY_PARAGRAPH_TYPE_NUMBERING;
    public static String						PROPERTY_PARAGRAPH_TYPE_PARAGRAPH;
    /**
     * The PROPERTY_AUTO_CORRECT_ fields are labels. The replacement characters themselves are not
     * held here, so changing these texts cannot change any replacement behaviour.
     */
    public static String						PROPERTY_AUTO_CORRECT_REPLACE_SINGLE_QUOTES;
    public static String						PROPERTY_AUTO_CORRECT_SINGLE_QUOTES_REPLACEMENT;
    public static String						PROPERTY_AUTO_CORRECT_REPLACE_DOUBLE_QUOTES;
    public static String						PROPERTY_AUTO_CORRECT_DOUBLE_QUOTES_REPLACEMENT;
    public static String						PROPERTY_AUTO_CORRECT_REPLACE_EN_DASH;
    public static String						PROPERTY_AUTO_CORRECT_REPLACE_EM_DASH;
    public static String						PROPERTY_AUTO_CORRECT_REPLACE_APOSTROPHE;
    public static String						PROPERTY_AUTO_CORRECT_REPLACE_ELLIPSIS;
    public static String						PROPERTY_AUTO_CORRECT_CASE_AT_SENTENCE_START;
    public static String						PROPERTY_AUTO_CORRECT_REPLACE_SINGLE_QUOTES_DOCUMENT_LANGUAGE;
    public static String						PROPERTY_AUTO_CORRECT_REPLACE_DOUBLE_QUOTES_DOCUMENT_LANGUAGE;
    /**
     * The PROPERTY_VISIBLE_TURNING_POINTS_ fields are resolved one key at a time. The _TWO,
     * _THREE, _FIVE and _SIX texts each need their own entry.
     */
    public static String                        PROPERTY_VISIBLE_TURNING_POINTS;
    public static String                        PROPERTY_VISIBLE_TURNING_POINTS_TOOL_TIP;;
    public static String                        PROPERTY_VISIBLE_TURNING_POINTS_TWO;
    public static String                        PROPERTY_VISIBLE_TURNING_POINTS_THREE;
    public static String                        PROPERTY_VISIBLE_TURNING_POINTS_FIVE;
    public static String                        PROPERTY_VISIBLE_TURNING_POINTS_SIX;
    /**
     * The type label and type name fields from here on are placed after the PROPERTY_ block. Since
     * lookup is by name, this position needs no matching position in the files.
     */
    public static String						DOCUMENT_TITLE_TYPE_LABEL;
    public static String						DOCUMENT_TYPE_NAME;
    public static String						FILE_REFERENCE_TYPE_LABEL;
    public static String						FRAME_TYPE_LABEL;
    public static String						IMAGE_DATA_ELEMENT_TYPE_LABEL;
    public static String						LOCATION_TYPE_LABEL;
    public static String						NOTE_TYPE_LABEL;
    public static String						REVISION_TYPE_NAME;
    public static String                        SCENE_TYPE_NAME;
    public static String						STATION_TYPE_NAME;
    public static String						STEP_TYPE_NAME;
    public static String						STRUCTURE_MODEL_TYPE_NAME;
    public static String                        TIME_OF_DAY_TYPE_NAME;
    public static String						TURNING_POINT_TYPE_NAME;
    /**
     * The five STEP_LABEL_ fields are separate from PROPERTY_STEP_LABEL and PLOT_STEP_LABEL
     * despite the shared words.
     */
    public static String						STEP_LABEL_STEP;
    public static String						STEP_LABEL_PART;
    public static String						STEP_LABEL_SEQUENCE;
    public static String						STEP_LABEL_BEAT;
    /**
     * None of these fields has an initializer, so the static block below alone sets them. If a
     * field were given an initializer textually after that block, it would run later and overwrite
     * the loaded value. If placed before the block, the loader would overwrite it instead.
     */
    public static String						STEP_LABEL_STATION;
    

	static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
}

    /**
     * The private constructor blocks instantiation from other classes. All access goes through the
     * static fields, which exist once per loaded class and are shared by every caller.
     */
    private Messages() {
    }
}
