/*
 * Defines the text settings for script documents: paragraph specs for movie scripts (scene
 * headings, shots, action, dialog, character names, parentheticals, transitions) and for novels,
 * plus page layout templates in A4 and US Letter. The base class calls the overridden hooks.
 * initDefaults sets layout properties per document type, and createDefaultTemplates and
 * createUserTemplate build the templates. getDefaultParagraphSpecs and
 * getStandardLayoutTemplateName pick the spec set and the template name. In every switch, NOVEL
 * takes the novel branch and any other type takes the movie branch. Movie templates pass through
 * adjustDefaultTemplateSettings, which adds a page-number header; novel templates come from
 * DefaultTextSettings helpers and skip that step.
 */
package com.obrivik.model.textsettings;

import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextField;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.util.Length;

import java.util.UUID;

public class ScriptTextSettings extends TextSettings
{

	/**
	 * The action spec's name "script" is passed to the base constructor twice. kNovelSpec reuses
	 * that same name, so both the movie and the novel spec sets contain a spec called "script".
	 */
	public ScriptTextSettings(I18n i18n, UUID settingsUuid)
	{
		super(i18n, settingsUuid, kScriptSpec.name, kScriptSpec.name);
	}

	/**
	 * Copy constructor behind both clone methods; it is package-private, so outside code copies
	 * through clone.
	 */
	ScriptTextSettings(I18n i18n, ScriptTextSettings sourceSettings, CloneFactory factory)
	{
		super(i18n, sourceSettings, factory);
	}

	@Override
	public ScriptTextSettings clone()
	{
		// Keeps this object's I18n and passes no CloneFactory.
		return new ScriptTextSettings(fI18n, this, null);
	}

	@Override
	public ScriptTextSettings clone(I18n i18n, CloneFactory factory)
	{
		return new ScriptTextSettings(i18n, this, factory);
	}

	@Override
	protected void initDefaults(DocumentType type)
	{
		// Base defaults are set first so the type-specific values below override them; types other
		// than MOVIE and NOVEL keep only the base defaults.
		super.initDefaults(type);
		if (type == DocumentType.MOVIE)
			{
				setValueNoUndo(this, PropertyIDs.LAYOUT_SHOW_NUMBERS, true);
				setValueNoUndo(this, PropertyIDs.LAYOUT_NUMBERING_PLACEMENT, 1);
				setValueNoUndo(this, PropertyIDs.LAYOUT_SHOW_SCENE_HEADINGS, true);
				setValueNoUndo(this, PropertyIDs.LAYOUT_SHOW_SUB_NUMBERS, true);
			}
		else if (type == DocumentType.NOVEL)
			{
				// Novels hide numbering and scene headings and use a different scene spacing mode
				// instead.
				setValueNoUndo(this, PropertyIDs.LAYOUT_SHOW_NUMBERS, false);
				setValueNoUndo(this, PropertyIDs.LAYOUT_SHOW_SCENE_HEADINGS, false);
				setValueNoUndo(this, PropertyIDs.LAYOUT_SCENE_SPACING_MODE, 2);
			}
	}

	@Override
	public boolean alwaysSaveValue(Property property)
	{
		// initDefaults sets both of these differently per document type; returning true saves them
		// whatever the base rule would decide, and all other properties defer to the base.
		switch (property.getID())
		{
			case PropertyIDs.LAYOUT_SHOW_SCENE_HEADINGS:
			case PropertyIDs.LAYOUT_SCENE_SPACING_MODE:
			{
				return true;
			}
			default:
			{
				return super.alwaysSaveValue(property);
			}
		}
	}

	// --- default templates ----------------------------------------

	public static Length kStandardMarginLeft = new Length("1.5in");
	/**
	 * These lengths are read by the paragraph specs below, so they must stay declared above them:
	 * static initializers run in text order.
	 */
	public static Length kStandardMarginRight = new Length("1.0in");
	public static Length kStandardMarginTop = new Length("0.5in");
	public static Length kStandardMarginBottom = new Length("1.0in");
	public static Length kStandardLineHeight = new Length("12pt");
	public static Length kSceneHeadingSpacing = new Length("24pt");

	@Override
	protected void createDefaultTemplates(DocumentType type)
	{
		// NOVEL gets the standard-page templates; MOVIE and every other type get the script
		// templates.
		switch (type)
		{
			case NOVEL:
			{
				createDefaultTemplatesNovel();
				break;
			}
			default:
			{
				createDefaultTemplatesMovie();
				break;
			}
		}
	}

	@Override
	protected TextSettingsTemplate createUserTemplate(DocumentType type)
	{
		// Same type split as createDefaultTemplates, but builds a single template and returns it.
		switch (type)
		{
			case NOVEL:
			{
				return createUserTemplateNovel();
			}
			default:
			{
				return createUserTemplateMovie();
			}
		}
	}

	private void createDefaultTemplatesMovie()
	{
		// The A4 template converts each inch margin and numbering indent to millimetres while line
		// heights stay in points: a 1.5in left margin becomes 38.1mm and a 0.5in top margin
		// becomes 12.7mm. The Letter template below uses the inch values unchanged.
		TextSettingsTemplate pageLayoutTemplate = null;

		// DIN A4
		pageLayoutTemplate =
			createTemplate(
				fI18n.format(Messages.SCRIPT_TEXT_SETTINGS_TEMPLATE_STANDARD_A4),
				true,
				new Length("210mm"),
				new Length("297mm"),
				kStandardMarginLeft.toUnit(Length.Unit.MM),
				kStandardMarginRight.toUnit(Length.Unit.MM),
				kStandardMarginTop.toUnit(Length.Unit.MM),
				kStandardMarginBottom.toUnit(Length.Unit.MM),
				kStandardLineHeight,
				kStandardLineHeight,
				kNumberingIndentLeft.toUnit(Length.Unit.MM),
				kNumberingIndentRight.toUnit(Length.Unit.MM),
				kMovieParagraphSpecs,
				"Courier Prime",
				12,
				kStandardLineHeight,
				0.0,
				fI18n.format(Messages.SCRIPT_TEXT_SETTINGS_TEMPLATE_STANDARD_HINT));
		// Each default template gets its header adjustment right after it is created, before the
		// next template replaces the local variable.
		adjustDefaultTemplateSettings(pageLayoutTemplate);

		// US Letter
		pageLayoutTemplate =
			createTemplate(
				fI18n.format(Messages.SCRIPT_TEXT_SETTINGS_TEMPLATE_STANDARD_LETTER),
				true,
				new Length("8.5in"),
				new Length("11.0in"),
				kStandardMarginLeft,
				kStandardMarginRight,
				kStandardMarginTop,
				kStandardMarginBottom,
				kStandardLineHeight,
				kStandardLineHeight,
				kNumberingIndentLeft,
				kNumberingIndentRight,
				kMovieParagraphSpecs,
				"Courier Prime",
				12,
				kStandardLineHeight,
				0.0,
				fI18n.format(Messages.SCRIPT_TEXT_SETTINGS_TEMPLATE_STANDARD_HINT));
		adjustDefaultTemplateSettings(pageLayoutTemplate);
	}

	private TextSettingsTemplate createUserTemplateMovie()
	{
		TextSettingsTemplate template = null;
		// Paper size follows the preference: Letter keeps inch values, A4 converts them to
		// millimetres. Specs, font and line heights match the defaults, but false is passed where
		// the default templates pass true.
		if (preferUsLetterPaperSize())
		{
			template =
				createTemplate(
					fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER),
					false,
					new Length("8.5in"),
					new Length("11in"),
					kStandardMarginLeft,
					kStandardMarginRight,
					kStandardMarginTop,
					kStandardMarginBottom,
					kStandardLineHeight,
					kStandardLineHeight,
					kNumberingIndentLeft,
					kNumberingIndentRight,
					kMovieParagraphSpecs,
					"Courier Prime",
					12,
					kStandardLineHeight,
					0.0,
					fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER_HINT));
		}
		else
		{
			template =
				createTemplate(
					fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER),
					false,
					new Length("210mm"),
					new Length("297mm"),
					kStandardMarginLeft.toUnit(Length.Unit.MM),
					kStandardMarginRight.toUnit(Length.Unit.MM),
					kStandardMarginTop.toUnit(Length.Unit.MM),
					kStandardMarginBottom.toUnit(Length.Unit.MM),
					kStandardLineHeight,
					kStandardLineHeight,
					kNumberingIndentLeft.toUnit(Length.Unit.MM),
					kNumberingIndentRight.toUnit(Length.Unit.MM),
					kMovieParagraphSpecs,
					"Courier Prime",
					12,
					kStandardLineHeight,
					0.0,
					fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER_HINT));
		}
		// The user template gets the same header adjustment as the default movie templates.
		adjustDefaultTemplateSettings(template);
		return template;
	}

	private void createDefaultTemplatesNovel()
	{
		// Novel templates use the shared DefaultTextSettings helpers with the novel spec set and
		// never reach adjustDefaultTemplateSettings, so this class adds no page-number header to
		// them.
		DefaultTextSettings.createStandardPageTemplateDinA4(
			this,
			fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_A4),
			true,
			kNovelStandardPageSpecs);
		DefaultTextSettings.createStandardPageTemplateUsLetter(
			this,
			fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_LETTER),
			true,
			kNovelStandardPageSpecs);
	}
	
	private TextSettingsTemplate createUserTemplateNovel()
	{
		// Chooses Letter or A4 by the same preference as the movie branch, without the header
		// adjustment.
		if (preferUsLetterPaperSize())
			return DefaultTextSettings.createStandardPageTemplateUsLetter(
				this,
				fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER),
				false,
				kNovelStandardPageSpecs);
		else
			return DefaultTextSettings.createStandardPageTemplateDinA4(
				this,
				fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER),
				false,
				kNovelStandardPageSpecs);					
	}

	@Override
	protected ParagraphSettingsSpec[] getDefaultParagraphSpecs(DocumentType type)
	{
		// Returns the shared static arrays themselves, not copies.
		switch (type)
		{
			case NOVEL:
			{
				return kNovelStandardPageSpecs;
			}
			case MOVIE:
			default:
			{
				return kMovieParagraphSpecs;
			}
		}
	}

	@Override
	protected String getStandardLayoutTemplateName(DocumentType type)
	{
		// The returned names are the same I18n messages used to name the default templates, chosen
		// by the preferred paper size.
		switch (type)
		{
			case NOVEL:
			{
				if (preferUsLetterPaperSize())
					return fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_LETTER);
				else
					return fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_A4);
			}
			case MOVIE:
			default:
			{
				if (preferUsLetterPaperSize())
					return fI18n.format(Messages.SCRIPT_TEXT_SETTINGS_TEMPLATE_STANDARD_LETTER);
				else
					return fI18n.format(Messages.SCRIPT_TEXT_SETTINGS_TEMPLATE_STANDARD_A4);
			}
		}
	}

	private void adjustDefaultTemplateSettings(TextSettingsTemplate template)
	{
		// Headers start on page 2; glyph spacing is stored in font-size-relative units.
		template.setValueNoUndo(this, PropertyIDs.PAGE_HEADER_START_PAGE, 2);
		template.setValueNoUndo(this, PropertyIDs.PARAGRAPH_GLYPH_SPACING, new Length(99.0F, Length.Unit.FONT_SIZE_RELATIVE));
		// Even-page and odd-page headers each get the same page-number text.
		setHeaderDocument(template.getHeaderSettingsForEvenPages());
		setHeaderDocument(template.getHeaderSettingsForOddPages());
	}

	// Appends tabs, a page number field and a period to the header text and enables the header.
	private void setHeaderDocument(HeaderFooterSettings header)
	{
		TextProperty textProperty =
			(TextProperty)header.findProperty(PropertyIDs.TEXT);
		// Without a TEXT property the header is neither changed nor enabled.
		if (textProperty == null)
			return;
		Document headerDocument = textProperty.getValue();
		// Each insert goes at the current text length, so the header ends with three tabs, the
		// page number field and a period. The method appends, so calling it twice on one header
		// adds a second number.
		headerDocument.insert(
			headerDocument.getTextLength(),
			"\t\t\t",
			headerDocument.getDefaultCharacterStyle());
		headerDocument.insert(
			headerDocument.getTextLength(),
			new TextField(TextField.Type.PAGE_NUMBER));
		headerDocument.insert(
			headerDocument.getTextLength(),
			".",
			headerDocument.getDefaultCharacterStyle());
		// The header is switched on only after its text has been extended.
		header.setValueNoUndo(this, PropertyIDs.PAGE_HEADER_FOOTER_SHOW, true);
		header.setValueNoUndo(this, PropertyIDs.PAGE_HEADER_FOOTER_MODE, 1);
	}

	// --- default paragraph specs ----------------------------------

	public final ParagraphStyle getPrimaryHeadingParagraphStyle()
	{
		// Looks the style up by the primary heading spec's name; both kMovieParagraphSpecs and
		// kNovelStandardPageSpecs include that spec.
		return getParagraphStyle(kPrimaryHeadingSpec.name);
	}

	public final CharacterStyle getPrimaryHeadingCharacterStyle()
	{
		return getCharacterStyle(kPrimaryHeadingSpec.name);
	}

	/**
	 * Scene heading: 24pt above, one line height below, all caps, numbered, no page break after
	 * it, and 20 passed to setMinLinesBeforePageBreak.
	 */
	public static final ParagraphSettingsSpec kPrimaryHeadingSpec =
		new ParagraphSettingsSpec(
			"primary heading",
			Messages.SPEC_NAME_SCENE_HEADING,
			null)
			.setSpacingTop(kSceneHeadingSpacing)
			.setSpacingBottom(kStandardLineHeight)
			.addFlag(ParagraphSettingsSpec.Flag.ALL_CAPS)
			.addFlag(ParagraphSettingsSpec.Flag.HAS_NUMBERING)
			.addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER)
			.setMinLinesBeforePageBreak(20);

	/**
	 * Same settings as the primary heading, under its own name and label.
	 */
	public static final ParagraphSettingsSpec kSecondaryHeadingSpec =
		new ParagraphSettingsSpec(
			"secondary heading",
			Messages.SPEC_NAME_SECONDARY_SCENE_HEADING,
			null)
			.setSpacingTop(kSceneHeadingSpacing)
			.setSpacingBottom(kStandardLineHeight)
			.addFlag(ParagraphSettingsSpec.Flag.ALL_CAPS)
			.addFlag(ParagraphSettingsSpec.Flag.HAS_NUMBERING)
			.addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER)
			.setMinLinesBeforePageBreak(20);

	/**
	 * Shot: one line height above and below, all caps, and no break after; unlike the headings it
	 * is not numbered.
	 */
	public static final ParagraphSettingsSpec kShotSpec =
		new ParagraphSettingsSpec(
			"shot",
			Messages.SPEC_NAME_SHOT,
			"camera")
			.setSpacingTop(kStandardLineHeight)
			.setSpacingBottom(kStandardLineHeight)
			.addFlag(ParagraphSettingsSpec.Flag.ALL_CAPS)
			.addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER)
			.setMinLinesBeforePageBreak(20);

	/**
	 * No spacing, indents or flags are set, so every value comes from the spec's defaults.
	 */
	public static final ParagraphSettingsSpec kGeneralSpec =
		new ParagraphSettingsSpec(
			"general",
			Messages.SPEC_NAME_GENERAL,
			"text normal");

	/**
	 * Action text, with one line height above; its name is also the settings name and kNovelSpec's
	 * name.
	 */
	public static final ParagraphSettingsSpec kScriptSpec =
		new ParagraphSettingsSpec(
			"script",
			Messages.SPEC_NAME_ACTION,
			"text action")
			.setSpacingTop(kStandardLineHeight);

	/**
	 * Dialog is narrowed by 1.0in on the left and 1.6in on the right.
	 */
	public static final ParagraphSettingsSpec kDialogSpec =
		new ParagraphSettingsSpec(
			"dialog",
			Messages.SPEC_NAME_DIALOG,
			"text dialog")
			.setLeftIndent(new Length("1.0in"))
			.setRightIndent(new Length("1.6in"));

	/**
	 * The character name sits 2.0in in, in all caps, and no page break may follow it.
	 */
	public static final ParagraphSettingsSpec kDialogNameSpec =
		new ParagraphSettingsSpec(
			"dialog name",
			Messages.SPEC_NAME_DIALOG_NAME,
			"text name")
			.setSpacingTop(kStandardLineHeight)
			.setLeftIndent(new Length("2.0in"))
			.addFlag(ParagraphSettingsSpec.Flag.ALL_CAPS)
			.addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);

	public static final ParagraphSettingsSpec kParentheticalSpec =
		new ParagraphSettingsSpec(
			"parenthetical",
			Messages.SPEC_NAME_PARENTHETICAL,
			"text parenthetical")
			.setFirstLineIndent(new Length("-0.1in"))
			.setLeftIndent(new Length("1.5in"))
			.setRightIndent(new Length("2.1in"))
			.addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);

	/**
	 * Transition: right-aligned between a 4.1in left and 0.4in right indent, all caps, with no
	 * page break before it.
	 */
	public static final ParagraphSettingsSpec kTransitionSpec =
		new ParagraphSettingsSpec(
			"transition",
			Messages.SPEC_NAME_SCENE_TRANSITION,
			"scene board")
			.setTextAlignment(TextAlignment.RIGHT)
			.setSpacingTop(kStandardLineHeight)
			.setLeftIndent(new Length("4.1in"))
			.setRightIndent(new Length("0.4in"))
			.addFlag(ParagraphSettingsSpec.Flag.ALL_CAPS)
			.addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_BEFORE);

	/**
	 * Movie spec set, used by the script templates and by getDefaultParagraphSpecs for non-novel
	 * types; the footnote spec is shared from DefaultTextSettings.
	 */
	public static final ParagraphSettingsSpec[] kMovieParagraphSpecs =
	{
		kPrimaryHeadingSpec,
		kSecondaryHeadingSpec,
		kShotSpec,
		kGeneralSpec,
		kScriptSpec,
		kDialogSpec,
		kDialogNameSpec,
		kParentheticalSpec,
		kTransitionSpec,
		DefaultTextSettings.kFootnoteSpec
	};

	/**
	 * Novel body text reuses the name "script" with its own label and style key, so the name given
	 * to the constructor exists in the novel set too.
	 */
	public static final ParagraphSettingsSpec kNovelSpec =
		new ParagraphSettingsSpec(
			ScriptTextSettings.kScriptSpec.name,
			Messages.SPEC_NAME_NORMAL,
			"text normal");

	/**
	 * Novel spec set: scene heading, nine numbered headings, general, body text, quote and
	 * footnote.
	 */
	public static final ParagraphSettingsSpec[] kNovelStandardPageSpecs =
	{
		kPrimaryHeadingSpec,
		DefaultTextSettings.kHeading1Spec,
		DefaultTextSettings.kHeading2Spec,
		DefaultTextSettings.kHeading3Spec,
		DefaultTextSettings.kHeading4Spec,
		DefaultTextSettings.kHeading5Spec,
		DefaultTextSettings.kHeading6Spec,
		DefaultTextSettings.kHeading7Spec,
		DefaultTextSettings.kHeading8Spec,
		DefaultTextSettings.kHeading9Spec,
		kGeneralSpec,
		kNovelSpec,
		DefaultTextSettings.kQuoteSpec,
		DefaultTextSettings.kFootnoteSpec
	};

	/**
	 * Same specs in the same order as kNovelStandardPageSpecs, held in a separate array instance.
	 */
	public static final ParagraphSettingsSpec[] kNovelDefaultSpecs =
	{
		kPrimaryHeadingSpec,
		DefaultTextSettings.kHeading1Spec,
		DefaultTextSettings.kHeading2Spec,
		DefaultTextSettings.kHeading3Spec,
		DefaultTextSettings.kHeading4Spec,
		DefaultTextSettings.kHeading5Spec,
		DefaultTextSettings.kHeading6Spec,
		DefaultTextSettings.kHeading7Spec,
		DefaultTextSettings.kHeading8Spec,
		DefaultTextSettings.kHeading9Spec,
		kGeneralSpec,
		kNovelSpec,
		DefaultTextSettings.kQuoteSpec,
		DefaultTextSettings.kFootnoteSpec
	};

}
