/*
 * Holds a flat table of integer property identifiers as public static final int constants, grouped
 * by subject, plus one reflective lookup that turns an id back into a constant name. Each constant
 * is a compile-time constant, so the Java compiler copies its value into every class that reads
 * it; a changed number takes effect there only after those classes are recompiled. getName scans
 * the declared fields on each call and returns the first name whose value equals the id, or the
 * id's decimal digits when none matches. A value can be shared by two names, which affects what
 * getName reports.
 */
package com.obrivik.model;

import java.lang.reflect.Field;

/**
 * Acts purely as a namespace: every member is static and there is no instance state. Ids below
 * 10000 reach up to 411 with gaps (for example 191, 194 and 237 are unused), and declaration order
 * follows subject rather than value. A free number therefore has to be checked against the whole
 * list, not taken as the successor of a neighbouring constant.
 */
public class PropertyIDs {
	/**
	 * The lowest id in the table, so getName(0) returns "NAME".
	 */
	public static final int NAME = 0;
	/**
	 * Declared beside NAME but numbered 314, which shows ids are not tied to their position in the
	 * source; getName(314) returns "CREATION_TIME".
	 */
	public static final int CREATION_TIME = 314;
	public static final int MODIFICATION_TIME = 315;
	
	public static final int TEXT = 1;
	public static final int NOTE = 8;
	/**
	 * Alias, not a new id: IDEAS and NOTE both equal 8, so a comparison against either matches the
	 * same property. getName(8) returns whichever of the two getDeclaredFields reports first, and
	 * that method promises no particular order.
	 */
	public static final int IDEAS = NOTE;
	public static final int OUTLINE = 9;
	
	public static final int CREATED_BY_USER = 178;
	public static final int DESCRIPTION = 252;
	public static final int OVERVIEW_FG_COLOR = 384;
	public static final int OVERVIEW_BG_COLOR = 385;
	
	public static final int AUTHORS = 2;
	/**
	 * TITLE_PAGE is 127 while the three variants below use the consecutive ids 210 to 212, so a
	 * range test over 210..212 covers the variants but not this id.
	 */
	public static final int TITLE_PAGE = 127;
	public static final int TITLE_PAGE_EXPOSE = 210;
	public static final int TITLE_PAGE_TREATMENT = 211;
	public static final int TITLE_PAGE_SCRIPT = 212;
	
	public static final int ANNOTATION_AUTHORS = 179;
	
	public static final int MANUALLY_DELETED_CHARACTERS = 180;
	public static final int MANUALLY_DELETED_LOCATIONS = 318;
	
	public static final int DOCUMENT_LANGUAGE = 188;
	public static final int IGNORED_WORDS = 203;
	
	/**
	 * The start and locked-number ids run 273 to 276 without gaps, steps before scenes in each
	 * pair.
	 */
	public static final int NUMBERS_START_STEPS = 273;
	public static final int NUMBERS_START_SCENES = 274;
	public static final int LOCKED_NUMBERS_STEPS = 275;
	public static final int LOCKED_NUMBERS_SCENES = 276;
	
	public static final int DIALOG_PAGE_BREAKS = 280;
	public static final int ANNOTATIONS_TEMPLATE = 289;
	public static final int ANNOTATIONS_TEMPLATE_GENERATED = 290;
	
	public static final int OUTLINE_MODE = 291;
	public static final int CONTRIBUTORS = 292;
	
	public static final int DOCUMENT_TITLES = 295;
	public static final int FORCE_STEPS = 297;
	
	public static final int STEP_LABEL = 379;
	
	
	public static final int CURRENT_REVISION = 325;
	
	public static final int LAYOUT_NEW_PAGE_BEFORE_STEPS = 196;
	public static final int LAYOUT_NEW_PAGE_BEFORE_SCENES = 197;
	/**
	 * Frames use 189 while the neighbouring step, scene and sub-frame ids are 196, 197 and 198, so
	 * the four cannot be treated as one contiguous range.
	 */
	public static final int LAYOUT_NEW_PAGE_BEFORE_FRAMES = 189;
	public static final int LAYOUT_NEW_PAGE_BEFORE_SUB_FRAMES = 198;
	
	/**
	 * Normal and script variants skip a number each time (190 and 192, 193 and 195); 191 and 194
	 * belong to no constant here, so getName(191) returns "191".
	 */
	public static final int LAYOUT_FONT_NORMAL = 190;
	public static final int LAYOUT_FONT_SCRIPT = 192;
	public static final int LAYOUT_FONT_SIZE_NORMAL = 193;
	public static final int LAYOUT_FONT_SIZE_SCRIPT = 195;
	
	public static final int LAYOUT_TEMPLATE_NORMAL = 213;
	public static final int LAYOUT_USE_NEW_TAB_STOPS = 298;
	
	public static final int LAYOUT_EXPOSE_STEP_SPACING = 214;
	public static final int LAYOUT_TREATMENT_STEP_SPACING = 215;
	public static final int LAYOUT_TREATMENT_SCENE_SPACING = 216;
	public static final int LAYOUT_SHOW_SCENE_HEADINGS = 217;
	
	public static final int LAYOUT_FONT_NAME = 200;
	
	public static final int LAYOUT_FONT_SIZE = 201;
	public static final int LAYOUT_NEW_PAGE_BEFORE_ELEMENTS = 202;
	public static final int LAYOUT_SHOW_NUMBERS = 148;
	public static final int LAYOUT_SHOW_SUB_NUMBERS = 299;
	/**
	 * The two footnote ids 410 and 411 are the highest values below
	 * STRUCTURE_TEMPLATE_SUMMARY_BASE.
	 */
	public static final int LAYOUT_FOOTNOTES_NUMBER_SCOPE = 410;
	public static final int LAYOUT_FOOTNOTES_FIRST_NUMBER = 411;
	
	/**
	 * Column flags from LABEL to CHARACTERS, plus OUTLINE, fill 133 to 144 with no gaps, while
	 * EMOTICONS, ICON_TAGS and RATING sit apart at 333 to 335; a loop over 133..144 reaches twelve
	 * of the fifteen columns and misses those three.
	 */
	public static final int SHOW_COLUMN_LABEL = 133;
	public static final int SHOW_COLUMN_ENUMERATION = 134;
	public static final int SHOW_COLUMN_PLOT = 135;
	public static final int SHOW_COLUMN_MOOD = 136;
	public static final int SHOW_COLUMN_FUNCTION = 137;
	public static final int SHOW_COLUMN_EDIT_STATE = 138;
	public static final int SHOW_COLUMN_LIFE_CYCLE = 139;
	public static final int SHOW_COLUMN_LOCATION_INT_EXT = 140;
	public static final int SHOW_COLUMN_LOCATION_TIME = 141;
	public static final int SHOW_COLUMN_LOCATIONS = 142;
	public static final int SHOW_COLUMN_CHARACTERS = 143;
	public static final int SHOW_COLUMN_EMOTICONS = 333;
	public static final int SHOW_COLUMN_ICON_TAGS = 334;
	public static final int SHOW_COLUMN_RATING = 335;
	public static final int SHOW_COLUMN_OUTLINE = 144;
	public static final int SHOW_PLOT_STRIPES_ON_STEPS = 389;
	public static final int SHOW_PLOT_STRIPES_ON_SCENES = 390;
	
	/**
	 * The step/scene pairs and the highlight flag below take the unbroken run 395 to 401, each
	 * pair with the step id first.
	 */
	public static final int SHOW_CHARACTERS_ON_STEPS = 395;
	public static final int SHOW_CHARACTERS_ON_SCENES = 396;
	public static final int SHOW_SETTINGS_ON_STEPS = 397;
	public static final int SHOW_SETTINGS_ON_SCENES  = 398;
	public static final int SHOW_TAGS_ON_STEPS = 399;
	public static final int SHOW_TAGS_ON_SCENES  = 400;
	public static final int SHOW_COLOR_HIGHLIGHTS  = 401;
	
	
	public static final int TURNING_POINTS_VISIBLE_PREVIOUSLY = 392;
	public static final int COLUMN_CHARACTERS_SORTING = 185;
	
	/**
	 * Four of the global sorting ids are consecutive (309 to 312); the references variant sits at
	 * 406, outside that run.
	 */
	public static final int GLOBAL_CHARACTERS_SORTING = 309;
	public static final int GLOBAL_LOCATIONS_SORTING = 310;
	public static final int GLOBAL_IDEAS_SORTING = 311;
	public static final int GLOBAL_STORYLINES_SORTING = 312;
	public static final int GLOBAL_REFERENCES_SORTING = 406;
	
	
	/**
	 * Title-page flags use 145 to 147 and number flags 148 to 150, one id per output form in the
	 * same expose, treatment, script order.
	 */
	public static final int SHOW_TITLE_PAGE_IN_EXPOSE = 145;
	public static final int SHOW_TITLE_PAGE_IN_TREATMENT = 146;
	public static final int SHOW_TITLE_PAGE_IN_SCRIPT = 147;
	public static final int SHOW_NUMBERS_IN_EXPOSE = 148;
	public static final int SHOW_NUMBERS_IN_TREATMENT = 149;
	public static final int SHOW_NUMBERS_IN_SCRIPT = 150;
	
	public static final int PARTIAL_TEXT_BEGINNING = 166;
	public static final int PARTIAL_TEXT_BEGINNING_STEP = 342;
	public static final int PARTIAL_TEXT_BEGINNING_SCENE = 343;
	public static final int PARTIAL_TEXT_BEGINNING_FRAME = 344;
	
	/**
	 * Three consecutive ids, 172 to 174, one per level.
	 */
	public static final int LEVEL_STEPS_ACTIVATED = 172;
	public static final int LEVEL_SCENES_ACTIVATED = 173;
	public static final int LEVEL_FRAMES_ACTIVATED = 174;
	
	public static final int TRACK_CHANGES = 328;
	public static final int SHOW_CHANGES = 329;
	
	public static final int DIALOG_NUMBERS_START_NUMBER = 371;
	public static final int DIALOG_NUMBERS_KEEP_NUMBERS = 372;
	public static final int DIALOG_NUMBERS_EACH_CHARACTER = 373;
	public static final int DIALOG_NUMBERS_RESTART_EACH_SCENE = 374;
	
	/**
	 * The annotation makes the compiler warn wherever the constant is used, but it remains a
	 * declared field, so getName(16) still finds it and returns "STRUCTURE_MODEL".
	 */
	@Deprecated
	public static final int STRUCTURE_MODEL = 16;
	public static final int SHOW_STRUCTURE_MODEL = 128;
	public static final int STRUCTURE_MODEL_MODE = 377;
	public static final int ACTIVE_CUSTOM_STRUCTURE_MODEL = 378;
	public static final int STRUCTURE_ACTS_COUNT = 327;
	
	public static final int STRUCTURE_SEQUENCES_COUNT = 381;
	
	/**
	 * Two consecutive ids, 382 and 383, placed after STRUCTURE_MODEL_MODE at 377 rather than next
	 * to it.
	 */
	public static final int STRUCTURE_MODEL_MODE_TEMPLATE_STAGES = 382;
	public static final int STRUCTURE_MODEL_MODE_TEMPLATE_STEPS = 383;
	
	public static final int SYNCHRONIZE_ELEMENT_ORDER = 130;
	
	public static final int TURNING_POINTS_VISIBLE_IN_STORY = 131;
	public static final int TURNING_POINTS_VISIBLE = 132;
	public static final int AUTOMATIC_PLOT_DETECTION = 186;
	public static final int AUTOMATIC_PLOT_DETECTION_MODE  = 187;
	public static final int SHOW_STORYLINE_STRIPE  = 391;
	
	public static final int ARCHIVE = 157;
	
	
	/**
	 * Main-character ids mix old low numbers (20, 21, 23) with later ones (153, 175, 208), so
	 * their values say nothing about how they relate.
	 */
	public static final int MAIN_CHARACTER_SEX = 20;
	public static final int MAIN_CHARACTER_TYPE = 21;
	public static final int WANT_AND_NEED = 153;
	public static final int FOLLOWS_WANT_OR_NEED = 175;
	
	public static final int NEW_WANT = 208;
	
	public static final int MAIN_CHARACTER_LEARNS = 23;
	public static final int HAPPY_END_TYPE = 152;
	
	
	public static final int OLD_LIVE_QUALITY = 158;
	public static final int OLD_LIVE_DESCRIPTION = 207;
	public static final int IMPULSE_DIRECTION = 24;
	public static final int PINCH_POINT_ONE_DIRECTION = 393;
	public static final int PINCH_POINT_TWO_DIRECTION = 394;
	
	
	/**
	 * Direction ids are scattered across 24 to 27, 83, 345 and 393 to 394; each has to be named
	 * individually rather than derived from another.
	 */
	public static final int PLOT_POINT_ONE_DIRECTION = 25;
	public static final int PLOT_POINT_TWO_DIRECTION = 83;
	public static final int MID_POINT_DIRECTION = 26;
	public static final int KLIMAX_DIRECTION = 27;
	public static final int LAST_TWIST_DIRECTION = 345;
	
	public static final int NEW_LIVE_DESCRIPTION = 277;
	
	/**
	 * Field ids are spread over 204, 205, 348 to 366 and 388, so source order is not numeric
	 * order. The hook, lead-motive and main-message ids below (354 to 356) fill the hole between
	 * DROP_HEIGHT at 353 and REFUSAL at 357.
	 */
	public static final int GUIDANCE_FIELD_NARRATIVE = 351;
	public static final int GUIDANCE_FIELD_INITIAL_CRISIS = 352;
	public static final int GUIDANCE_FIELD_DROP_HEIGHT = 353;
	public static final int GUIDANCE_FIELD_REFUSAL = 357;
	public static final int GUIDANCE_FIELD_MOTIVATION = 358;
	public static final int GUIDANCE_FIELD_CONFLICT = 359;
	public static final int GUIDANCE_FIELD_POINT_OF_NO_RETURN = 360;
	public static final int GUIDANCE_FIELD_ANTAGONIST = 361;
	public static final int GUIDANCE_FIELD_KNOWLEDGE = 362;
	public static final int GUIDANCE_FIELD_MANDATORY_SCENE = 363;
	public static final int GUIDANCE_FIELD_SELF_KNOWLEDGE = 364;
	public static final int GUIDANCE_FIELD_TRANSFORMATION = 365;
	public static final int GUIDANCE_FIELD_THEME = 204;
	public static final int GUIDANCE_FIELD_CENTRAL_QUESTION = 205;
	public static final int GUIDANCE_FIELD_LOGLINE = 348;
	public static final int GUIDANCE_FIELD_PREMISE = 349;
	public static final int GUIDANCE_FIELD_GENRE = 350;
	
	public static final int GUIDANCE_FIELD_HOOK = 354;
	public static final int GUIDANCE_FIELD_LEAD_MOTIVE = 355;
	public static final int GUIDANCE_FIELD_MAIN_MESSAGE = 356;
	
	public static final int GUIDANCE_FIELD_KISS_OFF = 366;
	public static final int GUIDANCE_FIELD_LAST_IMAGE = 388;
	
	/**
	 * Part ids are not grouped by value: main and sub plot use 170 and 171, the model parts 119 to
	 * 123, and the act intros 79 to 81.
	 */
	public static final int GUIDANCE_PART_MAIN_PLOT = 170;
	public static final int GUIDANCE_PART_SUB_PLOT = 171;
	public static final int GUIDANCE_PART_INTRODUCTION = 77;
	public static final int GUIDANCE_PART_STRUCTURE_MODELS = 78;
	public static final int GUIDANCE_PART_MODEL_ACTS = 119;
	public static final int GUIDANCE_PART_MODEL_TURNING_POINTS = 120;
	public static final int GUIDANCE_PART_MODEL_SEQUENCES = 121;
	public static final int GUIDANCE_PART_MODEL_TWELVE_STATIONS = 122;
	public static final int GUIDANCE_PART_MODEL_OPEN = 123;
	public static final int GUIDANCE_PART_TURNING_POINTS = 169;
	public static final int GUIDANCE_PART_FIRST_ACT_INTRO = 79;
	public static final int GUIDANCE_PART_SECOND_ACT_INTRO = 80;
	public static final int GUIDANCE_PART_THIRD_ACT_INTRO = 81;
	
	public static final int GUIDANCE_PART_LOGLINE = 369;
	public static final int GUIDANCE_PART_PREMISE = 370;
	
	public static final int GUIDANCE_PART_BEGINNING = 28;
	public static final int GUIDANCE_PART_EPISODES = 29;
	/**
	 * PROLOG at 73 sits between EPISODES at 29 and MAIN_CHARACTERS at 30, so sorting these
	 * constants by id gives a different sequence from the source.
	 */
	public static final int GUIDANCE_PART_PROLOG = 73;
	public static final int GUIDANCE_PART_MAIN_CHARACTERS = 30;
	public static final int GUIDANCE_PART_PROPERTIES = 31;
	public static final int GUIDANCE_PART_DISPOSITIONS = 32;
	public static final int GUIDANCE_PART_LINKING_AUDIENCE = 85;
	public static final int GUIDANCE_PART_FIRST_CRISIS = 33;
	public static final int GUIDANCE_PART_MOVIE_MOOD = 34;
	public static final int GUIDANCE_PART_OLD_WORLD = 35;
	public static final int GUIDANCE_PART_HOOK = 36;
	public static final int GUIDANCE_PART_KICK_OFF = 37;
	public static final int GUIDANCE_PART_REFUSAL = 38;
	public static final int GUIDANCE_PART_NEED = 39;
	public static final int GUIDANCE_PART_DRAMATIC_EVENT = 40;
	public static final int GUIDANCE_PART_DRAMATIC_EVENT_CHECK = 93;
	public static final int GUIDANCE_PART_TURNING_POINT_ONE = 94;
	
	/**
	 * From 41 to 72 most parts follow one another, with later ids such as 154, 155, 159, 176 and
	 * 177 inserted among them.
	 */
	public static final int GUIDANCE_PART_DIRECTION_WARNING = 41;
	public static final int GUIDANCE_PART_DRAMATIC_FALL = 42;
	public static final int GUIDANCE_PART_DRAMATIC_FALL_CHECK = 43;
	public static final int GUIDANCE_PART_DISCREPANCY_CHECK = 159;
	public static final int GUIDANCE_PART_PROBLEM = 44;
	public static final int GUIDANCE_PART_MOTIVATION = 45;
	public static final int GUIDANCE_PART_WANT = 46;
	public static final int GUIDANCE_PART_WANT_AND_NEED = 47;
	public static final int GUIDANCE_PART_WANT_NEED_MATCH = 154;
	public static final int GUIDANCE_PART_WANT_NEED_CONFLICT = 155;
	public static final int GUIDANCE_PART_FOLLOWS_NEED = 176;
	public static final int GUIDANCE_PART_FOLLOWS_NEED_CAPABLE = 177;
	
	public static final int GUIDANCE_PART_CONFLICT = 48;
	public static final int GUIDANCE_PART_CENTRAL_QUESTION = 49;
	public static final int GUIDANCE_PART_MORE_QUESTIONS = 50;
	public static final int GUIDANCE_PART_GOAL = 74;
	public static final int GUIDANCE_PART_POINT_OF_NO_RETURN = 51;
	public static final int GUIDANCE_PART_ANTICIPATION = 52;
	public static final int GUIDANCE_PART_FIRST_TRIES = 76;
	public static final int GUIDANCE_PART_SUBPLOT = 90;
	public static final int GUIDANCE_PART_ANTAGONIST = 53;
	public static final int GUIDANCE_PART_COLLISION = 54;
	public static final int GUIDANCE_PART_BONFIRE = 88;
	public static final int GUIDANCE_PART_DYNAMIC_EVOLVES = 55;
	public static final int GUIDANCE_PART_MIDPOINT = 95;
	public static final int GUIDANCE_PART_AFTER_MIDPOINT = 82;
	
	/**
	 * This id, 89, lies inside the low block yet is declared apart from the nearby parts.
	 */
	public static final int GUIDANCE_PART_POSITIVE_CONT_WARNING = 89;
	
	public static final int GUIDANCE_PART_CONTINUE_TO_SUCCESS = 151;
	public static final int GUIDANCE_PART_HOLDING_STILL = 56;
	public static final int GUIDANCE_PART_HARDEST_TEST = 57;
	public static final int GUIDANCE_PART_PLOTS = 91;
	public static final int GUIDANCE_PART_TURNING_POINT_2_CHECK = 75;
	public static final int GUIDANCE_PART_PERIPETIE = 84;
	public static final int GUIDANCE_PART_BACK_TO_OLD_WORLD = 58;
	public static final int GUIDANCE_PART_FINAL_TEST = 59;
	public static final int GUIDANCE_PART_SHOWDOWN = 60;
	public static final int GUIDANCE_PART_MEETING_SCENE = 61;
	public static final int GUIDANCE_PART_FINAL_TEST_ENCOUNTER = 62;
	public static final int GUIDANCE_PART_KLIMAX_INFO  = 86;
	public static final int GUIDANCE_PART_REVELATION = 63;
	public static final int GUIDANCE_PART_ABILITY_TO_LEARN = 64;
	public static final int GUIDANCE_PART_INABILITY_TO_LEARN = 65;
	public static final int GUIDANCE_PART_HERO_USUALLY_LEARNS = 87;
	public static final int GUIDANCE_PART_KATHARSIS = 66;
	public static final int GUIDANCE_PART_HAPPY_END = 156;
	public static final int GUIDANCE_PART_FINALIZATION = 67;
	public static final int GUIDANCE_PART_SUBPLOTS = 92;
	public static final int GUIDANCE_PART_CHANGE = 68;
	public static final int GUIDANCE_PART_NEW_BALANCE = 69;
	public static final int GUIDANCE_PART_FINISH = 70;
	public static final int GUIDANCE_PART_OPEN_END = 71;
	public static final int GUIDANCE_PART_KISS_OFF = 72;
	
	public static final int GUIDANCE_PART_LAST_TWIST = 347;
	public static final int GUIDANCE_PART_FINAL_IMAGE = 387;
	
	
	/**
	 * Each SHOW_PRE_TEXT id is its PRE_TEXT id plus 3 (281 and 284, 282 and 285, 283 and 286);
	 * this is only a numbering pattern, and nothing in this class derives one from the other.
	 */
	public static final int PRE_TEXT_EXPOSE = 281;
	public static final int PRE_TEXT_TREATMENT = 282;
	public static final int PRE_TEXT_SCRIPT = 283;
	public static final int SHOW_PRE_TEXT_EXPOSE = 284;
	public static final int SHOW_PRE_TEXT_TREATMENT = 285;
	public static final int SHOW_PRE_TEXT_SCRIPT = 286;
	
	
	/**
	 * Change ids occupy 336 to 341 but are declared out of order, with DISABLED_AUTHORS (338) and
	 * RECORD_TIMESTAMPS (340) listed after UNDERLINE (339).
	 */
	public static final int CHANGE_SHOW_REVISIONS_MODE = 341;
	public static final int CHANGE_HIGHLIGHT_TYPES = 336;
	public static final int CHANGE_HIGHLIGHT_COLOR_MODE = 337;
	public static final int CHANGE_HIGHLIGHT_UNDERLINE = 339;
	
	public static final int CHANGE_HIGHLIGHT_DISABLED_AUTHORS = 338;
	public static final int CHANGE_RECORD_TIMESTAMPS = 340;
	
	public static final int PLOT_COLOR = 96;
	public static final int MAIN_CHARACTER = 118;
	public static final int TURNING_POINT_DESCRIPTION = 206;
	public static final int STRUCTURE_CUSTOM_NAME = 326;
	public static final int STRUCTURE_CUSTOM_NUMBERING = 386;
	/**
	 * Outline ids are not ordered by act count: 12, 287, 13, 279, 14 and 15 in declared order.
	 */
	public static final int PLOT_POINT_OUTLINE = 12;
	public static final int TWO_ACTS_OUTLINE = 287;
	public static final int THREE_ACTS_OUTLINE = 13;
	public static final int FIVE_ACTS_OUTLINE = 279;
	public static final int TURNING_POINT_OUTLINE = 14;
	public static final int EIGHT_SEQUENCES_OUTLINE = 15;
	
	public static final int STAGE_INDEX = 380;
	
	/**
	 * The rating, emoticon and icon-tag ids 330 to 332 sit immediately below the matching column
	 * flags 333 to 335.
	 */
	public static final int PLOT = 11;
	public static final int MOOD = 7;
	public static final int DEVELOPMENT = 19;
	public static final int EDIT_STATE = 17;
	public static final int LIVE_CYCLE = 97;
	public static final int DRAMATIC_FUNCTION = 115;
	public static final int THUMB_RATING = 330;
	public static final int EMOTICON = 331;
	public static final int ICON_TAGS = 332;

	public static final int WAS_FIRST_ELEMENT = 167;
	public static final int CHARACTER_LIST = 18;
	public static final int LOCATION = 10;
	/**
	 * INSIDE and OUTSIDE are the low ids 3 and 4, while the combined INSIDE_OUTSIDE is 168; a test
	 * for either side therefore has to name all three values.
	 */
	public static final int INSIDE = 3;
	public static final int OUTSIDE = 4;
	public static final int INSIDE_OUTSIDE = 168;
	public static final int TIME_OF_DAY = 5;
	public static final int STOP_DURATION = 6;
	
	public static final int DYNAMIC_TIME_OF_DAY = 126;
	
	public static final int SCENE_HEADING = 278;
	public static final int ANNOTATIONS = 288;
	
	/**
	 * Each INTERNAL id is a separate property from its visible counterpart: full name 181 and 182,
	 * age 98 and 183, gender 117 and 184.
	 */
	public static final int CHARACTER_FULL_NAME = 181;
	public static final int CHARACTER_FULL_NAME_INTERNAL = 182;
	public static final int CHARACTER_ALIAS_NAMES = 209;
	public static final int CHARACTER_AGE = 98;
	public static final int CHARACTER_AGE_INTERNAL = 183;
	public static final int CHARACTER_GENDER = 117;
	public static final int CHARACTER_GENDER_INTERNAL = 184;
	public static final int CHARACTER_LOOK = 99;
	public static final int CHARACTER_RELATIONSHIP_STATUS = 100;
	public static final int CHARACTER_SOCIAL_STATUS = 101;
	public static final int CHARACTER_ROLES = 368;
	public static final int CHARACTER_OCCUPATION = 102;
	public static final int CHARACTER_HOBBIES = 103;
	public static final int CHARACTER_SPEAKING_STYLE = 313;
	public static final int CHARACTER_BIOGRAPHY_STATIONS = 104;
	public static final int CHARACTER_LIFE_DATES = 317;
	public static final int CHARACTER_CREDO = 105;
	public static final int CHARACTER_STRENGTH = 160;
	public static final int CHARACTER_WEAKNESSES = 106;
	public static final int CHARACTER_TRAUMA = 107;
	public static final int CHARACTER_FEAR = 161;
	public static final int CHARACTER_PECULARITIES = 108;
	public static final int CHARACTER_SELFPERCEPTION = 162;
	public static final int CHARACTER_EXTERNALPERCEPTION = 163;
	public static final int CHARACTER_TRUE_SELF = 367;
	public static final int CHARACTER_BACKSTORY = 164;
	public static final int CHARACTER_DRAMATURGIC_FUNCTION = 109;
	public static final int CHARACTER_WANT = 110;
	public static final int CHARACTER_MOTIVATION = 111;
	public static final int CHARACTER_TACTICS = 319;
	public static final int CHARACTER_NEED = 113;
	public static final int CHARACTER_CONFLICT = 112;
	public static final int CHARACTER_FALL = 165;
	public static final int CHARACTER_DEVELOPMENT = 114;
	
	/**
	 * Two consecutive ids, 124 and 125, the location counterparts to the character function and
	 * development ids.
	 */
	public static final int LOCATION_DRAMATURGIC_FUNCTION = 124;
	public static final int LOCATION_DEVELOPMENT = 125;
	public static final int TIME_OF_DAY_WHICH = 199;
	
	public static final int STATION_COUNT  = 129;
	public static final int CONTRIBUTOR_ROLE = 293;
	public static final int CONTRIBUTOR_PRIMARY = 294;
	
	public static final int AUTHOR_COLOR = 323;
	public static final int AUTHOR_HANDLE = 324;
	
	
	
	
	public static final int DOCUMENT_TITLE_TYPE = 296;
	
	
	/**
	 * PARAGRAPH_TYPE (264) and PARAGRAPH_GLYPH_SPACING (265) fall outside the 218 to 251 range
	 * used by the other paragraph ids.
	 */
	public static final int PARAGRAPH_TYPE = 264;
	public static final int PARAGRAPH_ALIGNMENT = 218;
	public static final int PARAGRAPH_SPACING_TOP = 219;
	public static final int PARAGRAPH_SPACING_BOTTOM = 220;
	public static final int PARAGRAPH_HAS_NUMBERING = 243;
	public static final int PARAGRAPH_FIRST_LINE_INDENT = 221;
	public static final int PARAGRAPH_LEFT_INDENT = 222;
	public static final int PARAGRAPH_RIGHT_INDENT = 223;
	public static final int PARAGRAPH_LINE_SPACING = 224;
	public static final int PARAGRAPH_GLYPH_SPACING = 265;
	public static final int PARAGRAPH_FLAGS_ALL_CAPS = 225;
	public static final int PARAGRAPH_PAGE_BREAK_BEFORE = 226;
	public static final int PARAGRAPH_PAGE_BREAK_AFTER = 227;
	public static final int PARAGRAPH_NO_PAGE_BREAK_BEFORE = 239;
	public static final int PARAGRAPH_NO_PAGE_BREAK_AFTER = 242;
	public static final int PARAGRAPH_LINES_BEFORE_PAGE_BREAK = 228;
	public static final int PARAGRAPH_LINES_AFTER_PAGE_BREAK = 229;
	public static final int PARAGRAPH_OVERRIDDEN_FONT_NAME = 244;
	public static final int PARAGRAPH_FONT_SIZE = 245;
	public static final int PARAGRAPH_FONT_BOLD = 246;
	public static final int PARAGRAPH_FONT_ITALIC = 247;
	public static final int PARAGRAPH_FONT_UNDERLINED = 248;
	public static final int PARAGRAPH_FONT_STRIKEOUT = 249;
	public static final int PARAGRAPH_FONT_FG_COLOR = 250;
	public static final int PARAGRAPH_FONT_BG_COLOR = 251;
	
	/**
	 * Page size and margins use the unbroken run 230 to 235.
	 */
	public static final int PAGE_WIDTH = 230;
	public static final int PAGE_HEIGHT = 231;
	public static final int PAGE_MARGIN_LEFT = 232;
	public static final int PAGE_MARGIN_RIGHT = 233;
	public static final int PAGE_MARGIN_TOP = 234;
	public static final int PAGE_MARGIN_BOTTOM = 235;
	

	/**
	 * Header, footer and numbering ids are interleaved across 240 to 263 plus 316, 375 and 376, so
	 * none of these groups forms a single range.
	 */
	public static final int PAGE_HEADER_FOOTER_CONFIG_SEPARATE = 253;
	public static final int PAGE_NUMBER_START = 254;
	public static final int PAGE_HEADER_START_PAGE = 266;
	public static final int PAGE_FOOTER_START_PAGE = 316;
	public static final int LAYOUT_NUMBERING_POS_LEFT = 240;
	public static final int LAYOUT_NUMBERING_POS_RIGHT = 241;
	public static final int LAYOUT_NUMBERING_PLACEMENT = 259;
	public static final int LAYOUT_SCENE_HEADING_LAYOUT = 258;
	public static final int LAYOUT_STEP_SPACING_MODE = 260;
	public static final int LAYOUT_STEP_SPACING = 261;
	public static final int LAYOUT_SCENE_SPACING_MODE = 262;
	public static final int LAYOUT_SCENE_SPACING = 263;
	public static final int LAYOUT_FRAME_SPACING_MODE = 375;
	public static final int LAYOUT_FRAME_SPACING = 376;
	
	public static final int PAGE_HEADER_FOOTER_SHOW = 255;
	public static final int PAGE_HEADER_FOOTER_MODE = 256;
	public static final int PAGE_HEADER_FOOTER_NUMBER_ALIGNMENT= 257;
	public static final int PAGE_HEADER_FOOTER_SPACING = 236;
	public static final int LAYOUT_TEMPLATE_INDEX = 238;
	/**
	 * Numbering font flags run 267 to 272 in the same bold, italic, underline, strikeout,
	 * foreground, background order as the paragraph font ids 246 to 251.
	 */
	public static final int NUMBERING_FONT_BOLD = 267;
	public static final int NUMBERING_FONT_ITALIC = 268;
	public static final int NUMBERING_FONT_UNDERLINE = 269;
	public static final int NUMBERING_FONT_STRIKEOUT = 270;
	public static final int NUMBERING_FONT_FG_COLOR = 271;
	public static final int NUMBERING_FONT_BG_COLOR = 272;
	
	/**
	 * Replacement ids run 300 to 308 without gaps, each replacement text directly after its enable
	 * flag where one exists.
	 */
	public static final int REPLACE_SINGLE_QUOTES = 300;
	public static final int SINGLE_QUOTES_REPLACEMENT = 301;
	public static final int REPLACE_DOUBLE_QUOTES = 302;
	public static final int DOUBLE_QUOTES_REPLACEMENT = 303;
	public static final int REPLACE_EN_DASH = 304;
	public static final int REPLACE_EM_DASH = 305;
	public static final int REPLACE_APOSTROPHE = 306;
	public static final int REPLACE_ELLIPSIS = 307;
	public static final int CORRECT_CASE_AT_SENTENCE_START = 308;
	
	/**
	 * Revision ids 320 to 322 sit just below the author colour and handle ids 323 and 324.
	 */
	public static final int REVISION_COLOR = 320;
	public static final int REVISION_ID = 321;
	public static final int REVISION_MARK = 322;
	
	/**
	 * The only id at or above 10000. getName matches exact values only, so getName(10000) returns
	 * "STRUCTURE_TEMPLATE_SUMMARY_BASE" while getName(10003) returns "10003".
	 */
	public static final int STRUCTURE_TEMPLATE_SUMMARY_BASE = 10000;
	
	/**
	 * File-path and image ids take 402 to 405, between SHOW_COLOR_HIGHLIGHTS at 401 and
	 * GLOBAL_REFERENCES_SORTING at 406.
	 */
	public static final int FILE_PATH_ABSOLUTE = 402;
	public static final int FILE_PATH_RELATIVE = 403;
	public static final int FILE_PATH_PLATFORM = 404;
	public static final int IMAGE_DATA = 405;
	
	/**
	 * USE_GLOBAL_SORT_MODE (407) lies between these two by value although it is declared after
	 * them.
	 */
	public static final int REFERENCE_ID = 408;
	public static final int REFERENCE_DATA_TYPE = 409;
	public static final int USE_GLOBAL_SORT_MODE = 407;
	

	/**
	 * Maps an id to a readable name, mainly useful for logging or display. It never returns null:
	 * a matching constant yields its field name, anything else yields the digits. Nothing is
	 * cached, so every call repeats the reflective scan over all declared fields.
	 */
	public static String getName(int id) {
		try {
			// getDeclaredFields lists every field declared in this class, whatever its access, in
			// no specified order; that order decides which name wins when two constants share a
			// value.
			for(Field f : PropertyIDs.class.getDeclaredFields()) {
				// Passing null as the target works because every field here is static; getInt
				// reads the int value directly. A non-static field would make this call throw,
				// which the catch below absorbs.
				if(f.getInt(null) == id) {
					// The first match ends the scan, so a shared value such as 8 yields one name,
					// not both.
					return f.getName();
				}
			}
		} catch(Exception e) {
			// fall back to the numeric id
		}
		// Reached when no field matches or the scan threw: getName(412) returns "412" and
		// getName(-1) returns "-1".
		return Integer.toString(id);
	}
}
