/*
 * Supplies the built-in text settings: named paragraph specs grouped into arrays per document
 * type, and the page templates (paper size, margins, font, specs, hint) that the TextSettings base
 * class requests through the overridden hooks. Novels get A4 and US Letter standard pages built
 * from kNovelStandardPageSpecs. Other document types also get two screenplay templates in Courier
 * Prime, because only they pass two distinct spec arrays. User templates choose letter or A4
 * through preferUsLetterPaperSize(), and every template built here passes through
 * initFooterDocument. The static spec fields must stay in declaration order, since later fields
 * clone or list earlier ones.
 */
package com.obrivik.model.textsettings;

import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.util.Length;

import java.util.UUID;

public class DefaultTextSettings extends TextSettings {
	
	/**
	 * Font family handed to both novel user templates by createUserTemplateNovel; the movie user
	 * template names its own family instead.
	 */
	public static final String kNovelUserDefaultFont="Fira Sans OT";
	/**
	 * Font set on several user heading and quote specs below; the novel heading clones set it
	 * again on top of the movie specs.
	 */
	public static final String kNovelUserAlternateFont="Charter";

	/**
	 * Passes kNormalSpec.name for both name arguments of the TextSettings constructor, so both
	 * refer to the "normal" spec declared below.
	 */
	public DefaultTextSettings(I18n i18n, UUID fileId) {
		super(i18n, fileId, kNormalSpec.name, kNormalSpec.name);
	}
	
	/**
	 * Copy constructor behind both clone overloads; it is package-private, so outside code copies
	 * through clone.
	 */
	DefaultTextSettings(I18n i18n, DefaultTextSettings other, CloneFactory cloneFactory) {
		super(i18n, other, cloneFactory);
	}

	@Override
	public DefaultTextSettings clone() {
		// Keeps this instance's I18n and passes no CloneFactory; the two-argument overload is the
		// way to change either.
		return new DefaultTextSettings(fI18n, this, null);
	}
	
	@Override
	public DefaultTextSettings clone(I18n i18n, CloneFactory cloneFactory) {
		return new DefaultTextSettings(i18n, this, cloneFactory);
	}
	
	/**
	 * A negative 0.4in numbering indent shared by the user and standard-page templates. The A4
	 * variants convert it to millimetres to match their millimetre margins.
	 */
	public static final Length kNumberingIndent = new Length("-0.4in");

	@Override
	protected void createDefaultTemplates(DocumentType documentType) {
		// NOVEL passes the same array twice, which makes the reference check in the helper skip
		// the script templates; every other type passes two different arrays and gets them.
		switch (documentType) {
		case NOVEL:
			createDefaultTemplates(kNovelStandardPageSpecs, kNovelStandardPageSpecs);
			break;
		default:
			createDefaultTemplates(kMovieStandardPageSpecs, kMovieWritersGuildSpecs);
			break;
		}
	}

	private void createDefaultTemplates(ParagraphSettingsSpec[] standardSpecs, ParagraphSettingsSpec[] scriptSpecs) {
		createStandardPageTemplateDinA4(this, fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_A4), true, standardSpecs);
		createStandardPageTemplateUsLetter(this, fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_LETTER), true, standardSpecs);
		// script templates are only added when separate script specs are given
		if(scriptSpecs!=standardSpecs) {
			// The A4 script template gives its margins in inches and converts them to millimetres
			// to match the 210mm x 297mm page. The length after the 12pt font size is a fixed 12pt
			// rather than a %fh value as in the other templates.
			TextSettingsTemplate template=createTemplate(fI18n.format(Messages.DEFAULT_TEXT_SETTINGS_SCRIPT_STANDARD_A4), true,
					new Length("210mm"), new Length("297mm"),
					new Length("1.7in").toUnit(Length.Unit.MM), new Length("1.1in").toUnit(Length.Unit.MM),
					new Length("0.5in").toUnit(Length.Unit.MM), new Length("0.5in").toUnit(Length.Unit.MM),
					new Length("12pt"), new Length("12pt"),
					kNumberingIndentLeft.toUnit(Length.Unit.MM), kNumberingIndentRight.toUnit(Length.Unit.MM),
					scriptSpecs, "Courier Prime", 12, new Length("12pt"), 0.0,
					fI18n.format(Messages.SCRIPT_TEXT_SETTINGS_TEMPLATE_STANDARD_HINT));
			// Script templates come straight from createTemplate, so they need the same
			// initFooterDocument call that the static helpers make.
			initFooterDocument(template);
			// The letter counterpart keeps inch units; its margins (1.08in, 0.49in) differ
			// slightly from the A4 template's 1.1in and 0.5in before conversion.
			template=createTemplate(fI18n.format(Messages.DEFAULT_TEXT_SETTINGS_SCRIPT_STANDARD_LETTER), true,
					new Length("8.5in"), new Length("11.0in"),
					new Length("1.7in"), new Length("1.08in"),
					new Length("0.49in"), new Length("0.49in"),
					new Length("12pt"), new Length("12pt"),
					kNumberingIndentLeft, kNumberingIndentRight,
					scriptSpecs, "Courier Prime", 12, new Length("12pt"), 0.0,
					fI18n.format(Messages.SCRIPT_TEXT_SETTINGS_TEMPLATE_STANDARD_HINT));
			initFooterDocument(template);
		}
	}

	@Override
	protected TextSettingsTemplate createUserTemplate(DocumentType documentType) {
		// Same split as createDefaultTemplates: only NOVEL is special, and every other document
		// type gets the movie layout.
		switch (documentType) {
		case NOVEL:
			return createUserTemplateNovel();
		default:
			return createUserTemplateMovie();
		}
	}

	/**
	 * Built inline rather than through createUserTemplateUsLetter or createUserTemplateDinA4. It
	 * differs from them in three ways: a fixed DejaVu Sans family, Length.HUNDRED_PERCENT after
	 * the font size instead of 120%fh, and a first margin adjusted by kNumberingIndent.
	 */
	private TextSettingsTemplate createUserTemplateMovie() {
		TextSettingsTemplate template;
		if(preferUsLetterPaperSize()) {
			// The first margin is 0.7in minus kNumberingIndent; with the indent at -0.4in, a plain
			// difference gives 1.1in, which is 0.4in more than the novel user template's 0.7in.
			template=createTemplate(fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER), false,
					new Length("8.5in"), new Length("11in"),
					new Length("0.7in").subtract(kNumberingIndent), new Length("1.0in"),
					new Length("1.0in"), new Length("0.5in"),
					new Length("0.33in"), new Length("0.33in"),
					kNumberingIndent, kNumberingIndentRight,
					kMovieDefaultSpecs, "DejaVu Sans",
					12, Length.HUNDRED_PERCENT, 0.0, fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER_HINT));
		} else {
			// Letter figures in millimetres: 17.78mm = 0.7in, 25.4mm = 1.0in, 12.7mm = 0.5in,
			// 8.382mm = 0.33in. The first margin is again reduced by the negative inch indent, as
			// in the letter branch.
			template=createTemplate(fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER), false,
					new Length("210mm"), new Length("297mm"),
					new Length("17.78mm").subtract(kNumberingIndent), new Length("25.4mm"),
					new Length("25.4mm"), new Length("12.7mm"),
					new Length("8.382mm"), new Length("8.382mm"),
					kNumberingIndent.toUnit(Length.Unit.MM), kNumberingIndentRight.toUnit(Length.Unit.MM),
					kMovieDefaultSpecs, "DejaVu Sans",
					12, Length.HUNDRED_PERCENT, 0.0, fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER_HINT));
		}
		// Runs after either branch, so both paper sizes get the same footer setup.
		initFooterDocument(template);
		return template;
	}

	/**
	 * Unlike the movie case, both paper sizes go through the shared static helpers, with
	 * kNovelUserDefaultFont and kNovelDefaultSpecs.
	 */
	private TextSettingsTemplate createUserTemplateNovel() {
		if(preferUsLetterPaperSize()) {
			return createUserTemplateUsLetter(this, fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER), kNovelUserDefaultFont, kNovelDefaultSpecs);
		} else {
			return createUserTemplateDinA4(this, fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER), kNovelUserDefaultFont, kNovelDefaultSpecs);
		}
	}

	/**
	 * Takes the target TextSettings as an argument instead of using this, so it can be called from
	 * static context. Margins are 28.4mm, 28.4mm, 34.1mm and 22.4mm; the 150%fh after the 12pt
	 * font size works out to 18pt.
	 */
	protected static TextSettingsTemplate createStandardPageTemplateDinA4(TextSettings settings, String title,
			boolean standard, ParagraphSettingsSpec[] specs) {
		TextSettingsTemplate template=settings.createTemplate(title, standard,
				new Length("210mm"), new Length("297mm"),
				new Length("28.4mm"), new Length("28.4mm"),
				new Length("34.1mm"), new Length("22.4mm"),
				new Length("7.6mm"), new Length("7.6mm"),
				kNumberingIndent.toUnit(Length.Unit.MM), kNumberingIndentRight.toUnit(Length.Unit.MM),
				specs,
				"Courier Prime", 12, new Length("150%fh"),
				0.0, settings.getI18n().format(Messages.TEXT_SETTINGS_STANARD_PAGE_HINT));
		initFooterDocument(template);
		return template;
	}

	/**
	 * Mirrors createUserTemplateUsLetter in millimetres (17.78mm = 0.7in, 25.4mm = 1in, 12.7mm =
	 * 0.5in, 8.382mm = 0.33in). Its 120%fh comes to 14.4pt at a 12pt normal size.
	 */
	protected static TextSettingsTemplate createUserTemplateDinA4(TextSettings settings, String title,
			String defaultFontFamily, ParagraphSettingsSpec[] specs) {
		TextSettingsTemplate template=settings.createTemplate(title, false,
				new Length("210mm"), new Length("297mm"),
				new Length("17.78mm"), new Length("25.4mm"),
				new Length("25.4mm"), new Length("12.7mm"),
				new Length("8.382mm"), new Length("8.382mm"),
				kNumberingIndent.toUnit(Length.Unit.MM), kNumberingIndentRight.toUnit(Length.Unit.MM),
				specs,
				defaultFontFamily, 12, new Length("120%fh"),
				0.0, settings.getI18n().format(Messages.TEXT_SETTINGS_TEMPLATE_USER_HINT));
		initFooterDocument(template);
		return template;
	}

	/**
	 * Same Courier Prime 12 and 150%fh as the A4 standard page, but with its own inch margins.
	 * Where A4 uses 7.6mm twice it has 0.0in and 12pt, and it uses kNumberingIndent without
	 * conversion.
	 */
	protected static TextSettingsTemplate createStandardPageTemplateUsLetter(TextSettings settings, String title,
			boolean standard, ParagraphSettingsSpec[] specs) {
		TextSettingsTemplate template=settings.createTemplate(title, standard,
				new Length("8.5in"), new Length("11.0in"),
				new Length("1.249in"), new Length("1.249in"),
				new Length("1.0in"), new Length("0.666in"),
				new Length("0.0in"), new Length("12pt"),
				kNumberingIndent, kNumberingIndentRight,
				specs,
				"Courier Prime", 12, new Length("150%fh"),
				0.0, settings.getI18n().format(Messages.TEXT_SETTINGS_STANARD_PAGE_HINT));
		initFooterDocument(template);
		return template;
	}

	/**
	 * Letter user template with a font chosen by the caller; createUserTemplateNovel uses it for
	 * novels.
	 */
	protected static TextSettingsTemplate createUserTemplateUsLetter(TextSettings settings, String title,
			String defaultFontFamily, ParagraphSettingsSpec[] specs) {
		TextSettingsTemplate template=settings.createTemplate(title, false,
				new Length("8.5in"), new Length("11in"),
				new Length("0.7in"), new Length("1.0in"),
				new Length("1.0in"), new Length("0.5in"),
				new Length("0.33in"), new Length("0.33in"),
				kNumberingIndent, kNumberingIndentRight,
				specs,
				defaultFontFamily, 12, new Length("120%fh"),
				0.0, settings.getI18n().format(Messages.TEXT_SETTINGS_TEMPLATE_USER_HINT));
		initFooterDocument(template);
		return template;
	}

	/**
	 * For NOVEL this returns the standard-page array, not kNovelDefaultSpecs; other types get the
	 * user movie array kMovieDefaultSpecs.
	 */
	@Override
	protected ParagraphSettingsSpec[] getDefaultParagraphSpecs(DocumentType documentType) {
		switch (documentType) {
		case NOVEL:
			return kNovelStandardPageSpecs;
		default:
			return kMovieDefaultSpecs;
		}
	}

	/**
	 * documentType is ignored and the name depends only on the paper preference. It uses the same
	 * message keys as the titles of the two standard templates in createDefaultTemplates, so the
	 * strings match only while those keys stay in sync.
	 */
	@Override
	protected String getStandardLayoutTemplateName(DocumentType documentType) {
		if(preferUsLetterPaperSize()) {
			return fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_LETTER);
		}
		return fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_A4);
	}

	/**
	 * Gives even and odd page footers the same two values, mode 0 and shown, through
	 * initFooterSettings. Every template built in this class passes through here once, after
	 * createTemplate returns.
	 */
	static void initFooterDocument(TextSettingsTemplate template) {
		initFooterSettings(template.getFooterSettingsForEvenPages());
		initFooterSettings(template.getFooterSettingsForOddPages());
	}

	static void initFooterSettings(HeaderFooterSettings footerSettings) {
		footerSettings.setValueNoUndo(null, PropertyIDs.PAGE_HEADER_FOOTER_MODE, 0);
		footerSettings.setValueNoUndo(null, PropertyIDs.PAGE_HEADER_FOOTER_SHOW, true);
	}

	/**
	 * Heading spec for the standard-page arrays: flags only, with no spacing, unlike
	 * kDefaultHeadingSpec, which shares the name "heading".
	 */
	public static final ParagraphSettingsSpec kStandardPageHeadingSpec=new ParagraphSettingsSpec("heading",
			Messages.SPEC_NAME_HEADING, null).
			addFlag(ParagraphSettingsSpec.Flag.BOLD).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	/**
	 * Same name as kStandardPageHeadingSpec, but adds 200%fh above (24pt at a 12pt normal size)
	 * and Length.HUNDRED_PERCENT below.
	 */
	public static final ParagraphSettingsSpec kDefaultHeadingSpec=new ParagraphSettingsSpec("heading",
			Messages.SPEC_NAME_HEADING, null).
			setSpacingTop(new Length("200%fh")). // Normal Fontsize*2
			setSpacingBottom(Length.HUNDRED_PERCENT).
			addFlag(ParagraphSettingsSpec.Flag.BOLD).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	/**
	 * The standard heading1 to heading9 specs carry only flags. Each has a user counterpart with
	 * the same name, and some of those add a %fh font size.
	 */
	public static final ParagraphSettingsSpec kHeading1Spec=new ParagraphSettingsSpec("heading1",
			Messages.SPEC_NAME_HEADING_1, null).
			addFlag(ParagraphSettingsSpec.Flag.BOLD).addFlag(ParagraphSettingsSpec.Flag.ALL_CAPS).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	/**
	 * At 175%fh, user movie heading1 is 21pt at a 12pt normal size.
	 */
	public static final ParagraphSettingsSpec kUserMovieHeading1Spec=new ParagraphSettingsSpec("heading1",
			Messages.SPEC_NAME_HEADING_1, null).
			setFontSize(new Length("175%fh")).
			addFlag(ParagraphSettingsSpec.Flag.BOLD).addFlag(ParagraphSettingsSpec.Flag.ALL_CAPS).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	/**
	 * Starts from the movie heading1 spec and adds kNovelUserAlternateFont, which the movie
	 * version does not set. It must follow kUserMovieHeading1Spec because static fields initialise
	 * in order.
	 */
	public static final ParagraphSettingsSpec kUserNovelHeading1Spec=kUserMovieHeading1Spec.clone().setFontName(kNovelUserAlternateFont);
	public static final ParagraphSettingsSpec kHeading2Spec=new ParagraphSettingsSpec("heading2",
			Messages.SPEC_NAME_HEADING_2, null).
			addFlag(ParagraphSettingsSpec.Flag.ITALIC).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	/**
	 * 150%fh is 18pt at a 12pt normal size; unlike kHeading2Spec, this spec also adds ALL_CAPS and
	 * names kNovelUserAlternateFont.
	 */
	public static final ParagraphSettingsSpec kUserMovieHeading2Spec=new ParagraphSettingsSpec("heading2",
			Messages.SPEC_NAME_HEADING_2, null).
			setFontName(kNovelUserAlternateFont).setFontSize(new Length("150%fh")).
			addFlag(ParagraphSettingsSpec.Flag.ITALIC).addFlag(ParagraphSettingsSpec.Flag.ALL_CAPS).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	/**
	 * Sets the font that kUserMovieHeading2Spec already carries, so the novel spec's font equals
	 * the movie one.
	 */
	public static final ParagraphSettingsSpec kUserNovelHeading2Spec=kUserMovieHeading2Spec.clone().setFontName(kNovelUserAlternateFont);
	public static final ParagraphSettingsSpec kHeading3Spec=new ParagraphSettingsSpec("heading3",
			Messages.SPEC_NAME_HEADING_3, null).
			addFlag(ParagraphSettingsSpec.Flag.BOLD).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	/**
	 * 133%fh is about 16pt at a 12pt normal size.
	 */
	public static final ParagraphSettingsSpec kUserMovieHeading3Spec=new ParagraphSettingsSpec("heading3",
			Messages.SPEC_NAME_HEADING_3, null).
			setFontName(kNovelUserAlternateFont).setFontSize(new Length("133%fh")).
			addFlag(ParagraphSettingsSpec.Flag.BOLD).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	/**
	 * Same pattern as kUserNovelHeading2Spec: the font set here is already on the movie spec.
	 */
	public static final ParagraphSettingsSpec kUserNovelHeading3Spec=kUserMovieHeading3Spec.clone().setFontName(kNovelUserAlternateFont);
	public static final ParagraphSettingsSpec kHeading4Spec=new ParagraphSettingsSpec("heading4",
			Messages.SPEC_NAME_HEADING_4, null).
			addFlag(ParagraphSettingsSpec.Flag.ITALIC).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	/**
	 * 120%fh here and 110%fh for heading5 give 14.4pt and 13.2pt at a 12pt normal size. From
	 * heading6 on, the user specs match the standard ones flag for flag.
	 */
	public static final ParagraphSettingsSpec kUserHeading4Spec=new ParagraphSettingsSpec("heading4",
			Messages.SPEC_NAME_HEADING_4, null).
			setFontSize(new Length("120%fh")).
			addFlag(ParagraphSettingsSpec.Flag.ITALIC).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	public static final ParagraphSettingsSpec kHeading5Spec=new ParagraphSettingsSpec("heading5",
			Messages.SPEC_NAME_HEADING_5, null).
			addFlag(ParagraphSettingsSpec.Flag.BOLD).addFlag(ParagraphSettingsSpec.Flag.UNDERLINED).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	public static final ParagraphSettingsSpec kUserHeading5Spec=new ParagraphSettingsSpec("heading5",
			Messages.SPEC_NAME_HEADING_5, null).
			setFontSize(new Length("110%fh")).
			addFlag(ParagraphSettingsSpec.Flag.BOLD).addFlag(ParagraphSettingsSpec.Flag.UNDERLINED).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	public static final ParagraphSettingsSpec kHeading6Spec=new ParagraphSettingsSpec("heading6",
			Messages.SPEC_NAME_HEADING_6, null).
			addFlag(ParagraphSettingsSpec.Flag.ITALIC).addFlag(ParagraphSettingsSpec.Flag.UNDERLINED).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	public static final ParagraphSettingsSpec kUserHeading6Spec=new ParagraphSettingsSpec("heading6",
			Messages.SPEC_NAME_HEADING_6, null).
			addFlag(ParagraphSettingsSpec.Flag.ITALIC).addFlag(ParagraphSettingsSpec.Flag.UNDERLINED).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	public static final ParagraphSettingsSpec kHeading7Spec=new ParagraphSettingsSpec("heading7",
			Messages.SPEC_NAME_HEADING_7, null).
			addFlag(ParagraphSettingsSpec.Flag.UNDERLINED).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	public static final ParagraphSettingsSpec kUserHeading7Spec=new ParagraphSettingsSpec("heading7",
			Messages.SPEC_NAME_HEADING_7, null).
			addFlag(ParagraphSettingsSpec.Flag.UNDERLINED).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	public static final ParagraphSettingsSpec kHeading8Spec=new ParagraphSettingsSpec("heading8",
			Messages.SPEC_NAME_HEADING_8, null).
			addFlag(ParagraphSettingsSpec.Flag.BOLD).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	public static final ParagraphSettingsSpec kUserHeading8Spec=new ParagraphSettingsSpec("heading8",
			Messages.SPEC_NAME_HEADING_8, null).
			addFlag(ParagraphSettingsSpec.Flag.BOLD).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	public static final ParagraphSettingsSpec kHeading9Spec=new ParagraphSettingsSpec("heading9",
			Messages.SPEC_NAME_HEADING_9, null).
			addFlag(ParagraphSettingsSpec.Flag.ITALIC).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	public static final ParagraphSettingsSpec kUserHeading9Spec=new ParagraphSettingsSpec("heading9",
			Messages.SPEC_NAME_HEADING_9, null).
			addFlag(ParagraphSettingsSpec.Flag.ITALIC).addFlag(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER);
	/**
	 * kNormalSpec and kUserNormalSpec are separate objects with the same settings. Every array
	 * except kNovelDefaultSpecs uses the first; the constructor also hands its name to
	 * TextSettings.
	 */
	public static final ParagraphSettingsSpec kNormalSpec=new ParagraphSettingsSpec("normal", Messages.SPEC_NAME_NORMAL, null);
	public static final ParagraphSettingsSpec kUserNormalSpec=new ParagraphSettingsSpec("normal", Messages.SPEC_NAME_NORMAL, null);
	/**
	 * Listed unchanged in every spec array of this class.
	 */
	public static final ParagraphSettingsSpec kFootnoteSpec=new ParagraphSettingsSpec("footnote",
			Messages.SPEC_NAME_FOOTNOTE, null).
			setLeftIndent(new Length("22pt")).setFontSize(new Length("75%fh")); // 9pt with a normal font size of 12pt
	/**
	 * Has 36pt indents on both sides. kUserQuoteSpec adds 75%fh spacing (9pt at a 12pt normal
	 * size) and kNovelUserAlternateFont, and only kNovelDefaultSpecs uses that variant.
	 */
	public static final ParagraphSettingsSpec kQuoteSpec=new ParagraphSettingsSpec("quote", Messages.SPEC_NAME_QUOTE, null).
			setLeftIndent(new Length("36pt")).setRightIndent(new Length("36pt")).
			addFlag(ParagraphSettingsSpec.Flag.ITALIC);
	public static final ParagraphSettingsSpec kUserQuoteSpec=new ParagraphSettingsSpec("quote", Messages.SPEC_NAME_QUOTE, null).
			setLeftIndent(new Length("36pt")).setRightIndent(new Length("36pt")).
			setSpacingTop(new Length("75%fh")).setSpacingBottom(new Length("75%fh")). // Normal Fontsize*0.75
			setFontName(kNovelUserAlternateFont).
			addFlag(ParagraphSettingsSpec.Flag.ITALIC);
	/**
	 * Copies only the name, label, icon name and flags of ScriptTextSettings.kPrimaryHeadingSpec,
	 * so this spec shares that heading's name; no other settings of that spec are carried over.
	 */
	public static final ParagraphSettingsSpec kSceneHeadingSpec=new ParagraphSettingsSpec(ScriptTextSettings.kPrimaryHeadingSpec.name,
			ScriptTextSettings.kPrimaryHeadingSpec.label, ScriptTextSettings.kPrimaryHeadingSpec.iconName).
			setFlags(ScriptTextSettings.kPrimaryHeadingSpec.flags);
	// for default movie textsettings (not desirable in a standard page template):
	public static final ParagraphSettingsSpec kMovieDefaultSpecs[]={
			kDefaultHeadingSpec,
			kUserMovieHeading1Spec,
			kUserMovieHeading2Spec,
			kUserMovieHeading3Spec,
			kUserHeading4Spec,
			kUserHeading5Spec,
			kUserHeading6Spec,
			kUserHeading7Spec,
			kUserHeading8Spec,
			kUserHeading9Spec,
			kNormalSpec,
			kQuoteSpec,
			kFootnoteSpec,
			kSceneHeadingSpec,
			ScriptTextSettings.kShotSpec,
			ScriptTextSettings.kGeneralSpec,
			ScriptTextSettings.kScriptSpec,
			ScriptTextSettings.kDialogSpec,
			ScriptTextSettings.kDialogNameSpec,
			ScriptTextSettings.kParentheticalSpec,
			ScriptTextSettings.kTransitionSpec,
			};
	// for standard templates:
	public static final ParagraphSettingsSpec kMovieStandardPageSpecs[]={
			kStandardPageHeadingSpec, kHeading1Spec, kHeading2Spec, kHeading3Spec, kHeading4Spec,
			kHeading5Spec, kHeading6Spec, kHeading7Spec, kHeading8Spec, kHeading9Spec,
			kNormalSpec,
			kQuoteSpec,
			kFootnoteSpec,
			kSceneHeadingSpec,
			ScriptTextSettings.kShotSpec,
			ScriptTextSettings.kGeneralSpec,
			ScriptTextSettings.kScriptSpec,
			ScriptTextSettings.kDialogSpec,
			ScriptTextSettings.kDialogNameSpec,
			ScriptTextSettings.kParentheticalSpec,
			ScriptTextSettings.kTransitionSpec,
			};
	/**
	 * Holds the same specs in the same order as kMovieStandardPageSpecs but is a separate array
	 * object. createDefaultTemplates relies on that difference in identity to add the script
	 * templates.
	 */
	public static final ParagraphSettingsSpec kMovieWritersGuildSpecs[]={
			kStandardPageHeadingSpec, kHeading1Spec, kHeading2Spec, kHeading3Spec, kHeading4Spec,
			kHeading5Spec, kHeading6Spec, kHeading7Spec, kHeading8Spec, kHeading9Spec,
			kNormalSpec,
			kQuoteSpec,
			kFootnoteSpec,
			kSceneHeadingSpec,
			ScriptTextSettings.kShotSpec,
			ScriptTextSettings.kGeneralSpec,
			ScriptTextSettings.kScriptSpec,
			ScriptTextSettings.kDialogSpec,
			ScriptTextSettings.kDialogNameSpec,
			ScriptTextSettings.kParentheticalSpec,
			ScriptTextSettings.kTransitionSpec,
			};
	/**
	 * Uses kDefaultHeadingSpec with its spacing rather than the standard-page heading, and of the
	 * script specs only the general and novel ones. getDefaultParagraphSpecs also returns this
	 * array for NOVEL.
	 */
	public static final ParagraphSettingsSpec kNovelStandardPageSpecs[]={
			kDefaultHeadingSpec, kHeading1Spec, kHeading2Spec, kHeading3Spec, kHeading4Spec,
			kHeading5Spec, kHeading6Spec, kHeading7Spec, kHeading8Spec, kHeading9Spec,
			kNormalSpec,
			kQuoteSpec,
			kFootnoteSpec,
			kSceneHeadingSpec,
			ScriptTextSettings.kGeneralSpec,
			ScriptTextSettings.kNovelSpec,
			};
	// for default novel textsettings (not desirable in a standard page template):
	public static final ParagraphSettingsSpec kNovelDefaultSpecs[]={
			kDefaultHeadingSpec,
			kUserNovelHeading1Spec,
			kUserNovelHeading2Spec,
			kUserNovelHeading3Spec,
			kUserHeading4Spec,
			kUserHeading5Spec,
			kUserHeading6Spec,
			kUserHeading7Spec,
			kUserHeading8Spec,
			kUserHeading9Spec,
			kUserNormalSpec,
			kUserQuoteSpec,
			kFootnoteSpec,
			kSceneHeadingSpec,
			ScriptTextSettings.kGeneralSpec,
			ScriptTextSettings.kNovelSpec,
			};

}
