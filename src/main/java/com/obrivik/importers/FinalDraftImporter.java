/*
 * Converts an .fdx XML screenplay into a ScriptDocument. importDocument unmarshals the stream with
 * JAXB into fFinalDraftRootElement, and convertFinalDraftDoc then runs a fixed sequence of import
 * steps that all read that root element: page layout and element styles, scene-number options,
 * revisions, spell-check words, smart-type lists, script paragraphs and the title page. The
 * paragraph pass keeps a running character offset, so deleted-text markers from the source can be
 * put back as removed text at the matching position. Several steps set the shared flags and feed
 * text to fLanguageDetection, whose results are written only at the end of conversion.
 */
package com.obrivik.importers;

import com.obrivik.i18n.I18n;
import com.obrivik.importers.finaldraftproxies.CharactersType;
import com.obrivik.importers.finaldraftproxies.ContentType;
import com.obrivik.importers.finaldraftproxies.DeletedTextLocationType;
import com.obrivik.importers.finaldraftproxies.DeletedTextType;
import com.obrivik.importers.finaldraftproxies.DualDialogueType;
import com.obrivik.importers.finaldraftproxies.DynamicLabelType;
import com.obrivik.importers.finaldraftproxies.ElementSettingsType;
import com.obrivik.importers.finaldraftproxies.FinalDraftType;
import com.obrivik.importers.finaldraftproxies.FontSpecType;
import com.obrivik.importers.finaldraftproxies.FooterType;
import com.obrivik.importers.finaldraftproxies.HeaderAndFooterType;
import com.obrivik.importers.finaldraftproxies.HeaderType;
import com.obrivik.importers.finaldraftproxies.LocationsType;
import com.obrivik.importers.finaldraftproxies.LockedPageType;
import com.obrivik.importers.finaldraftproxies.LockedPagesType;
import com.obrivik.importers.finaldraftproxies.PageLayoutType;
import com.obrivik.importers.finaldraftproxies.PageSizeType;
import com.obrivik.importers.finaldraftproxies.ParagraphSpecType;
import com.obrivik.importers.finaldraftproxies.ParagraphType;
import com.obrivik.importers.finaldraftproxies.RevisionType;
import com.obrivik.importers.finaldraftproxies.RevisionsType;
import com.obrivik.importers.finaldraftproxies.SceneNumberOptionsType;
import com.obrivik.importers.finaldraftproxies.ScenePropertiesType;
import com.obrivik.importers.finaldraftproxies.ScriptNoteType;
import com.obrivik.importers.finaldraftproxies.SmartTypeType;
import com.obrivik.importers.finaldraftproxies.SpellCheckIgnoreListsType;
import com.obrivik.importers.finaldraftproxies.SummaryType;
import com.obrivik.importers.finaldraftproxies.TabstopType;
import com.obrivik.importers.finaldraftproxies.TabstopsType;
import com.obrivik.importers.finaldraftproxies.TimesOfDayType;
import com.obrivik.importers.finaldraftproxies.TitlePageType;
import com.obrivik.importers.finaldraftproxies.WordType;
import com.obrivik.importers.smartimport.LanguageDetection;
import com.obrivik.importers.smartimport.SmartImporter;
import com.obrivik.importers.utils.InputStreamProvider;
import com.obrivik.model.DocumentType;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Revision;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.TimeOfDay;
import com.obrivik.model.changes.InlineColorMode;
import com.obrivik.model.changes.ShowRevisionsMode;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.HeaderFooterSettings;
import com.obrivik.model.textsettings.ParagraphSettings;
import com.obrivik.model.textsettings.ParagraphSettingsPropertyInfos;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextField;
import com.obrivik.text.document.impl.DefaultRemovedText;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.TabStop;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.StrikeThroughStyle;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.util.Length;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Keeps per-import state in fields (the parsed root, two flags and the language detector), so an
 * instance converts one document at a time.
 */
public class FinalDraftImporter extends SmartImporter {

    /**
     * Includes the leading dot.
     */
    public static final String sFileExtension = ".fdx";

    private static final Logger sLogger = Logger.getLogger(FinalDraftImporter.class);
    /**
     * Root of the unmarshalled tree. importDocument sets it and every import step reads it, so
     * those steps are only valid after a successful parse.
     */
    private FinalDraftType fFinalDraftRootElement;

    /**
     * Set to true by importSceneProperties when any scene summary receives text;
     * convertFinalDraftDoc then activates the scene level.
     */
    private boolean fActivateTreatement = false;
    /**
     * Set to true by importParagraphs when any created scene carries a source number; written to
     * LAYOUT_SHOW_NUMBERS at the end of conversion.
     */
    private boolean fShowSceneNumbers = false;
    /**
     * Receives every non-empty text run and every new time-of-day name, and is queried once after
     * all text has been imported.
     */
    private final LanguageDetection fLanguageDetection;
    /**
     * Inserted revision marks and deleted-text markers all use this one author, so TextChangeInfo
     * comparisons in insertDeletedText in effect match on revision ID alone.
     */
    private final String fAuthorName = "Unknown";

    public FinalDraftImporter(InputStreamProvider inputStreamProvider, I18n i18n) {
        super(inputStreamProvider, i18n);
        fLanguageDetection = new LanguageDetection();
    }

    /**
     * Parses the stream and converts it, and returns finalizeDocument() only when conversion
     * yields no error message. A JAXB or StAX failure is logged and replaced by a localized
     * message, and any message ends in an IOException. Other runtime exceptions, such as the one
     * thrown when no user template exists, are not caught here.
     */
    @Override
    protected final ScriptDocument importDocument(InputStream in) throws IOException {
        String errorMessage = null;

        try {

            // The context is built from the package of the generated proxy classes, so any type in
            // that package can be unmarshalled.
            final JAXBContext context = JAXBContext.newInstance(FinalDraftType.class.getPackage().getName());
            // Parse without resolving external entities or DTDs
            final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // The reader comes from the restricted factory, so unmarshalling reads no DTD and no
            // external entity.
            final XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(in);
            // Unmarshalling yields a JAXBElement wrapper whose value is the root. The cast is
            // unchecked, so an unexpected root type shows up as a ClassCastException rather than
            // as a JAXBException.
            fFinalDraftRootElement = ((JAXBElement<FinalDraftType>) context.createUnmarshaller().unmarshal(reader)).getValue();
            // Set before initalizeDocument and the conversion run; setUserTextSettingsTemplate
            // later passes fDocumentType to finishInit.
            setDocumentType(DocumentType.MOVIE);
            initalizeDocument();
            errorMessage = convertFinalDraftDoc();

            if (errorMessage == null)
                return finalizeDocument();
        } catch (JAXBException | XMLStreamException e) {
            sLogger.error("Failed to unmarshall Final Draft document", e);
            errorMessage = fI18n.format(Messages.FINAL_DRAFT_IMPORTER_ERROR);
        }

        // Reached when conversion returned a message or when parsing failed.
        throw new IOException(errorMessage);
    }

    /**
     * Order matters. importLayoutSettings selects the user template that importSceneNumberOptions
     * and importParagraphs work against. The smart-type elements exist before scenes are created.
     * The detected language is read only after every text run has been fed to the detector.
     */
    private String convertFinalDraftDoc() {
        final String errorMessage = null;

        // Both flags are reset so that only this run's paragraphs and scene properties can set
        // them.
        fActivateTreatement = false; // This field is used to indicate there is some scene treatment
        fShowSceneNumbers = false; // This field is used to store if there are scene numbers in the document

        importLayoutSettings();
        importSceneNumberOptions();


        importRevisions();
        importSpellCheckIgnoreLists();
        importSceneIntros();

        importLockedPages();
        // Times of day are de-duplicated by name. Locations and characters are added once per list
        // entry, duplicates included.
        for (final String name : getTimesOfDay()) {
            createAndAddTimeOfDay(name);
        }

        for (final String name : getLocations()) {
            createAndAddLocation(name);
        }

        for (final String name : getCharacters()) {
            createAndAddCharacter(name);
        }


		/* Script Text */
        setTextDocument(fDocument, 283);
        // Top-level paragraphs are imported with deleted-text restoration turned on; paragraphs
        // nested in dual dialogues are imported with it off.
        importParagraphs(fFinalDraftRootElement.getContent().getParagraphs(), true);
        // The pre-text area is shown only when it holds at least one character after the paragraph
        // import.
        final TextProperty property = (TextProperty) fDocument.findProperty(PropertyIDs.PRE_TEXT_SCRIPT);
        final Document doc = property.getValue();
        final int textLength = doc.getTextLength();
        fDocument.setValueNoUndo(this, PropertyIDs.SHOW_PRE_TEXT_SCRIPT, textLength > 0);


		/* Title Page*/
        importTitlePage();
        // Set the document and scenes to be treated
        fDocument.setLevelFramesActivated(this, true);
        // The treatment level is turned on only if some scene summary got text, whereas the frame
        // level above is activated unconditionally.
        if (fActivateTreatement)
            fDocument.setLevelScenesActivated(this, true);

        fDocument.getScriptTextSettings().setValueNoUndo(this, PropertyIDs.LAYOUT_SHOW_NUMBERS, fShowSceneNumbers);

        // Title page, summary and note text also pass through appendText, so that text counts
        // toward the detected language as well.
        final int detectFlags = fLanguageDetection.getDetectedLanguage();
        fDocument.setValue(this, PropertyIDs.DOCUMENT_LANGUAGE, detectFlags);

        return errorMessage;
    }

    /**
     * Copies each revision that has an ID into fDocument.getRevisions() in source order, then sets
     * document-wide change-tracking options. A failure in one revision is logged and the loop
     * moves on. A failure outside the loop, such as a missing Revisions element, is logged and
     * leaves every later setting in this method unapplied.
     */
    private void importRevisions() {
        try {
            final ScriptElementList revisionsList = fDocument.getRevisions();
            final RevisionsType revisionsProxy = fFinalDraftRootElement.getRevisions();
            // May be null. In that case no revision is treated as active and CURRENT_REVISION is
            // left unchanged.
            final Integer activeRevisionID = revisionsProxy.getActiveSet();
            boolean useUnderlineStyle = false;

            for (final RevisionType r : revisionsProxy.getRevisions()) {
                try {
                    final Integer revisionID = r.getID();
                    if (revisionID == null)
                        continue;

                    // Created with a null parent and placed explicitly by moveIntoContainerNoUndo
                    // below.
                    final Revision rev = ScriptElementFactory.createRevision(null, fDocument);
                    rev.setValueNoUndo(this, PropertyIDs.REVISION_ID, revisionID.toString());

                    final String name = r.getName();
                    if (name != null) {
                        rev.setValueNoUndo(this, PropertyIDs.NAME, name);
                    }

                    // A missing, empty or unparsable color gives null and leaves the revision's
                    // color unset.
                    final Color revColor = decodeHexColor(r.getColor());
                    if (revColor != null) {
                        rev.setValueNoUndo(this, PropertyIDs.REVISION_COLOR, revColor);
                    }

                    final String mark = r.getMark();
                    if (mark != null) {
                        rev.setValueNoUndo(this, PropertyIDs.REVISION_MARK, mark);
                    }

                    // Appended at the end, so the list keeps the source order.
                    rev.moveIntoContainerNoUndo(revisionsList, revisionsList.size());

                    // Only the active revision's style decides underline highlighting. For
                    // example, style "Bold Underline" upper-cases to "BOLD UNDERLINE" and turns
                    // underlining on. If several revisions share the active ID, the last one wins.
                    if (revisionID.equals(activeRevisionID)) {
                        final String style = r.getStyle();
                        if (style != null) {
                            final String stringStyle = style.toUpperCase();
                            useUnderlineStyle = stringStyle.contains("UNDERLINE");
                        }
                    }
                } catch (Exception e) {
                    sLogger.warn("Failed to read <Revision> tag", e);
                }
            }

            // Using revision color instead of author color as default
            fDocument.setValueNoUndo(this, PropertyIDs.CHANGE_HIGHLIGHT_COLOR_MODE, InlineColorMode.REVISION_COLOR.name());

            if (useUnderlineStyle)
                fDocument.setValueNoUndo(this, PropertyIDs.CHANGE_HIGHLIGHT_UNDERLINE, true);

            if (activeRevisionID != null) {
                fDocument.setValueNoUndo(this, PropertyIDs.CURRENT_REVISION, activeRevisionID.toString());
            }

            final String revisionsShown = revisionsProxy.getRevisionsShown();
            // Any other value, or none, leaves CHANGE_SHOW_REVISIONS_MODE as it was.
            if ("Active".equalsIgnoreCase(revisionsShown)) {
                fDocument.setValueNoUndo(this, PropertyIDs.CHANGE_SHOW_REVISIONS_MODE, ShowRevisionsMode.CURRENT_REVISION.name());
            } else if ("All".equalsIgnoreCase(revisionsShown)) {
                fDocument.setValueNoUndo(this, PropertyIDs.CHANGE_SHOW_REVISIONS_MODE, ShowRevisionsMode.ALL_REVISIONS.name());
            }

            // Tracking and showing changes are turned on together, and only for a case-insensitive
            // "Yes".
            if ("Yes".equalsIgnoreCase(revisionsProxy.getRevisionMode())) {
                fDocument.setValueNoUndo(this, PropertyIDs.TRACK_CHANGES, true);
                fDocument.setValueNoUndo(this, PropertyIDs.SHOW_CHANGES, true);
            }

        } catch (Exception e) {
            sLogger.warn("Failed to read <Revisions> tag", e);
        }
    }

    /**
     * Adds each ignored word to the document; a missing ignore-lists element means there is
     * nothing to add.
     */
    private void importSpellCheckIgnoreLists() {
        final SpellCheckIgnoreListsType ignoreLists = fFinalDraftRootElement.getSpellCheckIgnoreLists();
        if (ignoreLists == null)
            return;

        for (final WordType w : ignoreLists.getIgnoredWords().getWords()) {
            fDocument.addIgnoredWord(w.getValue());
        }
    }

    private void importSceneIntros() {
        final SmartTypeType smartType = fFinalDraftRootElement.getSmartType();
        if (smartType == null)
            return;

        if (smartType.getSceneIntros() == null)
            return;
    }

    /**
     * Locked pages are only logged with their level index, lock level, page number and position;
     * nothing is copied into the document.
     */
    private void importLockedPages() {
        LockedPagesType lockedPagesController = fFinalDraftRootElement.getLockedPages();
        if (lockedPagesController == null)
            return;

        for (final LockedPageType lockedPage : lockedPagesController.getLockedPages()) {
            sLogger.info("FD document has locked page: level index: " + lockedPage.getLevelIndex() +
                ", lock level: " + lockedPage.getLockLevel() +
                ", page number: " + lockedPage.getPageNumber() +
                ", position: " + lockedPage.getPosition()
            );
        }
    }

    /**
     * Positions the left and right scene numbers relative to the page margins of the user
     * template, and sets which sides show them. All arithmetic is in inches, because the source
     * locations are compared directly against inch margins and the inch page width.
     */
    private void importSceneNumberOptions() {
        final SceneNumberOptionsType sceneNumberOptions = fFinalDraftRootElement.getSceneNumberOptions();
        if (sceneNumberOptions == null)
            return;

        final ScriptTextSettings textSettings = fDocument.getScriptTextSettings();
        TextSettingsTemplate textSettingsTemplate = textSettings.getCurrentTemplate();


        if (textSettingsTemplate == null || textSettingsTemplate.isBuiltIn()) {
            // This method expects that the importLayoutSettings() has already run, so the current
            // text settings template should be a user template.
            sLogger.error("importSceneNumberOptions() TextSettingsTemplate should be the user template at this point");
            return;
        }

        // For Final Draft, the scene numbers are positioned relative to the left/right margins

        final PageModel pageModel = textSettings.createPageModel(false, false);
        // The margins come from the page model of the current template, so they reflect the values
        // importLayoutSettings wrote.
        final Length leftPageMargin = textSettingsTemplate.getPageMarginLeft(pageModel);
        final Length rightPageMargin = textSettingsTemplate.getPageMarginRight(pageModel);
        final Length pageWidth = pageModel.getPageWidth();

        // Using inches for the left/right positions
        final Length imLeftPageMargin = leftPageMargin.toUnit(Length.Unit.INCH);
        final Length imRightPageMargin = rightPageMargin.toUnit(Length.Unit.INCH);
        final Length imPageWidth = pageWidth.toUnit(Length.Unit.INCH);

        final Float leftNumberLocation = sceneNumberOptions.getLeftLocation();
        // A left number must lie inside the left margin, and the stored position is the negated
        // gap to the margin. For example, a 1.5 in margin and a 0.75 in location store -(1.5 -
        // 0.75) = -0.75 in. A null or too-large location is logged and leaves the setting
        // unchanged.
        if (leftNumberLocation != null && leftNumberLocation < imLeftPageMargin.getValue()) {
            textSettingsTemplate.setValueNoUndo(this, PropertyIDs.LAYOUT_NUMBERING_POS_LEFT,
                imLeftPageMargin.subtract(new Length(leftNumberLocation, Length.Unit.INCH)).negate()
            );
        } else {
            sLogger.info("FD Ignoring invalid left scene number pos: " + leftNumberLocation);
        }

        final Float rightNumberLocation = sceneNumberOptions.getRightLocation();
        // A right number must sit at or beyond the right margin line, and the stored position is
        // rightMargin - (pageWidth - location). For example, with width 8.5 in, right margin 1.0
        // in and location 7.75 in, the check 7.75 >= 7.5 passes and 1.0 - 0.75 = 0.25 in is
        // stored.
        if (rightNumberLocation != null && rightNumberLocation >= (imPageWidth.getValue() - imRightPageMargin.getValue())) {
            textSettingsTemplate.setValueNoUndo(this, PropertyIDs.LAYOUT_NUMBERING_POS_RIGHT,
                imRightPageMargin.subtract(imPageWidth.subtract(new Length(rightNumberLocation, Length.Unit.INCH)))
            );
        } else {
            sLogger.info("FD Ignoring invalid right scene number pos: " + rightNumberLocation);
        }

        boolean showOnLeft = false;
        boolean showOnRight = false;

        final String leftShowStr = sceneNumberOptions.getShowNumbersOnLeft();
        // A null or empty value keeps the side off, and so does anything other than a
        // case-insensitive "Yes".
        if ((leftShowStr != null) && (leftShowStr.length() > 0)) {
            showOnLeft = "Yes".equalsIgnoreCase(leftShowStr);
        }

        final String rightShowStr = sceneNumberOptions.getShowNumbersOnRight();
        if ((rightShowStr != null) && (rightShowStr.length() > 0)) {
            showOnRight = "Yes".equalsIgnoreCase(rightShowStr);
        }

        // Both sides store placement 1 and left only stores 0. Right only, or neither side, leaves
        // LAYOUT_NUMBERING_PLACEMENT untouched.
        if (showOnLeft && showOnRight) {
            textSettings.setValue(this, PropertyIDs.LAYOUT_NUMBERING_PLACEMENT, 1);
        } else if (showOnLeft) {
            textSettings.setValue(this, PropertyIDs.LAYOUT_NUMBERING_PLACEMENT, 0);
        }

    }


    /**
     * Walks the paragraphs in order. Each qualifying Scene Heading becomes a new scene; every
     * other paragraph is appended to fCurrentTextDocument with a style resolved from its type.
     * documentOffset grows by getParagraphLength for every paragraph, so insertDeletedText can
     * match the source's document-wide offsets. Dual-dialogue paragraphs reach here recursively
     * with appendDeletedText false, and that call starts its own offset at zero.
     */
    private void importParagraphs(List<ParagraphType> paragraphs, boolean appendDeletedText) {
        String previousParagraphType = "";
        final HashMap<String, String> elementMap = generateTextElementNameMapping();
        ScriptTextSettings textSettings = fDocument.getScriptTextSettings();
        // The page model supplies the margins and page width that createDerivedStyle subtracts
        // from the source's absolute indents.
        PageModel pageModel = textSettings.createPageModel(false, false);

        int documentOffset = 0;
        for (int i = 0; i < paragraphs.size(); ++i) {
            ParagraphType p = paragraphs.get(i);
            List<Object> children = p.getChildren();
            String type = p.getType();
            // Look-ahead type; it is "" after the last paragraph, which never matches "Scene
            // Heading".
            String nextParagraphType = i + 1 == paragraphs.size() ? "" : paragraphs.get(i + 1).getType();

            // Source type names map to spec names. An unmapped type is looked up under its raw
            // name, which is the name importTextElements gives to the settings it creates for such
            // types.
            String paragraphStyleKey = elementMap.get(type);
            if (paragraphStyleKey == null)
                paragraphStyleKey = type;

            ParagraphStyle paragraphStyle = textSettings.getParagraphStyle(paragraphStyleKey);
            CharacterStyle characterStyle = textSettings.getCharacterStyle(paragraphStyleKey);
            // If either style is missing, both fall back to the defaults, so the paragraph and
            // character styles always come from the same source.
            if (paragraphStyle == null || characterStyle == null) {
                // if we don't have a matching style, just use the defaults
                paragraphStyle = textSettings.getDefaultParagraphStyle();
                characterStyle = textSettings.getDefaultCharacterStyle();
            }

            boolean createScene = false;
            if ("Scene Heading".equals(type)) {
                createScene = true;

                // If we have a Scene Heading next to another Scene Heading we consider it an empty scene and
                // we won't create it except if it is filled with text
                if ("Scene Heading".equals(previousParagraphType) || "Scene Heading".equals(nextParagraphType)) {
                    // For example, heading A "INT. HOUSE" followed by an empty heading B: A has
                    // text and becomes a scene, while B has none and is appended as an ordinary
                    // paragraph.
                    createScene = false;
                    for (Object obj : children) {
                        if (obj instanceof ParagraphType.Text) {
                            String text = ((ParagraphType.Text) obj).getValue();
                            if (text != null && text.length() > 0) {
                                createScene = true;
                                break;
                            }
                        }
                    }
                }

                if (createScene) {
                    // The heading's own children become the scene heading text, with deleted-text
                    // markers checked at this paragraph's offset.
                    createAndAddScene(children, documentOffset);
                    for (Object obj : children) {
                        // Only the first ScenePropertiesType child is used.
                        if (obj instanceof ScenePropertiesType) {
                            ScenePropertiesType sceneProperties = (ScenePropertiesType) obj;
                            importSceneProperties(getLastAddedScene(), sceneProperties);
                            break;
                        }
                    }

                    // A source scene number locks the scene's enumeration to that exact string and
                    // turns on scene-number display for the whole document.
                    String number = p.getNumber();
                    if (number != null) {
                        fShowSceneNumbers = true;
                        getLastAddedScene().setLockedEnumerationNoUndo(number);
                    }
                }
            }

            if (!createScene) {
                // Non-scene paragraphs, suppressed empty headings included, get their inline
                // overrides merged into the style mapped from their type.
                ParagraphStyle derivedStyle = createDerivedStyle(p, paragraphStyle, textSettings, pageModel);

                // Note that the paragraph is added even in the case the paragraph's definition is not present
                appendParagraph(fCurrentTextDocument, children, derivedStyle, characterStyle, textSettings, documentOffset, appendDeletedText);
            }

            // Advanced for every paragraph, whether it became a scene or text, so the offsets stay
            // aligned with the source's counting.
            documentOffset += getParagraphLength(children);
            previousParagraphType = type;
        }
    }

    /**
     * Returns the internal length of a paragraph: the text itself, one character for each dynamic label, one
     * character for each character paragraph of a dual dialogue and the paragraph break character.
     */
    public static int getParagraphLength(final List<Object> children) {
        int paragraphLength = 0;
        for (Object obj : children) {
            if (obj instanceof ParagraphType.Text) {
                String text = ((ParagraphType.Text) obj).getValue();
                // Counts code points rather than UTF-16 units, so a character outside the Basic
                // Multilingual Plane counts once. For example, "INT." plus one dynamic label gives
                // 4 + 1 + 1 for the break = 6.
                paragraphLength += text.codePointCount(0, text.length());
            } else if (obj instanceof DynamicLabelType) {
                // One character for each dynamic label
                ++paragraphLength;
            } else if (obj instanceof ScriptNoteType) {
                // No character for a script note
            } else if (obj instanceof DualDialogueType) {
                // One anchor character for each character of a dual dialogue
                for (ParagraphType p : ((DualDialogueType) obj).getParagraph()) {
                    // Only the Character paragraphs of a dual dialogue add a character; its
                    // dialogue and other paragraphs add none here.
                    if ("Character".equals(p.getType())) {
                        ++paragraphLength;
                    }
                }
            }
        }

        // Always add the paragraph break character
        return paragraphLength + 1;
    }

    /**
     * Merges a paragraph's own indents, alignment, number and page-break flag into the style
     * mapped from its type. Source indents are absolute inch positions from the left page edge, so
     * they are converted using the margins of the first page of pageModel.
     */
    private ParagraphStyle createDerivedStyle(
        final ParagraphType paragraph,
        ParagraphStyle mappedParagraphStyle,
        final TextSettings textSettings,
        final PageModel pageModel) {

        // If the paragraph has any special formatting then we use that, otherwise we use the mapped paragraph-type style.
        if (paragraph.getLeftIndent() == null && paragraph.getRightIndent() == null
            && paragraph.getAlignment() == null && paragraph.getNumber() == null && paragraph.getStartsNewPage() == null) {
            return mappedParagraphStyle; // no changes to the base style.
        }

        ParagraphStyleData data = mappedParagraphStyle.getStyleData();

        if (paragraph.getNumber() != null) {
            // A paragraph number becomes a text bullet whose text-after is the number string.
            data = data.setBullet(new Bullet(Bullet.Style.TEXT).setTextAfter(paragraph.getNumber()));
        }

        final Margins margin = pageModel.getPageMargins(0);

        if (paragraph.getLeftIndent() != null) {
            // For example, a 2.5 in left indent with a 1.5 in left margin gives 1.0 in. An indent
            // inside the margin is clamped to zero, and the result is converted to the unit the
            // style already uses.
            Length leftIndent = new Length(paragraph.getLeftIndent(), Length.Unit.INCH).subtract(margin.getLeftMargin());
            if (leftIndent.getValue() < 0)
                leftIndent = Length.ZERO;

            data = data.setLeftIndent(leftIndent.toUnit(data.getLeftIndent().getUnit()));
        }

        if (paragraph.getRightIndent() != null) {
            Length rightIndent = new Length(paragraph.getRightIndent(), Length.Unit.INCH);

            // The source right indent is the text's right edge measured from the left page edge,
            // so the style value is pageWidth - rightIndent - rightMargin. For example, 8.5 - 7.5
            // - 1.0 = 0 in; negative results are clamped to zero.
            rightIndent = pageModel.getPageWidth().subtract(rightIndent).subtract(margin.getRightMargin());
            if (rightIndent.getValue() < 0)
                rightIndent = Length.ZERO;

            rightIndent = rightIndent.toUnit(data.getRightIndent().getUnit());
            data = data.setRightIndent(rightIndent);
        }

        if (paragraph.getAlignment() != null) {
            data = data.setAlignment(alignmentFor(paragraph.getAlignment()));
        }

        // Only a case-insensitive "Yes" forces a page break before the paragraph; any other value
        // keeps the base setting.
        if ("Yes".equalsIgnoreCase(paragraph.getStartsNewPage())) {
            data = data.setForcePageBreakBefore(PageType.ANY);
        }

        // When the overrides produce data equal to the base, for example an alignment that matches
        // the base one, the original style is returned.
        if (!data.equals(mappedParagraphStyle.getStyleData()))
            mappedParagraphStyle = textSettings.getMappedParagraphStyles().getStyle(mappedParagraphStyle, data);

        return mappedParagraphStyle;
    }

    /**
     * Used for header, footer and summary-like text. It tracks no offset, inserts no deleted text,
     * and resolves character styles with the script text settings.
     */
    private void appendParagraph(Document parent, List<Object> children, ParagraphStyle mappedParagraphStyle,
                                 CharacterStyle mappedCharacterStyle) {
        appendParagraph(parent, children, mappedParagraphStyle, mappedCharacterStyle, fDocument.getScriptTextSettings(), 0, false);
    }

    /**
     * Appends one paragraph's children to parent in order: text runs, dynamic labels, script
     * notes, nested dual dialogues and tab stops. baseElementLength records where this paragraph's
     * text begins in parent, so insertDeletedText can place removed-text markers relative to it.
     */
    private void appendParagraph(
        Document parent,
        List<Object> children,
        ParagraphStyle mappedParagraphStyle,
        CharacterStyle mappedCharacterStyle,
        final TextSettings textSettings,
        int documentOffset,
        boolean appendDeletedText) {

        boolean firstTextSeen = false;
        int baseElementLength = parent.getTextLength();
        for (Object obj : children) {
            if (obj instanceof ParagraphType.Text) {
                // The paragraph break is emitted lazily, just before the first Text child.
                // baseElementLength then moves past it, so it points at the first character of the
                // new paragraph.
                if (!firstTextSeen) {
                    if (appendLineBreak(parent, baseElementLength, mappedParagraphStyle))
                        ++baseElementLength;

                    firstTextSeen = true;
                }
                appendText(parent, (ParagraphType.Text) obj, mappedParagraphStyle, mappedCharacterStyle, textSettings);
            } else if (obj instanceof DynamicLabelType) {
                appendDynamicLabel(parent, (DynamicLabelType) obj, mappedParagraphStyle, mappedCharacterStyle);
            } else if (obj instanceof ScriptNoteType) {
                appendScriptNote(parent, (ScriptNoteType) obj);
            } else if (obj instanceof DualDialogueType) {
                // The dual dialogue's paragraphs go through importParagraphs, which appends to
                // fCurrentTextDocument rather than to parent. Deleted text is then skipped for the
                // whole enclosing paragraph.
                importParagraphs(((DualDialogueType) obj).getParagraph(), false);
                appendDeletedText = false; // no deleted text is inserted for dual dialogues
            } else if (obj instanceof TabstopsType) {
                // Tab stops apply to parent's last paragraph, which is the one being built once
                // its break has been appended.
                setLastParagraphTabStops(parent, (TabstopsType) obj);
            }
        }

        // Deleted text is restored only after all children are in, so offsets within the paragraph
        // are final.
        if (appendDeletedText)
            insertDeletedText(parent, baseElementLength, documentOffset);
    }

    /**
     * Returns false without appending when parent is empty, so the first paragraph needs no
     * leading break. Otherwise it appends "\n" and styles the new last paragraph.
     */
    private static boolean appendLineBreak(Document parent, int baseElementLength, ParagraphStyle mappedParagraphStyle) {
        if (baseElementLength == 0)
            return false;

        // The newline character takes the character style of the preceding character; the paragraph style
        // is set afterwards
        parent.append("\n", parent.getCharacterStyle(baseElementLength - 1));
        // The style goes on the last paragraph, the one just opened by the break.
        parent.setParagraphStyle(parent.countParagraphs() - 1, mappedParagraphStyle);

        return true;
    }

    /**
     * Re-creates removed text from the document-level DeletedText locations that fall inside this
     * paragraph. Each location offset uses the source's document-wide counting. It is shifted into
     * parent's coordinates using documentOffset and baseNumParagraphs, which holds a text length,
     * and then moved past any text objects that precede it.
     */
    private void insertDeletedText(Document parent, int baseNumParagraphs, int documentOffset) {
        DeletedTextType deletedText = fFinalDraftRootElement.getDeletedText();
        if (deletedText == null || deletedText.getLocations() == null)
            return;

        // The length this paragraph has added to parent so far.
        final int currentElementLength = parent.getTextLength() - baseNumParagraphs;
        for (DeletedTextLocationType location : deletedText.getLocations()) {
            Integer offset = location.getOffset();
            Integer revisionIDInt = location.getRevisionID();

            // Locations outside [documentOffset, documentOffset + currentElementLength] belong to
            // other paragraphs. A missing revision ID, or one below 1, is skipped as well.
            if (offset == null || offset < documentOffset || offset > (documentOffset + currentElementLength) || revisionIDInt == null || revisionIDInt < 1) {
                continue;
            }

            // For example, documentOffset 100, base 20 and offset 105 give 25. One text object
            // between 20 and 25 then moves the position to 26.
            final int startOffset = offset - documentOffset + baseNumParagraphs;
            // Account for the text objects before the offset
            final int paragraphStartOffset = startOffset + parent.getTextObjects(baseNumParagraphs, startOffset - baseNumParagraphs, false).countObjects();

            // Skip markers that point past the end of the document
            if (paragraphStartOffset > parent.getTextLength())
                continue;

            // We don't import deleted text if it has same revision info as the text before or after it
            final String revisionID = revisionIDInt.toString();
            // The removal info uses the shared author name, so the comparisons below in effect
            // match on revision ID.
            TextChangeInfo revInfo = new TextChangeInfo(fAuthorName, 0, revisionID, TextChangeInfo.Type.REMOVE);

            // For example, a marker for revision 2 next to text already tagged with revision 2 is
            // dropped. Only markers that border text of another revision, or of none, are
            // inserted.
            if ((paragraphStartOffset < parent.getTextLength() && revInfo.isSameAuthorAndRevision(parent.textChangeInfoAt(paragraphStartOffset)))
                || (paragraphStartOffset - 1 >= 0 && paragraphStartOffset - 1 < parent.getTextLength() && revInfo.isSameAuthorAndRevision(parent.textChangeInfoAt(paragraphStartOffset - 1)))) {
                continue;
            }

            final Document paragraphDoc = parent.getDocument(paragraphStartOffset, 0);
            // A placeholder character stands for the removed text
            paragraphDoc.append("?", paragraphDoc.getDefaultCharacterStyle()); // style doesn't matter, it won't ever be shown
            // The one-character placeholder document is inserted as a DefaultRemovedText, tagged
            // as a REMOVE change in that revision.
            parent.insert(paragraphStartOffset, new DefaultRemovedText(paragraphDoc), revInfo);
        }
    }

    /**
     * Appends one text run. It records the run's revision, converts newlines, and layers colors
     * and style flags onto the mapped character style before resolving the combined data through
     * getMappedCharacterStyles().
     */
    private void appendText(Document parent, ParagraphType.Text text, ParagraphStyle mappedParagraphStyle,
                            CharacterStyle mappedCharacterStyle, TextSettings textSettings) {

        final String val = text.getValue();
        // An empty run adds nothing and is not fed to language detection.
        if (val.length() == 0) {
            return;
        }

        fLanguageDetection.consumeString(val);
        TextChangeInfo revInfo = TextChangeInfo.NULL;

        Integer revID = text.getRevisionID();
        // Only a positive revision ID marks the run; otherwise the run is appended with
        // TextChangeInfo.NULL.
        if (revID != null && revID > 0) {
            revInfo = revInfo.setRevisionID(Integer.toString(revID)).setAuthor(fAuthorName);
        }

        // Newlines inside a run become U+2028 line separators, so the line breaks without opening
        // a new paragraph the way appendLineBreak's "\n" does.
        String temp = val.replaceAll("\n", "\u2028");

        // Style flags are matched as substrings of the upper-cased style, so for example
        // "Bold+Italic" sets both.
        String styleText = text.getStyle();
        if (styleText == null) {
            styleText = "";
        } else {
            styleText = styleText.toUpperCase();
        }
        CharacterStyle style = mappedCharacterStyle;
        CharacterStyleData data = style.getStyleData();

        Color bgColor = decodeHexColor(text.getBackground());
        // Colors are written only when they differ from the mapped style's colors.
        if (bgColor != null && !bgColor.equals(data.getBackgroundColor()))
            data = data.setBackgroundColor(bgColor);

        Color fgColor = decodeHexColor(text.getColor());
        if (fgColor != null && !fgColor.equals(data.getForegroundColor()))
            data = data.setForegroundColor(fgColor);

        if (styleText.indexOf("BOLD") >= 0)
            data = data.setFont(data.getFont().setBold(true));

        if (styleText.indexOf("ITALIC") >= 0)
            data = data.setFont(data.getFont().setItalic(true));

        // DOUBLEUNDERLINE and DOTTEDUNDERLINE are tested first because both contain UNDERLINE; the
        // dotted form maps to the ERROR line style. Underline and strikethrough take the
        // foreground color as it stands after the override above.
        if (styleText.indexOf("DOUBLEUNDERLINE") >= 0)
            data = data.setUnderlined(new UnderlineStyle(LineStyle.DOUBLE, data.getForegroundColor()));
        else if (styleText.indexOf("DOTTEDUNDERLINE") >= 0)
            data = data.setUnderlined(new UnderlineStyle(LineStyle.ERROR, data.getForegroundColor()));
        else if (styleText.indexOf("UNDERLINE") >= 0)
            data = data.setUnderlined(new UnderlineStyle(LineStyle.SINGLE, data.getForegroundColor()));

        if (styleText.indexOf("STRIKEOUT") >= 0)
            data = data.setStrikeThrough(new StrikeThroughStyle(data.getForegroundColor()));

        if (styleText.indexOf("ALLCAPS") >= 0)
            data = data.setCapsStyle(CapsStyle.ALL_CAPS);

        // All-lowercase has no style equivalent here, so the text itself is lower-cased.
        if (styleText.indexOf("ALLLOWER") >= 0)
            temp = temp.toLowerCase();


        // The combined data is resolved through the mapped character styles, starting from the
        // style of the paragraph type.
        style = textSettings.getMappedCharacterStyles().getStyle(style, data);
        parent.append(temp, style, mappedParagraphStyle, revInfo);
    }

    /**
     * Maps the label type, case-insensitively, to a TextField and inserts it at the end of parent
     * with the mapped character style. Unknown types are logged and insert nothing.
     */
    private void appendDynamicLabel(Document parent, DynamicLabelType dynamicLabel, ParagraphStyle mappedParagraphStyle,
                                    CharacterStyle mappedCharacterStyle) {

        final String type = dynamicLabel.getType();

        TextField field = null;
        if ("Last Revised".equalsIgnoreCase(type))
            field = new TextField(TextField.Type.LAST_REVISED);
        else if ("Page #".equalsIgnoreCase(type))
            field = new TextField(TextField.Type.PAGE_NUMBER);
        else if ("Date".equalsIgnoreCase(type))
            field = new TextField(TextField.Type.DATE);
        else if ("Scene #".equalsIgnoreCase(type))
            field = new TextField(TextField.Type.SCENE_NUMBER);
        else if ("Label".equalsIgnoreCase(type))
            field = new TextField(TextField.Type.LABEL);
        else if ("Active Revision".equalsIgnoreCase(type))
            field = new TextField(TextField.Type.ACTIVE_REVISION);
        else if ("File Name".equalsIgnoreCase(type))
            field = new TextField(TextField.Type.FILE_NAME);

        if (field == null) {
            sLogger.warn("Final Draft import, unsupported dynamic label '" + type + "'");
            return;
        }

        parent.insert(parent.getTextLength(), field, mappedCharacterStyle);
    }

    /**
     * Replaces the tab stops of parent's last paragraph with the source tab stops. Positions are
     * absolute inches from the left page edge, so the first page's left margin is subtracted: for
     * example, 4.0 in with a 1.5 in margin gives 2.5 in. The tab type goes through alignmentFor,
     * so unknown types align left.
     */
    private void setLastParagraphTabStops(Document docToAdd, TabstopsType tabstops) {

        if (tabstops.getTabstops().isEmpty())
            return;

        int offset = docToAdd.getTextLength();
        // The style is read at the end offset, that is, from the paragraph being built.
        ParagraphStyle existingStyle = docToAdd.getParagraphStyleAtOffset(offset);
        ParagraphStyleData data = existingStyle.getStyleData();

        TextSettings textSettings = fDocument.getScriptTextSettings();
        PageModel model = textSettings.createPageModel(false, false);
        Margins margins = model.getPageMargins(0);

        List<TabStop> tsList = new ArrayList<TabStop>();
        TabStop ts;
        for (TabstopType t : tabstops.getTabstops()) {
            Float position = t.getPosition();
            // Tab stops without a position are skipped. If none remain, the paragraph style is
            // left unchanged.
            if (position == null)
                continue;

            Length l = new Length(position, Length.Unit.INCH).subtract(margins.getLeftMargin());

            TextAlignment textAlignment = alignmentFor(t.getType());
            ts = new TabStop(l, textAlignment);
            tsList.add(ts);
        }

        if (tsList.isEmpty())
            return;

        data = data.setTabStops(tsList);

        // The new tab-stop data is resolved through the mapped paragraph styles before being set
        // on the last paragraph.
        existingStyle = textSettings.getMappedParagraphStyles().getStyle(existingStyle, data);
        docToAdd.setParagraphStyle(docToAdd.countParagraphs() - 1, existingStyle);
    }

    /**
     * Starts every paragraph from parent's default paragraph and character styles.
     */
    private void appendParagraphs(Document parent, List<ParagraphType> paragraphs,
                                  TextSettings.ParagraphStyleCollection paragraphStyleCollection) {

        appendParagraphs(
            parent,
            paragraphs,
            parent.getDefaultParagraphStyle(),
            parent.getDefaultCharacterStyle(),
            paragraphStyleCollection);
    }

    /**
     * Appends paragraphs for summaries, the title page and script notes. Each one gets the source
     * alignment and line spacing on top of the given style; indents and numbers are not read here.
     */
    private void appendParagraphs(
        Document parent,
        List<ParagraphType> paragraphs,
        ParagraphStyle mappedParagraphStyle,
        CharacterStyle mappedCharacterStyle,
        TextSettings.ParagraphStyleCollection paragraphStyleCollection) {

        for (ParagraphType paragraph : paragraphs) {
            ParagraphStyleData data = mappedParagraphStyle.getStyleData();
            ParagraphStyle style = mappedParagraphStyle;
            // alignmentFor maps a null alignment to LEFT, so every paragraph here gets an explicit
            // alignment.
            data = data.setAlignment(alignmentFor(paragraph.getAlignment()));

            float lineHeight = 0;
            if (paragraph.getSpacing() != null) {
                // Extra line spacing in points: spacing 1 gives 0, 1.5 gives 6 and 2 gives 12. A
                // missing spacing also gives 0, while a spacing below 1 gives a negative value and
                // leaves the base line spacing.
                lineHeight = (paragraph.getSpacing() * 12) - 12;
            }

            if (lineHeight >= 0) {
                data = data.setLineSpacing(new Length(lineHeight, Length.Unit.POINT));
            }

            style = paragraphStyleCollection.getStyle(mappedParagraphStyle, data);
            // Uses the four-argument appendParagraph, so no deleted text is inserted for these
            // paragraphs.
            appendParagraph(parent, paragraph.getChildren(), style, mappedCharacterStyle);
        }
    }

    /**
     * Copies a scene's title and summary from its ScenePropertiesType. A non-empty title becomes
     * the OUTLINE of the scene and of its first child. Summary paragraphs go into the scene's TEXT
     * property, and any resulting text turns on the treatment level in convertFinalDraftDoc.
     */
    private void importSceneProperties(ScriptElement scene, ScenePropertiesType sp) {

        final String title = sp.getTitle();
        if (title != null && title.length() > 0) {
            scene.setValue(this, PropertyIDs.OUTLINE, title);
            if (scene.hasChildren()) {
                scene.getChildren().get(0).setValue(this, PropertyIDs.OUTLINE, title);
            }
        }

        final SummaryType summaryProxy = sp.getSummary();
        if (summaryProxy == null)
            return;

        final TextProperty property = (TextProperty) scene.findProperty(PropertyIDs.TEXT);
        if (property == null)
            return;

        final Document summary = property.getValue();
        appendParagraphs(
            summary,
            summaryProxy.getParagraph(),
            property.getTextSettings().getMappedParagraphStyles());

        if (summary.getTextLength() > 0) {
            fActivateTreatement = true;
        }
    }

    /**
     * Selects the user template and writes page size, margins and headers and footers into it. It
     * then imports element styles against a page model built after those page values are set,
     * because importTextElements measures indents from that model's margins and width.
     */
    private void importLayoutSettings() {
        setUserTextSettingsTemplate();

        final ScriptTextSettings textSettings = fDocument.getScriptTextSettings();

        final TextSettingsTemplate template = textSettings.getCurrentTemplate();
        importPageSetup(template);

        PageModel pageModel = textSettings.createPageModel(false, false);
        importTextElements(template, pageModel);
    }

    /**
     * Makes the user template current. When none exists it throws a RuntimeException, which
     * importDocument does not catch.
     */
    private void setUserTextSettingsTemplate() {
        final ScriptTextSettings textSettings = fDocument.getScriptTextSettings();

        // required to be called before calling createPageModel. It will setup the template with the document's document type.
        textSettings.finishInit(fDocumentType, ObriVik.sAsynchronousRunner);

        // Select the user's "default" template.
        int userTemplateIndex = textSettings.getUserTemplateIndex();

        // The user template must exist.
        if (userTemplateIndex < 0) {
            throw new RuntimeException("No user layout settings template found.");
        }

        textSettings.setValueNoUndo(this, PropertyIDs.LAYOUT_TEMPLATE_INDEX, userTemplateIndex);

    }

    private void importPageSetup(TextSettingsTemplate template) {
        importPageSize(template);
        importPageMargins(template);
        importHeadersAndFooters(template);
    }

    /**
     * Writes the page width and height in inches. The defaults are 8.5 x 11, used when the size
     * element or either dimension is missing. A missing layout element raises an exception that is
     * caught, so the defaults still apply.
     */
    private void importPageSize(TextSettingsTemplate template) {
        // Set defaults
        float pageWidth = 8.5f;
        float pageHeight = 11;
        try {
            final PageLayoutType pageLayout = fFinalDraftRootElement.getPageLayout();
            final PageSizeType pageSize = pageLayout.getPageSize();

            if (pageSize != null) {
                if (pageSize.getWidth() != null)
                    pageWidth = pageSize.getWidth();

                if (pageSize.getHeight() != null)
                    pageHeight = pageSize.getHeight();
            }
        } catch (Exception e) {
            sLogger.error("Unable to find page size", e);
        }

        sLogger.info("FD PageSize: " + pageWidth + " x " + pageHeight);
        template.setValueNoUndo(this, PropertyIDs.PAGE_WIDTH,
            new Length(pageWidth, Length.Unit.INCH));
        template.setValueNoUndo(this, PropertyIDs.PAGE_HEIGHT,
            new Length(pageHeight, Length.Unit.INCH)
        );
    }

    /**
     * Top and bottom margins come from the header or footer margin when that part is visible, and
     * from the plain top or bottom margin otherwise. Values are read in points and truncated to
     * whole points before conversion, so 36.6 pt becomes 36 pt = 0.5 in. Any exception, such as a
     * missing layout element or value, is logged and skips the remaining margin settings.
     */
    private void importPageMargins(TextSettingsTemplate template) {
        try {

            final PageLayoutType pageLayout = fFinalDraftRootElement.getPageLayout();
            final HeaderAndFooterType headerAndFooter = fFinalDraftRootElement.getHeaderAndFooter();

            // Header
            if ("Yes".equalsIgnoreCase(headerAndFooter.getHeaderVisible())) {
                // if visible, then it should set the header margin
                template.setValueNoUndo(this, PropertyIDs.PAGE_MARGIN_TOP,
                    new Length(pageLayout.getHeaderMargin().intValue(), Length.Unit.POINT).toUnit(Length.Unit.INCH)
                );
            } else {
                // otherwise, use the top margin
                template.setValueNoUndo(this, PropertyIDs.PAGE_MARGIN_TOP,
                    new Length(pageLayout.getTopMargin().intValue(), Length.Unit.POINT).toUnit(Length.Unit.INCH)
                );
            }

            // Footer
            if ("Yes".equalsIgnoreCase(headerAndFooter.getFooterVisible())) {
                // if visible, then it should set the footer margin
                template.setValueNoUndo(this, PropertyIDs.PAGE_MARGIN_BOTTOM,
                    new Length(pageLayout.getFooterMargin().intValue(), Length.Unit.POINT).toUnit(Length.Unit.INCH)
                );
            } else {
                // otherwise, use the bottom margin
                template.setValueNoUndo(this, PropertyIDs.PAGE_MARGIN_BOTTOM,
                    new Length(pageLayout.getBottomMargin().intValue(), Length.Unit.POINT).toUnit(Length.Unit.INCH)
                );
            }


            // Final Draft supports different indents per script element, whereas only one page margin is supported
            // here. The smallest left indent and the largest right indent of all elements give the page margins.

            float leftPageMargin = Integer.MAX_VALUE;
            float rightPageMargin = 0;
            // For example, left indents 1.5, 2.5 and 3.5 give a 1.5 in left margin. Right indents
            // 7.5 and 6.25 give a maximum of 7.5, so an 8.5 in page gets a 1.0 in right margin.
            for (final ElementSettingsType elementSetting : fFinalDraftRootElement.getElementSettings()) {
                ParagraphSpecType pm = elementSetting.getParagraphSpec();
                if (pm.getLeftIndent() < leftPageMargin) {
                    leftPageMargin = pm.getLeftIndent();
                }
                if (pm.getRightIndent() > rightPageMargin) {
                    rightPageMargin = pm.getRightIndent();
                }
            }
            template.setValueNoUndo(this, PropertyIDs.PAGE_MARGIN_LEFT,
                new Length(leftPageMargin, Length.Unit.INCH)
            );

            sLogger.info("FD Margins min: " + leftPageMargin + ", max: " + rightPageMargin);

            // Without a page size element, the right margin is 1 inch whatever the element indents
            // are.
            PageSizeType pageSize = pageLayout.getPageSize();
            if (pageSize != null) {
                template.setValueNoUndo(this, PropertyIDs.PAGE_MARGIN_RIGHT,
                    new Length(pageSize.getWidth().floatValue() - rightPageMargin, Length.Unit.INCH)
                );
            } else {
                template.setValueNoUndo(this, PropertyIDs.PAGE_MARGIN_RIGHT,
                    new Length(1f, Length.Unit.INCH));
            }

        } catch (Exception e) {
            sLogger.error("Unable to import page margins", e);
        }
    }

    /**
     * Header and footer share one configuration. Each starts on page 1 when its first-page flag is
     * "Yes" and on page 2 otherwise, and each is shown only when its visible flag is "Yes". An
     * exception, for example from a missing header element, is logged and skips the remaining
     * steps, footer text included.
     */
    private void importHeadersAndFooters(TextSettingsTemplate template) {
        try {
            final HeaderAndFooterType headerAndFooter = fFinalDraftRootElement.getHeaderAndFooter();

            template.setValueNoUndo(this, PropertyIDs.PAGE_HEADER_FOOTER_CONFIG_SEPARATE, false);

            // First page mode of header and footer
            if ("Yes".equalsIgnoreCase(headerAndFooter.getHeaderFirstPage())) {
                template.setValueNoUndo(this, PropertyIDs.PAGE_HEADER_START_PAGE, 1);
            } else {
                template.setValueNoUndo(this, PropertyIDs.PAGE_HEADER_START_PAGE, 2);
            }

            if ("Yes".equalsIgnoreCase(headerAndFooter.getFooterFirstPage())) {
                template.setValueNoUndo(this, PropertyIDs.PAGE_FOOTER_START_PAGE, 1);
            } else {
                template.setValueNoUndo(this, PropertyIDs.PAGE_FOOTER_START_PAGE, 2);
            }


            // Header/footer visibility
            template.getHeaderSettings().setValueNoUndo(this, PropertyIDs.PAGE_HEADER_FOOTER_SHOW,
                "Yes".equalsIgnoreCase(headerAndFooter.getHeaderVisible())
            );
            template.getFooterSettings().setValueNoUndo(this, PropertyIDs.PAGE_HEADER_FOOTER_SHOW,
                "Yes".equalsIgnoreCase(headerAndFooter.getFooterVisible())
            );


            // Import the header text
            final HeaderType header = headerAndFooter.getHeader();
            importHeaderFooterContents(template.getHeaderSettings(), header.getParagraphs());

            // Import the footer text
            final FooterType footer = headerAndFooter.getFooter();
            importHeaderFooterContents(template.getFooterSettings(), footer.getParagraphs());
        } catch (Exception e) {
            sLogger.error("Unable to import page headers and footers", e);
        }
    }

    /**
     * Replaces the header or footer text with the source paragraphs in default styles, after
     * setting the mode to 1.
     */
    private void importHeaderFooterContents(final HeaderFooterSettings headerFooterSettings,
                                            final List<ParagraphType> paragraphs) {
        headerFooterSettings.setValueNoUndo(this, PropertyIDs.PAGE_HEADER_FOOTER_MODE, 1);

        // import the paragraphs
        final TextProperty property = (TextProperty) headerFooterSettings.findProperty(PropertyIDs.TEXT);
        final Document text = property.getValue();
        text.remove(0, text.getTextLength());
        for (final ParagraphType p : paragraphs) {
            appendParagraph(text, p.getChildren(), text.getDefaultParagraphStyle(), text.getDefaultCharacterStyle());
        }

        // Add one tab character per paragraph to push the text to the right
        for (int p = text.countParagraphs() - 1; p >= 0; --p) {
            // Working from the last paragraph backwards means each insertion shifts only
            // paragraphs already handled, so the start offsets read for the earlier paragraphs
            // stay valid.
            int start = text.paragraphAt(p).getDocumentOffset();
            text.insert(start, "\t", text.getDefaultCharacterStyle());
        }
    }

    /**
     * Applies each ElementSettings entry to the ParagraphSettings mapped from its type. When the
     * type has no mapping, or its mapped settings are missing, a ParagraphSettings named after the
     * type is created and added. Entries without a type are logged and skipped. Margins and width
     * are read once, in inches, so every element is measured against the same values.
     */
    private void importTextElements(final TextSettingsTemplate settings, final PageModel pageModel) {
        final HashMap<String, String> elementMap = generateTextElementNameMapping();
        final float defaultLeftMargin = settings.getPageMarginLeft(pageModel).toUnit(Length.Unit.INCH).getValue();
        final float defaultRightMargin = settings.getPageMarginRight(pageModel).toUnit(Length.Unit.INCH).getValue();
        final float defaultPageWidth = pageModel.getPageWidth().toUnit(Length.Unit.INCH).getValue();

        for (final ElementSettingsType elementSettings : fFinalDraftRootElement.getElementSettings()) {
            final String elementType = elementSettings.getType();
            if (elementType == null || elementType.length() == 0) {
                sLogger.info("Ignoring ElementSettings with no type " + elementSettings);
                continue;
            }

            ParagraphSettings paragraphSettings = null;

            String key = elementMap.get(elementType);
            if (key != null)
                paragraphSettings = settings.findParagraphSettings(key);

            if (paragraphSettings == null) {
                sLogger.info("Needed to create ParagraphSettings for " + elementSettings);
                paragraphSettings = ScriptElementFactory.createParagraphSettings(fI18n, null);
                paragraphSettings.setName(elementType);
                settings.getChildren().add(paragraphSettings);
            }

            importTextElement(elementSettings, paragraphSettings, defaultLeftMargin, defaultRightMargin, defaultPageWidth);
        }


    }

    /**
     * Maps source element type names to spec names, and several names may share one spec, as
     * General and Cast List do. A new map is built on each call.
     */
    private static HashMap<String, String> generateTextElementNameMapping() {
        final HashMap<String, String> elementMap = new HashMap<String, String>();
        elementMap.put("General", ScriptTextSettings.kGeneralSpec.name);
        elementMap.put("Action", ScriptTextSettings.kScriptSpec.name);
        elementMap.put("Scene Heading", ScriptTextSettings.kPrimaryHeadingSpec.name);
        elementMap.put("Character", ScriptTextSettings.kDialogNameSpec.name);
        elementMap.put("Parenthetical", ScriptTextSettings.kParentheticalSpec.name);
        elementMap.put("Dialogue", ScriptTextSettings.kDialogSpec.name);
        elementMap.put("Transition", ScriptTextSettings.kTransitionSpec.name);
        elementMap.put("Shot", ScriptTextSettings.kShotSpec.name);
        // Cast List is mapped to the default: general
        elementMap.put("Cast List", ScriptTextSettings.kGeneralSpec.name);
        return elementMap;
    }

    /**
     * Copies one element's font and paragraph spec into its ParagraphSettings. Font values are
     * written only when they differ from the defaults, and absolute source indents are converted
     * into margin-relative ones. Any exception is logged and leaves the later properties of this
     * element unset.
     */
    private void importTextElement(final ElementSettingsType elementSettings, final ParagraphSettings defaultSettings,
                                   final float defaultLeftMargin, final float defaultRightMargin, final float pageWidth) {
        try {
            // font spec
            final FontSpecType fontSpec = elementSettings.getFontSpec();
            final String font = fontSpec.getFont();
            if (font != null && font.length() > 0) {
                // Reset default font if the loaded one is present.
                if (!"Courier Final Draft".equals(font)) {
                    defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_OVERRIDDEN_FONT_NAME, font);
                }
            }

            if (fontSpec.getSize() != null) {
                final int point = fontSpec.getSize();
                // A 12-point size leaves PARAGRAPH_FONT_SIZE as it is.
                if (point != 12) {
                    defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FONT_SIZE, new Length(point, Length.Unit.POINT));
                }
            }

            Color background = decodeHexColor(fontSpec.getBackground());
            if (background != null) {
                if (!ParagraphSettingsPropertyInfos.kFontBgColorPropertyInfo.getDefaultValue().equals(background)) {
                    defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FONT_BG_COLOR, background);
                }
            }

            Color foreground = decodeHexColor(fontSpec.getColor());
            if (foreground != null) {
                if (!ParagraphSettingsPropertyInfos.kFontFgColorPropertyInfo.getDefaultValue().equals(foreground)) {
                    defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FONT_FG_COLOR, foreground);
                }
            }

            final String style = fontSpec.getStyle();
            if (style != null && style.length() > 0) {
                final String temp = style.toUpperCase();
                if (temp.indexOf("BOLD") >= 0)
                    defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FONT_BOLD, true);

                if (temp.indexOf("ITALIC") >= 0)
                    defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FONT_ITALIC, true);

                // Every underline variant sets the single underlined flag.
                if (temp.indexOf("DOUBLEUNDERLINE") >= 0 || temp.indexOf("DOTTEDUNDERLINE") >= 0 || temp.indexOf("UNDERLINE") >= 0)
                    defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FONT_UNDERLINED, true);

                if (temp.indexOf("STRIKEOUT") >= 0)
                    defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FONT_STRIKEOUT, true);

                if (temp.indexOf("ALLCAPS") >= 0)
                    defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FLAGS_ALL_CAPS, true);

                if (temp.indexOf("ALLLOWER") >= 0) {
                    // not supported
                }

            }

            // Paragraph spec
            ParagraphSpecType paragraphSpec = elementSettings.getParagraphSpec();

            // Written for every element, so a missing value or anything but "Yes" clears the flag.
            defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_PAGE_BREAK_BEFORE,
                "Yes".equalsIgnoreCase(paragraphSpec.getStartsNewPage())
            );


            Float spacing = paragraphSpec.getSpacing(); // line spacing
            if (spacing == null)
                spacing = 1f;

            // Stored as a percentage of the font size: spacing 1.5 gives 150, and a missing
            // spacing gives 100.
            defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_LINE_SPACING,
                new Length(100 * (float) spacing, Length.Unit.FONT_SIZE_RELATIVE));

            Float spaceBefore = paragraphSpec.getSpaceBefore(); // space before, in points
            if (spaceBefore == null)
                spaceBefore = 0f;

            defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_SPACING_TOP,
                new Length(spaceBefore, Length.Unit.POINT)
            );

            defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_ALIGNMENT,
                alignmentFor(paragraphSpec.getAlignment()).ordinal());

            Float leftIndent = paragraphSpec.getLeftIndent();
            if (leftIndent == null)
                leftIndent = 0f;

            // For example, a 2.5 in left indent with a 1.5 in page margin gives 1.0 in.
            defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_LEFT_INDENT,
                new Length(leftIndent - defaultLeftMargin, Length.Unit.INCH));

            Float rightIndent = paragraphSpec.getRightIndent();
            if (rightIndent == null)
                rightIndent = 0f;

            // For example, 8.5 - 7.5 - 1.0 = 0 in. A missing right indent counts as 0, which gives
            // 8.5 - 0 - 1.0 = 7.5 in.
            defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_RIGHT_INDENT,
                new Length(pageWidth - rightIndent - defaultRightMargin, Length.Unit.INCH));

            Float firstIndent = paragraphSpec.getFirstIndent();
            if (firstIndent == null)
                firstIndent = 0f;

            // Unlike the other two indents, the first-line indent has no margin subtracted.
            defaultSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FIRST_LINE_INDENT,
                new Length(firstIndent, Length.Unit.INCH)
            );


            sLogger.info("FD TextElement '" + elementSettings.getType() + "' left indent: " + leftIndent +
                " (" + (leftIndent - defaultLeftMargin) +
                "), right indent: " + rightIndent +
                " (" + (pageWidth - rightIndent - defaultRightMargin) +
                "), first line: " + firstIndent
            );

        } catch (Exception e) {
            sLogger.error("Failed to import ElementSettings '" + elementSettings + "'", e);
        }
    }

    /**
     * Builds the note's paragraphs in a fresh document using the default text settings, keeps only
     * its plain text, and inserts that text as a "note" annotation object at the end of parent,
     * with an empty author and zero times. getParagraphLength counts a note as zero characters.
     */
    private void appendScriptNote(Document parent, ScriptNoteType note) {

        final List<ParagraphType> paragraphs = note.getParagraph();
        final ParagraphStyle paragraphStyle = fDocument.getDefaultTextSettings().getDefaultParagraphStyle();
        final CharacterStyle characterStyle = fDocument.getDefaultTextSettings().getDefaultCharacterStyle();
        final Document annotation = fDocumentFactory.createDocument(paragraphStyle, characterStyle);
        appendParagraphs(annotation, paragraphs, fDocument.getDefaultTextSettings().getMappedParagraphStyles());

        final String text = annotation.getText();
        AnnotationTextObject annotationTextObject = new AnnotationTextObject("note");
        annotationTextObject.setAuthor("");
        annotationTextObject.setCreationTime(0);
        annotationTextObject.setModificationTime(0);
        annotationTextObject.setText(text);

        parent.insert(parent.getTextLength(), annotationTextObject);
    }

    // ----

    private static Color decodeHexColor(String hexColor) {
        // Parses a color made of three 16-bit components and keeps the high byte of each.
        // Long.decode accepts a "#" or "0x" prefix. Null or empty input gives null, and a string
        // that cannot be parsed is logged and also gives null.
        if (hexColor == null || hexColor.length() == 0)
            return null;

        try {
            Long longval = Long.decode(hexColor);

            // For example, "#FFFF80800000": bits 40-47 give red 255, bits 24-31 give green 128,
            // and bits 8-15 give blue 0.
            int r = (int) ((longval & 0xFFFF00000000L) >> 40);
            int g = (int) ((longval & 0x0000FFFF0000L) >> 24);
            int b = (int) ((longval & 0x00000000FFFFL) >> 8);

            return new Color(r, g, b);
        } catch (Exception e) {
            sLogger.warn("Failed to convert hex color '" + hexColor + "'", e);
        }

        return null;
    }

    /**
     * Case-insensitive. Null and any value other than RIGHT, CENTER or FULL give LEFT.
     */
    private static TextAlignment alignmentFor(String alignment) {
        TextAlignment textAlignment = TextAlignment.LEFT;

        if ("RIGHT".equalsIgnoreCase(alignment))
            textAlignment = TextAlignment.RIGHT;
        else if ("CENTER".equalsIgnoreCase(alignment))
            textAlignment = TextAlignment.CENTERED;
        else if ("FULL".equalsIgnoreCase(alignment))
            textAlignment = TextAlignment.JUSTIFIED;
        return textAlignment;
    }

    /**
     * Appends the title page paragraphs to the TITLE_PAGE_SCRIPT property, and shows the title
     * page in the script only if that produced text. A missing title page, content or property
     * returns without changes.
     */
    private void importTitlePage() {

        final TitlePageType titlePageController = fFinalDraftRootElement.getTitlePage();
        if (titlePageController == null)
            return;

        ContentType titlePageContent = titlePageController.getContent();
        if (titlePageContent == null)
            return;

        final TextProperty property = (TextProperty) fDocument.findProperty(PropertyIDs.TITLE_PAGE_SCRIPT);
        if (property == null)
            return;

        final Document text = property.getValue();
        final TextSettings textSettings = property.getTextSettings();
        appendParagraphs(text, titlePageContent.getParagraphs(), textSettings.getMappedParagraphStyles());

        final int textLength = text.getTextLength();
        if (textLength > 0) {
            fDocument.setValue(this, PropertyIDs.SHOW_TITLE_PAGE_IN_SCRIPT, true);
        }
    }

    /**
     * Adds a location marked as user-created; names are not checked for duplicates.
     */
    private void createAndAddLocation(String locationName) {
        final ScriptElement location = ScriptElementFactory.createLocation(null, fDocument);
        location.setName(locationName);
        location.setValue(this, PropertyIDs.CREATED_BY_USER, true);
        fDocument.getLocations().add(location);
    }

    /**
     * Adds a character marked as user-created; names are not checked for duplicates.
     */
    private void createAndAddCharacter(String characterName) {
        final ScriptElement character = ScriptElementFactory.createCharacter(null, fDocument);
        character.setName(characterName);
        character.setValue(this, PropertyIDs.CREATED_BY_USER, true);
        fDocument.getCharacters().add(character);
    }

    /**
     * Skips a name already present, compared case-insensitively, so "Day" is skipped after "DAY".
     * Only new names are fed to language detection.
     */
    private void createAndAddTimeOfDay(String timeOfDayName) {
        for (final ScriptElement tod : fDocument.getTimesOfDay()) {
            if (timeOfDayName.equalsIgnoreCase(tod.getName())) {
                return;
            }
        }
        fLanguageDetection.consumeString(timeOfDayName);
        final TimeOfDay timeOfDay = ScriptElementFactory.createTimeOfDay(null, fDocument);
        timeOfDay.setName(timeOfDayName);
        timeOfDay.setValue(this, PropertyIDs.CREATED_BY_USER, true);
        fDocument.getTimesOfDay().add(timeOfDay);
    }

    /**
     * Creates a scene through the base class and takes its first child. The heading paragraph's
     * children are written into that child's SCENE_HEADING text, with deleted-text markers
     * restored at documentOffset.
     */
    private void createAndAddScene(final List<Object> paragraphContent, int documentOffset) {
        final ScriptElement scene = createAndAddScene().getChildren().get(0);
        setTextDocument(scene);
        final TextProperty property = (TextProperty) scene.findProperty(PropertyIDs.SCENE_HEADING);
        final Document doc = property.getValue();
        appendParagraph(doc, paragraphContent, doc.getDefaultParagraphStyle(), doc.getDefaultCharacterStyle(), property.getTextSettings(), documentOffset, true);

    }

    // Here are extract methods to help work with the Final Draft classes

    private List<String> getLocations() {
        // Returns the smart-type location names, or an empty list when any level is missing. A
        // non-empty result is the proxy's own list, not a copy.
        final SmartTypeType smartType = fFinalDraftRootElement.getSmartType();
        if (smartType == null)
            return Collections.emptyList();

        final LocationsType locations = smartType.getLocations();
        if (locations == null)
            return Collections.emptyList();

        final List<String> list = locations.getLocation();
        if (list == null)
            return Collections.emptyList();

        return list;
    }

    private List<String> getCharacters() {
        // Same null handling as getLocations, for character names.
        final SmartTypeType smartType = fFinalDraftRootElement.getSmartType();
        if (smartType == null)
            return Collections.emptyList();

        final CharactersType characters = smartType.getCharacters();
        if (characters == null)
            return Collections.emptyList();

        final List<String> list = characters.getCharacter();
        if (list == null)
            return Collections.emptyList();

        return list;
    }

    private List<String> getTimesOfDay() {
        // Same null handling as getLocations, for time-of-day names.
        final SmartTypeType smartType = fFinalDraftRootElement.getSmartType();
        if (smartType == null)
            return Collections.emptyList();

        final TimesOfDayType timesOfDay = smartType.getTimesOfDay();
        if (timesOfDay == null)
            return Collections.emptyList();

        final List<String> list = timesOfDay.getTimeOfDay();
        if (list == null)
            return Collections.emptyList();

        return list;
    }

    @Override
    protected boolean importsSceneHeadingText() {
        return true;
    }

    @Override
    protected boolean forceAtLeastOneStep() {
        return false;
    }
}
