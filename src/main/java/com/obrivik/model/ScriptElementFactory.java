/*
 * Builds each kind of model element with its starting property set, and holds the shared property
 * descriptors those sets are made from. Static fields create one descriptor per property, and the
 * static blocks right after them fill option lists and suggestions. Three reflective blocks scan
 * PropertyIDs for constants named GUIDANCE_PART_, GUIDANCE_FIELD_ and SHOW_COLUMN_ and turn them
 * into descriptor arrays. Each create method builds its element and then adds descriptors or new
 * property objects in a fixed order, mostly through private helpers such as addCommonProperties
 * and addElementWithOutlineProperties. createElement picks the create method for an element class,
 * and getPropertyInfo finds a descriptor field by its ID through reflection.
 */
package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.BooleanNoDefaultProperty;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.ColorPropertyInfo;
import com.obrivik.model.property.DurationPropertyInfo;
import com.obrivik.model.property.FloatPropertyInfo;
import com.obrivik.model.property.ImageDataPropertyInfo;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.IntegerPropertyInfo;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.LongProperty;
import com.obrivik.model.property.LongPropertyInfo;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.PropertyInfo;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferencePropertyInfo;
import com.obrivik.model.property.StringPropertyInfo;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.property.TextPropertyInfo;
import com.obrivik.model.sorting.CharacterSortMode;
import com.obrivik.model.sorting.IdeaSortMode;
import com.obrivik.model.sorting.LocationSortMode;
import com.obrivik.model.sorting.ReferenceSortMode;
import com.obrivik.model.sorting.StorylineSortMode;
import com.obrivik.model.structure.StepLabel;
import com.obrivik.model.structure.StructureTemplateStages;
import com.obrivik.model.structure.StructureTemplateSteps;
import com.obrivik.model.structure.StructureTemplates;
import com.obrivik.model.textsettings.DefaultTextSettings;
import com.obrivik.model.textsettings.ExposeTextSettings;
import com.obrivik.model.textsettings.FooterSettingsPropertyInfos;
import com.obrivik.model.textsettings.HeaderFooterSettings;
import com.obrivik.model.textsettings.HeaderSettingsPropertyInfos;
import com.obrivik.model.textsettings.ParagraphSettings;
import com.obrivik.model.textsettings.ParagraphSettingsPropertyInfos;
import com.obrivik.model.textsettings.ProxyTextSettingsTemplate;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.model.textsettings.TreatmentTextSettings;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.util.Length;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Every member is static, and class initialization runs the field initializers and static blocks
 * in textual order. Each addOption block therefore follows the field it fills, and the reflective
 * blocks near the end fill kShowColumnInfos and the two guidance arrays before an outside caller
 * can reach a create method. kTagProperties is initialized after every descriptor it lists, so
 * none of its entries is null.
 */
public class ScriptElementFactory {

	/**
	 * The two font names supply the defaults of the deprecated kLayoutFontNormal and
	 * kLayoutFontScript descriptors. The normal font name also supplies the default of the current
	 * kLayoutFontNamePropertyInfo.
	 */
	public static final String kDefaultNormalFontName = "DejaVu Sans";
	public static final String kDefaultMonospaceFontName = "Courier Prime";
	/**
	 * Within this class this constant is the default only of the two deprecated integer font-size
	 * descriptors. kLayoutFontSizePropertyInfo writes its own 12.0F as a literal, so changing this
	 * value does not move that default.
	 */
	public static final int kDefaultFontSize = 12;

	/**
	 * Returns the current instant as milliseconds since the epoch. The UTC zone affects only how
	 * the calendar computes its fields, not getTimeInMillis, so the result equals a plain system
	 * clock reading. addCommonProperties calls this once per element and uses the value for both
	 * timestamps.
	 */
	public static final long getTimeUtc() {
		return Calendar.getInstance(sUtcTimeZone).getTimeInMillis();
	}

	/**
	 * This field is declared after getTimeUtc, but it is set during class initialization, before
	 * any outside caller can invoke that method, so the calendar is always given a zone.
	 */
	private static final TimeZone sUtcTimeZone = TimeZone.getTimeZone("UTC");

	// ----- PropertyInfos -----

	public static final StringPropertyInfo kNamePropertyInfo = new StringPropertyInfo(PropertyIDs.NAME, Messages.PROPERTY_NAME, Messages.PROPERTY_NAME_TOOL_TIP, "");

	/**
	 * Both time descriptors default to 0L. addCommonProperties wraps each one in a new
	 * LongProperty and writes the creation instant into it before attaching it.
	 */
	public static final LongPropertyInfo kCreationTimePropertyInfo = new LongPropertyInfo(PropertyIDs.CREATION_TIME, "", "", 0L);
	public static final LongPropertyInfo kModificationTimePropertyInfo = new LongPropertyInfo(PropertyIDs.MODIFICATION_TIME, "", "", 0L);
	public static final StringPropertyInfo kOutlinePropertyInfo = new StringPropertyInfo(PropertyIDs.OUTLINE, Messages.PROPERTY_OUTLINE, Messages.PROPERTY_OUTLINE_TOOL_TIP, "", false);
	/**
	 * The overview colours default to null, unlike the numbering colours further down, which
	 * default to Color.BLACK and Color.WHITE. addElementWithOutlineProperties adds both overview
	 * colours to each outlined element, background first.
	 */
	public static final ColorPropertyInfo kOverviewFgColorPropertyInfo = new ColorPropertyInfo(PropertyIDs.OVERVIEW_FG_COLOR, Messages.PROPERTY_OVERVIEW_FG_COLOR, "", null);
	public static final ColorPropertyInfo kOverviewBgColorPropertyInfo = new ColorPropertyInfo(PropertyIDs.OVERVIEW_BG_COLOR, Messages.PROPERTY_OVERVIEW_BG_COLOR, "", null);
	public static final StringPropertyInfo kTurningPointDescriptionPropertyInfo = new StringPropertyInfo(PropertyIDs.TURNING_POINT_DESCRIPTION, Messages.PROPERTY_TURNING_POINT_DESCRIPTION, "", "", false);
	/**
	 * This is the main-text descriptor shared by many element kinds. In this class it is never
	 * added bare: it is always wrapped in a TextProperty bound to a TextSettings object, and that
	 * object sets the formatting of the element's text.
	 */
	public static final TextPropertyInfo kTextPropertyInfo = new TextPropertyInfo(PropertyIDs.TEXT, Messages.PROPERTY_TEXT, "");
	public static final TextPropertyInfo kAnnotationsPropertyInfo = new TextPropertyInfo(PropertyIDs.ANNOTATIONS, Messages.PROPERTY_ANNOTATIONS, "");
	public static final TextPropertyInfo kAnnotationsTemplatePropertyInfo = new TextPropertyInfo(PropertyIDs.ANNOTATIONS_TEMPLATE, Messages.PROPERTY_ANNOTATIONS_TEMPLATE, "");
	/**
	 * This flag defaults to false and goes only onto script documents, next to the annotations
	 * template text that createScriptDocument binds to the document's default settings.
	 */
	public static final BooleanPropertyInfo kAnnotationsTemplateGeneratedPropertyInfo = new BooleanPropertyInfo(PropertyIDs.ANNOTATIONS_TEMPLATE_GENERATED, "", "", Messages.PROPERTY_YES, Messages.PROPERTY_NO, false, null);

	/**
	 * The default and every option store the ordinal of an OutlineExtractor.Mode constant.
	 * Reordering that enum therefore changes the meaning of values that are already stored.
	 */
	public static final OptionPropertyInfo kOutlineModePropertyInfo = new OptionPropertyInfo(PropertyIDs.OUTLINE_MODE, Messages.PROPERTY_OUTLINE_MODE, "", OutlineExtractor.Mode.MANUAL_AND_AUTOMATIC.ordinal(), OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kOutlineModePropertyInfo.addOption(Messages.PROPERTY_OUTLINE_MODE_MANUAL_AND_AUTO, OutlineExtractor.Mode.MANUAL_AND_AUTOMATIC.ordinal());
		kOutlineModePropertyInfo.addOption(Messages.PROPERTY_OUTLINE_MODE_MANUAL_ONLY, OutlineExtractor.Mode.MANUAL_ONLY.ordinal());
		kOutlineModePropertyInfo.addOption(Messages.PROPERTY_OUTLINE_MODE_AUTO_ONLY, OutlineExtractor.Mode.AUTOMATIC_ONLY.ordinal());
		kOutlineModePropertyInfo.addOption(Messages.PROPERTY_OUTLINE_MODE_AUTO_ONLY_HEADINGS, OutlineExtractor.Mode.AUTOMATIC_ONLY_HEADINGS.ordinal());
	}

	public static final BooleanPropertyInfo kForceStepsPropertyInfo = new BooleanPropertyInfo(PropertyIDs.FORCE_STEPS, Messages.PROPERTY_FORCE_STEPS, "", Messages.PROPERTY_YES, Messages.PROPERTY_NO, false, null);
	/**
	 * The default -1 is not an ordinal of any StepLabel, so it matches none of the options the
	 * loop below adds.
	 */
	public static final OptionPropertyInfo kStepLabelPropertyInfo = new OptionPropertyInfo(PropertyIDs.STEP_LABEL, Messages.PROPERTY_STEP_LABEL, "", -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		// There is one option per enum constant, labelled with the constant's raw name() rather
		// than a Messages key. Each stores its ordinal, so inserting or reordering StepLabel
		// constants shifts the meaning of stored values.
		for (StepLabel stepLabel : StepLabel.values()) {
			kStepLabelPropertyInfo.addOption(stepLabel.name(), stepLabel.ordinal());
		}
	}

	/**
	 * These change-tracking descriptors are added only to script documents. Apart from
	 * kCurrentRevision they use literal English labels rather than Messages keys. None of the
	 * seven field names ends in Info, so getPropertyInfo does not return them.
	 */
	public static final StringPropertyInfo kCurrentRevision = new StringPropertyInfo(PropertyIDs.CURRENT_REVISION, Messages.PROPERTY_CURRENT_REVISION, "", "");
	public static final StringPropertyInfo kChangeShowRevisionsMode = new StringPropertyInfo(PropertyIDs.CHANGE_SHOW_REVISIONS_MODE, "Show revisions mode", "", "");
	public static final StringPropertyInfo kChangeHighlightTypes = new StringPropertyInfo(PropertyIDs.CHANGE_HIGHLIGHT_TYPES, "Change highlight types", "", "");
	public static final StringPropertyInfo kChangeHighlightColorMode = new StringPropertyInfo(PropertyIDs.CHANGE_HIGHLIGHT_COLOR_MODE, "Change highlight color mode", "", "");
	/**
	 * The underline flag uses the plain strings "true" and "false" as its on and off labels and
	 * defaults to false. kChangeRecordTimestamps, two lines down, uses the same labels but
	 * defaults to true.
	 */
	public static final BooleanPropertyInfo kChangeHighlightUnderline = new BooleanPropertyInfo(PropertyIDs.CHANGE_HIGHLIGHT_UNDERLINE, "Change highlight underline", "", "true", "false", false, null);
	public static final StringPropertyInfo kChangeHighlightDisabledAuthors = new StringPropertyInfo(PropertyIDs.CHANGE_HIGHLIGHT_DISABLED_AUTHORS, "Change highlight disabled authors", "", "");
	public static final BooleanPropertyInfo kChangeRecordTimestamps = new BooleanPropertyInfo(PropertyIDs.CHANGE_RECORD_TIMESTAMPS, "Record change timestamps", "", "true", "false", true, null);

	/**
	 * The authors string is added only to script documents, after the plot set has been added.
	 */
	public static final StringPropertyInfo kAuthorsPropertyInfo = new StringPropertyInfo(PropertyIDs.AUTHORS, Messages.PROPERTY_AUTHORS, Messages.PROPERTY_AUTHORS_TOOL_TIP, "");
	/**
	 * These three descriptors are built from an ID alone, with no label or tooltip, and
	 * createScriptDocument adds all three to the document.
	 */
	public static final StringPropertyInfo kAnnotationAuthorsPropertyInfo = new StringPropertyInfo(PropertyIDs.ANNOTATION_AUTHORS);
	public static final StringPropertyInfo kDeletedCharactersPropertyInfo = new StringPropertyInfo(PropertyIDs.MANUALLY_DELETED_CHARACTERS);
	public static final StringPropertyInfo kDeletedLocationsPropertyInfo = new StringPropertyInfo(PropertyIDs.MANUALLY_DELETED_LOCATIONS);

	/**
	 * There is one title-page descriptor for the default text and one each for expose, treatment
	 * and script text, all with the same label and tooltip. createScriptDocument binds each to the
	 * matching text settings, and createFragment binds the expose, treatment and script ones the
	 * same way.
	 */
	public static final TextPropertyInfo kTitlePagePropertyInfo = new TextPropertyInfo(PropertyIDs.TITLE_PAGE, Messages.PROPERTY_TITLE_PAGE, Messages.PROPERTY_TITLE_PAGE_TOOL_TIP);
	public static final TextPropertyInfo kTitlePageExposePropertyInfo = new TextPropertyInfo(PropertyIDs.TITLE_PAGE_EXPOSE, Messages.PROPERTY_TITLE_PAGE, Messages.PROPERTY_TITLE_PAGE_TOOL_TIP);
	public static final TextPropertyInfo kTitlePageTreatmentPropertyInfo = new TextPropertyInfo(PropertyIDs.TITLE_PAGE_TREATMENT, Messages.PROPERTY_TITLE_PAGE, Messages.PROPERTY_TITLE_PAGE_TOOL_TIP);
	public static final TextPropertyInfo kTitlePageScriptPropertyInfo = new TextPropertyInfo(PropertyIDs.TITLE_PAGE_SCRIPT, Messages.PROPERTY_TITLE_PAGE, Messages.PROPERTY_TITLE_PAGE_TOOL_TIP);
	/**
	 * The pre-text descriptors carry literal labels. addPlotProperties and createFragment bind
	 * each one to the settings of its own text kind. The three kShowPreText flags below default to
	 * true and go only onto plots and documents.
	 */
	public static final TextPropertyInfo kPreTextExposePropertyInfo = new TextPropertyInfo(PropertyIDs.PRE_TEXT_EXPOSE, "pre text synopsis", "");
	public static final TextPropertyInfo kPreTextTreatmentPropertyInfo = new TextPropertyInfo(PropertyIDs.PRE_TEXT_TREATMENT, "pre text treatment", "");
	public static final TextPropertyInfo kPreTextScriptPropertyInfo = new TextPropertyInfo(PropertyIDs.PRE_TEXT_SCRIPT, "pre text script", "");
	public static final BooleanPropertyInfo kShowPreTextExposePropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_PRE_TEXT_EXPOSE, Messages.PROPERTY_SHOW_PRETEXT, "", Messages.PROPERTY_YES, Messages.PROPERTY_NO, true, null);
	public static final BooleanPropertyInfo kShowPreTextTreatmentPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_PRE_TEXT_TREATMENT, Messages.PROPERTY_SHOW_PRETEXT, "", Messages.PROPERTY_YES, Messages.PROPERTY_NO, true, null);
	public static final BooleanPropertyInfo kShowPreTextScriptPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_PRE_TEXT_SCRIPT, Messages.PROPERTY_SHOW_PRETEXT, "", Messages.PROPERTY_YES, Messages.PROPERTY_NO, true, null);
	/**
	 * The general partial-text descriptor goes on script documents, bound to the default settings.
	 * The step, scene and frame variants go only on fragments, bound to the expose, treatment and
	 * script settings.
	 */
	public static final TextPropertyInfo kPartialTextBeginningPropertyInfo = new TextPropertyInfo(PropertyIDs.PARTIAL_TEXT_BEGINNING, Messages.PROPERTY_TEXT_FRAGMENT, Messages.PROPERTY_TEXT_FRAGMENT_TOOL_TIP);
	public static final TextPropertyInfo kPartialTextBeginningStepPropertyInfo = new TextPropertyInfo(PropertyIDs.PARTIAL_TEXT_BEGINNING_STEP, Messages.PROPERTY_TEXT_FRAGMENT, Messages.PROPERTY_TEXT_FRAGMENT_TOOL_TIP);
	public static final TextPropertyInfo kPartialTextBeginningScenePropertyInfo = new TextPropertyInfo(PropertyIDs.PARTIAL_TEXT_BEGINNING_SCENE, Messages.PROPERTY_TEXT_FRAGMENT, Messages.PROPERTY_TEXT_FRAGMENT_TOOL_TIP);
	public static final TextPropertyInfo kPartialTextBeginningFramePropertyInfo = new TextPropertyInfo(PropertyIDs.PARTIAL_TEXT_BEGINNING_FRAME, Messages.PROPERTY_TEXT_FRAGMENT, Messages.PROPERTY_TEXT_FRAGMENT_TOOL_TIP);

	/**
	 * The note text is added to steps and scenes, each time bound to that element's own text
	 * settings: expose for steps, treatment for scenes.
	 */
	public static final TextPropertyInfo kNotePropertyInfo = new TextPropertyInfo(PropertyIDs.NOTE, Messages.PROPERTY_NOTE, Messages.PROPERTY_NOTE_TOOL_TIP);

	/**
	 * The created-by-user flag defaults to false and is added to characters, locations and times
	 * of day.
	 */
	public static final BooleanPropertyInfo kCreatedByUserPropertyInfo = new BooleanPropertyInfo(PropertyIDs.CREATED_BY_USER, Messages.PROPERTY_CREATED_BY_USER, Messages.PROPERTY_CREATED_BY_USER_TOOL_TIP, Messages.PROPERTY_YES, Messages.PROPERTY_NO, false, null);
	public static final StringPropertyInfo kDescriptionPropertyInfo = new StringPropertyInfo(PropertyIDs.DESCRIPTION);

	/**
	 * These eight show/hide switches, two per kind for steps and scenes, all default to true. Only
	 * createScriptDocument adds them, so they live on the document and on no individual element.
	 */
	public static final BooleanPropertyInfo kShowPlotStripesOnStepsPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_PLOT_STRIPES_ON_STEPS, Messages.PROPERTY_SHOW_ON_STEPS, "", Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);
	public static final BooleanPropertyInfo kShowPlotStripesOnScenesPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_PLOT_STRIPES_ON_SCENES, Messages.PROPERTY_SHOW_ON_SCENES, "", Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);
	public static final BooleanPropertyInfo kShowCharactersOnStepsPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_CHARACTERS_ON_STEPS, Messages.PROPERTY_SHOW_ON_STEPS, "", Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);
	public static final BooleanPropertyInfo kShowCharactersOnScenesPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_CHARACTERS_ON_SCENES, Messages.PROPERTY_SHOW_ON_SCENES, "", Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);
	public static final BooleanPropertyInfo kShowSettingsOnStepsPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_SETTINGS_ON_STEPS, Messages.PROPERTY_SHOW_ON_STEPS, "", Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);
	public static final BooleanPropertyInfo kShowSettingsOnScenesPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_SETTINGS_ON_SCENES, Messages.PROPERTY_SHOW_ON_SCENES, "", Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);
	public static final BooleanPropertyInfo kShowTagsOnStepsPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_TAGS_ON_STEPS, Messages.PROPERTY_SHOW_ON_STEPS, "", Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);
	public static final BooleanPropertyInfo kShowTagsOnScenesPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_TAGS_ON_SCENES, Messages.PROPERTY_SHOW_ON_SCENES, "", Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);

	public static final BooleanPropertyInfo kShowColorHighlightsPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_COLOR_HIGHLIGHTS, Messages.PROPERTY_SHOW_COLOR_HIGHLIGHTS, "", Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);

	/**
	 * The three title-page visibility flags default to false, so a new document hides its title
	 * pages in all three text kinds until a value is set.
	 */
	public static final BooleanPropertyInfo kShowTitlePageInExposePropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_TITLE_PAGE_IN_EXPOSE, Messages.PROPERTY_SHOW_TITLE_PAGE_IN_EXPOSE, Messages.PROPERTY_SHOW_TITLE_PAGE_IN_EXPOSE_TOOL_TIP, Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, false, null);
	public static final BooleanPropertyInfo kShowTitlePageInTreatmentPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_TITLE_PAGE_IN_TREATMENT, Messages.PROPERTY_SHOW_TITLE_PAGE_IN_TREATMENT, Messages.PROPERTY_SHOW_TITLE_PAGE_IN_TREATMENT_TOOL_TIP, Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, false, null);
	public static final BooleanPropertyInfo kShowTitlePageInScriptPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_TITLE_PAGE_IN_SCRIPT, Messages.PROPERTY_SHOW_TITLE_PAGE_IN_SCRIPT, Messages.PROPERTY_SHOW_TITLE_PAGE_IN_SCRIPT_TOOL_TIP, Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, false, null);
	/**
	 * This deprecated flag and its two siblings still default to true, and createScriptDocument
	 * still adds all three to each new script document.
	 */
	@Deprecated
	public static final BooleanPropertyInfo kShowNumbersInExposePropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_NUMBERS_IN_EXPOSE, Messages.PROPERTY_SHOW_NUMBERS_IN_EXPOSE, Messages.PROPERTY_SHOW_NUMBERS_IN_EXPOSE_TOOL_TIP, Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);
	@Deprecated
	public static final BooleanPropertyInfo kShowNumbersInTreatmentPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_NUMBERS_IN_TREATMENT, Messages.PROPERTY_SHOW_NUMBERS_IN_TREATMENT, Messages.PROPERTY_SHOW_NUMBERS_IN_TREATMENT_TOOL_TIP, Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);
	@Deprecated
	public static final BooleanPropertyInfo kShowNumbersInScriptPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_NUMBERS_IN_SCRIPT, Messages.PROPERTY_SHOW_NUMBERS_IN_SCRIPT, Messages.PROPERTY_SHOW_NUMBERS_IN_SCRIPT_TOOL_TIP, Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);

	/**
	 * Whether numbering is shown defaults to true and sub-numbering to false.
	 * addTextSettingsPropertys adds both to each of the four text-settings kinds.
	 */
	public static final BooleanPropertyInfo kLayoutNumberingShowPropertyInfo = new BooleanPropertyInfo(PropertyIDs.LAYOUT_SHOW_NUMBERS, Messages.PROPERTY_SHOW_NUMBERING, "", Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);
	public static final BooleanPropertyInfo kLayoutShowSubNumbersPropertyInfo = new BooleanPropertyInfo(PropertyIDs.LAYOUT_SHOW_SUB_NUMBERS, Messages.PROPERTY_SHOW_SUB_NUMBERING, "", Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, false, null);
	/**
	 * Step and scene numbering both start at 1 by default. These are document properties, separate
	 * from the export-dialog start number further down.
	 */
	public static final IntegerPropertyInfo kNumbersStartStepsPropertyInfo = new IntegerPropertyInfo(PropertyIDs.NUMBERS_START_STEPS, Messages.PROPERTY_NUMBERS_START_STEPS, "", 1);
	public static final IntegerPropertyInfo kNumbersStartScenesPropertyInfo = new IntegerPropertyInfo(PropertyIDs.NUMBERS_START_SCENES, Messages.PROPERTY_NUMBERS_START_SCENES, "", 1);
	/**
	 * These are the option values for footnote number scope. The descriptor defaults to the global
	 * scope (0), and its options use the three-argument addOption form with a null icon.
	 */
	public static final int kFootnotesNumberScopeGlobal = 0;
	public static final int kFootnotesNumberScopePage = 1;
	public static final OptionPropertyInfo kLayoutFootnotesNumberScopePropertyInfo = new OptionPropertyInfo(PropertyIDs.LAYOUT_FOOTNOTES_NUMBER_SCOPE, Messages.PROPERTY_FOOTNOTES_NUMBER_SCOPE, "", kFootnotesNumberScopeGlobal, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kLayoutFootnotesNumberScopePropertyInfo.addOption(Messages.PROPERTY_FOOTNOTES_NUMBER_SCOPE_GLOBAL, null, kFootnotesNumberScopeGlobal);
		kLayoutFootnotesNumberScopePropertyInfo.addOption(Messages.PROPERTY_FOOTNOTES_NUMBER_SCOPE_PAGE, null, kFootnotesNumberScopePage);
	}
	/**
	 * The first footnote number defaults to 1. It sits on text settings next to the scope option
	 * above.
	 */
	public static final IntegerPropertyInfo kLayoutFootnotesFirstNumberPropertyInfo = new IntegerPropertyInfo(PropertyIDs.LAYOUT_FOOTNOTES_FIRST_NUMBER, Messages.PROPERTY_FOOTNOTES_FIRST_NUMBER, "", 1);
	/**
	 * The locked-number lists are ID-only string descriptors and are added only to script
	 * documents.
	 */
	public static final StringPropertyInfo kLockedNumberStepsPropertyInfo = new StringPropertyInfo(PropertyIDs.LOCKED_NUMBERS_STEPS);
	public static final StringPropertyInfo kLockedNumberScenesPropertyInfo = new StringPropertyInfo(PropertyIDs.LOCKED_NUMBERS_SCENES);
	/**
	 * Dialogue page breaks default to true and use the literal "true"/"false" labels. This flag
	 * sits on the document.
	 */
	public static final BooleanPropertyInfo kDialogPageBreaksPropertyInfo = new BooleanPropertyInfo(PropertyIDs.DIALOG_PAGE_BREAKS, Messages.PROPERTY_DIALOG_PAGE_BREAKS, Messages.PROPERTY_DIALOG_PAGE_BREAKS_TOOL_TIP, "true", "false", true, null);

	/**
	 * The numbering font flags reuse the text editor's formatting labels and pass an icon name as
	 * their last argument. All four default to false, and the colour pair below them defaults to
	 * black text on a white background.
	 */
	public static final BooleanPropertyInfo kNumberingFontBoldPropertyInfo = new BooleanPropertyInfo(PropertyIDs.NUMBERING_FONT_BOLD, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_BOLD, "", "true", "false", false, "format text bold");
	public static final BooleanPropertyInfo kNumberingFontItalicPropertyInfo = new BooleanPropertyInfo(PropertyIDs.NUMBERING_FONT_ITALIC, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_ITALIC, "", "true", "false", false, "format text italic");
	public static final BooleanPropertyInfo kNumberingFontUnderlinePropertyInfo = new BooleanPropertyInfo(PropertyIDs.NUMBERING_FONT_UNDERLINE, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_UNDERLINE, "", "true", "false", false, "format text underline");
	public static final BooleanPropertyInfo kNumberingFontStrikeoutPropertyInfo = new BooleanPropertyInfo(PropertyIDs.NUMBERING_FONT_STRIKEOUT, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_STRIKE_OUT, "", "true", "false", false, "format text strikethrough");
	public static final ColorPropertyInfo kNumberingFontFgColorPropertyInfo = new ColorPropertyInfo(PropertyIDs.NUMBERING_FONT_FG_COLOR, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_COLOR_FOREGROUND, "", Color.BLACK);
	public static final ColorPropertyInfo kNumberingFontBgColorPropertyInfo = new ColorPropertyInfo(PropertyIDs.NUMBERING_FONT_BG_COLOR, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_COLOR_BACKGROUND, "", Color.WHITE);

	/**
	 * The default -1 matches none of the four language options, whose values run from 0 to 3. Both
	 * script documents and text documents receive this descriptor.
	 */
	public static final OptionPropertyInfo kDocumentLanguagePropertyInfo = new OptionPropertyInfo(PropertyIDs.DOCUMENT_LANGUAGE, Messages.PROPERTY_DOCUMENT_LANGUAGE_NAME, Messages.PROPERTY_DOCUMENT_LANGUAGE_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kDocumentLanguagePropertyInfo.addOption(Messages.PROPERTY_LANGUAGE_EN_US, 0);
		kDocumentLanguagePropertyInfo.addOption(Messages.PROPERTY_LANGUAGE_DE_DE, 1);
		kDocumentLanguagePropertyInfo.addOption(Messages.PROPERTY_LANGUAGE_FR_FR, 2);
		kDocumentLanguagePropertyInfo.addOption(Messages.PROPERTY_LANGUAGE_ES_ES, 3);
	}
	public static final StringPropertyInfo kIgnoredWordsInfo = new StringPropertyInfo(PropertyIDs.IGNORED_WORDS, Messages.PROPERTY_IGNORED_WORDS);
	/**
	 * These four deprecated page-break flags are still added to each script document. The current
	 * spacing-mode options below reuse their labels for the kElementSpacingPageBreak choice.
	 */
	@Deprecated
	public static final BooleanPropertyInfo kNewPageBeforeStepsPropertyInfo = new BooleanPropertyInfo(PropertyIDs.LAYOUT_NEW_PAGE_BEFORE_STEPS, Messages.PROPERTY_NEW_PAGE_BEFORE_STEPS, false);
	@Deprecated
	public static final BooleanPropertyInfo kNewPageBeforeScenesPropertyInfo = new BooleanPropertyInfo(PropertyIDs.LAYOUT_NEW_PAGE_BEFORE_SCENES, Messages.PROPERTY_NEW_PAGE_BEFORE_SCENES, false);
	@Deprecated
	public static final BooleanPropertyInfo kNewPageBeforeFramesPropertyInfo = new BooleanPropertyInfo(PropertyIDs.LAYOUT_NEW_PAGE_BEFORE_FRAMES, Messages.PROPERTY_NEW_PAGE_BEFORE_FRAMES, false);
	@Deprecated
	public static final BooleanPropertyInfo kNewPageBeforeSubFramesPropertyInfo = new BooleanPropertyInfo(PropertyIDs.LAYOUT_NEW_PAGE_BEFORE_SUB_FRAMES, Messages.PROPERTY_NEW_PAGE_BEFORE_SUB_FRAMES, false);
	/**
	 * The four deprecated font descriptors take their defaults from the constants at the top of
	 * the class and are still added to each script document. Text settings templates use
	 * kLayoutFontName and kLayoutFontSize instead.
	 */
	@Deprecated
	public static final StringPropertyInfo kLayoutFontNormalPropertyInfo = new StringPropertyInfo(PropertyIDs.LAYOUT_FONT_NORMAL, Messages.PROPERTY_FONT_NORMAL, "", kDefaultNormalFontName);
	@Deprecated
	public static final StringPropertyInfo kLayoutFontScriptPropertyInfo = new StringPropertyInfo(PropertyIDs.LAYOUT_FONT_SCRIPT, Messages.PROPERTY_FONT_SCRIPT, "", kDefaultMonospaceFontName);
	@Deprecated
	public static final IntegerPropertyInfo kLayoutFontSizeNormalPropertyInfo = new IntegerPropertyInfo(PropertyIDs.LAYOUT_FONT_SIZE_NORMAL, Messages.PROPERTY_FONT_SIZE, "", kDefaultFontSize);
	@Deprecated
	public static final IntegerPropertyInfo kLayoutFontSizeScriptPropertyInfo = new IntegerPropertyInfo(PropertyIDs.LAYOUT_FONT_SIZE_SCRIPT, Messages.PROPERTY_FONT_SIZE, "", kDefaultFontSize);

	/**
	 * The current font name and the float font size are added only to text settings templates, not
	 * to documents.
	 */
	public static final StringPropertyInfo kLayoutFontNamePropertyInfo = new StringPropertyInfo(PropertyIDs.LAYOUT_FONT_NAME, Messages.PROPERTY_FONT, "", kDefaultNormalFontName);
	public static final FloatPropertyInfo kLayoutFontSizePropertyInfo = new FloatPropertyInfo(PropertyIDs.LAYOUT_FONT_SIZE, Messages.PROPERTY_FONT_SIZE, "", 12.0F);

	/**
	 * Both numbering offsets accept absolute lengths and percentages (kLengthAndPercentUnits) and
	 * take the bounds -100cm and 100cm. The left default is negative, -0.75in, and the right
	 * default is positive, 0.4in.
	 */
	public static final LengthPropertyInfo kLayoutNumberingPosLeftPropertyInfo = new LengthPropertyInfo(PropertyIDs.LAYOUT_NUMBERING_POS_LEFT, Messages.PROPERTY_LEFT, "", new Length("-0.75in"), new Length("-100cm"), new Length("100cm"), LengthPropertyInfo.kLengthAndPercentUnits);
	public static final LengthPropertyInfo kLayoutNumberingPosRightPropertyInfo = new LengthPropertyInfo(PropertyIDs.LAYOUT_NUMBERING_POS_RIGHT, Messages.PROPERTY_RIGHT, "", new Length("0.4in"), new Length("-100cm"), new Length("100cm"), LengthPropertyInfo.kLengthAndPercentUnits);

	/**
	 * These are the numbering placement values: left page margin (0), both page margins (1), and
	 * aligned with the text (2). The descriptor defaults to the left margin.
	 */
	public static final int kNumberingPlacementMarginLeft = 0;
	public static final int kNumberingPlacementMarginLeftRight = 1;
	public static final int kNumberingPlacementTextLeft = 2;
	public static final OptionPropertyInfo kLayoutNumberingPlacementPropertyInfo = new OptionPropertyInfo(PropertyIDs.LAYOUT_NUMBERING_PLACEMENT, Messages.PROPERTY_NUMBERING_PLACEMENT, "", kNumberingPlacementMarginLeft, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kLayoutNumberingPlacementPropertyInfo.addOption(Messages.PROPERTY_LEFT_IN_PAGE_MARGIN, kNumberingPlacementMarginLeft);
		kLayoutNumberingPlacementPropertyInfo.addOption(Messages.PROPERTY_LEFT_AND_RIGHT_IN_PAGE_MARGINS, kNumberingPlacementMarginLeftRight);
		kLayoutNumberingPlacementPropertyInfo.addOption(Messages.PROPERTY_ALIGNED_WITH_TEXT, kNumberingPlacementTextLeft);
	}
	/**
	 * kSceneHeadingLayoutUnset (-1) is the default but has no option of its own, so an untouched
	 * value matches neither the international (0) nor the German (1) entry. The same descriptor
	 * goes both onto script documents and onto each text-settings element.
	 */
	public static final int kSceneHeadingLayoutUnset = -1;
	public static final int kSceneHeadingLayoutInternational = 0;
	public static final int kSceneHeadingLayoutGerman = 1;
	public static final OptionPropertyInfo kLayoutSceneHeadingLayoutPropertyInfo = new OptionPropertyInfo(PropertyIDs.LAYOUT_SCENE_HEADING_LAYOUT, Messages.PROPERTY_SCENE_HEADING_ORDER, Messages.PROPERTY_SCENE_HEADING_ORDER_TOOL_TIP, kSceneHeadingLayoutUnset, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kLayoutSceneHeadingLayoutPropertyInfo.addOption(Messages.PROPERTY_SCENE_HEADING_ORDER_LEFT, null, kSceneHeadingLayoutInternational);
		kLayoutSceneHeadingLayoutPropertyInfo.addOption(Messages.PROPERTY_SCENE_HEADING_ORDER_SPLIT, null, kSceneHeadingLayoutGerman);
	}

	/**
	 * The three spacing lengths have empty labels and show only a tooltip. Each defaults to
	 * Length.HUNDRED_PERCENT with the bounds Length.ZERO and 100cm, and each is used only when the
	 * matching spacing mode holds the value kElementSpacingUser.
	 */
	public static final LengthPropertyInfo kLayoutStepSpacingPropertyInfo = new LengthPropertyInfo(PropertyIDs.LAYOUT_STEP_SPACING, "", Messages.PROPERTY_ELEMENT_SPACING_TOOL_TIP, Length.HUNDRED_PERCENT, Length.ZERO, new Length("100cm"), LengthPropertyInfo.kLengthAndPercentUnits);
	public static final LengthPropertyInfo kLayoutSceneSpacingPropertyInfo = new LengthPropertyInfo(PropertyIDs.LAYOUT_SCENE_SPACING, "", Messages.PROPERTY_ELEMENT_SPACING_TOOL_TIP, Length.HUNDRED_PERCENT, Length.ZERO, new Length("100cm"), LengthPropertyInfo.kLengthAndPercentUnits);
	public static final LengthPropertyInfo kLayoutFrameSpacingPropertyInfo = new LengthPropertyInfo(PropertyIDs.LAYOUT_FRAME_SPACING, "", Messages.PROPERTY_ELEMENT_SPACING_TOOL_TIP, Length.HUNDRED_PERCENT, Length.ZERO, new Length("100cm"), LengthPropertyInfo.kLengthAndPercentUnits);

	/**
	 * The three spacing-mode descriptors share these values and all default to kElementSpacingUser
	 * (1). Their page-break options reuse the labels of the deprecated new-page flags.
	 */
	public static final int kElementSpacingNone = 0;
	public static final int kElementSpacingUser = 1;
	public static final int kElementSpacingPageBreak = 2;
	public static final OptionPropertyInfo kLayoutStepSpacingModePropertyInfo = new OptionPropertyInfo(PropertyIDs.LAYOUT_STEP_SPACING_MODE, Messages.PROPERTY_STEP_SPACING_MODE, Messages.PROPERTY_STEP_SPACING_MODE_TOOL_TIP, kElementSpacingUser, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kLayoutStepSpacingModePropertyInfo.addOption(Messages.PROPERTY_NO_SPACING, null, kElementSpacingNone);
		kLayoutStepSpacingModePropertyInfo.addOption(Messages.PROPERTY_USER_SPACING, null, kElementSpacingUser);
		kLayoutStepSpacingModePropertyInfo.addOption(Messages.PROPERTY_NEW_PAGE_BEFORE_STEPS, null, kElementSpacingPageBreak);
	}
	public static final OptionPropertyInfo kLayoutSceneSpacingModePropertyInfo = new OptionPropertyInfo(PropertyIDs.LAYOUT_SCENE_SPACING_MODE, Messages.PROPERTY_SCENE_SPACING_MODE, Messages.PROPERTY_SCENE_SPACING_MODE_TOOL_TIP, kElementSpacingUser, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kLayoutSceneSpacingModePropertyInfo.addOption(Messages.PROPERTY_NO_SPACING, null, kElementSpacingNone);
		kLayoutSceneSpacingModePropertyInfo.addOption(Messages.PROPERTY_USER_SPACING, null, kElementSpacingUser);
		kLayoutSceneSpacingModePropertyInfo.addOption(Messages.PROPERTY_NEW_PAGE_BEFORE_SCENES, null, kElementSpacingPageBreak);
	}
	public static final OptionPropertyInfo kLayoutFrameSpacingModePropertyInfo = new OptionPropertyInfo(PropertyIDs.LAYOUT_FRAME_SPACING_MODE, Messages.PROPERTY_FRAME_SPACING_MODE, Messages.PROPERTY_FRAME_SPACING_MODE_TOOL_TIP, kElementSpacingUser, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kLayoutFrameSpacingModePropertyInfo.addOption(Messages.PROPERTY_NO_SPACING, null, kElementSpacingNone);
		kLayoutFrameSpacingModePropertyInfo.addOption(Messages.PROPERTY_USER_SPACING, null, kElementSpacingUser);
		kLayoutFrameSpacingModePropertyInfo.addOption(Messages.PROPERTY_NEW_PAGE_BEFORE_SUB_FRAMES, null, kElementSpacingPageBreak);
	}

	/**
	 * These are the start-page values for headers and footers. Both descriptors default to the
	 * first text page (1), and both are added only to text settings templates.
	 */
	public static final int kHeaderFooterTitlePage = 0;
	public static final int kHeaderFooterFirstTextPage = 1;
	public static final int kHeaderFooterSecondTextPage = 2;
	public static final OptionPropertyInfo kPageHeaderStartPropertyInfo = new OptionPropertyInfo(PropertyIDs.PAGE_HEADER_START_PAGE, Messages.PROPERTY_HEADER_START_PAGE, "", kHeaderFooterFirstTextPage, OptionPropertyInfo.kDisplayAsMenuPopup);
	public static final OptionPropertyInfo kPageFooterStartPropertyInfo = new OptionPropertyInfo(PropertyIDs.PAGE_FOOTER_START_PAGE, Messages.PROPERTY_FOOTER_START_PAGE, "", kHeaderFooterFirstTextPage, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kPageHeaderStartPropertyInfo.addOption(Messages.PROPERTY_HEADER_FOOTER_START_TITLE_PAGE, null, kHeaderFooterTitlePage);
		kPageHeaderStartPropertyInfo.addOption(Messages.PROPERTY_HEADER_FOOTER_START_FIRST_PAGE, null, kHeaderFooterFirstTextPage);
		kPageHeaderStartPropertyInfo.addOption(Messages.PROPERTY_HEADER_FOOTER_START_SECOND_PAGE, null, kHeaderFooterSecondTextPage);
		kPageFooterStartPropertyInfo.addOption(Messages.PROPERTY_HEADER_FOOTER_START_TITLE_PAGE, null, kHeaderFooterTitlePage);
		kPageFooterStartPropertyInfo.addOption(Messages.PROPERTY_HEADER_FOOTER_START_FIRST_PAGE, null, kHeaderFooterFirstTextPage);
		kPageFooterStartPropertyInfo.addOption(Messages.PROPERTY_HEADER_FOOTER_START_SECOND_PAGE, null, kHeaderFooterSecondTextPage);
	}
	/**
	 * This deprecated template option defaults to 0 and is still added to script documents. Text
	 * settings carry kLayoutTemplateIndexPropertyInfo instead, which defaults to -1.
	 */
	@Deprecated
	public static final OptionPropertyInfo kLayoutTemplateNormalPropertyInfo = new OptionPropertyInfo(PropertyIDs.LAYOUT_TEMPLATE_NORMAL, Messages.PROPERTY_LAYOUT_TEMPLATE, "", 0, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kLayoutTemplateNormalPropertyInfo.addOption(Messages.PROPERTY_LAYOUT_TEMPLATE_DEFAULT, 0);
		kLayoutTemplateNormalPropertyInfo.addOption(Messages.PROPERTY_LAYOUT_TEMPLATE_NORMSEITE, 1);
		kLayoutTemplateNormalPropertyInfo.addOption(Messages.PROPERTY_LAYOUT_TEMPLATE_USER, 2);
	}
	public static final IntegerPropertyInfo kLayoutTemplateIndexPropertyInfo = new IntegerPropertyInfo(PropertyIDs.LAYOUT_TEMPLATE_INDEX, Messages.PROPERTY_LAYOUT_TEMPLATE, "", -1);
	/**
	 * The tab-stop flag has a literal label, defaults to false, and is the last property added to
	 * each text-settings element.
	 */
	public static final BooleanPropertyInfo kLayoutUseNewTabStopsPropertyInfo = new BooleanPropertyInfo(PropertyIDs.LAYOUT_USE_NEW_TAB_STOPS, "use new tab stops", "", Messages.PROPERTY_YES, Messages.PROPERTY_NO, false, null);
	@Deprecated
	public static final BooleanPropertyInfo kLayoutExposeStepSpacingPropertyInfo = new BooleanPropertyInfo(PropertyIDs.LAYOUT_EXPOSE_STEP_SPACING, Messages.PROPERTY_SPACE_BETWEEN_STEPS, "", Messages.PROPERTY_YES, Messages.PROPERTY_NO, true, null);
	@Deprecated
	public static final BooleanPropertyInfo kLayoutTreatmentStepSpacingPropertyInfo = new BooleanPropertyInfo(PropertyIDs.LAYOUT_TREATMENT_STEP_SPACING, Messages.PROPERTY_SPACE_BETWEEN_STEPS, "", Messages.PROPERTY_YES, Messages.PROPERTY_NO, true, null);
	@Deprecated
	public static final BooleanPropertyInfo kLayoutTreatmentSceneSpacingPropertyInfo = new BooleanPropertyInfo(PropertyIDs.LAYOUT_TREATMENT_SCENE_SPACING, Messages.PROPERTY_SPACE_BETWEEN_SCENES, "", Messages.PROPERTY_YES, Messages.PROPERTY_NO, true, null);
	/**
	 * Show scene headings defaults to false. Documents add this descriptor directly, but
	 * addTextSettingsPropertys wraps it in a BooleanNoDefaultProperty.
	 */
	public static final BooleanPropertyInfo kLayoutShowSceneHeadingsPropertyInfo = new BooleanPropertyInfo(PropertyIDs.LAYOUT_SHOW_SCENE_HEADINGS, Messages.PROPERTY_SHOW_SCENE_HEADINGS, "", Messages.PROPERTY_YES, Messages.PROPERTY_NO, false, null);

	/**
	 * kInside and kOutside mirror each other: each uses its own word as the true label and the
	 * other's word as the false label, and each has its own icon. Both default to false, and a
	 * frame receives both together with the eight-way kInsideOutside option.
	 */
	public static final BooleanPropertyInfo kInsidePropertyInfo = new BooleanPropertyInfo(PropertyIDs.INSIDE, Messages.PROPERTY_INSIDE, Messages.PROPERTY_INSIDE_TOOL_TIP, Messages.PROPERTY_INSIDE, Messages.PROPERTY_OUTSIDE, false, "location inside");
	public static final BooleanPropertyInfo kOutsidePropertyInfo = new BooleanPropertyInfo(PropertyIDs.OUTSIDE, Messages.PROPERTY_OUTSIDE, Messages.PROPERTY_OUTSIDE_TOOL_TIP, Messages.PROPERTY_OUTSIDE, Messages.PROPERTY_INSIDE, false, "location outside");
	public static final OptionPropertyInfo kInsideOutsidePropertyInfo = new OptionPropertyInfo(PropertyIDs.INSIDE_OUTSIDE, Messages.PROPERTY_INSIDE_OUTSIDE, Messages.PROPERTY_INSIDE_OUTSIDE_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		// Values 0 to 3 use the plain labels and values 4 to 7 use the alternative ones, each
		// group in the order inside, outside, inside-outside, outside-inside. Each icon follows
		// the word that leads its label.
		kInsideOutsidePropertyInfo.addOption(Messages.PROPERTY_INSIDE, "location inside", 0);
		kInsideOutsidePropertyInfo.addOption(Messages.PROPERTY_OUTSIDE, "location outside", 1);
		kInsideOutsidePropertyInfo.addOption(Messages.PROPERTY_INSIDE_OUTSIDE, "location inside", 2);
		kInsideOutsidePropertyInfo.addOption(Messages.PROPERTY_OUTSIDE_INSIDE, "location outside", 3);
		kInsideOutsidePropertyInfo.addOption(Messages.PROPERTY_INSIDE_ALT, "location inside", 4);
		kInsideOutsidePropertyInfo.addOption(Messages.PROPERTY_OUTSIDE_ALT, "location outside", 5);
		kInsideOutsidePropertyInfo.addOption(Messages.PROPERTY_INSIDE_OUTSIDE_ALT, "location inside", 6);
		kInsideOutsidePropertyInfo.addOption(Messages.PROPERTY_OUTSIDE_INSIDE_ALT, "location outside", 7);
	}
	/**
	 * The default -1 matches no option. Dusk (2) and dawn (3) share one icon, so in the menu they
	 * differ only by their labels.
	 */
	public static final OptionPropertyInfo kTimeOfDayPropertyInfo = new OptionPropertyInfo(PropertyIDs.TIME_OF_DAY, Messages.PROPERTY_TIME_OF_DAY, Messages.PROPERTY_TIME_OF_DAY_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kTimeOfDayPropertyInfo.addOption(Messages.PROPERTY_DAY, "daytime day", 0);
		kTimeOfDayPropertyInfo.addOption(Messages.PROPERTY_NIGHT, "daytime night", 1);
		kTimeOfDayPropertyInfo.addOption(Messages.PROPERTY_DUSK, "daytime twilight", 2);
		kTimeOfDayPropertyInfo.addOption(Messages.PROPERTY_DAWN, "daytime twilight", 3);
	}
	/**
	 * The duration defaults to 5 and is added only to frames.
	 */
	public static final DurationPropertyInfo kStopDurationPropertyInfo = new DurationPropertyInfo(PropertyIDs.STOP_DURATION, Messages.PROPERTY_DURATION, Messages.PROPERTY_DURATION_TOOL_TIP, 5);
	/**
	 * The scene-heading descriptor has empty labels. createFrame binds it to the script settings
	 * together with their primary heading paragraph style and character style.
	 */
	public static final TextPropertyInfo kSceneHeadingPropertyInfo = new TextPropertyInfo(PropertyIDs.SCENE_HEADING, "", "");

	/**
	 * The mood, development, life-cycle, edit-state, dramatic-function and thumb-rating options
	 * all follow one pattern: icon buttons, a default of -1 that none of their options use, and
	 * setAllowsUnsettingOption(true). All of them are also listed in kTagProperties.
	 */
	public static final OptionPropertyInfo kMoodPropertyInfo = new OptionPropertyInfo(PropertyIDs.MOOD, Messages.PROPERTY_MOOD, Messages.PROPERTY_MOOD_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsIconButtons);
	static {
		kMoodPropertyInfo.addOption(Messages.PROPERTY_FUNNY, "mask happy", 0);
		kMoodPropertyInfo.addOption(Messages.PROPERTY_DRAMATIC, "mask sad", 1);
		kMoodPropertyInfo.setAllowsUnsettingOption(true);
	}
	public static final OptionPropertyInfo kDevelopmentPropertyInfo = new OptionPropertyInfo(PropertyIDs.DEVELOPMENT, Messages.PROPERTY_DEVELOPMENT, Messages.PROPERTY_DEVELOPMENT_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsIconButtons);
	static {
		kDevelopmentPropertyInfo.addOption(Messages.PROPERTY_POSITIVE_DEVELOPMENT, "development positive", 0);
		kDevelopmentPropertyInfo.addOption(Messages.PROPERTY_NEGATIVE_DEVELOPMENT, "development negative", 1);
		kDevelopmentPropertyInfo.setAllowsUnsettingOption(true);
	}

	/**
	 * The life-cycle values run from 0 (new) to 3 (move down), and each option has its own icon.
	 */
	public static final OptionPropertyInfo kLiveCyclePropertyInfo = new OptionPropertyInfo(PropertyIDs.LIVE_CYCLE, Messages.PROPERTY_ELEMENT_STATE, Messages.PROPERTY_ELEMENT_STATE_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsIconButtons);
	static {
		kLiveCyclePropertyInfo.addOption(Messages.PROPERTY_NEW, "new", 0);
		kLiveCyclePropertyInfo.addOption(Messages.PROPERTY_RED_PEN, "edit red pen", 1);
		kLiveCyclePropertyInfo.addOption(Messages.PROPERTY_MOVE_UP, "list move up", 2);
		kLiveCyclePropertyInfo.addOption(Messages.PROPERTY_MOVE_DOWN, "list move down", 3);
		kLiveCyclePropertyInfo.setAllowsUnsettingOption(true);
	}

	public static final OptionPropertyInfo kEditStatePropertyInfo = new OptionPropertyInfo(PropertyIDs.EDIT_STATE, Messages.PROPERTY_EDIT_STATE, Messages.PROPERTY_EDIT_STATE_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsIconButtons);
	static {
		kEditStatePropertyInfo.addOption(Messages.PROPERTY_UNFINISHED, "unfinished", 0);
		kEditStatePropertyInfo.addOption(Messages.PROPERTY_FINISHED, "dialog confirm", 1);
		kEditStatePropertyInfo.addOption(Messages.PROPERTY_QUESTIONABLE, "questionable", 2);
		kEditStatePropertyInfo.addOption(Messages.PROPERTY_ATTENTION, "attention", 3);
		kEditStatePropertyInfo.setAllowsUnsettingOption(true);
	}

	/**
	 * Although it is deprecated, this option is still listed in kTagProperties, so every step,
	 * scene and frame receives it through adddTagProperties.
	 */
	@Deprecated
	public static final OptionPropertyInfo kDramaticFunctionPropertyInfo = new OptionPropertyInfo(PropertyIDs.DRAMATIC_FUNCTION, Messages.PROPERTY_DRAMATIC_FUNCTION, Messages.PROPERTY_DRAMATIC_FUNCTION_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsIconButtons);
	static {
		kDramaticFunctionPropertyInfo.addOption(Messages.PROPERTY_EMOTION, "document favorite", 0);
		kDramaticFunctionPropertyInfo.addOption(Messages.PROPERTY_CONFLICT, "antagonism", 1);
		kDramaticFunctionPropertyInfo.addOption(Messages.PROPERTY_FIGHT, "conflict", 2);
		kDramaticFunctionPropertyInfo.addOption(Messages.PROPERTY_BONFIRE, "bonfire", 3);
		kDramaticFunctionPropertyInfo.addOption(Messages.PROPERTY_TIME_PRESSURE, "view history", 4);
		kDramaticFunctionPropertyInfo.addOption(Messages.PROPERTY_SEED, "seed", 5);
		kDramaticFunctionPropertyInfo.addOption(Messages.PROPERTY_HARVEST, "harvest", 6);
		kDramaticFunctionPropertyInfo.setAllowsUnsettingOption(true);
	}

	/**
	 * The thumb rating runs from 0 (very good) to 4 (needs rework), with one numbered icon per
	 * step.
	 */
	public static final OptionPropertyInfo kThumbRatingPropertyInfo = new OptionPropertyInfo(PropertyIDs.THUMB_RATING, Messages.PROPERTY_THUMB_RATING, "", -1, OptionPropertyInfo.kDisplayAsIconButtons);
	static {
		kThumbRatingPropertyInfo.addOption(Messages.PROPERTY_RATING_VERY_GOOD, "thumb 1", 0);
		kThumbRatingPropertyInfo.addOption(Messages.PROPERTY_RATING_GOOD, "thumb 2", 1);
		kThumbRatingPropertyInfo.addOption(Messages.PROPERTY_RATING_OK, "thumb 3", 2);
		kThumbRatingPropertyInfo.addOption(Messages.PROPERTY_RATING_NEEDS_IMPROVEMENT, "thumb 4", 3);
		kThumbRatingPropertyInfo.addOption(Messages.PROPERTY_RATING_NEEDS_REWORK, "thumb 5", 4);
		kThumbRatingPropertyInfo.setAllowsUnsettingOption(true);
	}
	/**
	 * The emoticon and icon-tag fields are plain string descriptors. Together with the six option
	 * tags above they make up kTagProperties.
	 */
	public static final StringPropertyInfo kEmoticonPropertyInfo = new StringPropertyInfo(PropertyIDs.EMOTICON, Messages.PROPERTY_EMOTION);
	public static final StringPropertyInfo kIconTagsPropertyInfo = new StringPropertyInfo(PropertyIDs.ICON_TAGS, Messages.PROPERTY_ICON_TAGS);
	/**
	 * This flag defaults to false and is added by addSceneProperties, so both scenes and frames
	 * carry it.
	 */
	public static final BooleanPropertyInfo kWasFirstElementPropertyInfo = new BooleanPropertyInfo(PropertyIDs.WAS_FIRST_ELEMENT, Messages.PROPERTY_WAS_FIRST_ELEMENT, Messages.PROPERTY_WAS_FIRST_ELEMENT_TOOL_TIP, Messages.PROPERTY_WAS_FIRST_ELEMENT_YES, Messages.PROPERTY_WAS_FIRST_ELEMENT_NO, false, null);

	public static final StringPropertyInfo kPlotPointOutlinePropertyInfo = new StringPropertyInfo(
			PropertyIDs.PLOT_POINT_OUTLINE, Messages.PROPERTY_PLOT_POINT_OUTLINE,
			Messages.PROPERTY_PLOT_POINT_OUTLINE_TOOL_TIP, "", false);

	/**
	 * Order sync defaults to true and goes only on plots. kTurningPointsVisible defaults to false
	 * and comes with the shared plot set. The in-story flag is plot-only, and the "previously"
	 * flag, with its literal label, is document-only.
	 */
	public static final BooleanPropertyInfo kSynchronizeElementOrderPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SYNCHRONIZE_ELEMENT_ORDER, Messages.PROPERTY_SYNCHRONIZE_ORDER, Messages.PROPERTY_SYNCHRONIZE_ORDER_TOOL_TIP, Messages.PROPERTY_SYNCHRONIZE_ORDER_ON, Messages.PROPERTY_SYNCHRONIZE_ORDER_OFF, true, null);
	public static final BooleanPropertyInfo kTurningPointsVisiblePropertyInfo = new BooleanPropertyInfo(PropertyIDs.TURNING_POINTS_VISIBLE, Messages.PROPERTY_SHOW_PLOT_POINTS, Messages.PROPERTY_SHOW_PLOT_POINTS_TOOL_TIP, Messages.PROPERTY_SHOW_PLOT_POINTS_ON, Messages.PROPERTY_SHOW_PLOT_POINTS_OFF, false, null);
	public static final BooleanPropertyInfo kTurningPointsVisibleInStoryPropertyInfo = new BooleanPropertyInfo(PropertyIDs.TURNING_POINTS_VISIBLE_IN_STORY, Messages.PROPERTY_SHOW_PLOT_POINTS_IN_STORY, Messages.PROPERTY_SHOW_PLOT_POINTS_IN_STORY_TOOL_TIP, Messages.PROPERTY_SHOW_PLOT_POINTS_IN_STORY_ON, Messages.PROPERTY_SHOW_PLOT_POINTS_IN_STORY_OFF, false, null);
	public static final BooleanPropertyInfo kTurningPointsVisiblePreviouslyPropertyInfo = new BooleanPropertyInfo(PropertyIDs.TURNING_POINTS_VISIBLE_PREVIOUSLY, "Turning points visible previously", "", Messages.PROPERTY_YES, Messages.PROPERTY_NO, false, null);
	/**
	 * Automatic plot detection defaults to true. Its mode uses radio buttons with values 0 to 2
	 * and a default of -1, which matches none of them. Both are added only in createPlot.
	 */
	public static final BooleanPropertyInfo kAutomaticPlotDetectionPropertyInfo = new BooleanPropertyInfo(PropertyIDs.AUTOMATIC_PLOT_DETECTION, Messages.PROPERTY_AUTO_DETECT_PLOT, Messages.PROPERTY_AUTO_DETECT_PLOT_DESCRIPTION, Messages.PROPERTY_PLOT_ARCHIVE_ON, Messages.PROPERTY_PLOT_ARCHIVE_OFF, true, null);
	public static final OptionPropertyInfo kAutomaticPlotDetectionModePropertyInfo = new OptionPropertyInfo(PropertyIDs.AUTOMATIC_PLOT_DETECTION_MODE, Messages.PROPERTY_AUTO_DETECT_PLOT_MODE, Messages.PROPERTY_AUTO_DETECT_PLOT_MODE_DESCRIPTION, -1, OptionPropertyInfo.kDisplayAsRadioButtons);
	static {
		kAutomaticPlotDetectionModePropertyInfo.addOption(Messages.PROPERTY_MUST_DETECT_MAIN_CHARACTER, 0);
		kAutomaticPlotDetectionModePropertyInfo.addOption(Messages.PROPERTY_MUST_DETECT_MAIN_CHARACTER_PLUS_ONE, 1);
		kAutomaticPlotDetectionModePropertyInfo.addOption(Messages.PROPERTY_MUST_DETECT_MAIN_CHARACTER_PLUS_ALL, 2);
	}

	/** This determines whether the Storyline stripe on an Plot tree element is shown. */
	public static final BooleanPropertyInfo kShowStorylineStripePropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_STORYLINE_STRIPE, Messages.PROPERTY_SHOW_STORYLINE_STRIPE, Messages.PROPERTY_SHOW_STORYLINE_STRIPE_TOOL_TIP, Messages.PROPERTY_SHOW, Messages.PROPERTY_HIDE, true, null);

	/**
	 * The archive flag defaults to false and comes with the shared plot set, so documents carry it
	 * as well as plots.
	 */
	public static final BooleanPropertyInfo kArchivePropertyInfo = new BooleanPropertyInfo(PropertyIDs.ARCHIVE, Messages.PROPERTY_PLOT_ARCHIVE, Messages.PROPERTY_PLOT_ARCHIVE_TOOL_TIP, Messages.PROPERTY_PLOT_ARCHIVE_ON, Messages.PROPERTY_PLOT_ARCHIVE_OFF, false, null);

	/**
	 * The act, turning-point and sequence outline strings all default to empty, and only stations
	 * receive them.
	 */
	public static final StringPropertyInfo kTwoActsOutlinePropertyInfo = new StringPropertyInfo(PropertyIDs.TWO_ACTS_OUTLINE, Messages.PROPERTY_ACT_OUTLINE, Messages.PROPERTY_ACT_OUTLINE_TOOL_TIP, "", false);
	public static final StringPropertyInfo kThreeActsOutlinePropertyInfo = new StringPropertyInfo(PropertyIDs.THREE_ACTS_OUTLINE, Messages.PROPERTY_ACT_OUTLINE, Messages.PROPERTY_ACT_OUTLINE_TOOL_TIP, "", false);
	public static final StringPropertyInfo kFiveActsOutlinePropertyInfo = new StringPropertyInfo(PropertyIDs.FIVE_ACTS_OUTLINE, Messages.PROPERTY_ACT_OUTLINE, Messages.PROPERTY_ACT_OUTLINE_TOOL_TIP, "", false);
	public static final StringPropertyInfo kTurningPointOutlinePropertyInfo = new StringPropertyInfo(PropertyIDs.TURNING_POINT_OUTLINE, Messages.PROPERTY_PLOT_POINT_OUTLINE, Messages.PROPERTY_PLOT_POINT_OUTLINE_TOOL_TIP, "", false);
	public static final StringPropertyInfo kEightSequencesOutlinePropertyInfo = new StringPropertyInfo(PropertyIDs.EIGHT_SEQUENCES_OUTLINE, Messages.PROPERTY_SEQUENCE_OUTLINE, Messages.PROPERTY_SEQUENCE_OUTLINE_TOOL_TIP, "", false);
	/**
	 * The stage index has a literal label, defaults to -1 and is added only to stations.
	 */
	public static final IntegerPropertyInfo kStageIndexPropertyInfo = new IntegerPropertyInfo(PropertyIDs.STAGE_INDEX, "stage-index", "", -1);
	/**
	 * The options of this deprecated structure model take their values from ScriptDocument
	 * constants, and the steps entry passes an extra false. addPlotProperties still adds the
	 * descriptor to plots and documents.
	 */
	@Deprecated
	public static final OptionPropertyInfo kStructureModelPropertyInfo = new OptionPropertyInfo(PropertyIDs.STRUCTURE_MODEL, Messages.PROPERTY_STRUCTURE_MODEL, Messages.PROPERTY_STRUCTURE_MODEL_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_TWO_ACTS, ScriptDocument.kTwoActsModel);
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_THREE_ACTS, ScriptDocument.kThreeActsModel);
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_FOUR_ACTS, ScriptDocument.kFourActsModel);
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_FIVE_ACTS, ScriptDocument.kFiveActsModel);
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_SIX_SEQUENCES, ScriptDocument.kSixSequencesModel);
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_SEVEN_SEQUENCES, ScriptDocument.kSevenSequencesModel);
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_EIGHT_SEQUENCES, ScriptDocument.kEightSequencesModel);
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_NINE_SEQUENCES, ScriptDocument.kNineSequencesModel);
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_TEN_SEQUENCES, ScriptDocument.kTenSequencesModel);
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_ELEVEN_SEQUENCES, ScriptDocument.kElevenSequencesModel);
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_TWELVE_STATIONS, ScriptDocument.kTwelveStationsModel);
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_STEPS, ScriptDocument.kStepsModel, false);
		kStructureModelPropertyInfo.addOption(Messages.PROPERTY_NO_STRUCTURE, ScriptDocument.kNoModel);
	}
	/**
	 * This flag uses the literal labels "show" and "hide", carries an icon name, and defaults to
	 * false.
	 */
	public static final BooleanPropertyInfo kShowStructureModelPropertyInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_STRUCTURE_MODEL, Messages.PROPERTY_SHOW_STRUCTURE_MODEL, Messages.PROPERTY_SHOW_STRUCTURE_MODEL_OUTLINE, "show", "hide", false, "show structure");
	public static final StringPropertyInfo kStructureCustomNamePropertyInfo = new StringPropertyInfo(PropertyIDs.STRUCTURE_CUSTOM_NAME, Messages.PROPERTY_STRUCTURE_CUSTOM_NAME, "", "");
	/**
	 * The option values are yes = 0 and no = 1, so the default 0 selects yes. Structure models
	 * receive this descriptor, and plots do not.
	 */
	public static final OptionPropertyInfo kStructureCustomNumberingPropertyInfo = new OptionPropertyInfo(PropertyIDs.STRUCTURE_CUSTOM_NUMBERING, Messages.PROPERTY_STRUCTURE_CUSTOM_NUMBERING, "", 0, OptionPropertyInfo.kDisplayAsRadioButtons);
	static {
		kStructureCustomNumberingPropertyInfo.addOption(Messages.PROPERTY_YES, 0);
		kStructureCustomNumberingPropertyInfo.addOption(Messages.PROPERTY_NO, 1);
	}

	/**
	 * The structure mode uses radio buttons whose values come from ScriptDocument's mode
	 * constants. Only the standard entry passes the extra false argument.
	 */
	public static final OptionPropertyInfo kStructureModelModePropertyInfo = new OptionPropertyInfo(PropertyIDs.STRUCTURE_MODEL_MODE, Messages.PROPERTY_STRUCTURE_MODEL_MODE, "", 0, OptionPropertyInfo.kDisplayAsRadioButtons);
	static {
		kStructureModelModePropertyInfo.addOption(Messages.PROPERTY_STRUCTURE_MODEL_MODE_STANDARD, ScriptDocument.kStructureModeStandard, false);
		kStructureModelModePropertyInfo.addOption(Messages.PROPERTY_STRUCTURE_MODEL_MODE_ACTS, ScriptDocument.kStructureModeActs);
		kStructureModelModePropertyInfo.addOption(Messages.PROPERTY_STRUCTURE_MODEL_MODE_SEQUENCES, ScriptDocument.kStructureModeSequences);
		kStructureModelModePropertyInfo.addOption(Messages.PROPERTY_STRUCTURE_MODEL_MODE_TEMPLATE_STAGES, ScriptDocument.kStructureModeTemplateStages);
		kStructureModelModePropertyInfo.addOption(Messages.PROPERTY_STRUCTURE_MODEL_MODE_TEMPLATE_STEPS, ScriptDocument.kStructureModeTemplateSteps);
		kStructureModelModePropertyInfo.addOption(Messages.PROPERTY_STRUCTURE_MODEL_MODE_CUSTOM, ScriptDocument.kStructureModeCustom);
	}
	/**
	 * The stage template defaults to 0, while the step template defaults to -1. Both take their
	 * option values from the StructureTemplateStages and StructureTemplateSteps members.
	 */
	public static final OptionPropertyInfo kStructureTemplateStagesModelPropertyInfo = new OptionPropertyInfo(PropertyIDs.STRUCTURE_MODEL_MODE_TEMPLATE_STAGES, Messages.PROPERTY_STRUCTURE_MODEL_MODE_TEMPLATE_STAGES, "", 0, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kStructureTemplateStagesModelPropertyInfo.addOption(Messages.PROPERTY_STRUCTURE_TEMPLATE_TWELVE_STAGES, StructureTemplateStages.TWELVE_STAGES);
		kStructureTemplateStagesModelPropertyInfo.addOption(Messages.PROPERTY_STRUCTURE_TEMPLATE_SEVENTEEN_STAGES, StructureTemplateStages.SEVENTEEN_STAGES);
	}
	public static final OptionPropertyInfo kStructureTemplateStepsModelPropertyInfo = new OptionPropertyInfo(PropertyIDs.STRUCTURE_MODEL_MODE_TEMPLATE_STEPS, Messages.PROPERTY_STRUCTURE_MODEL_MODE_TEMPLATE_STEPS, "", -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kStructureTemplateStepsModelPropertyInfo.addOption(Messages.PROPERTY_STRUCTURE_TEMPLATE_SIXTEEN_STEPS_WK, StructureTemplateSteps.SIXTEEN_STEPS_WK);
		kStructureTemplateStepsModelPropertyInfo.addOption(Messages.PROPERTY_STRUCTURE_TEMPLATE_SIXTEEN_STEPS_KC, StructureTemplateSteps.SIXTEEN_STEPS_KC);
	}

	/**
	 * The counts for acts and sequences both default to -1 and pass 2 and 12 as their last two
	 * arguments.
	 */
	public static final IntegerPropertyInfo kStructureActsCountPropertyInfo = new IntegerPropertyInfo(PropertyIDs.STRUCTURE_ACTS_COUNT, Messages.PROPERTY_STRUCTURE_ACTS_COUNT, "", -1, 2, 12);
	public static final IntegerPropertyInfo kStructureSequencesCountPropertyInfo = new IntegerPropertyInfo(PropertyIDs.STRUCTURE_SEQUENCES_COUNT, Messages.PROPERTY_STRUCTURE_SEQUENCES_COUNT, "", -1, 2, 12);

	/**
	 * Options are added female (1) before male (0), so the order in the list and the stored
	 * numbers differ. kCharacterGenderPropertyInfo repeats the same five entries, while the
	 * internal gender variant keeps only male (0) and female (1).
	 */
	public static final OptionPropertyInfo kMainCharacterSexPropertyInfo = new OptionPropertyInfo(PropertyIDs.MAIN_CHARACTER_SEX, Messages.PROPERTY_MAIN_CHARACTER_SEX, Messages.PROPERTY_MAIN_CHARACTER_SEX_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kMainCharacterSexPropertyInfo.addOption(Messages.PROPERTY_FEMALE, 1);
		kMainCharacterSexPropertyInfo.addOption(Messages.PROPERTY_MALE, 0);
		kMainCharacterSexPropertyInfo.addOption(Messages.PROPERTY_INTERSEXUAL, 2);
		kMainCharacterSexPropertyInfo.addOption(Messages.PROPERTY_ASEXUAL, 3);
		kMainCharacterSexPropertyInfo.addOption(Messages.PROPERTY_GENDER_UNDEFINED, 4);
	}

	public static final OptionPropertyInfo kCharacterGenderPropertyInfo = new OptionPropertyInfo(PropertyIDs.CHARACTER_GENDER, Messages.PROPERTY_CHARACTER_GENDER, "", -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kCharacterGenderPropertyInfo.addOption(Messages.PROPERTY_FEMALE, 1);
		kCharacterGenderPropertyInfo.addOption(Messages.PROPERTY_MALE, 0);
		kCharacterGenderPropertyInfo.addOption(Messages.PROPERTY_INTERSEXUAL, 2);
		kCharacterGenderPropertyInfo.addOption(Messages.PROPERTY_ASEXUAL, 3);
		kCharacterGenderPropertyInfo.addOption(Messages.PROPERTY_GENDER_UNDEFINED, 4);
	}
	public static final OptionPropertyInfo kCharacterGenderInternalPropertyInfo = new OptionPropertyInfo(PropertyIDs.CHARACTER_GENDER_INTERNAL, Messages.PROPERTY_CHARACTER_GENDER, "", -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kCharacterGenderInternalPropertyInfo.addOption(Messages.PROPERTY_MALE, 0);
		kCharacterGenderInternalPropertyInfo.addOption(Messages.PROPERTY_FEMALE, 1);
	}

	/**
	 * The unspecified anti-hero stores 0 but is added last, after values 1 to 4, so a stored 0
	 * refers to the last entry in the list.
	 */
	public static final OptionPropertyInfo kMainCharacterTypePropertyInfo = new OptionPropertyInfo(PropertyIDs.MAIN_CHARACTER_TYPE, Messages.PROPERTY_MAIN_CHARACTER_TYPE, Messages.PROPERTY_MAIN_CHARACTER_TYPE_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kMainCharacterTypePropertyInfo.addOption(Messages.PROPERTY_HERO, 1);
		kMainCharacterTypePropertyInfo.addOption(Messages.PROPERTY_COMEDIAN_HERO, 2);
		kMainCharacterTypePropertyInfo.addOption(Messages.PROPERTY_ANTI_HERO_UNDERDOG, 3);
		kMainCharacterTypePropertyInfo.addOption(Messages.PROPERTY_ANTI_HERO_OUTLAW, 4);
		kMainCharacterTypePropertyInfo.addOption(Messages.PROPERTY_ANTI_HERO_UNSPECIFIED, 0);
	}
	/**
	 * Want and need map correspondence to 0 and non-correspondence to 1, and the follow option
	 * maps want to 0 and need to 1. Both default to -1, which matches no option.
	 */
	public static final OptionPropertyInfo kWantAndNeedPropertyInfo = new OptionPropertyInfo(PropertyIDs.WANT_AND_NEED, Messages.PROPERTY_WANT_AND_NEED, Messages.PROPERTY_WANT_AND_NEED_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kWantAndNeedPropertyInfo.addOption(Messages.PROPERTY_CORRESPONDENCE, 0);
		kWantAndNeedPropertyInfo.addOption(Messages.PROPERTY_INCORRESPONDENCE, 1);
	}
	public static final OptionPropertyInfo kFollowsWantOrNeedPropertyInfo = new OptionPropertyInfo(PropertyIDs.FOLLOWS_WANT_OR_NEED, Messages.PROPERTY_FOLLOW_WANT_OR_NEED, Messages.PROPERTY_FOLLOW_WANT_OR_NEED_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kFollowsWantOrNeedPropertyInfo.addOption(Messages.PROPERTY_WANT, 0);
		kFollowsWantOrNeedPropertyInfo.addOption(Messages.PROPERTY_NEED, 1);
	}
	public static final StringPropertyInfo kNewWantPropertyInfo = new StringPropertyInfo(PropertyIDs.NEW_WANT);

	public static final OptionPropertyInfo kMainCharacterLearnsPropertyInfo = new OptionPropertyInfo(PropertyIDs.MAIN_CHARACTER_LEARNS, Messages.PROPERTY_MAIN_CHARACTER_LEARNS, Messages.PROPERTY_MAIN_CHARACTER_LEARNS_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kMainCharacterLearnsPropertyInfo.addOption(Messages.PROPERTY_CHARACTER_LEARNS_YES, 0);
		kMainCharacterLearnsPropertyInfo.addOption(Messages.PROPERTY_CHARACTER_LEARNS_NO, 1);
	}

	public static final OptionPropertyInfo kHappyEndTypePropertyInfo = new OptionPropertyInfo(PropertyIDs.HAPPY_END_TYPE, Messages.PROPERTY_HAPPY_END_TYPE, Messages.PROPERTY_HAPPY_END_TYPE_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kHappyEndTypePropertyInfo.addOption(Messages.PROPERTY_HAPPY_END_PERFECT, 0);
		kHappyEndTypePropertyInfo.addOption(Messages.PROPERTY_HAPPY_END_IMPERFECT, 1);
	}

	/**
	 * Undefined (4) is added between satisfied (1) and unsatisfied (2), so here too the position
	 * in the list does not follow the stored value.
	 */
	public static final OptionPropertyInfo kOldLivePropertyInfo = new OptionPropertyInfo(PropertyIDs.OLD_LIVE_QUALITY, Messages.PROPERTY_OLD_LIVE_QUALITY, Messages.PROPERTY_OLD_LIVE_QUALITY_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kOldLivePropertyInfo.addOption(Messages.PROPERTY_OLD_LIVE_HAPPY, 0);
		kOldLivePropertyInfo.addOption(Messages.PROPERTY_OLD_LIVE_SATISFIED, 1);
		kOldLivePropertyInfo.addOption(Messages.PROPERTY_OLD_LIVE_UNDEFINED, 4);
		kOldLivePropertyInfo.addOption(Messages.PROPERTY_OLD_LIVE_UNSATISFIED, 2);
		kOldLivePropertyInfo.addOption(Messages.PROPERTY_OLD_LIVE_UNHAPPY, 3);
	}
	public static final StringPropertyInfo kOldLiveDescriptionPropertyInfo = new StringPropertyInfo(PropertyIDs.OLD_LIVE_DESCRIPTION, Messages.PROPERTY_OLD_LIVE_DESCRIPTION);

	/**
	 * The direction descriptors share their value codes: positive 0, negative 1, no turn 2,
	 * non-existent 3. The impulse offers all four and defaults to -1.
	 */
	public static final OptionPropertyInfo kImpulseDirectionPropertyInfo = new OptionPropertyInfo(PropertyIDs.IMPULSE_DIRECTION, Messages.PROPERTY_IMPULSE, Messages.PROPERTY_IMPULSE_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kImpulseDirectionPropertyInfo.addOption(Messages.PROPERTY_POSITIVE, 0);
		kImpulseDirectionPropertyInfo.addOption(Messages.PROPERTY_NEGATIVE, 1);
		kImpulseDirectionPropertyInfo.addOption(Messages.PROPERTY_NO_TURN, 2);
		kImpulseDirectionPropertyInfo.addOption(Messages.PROPERTY_NON_EXISTENT, 3);
	}
	/**
	 * Plot points one and two have no non-existent option (3) and default to -1. The climax below
	 * keeps 0 and 1 but labels them high point and low point.
	 */
	public static final OptionPropertyInfo kPlotPointOneDirectionPropertyInfo = new OptionPropertyInfo(PropertyIDs.PLOT_POINT_ONE_DIRECTION, Messages.PROPERTY_PLOT_POINT_ONE, Messages.PROPERTY_PLOT_POINT_ONE_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kPlotPointOneDirectionPropertyInfo.addOption(Messages.PROPERTY_POSITIVE, 0);
		kPlotPointOneDirectionPropertyInfo.addOption(Messages.PROPERTY_NEGATIVE, 1);
		kPlotPointOneDirectionPropertyInfo.addOption(Messages.PROPERTY_NO_TURN, 2);
	}

	/**
	 * The pinch points and the mid point default to 3, the value of their non-existent option, so
	 * a new plot already has a valid selection for them.
	 */
	public static final OptionPropertyInfo kPinchPointOneDirectionPropertyInfo = new OptionPropertyInfo(PropertyIDs.PINCH_POINT_ONE_DIRECTION, Messages.PROPERTY_PINCH_POINT_ONE, Messages.PROPERTY_PINCH_POINT_ONE_TOOL_TIP, 3, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kPinchPointOneDirectionPropertyInfo.addOption(Messages.PROPERTY_POSITIVE, 0);
		kPinchPointOneDirectionPropertyInfo.addOption(Messages.PROPERTY_NEGATIVE, 1);
		kPinchPointOneDirectionPropertyInfo.addOption(Messages.PROPERTY_NO_TURN, 2);
		kPinchPointOneDirectionPropertyInfo.addOption(Messages.PROPERTY_NON_EXISTENT, 3);
	}

	public static final OptionPropertyInfo kMidPointDirectionPropertyInfo = new OptionPropertyInfo(PropertyIDs.MID_POINT_DIRECTION, Messages.PROPERTY_MID_POINT, Messages.PROPERTY_MID_POINT_TOOL_TIP, 3, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kMidPointDirectionPropertyInfo.addOption(Messages.PROPERTY_POSITIVE, 0);
		kMidPointDirectionPropertyInfo.addOption(Messages.PROPERTY_NEGATIVE, 1);
		kMidPointDirectionPropertyInfo.addOption(Messages.PROPERTY_NO_TURN, 2);
		kMidPointDirectionPropertyInfo.addOption(Messages.PROPERTY_NON_EXISTENT, 3);
	}

	public static final OptionPropertyInfo kPinchPointTwoDirectionPropertyInfo = new OptionPropertyInfo(PropertyIDs.PINCH_POINT_TWO_DIRECTION, Messages.PROPERTY_PINCH_POINT_TWO, Messages.PROPERTY_PINCH_POINT_TWO_TOOL_TIP, 3, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kPinchPointTwoDirectionPropertyInfo.addOption(Messages.PROPERTY_POSITIVE, 0);
		kPinchPointTwoDirectionPropertyInfo.addOption(Messages.PROPERTY_NEGATIVE, 1);
		kPinchPointTwoDirectionPropertyInfo.addOption(Messages.PROPERTY_NO_TURN, 2);
		kPinchPointTwoDirectionPropertyInfo.addOption(Messages.PROPERTY_NON_EXISTENT, 3);
	}

	public static final OptionPropertyInfo kPlotPointTwoDirectionPropertyInfo = new OptionPropertyInfo(PropertyIDs.PLOT_POINT_TWO_DIRECTION, Messages.PROPERTY_PLOT_POINT_TWO, Messages.PROPERTY_PLOT_POINT_TWO_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kPlotPointTwoDirectionPropertyInfo.addOption(Messages.PROPERTY_POSITIVE, 0);
		kPlotPointTwoDirectionPropertyInfo.addOption(Messages.PROPERTY_NEGATIVE, 1);
		kPlotPointTwoDirectionPropertyInfo.addOption(Messages.PROPERTY_NO_TURN, 2);
	}
	public static final OptionPropertyInfo kKlimaxDirectionPropertyInfo = new OptionPropertyInfo(PropertyIDs.KLIMAX_DIRECTION, Messages.PROPERTY_CLIMAX, Messages.PROPERTY_CLIMAX_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kKlimaxDirectionPropertyInfo.addOption(Messages.PROPERTY_HIGHPOINT, 0);
		kKlimaxDirectionPropertyInfo.addOption(Messages.PROPERTY_LOWPOINT, 1);
		kKlimaxDirectionPropertyInfo.addOption(Messages.PROPERTY_NO_TURN, 2);
		kKlimaxDirectionPropertyInfo.addOption(Messages.PROPERTY_NON_EXISTENT, 3);
	}

	/**
	 * The last twist has no value 2, the no-turn entry. It defaults to 3, which is its
	 * non-existent option.
	 */
	public static final OptionPropertyInfo kLastTwistDirectionPropertyInfo = new OptionPropertyInfo(PropertyIDs.LAST_TWIST_DIRECTION, Messages.PROPERTY_LAST_TWIST, Messages.PROPERTY_LAST_TWIST_TOOL_TIP, 3, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kLastTwistDirectionPropertyInfo.addOption(Messages.PROPERTY_POSITIVE, 0);
		kLastTwistDirectionPropertyInfo.addOption(Messages.PROPERTY_NEGATIVE, 1);
		kLastTwistDirectionPropertyInfo.addOption(Messages.PROPERTY_NON_EXISTENT, 3);
	}
	public static final StringPropertyInfo kNewLiveDescriptionPropertyInfo = new StringPropertyInfo(PropertyIDs.NEW_LIVE_DESCRIPTION, Messages.PROPERTY_NEW_LIVE_DESCRIPTION);

	/**
	 * The plot colour has its own default triple. The revision and author colours share another,
	 * so a new contributor and a new revision start with the same colour.
	 */
	public static final ColorPropertyInfo kPlotColorPropertyInfo = new ColorPropertyInfo(PropertyIDs.PLOT_COLOR, Messages.PROPERTY_PLOT_COLOR, Messages.PROPERTY_PLOT_COLOR_TOOL_TIP, new Color(0xDC, 0x96, 0x55));
	public static final ColorPropertyInfo kRevisionColorPropertyInfo = new ColorPropertyInfo(PropertyIDs.REVISION_COLOR, Messages.PROPERTY_REVISION_COLOR, Messages.PROPERTY_REVISION_COLOR_TOOL_TIP, new Color(0, 0, 0xFF));
	public static final ColorPropertyInfo kAuthorColorPropertyInfo = new ColorPropertyInfo(PropertyIDs.AUTHOR_COLOR, Messages.PROPERTY_AUTHOR_COLOR, Messages.PROPERTY_AUTHOR_COLOR_TOOL_TIP, new Color(0, 0, 0xFF));

	/**
	 * Most character fields take only a label, and some add a tooltip. Full name, gender and age
	 * each have an internal twin with the same label, and createCharacter adds each public field
	 * right before its twin.
	 */
	public static final StringPropertyInfo kCharacterFullNamePropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_FULL_NAME, Messages.PROPERTY_CHARACTER_FULL_NAME);
	public static final StringPropertyInfo kCharacterFullNameInternalPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_FULL_NAME_INTERNAL, Messages.PROPERTY_CHARACTER_FULL_NAME);
	public static final StringPropertyInfo kCharacterAliasNamesPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_ALIAS_NAMES, Messages.PROPERTY_CHARACTER_ALIAS_NAMES, Messages.PROPERTY_CHARACTER_ALIAS_NAMES_TOOL_TIP);
	public static final StringPropertyInfo kCharacterAgePropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_AGE, Messages.PROPERTY_CHARACTER_AGE);
	public static final StringPropertyInfo kCharacterAgeInternalPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_AGE_INTERNAL, Messages.PROPERTY_CHARACTER_AGE);
	public static final StringPropertyInfo kCharacterLookPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_LOOK, Messages.PROPERTY_CHARACTER_LOOK);
	public static final StringPropertyInfo kCharacterRelationshipStatusPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_RELATIONSHIP_STATUS, Messages.PROPERTY_CHARACTER_RELATIONSHIP_STATUS);
	public static final StringPropertyInfo kCharacterSocialStatusPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_SOCIAL_STATUS, Messages.PROPERTY_CHARACTER_SOCIAL_STATUS);
	public static final StringPropertyInfo kCharacterRolesPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_ROLES, Messages.PROPERTY_CHARACTER_ROLES, Messages.PROPERTY_CHARACTER_ROLES_TOOL_TIP);
	public static final StringPropertyInfo kCharacterOccupationPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_OCCUPATION, Messages.PROPERTY_CHARACTER_OCCUPATION);
	public static final StringPropertyInfo kCharacterHobbiesPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_HOBBIES, Messages.PROPERTY_CHARACTER_HOBBIES);
	public static final StringPropertyInfo kCharacterBiographyStationsPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_BIOGRAPHY_STATIONS, Messages.PROPERTY_CHARACTER_BIOGRAPHY_STATIONS);
	public static final StringPropertyInfo kCharacterLifeDatesPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_LIFE_DATES, Messages.PROPERTY_CHARACTER_LIFE_DATES);
	public static final StringPropertyInfo kCharacterCredoPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_CREDO, Messages.PROPERTY_CHARACTER_CREDO, Messages.PROPERTY_CHARACTER_CREDO_TOOL_TIP);
	public static final StringPropertyInfo kCharacterStrengthPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_STRENGTH, Messages.PROPERTY_CHARACTER_STRENGTH);
	public static final StringPropertyInfo kCharacterWeaknessesPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_WEAKNESSES, Messages.PROPERTY_CHARACTER_WEAKNESSES, Messages.PROPERTY_CHARACTER_WEAKNESSES_TOOL_TIP);
	public static final StringPropertyInfo kCharacterTraumaPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_TRAUMA, Messages.PROPERTY_CHARACTER_TRAUMA, Messages.PROPERTY_CHARACTER_TRAUMA_TOOL_TIP);
	public static final StringPropertyInfo kCharacterFearPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_FEAR, Messages.PROPERTY_CHARACTER_FEAR);
	public static final StringPropertyInfo kCharacterPecularitesPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_PECULARITIES, Messages.PROPERTY_CHARACTER_PECULIARITIES, Messages.PROPERTY_CHARACTER_PECULIARITIES_TOOL_TIP);
	public static final StringPropertyInfo kCharacterSelfPerceptionPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_SELFPERCEPTION, Messages.PROPERTY_CHARACTER_SELFPERCEPTION, Messages.PROPERTY_CHARACTER_SELFPERCEPTION_TOOL_TIP);
	public static final StringPropertyInfo kCharacterExternalPerceptionPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_EXTERNALPERCEPTION, Messages.PROPERTY_CHARACTER_EXTERNALPERCEPTION, Messages.PROPERTY_CHARACTER_EXTERNALPERCEPTION_TOOL_TIP);
	public static final StringPropertyInfo kCharacterTrueSelfPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_TRUE_SELF, Messages.PROPERTY_CHARACTER_TRUE_SELF, Messages.PROPERTY_CHARACTER_TRUE_SELF_TOOL_TIP);
	public static final StringPropertyInfo kCharacterSpeakingStylePropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_SPEAKING_STYLE, Messages.PROPERTY_CHARACTER_SPEAKING_STYLE, Messages.PROPERTY_CHARACTER_SPEAKING_STYLE_TOOL_TIP);
	public static final StringPropertyInfo kCharacterBackstoryPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_BACKSTORY, Messages.PROPERTY_CHARACTER_BACKSTORY);
	public static final StringPropertyInfo kCharacterDramaticFunctionPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_DRAMATURGIC_FUNCTION, Messages.PROPERTY_CHARACTER_DRAMATURGIC_FUNCTION, Messages.PROPERTY_CHARACTER_DRAMATURGIC_FUNCTION_TOOL_TIP);
	static {
		// Each suggestion pairs a male form with a female form of one dramatic role, eight pairs
		// in all. It is a suggestion list on a free-text field, not a fixed set of options.
		kCharacterDramaticFunctionPropertyInfo.addSuggestion(Messages.PROPERTY_PROTAGONIST_MALE, Messages.PROPERTY_PROTAGONIST_FEMALE);
		kCharacterDramaticFunctionPropertyInfo.addSuggestion(Messages.PROPERTY_ANTAGONIST_MALE, Messages.PROPERTY_ANTAGONIST_FEMALE);
		kCharacterDramaticFunctionPropertyInfo.addSuggestion(Messages.PROPERTY_DOMINANT_FIGURE_MALE, Messages.PROPERTY_DOMINANT_FIGURE_FEMALE);
		kCharacterDramaticFunctionPropertyInfo.addSuggestion(Messages.PROPERTY_LOVE_INTEREST_MALE, Messages.PROPERTY_LOVE_INTEREST_FEMALE);
		kCharacterDramaticFunctionPropertyInfo.addSuggestion(Messages.PROPERTY_ALLY_MALE, Messages.PROPERTY_ALLY_FEMALE);
		kCharacterDramaticFunctionPropertyInfo.addSuggestion(Messages.PROPERTY_SIDEKICK_MALE, Messages.PROPERTY_SIDEKICK_FEMALE);
		kCharacterDramaticFunctionPropertyInfo.addSuggestion(Messages.PROPERTY_OBSTACLE_MALE, Messages.PROPERTY_OBSTACLE_FEMALE);
		kCharacterDramaticFunctionPropertyInfo.addSuggestion(Messages.PROPERTY_PROMOTER_MALE, Messages.PROPERTY_PROMOTER_FEMALE);
	}
	public static final StringPropertyInfo kCharacterWantPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_WANT, Messages.PROPERTY_CHARACTER_WANT, Messages.PROPERTY_CHARACTER_WANT_TOOL_TIP);
	public static final StringPropertyInfo kCharacterMotivationPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_MOTIVATION, Messages.PROPERTY_CHARACTER_MOTIVATION);
	public static final StringPropertyInfo kCharacterTacticsPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_TACTICS, Messages.PROPERTY_CHARACTER_TACTICS);
	public static final StringPropertyInfo kCharacterNeedPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_NEED, Messages.PROPERTY_CHARACTER_NEED, Messages.PROPERTY_CHARACTER_NEED_TOOL_TIP);
	public static final StringPropertyInfo kCharacterConflictPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_CONFLICT, Messages.PROPERTY_CHARACTER_CONFLICT);
	public static final StringPropertyInfo kCharacterFallPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_FALL, Messages.PROPERTY_CHARACTER_FALL);
	public static final StringPropertyInfo kCharacterDevelopmentPropertyInfo = new StringPropertyInfo(PropertyIDs.CHARACTER_DEVELOPMENT, Messages.PROPERTY_CHARACTER_DEVELOPMENT, Messages.PROPERTY_CHARACTER_DEVELOPMENT_TOOL_TIP);

	/**
	 * The two location strings are added only to locations, after the outline set.
	 */
	public static final StringPropertyInfo kLocationDramaticFunctionPropertyInfo = new StringPropertyInfo(PropertyIDs.LOCATION_DRAMATURGIC_FUNCTION, Messages.PROPERTY_LOCATION_DRAMATURGIC_FUNCTION, Messages.PROPERTY_LOCATION_DRAMATURGIC_FUNCTION_TOOL_TIP);
	public static final StringPropertyInfo kLocationDevelopmentPropertyInfo = new StringPropertyInfo(PropertyIDs.LOCATION_DEVELOPMENT, Messages.PROPERTY_LOCATION_DEVELOPMENT, Messages.PROPERTY_LOCATION_DEVELOPMENT_TOOL_TIP);

	/**
	 * The sort modes store enum ordinals as plain integers. Characters, locations, ideas and
	 * storylines default to ALPHABETICALLY and references to MANUALLY, so reordering those enums
	 * changes what saved numbers mean.
	 */
	public static final IntegerPropertyInfo kColumnCharactersSorting = new IntegerPropertyInfo(PropertyIDs.COLUMN_CHARACTERS_SORTING, "", "", CharacterSortMode.ALPHABETICALLY.ordinal());
	public static final IntegerPropertyInfo kGlobalCharactersSorting = new IntegerPropertyInfo(PropertyIDs.GLOBAL_CHARACTERS_SORTING, "", "", CharacterSortMode.ALPHABETICALLY.ordinal());
	public static final IntegerPropertyInfo kGlobalLocationsSorting = new IntegerPropertyInfo(PropertyIDs.GLOBAL_LOCATIONS_SORTING, "", "", LocationSortMode.ALPHABETICALLY.ordinal());
	public static final IntegerPropertyInfo kGlobalIdeasSorting = new IntegerPropertyInfo(PropertyIDs.GLOBAL_IDEAS_SORTING, "", "", IdeaSortMode.ALPHABETICALLY.ordinal());
	public static final IntegerPropertyInfo kGlobalStorylinesSorting = new IntegerPropertyInfo(PropertyIDs.GLOBAL_STORYLINES_SORTING, "", "", StorylineSortMode.ALPHABETICALLY.ordinal());
	public static final IntegerPropertyInfo kGlobalReferencesSorting = new IntegerPropertyInfo(PropertyIDs.GLOBAL_REFERENCES_SORTING, "", "", ReferenceSortMode.MANUALLY.ordinal());

	// Show columns in outline panel:
	public static IntegerPropertyInfo[] kShowColumnInfos;

	/**
	 * This field is not final. createStationProxy wraps it in a new IntegerProperty for each
	 * proxy, so the default 0 is shared but each proxy holds its own value.
	 */
	public static IntegerPropertyInfo kStationCountInfo = new IntegerPropertyInfo(PropertyIDs.STATION_COUNT, Messages.PROPERTY_STATION_COUNT, Messages.PROPERTY_STATION_COUNT_TOOL_TIP, 0);

	/**
	 * The revision mark defaults to "*", while the revision id and the author handle default to
	 * empty strings. Revisions and contributors carry these.
	 */
	public static final StringPropertyInfo kRevisionIdPropertyInfo = new StringPropertyInfo(PropertyIDs.REVISION_ID, "Revision id", "", "");
	public static final StringPropertyInfo kRevisionMarkPropertyInfo = new StringPropertyInfo(PropertyIDs.REVISION_MARK, "Revision mark", "", "*");
	public static final StringPropertyInfo kAuthorHandlePropertyInfo = new StringPropertyInfo(PropertyIDs.AUTHOR_HANDLE, "Author handle", "", "");

	/**
	 * In the three level switches, activated stores 0 and deactivated stores 1. All three default
	 * to -1, which is neither.
	 */
	public static final OptionPropertyInfo kLevelStepsActivatedInfo = new OptionPropertyInfo(PropertyIDs.LEVEL_STEPS_ACTIVATED, Messages.PROPERTY_LEVEL_STEPS_ACTIVATED, Messages.PROPERTY_LEVEL_STEPS_ACTIVATED_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kLevelStepsActivatedInfo.addOption(Messages.PROPERTY_ACTIVATED, 0);
		kLevelStepsActivatedInfo.addOption(Messages.PROPERTY_DEACTIVATED, 1);
	}
	public static final OptionPropertyInfo kLevelScenesActivatedInfo = new OptionPropertyInfo(PropertyIDs.LEVEL_SCENES_ACTIVATED, Messages.PROPERTY_LEVEL_SCENES_ACTIVATED, Messages.PROPERTY_LEVEL_SCENES_ACTIVATED_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kLevelScenesActivatedInfo.addOption(Messages.PROPERTY_ACTIVATED, 0);
		kLevelScenesActivatedInfo.addOption(Messages.PROPERTY_DEACTIVATED, 1);
	}
	public static final OptionPropertyInfo kLevelFramesActivatedInfo = new OptionPropertyInfo(PropertyIDs.LEVEL_FRAMES_ACTIVATED, Messages.PROPERTY_LEVEL_FRAMES_ACTIVATED, Messages.PROPERTY_LEVEL_FRAMES_ACTIVATED_TOOL_TIP, -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kLevelFramesActivatedInfo.addOption(Messages.PROPERTY_ACTIVATED, 0);
		kLevelFramesActivatedInfo.addOption(Messages.PROPERTY_DEACTIVATED, 1);
	}

	// Guidance properties.
	public static BooleanPropertyInfo[] kGuidancePartParagraphInfos;
	/**
	 * Both guidance arrays start as null and are filled by the reflective static blocks further
	 * down. addPlotProperties adds every entry to plots and documents.
	 */
	public static StringPropertyInfo[] kGuidanceStringFieldInfos;

	/**
	 * Track changes and show changes default to false and go only onto script documents, with the
	 * other change-tracking descriptors.
	 */
	public static final BooleanPropertyInfo kTrackChangesInfo = new BooleanPropertyInfo(PropertyIDs.TRACK_CHANGES, com.obrivik.ui.swt.changes.Messages.CHANGES_TRACK_CHANGES, false);
	public static final BooleanPropertyInfo kShowChangesInfo = new BooleanPropertyInfo(PropertyIDs.SHOW_CHANGES, com.obrivik.ui.swt.changes.Messages.CHANGES_SHOW_CHANGES, false);

	/**
	 * This index defaults to 0 and is added only to times of day, before their common properties.
	 */
	public static final IntegerPropertyInfo kTimeOfDayWhichPropertyInfo = new IntegerPropertyInfo(PropertyIDs.TIME_OF_DAY_WHICH, "", "", 0);

	/**
	 * The page size descriptors allow only absolute units, while the four margins also accept
	 * percentages. Each margin's upper bound equals the bound of the matching page dimension
	 * (840mm across, 1188mm down), and those bounds are four times the default size: 4 × 210mm and
	 * 4 × 297mm.
	 */
	public static final LengthPropertyInfo kPageWidthPropertyInfo = new LengthPropertyInfo(PropertyIDs.PAGE_WIDTH, Messages.PROPERTY_WIDTH, "", new Length("210mm"), new Length("4.25in"), new Length("840mm"), LengthPropertyInfo.kLengthUnits);
	public static final LengthPropertyInfo kPageHeightPropertyInfo = new LengthPropertyInfo(PropertyIDs.PAGE_HEIGHT, Messages.PROPERTY_HEIGHT, "", new Length("297mm"), new Length("5.5in"), new Length("1188mm"), LengthPropertyInfo.kLengthUnits);
	public static final LengthPropertyInfo kPageMarginLeftPropertyInfo = new LengthPropertyInfo(PropertyIDs.PAGE_MARGIN_LEFT, Messages.PROPERTY_LEFT, "", new Length("18.64mm"), Length.ZERO, new Length("840mm"), LengthPropertyInfo.kLengthAndPercentUnits);
	public static final LengthPropertyInfo kPageMarginRightPropertyInfo = new LengthPropertyInfo(PropertyIDs.PAGE_MARGIN_RIGHT, Messages.PROPERTY_RIGHT, "", new Length("28.0mm"), Length.ZERO, new Length("840mm"), LengthPropertyInfo.kLengthAndPercentUnits);
	public static final LengthPropertyInfo kPageMarginTopPropertyInfo = new LengthPropertyInfo(PropertyIDs.PAGE_MARGIN_TOP, Messages.PROPERTY_TOP, "", new Length("34.1mm"), Length.ZERO, new Length("1188mm"), LengthPropertyInfo.kLengthAndPercentUnits);
	public static final LengthPropertyInfo kPageMarginBottomPropertyInfo = new LengthPropertyInfo(PropertyIDs.PAGE_MARGIN_BOTTOM, Messages.PROPERTY_BOTTOM, "", new Length("25.0mm"), Length.ZERO, new Length("1188mm"), LengthPropertyInfo.kLengthAndPercentUnits);
	/**
	 * The first page number defaults to 1 and accepts the whole int range, so zero and negative
	 * starts are allowed.
	 */
	public static final IntegerPropertyInfo kPageNumberStartPropertyInfo = new IntegerPropertyInfo(PropertyIDs.PAGE_NUMBER_START, Messages.PROPERTY_FIRST_PAGE_NUMBER, Messages.PROPERTY_FIRST_PAGE_NUMBER_TOOL_TIP, 1, Integer.MIN_VALUE, Integer.MAX_VALUE);
	/**
	 * Separate odd and even header and footer configuration defaults to false, and it is a
	 * template-level setting.
	 */
	public static final BooleanPropertyInfo kPageHeaderFooterConfigSeparatePropertyInfo = new BooleanPropertyInfo(PropertyIDs.PAGE_HEADER_FOOTER_CONFIG_SEPARATE, Messages.PROPERTY_CONFIGURE_ODD_AND_EVEN_PAGES, false);

	/**
	 * The contributor role defaults to 0, and its options take the role constants defined by
	 * Contributor.
	 */
	public static final OptionPropertyInfo kContributorRolePropertyInfo = new OptionPropertyInfo(PropertyIDs.CONTRIBUTOR_ROLE, Messages.PROPERTY_CONTRIBUTOR_ROLE, "", 0, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kContributorRolePropertyInfo.addOption(Messages.PROPERTY_CONTRIBUTOR_ROLE_AUTHOR, Contributor.kRoleAuthor);
		kContributorRolePropertyInfo.addOption(Messages.PROPERTY_CONTRIBUTOR_ROLE_EDITOR, Contributor.kRoleEditor);
		kContributorRolePropertyInfo.addOption(Messages.PROPERTY_CONTRIBUTOR_ROLE_ILLUSTRATOR, Contributor.kRoleIllustrator);
	}
	public static final BooleanPropertyInfo kContributorPrimaryPropertyInfo = new BooleanPropertyInfo(PropertyIDs.CONTRIBUTOR_PRIMARY, Messages.PROPERTY_CONTRIBUTOR_PRIMARY, true);
	/**
	 * The title type defaults to -1, and its options use the type constants defined by
	 * DocumentTitle.
	 */
	public static final OptionPropertyInfo kDocumentTitleTypePropertyInfo = new OptionPropertyInfo(PropertyIDs.DOCUMENT_TITLE_TYPE, Messages.PROPERTY_DOCUMENT_TITLE_TYPE, "", -1, OptionPropertyInfo.kDisplayAsMenuPopup);
	static {
		kDocumentTitleTypePropertyInfo.addOption(Messages.PROPERTY_DOCUMENT_TITLE_TYPE_MAIN, DocumentTitle.kTypeMain);
		kDocumentTitleTypePropertyInfo.addOption(Messages.PROPERTY_DOCUMENT_TITLE_TYPE_SUB, DocumentTitle.kTypeSub);
		kDocumentTitleTypePropertyInfo.addOption(Messages.PROPERTY_DOCUMENT_TITLE_TYPE_EDITION, DocumentTitle.kTypeEdition);
		kDocumentTitleTypePropertyInfo.addOption(Messages.PROPERTY_DOCUMENT_TITLE_TYPE_COLLECTION, DocumentTitle.kTypeCollection);
		kDocumentTitleTypePropertyInfo.addOption(Messages.PROPERTY_DOCUMENT_TITLE_TYPE_SHORT, DocumentTitle.kTypeShort);
		kDocumentTitleTypePropertyInfo.addOption(Messages.PROPERTY_DOCUMENT_TITLE_TYPE_EXPANDED, DocumentTitle.kTypeExpanded);
	}

	/** Properties for the export dialog */
	public static final IntegerPropertyInfo kDialogNumbersStartNumberInfo = new IntegerPropertyInfo(PropertyIDs.DIALOG_NUMBERS_START_NUMBER, Messages.DIALOG_NUMBERS_START_NUMBER, "", 1, Integer.MIN_VALUE, Integer.MAX_VALUE);
	/**
	 * Keeping numbers defaults to true, while numbering each character and restarting at each
	 * scene default to false. All of these are document properties.
	 */
	public static final BooleanPropertyInfo kDialogNumbersKeepNumbersInfo = new BooleanPropertyInfo(PropertyIDs.DIALOG_NUMBERS_KEEP_NUMBERS, Messages.DIALOG_NUMBERS_KEEP_NUMBERS, true);
	public static final BooleanPropertyInfo kDialogNumbersEachCharacterInfo = new BooleanPropertyInfo(PropertyIDs.DIALOG_NUMBERS_EACH_CHARACTER, Messages.DIALOG_NUMBERS_EACH_CHARACTER, false);
	public static final BooleanPropertyInfo kDialogNumbersRestartEachSceneInfo = new BooleanPropertyInfo(PropertyIDs.DIALOG_NUMBERS_RESTART_EACH_SCENE, Messages.DIALOG_NUMBERS_RESTART_EACH_SCENE, false);

	// ----- FileReference -----
	/** For FileReferences, this holds an absolute file system path to the referenced file. */
	public static final StringPropertyInfo kFilePathAbsoluteInfo = new StringPropertyInfo(PropertyIDs.FILE_PATH_ABSOLUTE, "Absolute file path");
	/** For FileReferences, this holds a relative file system path to the referenced file. */
	public static final StringPropertyInfo kFilePathRelativeInfo = new StringPropertyInfo(PropertyIDs.FILE_PATH_RELATIVE, "Relative file path");
	/** For FileReferences, this holds the platform type the path was recorded on. */
	public static final StringPropertyInfo kFilePathPlatformInfo = new StringPropertyInfo(PropertyIDs.FILE_PATH_PLATFORM, "File path platform");
	/**
	 * The image data descriptor is used only by createImageDataElement, together with the
	 * absolute-path string.
	 */
	public static final ImageDataPropertyInfo kImageDataPropertyInfo= new ImageDataPropertyInfo(PropertyIDs.IMAGE_DATA, "Image data", "");

	// ----- END FileReference -----

	public static final ReferencePropertyInfo kReferenceIDPropertyInfo = new ReferencePropertyInfo(PropertyIDs.REFERENCE_ID, "Reference UUID", "");
	/**
	 * The data type holds the file extension, including its leading dot, as
	 * createFileReferenceForPath derives it from the path.
	 */
	public static final StringPropertyInfo kReferenceDataTypeInfo = new StringPropertyInfo(PropertyIDs.REFERENCE_DATA_TYPE, "Reference data type");
	/** Whether the sort mode for the children of the element should follow the global settings. */
	public static final BooleanPropertyInfo kUseGlobalSortMode = new BooleanPropertyInfo(PropertyIDs.USE_GLOBAL_SORT_MODE, "use global sort mode", true);
	// ----- END Reference -----

	static {
		// Builds one expand/collapse flag for each PropertyIDs constant whose name starts with
		// GUIDANCE_PART_. The ID is the constant's int value and the label is the name without its
		// prefix, so a constant GUIDANCE_PART_X yields a flag labelled X that defaults to true.
		// The order follows getDeclaredFields, which the platform does not specify.
		List<BooleanPropertyInfo> guidancePartParagraphList = new ArrayList<BooleanPropertyInfo>();
		Field[] declaredFields = PropertyIDs.class.getDeclaredFields();
		final String GUIDANCE_PART_PREFIX = "GUIDANCE_PART_";
		for (Field declaredField : declaredFields) {
			String name = declaredField.getName();
			if (name.startsWith(GUIDANCE_PART_PREFIX)) {
				try {
					// getInt(null) reads a static field. A matching field that is not static, or
					// whose type cannot widen to int, throws IllegalArgumentException.
					int id = declaredField.getInt(null);
					guidancePartParagraphList.add(new BooleanPropertyInfo(id, name.substring(GUIDANCE_PART_PREFIX.length()), "Whether the Guidance paragraph is expanded.", "expanded", "collapsed", true, null));
				} catch (SecurityException se) {
					// Any reflection failure is turned into an AssertionError thrown from the
					// static initializer. That fails class initialization, and later uses of this
					// class then get NoClassDefFoundError.
					throw (AssertionError) new AssertionError().initCause(se);
				} catch (IllegalArgumentException iae) {
					throw (AssertionError) new AssertionError().initCause(iae);
				} catch (IllegalAccessException iae) {
					throw (AssertionError) new AssertionError().initCause(iae);
				}
			}
		}
		kGuidancePartParagraphInfos = guidancePartParagraphList.toArray(new BooleanPropertyInfo[guidancePartParagraphList.size()]);
	}

	static {
		// This block repeats the guidance scan for GUIDANCE_FIELD_ constants and builds string
		// descriptors with an empty tooltip and an empty default. Its reflection failures end in
		// the same AssertionError path.
		List<StringPropertyInfo> guidanceFieldList = new ArrayList<StringPropertyInfo>();
		Field[] declaredFields = PropertyIDs.class.getDeclaredFields();
		final String GUIDANCE_FIELD_PREFIX = "GUIDANCE_FIELD_";
		for (Field declaredField : declaredFields) {
			String name = declaredField.getName();
			if (name.startsWith(GUIDANCE_FIELD_PREFIX)) {
				try {
					int id = declaredField.getInt(null);
					guidanceFieldList.add(new StringPropertyInfo(id, name.substring(GUIDANCE_FIELD_PREFIX.length()), "", ""));
				} catch (SecurityException se) {
					throw (AssertionError) new AssertionError().initCause(se);
				} catch (IllegalArgumentException iae) {
					throw (AssertionError) new AssertionError().initCause(iae);
				} catch (IllegalAccessException iae) {
					throw (AssertionError) new AssertionError().initCause(iae);
				}
			}
		}
		kGuidanceStringFieldInfos = guidanceFieldList.toArray(new StringPropertyInfo[guidanceFieldList.size()]);
	}

	// Generates one show-column property info for each SHOW_COLUMN_ id in PropertyIDs.
	static {
		List<IntegerPropertyInfo> infoList = new ArrayList<IntegerPropertyInfo>();
		Field[] declaredFields = PropertyIDs.class.getDeclaredFields();
		final String PREFIX = "SHOW_COLUMN_";
		for (Field declaredField : declaredFields) {
			String name = declaredField.getName();
			if (name.startsWith(PREFIX)) {
				try {
					int id = declaredField.getInt(null);
					// Each column flag is an IntegerPropertyInfo. Its label is the constant name
					// after SHOW_COLUMN_, and its default is the fixed 0xFFF, which is passed on
					// unchanged.
					infoList.add(new IntegerPropertyInfo(id, name.substring(PREFIX.length()), "Whether the column is shown in the outline panel.", 0xFFF));
				} catch (SecurityException se) {
					throw (AssertionError) new AssertionError().initCause(se);
				} catch (IllegalArgumentException iae) {
					throw (AssertionError) new AssertionError().initCause(iae);
				} catch (IllegalAccessException iae) {
					throw (AssertionError) new AssertionError().initCause(iae);
				}
			}
		}
		// The array is sized exactly to the matches. If PropertyIDs has no SHOW_COLUMN_ constants
		// it is empty rather than null, so the loop in createScriptDocument still works.
		kShowColumnInfos = infoList.toArray(new IntegerPropertyInfo[infoList.size()]);
	}

	/**
	 * Formats the plot-point name through the given I18n, which can carry the parameters added by
	 * getI18nForDocumentType.
	 */
	public static String getPlotPointName(I18n i18n) {
		return i18n.format(Messages.PROPERTY_PLOT_POINT_NAME);
	}

	/**
	 * Plots and script documents share this set: createPlot calls it, and createScriptDocument
	 * calls it with the document in both roles. After the common properties it adds the structure
	 * and main-character descriptors, then every guidance flag and field, then four text
	 * properties and the three show-pretext flags.
	 */
	private static void addPlotProperties(ScriptElement plot, ScriptDocument document) {
		addCommonProperties(plot); // common, always at beginning
		// The main-character, structure-model and plot option descriptors come from the document
		// at creation time, not from static fields.
		plot.addProperty(document.getMainCharacterOptionPropertyInfo());
		plot.addProperty(kStructureModelPropertyInfo);
		plot.addProperty(kStructureModelModePropertyInfo);
		plot.addProperty(kStructureActsCountPropertyInfo);
		plot.addProperty(kStructureSequencesCountPropertyInfo);
		plot.addProperty(kShowStructureModelPropertyInfo);
		plot.addProperty(kStructureTemplateStagesModelPropertyInfo);
		plot.addProperty(kStructureTemplateStepsModelPropertyInfo);
		plot.addProperty(kStructureCustomNamePropertyInfo);
		plot.addProperty(kTurningPointsVisiblePropertyInfo);
		plot.addProperty(document.getStructureModelOptionPropertyInfo());
		plot.addProperty(kArchivePropertyInfo);
		plot.addProperty(kMainCharacterSexPropertyInfo);
		plot.addProperty(kMainCharacterTypePropertyInfo);
		plot.addProperty(kWantAndNeedPropertyInfo);
		plot.addProperty(kFollowsWantOrNeedPropertyInfo);
		plot.addProperty(kCharacterWantPropertyInfo);
		plot.addProperty(kCharacterNeedPropertyInfo);
		plot.addProperty(kNewWantPropertyInfo);
		plot.addProperty(kMainCharacterLearnsPropertyInfo);
		plot.addProperty(kHappyEndTypePropertyInfo);
		plot.addProperty(kOldLivePropertyInfo);
		plot.addProperty(kOldLiveDescriptionPropertyInfo);
		plot.addProperty(kImpulseDirectionPropertyInfo);
		plot.addProperty(kPlotPointOneDirectionPropertyInfo);
		plot.addProperty(kPinchPointOneDirectionPropertyInfo);
		plot.addProperty(kMidPointDirectionPropertyInfo);
		plot.addProperty(kPinchPointTwoDirectionPropertyInfo);
		plot.addProperty(kPlotPointTwoDirectionPropertyInfo);
		plot.addProperty(kKlimaxDirectionPropertyInfo);
		plot.addProperty(kLastTwistDirectionPropertyInfo);
		plot.addProperty(kNewLiveDescriptionPropertyInfo);
		// Add all guidance properties:
		for (BooleanPropertyInfo propertyInfo : kGuidancePartParagraphInfos) {
			// Because both guidance arrays come from reflection, the position of these properties
			// on the element follows getDeclaredFields order.
			plot.addProperty(propertyInfo);
		}
		for (StringPropertyInfo propertyInfo : kGuidanceStringFieldInfos) {
			plot.addProperty(propertyInfo);
		}

		// Each text kind is bound to its own settings: the main text to the default settings, and
		// the pre-texts to the expose, treatment and script settings. The script pre-text also
		// passes the name of ScriptTextSettings.kGeneralSpec.
		plot.addProperty(new TextProperty(kTextPropertyInfo, document.getDefaultTextSettings()));
		plot.addProperty(new TextProperty(kPreTextExposePropertyInfo, document.getExposeTextSettings()));
		plot.addProperty(new TextProperty(kPreTextTreatmentPropertyInfo, document.getTreatmentTextSettings()));
		plot.addProperty(new TextProperty(kPreTextScriptPropertyInfo, document.getScriptTextSettings(), ScriptTextSettings.kGeneralSpec.name));
		plot.addProperty(kShowPreTextExposePropertyInfo);
		plot.addProperty(kShowPreTextTreatmentPropertyInfo);
		plot.addProperty(kShowPreTextScriptPropertyInfo);
	}

	/**
	 * Derives a child I18n that carries two parameters: the document type under "doctype", and
	 * ScriptDocument's default step label for that type under "steplabel". createScriptDocument
	 * builds its document with this derived instance instead of the one passed in.
	 */
	public static I18n getI18nForDocumentType(I18n i18n, DocumentType documentType) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctype", documentType);
		params.put("steplabel", ScriptDocument.getDefaultStepLabel(documentType));
		return i18n.deriveI18n(params);
	}

	/**
	 * Gives the new document the shared plot set first, then document-wide descriptors in a fixed
	 * order. These are authors and the annotation template, the display switches, title pages,
	 * outline and level options, language, numbering and the deprecated layout flags, the plot
	 * reference descriptor, show-column flags, sort modes, bookkeeping lists, change tracking and
	 * export-dialog settings.
	 */
	public static ScriptDocument createScriptDocument(I18n i18n, UUID id, AsynchronousRunner asynchronousRunner, final DocumentType documentType) {
		i18n = getI18nForDocumentType(i18n, documentType);
		ScriptDocument document = new ScriptDocument(i18n, id, asynchronousRunner, documentType);
		// The text-settings getters used here and below are read straight after the constructor
		// returns, so the document must provide all four settings objects by then.
		addPlotProperties(document, document);
		document.addProperty(kAuthorsPropertyInfo);
		document.addProperty(new TextProperty(kAnnotationsTemplatePropertyInfo, document.getDefaultTextSettings()));
		document.addProperty(kAnnotationsTemplateGeneratedPropertyInfo);
		document.addProperty(kShowPlotStripesOnStepsPropertyInfo);
		document.addProperty(kShowPlotStripesOnScenesPropertyInfo);
		document.addProperty(kShowCharactersOnStepsPropertyInfo);
		document.addProperty(kShowCharactersOnScenesPropertyInfo);
		document.addProperty(kShowSettingsOnStepsPropertyInfo);
		document.addProperty(kShowSettingsOnScenesPropertyInfo);
		document.addProperty(kShowTagsOnStepsPropertyInfo);
		document.addProperty(kShowTagsOnScenesPropertyInfo);
		document.addProperty(kShowColorHighlightsPropertyInfo);
		document.addProperty(kTurningPointsVisiblePreviouslyPropertyInfo);
		document.addProperty(new TextProperty(kTitlePagePropertyInfo, document.getDefaultTextSettings()));
		document.addProperty(new TextProperty(kTitlePageExposePropertyInfo, document.getExposeTextSettings()));
		document.addProperty(new TextProperty(kTitlePageTreatmentPropertyInfo, document.getTreatmentTextSettings()));
		document.addProperty(new TextProperty(kTitlePageScriptPropertyInfo, document.getScriptTextSettings(), ScriptTextSettings.kGeneralSpec.name));
		document.addProperty(kOutlineModePropertyInfo);
		document.addProperty(kForceStepsPropertyInfo);
		document.addProperty(kStepLabelPropertyInfo);
		document.addProperty(kLevelStepsActivatedInfo);
		document.addProperty(kLevelScenesActivatedInfo);
		document.addProperty(kLevelFramesActivatedInfo);
		document.addProperty(kShowTitlePageInExposePropertyInfo);
		document.addProperty(kShowTitlePageInTreatmentPropertyInfo);
		document.addProperty(kShowTitlePageInScriptPropertyInfo);
		document.addProperty(kDocumentLanguagePropertyInfo);
		document.addProperty(kIgnoredWordsInfo);
		document.addProperty(kShowNumbersInExposePropertyInfo);
		document.addProperty(kShowNumbersInTreatmentPropertyInfo);
		document.addProperty(kShowNumbersInScriptPropertyInfo);
		document.addProperty(kLayoutSceneHeadingLayoutPropertyInfo);
		document.addProperty(kNumbersStartStepsPropertyInfo);
		document.addProperty(kNumbersStartScenesPropertyInfo);
		document.addProperty(kLockedNumberStepsPropertyInfo);
		document.addProperty(kLockedNumberScenesPropertyInfo);
		document.addProperty(kDialogPageBreaksPropertyInfo);
		document.addProperty(kNewPageBeforeStepsPropertyInfo);
		document.addProperty(kNewPageBeforeScenesPropertyInfo);
		document.addProperty(kNewPageBeforeFramesPropertyInfo);
		document.addProperty(kNewPageBeforeSubFramesPropertyInfo);
		document.addProperty(kLayoutFontNormalPropertyInfo);
		document.addProperty(kLayoutFontScriptPropertyInfo);
		document.addProperty(kLayoutFontSizeNormalPropertyInfo);
		document.addProperty(kLayoutFontSizeScriptPropertyInfo);
		document.addProperty(kLayoutTemplateNormalPropertyInfo);
		document.addProperty(kLayoutExposeStepSpacingPropertyInfo);
		document.addProperty(kLayoutTreatmentStepSpacingPropertyInfo);
		document.addProperty(kLayoutTreatmentSceneSpacingPropertyInfo);
		document.addProperty(kLayoutShowSceneHeadingsPropertyInfo);
		// The plot option descriptor is added directly to the document, while steps, scenes and
		// plots wrap the same descriptor in a ReferenceListProperty.
		document.addProperty(document.getPlotOptionPropertyInfo());
		document.addProperty(new TextProperty(kPartialTextBeginningPropertyInfo, document.getDefaultTextSettings()));
		// Adds one integer flag per SHOW_COLUMN_ constant found during class initialization, in
		// reflection order.
		for (IntegerPropertyInfo showColumnPropertyInfo : kShowColumnInfos) {
			document.addProperty(showColumnPropertyInfo);
		}
		document.addProperty(kColumnCharactersSorting);
		document.addProperty(kGlobalCharactersSorting);
		document.addProperty(kGlobalLocationsSorting);
		document.addProperty(kGlobalIdeasSorting);
		document.addProperty(kGlobalStorylinesSorting);
		document.addProperty(kGlobalReferencesSorting);
		// Annotations
		document.addProperty(kAnnotationAuthorsPropertyInfo);
		// Delete character/location
		document.addProperty(kDeletedCharactersPropertyInfo);
		document.addProperty(kDeletedLocationsPropertyInfo);
		// Change tracking basics:
		document.addProperty(kTrackChangesInfo);
		document.addProperty(kShowChangesInfo);
		document.addProperty(kCurrentRevision);
		document.addProperty(kChangeShowRevisionsMode);
		document.addProperty(kChangeHighlightTypes);
		document.addProperty(kChangeHighlightColorMode);
		document.addProperty(kChangeHighlightUnderline);
		document.addProperty(kChangeHighlightDisabledAuthors);
		document.addProperty(kChangeRecordTimestamps);
		// Export dialog settings
		document.addProperty(kDialogNumbersStartNumberInfo);
		document.addProperty(kDialogNumbersKeepNumbersInfo);
		document.addProperty(kDialogNumbersEachCharacterInfo);
		document.addProperty(kDialogNumbersRestartEachSceneInfo);
		return document;
	}

	/**
	 * Text documents get a much smaller set: the common properties, one main text bound to the
	 * document's default settings, and the language option. Unlike createScriptDocument, this
	 * method passes the i18n through unchanged.
	 */
	public static TextDocument createTextDocument(I18n i18n, UUID id, AsynchronousRunner asynchronousRunner, DocumentType documentType) {
		TextDocument document = new TextDocument(i18n, id, documentType, asynchronousRunner);
		addCommonProperties(document); // common, always at beginning
		document.addProperty(new TextProperty(kTextPropertyInfo, document.getDefaultTextSettings()));
		document.addProperty(kDocumentLanguagePropertyInfo);
		return document;
	}

	/**
	 * Stations use the default settings for their outline text.
	 * StructureTemplates.addSummaryProperties runs between the structure descriptor and the act
	 * and sequence outline strings, so its properties sit in the middle of the list.
	 */
	public static Station createStation(UUID id, ScriptDocument document) {
		final Station station = new Station(document.getI18n(), id);
		addElementWithOutlineProperties(document.getDefaultTextSettings(), station); // common, always at beginning

		station.addProperty(kStageIndexPropertyInfo);
		station.addProperty(document.getStructureModelOptionPropertyInfo());
		StructureTemplates.addSummaryProperties(station);
		station.addProperty(kPlotPointOutlinePropertyInfo);
		station.addProperty(kTwoActsOutlinePropertyInfo);
		station.addProperty(kThreeActsOutlinePropertyInfo);
		station.addProperty(kFiveActsOutlinePropertyInfo);
		station.addProperty(kTurningPointOutlinePropertyInfo);
		station.addProperty(kEightSequencesOutlinePropertyInfo);
		return station;
	}

	/**
	 * Steps use the expose settings for both their main text and their note. The two
	 * ReferenceListProperty objects are new for each step and hold plot and character references.
	 * addSceneProperties later reads the plot list of a step passed as previous, by the plot
	 * descriptor's ID.
	 */
	public static Step createStep(UUID id, ScriptDocument document) {
		final Step step = new Step(document.getI18n(), id);
		addElementWithOutlineProperties(document.getExposeTextSettings(), step);
		adddTagProperties(step);
		step.addProperty(new TextProperty(kNotePropertyInfo, document.getExposeTextSettings()));
		step
			.addProperty(new ReferenceListProperty(document.getPlotOptionPropertyInfo()));
		step.addProperty(new ReferenceListProperty(document
			.getCharacterOptionPropertyInfo()));
		return step;
	}

	/**
	 * Scenes use the treatment settings for both their main text and their note. previous is
	 * passed on to addSceneProperties, and a null previous copies nothing.
	 */
	public static Scene createScene(UUID id, ScriptDocument document, ScriptElement previous) {
		final Scene scene = new Scene(document.getI18n(), id);
		addElementWithOutlineProperties(document.getTreatmentTextSettings(), scene);
		scene.addProperty(new TextProperty(kNotePropertyInfo, document.getTreatmentTextSettings()));
		addSceneProperties(document, previous, scene);
		return scene;
	}

	/**
	 * Frames bind their main text and scene heading to the script settings but their annotations
	 * to the default settings. The location and time-of-day option descriptors come from the
	 * document, and the shared scene properties are added last.
	 */
	public static Frame createFrame(UUID id, ScriptDocument document, ScriptElement previous) {
		final Frame frame = new Frame(document.getI18n(), id);
		addElementWithOutlineProperties(document.getScriptTextSettings(), frame);
		frame.addProperty(new TextProperty(kAnnotationsPropertyInfo, document.getDefaultTextSettings()));
		frame.addProperty(kInsidePropertyInfo);
		frame.addProperty(kOutsidePropertyInfo);
		frame.addProperty(kInsideOutsidePropertyInfo);
		frame.addProperty(kTimeOfDayPropertyInfo);
		frame.addProperty(kStopDurationPropertyInfo);
		frame.addProperty(document.getLocationOptionPropertyInfo());
		ScriptTextSettings settings = document.getScriptTextSettings();
		// The heading text uses the primary heading paragraph style and character style of the
		// same script settings, not their defaults.
		frame.addProperty(new TextProperty(kSceneHeadingPropertyInfo, settings, settings.getPrimaryHeadingParagraphStyle(), settings.getPrimaryHeadingCharacterStyle()));
		frame.addProperty(document.getTimesOfDayOptionPropertyInfo());
		addSceneProperties(document, previous, frame);
		return frame;
	}

	/**
	 * When addMissing is true, validateStations and validateTurningPoints run on the new plot
	 * before any property is added, and createElement always passes true. The plot then gets the
	 * shared plot set plus plot-only descriptors: colour, order sync, turning points in the story,
	 * automatic detection and its mode, the storyline stripe flag and a character reference list.
	 */
	public static Plot createPlot(UUID id, ScriptDocument document, boolean addMissing) {
		I18n i18n = document.getI18n();
		final Plot plot = new Plot(i18n, id);

		if (addMissing) {
			plot.validateStations(document);
			plot.validateTurningPoints(document);
		}

		addPlotProperties(plot, document);

		plot.addProperty(kPlotColorPropertyInfo);
		plot.addProperty(kSynchronizeElementOrderPropertyInfo);
		plot.addProperty(kTurningPointsVisibleInStoryPropertyInfo);
		plot.addProperty(kAutomaticPlotDetectionPropertyInfo);
		plot.addProperty(kAutomaticPlotDetectionModePropertyInfo);
		plot.addProperty(kShowStorylineStripePropertyInfo);
		plot.addProperty(new ReferenceListProperty(document
			.getCharacterOptionPropertyInfo()));

		return plot;
	}

	/**
	 * The public and internal versions of full name, gender and age sit next to each other. The
	 * main text is added last, after kCreatedByUserPropertyInfo, and is bound to the document's
	 * default settings.
	 */
	public static Character createCharacter(UUID id, ScriptDocument document) {
		final Character character = new Character(document.getI18n(), id);
		addCommonProperties(character); // common, always at beginning
		character.addProperty(kCharacterFullNamePropertyInfo);
		character.addProperty(kCharacterFullNameInternalPropertyInfo);
		character.addProperty(kCharacterAliasNamesPropertyInfo);
		character.addProperty(kCharacterGenderPropertyInfo);
		character.addProperty(kCharacterGenderInternalPropertyInfo);
		character.addProperty(kCharacterAgePropertyInfo);
		character.addProperty(kCharacterAgeInternalPropertyInfo);
		character.addProperty(kCharacterLookPropertyInfo);
		character.addProperty(kCharacterRelationshipStatusPropertyInfo);
		character.addProperty(kCharacterSocialStatusPropertyInfo);
		character.addProperty(kCharacterRolesPropertyInfo);
		character.addProperty(kCharacterOccupationPropertyInfo);
		character.addProperty(kCharacterHobbiesPropertyInfo);
		character.addProperty(kCharacterBiographyStationsPropertyInfo);
		character.addProperty(kCharacterLifeDatesPropertyInfo);
		character.addProperty(kCharacterCredoPropertyInfo);
		character.addProperty(kCharacterStrengthPropertyInfo);
		character.addProperty(kCharacterWeaknessesPropertyInfo);
		character.addProperty(kCharacterTraumaPropertyInfo);
		character.addProperty(kCharacterFearPropertyInfo);
		character.addProperty(kCharacterPecularitesPropertyInfo);
		character.addProperty(kCharacterSelfPerceptionPropertyInfo);
		character.addProperty(kCharacterExternalPerceptionPropertyInfo);
		character.addProperty(kCharacterTrueSelfPropertyInfo);
		character.addProperty(kCharacterSpeakingStylePropertyInfo);
		character.addProperty(kCharacterDramaticFunctionPropertyInfo);
		character.addProperty(kCharacterBackstoryPropertyInfo);
		character.addProperty(kMainCharacterTypePropertyInfo);
		character.addProperty(kCharacterWantPropertyInfo);
		character.addProperty(kCharacterMotivationPropertyInfo);
		character.addProperty(kCharacterTacticsPropertyInfo);
		character.addProperty(kCharacterNeedPropertyInfo);
		character.addProperty(kCharacterConflictPropertyInfo);
		character.addProperty(kCharacterFallPropertyInfo);
		character.addProperty(kCharacterDevelopmentPropertyInfo);
		character.addProperty(kCreatedByUserPropertyInfo);
		// only add text at the end
		addTextProperty(document.getDefaultTextSettings(), character);
		return character;
	}

	/**
	 * Locations get the outlined set bound to the default settings, then their two dramatic
	 * strings and the created-by-user flag.
	 */
	public static Location createLocation(UUID id, ScriptDocument document) {
		final Location location = new Location(document.getI18n(), id);
		addElementWithOutlineProperties(document.getDefaultTextSettings(), location);
		location.addProperty(kLocationDramaticFunctionPropertyInfo);
		location.addProperty(kLocationDevelopmentPropertyInfo);
		location.addProperty(kCreatedByUserPropertyInfo);
		return location;
	}

	/**
	 * A note carries only the outlined set: the common properties, an outline, a main text bound
	 * to the default settings, and the two overview colours.
	 */
	public static Note createNote(UUID id, ScriptDocument document) {
		final Note note = new Note(document.getI18n(), id);
		addElementWithOutlineProperties(document.getDefaultTextSettings(), note);
		return note;
	}

	/**
	 * Here the created-by-user flag and the which-index are added before the common properties, so
	 * name and timestamps come after them in the property order.
	 */
	public static TimeOfDay createTimeOfDay(UUID id, ScriptDocument document) {
		final TimeOfDay timeOfDay = new TimeOfDay(document.getI18n(), id);
		timeOfDay.addProperty(kCreatedByUserPropertyInfo);
		timeOfDay.addProperty(kTimeOfDayWhichPropertyInfo);
		addCommonProperties(timeOfDay);
		return timeOfDay;
	}

	/**
	 * The colour, id and mark of a revision are added before the outlined set, so they precede the
	 * name and timestamps.
	 */
	public static Revision createRevision(UUID id, ScriptDocument document) {
		final Revision revision = new Revision(document.getI18n(), id);
		revision.addProperty(kRevisionColorPropertyInfo);
		revision.addProperty(kRevisionIdPropertyInfo);
		revision.addProperty(kRevisionMarkPropertyInfo);
		addElementWithOutlineProperties(document.getDefaultTextSettings(), revision);
		return revision;
	}

	/**
	 * A station proxy is built from the document, a model element, a target key and an ordinal,
	 * and receives only a station-count property; no common properties are added here. A new
	 * IntegerProperty is made for each proxy, so counts are not shared between proxies.
	 */
	public static StationProxy createStationProxy(UUID id, ScriptDocument document, ScriptElement model, String targetKey, int ordinal) {
		StationProxy proxy = new StationProxy(id, document, model, targetKey, ordinal);
		proxy.addProperty(new IntegerProperty(kStationCountInfo));
		return proxy;
	}

	/**
	 * A structure model gets the common properties plus a custom name and the yes/no
	 * custom-numbering option, which defaults to yes (0).
	 */
	public static StructureModel createStructureModel(UUID id, ScriptDocument document) {
		StructureModel structureModel = new StructureModel(document.getI18n(), id);
		addCommonProperties(structureModel);
		structureModel.addProperty(kStructureCustomNamePropertyInfo);
		structureModel.addProperty(kStructureCustomNumberingPropertyInfo);
		return structureModel;
	}

	/**
	 * The plot and the station number go to the constructor. Only one descriptor, the
	 * turning-point description string, is added after the common properties.
	 */
	public static TurningPoint createTurningPoint(UUID id, ScriptDocument document, Plot plot, int stationNumber) {
		final TurningPoint turningPoint = new TurningPoint(document.getI18n(), plot, stationNumber, id);
		addCommonProperties(turningPoint); // common, always at beginning
		turningPoint.addProperty(kTurningPointDescriptionPropertyInfo);
		return turningPoint;
	}

	/**
	 * Contributors get the common properties, then their role (default 0), a primary flag (default
	 * true), an author colour and a handle.
	 */
	public static Contributor createContributor(UUID id, ScriptDocument document) {
		final Contributor contributor = new Contributor(document.getI18n(), id);
		addCommonProperties(contributor);
		contributor.addProperty(kContributorRolePropertyInfo);
		contributor.addProperty(kContributorPrimaryPropertyInfo);
		contributor.addProperty(kAuthorColorPropertyInfo);
		contributor.addProperty(kAuthorHandlePropertyInfo);
		return contributor;
	}

	/**
	 * A document title gets the common properties and a type option whose default -1 matches none
	 * of the six title types.
	 */
	public static DocumentTitle createDocumentTitle(UUID id, ScriptDocument document) {
		final DocumentTitle documentTitle = new DocumentTitle(document.getI18n(), id);
		addCommonProperties(documentTitle);
		documentTitle.addProperty(kDocumentTitleTypePropertyInfo);
		return documentTitle;
	}

	/**
	 * File references get both path strings, the platform string, a reference UUID and the data
	 * type. This method sets none of their values; createFileReferenceForPath fills in the path,
	 * the platform and the type.
	 */
	public static FileReference createFileReference(UUID id, ScriptDocument document) {
		final FileReference fileReference = new FileReference(document.getI18n(), id);
		addCommonProperties(fileReference);
		fileReference.addProperty(kFilePathAbsoluteInfo);
		fileReference.addProperty(kFilePathRelativeInfo);
		fileReference.addProperty(kFilePathPlatformInfo);
		fileReference.addProperty(kReferenceIDPropertyInfo);
		fileReference.addProperty(kReferenceDataTypeInfo);
		return fileReference;
	}

	/**
	 * Stores the absolute path and the running platform's type, then derives the data type from
	 * the last dot in the final path segment, keeping the dot. With '/' as separator,
	 * "scenes/clip.mov" gives separator 7 and dot 11 and stores ".mov"; in "a.b/clip" the dot lies
	 * before the separator, so nothing is stored.
	 */
	public static FileReference createFileReferenceForPath(Object source, UUID id, ScriptDocument document, String absolutePath) {
		FileReference fileReference = createFileReference(id, document);
		fileReference.setValue(source, PropertyIDs.FILE_PATH_ABSOLUTE, absolutePath);
		fileReference.setValue(source, PropertyIDs.FILE_PATH_PLATFORM, ObriVik.getPlatform().getType().toString());
		try {
			// file type
			int separator = absolutePath.lastIndexOf(File.separatorChar) + 1;
			int dot = absolutePath.lastIndexOf('.');
			// The test dot >= separator also accepts a name that starts with a dot, so ".notes" is
			// stored whole, and a trailing dot stores just ".". A path with no dot gives -1, which
			// fails the test even when there is no separator and separator is 0.
			if (dot >= separator) {
				fileReference.setValue(source, PropertyIDs.REFERENCE_DATA_TYPE, absolutePath.substring(dot));
			}
		} catch (Exception exception) {
			// An exception while deriving the type is only logged at debug level. The reference is
			// still returned with the path and platform already set.
			Logger.getLogger(ScriptElementFactory.class).debug("Failed to figure out file type for '" + absolutePath + "'", exception);
		}
		return fileReference;
	}

	/**
	 * Image data elements take an I18n directly, with no document, and carry only the common
	 * properties, an absolute path and the image data.
	 */
	public static ImageDataElement createImageDataElement(UUID id, I18n i18n) {
		final ImageDataElement imageElement = new ImageDataElement(i18n, id);
		addCommonProperties(imageElement);
		imageElement.addProperty(kFilePathAbsoluteInfo);
		imageElement.addProperty(kImageDataPropertyInfo);
		return imageElement;
	}

	/**
	 * All four text-settings kinds share this set: the common properties, the template index, the
	 * numbering options and font, footnotes, the three spacing mode and length pairs,
	 * scene-heading visibility and layout, and the tab-stop flag.
	 */
	private static void addTextSettingsPropertys(ScriptElement textSettings) {
		addCommonProperties(textSettings);
		textSettings.addProperty(kLayoutTemplateIndexPropertyInfo);
		textSettings.addProperty(kLayoutNumberingShowPropertyInfo);
		textSettings.addProperty(kLayoutShowSubNumbersPropertyInfo);
		textSettings.addProperty(kLayoutNumberingPlacementPropertyInfo);
		textSettings.addProperty(kNumberingFontBoldPropertyInfo);
		textSettings.addProperty(kNumberingFontItalicPropertyInfo);
		textSettings.addProperty(kNumberingFontUnderlinePropertyInfo);
		textSettings.addProperty(kNumberingFontStrikeoutPropertyInfo);
		textSettings.addProperty(kNumberingFontFgColorPropertyInfo);
		textSettings.addProperty(kNumberingFontBgColorPropertyInfo);
		textSettings.addProperty(kLayoutFootnotesNumberScopePropertyInfo);
		textSettings.addProperty(kLayoutFootnotesFirstNumberPropertyInfo);
		textSettings.addProperty(kLayoutStepSpacingModePropertyInfo);
		textSettings.addProperty(kLayoutStepSpacingPropertyInfo);
		textSettings.addProperty(kLayoutSceneSpacingModePropertyInfo);
		textSettings.addProperty(kLayoutSceneSpacingPropertyInfo);
		textSettings.addProperty(kLayoutFrameSpacingModePropertyInfo);
		textSettings.addProperty(kLayoutFrameSpacingPropertyInfo);
		// Here the show-scene-headings descriptor is wrapped in a BooleanNoDefaultProperty, while
		// script documents add the same descriptor directly.
		textSettings.addProperty(new BooleanNoDefaultProperty(kLayoutShowSceneHeadingsPropertyInfo));
		textSettings.addProperty(kLayoutSceneHeadingLayoutPropertyInfo);
		textSettings.addProperty(kLayoutUseNewTabStopsPropertyInfo);
	}

	/**
	 * The four text-settings factories differ only in the class they construct; each passes its
	 * result to addTextSettingsPropertys.
	 */
	public static ExposeTextSettings createExposeTextSettings(I18n i18n, UUID id) {
		final ExposeTextSettings textSettings = new ExposeTextSettings(i18n, id);
		addTextSettingsPropertys(textSettings);
		return textSettings;
	}

	public static TreatmentTextSettings createTreatmentTextSettings(I18n i18n, UUID id) {
		final TreatmentTextSettings textSettings = new TreatmentTextSettings(i18n, id);
		addTextSettingsPropertys(textSettings);
		return textSettings;
	}

	public static DefaultTextSettings createDefaultTextSettings(I18n i18n, UUID id) {
		final DefaultTextSettings textSettings = new DefaultTextSettings(i18n, id);
		addTextSettingsPropertys(textSettings);
		return textSettings;
	}

	public static ScriptTextSettings createScriptTextSettings(I18n i18n, UUID id) {
		final ScriptTextSettings textSettings = new ScriptTextSettings(i18n, id);
		addTextSettingsPropertys(textSettings);
		return textSettings;
	}

	/**
	 * Adds page size and margins, page numbering, header and footer start options, font name and
	 * size, line and glyph spacing, numbering positions, and a description. The two spacing
	 * descriptors are the same objects that paragraph settings use.
	 */
	private static void addTextSettingsTemplateProperties(TextSettingsTemplate textSettingsTemplate) {
		textSettingsTemplate.addProperty(kPageWidthPropertyInfo);
		textSettingsTemplate.addProperty(kPageHeightPropertyInfo);
		textSettingsTemplate.addProperty(kPageMarginLeftPropertyInfo);
		textSettingsTemplate.addProperty(kPageMarginRightPropertyInfo);
		textSettingsTemplate.addProperty(kPageMarginTopPropertyInfo);
		textSettingsTemplate.addProperty(kPageMarginBottomPropertyInfo);
		textSettingsTemplate.addProperty(kPageNumberStartPropertyInfo);
		textSettingsTemplate.addProperty(kPageHeaderFooterConfigSeparatePropertyInfo);
		textSettingsTemplate.addProperty(kPageHeaderStartPropertyInfo);
		textSettingsTemplate.addProperty(kPageFooterStartPropertyInfo);
		textSettingsTemplate.addProperty(kLayoutFontNamePropertyInfo);
		textSettingsTemplate.addProperty(kLayoutFontSizePropertyInfo);
		textSettingsTemplate.addProperty(ParagraphSettingsPropertyInfos.kLineSpacingPropertyInfo);
		textSettingsTemplate.addProperty(ParagraphSettingsPropertyInfos.kGlyphSpacingPropertyInfo);
		textSettingsTemplate.addProperty(kLayoutNumberingPosLeftPropertyInfo);
		textSettingsTemplate.addProperty(kLayoutNumberingPosRightPropertyInfo);
		textSettingsTemplate.addProperty(kDescriptionPropertyInfo);
	}

	/**
	 * A full template gets the common properties first and then the page, font and spacing set.
	 * parent and mimicsParent go only to the constructor.
	 */
	public static TextSettingsTemplate createTextSettingsTemplate(UUID id, TextSettings parent, boolean mimicsParent) {
		TextSettingsTemplate textSettingsTemplate = new TextSettingsTemplate(id, parent, mimicsParent);
		addCommonProperties(textSettingsTemplate);
		addTextSettingsTemplateProperties(textSettingsTemplate);
		return textSettingsTemplate;
	}

	/**
	 * The proxy template gets only the common properties and a description, none of the page, font
	 * or spacing descriptors that createTextSettingsTemplate adds.
	 */
	public static TextSettingsTemplate createProxyTextSettingsTemplate(UUID id, TextSettings parent) {
		ProxyTextSettingsTemplate textSettingsTemplate = new ProxyTextSettingsTemplate(null, parent);
		addCommonProperties(textSettingsTemplate);
		textSettingsTemplate.addProperty(kDescriptionPropertyInfo);
		return textSettingsTemplate;
	}

	/**
	 * Paragraph settings carry only ParagraphSettingsPropertyInfos descriptors after the common
	 * ones: alignment, spacing, indents, page-break rules, font overrides and colours, in that
	 * order.
	 */
	public static ParagraphSettings createParagraphSettings(I18n i18n, UUID id) {
		final ParagraphSettings settings = new ParagraphSettings(i18n, id);
		addCommonProperties(settings);
		settings.addProperty(ParagraphSettingsPropertyInfos.kAlignmentPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kSpacingTopPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kSpacingBottomPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kFirstLineIndentPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kLeftIndentPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kRightIndentPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kLineSpacingPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kGlyphSpacingPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kFlagsAllCapsPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kHasNumberingPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kPageBreakBeforePropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kPageBreakAfterPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kNoPageBreakAfterPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kNoPageBreakBeforePropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kLinesBeforePageBreakPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kLinesAfterPageBreakPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kOverriddenFontNamePropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kFontSizePropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kFontBoldPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kFontItalicPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kFontUnderlinePropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kFontStrikeoutPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kFontFgColorPropertyInfo);
		settings.addProperty(ParagraphSettingsPropertyInfos.kFontBgColorPropertyInfo);
		return settings;
	}

	/**
	 * The header's I18n is taken from the given text settings, and its text is bound to those same
	 * settings. createFooterSettings follows the same steps with the footer descriptors.
	 */
	public static HeaderFooterSettings createHeaderSettings(UUID id, TextSettings textSettings) {
		final HeaderFooterSettings settings = new HeaderFooterSettings(textSettings.getI18n(), id);
		addCommonProperties(settings);
		settings.addProperty(HeaderSettingsPropertyInfos.kShowInfo);
		settings.addProperty(HeaderSettingsPropertyInfos.kModePropertyInfo);
		settings.addProperty(HeaderSettingsPropertyInfos.kNumberAlignmentPropertyInfo);
		settings.addProperty(HeaderSettingsPropertyInfos.kSpacingPropertyInfo);
		settings.addProperty(new TextProperty(kTextPropertyInfo, textSettings));
		return settings;
	}

	/**
	 * This mirrors createHeaderSettings except for the four descriptors, which come from
	 * FooterSettingsPropertyInfos.
	 */
	public static HeaderFooterSettings createFooterSettings(UUID id, TextSettings textSettings) {
		final HeaderFooterSettings settings = new HeaderFooterSettings(textSettings.getI18n(), id);
		addCommonProperties(settings);
		settings.addProperty(FooterSettingsPropertyInfos.kShowInfo);
		settings.addProperty(FooterSettingsPropertyInfos.kModePropertyInfo);
		settings.addProperty(FooterSettingsPropertyInfos.kNumberAlignmentPropertyInfo);
		settings.addProperty(FooterSettingsPropertyInfos.kSpacingPropertyInfo);
		settings.addProperty(new TextProperty(kTextPropertyInfo, textSettings));
		return settings;
	}

	/**
	 * Autocorrect settings carry only the common properties and the two quote-replacement
	 * descriptors declared on AutoCorrectDocumentSettings itself.
	 */
	public static AutoCorrectDocumentSettings createAutoCorrectSettings(I18n i18n, UUID id) {
		final AutoCorrectDocumentSettings settings = new AutoCorrectDocumentSettings(i18n, id);
		addCommonProperties(settings);
		settings.addProperty(AutoCorrectDocumentSettings.kSingleQuotesReplacementPropertyInfo);
		settings.addProperty(AutoCorrectDocumentSettings.kDoubleQuotesReplacementPropertyInfo);
		return settings;
	}

	/**
	 * A fragment has no plain main text. It holds nine text properties: title page, pre-text and
	 * partial beginning for each of expose, treatment and script, each bound to the matching
	 * settings.
	 */
	public static Fragment createFragment(UUID id, ScriptDocument document) {
		final Fragment fragment = new Fragment(document.getI18n(), id);
		addCommonProperties(fragment); // common, always at beginning
		fragment.addProperty(new TextProperty(kTitlePageExposePropertyInfo, document.getExposeTextSettings()));
		fragment.addProperty(new TextProperty(kTitlePageTreatmentPropertyInfo, document.getTreatmentTextSettings()));
		fragment.addProperty(new TextProperty(kTitlePageScriptPropertyInfo, document.getScriptTextSettings()));
		fragment.addProperty(new TextProperty(kPreTextExposePropertyInfo, document.getExposeTextSettings()));
		fragment.addProperty(new TextProperty(kPreTextTreatmentPropertyInfo, document.getTreatmentTextSettings()));
		fragment.addProperty(new TextProperty(kPreTextScriptPropertyInfo, document.getScriptTextSettings()));
		fragment.addProperty(new TextProperty(kPartialTextBeginningStepPropertyInfo, document.getExposeTextSettings()));
		fragment.addProperty(new TextProperty(kPartialTextBeginningScenePropertyInfo, document.getTreatmentTextSettings()));
		fragment.addProperty(new TextProperty(kPartialTextBeginningFramePropertyInfo, document.getScriptTextSettings()));
		return fragment;
	}

	// ----- private ----- //

	private static void addCommonProperties(ScriptElement element) {
		// Every element built through this method starts with a name, a creation time and a
		// modification time, in that order. ElementWithReferences instances also get the
		// use-global-sort-mode flag, which defaults to true.
		element.addProperty(kNamePropertyInfo);
		final LongProperty creationProperty = new LongProperty(kCreationTimePropertyInfo);
		final LongProperty modificationProperty = new LongProperty(kModificationTimePropertyInfo);
		// Reading the clock once means that a new element's creation and modification stamps are
		// always equal.
		final long now = getTimeUtc();
		// The stamps are written on the new LongProperty objects before they are attached, so the
		// element never holds the 0L default.
		creationProperty.setValueNoUndo(null, now);
		modificationProperty.setValueNoUndo(null, now);
		element.addProperty(creationProperty);
		element.addProperty(modificationProperty);
		if (element instanceof ElementWithReferences) {
			element.addProperty(kUseGlobalSortMode);
		}
	}

	/**
	 * Each call creates a new TextProperty, so elements never share text content, even when they
	 * share the same settings object.
	 */
	private static void addTextProperty(TextSettings settings, ScriptElement element) {
		final TextProperty textProperty = new TextProperty(kTextPropertyInfo, settings);
		element.addProperty(textProperty);
	}

	/**
	 * Outlined elements get the common properties, then the outline string, the main text bound to
	 * the given settings, and the background and foreground overview colours, in that order.
	 */
	private static void addElementWithOutlineProperties(TextSettings settings, ScriptElement element) {
		addCommonProperties(element);
		element.addProperty(kOutlinePropertyInfo);
		addTextProperty(settings, element);
		element.addProperty(kOverviewBgColorPropertyInfo);
		element.addProperty(kOverviewFgColorPropertyInfo);
	}

	private static void addSceneProperties(ScriptDocument document, ScriptElement previous, ScriptElement scene) {
		// Scenes and frames first get every tag descriptor and then a new plot reference list,
		// which is attached before it is filled.
		adddTagProperties(scene);
		// Carry over the turning points that were manually included in a previous step or scene.
		final ReferenceListProperty turningPointsList = new ReferenceListProperty(document.getPlotOptionPropertyInfo());
		scene.addProperty(turningPointsList);
		// The copy is triggered only when previous is a Step or a Scene. A null previous fails
		// instanceof and leaves the list as it was created. The cast expects previous to hold a
		// ReferenceListProperty under the same ID, which both createStep and this method add.
		if (previous instanceof Step || previous instanceof Scene) {
			List<ReferenceListProperty.Reference> oldValue = turningPointsList.getValue();
			List<ReferenceListProperty.Reference> newValue = ((ReferenceListProperty) previous.findProperty(turningPointsList.getID())).getValue();
			for (ReferenceListProperty.Reference reference : newValue) {
				// Only references flagged as manual inclusions are copied, and each one is rebuilt
				// with MANUAL_INCLUSION; all other entries are left behind. For example, if the
				// previous element holds A (manual) and B (automatic), the new scene starts with A
				// only.
				if (reference.isManualInclusion()) {
					oldValue.add(new ReferenceListProperty.Reference(reference.getValue(), ReferenceListProperty.MANUAL_INCLUSION));
				}
			}
			// The collected list is written back with a null source through setValueNoUndo, the
			// same call addCommonProperties uses for the timestamps.
			turningPointsList.setValueNoUndo(null, oldValue);
		}
		// After the turning points, scenes and frames get their own character reference list and
		// the was-first-element flag.
		scene.addProperty(new ReferenceListProperty(document.getCharacterOptionPropertyInfo()));
		scene.addProperty(kWasFirstElementPropertyInfo);
	}

	/**
	 * Adds every kTagProperties entry in array order. Only OptionPropertyInfo and
	 * StringPropertyInfo are handled; any other type throws at element creation, so a tag
	 * descriptor of a third kind needs its own branch here.
	 */
	private static void adddTagProperties(ScriptElement element) {
		for (PropertyInfo propertyInfo : kTagProperties) {
			if (propertyInfo instanceof OptionPropertyInfo) {
				element.addProperty((OptionPropertyInfo) propertyInfo);
			} else if (propertyInfo instanceof StringPropertyInfo) {
				element.addProperty((StringPropertyInfo) propertyInfo);
			} else {
				throw new RuntimeException("PropertyInfo type not handled");
			}
		}
	}

	/**
	 * The order of this array is the order in which tags are added to steps, scenes and frames.
	 * The field is public and not final, so assigning a new array changes what elements created
	 * later receive.
	 */
	public static PropertyInfo[] kTagProperties = new PropertyInfo[] {
		kMoodPropertyInfo,
		kDevelopmentPropertyInfo,
		kLiveCyclePropertyInfo,
		kEditStatePropertyInfo,
		kDramaticFunctionPropertyInfo,
		kThumbRatingPropertyInfo,
		kEmoticonPropertyInfo,
		kIconTagsPropertyInfo,
	};

	/** Calls the appropriate create method depending on the given element */
	public static ScriptElement createElement(Class<? extends ScriptElement> dataType, UUID sourceId, ScriptDocument document, ScriptElement previous) throws IllegalArgumentException {
		// The class is compared with equals, so a subclass of one of these types is not recognized
		// and falls through to the exception. Only the ten listed kinds are supported: previous is
		// used only for scenes and frames, and plots are always created with addMissing set to
		// true.
		if (dataType.equals(Station.class)) {
			return createStation(sourceId, document);
		} else if (dataType.equals(Step.class)) {
			return createStep(sourceId, document);
		} else if (dataType.equals(Scene.class)) {
			return createScene(sourceId, document, previous);
		} else if (dataType.equals(Frame.class)) {
			return createFrame(sourceId, document, previous);
		} else if (dataType.equals(Plot.class)) {
			return createPlot(sourceId, document, true);
		} else if (dataType.equals(Character.class)) {
			return createCharacter(sourceId, document);
		} else if (dataType.equals(Location.class)) {
			return createLocation(sourceId, document);
		} else if (dataType.equals(Note.class)) {
			return createNote(sourceId, document);
		} else if (dataType.equals(Fragment.class)) {
			return createFragment(sourceId, document);
		} else if (dataType.equals(FileReference.class)) {
			return createFileReference(sourceId, document);
		} else {
			// Any other class, such as TimeOfDay, Revision or the text-settings types, ends up
			// here with its simple name in the message.
			throw new IllegalArgumentException("Unknown ScriptElement type: " + dataType.getSimpleName());
		}
	}

	/** Searches the propertyInfos of this class for the given ID and returns the match.
	 * Returns <code>null</code> if no such PropertyInfo is found. */
	public static PropertyInfo getPropertyInfo(int propertyID) {
		// Scans only this class's own fields. A field is checked only if its declared type is
		// PropertyInfo or a subtype and its name starts with k and ends with Info. Arrays such as
		// kShowColumnInfos and kTagProperties, and fields such as kCurrentRevision or
		// kColumnCharactersSorting, are skipped, so the guidance and show-column descriptors can't
		// be found here.
		Field[] declaredFields = ScriptElementFactory.class.getDeclaredFields();
		for (Field field : declaredFields) {
			Class<?> type = field.getType();
			if (PropertyInfo.class.isAssignableFrom(type)) {
				String name = field.getName();
				if (name.startsWith("k") && name.endsWith("Info")) {
					try {
						PropertyInfo propertyInfo = (PropertyInfo) field.get(null);
						// The first match in getDeclaredFields order is returned. If two fields
						// share an ID, which one comes back is not fixed, because that order is
						// unspecified. Each call repeats the whole reflective scan.
						if (propertyInfo.getID() == propertyID) {
							return propertyInfo;
						}
					} catch (IllegalArgumentException iae) {
						// Access failures become AssertionError, while a field holding null would
						// fail on getID; with no match at all the method returns null.
						throw (AssertionError) new AssertionError().initCause(iae);
					} catch (IllegalAccessException iae) {
						throw (AssertionError) new AssertionError().initCause(iae);
					}
				}
			}
		}
		return null;
	}

}
