/*
 * Text settings for expose documents, with two behaviours chosen by document type. NOVEL uses the
 * static novel spec arrays and the DefaultTextSettings helpers with the Fira Sans OT font. Any
 * other type uses the movie spec arrays held in instance fields, which the four-argument
 * constructor lets a caller replace. preferUsLetterPaperSize chooses between US letter and A4 for
 * the user template and for the standard layout name. Clones share the spec arrays of their
 * original.
 */
package com.obrivik.model.textsettings;

import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.textengine.Color;
import com.obrivik.util.Length;

import java.util.UUID;

/**
 * Text settings for expose documents. Templates use A4 or letter format.
 */
public class ExposeTextSettings extends TextSettings {

  /* These arrays and variables define text settings for movie scripts. */
  public static final ParagraphSettingsSpec[] kMovieDefaultSpecs = {
      DefaultTextSettings.kDefaultHeadingSpec,
      DefaultTextSettings.kUserMovieHeading1Spec,
      DefaultTextSettings.kUserMovieHeading2Spec,
      DefaultTextSettings.kUserMovieHeading3Spec,
      DefaultTextSettings.kUserHeading4Spec,
      DefaultTextSettings.kUserHeading5Spec,
      DefaultTextSettings.kUserHeading6Spec,
      DefaultTextSettings.kUserHeading7Spec,
      DefaultTextSettings.kUserHeading8Spec,
      DefaultTextSettings.kUserHeading9Spec, DefaultTextSettings.kNormalSpec,
      DefaultTextSettings.kQuoteSpec, DefaultTextSettings.kFootnoteSpec };

  /**
   * Standard-page specs for movie scripts. They differ from kMovieDefaultSpecs in the first
   * heading spec and in using the plain heading 1–9 specs instead of the user variants.
   */
  public static final ParagraphSettingsSpec[] kMovieStandardPageSpecs = {
      DefaultTextSettings.kStandardPageHeadingSpec,
      DefaultTextSettings.kHeading1Spec, DefaultTextSettings.kHeading2Spec,
      DefaultTextSettings.kHeading3Spec, DefaultTextSettings.kHeading4Spec,
      DefaultTextSettings.kHeading5Spec, DefaultTextSettings.kHeading6Spec,
      DefaultTextSettings.kHeading7Spec, DefaultTextSettings.kHeading8Spec,
      DefaultTextSettings.kHeading9Spec, DefaultTextSettings.kNormalSpec,
      DefaultTextSettings.kQuoteSpec, DefaultTextSettings.kFootnoteSpec };

  /* These arrays define text settings for novels. */
  public static final ParagraphSettingsSpec[] kNovelStandardPageSpecs = {
      DefaultTextSettings.kDefaultHeadingSpec,
      DefaultTextSettings.kHeading1Spec, DefaultTextSettings.kHeading2Spec,
      DefaultTextSettings.kHeading3Spec, DefaultTextSettings.kHeading4Spec,
      DefaultTextSettings.kHeading5Spec, DefaultTextSettings.kHeading6Spec,
      DefaultTextSettings.kHeading7Spec, DefaultTextSettings.kHeading8Spec,
      DefaultTextSettings.kHeading9Spec, DefaultTextSettings.kNormalSpec,
      DefaultTextSettings.kQuoteSpec, DefaultTextSettings.kFootnoteSpec };

  /**
   * Novel user-template specs, in the same order as kNovelStandardPageSpecs. Headings 1–3 use the
   * novel user specs and headings 4–9 the generic user specs.
   */
  public static final ParagraphSettingsSpec[] kNovelDefaultSpecs = {
      DefaultTextSettings.kDefaultHeadingSpec,
      DefaultTextSettings.kUserNovelHeading1Spec,
      DefaultTextSettings.kUserNovelHeading2Spec,
      DefaultTextSettings.kUserNovelHeading3Spec,
      DefaultTextSettings.kUserHeading4Spec,
      DefaultTextSettings.kUserHeading5Spec,
      DefaultTextSettings.kUserHeading6Spec,
      DefaultTextSettings.kUserHeading7Spec,
      DefaultTextSettings.kUserHeading8Spec,
      DefaultTextSettings.kUserHeading9Spec, DefaultTextSettings.kNormalSpec,
      DefaultTextSettings.kQuoteSpec, DefaultTextSettings.kFootnoteSpec };

  /* Effective paragraph text settings for movie scripts. */
  private final ParagraphSettingsSpec[] fMovieStandardPageSpecs;
  /**
   * Set once by the constructor. Every movie branch below reads these fields rather than the
   * static arrays, so a caller-supplied pair takes effect in templates and default paragraph
   * specs.
   */
  private final ParagraphSettingsSpec[] fMovieDefaultSpecs;

  /**
   * Uses the static movie arrays.
   */
  public ExposeTextSettings(I18n i18n, UUID uuid) {
    this(i18n, uuid, kMovieStandardPageSpecs, kMovieDefaultSpecs);
  }

  public ExposeTextSettings(I18n i18n, UUID uuid,
      ParagraphSettingsSpec[] standardPageParagraphSpecs,
      ParagraphSettingsSpec[] defaultParagraphSpecs) {
    // Both names passed to the superclass are the name of the normal spec.
    super(i18n, uuid, DefaultTextSettings.kNormalSpec.name,
        DefaultTextSettings.kNormalSpec.name);
    this.fMovieStandardPageSpecs = standardPageParagraphSpecs;
    this.fMovieDefaultSpecs = defaultParagraphSpecs;
  }

  /**
   * Copy constructor used by both clone methods. The spec arrays are shared by reference with the
   * original, so changing an element of one array changes it for both.
   */
  ExposeTextSettings(I18n i18n, ExposeTextSettings original,
      CloneFactory cloneFactory) {
    super(i18n, original, cloneFactory);
    this.fMovieStandardPageSpecs = original.fMovieStandardPageSpecs;
    this.fMovieDefaultSpecs = original.fMovieDefaultSpecs;
  }

  @Override
  public ExposeTextSettings clone() {
    // Clones with this instance's I18n and a null CloneFactory.
    return new ExposeTextSettings(fI18n, this, null);
  }

  @Override
  public ExposeTextSettings clone(I18n i18n, CloneFactory cloneFactory) {
    return new ExposeTextSettings(i18n, this, cloneFactory);
  }

  @Override
  protected void initDefaults(DocumentType documentType) {
    // Superclass defaults are set first, so the two values below replace any the superclass gave
    // the same properties.
    super.initDefaults(documentType);

    /* Property defaults specific to expose documents. */
    setValueNoUndo(this, PropertyIDs.LAYOUT_NUMBERING_PLACEMENT, 0);
    // Numbering placement 0 and a mid-grey numbering colour (RGB 110, 110, 110).
    setValueNoUndo(this, PropertyIDs.NUMBERING_FONT_FG_COLOR, new Color(110, 110, 110));
  }

  /**
   * Creates the standard page templates for the given document type.
   *
   * @param documentType
   */
  @Override
  protected void createDefaultTemplates(DocumentType documentType) {
    // Each branch creates an A4 and a US letter standard page template, both with the flag true.
    // NOVEL uses the static novel specs, and any other type uses this instance's movie
    // standard-page specs.
    switch (documentType) {
    case NOVEL:
      /* Create standard page templates for a novel. */
      DefaultTextSettings.createStandardPageTemplateDinA4(this,
          fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_A4), true,
          kNovelStandardPageSpecs);
      DefaultTextSettings.createStandardPageTemplateUsLetter(this,
          fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_LETTER), true,
          kNovelStandardPageSpecs);
      break;
    default:
      /* Create standard page templates for movie scripts. */
      DefaultTextSettings.createStandardPageTemplateDinA4(this,
          fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_A4), true,
          fMovieStandardPageSpecs);
      DefaultTextSettings.createStandardPageTemplateUsLetter(this,
          fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_LETTER), true,
          fMovieStandardPageSpecs);
    }
  }

  @Override
  protected TextSettingsTemplate createUserTemplate(DocumentType documentType) {
    switch (documentType) {
    case NOVEL:
      return createUserTemplateNovel();
    default:
      return createUserTemplateMovie();
    }
  }

  private TextSettingsTemplate createUserTemplateMovie() {
    final TextSettingsTemplate userTemplate;
    // Both branches pass the same layout in different units: 0.7in = 17.78mm, 1.0in = 25.4mm,
    // 0.5in = 12.7mm and 0.33in = 8.382mm, with a page size of 8.5in x 11in versus 210mm x 297mm.
    // The numbering indent is subtracted from the first margin, and the A4 branch converts both
    // indents to millimetres.
    if (preferUsLetterPaperSize()) {
      userTemplate = createTemplate(
          fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER), false,
          new Length("8.5in"),
          new Length("11in"),
          new Length("0.7in").subtract(
              DefaultTextSettings.kNumberingIndent),
          new Length("1.0in"), new Length("1.0in"),
          new Length("0.5in"),
          new Length("0.33in"),
          new Length("0.33in"),
          DefaultTextSettings.kNumberingIndent,
          kNumberingIndentRight,
          fMovieDefaultSpecs,
          "DejaVu Sans", 12, Length.HUNDRED_PERCENT, 0.0,
          fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER_HINT));
    } else {
      userTemplate = createTemplate(
          fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER), false,
          new Length("210mm"),
          new Length("297mm"),
          new Length("17.78mm").subtract(
              DefaultTextSettings.kNumberingIndent),
          new Length("25.4mm"), new Length("25.4mm"),
          new Length("12.7mm"),
          new Length("8.382mm"),
          new Length("8.382mm"),
          DefaultTextSettings.kNumberingIndent.toUnit(
              Length.Unit.MM),
          kNumberingIndentRight.toUnit(
              Length.Unit.MM),
          fMovieDefaultSpecs,
          "DejaVu Sans", 12, Length.HUNDRED_PERCENT, 0.0,
          fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER_HINT));
    }
    // The footer is set up after the template exists, for either paper size.
    DefaultTextSettings.initFooterDocument(userTemplate);
    return userTemplate;
  }

  private TextSettingsTemplate createUserTemplateNovel() {
    // Novel user templates come from the shared DefaultTextSettings helpers, with the Fira Sans OT
    // font and the novel user specs.
    if (preferUsLetterPaperSize()) {
      return DefaultTextSettings.createUserTemplateUsLetter(this,
          fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER), "Fira Sans OT",
          kNovelDefaultSpecs);
    } else {
      return DefaultTextSettings.createUserTemplateDinA4(this,
          fI18n.format(Messages.TEXT_SETTINGS_TEMPLATE_USER), "Fira Sans OT",
          kNovelDefaultSpecs);
    }
  }

  @Override
  protected ParagraphSettingsSpec[] getDefaultParagraphSpecs(
      DocumentType documentType) {
    // NOVEL returns the standard-page array, not kNovelDefaultSpecs. Any other type returns this
    // instance's movie default specs.
    switch (documentType) {
    case NOVEL:
      return kNovelStandardPageSpecs;
    default:
      return fMovieDefaultSpecs;
    }
  }

  @Override
  protected boolean isSuitableDefaultTemplate(TextSettingsTemplate template) {
    // Accepts only proxy templates whose proxied settings are a DefaultTextSettings. Any other
    // template, including null, gives false.
    if (!(template instanceof ProxyTextSettingsTemplate)) {
      return false;
    }
    ProxyTextSettingsTemplate proxyTemplate = (ProxyTextSettingsTemplate) template;
    return proxyTemplate.getProxiedTextSettings() instanceof DefaultTextSettings;
  }

  @Override
  protected String getStandardLayoutTemplateName(DocumentType documentType) {
    // The document type is ignored. The result equals one of the two localized names that
    // createDefaultTemplates gives its templates, picked by the preferred paper size.
    if (preferUsLetterPaperSize()) {
      return fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_LETTER);
    } else {
      return fI18n.format(Messages.TEXT_SETTINGS_STANARD_PAGE_A4);
    }
  }
}
