/*
 * Writes a script document as a formatted XML .fdx file by filling a tree of JAXB objects and
 * marshalling it. exportElement stores the document in fDocument and builds a page model, then
 * calls buildFinalDraftDocumentTree, which fills the root fRoot one section at a time. Most
 * sections are fixed defaults. Page layout, element settings, smart-type lists, revisions, cast,
 * scene numbers, the title page and the script content are read from the document's settings and
 * elements. Content conversion walks frames and their paragraphs, cutting each character style run
 * at embedded text objects and tracked-change boundaries. It keeps a running count of exported
 * characters so that deleted-text markers get offsets across the whole content.
 */
package com.obrivik.exporters;

import com.obrivik.edit.ElementManager;
import com.obrivik.importers.FinalDraftImporter;
import com.obrivik.importers.finaldraftproxies.ActivateInType;
import com.obrivik.importers.finaldraftproxies.ActorType;
import com.obrivik.importers.finaldraftproxies.ActorsType;
import com.obrivik.importers.finaldraftproxies.AliasType;
import com.obrivik.importers.finaldraftproxies.AutoCastListType;
import com.obrivik.importers.finaldraftproxies.BehaviorType;
import com.obrivik.importers.finaldraftproxies.CastType;
import com.obrivik.importers.finaldraftproxies.CharactersType;
import com.obrivik.importers.finaldraftproxies.ContentType;
import com.obrivik.importers.finaldraftproxies.DeletedTextLocationType;
import com.obrivik.importers.finaldraftproxies.DeletedTextType;
import com.obrivik.importers.finaldraftproxies.DialogueBreaksType;
import com.obrivik.importers.finaldraftproxies.DynamicLabelType;
import com.obrivik.importers.finaldraftproxies.ElementSettingsType;
import com.obrivik.importers.finaldraftproxies.ElementType;
import com.obrivik.importers.finaldraftproxies.ExtensionsType;
import com.obrivik.importers.finaldraftproxies.FinalDraftType;
import com.obrivik.importers.finaldraftproxies.FontSpecType;
import com.obrivik.importers.finaldraftproxies.FooterType;
import com.obrivik.importers.finaldraftproxies.HeaderAndFooterType;
import com.obrivik.importers.finaldraftproxies.HeaderType;
import com.obrivik.importers.finaldraftproxies.IgnoredRangesType;
import com.obrivik.importers.finaldraftproxies.IgnoredWordsType;
import com.obrivik.importers.finaldraftproxies.LocationsType;
import com.obrivik.importers.finaldraftproxies.LockedPagesType;
import com.obrivik.importers.finaldraftproxies.MacroType;
import com.obrivik.importers.finaldraftproxies.MacrosType;
import com.obrivik.importers.finaldraftproxies.MemberType;
import com.obrivik.importers.finaldraftproxies.MoresAndContinuedsType;
import com.obrivik.importers.finaldraftproxies.NarratorType;
import com.obrivik.importers.finaldraftproxies.PageLayoutType;
import com.obrivik.importers.finaldraftproxies.PageSizeType;
import com.obrivik.importers.finaldraftproxies.ParagraphSpecType;
import com.obrivik.importers.finaldraftproxies.ParagraphType;
import com.obrivik.importers.finaldraftproxies.ParagraphType.Text;
import com.obrivik.importers.finaldraftproxies.RevisionType;
import com.obrivik.importers.finaldraftproxies.RevisionsType;
import com.obrivik.importers.finaldraftproxies.SceneBreaksType;
import com.obrivik.importers.finaldraftproxies.SceneIntrosType;
import com.obrivik.importers.finaldraftproxies.SceneNumberOptionsType;
import com.obrivik.importers.finaldraftproxies.ScenePropertiesType;
import com.obrivik.importers.finaldraftproxies.ScriptNoteDefinitionType;
import com.obrivik.importers.finaldraftproxies.ScriptNoteDefinitionsType;
import com.obrivik.importers.finaldraftproxies.ScriptNoteType;
import com.obrivik.importers.finaldraftproxies.ScriptPanelType;
import com.obrivik.importers.finaldraftproxies.SmartTypeType;
import com.obrivik.importers.finaldraftproxies.SpellCheckIgnoreListsType;
import com.obrivik.importers.finaldraftproxies.SplitStateType;
import com.obrivik.importers.finaldraftproxies.SummaryType;
import com.obrivik.importers.finaldraftproxies.TabstopType;
import com.obrivik.importers.finaldraftproxies.TabstopsType;
import com.obrivik.importers.finaldraftproxies.TextStateType;
import com.obrivik.importers.finaldraftproxies.TimesOfDayType;
import com.obrivik.importers.finaldraftproxies.TitlePageType;
import com.obrivik.importers.finaldraftproxies.TransitionsType;
import com.obrivik.importers.finaldraftproxies.WindowStateType;
import com.obrivik.importers.finaldraftproxies.WordType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.SceneHeadingLayout;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.changes.ShowRevisionsMode;
import com.obrivik.model.compound_text.NumberingMode;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ParagraphSettings;
import com.obrivik.model.textsettings.ParagraphSettingsPropertyInfos;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.changes.TextChange;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.RemovedText;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.impl.TextUtils;
import com.obrivik.text.pagemodel.PageFooter;
import com.obrivik.text.pagemodel.PageHeader;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.Bullet.Style;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyle.Property;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.util.Length;
import com.obrivik.util.Length.Unit;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

/**
 * One instance owns one root tree, created in the constructor and filled when exportElement runs.
 */
public class FinalDraftExporter extends AbstractExporter {

    private static final Logger sLogger = Logger.getLogger(FinalDraftExporter.class);

    /**
     * Extension reported through getExporterInfo as the file type this exporter writes.
     */
    public static final String sFileExtension = ".fdx";

    /**
     * Root of the JAXB tree. buildFinalDraftDocumentTree attaches every section to it, and
     * createContent reads the deleted-text section back from it while converting.
     */
    private final FinalDraftType fRoot;
    /**
     * Converts model lengths to points for the page margins and the space before paragraphs.
     */
    private final LengthToPointConverter fLengthConverter;
    
    /**
     * Document being exported. It is assigned at the start of exportElement and read by the
     * non-static builders (page layout, spell check, smart type, revisions, cast, content, title
     * page), so those builders can run only after the assignment.
     */
    private ScriptDocument fDocument;
    
    public FinalDraftExporter() {
        fRoot = new FinalDraftType();
        fLengthConverter = new LengthToPointConverter();
    }
    
    /**
     * Describes the exporter for registration: display name, extension, save dialog title and menu
     * label. The script level is the only export level it supports.
     */
    public static ExporterInfo getExporterInfo() {
        ExporterInfo info = new ExporterInfo(FinalDraftExporter.class, Messages.FINAL_DRAFT_EXPORTER_TYPE_NAME, sFileExtension, com.obrivik.ui.swt.Messages.MAIN_WINDOW_SAVE_FINAL_DRAFT_DOCUMENT);
        info.setMenuLabel(com.obrivik.ui.swt.Messages.MAIN_WINDOW_EXPORT_FINAL_DRAFT_MENU_LABEL);
        info.addSupportedLevel(ExportLevel.SCRIPT);
        return info;
    }

    @Override
    public String getName() {
        return getI18n().format(Messages.FINAL_DRAFT_EXPORTER_TYPE_NAME);
    }
    
    @Override
    protected String exportElement(ObriVikDocument document, OutputStreamProvider outputStreamProvider) throws IOException {
        if (!(document instanceof ScriptDocument)) {
            return "Only ScriptDocuments are supported by the Final Draft export.";
        }
        String errorMessage = null;
        fDocument = (ScriptDocument) document;
        // The page model built here feeds page size, margins and header and footer measurement, so
        // those sections agree with each other.
        PageModel pageModel = fDocument.getScriptTextSettings().createPageModel(false, true);
        buildFinalDraftDocumentTree(pageModel);
        
        try {
            JAXBContext context = JAXBContext.newInstance(FinalDraftType.class.getPackage().getName());
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(fRoot, outputStreamProvider.getStream());
        } catch (JAXBException e) {
            errorMessage = getI18n().format(Messages.FINAL_DRAFT_EXPORTER_UNMARSHALL_ERROR);
            sLogger.error("Failed to unmarshall", e);
        }

        return errorMessage;
    }

    /**
     * Builds a fixed header and footer. The header line is a tab, the last-revised label, a tab,
     * the page number label and a period. The two tab stops added after that text put the first
     * label centered at 4.5 and the page number right-aligned at 7.25. The footer holds a single
     * space and is marked invisible. The header is visible but left off the first page, and page
     * numbering starts at 1. Each call returns new objects, so the main document and the title
     * page each get their own copy.
     */
    private HeaderAndFooterType createHeaderAndFooter(PageModel pageModel) {
        TabstopsType tabstops = new TabstopsType();
        tabstops.getTabstops().add(createTabstop(4.5f, "Center"));
        tabstops.getTabstops().add(createTabstop(7.25f, "Right"));
        ParagraphType firstHeaderParagraph = createParagraph("Left", 0f, "Regular", 1.25f, -1f, 0f, 1f, "No");
        List<Object> headerParagraphContent = firstHeaderParagraph.getChildren();
        headerParagraphContent.add(createDefaultText("\t"));
        headerParagraphContent.add(createDynamicLabel("Last Revised"));
        headerParagraphContent.add(createDefaultText("\t"));
        headerParagraphContent.add(createDynamicLabel("Page #"));
        headerParagraphContent.add(createDefaultText("."));
        headerParagraphContent.add(tabstops);
        HeaderType header = new HeaderType();
        header.getParagraphs().add(firstHeaderParagraph);
        
        ParagraphType firstFooterParagraph = createParagraph("Right", 0, "Regular", 1.25f, -1.25f, 0, 1f, "No");
        firstFooterParagraph.getChildren().add(createDefaultText(" "));
        FooterType footer = new FooterType();
        footer.getParagraphs().add(firstFooterParagraph);
        
        HeaderAndFooterType headerAndFooter = new HeaderAndFooterType();
        headerAndFooter.setHeader(header);
        headerAndFooter.setFooter(footer);
        headerAndFooter.setFooterFirstPage("Yes");
        headerAndFooter.setFooterVisible("No");
        headerAndFooter.setHeaderFirstPage("No");
        headerAndFooter.setHeaderVisible("Yes");
        headerAndFooter.setStartingPage(1);
        
        return headerAndFooter;
    }

    private static TabstopType createTabstop(float position, String type) {
        TabstopType tabstop = new TabstopType();
        tabstop.setPosition(position);
        tabstop.setType(type);
        return tabstop;
    }

    private static DynamicLabelType createDynamicLabel(String type) {
        DynamicLabelType label = new DynamicLabelType();
        label.setType(type);
        return label;
    }

    /**
     * Text run with every font attribute given: plain 12-point Courier, black on white, in the
     * 12-digit color form that encodeHexColor also produces. It is used where no element type
     * supplies defaults, as in the header and footer.
     */
    private static Text createDefaultText(String value) {
        return createText(0, "#FFFFFFFFFFFF", "#000000000000", "Courier Final Draft", 0, 12, "", value);
    }
    
    /**
     * Sets all run attributes at once; revisionId 0 and an empty style mean unrevised, unstyled
     * text.
     */
    private static Text createText(int adornmentStyle, String background, String color, String font, int revisionId, int size, String style, String value) {
        Text text = new Text();
        text.setAdornmentStyle(adornmentStyle);
        text.setBackground(background);
        text.setColor(color);
        text.setFont(font);
        text.setRevisionID(revisionId);
        text.setSize(size);
        text.setStyle(style);
        text.setValue(value);
        return text;
    }

    /**
     * Bare run carrying only its value, so font, color and style come from the element settings of
     * the paragraph's type. appendText then adds only the attributes where the source style
     * differs.
     */
    private static Text createText(String value) {
        Text text = new ParagraphType.Text();
        text.setValue(value);
        return text;
    }

    /**
     * Fully specified paragraph with indents in inches and no element type. It serves the header,
     * the footer, script notes and title page placeholders.
     */
    private static ParagraphType createParagraph(String alignment, float firstIndent, String leading, float leftIndent, float rightIndent, float spaceBefore, float spacing, String startsNewPage) {
        ParagraphType paragraph = new ParagraphType();
        paragraph.setAlignment(alignment);
        paragraph.setFirstIndent(firstIndent);
        paragraph.setLeading(leading);
        paragraph.setLeftIndent(leftIndent);
        paragraph.setRightIndent(rightIndent);
        paragraph.setSpaceBefore(spaceBefore);
        paragraph.setSpacing(spacing);
        paragraph.setStartsNewPage(startsNewPage);
        return paragraph;
    }
    
    /**
     * Typed paragraph with no geometry of its own. Its layout comes from the ElementSettings entry
     * whose type has the same name.
     */
    private static ParagraphType createParagraph(String type) {
        ParagraphType paragraph = new ParagraphType();
        paragraph.setType(type);
        return paragraph;
    }

    /**
     * Copies the document's ignored words, one Word entry each, in the order the document returns
     * them. The ignored-ranges list is always written empty.
     */
    private SpellCheckIgnoreListsType createSpellCheckIgnoreLists() {
        SpellCheckIgnoreListsType spellCheck = new SpellCheckIgnoreListsType();
        spellCheck.setIgnoredRanges(new IgnoredRangesType());
        IgnoredWordsType ignoredWords = new IgnoredWordsType();
        for (String ignoredWord: fDocument.getIgnoredWords()) {
            WordType wordType = new WordType();
            wordType.setValue(ignoredWord);
            ignoredWords.getWords().add(wordType);
        }
        spellCheck.setIgnoredWords(ignoredWords);
        return spellCheck;
    }

    /**
     * Page size is written in inches and the margins in rounded points. The body top and bottom
     * margins here include the header and footer bands. Each is grown from the page model's margin
     * by the height of the running text, one font-size line per leading non-empty paragraph, plus
     * the header or footer spacing.
     */
    private PageLayoutType createPageLayout(PageModel pageModel) {
        PageLayoutType pageLayout = new PageLayoutType();
        pageLayout.setBackgroundColor("#FFFFFFFFFFFF");
        pageLayout.setForegroundColor("#000000000000");
        pageLayout.setInvisiblesColor("#808080808080");
        
        ScriptTextSettings textSettings = fDocument.getScriptTextSettings();

        PageSizeType pageSize = new PageSizeType();
        // Page size in inches, taken from the same page model used for the margins.
        pageSize.setHeight(toInch(pageModel.getPageHeight()));
        pageSize.setWidth(toInch(pageModel.getPageWidth()));
        pageLayout.setPageSize(pageSize);

        // headerMargin starts as the first page's top margin and footerMargin as the template's
        // bottom margin. The body margins start from those same values and are enlarged below.
        Length headerMargin = pageModel.getPageMargins(0).getTopMargin();
        Length footerMargin = textSettings.resolveEffectiveTemplate().getPageMarginBottom(pageModel);

        Length topMargin = headerMargin;
        Length bottomMargin = footerMargin;

        // Scans the four header slots in order. The spacing keeps the largest value among the
        // slots visited. The scan stops at the first slot whose text is non-empty, after adding
        // one line per paragraph up to the first empty one. Example: a 72pt margin, two 12pt
        // header lines and 12pt spacing give a top margin of 72 + 12 + 12 + 12 = 108pt.
        boolean topMarginInvalid = true;
        Length headerSpacing = Length.ZERO;
        for (int i = 0; i < 4; i++) {
            PageHeader header = pageModel.getPageHeader(i);
            if (header != null) {
                if (header.getSpacing().compareTo(headerSpacing) > 0) {
                    headerSpacing = header.getSpacing();
                }
                Document document = header.getText();
                if (document.getTextLength() > 0) {
                    for (int paragraphIndex = 0; paragraphIndex < document.countParagraphs(); paragraphIndex++) {
                        Paragraph paragraph = document.paragraphAt(paragraphIndex);
                        // An empty paragraph ends the count, so trailing blank lines add no
                        // height.
                        if (paragraph.getTextLength() == 0) {
                            break;
                        }
                        CharacterStyle style = document.getCharacterStyle(paragraph.getDocumentOffset());
                        topMargin = topMargin.add(new Length(style.getFont().getSize(), Unit.POINT));
                    }
                    topMarginInvalid = false;
                    break;
                }
            }
        }
        // The spacing is added even when no header slot had text.
        topMargin = topMargin.add(headerSpacing);
        
        // With dialogue page breaks turned on, the top margin reserves room for one more line in
        // the font size of the character name style. The check for a null style skips this when
        // that style is not defined.
        if (fDocument.getScriptTextSettings().getValue(ScriptElementFactory.kDialogPageBreaksPropertyInfo)) {
            CharacterStyle charStyle = textSettings.getCharacterStyle(ScriptTextSettings.kDialogNameSpec.name);
            if (charStyle != null) {
                topMargin = topMargin.add(new Length(charStyle.getFont().getSize(), Unit.POINT));
            }
        }

        // When no header slot had text, the header margin falls back to 36pt while the top margin
        // keeps the values added above.
        if (topMarginInvalid) {
            headerMargin = new Length("36pt");
        }

        // The same measurement for the footers, using each footer's bottom text. The bottom margin
        // grows by the footer lines and the largest spacing seen, and the footer margin falls back
        // to 36pt when no footer had text.
        boolean bottomMarginInvalid = true;
        Length footerSpacing = Length.ZERO;
        for (int i = 0; i < 4; i++) {
            PageFooter footer = pageModel.getPageFooter(i);
            if (footer != null) {
                if (footer.getSpacing().compareTo(footerSpacing) > 0) {
                    footerSpacing = footer.getSpacing();
                }
                Document document = footer.getBottomText();
                if (document.getTextLength() > 0) {
                    for (int paragraphIndex = 0; paragraphIndex < document.countParagraphs(); paragraphIndex++) {
                        Paragraph paragraph = document.paragraphAt(paragraphIndex);
                        if (paragraph.getTextLength() == 0) {
                            break;
                        }
                        CharacterStyle style = document.getCharacterStyle(paragraph.getDocumentOffset());
                        bottomMargin = bottomMargin.add(new Length(style.getFont().getSize(), Unit.POINT));
                    }
                    bottomMarginInvalid = false;
                    break;
                }
            }
        }
        bottomMargin = bottomMargin.add(footerSpacing);
        if (bottomMarginInvalid) {
            footerMargin = new Length("36pt");
        }
        
        pageLayout.setHeaderMargin(fLengthConverter.lengthToPointsRounded(headerMargin));
        pageLayout.setTopMargin(fLengthConverter.lengthToPointsRounded(topMargin));

        pageLayout.setFooterMargin(fLengthConverter.lengthToPointsRounded(footerMargin));
        pageLayout.setBottomMargin(fLengthConverter.lengthToPointsRounded(bottomMargin));
        
        // The remaining layout options are fixed. The cast list element named here matches the
        // Cast List element settings that buildFinalDraftDocumentTree adds for every document
        // type.
        pageLayout.setBreakDialogueAndActionAtSentences("No");
        pageLayout.setDocumentLeading("Normal");
        pageLayout.setUsesSmartQuotes("Yes");
        
        AutoCastListType autoCastList = new AutoCastListType();
        autoCastList.setAddParentheses("Yes");
        autoCastList.setAutomaticallyGenerate("No");
        autoCastList.setCastListElement("Cast List");
        pageLayout.setAutoCastList(autoCastList);
        
        return pageLayout;
    }

    /**
     * Fixed editor window geometry; none of these values depend on the document.
     */
    private static WindowStateType createWindowState() {
        WindowStateType windowState = new WindowStateType();
        windowState.setHeight(635);
        windowState.setLeft(4);
        windowState.setMode("normal");
        windowState.setTop(100);
        windowState.setWidth(649);
        return windowState;
    }

    /**
     * Default view: 100% scaling, caret at the start, invisibles hidden.
     */
    private static TextStateType createTextState() {
        TextStateType textState = new TextStateType();
        textState.setScaling(100);
        textState.setSelection("0,0");
        textState.setShowInvisibles("No");
        return textState;
    }

    /**
     * Builds one ElementSettings entry for a movie script from a named text setting. Font, colors
     * and style flags come from its character style. Alignment, space before, line spacing and the
     * page-break rule come from its paragraph style. First-line and right indents come from the
     * template's paragraph settings. Left and right indents are absolute positions in inches from
     * the left page edge, floored to tenths.
     */
    private ElementSettingsType createElementSettings(TextSettings settings, String textSetting, String name, String paginateAs, String returnKey, String shortcut) {
        ParagraphStyle paragraphStyle = settings.getParagraphStyle(textSetting);
        CharacterStyle charStyle = settings.getCharacterStyle(textSetting);
        Font font = charStyle.getFont();
        String fontName = font.getName();
        // Any Courier variant is written under the Courier font name that the rest of this file
        // uses.
        if (fontName.contains("Courier")) {
            fontName = "Courier Final Draft";
        }
        // Font size is rounded to whole points; the line spacing factor below divides by it.
        int fontSize = Math.round(font.getSize());
        // All properties count as differing here, so every attribute set on the style appears in
        // the string, for example "Bold+Underline".
        String fontStyle = generateStyleString(charStyle, EnumSet.allOf(Property.class));
        // flag bit 1 marks capitalized paragraphs
        if ((paragraphStyle.getFlags() & ParagraphStyle.ALL_CAPS) != 0) {
            fontStyle = appendStyleString(fontStyle, "AllCaps");
        }
        String foreground = encodeHexColor(charStyle.getForegroundColor());
        String background = encodeHexColor(charStyle.getBackgroundColor());

        String alignment = getStringForAlignment(paragraphStyle.getAlignment());
        
        // A forced page break before any page type means the element always starts a new page.
        String startsNewPage = (paragraphStyle.getForcePageBreakBefore() == PageType.ANY) ? "Yes" : "No"; 
        if ("Scene Heading".equals(name)) {
            switch(settings.getValue(ScriptElementFactory.kLayoutSceneSpacingModePropertyInfo)) {
            // Only the page-break spacing mode changes the flag for scene headings; other modes
            // keep the decision taken from the paragraph style.
            case ScriptElementFactory.kElementSpacingPageBreak:
                startsNewPage = "Yes";
                break;
            default:
                break;
            }
        }
        
        String leading = "Regular";

        // This page model is built with different creation flags from the export one. It supplies
        // the first page's left margin and the page width.
        PageModel pageModel = settings.createPageModel(false, false);
        float leftIndent = toInch(pageModel.getPageMargins(0).getLeftMargin()) + toInch(paragraphStyle.getLeftIndent());
        TextSettingsTemplate template = settings.resolveEffectiveTemplate();
        ParagraphSettings paraSettings = template.findParagraphSettings(textSetting);
        // The first-line indent comes from the template's paragraph settings, not from the
        // paragraph style, and is rounded to tenths of an inch: 0.26in gives 0.3.
        float firstIndent = (float) Math.round(toInch(paraSettings.getValue(ParagraphSettingsPropertyInfos.kFirstLineIndentPropertyInfo)) * 10f) / 10f;
        Length rightMargin = template.getPageMarginRight(pageModel);
        Length rightIndentLength = paraSettings.getValue(ParagraphSettingsPropertyInfos.kRightIndentPropertyInfo);
        // The right indent is the right text edge measured from the left page edge. Example: a
        // 1.5in left margin plus a 2.0in paragraph indent gives leftIndent 3.5. With an 8.5in
        // page, a 1.0in right margin and a 1.5in right indent, the width left is 8.5 - 1.0 - 1.5 -
        // 3.5 = 2.5, so rightIndent becomes 3.5 + 2.5 = 6.0.
        float rightIndent = toInch(pageModel.getPageWidth())- toInch(rightMargin) - toInch(rightIndentLength) - leftIndent;

        // Both parts are floored to tenths before they are added, so the combined edge never
        // exceeds the unrounded one: 3.57 and 2.46 give 3.5 and 3.5 + 2.4 = 5.9.
        leftIndent = (float) Math.floor(leftIndent * 10f) / 10f;
        rightIndent = leftIndent + (float) Math.floor(rightIndent * 10f) / 10f;
        
        // Space before is rounded to whole points and set to zero when the element starts a new
        // page.
        int spaceBefore = Math.round(fLengthConverter.lengthToPoints(paragraphStyle.getParagraphSpacingTop()));
        if ("Yes".equals(startsNewPage)) {
            spaceBefore = 0;
        }

        Length lineSpacing = paragraphStyle.getLineSpacing().toUnit(Unit.POINT);
        // Spacing is the line height as a multiple of the font size, rounded to tenths. A 12pt
        // font with 6pt extra line spacing gives (12 + 6) / 12 = 1.5; no extra spacing gives 1.0.
        float spacing = (float)Math.round((fontSize + lineSpacing.getValue()) / fontSize * 10f) / 10f;
        
        ElementSettingsType elementSettings = createElementSettingsType(name);
        elementSettings.setFontSpec(createFontSpec(0, background, foreground, fontName, 0, fontSize, fontStyle));
        elementSettings.setParagraphSpec(createParagraphSpec(alignment, firstIndent, leading, leftIndent, rightIndent, spaceBefore, spacing, startsNewPage));
        elementSettings.setBehavior(createBehavior(paginateAs, returnKey, shortcut));
        
        return elementSettings;
    }

    /**
     * Fixed settings used for documents that are not movies, one method per element type. Each
     * writes 12pt Courier, black on white, with hard-coded inch indents. The shortcut digits
     * follow the same 0 to 8 order as the movie path in buildFinalDraftDocumentTree.
     */
    private static ElementSettingsType createElementSettingsGeneral() {
        ElementSettingsType elementSettings = createElementSettingsType("General");
        elementSettings.setFontSpec(createFontSpec(0, "#FFFFFFFFFFFF", "#000000000000", "Courier Final Draft", 0, 12, ""));
        elementSettings.setParagraphSpec(createParagraphSpec("Left", 0f, "Regular", 1.5f, 7.5f, 0f, 1f, "No"));
        elementSettings.setBehavior(createBehavior("General", "General", "0"));
        return elementSettings;
    }

    /**
     * Scene headings are all caps with 24pt before and paginate as themselves; Return moves to
     * Action.
     */
    private static ElementSettingsType createElementSettingsSceneHeading() {
        ElementSettingsType elementSettings = createElementSettingsType("Scene Heading");
        elementSettings.setFontSpec(createFontSpec(0, "#FFFFFFFFFFFF", "#000000000000", "Courier Final Draft", 0, 12, "AllCaps"));
        elementSettings.setParagraphSpec(createParagraphSpec("Left", 0f, "Regular", 1.5f, 7.5f, 24.0f, 1f, "No"));
        elementSettings.setBehavior(createBehavior("Scene Heading", "Action", "1"));
        return elementSettings;
    }

    private static ElementSettingsType createElementSettingsAction() {
        ElementSettingsType elementSettings = createElementSettingsType("Action");
        elementSettings.setFontSpec(createFontSpec(0, "#FFFFFFFFFFFF", "#000000000000", "Courier Final Draft", 0, 12, ""));
        elementSettings.setParagraphSpec(createParagraphSpec("Left", 0f, "Regular", 1.5f, 7.5f, 12.0f, 1f, "No"));
        elementSettings.setBehavior(createBehavior("Action", "Action", "2"));
        return elementSettings;
    }

    /**
     * Character names start at 3.5in in all caps; Return moves to Dialogue.
     */
    private static ElementSettingsType createElementSettingsCharacter() {
        ElementSettingsType elementSettings = createElementSettingsType("Character");
        elementSettings.setFontSpec(createFontSpec(0, "#FFFFFFFFFFFF", "#000000000000", "Courier Final Draft", 0, 12, "AllCaps"));
        elementSettings.setParagraphSpec(createParagraphSpec("Left", 0f, "Regular", 3.5f, 7.25f, 12.0f, 1f, "No"));
        elementSettings.setBehavior(createBehavior("Character", "Dialogue", "3"));
        return elementSettings;
    }

    /**
     * The parenthetical's first line hangs 0.1in left of its 3.0in indent.
     */
    private static ElementSettingsType createElementSettingsParenthetical() {
        ElementSettingsType elementSettings = createElementSettingsType("Parenthetical");
        elementSettings.setFontSpec(createFontSpec(0, "#FFFFFFFFFFFF", "#000000000000", "Courier Final Draft", 0, 12, ""));
        elementSettings.setParagraphSpec(createParagraphSpec("Left", -0.1f, "Regular", 3.0f, 5.5f, 0f, 1f, "No"));
        elementSettings.setBehavior(createBehavior("Parenthetical", "Dialogue", "4"));
        return elementSettings;
    }

    private static ElementSettingsType createElementSettingsDialogue() {
        ElementSettingsType elementSettings = createElementSettingsType("Dialogue");
        elementSettings.setFontSpec(createFontSpec(0, "#FFFFFFFFFFFF", "#000000000000", "Courier Final Draft", 0, 12, ""));
        elementSettings.setParagraphSpec(createParagraphSpec("Left", 0f, "Regular", 2.5f, 6f, 0f, 1f, "No"));
        elementSettings.setBehavior(createBehavior("Dialogue", "Action", "5"));
        return elementSettings;
    }

    /**
     * Transitions are right-aligned and all caps; Return moves to Scene Heading.
     */
    private static ElementSettingsType createElementSettingsTransition() {
        ElementSettingsType elementSettings = createElementSettingsType("Transition");
        elementSettings.setFontSpec(createFontSpec(0, "#FFFFFFFFFFFF", "#000000000000", "Courier Final Draft", 0, 12, "AllCaps"));
        elementSettings.setParagraphSpec(createParagraphSpec("Right", 0f, "Regular", 5.5f, 7.1f, 12.0f, 1f, "No"));
        elementSettings.setBehavior(createBehavior("Transition", "Scene Heading", "6"));
        return elementSettings;
    }

    /**
     * Shot paginates like a scene heading although it has its own element type.
     */
    private static ElementSettingsType createElementSettingsShot() {
        ElementSettingsType elementSettings = createElementSettingsType("Shot");
        elementSettings.setFontSpec(createFontSpec(0, "#FFFFFFFFFFFF", "#000000000000", "Courier Final Draft", 0, 12, "AllCaps"));
        elementSettings.setParagraphSpec(createParagraphSpec("Left", 0f, "Regular", 1.5f, 7.5f, 12.0f, 1f, "No"));
        elementSettings.setBehavior(createBehavior("Scene Heading", "Action", "7"));
        return elementSettings;
    }

    /**
     * Cast List is added for every document type and is the element named by the auto cast list in
     * the page layout. It paginates as Action.
     */
    private static ElementSettingsType createElementSettingsCastList() {
        ElementSettingsType elementSettings = createElementSettingsType("Cast List");
        elementSettings.setFontSpec(createFontSpec(0, "#FFFFFFFFFFFF", "#000000000000", "Courier Final Draft", 0, 12, "AllCaps"));
        elementSettings.setParagraphSpec(createParagraphSpec("Left", 0f, "Regular", 1.5f, 7.5f, 0, 1f, "No"));
        elementSettings.setBehavior(createBehavior("Action", "Action", "8"));
        return elementSettings;
    }

    private static ElementSettingsType createElementSettingsType(String type) {
        ElementSettingsType elementSettings = new ElementSettingsType();
        elementSettings.setType(type);
        return elementSettings;
    }
    
    /**
     * Font attributes for an element; revisionId 0 marks text that belongs to no revision.
     */
    private static FontSpecType createFontSpec(int adornmentStyle, String background, String color, String font, int revisionId, int size, String style) {
        FontSpecType fontSpec = new FontSpecType();
        fontSpec.setAdornmentStyle(adornmentStyle);
        fontSpec.setBackground(background);
        fontSpec.setColor(color);
        fontSpec.setFont(font);
        fontSpec.setRevisionID(revisionId);
        fontSpec.setSize(size);
        fontSpec.setStyle(style);
        return fontSpec;
    }
    
    private static ParagraphSpecType createParagraphSpec(String alignment, float firstIndent, String leading, float leftIndent, float rightIndent, float spaceBefore, float spacing, String startsNewPage) {
        ParagraphSpecType paragraphSpec = new ParagraphSpecType();
        paragraphSpec.setAlignment(alignment);
        paragraphSpec.setFirstIndent(firstIndent);
        paragraphSpec.setLeading(leading);
        paragraphSpec.setLeftIndent(leftIndent);
        paragraphSpec.setRightIndent(rightIndent);
        paragraphSpec.setSpaceBefore(spaceBefore);
        paragraphSpec.setSpacing(spacing);
        paragraphSpec.setStartsNewPage(startsNewPage);
        return paragraphSpec;
    }

    /**
     * Pagination element, the element that Return switches to, and the element's shortcut digit.
     */
    private static BehaviorType createBehavior(String paginateAs, String returnKey, String shortcut) {
        BehaviorType behavior = new BehaviorType();
        behavior.setPaginateAs(paginateAs);
        behavior.setReturnKey(returnKey);
        behavior.setShortcut(shortcut);
        return behavior;
    }

    /**
     * Paragraph with one fully specified plain run whose placeholder value is replaced by text. An
     * empty string gives an empty run, which the default title page uses for blank lines.
     */
    private static ParagraphType createDefaultEmptyParagraphWithText(String text) {
        ParagraphType paragraph = createParagraph("Left", 0f, "Regular", 1f, 7.5f, 0f, 1f, "No");
        ParagraphType.Text element = createText(0, "#FFFFFFFFFFFF", "#000000000000", "Courier Final Draft", 0, 12, "", " ");
        element.setValue(text);
        paragraph.getChildren().add(element);
        return paragraph;
    }

    /**
     * Three fixed note categories with IDs 1 to 3; the active one is ID 1.
     */
    private static ScriptNoteDefinitionsType createScriptNoteDefinitions() {
        ScriptNoteDefinitionsType scriptNoteDefinitions = new ScriptNoteDefinitionsType();
        ScriptNoteDefinitionType def1 = new ScriptNoteDefinitionType();
        ScriptNoteDefinitionType def2 = new ScriptNoteDefinitionType();
        ScriptNoteDefinitionType def3 = new ScriptNoteDefinitionType();
        def1.setColor("#000000000000");
        def1.setID(1);
        def1.setMarker("!");
        def1.setName("Important");
        def2.setColor("#000000000000");
        def2.setID(2);
        def2.setMarker("?");
        def2.setName("Information");
        def3.setColor("#000000000000");
        def3.setID(3);
        def3.setMarker("*");
        def3.setName("Suggestion");
        scriptNoteDefinitions.getScriptNoteDefinition().add(def1);
        scriptNoteDefinitions.getScriptNoteDefinition().add(def2);
        scriptNoteDefinitions.getScriptNoteDefinition().add(def3);
        scriptNoteDefinitions.setActive(1);
        return scriptNoteDefinitions;
    }

    /**
     * Fills the smart-type lists. Characters and locations come from the document, each taken as
     * the string value of its property 0, with locations in sorted order. Times of day come from
     * the document's time elements, upper-cased. Extensions and transitions are fixed lists.
     */
    private SmartTypeType createSmartType() {

        CharactersType characters = new CharactersType();
        ScriptElementList allCharacters = fDocument.getCharacters();
        for (ScriptElement character: allCharacters) {
            characters.getCharacter().add(character.getProperty(0).valueAsString());
        }

        LocationsType locations = new LocationsType();
        for (ScriptElement location: fDocument.getSortedLocations()) {
            locations.getLocation().add(location.getProperty(0).valueAsString());
        }

        ExtensionsType extensions = new ExtensionsType();
        extensions.getExtension().add("(V.O.)");
        extensions.getExtension().add("(O.S.)");
        extensions.getExtension().add("(O.C.)");
        extensions.getExtension().add("(CONT'D)");
        extensions.getExtension().add("(SUBTITLE)");
        
        SceneIntrosType sceneIntros = new SceneIntrosType();
        sceneIntros.setSeparator(". ");
        // A German UI gets the German interior and exterior prefixes. Either way, ". " is the
        // separator between the intro and the location.
        if (ObriVik.runsInGerman()) {
            sceneIntros.getSceneIntro().add("INNEN");
            sceneIntros.getSceneIntro().add("AUSSEN");
            sceneIntros.getSceneIntro().add("INNEN/AUSSEN");
        } else {
            sceneIntros.getSceneIntro().add("INT");
            sceneIntros.getSceneIntro().add("EXT");
            sceneIntros.getSceneIntro().add("I/E");
        }
        
        TimesOfDayType timesOfDay = new TimesOfDayType();
        timesOfDay.setSeparator(" - ");
        for (ScriptElement time: fDocument.getTimesOfDay()) {
            timesOfDay.getTimeOfDay().add(time.getName().toUpperCase());
        }
        // A document without time elements gets a fixed default list, so the list is never empty.
        if (timesOfDay.getTimeOfDay().size() == 0) {
            timesOfDay.getTimeOfDay().add("DAY");
            timesOfDay.getTimeOfDay().add("NIGHT");
            timesOfDay.getTimeOfDay().add("AFTERNOON");
            timesOfDay.getTimeOfDay().add("MORNING");
            timesOfDay.getTimeOfDay().add("EVENING");
            timesOfDay.getTimeOfDay().add("LATER");
            timesOfDay.getTimeOfDay().add("MOMENTS LATER");
            timesOfDay.getTimeOfDay().add("CONTINUOUS");
            timesOfDay.getTimeOfDay().add("THE NEXT DAY");
            timesOfDay.getTimeOfDay().add("THAT NIGHT");
        }
        
        TransitionsType transitions = new TransitionsType();
        transitions.getTransition().add("CUT TO:");
        transitions.getTransition().add("FADE IN:");
        transitions.getTransition().add("FADE OUT.");
        transitions.getTransition().add("FADE TO:");
        transitions.getTransition().add("DISSOLVE TO:");
        transitions.getTransition().add("BACK TO:");
        transitions.getTransition().add("MATCH CUT TO:");
        transitions.getTransition().add("JUMP CUT TO:");
        transitions.getTransition().add("FADE TO BLACK.");
        
        SmartTypeType smartType = new SmartTypeType();
        smartType.setCharacters(characters);
        smartType.setExtensions(extensions);
        smartType.setLocations(locations);
        smartType.setSceneIntros(sceneIntros);
        smartType.setTimesOfDay(timesOfDay);
        smartType.setTransitions(transitions);
        
        return smartType;
    }

    /**
     * Dialogue split across pages gets (MORE) at the bottom and (CONT'D) at the top of the next
     * page, with automatic continueds on. Scene continueds are defined but turned off.
     */
    private static MoresAndContinuedsType createMoresAndContinueds() {
        MoresAndContinuedsType moresAndContinueds = new MoresAndContinuedsType();
        FontSpecType fontSpec = new FontSpecType();
        DialogueBreaksType dialogueBreaks = new DialogueBreaksType();
        SceneBreaksType sceneBreaks = new SceneBreaksType();
        fontSpec.setAdornmentStyle(0);
        fontSpec.setBackground("#FFFFFFFFFFFF");
        fontSpec.setColor("#000000000000");
        fontSpec.setFont("Courier Final Draft");
        fontSpec.setRevisionID(0);
        fontSpec.setSize(12);
        fontSpec.setStyle("");
        dialogueBreaks.setAutomaticCharacterContinueds("Yes");
        dialogueBreaks.setBottomOfPage("Yes");
        dialogueBreaks.setDialogueBottom("(MORE)");
        dialogueBreaks.setDialogueTop("(CONT'D)");
        dialogueBreaks.setTopOfNext("Yes");
        sceneBreaks.setContinuedNumber("No");
        sceneBreaks.setSceneBottom("(CONTINUED)");
        sceneBreaks.setSceneBottomOfPage("No");
        sceneBreaks.setSceneTop("CONTINUED:");
        sceneBreaks.setSceneTopOfNext("No");
        moresAndContinueds.setFontSpec(fontSpec);
        moresAndContinueds.setDialogueBreaks(dialogueBreaks);
        moresAndContinueds.setSceneBreaks(sceneBreaks);
        return moresAndContinueds;
    }

    /**
     * Lists the document's revisions, then fills the slots up to 19 with default placeholders. It
     * also records the active set, which revisions are shown and whether revision mode is on. A
     * failure in one revision or in the active set skips only that part and is logged.
     */
    private RevisionsType createRevisions() {
        RevisionsType revisionSet = new RevisionsType();

        // shared index: the default revisions below continue after the document's own revisions
        int i = 0;
        try {
            ScriptElementList revions = fDocument.getRevisions();
            // Revisions are written in list order, and i also counts the slots that the defaults
            // will not fill.
            for (; i < revions.size(); i++) {
                ScriptElement revision = revions.get(i);
                String revisionIdString = "";
                // IDs must parse as integers. A revision whose ID does not parse is skipped, but i
                // still advances, so that revision still takes a slot before the defaults.
                int revisionId = 1;
                try {
                    revisionIdString = revision.getValue(PropertyIDs.REVISION_ID, "");
                    revisionId = Integer.valueOf(revisionIdString);
                } catch (Exception e) {
                    sLogger.warn("Failed to obtain integer revision id for revision at " + i + " with ID '" + revisionIdString + "'", e);
                    continue;
                }
                try {
                    RevisionType f3Revision = new RevisionType();
                    // Color, mark and name come from the revision's properties. An exception while
                    // building the entry drops only that entry, and i still counts it.
                    f3Revision.setColor(encodeHexColor(revision.getValue(ScriptElementFactory.kRevisionColorPropertyInfo)));
                    f3Revision.setFullRevision("No");
                    f3Revision.setID(revisionId);
                    f3Revision.setMark(revision.getValue(ScriptElementFactory.kRevisionMarkPropertyInfo));
                    f3Revision.setName(revision.getName());
                    f3Revision.setStyle("");
                    revisionSet.getRevisions().add(f3Revision);
                } catch (Exception e) {
                    sLogger.warn("Failed to write <Revision> tag", e);
                }
            }
            try {
                String activeRevisionSetString = fDocument.getValue(PropertyIDs.CURRENT_REVISION, "");
                // An empty current revision means set 1; a value that is not a number leaves the
                // active set unset.
                if (activeRevisionSetString.length() == 0) {
                    activeRevisionSetString = "1";
                }
                revisionSet.setActiveSet(Integer.valueOf(activeRevisionSetString));
            } catch (Exception e) {
                sLogger.warn("Failed to write active revision set property", e);
            }
        } catch (Exception e) {
            sLogger.warn("Failed to write <Revisions> tag", e);
        }

        String[] defaultNames = new String[] {
                "Blue (mm/dd/yyyy)",
                "Pink (mm/dd/yyyy)",
                "Yellow (mm/dd/yyyy)",
                "Green (mm/dd/yyyy)",
                "Goldenrod (mm/dd/yyyy)",
                "Buff (mm/dd/yyyy)",
                "Salmon (mm/dd/yyyy)",
                "Cherry (mm/dd/yyyy)",
                "Tan (mm/dd/yyyy)",
                "2nd White (mm/dd/yyyy)",
                "2nd Blue (mm/dd/yyyy)",
                "2nd Pink (mm/dd/yyyy)",
                "2nd Yellow (mm/dd/yyyy)",
                "2nd Green (mm/dd/yyyy)",
                "2nd Goldenrod (mm/dd/yyyy)",
                "2nd Buff (mm/dd/yyyy)",
                "2nd Salmon (mm/dd/yyyy)",
                "2nd Cherry (mm/dd/yyyy)",
                "2nd Tan (mm/dd/yyyy)",
        };
        // Defaults start where the document's revisions ended, with ID i + 1. Example: three
        // document revisions leave i at 3, so the defaults begin with the fourth name and ID 4 and
        // end at ID 19. With 19 or more document revisions no defaults are added.
        for (; i < defaultNames.length; i++) {
            RevisionType f3Revision = new RevisionType();
            f3Revision.setColor("#00000000FFFF");
            f3Revision.setFullRevision("No");
            f3Revision.setID(i + 1);
            f3Revision.setMark("*");
            f3Revision.setName(defaultNames[i]);
            f3Revision.setStyle(""); 
            revisionSet.getRevisions().add(f3Revision);
        }
        
        // Only ALL_REVISIONS maps to All. Any other mode, an empty value, or a name that is not a
        // ShowRevisionsMode constant gives Active.
        String revisionsShown = fDocument.getValue(ScriptElementFactory.kChangeShowRevisionsMode);
        if (revisionsShown != null && revisionsShown.length() > 0) {
            try {
                ShowRevisionsMode showRevisionsMode = ShowRevisionsMode.valueOf(revisionsShown);
                switch(showRevisionsMode) {
                case ALL_REVISIONS:
                    revisionSet.setRevisionsShown("All");
                    break;
                default:
                    revisionSet.setRevisionsShown("Active");
                    break;
                }
            } catch (Exception e) {
                Logger.getLogger(getClass()).warn("Failed to construct ShowRevisionsMode for '" + revisionsShown + "'");
                revisionSet.setRevisionsShown("Active");
            }
        } else {
            revisionSet.setRevisionsShown("Active");
        }
        
        // Revision mode is on when the document tracks changes or shows them.
        if (fDocument.getValue(ScriptElementFactory.kTrackChangesInfo)
                || fDocument.getValue(ScriptElementFactory.kShowChangesInfo)) {
            revisionSet.setRevisionMode("Yes");
        } else {
            revisionSet.setRevisionMode("No");
        }
        
        return revisionSet;
    }

    /**
     * Starts empty; createContent appends deleted locations to the instance attached to fRoot.
     */
    private static DeletedTextType createDeletedText() {
        return new DeletedTextType();
    }

    /**
     * Records a deletion at offset, a position in the exported text counted over the whole
     * content. The revision ID string must parse as an integer, otherwise 1 is used. If changeInfo
     * is null, the exception this raises is caught as well, so 1 is used.
     */
    private static void appendDeletedLocation(DeletedTextType deletedText, int offset, TextChangeInfo changeInfo) {
        DeletedTextLocationType deletedLocation = new DeletedTextLocationType();
        deletedLocation.setOffset(offset);
        Integer revison;
        try {
            revison = Integer.valueOf(changeInfo.getRevisionID());
        } catch (Exception e) {
            //fall back to 1
            revison = 1;
        }
        deletedLocation.setRevisionID(revison);
        deletedText.getLocations().add(deletedLocation);
    }

    /**
     * Locked pages are always written empty.
     */
    private static LockedPagesType createLockedPages() {
        return new LockedPagesType();
    }

    /**
     * One script panel in page display mode with a 9pt Verdana font spec, and no split.
     */
    private static SplitStateType createSplitState() {
        SplitStateType splitState = new SplitStateType();
        ScriptPanelType scriptPanel = new ScriptPanelType();
        FontSpecType fontSpec = new FontSpecType();
        fontSpec.setAdornmentStyle(0);
        fontSpec.setBackground("#FFFFFFFFFFFF");
        fontSpec.setColor("#000000000000");
        fontSpec.setFont("Verdana");
        fontSpec.setRevisionID(0);
        fontSpec.setSize(9);
        fontSpec.setStyle("");
        scriptPanel.setDisplayMode("Page");
        scriptPanel.setFontSpec(fontSpec);
        splitState.setActivePanel(1);
        splitState.setSplitMode("None");
        splitState.setSplitterPosition(629);
        splitState.setScriptPanel(scriptPanel);
        return splitState;
    }
    
    /**
     * Twenty fixed macros: scene heading prefixes and times of day, two parenthetical words,
     * transitions and two empty entries. Each gives the element it applies to, its shortcut, the
     * text it inserts and the element to switch to afterwards.
     */
    private static MacrosType createMacros() {
        MacrosType macros = new MacrosType();
        List<MacroType> macroList = macros.getMacro();
        macroList.add(createMacro("Scene Heading", "INT", "Ctrl+Alt+1", "INT. ", "None"));
        macroList.add(createMacro("Scene Heading", "EXT", "Ctrl+Alt+2", "EXT. ", "None"));
        macroList.add(createMacro("Scene Heading", "I/E", "Ctrl+Alt+3", "I/E ", "None"));
        macroList.add(createMacro("Scene Heading", "DAY", "Ctrl+Alt+4", " - DAY", "Action"));
        macroList.add(createMacro("Scene Heading", "NIGHT", "Ctrl+Alt+5", " - NIGHT", "Action"));
        macroList.add(createMacro("Scene Heading", "SUNRISE", "Ctrl+Alt+6", " - SUNRISE", "Action"));
        macroList.add(createMacro("Scene Heading", "MAGIC", "Ctrl+Alt+7", " - MAGIC", "Action"));
        macroList.add(createMacro("Parenthetical", "CONT", "Ctrl+Alt+8", "continuing", "Dialogue"));
        macroList.add(createMacro("Parenthetical", "INTER", "Ctrl+Alt+9", "interrupting", "Dialogue"));
        macroList.add(createMacro("None", "", "Ctrl+Alt+0", "", "None"));
        macroList.add(createMacro("Transition", "CUTTO", "Ctrl+Shift+Alt+1", "CUT TO:", "Scene Heading"));
        macroList.add(createMacro("Action", "FADEIN", "Ctrl+Shift+Alt+2", "FADE IN:", "Scene Heading"));
        macroList.add(createMacro("Transition", "FADEOUT", "Ctrl+Shift+Alt+3", "FADE OUT.", "Scene Heading"));
        macroList.add(createMacro("Transition", "FADETO", "Ctrl+Shift+Alt+4", "FADE TO:", "Scene Heading"));
        macroList.add(createMacro("Transition", "DISSLV", "Ctrl+Shift+Alt+5", "DISSOLVE TO:", "Scene Heading"));
        macroList.add(createMacro("Transition", "BACKTO", "Ctrl+Shift+Alt+6", "BACK TO:", "Scene Heading"));
        macroList.add(createMacro("Transition", "MATCHCUT", "Ctrl+Shift+Alt+7", "MATCH CUT TO:", "Scene Heading"));
        macroList.add(createMacro("Transition", "JUMPCUT", "Ctrl+Shift+Alt+8", "JUMP CUT TO:", "Scene Heading"));
        macroList.add(createMacro("Transition", "FBLACK", "Ctrl+Shift+Alt+9", "FADE TO BLACK.", "None"));
        macroList.add(createMacro("None", "", "E", "", "None"));
        return macros;
    }

    /**
     * Each macro gets its own alias object rather than a shared one.
     */
    private static MacroType createMacro(String element, String name, String shortcut, String text, String transition) {
        MacroType macro = new MacroType();
        macro.setElement(element);
        macro.setName(name);
        macro.setShortcut(shortcut);
        macro.setText(text);
        macro.setTransition(transition);
        macro.setAlias(createAlias());
        return macro;
    }

    /**
     * Alias with empty text and smart replace on, active in the eight standard element types.
     */
    private static AliasType createAlias() {
        AliasType alias = new AliasType();
        alias.setConfirm("No");
        alias.setMatchCase("No");
        alias.setSmartReplace("Yes");
        alias.setText("");
        alias.setWordOnly("No");
        alias.getActivateIn().add(createActivateIn("General"));
        alias.getActivateIn().add(createActivateIn("Scene Heading"));
        alias.getActivateIn().add(createActivateIn("Action"));
        alias.getActivateIn().add(createActivateIn("Character"));
        alias.getActivateIn().add(createActivateIn("Parenthetical"));
        alias.getActivateIn().add(createActivateIn("Dialogue"));
        alias.getActivateIn().add(createActivateIn("Transition"));
        alias.getActivateIn().add(createActivateIn("Shot"));
        return alias;
    }

    private static ActivateInType createActivateIn(String element) {
        ActivateInType activateIn = new ActivateInType();
        activateIn.setElement(element);
        return activateIn;
    }

    /**
     * Ten fixed voice actors. createCast and the narrator refer to them by name, so their names
     * must match.
     */
    private static ActorsType createActors() {
        ActorsType actors = new ActorsType();
        List<ActorType> actorList = actors.getActor();
        actorList.add(createActor("Man 1"));
        actorList.add(createActor("Man 2"));
        actorList.add(createActor("Woman 1"));
        actorList.add(createActor("Woman 2"));
        actorList.add(createActor("Boy 1"));
        actorList.add(createActor("Boy 2"));
        actorList.add(createActor("Girl 1"));
        actorList.add(createActor("Girl 2"));
        actorList.add(createActor("Old Man"));
        actorList.add(createActor("Old Woman"));
        return actors;
    }

    private static ActorType createActor(String name) {
        ActorType actor = new ActorType();
        actor.setMacVoice("");
        actor.setName(name);
        actor.setPitch("Normal");
        actor.setSpeed("Medium");
        actor.setWinVoice("");
        return actor;
    }

    /**
     * Every character becomes a cast member played by "Man 1", the first actor from createActors.
     * The narrator, also "Man 1", reads Character and Dialogue elements.
     */
    private CastType createCast() {
        CastType cast = new CastType();
        ScriptElementList allCharacters = fDocument.getCharacters();
        for (ScriptElement character: allCharacters) {
            cast.getMember().add(createMember("Man 1", character.getProperty(0).valueAsString()));
        }
        NarratorType narrator = new NarratorType();
        ElementType characterElement = new ElementType();
        ElementType dialogueElement = new ElementType();
        narrator.setActor("Man 1");
        characterElement.setType("Character");
        dialogueElement.setType("Dialogue");
        narrator.getElement().add(characterElement);
        narrator.getElement().add(dialogueElement);
        cast.setNarrator(narrator);
        return cast;
    }
    
    /**
     * Scene number font and positions in inches. Movie documents place the numbers from the page
     * geometry and choose the sides by numbering mode. Other documents keep the fixed positions
     * 0.75 and 7.38 with numbers on both sides.
     */
    private static SceneNumberOptionsType createSceneNumberOptions(ScriptDocument doc) {
        FontSpecType fontSpec = new FontSpecType();
        fontSpec.setAdornmentStyle(0);
        fontSpec.setBackground("#FFFFFFFFFFFF");
        fontSpec.setColor("#000000000000");
        fontSpec.setFont("Courier Final Draft");
        fontSpec.setRevisionID(0);
        fontSpec.setSize(12);
        fontSpec.setStyle("");
        SceneNumberOptionsType options = new SceneNumberOptionsType();
        options.setFontSpec(fontSpec);
        float leftPos = 0.75f;
        float rightPos = 7.38f;
        if (doc.getType() == DocumentType.MOVIE) {
            PageModel pageModel = doc.getScriptTextSettings().createPageModel(false, false);
            Margins margins = pageModel.getPageMargins(0);
            float left = toInch(margins.getLeftMargin());
            // The right position is the page width minus the right margin minus the numbering
            // column width, rounded to hundredths. Example: an 8.5in page, a 1in margin and a
            // 0.375in column give 7.125, written as 7.13.
            float right = toInch(pageModel.getPageWidth().subtract(margins.getRightMargin()).subtract(TextSettingsTemplate.kRightNumberingWidth));
            leftPos = Math.round(left * 100f) / 100f;
            rightPos = Math.round(right * 100f) / 100f;
            NumberingMode mode = doc.getScriptTextSettings().getNumberingMode();
            // Left-only modes hide the right numbers. LEFT_AND_RIGHT_IN_MARGIN and NONE show both
            // sides; with NONE, createContent attaches no numbers to headings. Modes not listed
            // leave both flags unset.
            switch(mode) {
            case LEFT_IN_MARGIN:
            case LEFT_IN_TEXT:
                options.setShowNumbersOnLeft("Yes");
                options.setShowNumbersOnRight("No");
                break;
            case LEFT_AND_RIGHT_IN_MARGIN:
                options.setShowNumbersOnLeft("Yes");
                options.setShowNumbersOnRight("Yes");
                break;
            case NONE:
                options.setShowNumbersOnLeft("Yes");
                options.setShowNumbersOnRight("Yes");
                break;
            default:
                break;
            }
        } else {
            options.setShowNumbersOnLeft("Yes");
            options.setShowNumbersOnRight("Yes");
        }
        options.setLeftLocation(leftPos);
        options.setRightLocation(rightPos);
        return options;
    }
    
    private static MemberType createMember(String actor, String character) {
        MemberType member = new MemberType();
        member.setActor(actor);
        member.setCharacter(character);
        return member;
    }

    /**
     * Fills fRoot section by section. The deleted-text section must be set before the content,
     * because createContent reads it back from fRoot and appends the locations of removed text
     * while converting. Movie documents derive element settings from their text settings and other
     * documents get fixed defaults; both then add Cast List.
     */
    private void buildFinalDraftDocumentTree(PageModel pageModel) {
        fRoot.setDocumentType("Script");
        fRoot.setTemplate("no");
        fRoot.setVersion(3);
        fRoot.setDeletedText(createDeletedText());
        fRoot.setContent(createContent());
        fRoot.setHeaderAndFooter(createHeaderAndFooter(pageModel));
        fRoot.setPageLayout(createPageLayout(pageModel));
        fRoot.setSpellCheckIgnoreLists(createSpellCheckIgnoreLists());
        fRoot.setWindowState(createWindowState());
        fRoot.setTextState(createTextState());
        List<ElementSettingsType> elementSettingsList = fRoot.getElementSettings();
        // Each call pairs a text setting name with the element name, the pagination element, the
        // Return target and the shortcut digit; Shot paginates as Scene Heading.
        if (fDocument.getType() == DocumentType.MOVIE) {
            ScriptTextSettings textSettings = fDocument.getScriptTextSettings();
            elementSettingsList.add(createElementSettings(textSettings, ScriptTextSettings.kGeneralSpec.name, "General", "General", "General", "0"));
            elementSettingsList.add(createElementSettings(textSettings, ScriptTextSettings.kPrimaryHeadingSpec.name, "Scene Heading", "Scene Heading", "Action", "1"));
            elementSettingsList.add(createElementSettings(textSettings, ScriptTextSettings.kScriptSpec.name, "Action", "Action", "Action", "2"));
            elementSettingsList.add(createElementSettings(textSettings, ScriptTextSettings.kDialogNameSpec.name, "Character", "Character", "Dialogue", "3"));
            elementSettingsList.add(createElementSettings(textSettings, ScriptTextSettings.kParentheticalSpec.name, "Parenthetical", "Parenthetical", "Dialogue", "4"));
            elementSettingsList.add(createElementSettings(textSettings, ScriptTextSettings.kDialogSpec.name, "Dialogue", "Dialogue", "Action", "5"));
            elementSettingsList.add(createElementSettings(textSettings, ScriptTextSettings.kTransitionSpec.name, "Transition", "Transition", "Scene Heading", "6"));
            elementSettingsList.add(createElementSettings(textSettings, ScriptTextSettings.kShotSpec.name, "Shot", "Scene Heading", "Action", "7"));
        } else {
            elementSettingsList.add(createElementSettingsGeneral());
            elementSettingsList.add(createElementSettingsSceneHeading());
            elementSettingsList.add(createElementSettingsAction());
            elementSettingsList.add(createElementSettingsCharacter());
            elementSettingsList.add(createElementSettingsParenthetical());
            elementSettingsList.add(createElementSettingsDialogue());
            elementSettingsList.add(createElementSettingsTransition());
            elementSettingsList.add(createElementSettingsShot());
        }
        elementSettingsList.add(createElementSettingsCastList());
        fRoot.setTitlePage(createTitlePage(pageModel));
        fRoot.setScriptNoteDefinitions(createScriptNoteDefinitions());
        fRoot.setSmartType(createSmartType());
        fRoot.setMoresAndContinueds(createMoresAndContinueds());
        fRoot.setLockedPages(createLockedPages());
        fRoot.setRevisions(createRevisions());
        fRoot.setSplitState(createSplitState());
        fRoot.setMacros(createMacros());
        fRoot.setActors(createActors());
        fRoot.setCast(createCast());
        fRoot.setSceneNumberOptions(createSceneNumberOptions(fDocument));
    }

    /**
     * Converts the exported text in reading order: optional pre-text, then for each frame its
     * scene heading, optional scene properties and body paragraphs. exportedTextLength is the
     * number of characters already written, as FinalDraftImporter counts them. It is passed into
     * each conversion so deleted-text offsets land at the right place in the whole content.
     */
    private ContentType createContent() {
        ContentType content = new ContentType();

        // A plot chosen in the export options limits the export to that plot; without one the
        // whole document is exported.
        Plot container = getExportOptions().plot;

        if (container == null) {
            container = fDocument;
        }
        
        DeletedTextType deletedText = fRoot.getDeletedText();
        
        int exportedTextLength = 0;

        // Pre-text is exported only when the container's show-pre-text flag is on, and it starts
        // at offset 0.
        if (container.getValue(ScriptElementFactory.kShowPreTextScriptPropertyInfo)) {
            TextProperty preTextProperty = (TextProperty) container.findProperty(PropertyIDs.PRE_TEXT_SCRIPT);
            exportedTextLength += addParagraphs(content.getParagraphs(), preTextProperty.getValue(), exportedTextLength, deletedText);
        }

        NumberingMode mode = fDocument.getScriptTextSettings().getNumberingMode();
        // Scene numbers are attached to headings unless the numbering mode is NONE.
        boolean enumerate = !NumberingMode.NONE.equals(mode);
        
        SceneHeadingLayout sceneHeadingLayout = fDocument.getScriptTextSettings().getSceneHeadingLayout();

        // Headings, whether stored or generated, are upper-cased when the primary heading style
        // has the ALL_CAPS flag.
        boolean uppercase = false;
        ParagraphStyle paraStyle = fDocument.getScriptTextSettings().getParagraphStyle(ScriptTextSettings.kPrimaryHeadingSpec.name);
        if ((paraStyle.getFlags() & ParagraphStyle.ALL_CAPS) != 0) {
            uppercase = true;
        }

        List<ScriptElement> frames = ElementManager.getAllFrames(container);
        for (ScriptElement scriptElement: frames) {
            Frame frame = (Frame) scriptElement;

            ParagraphType paragraph = createSceneHeadingTextFromFrame(frame, enumerate, sceneHeadingLayout, uppercase, exportedTextLength, deletedText);
            
            // Scene properties go only on the first frame of each scene within the container. The
            // title is the frame's outline text, or the scene's when the frame's is empty, and the
            // summary is the scene's text. The block is added only when at least one of them is
            // non-empty.
            if (frame.isFirstInContainer(container)) {
                ScriptElement scene = frame.getParent();
                String updatingFrameAltName = frame.getValue(PropertyIDs.OUTLINE, "");
                if (updatingFrameAltName == null || updatingFrameAltName.length() == 0) {
                    updatingFrameAltName = scene.getValue(PropertyIDs.OUTLINE, "");
                }
                // The scene's TEXT property is read without a null check; its length decides
                // whether a summary block is written.
                Document summaryDocument = ((TextProperty) scene.findProperty(PropertyIDs.TEXT)).getValue();
                if ((updatingFrameAltName != null && updatingFrameAltName.length() > 0) || summaryDocument.getTextLength() > 0) {
                    ScenePropertiesType scenePropertiesType = new ScenePropertiesType();
                    if (updatingFrameAltName != null && updatingFrameAltName.length() > 0) {
                        scenePropertiesType.setTitle(updatingFrameAltName);
                    }
                    if (summaryDocument.getTextLength() > 0) {
                        SummaryType summary = new SummaryType();
                        // The summary text is counted before the heading's own length is added
                        // below.
                        exportedTextLength += addParagraphs(summary.getParagraph(), summaryDocument, exportedTextLength, deletedText);
                        scenePropertiesType.setSummary(summary);
                    }
                    paragraph.getChildren().add(scenePropertiesType);
                }
            }

            content.getParagraphs().add(paragraph);
            
            // The heading's length is counted only after it is added, so the frame body's offsets
            // start after the heading.
            exportedTextLength += FinalDraftImporter.getParagraphLength(paragraph.getChildren());
            
            Document document = ((TextProperty) frame.findProperty(PropertyIDs.TEXT)).getValue();
            
            exportedTextLength += addParagraphs(content.getParagraphs(), document, exportedTextLength, deletedText);
        }
        
        return content;
    }

    /**
     * Converts each paragraph of document, appends it to paragraphList and returns the number of
     * characters written. Each paragraph's offset is exportedTextLength plus the length of the
     * paragraphs already converted here. A forced page break after a paragraph is written as
     * StartsNewPage on the next paragraph, because the target paragraph has only a starts-new-page
     * flag. A break after the last paragraph is not carried into the next document.
     */
    private static int addParagraphs(List<ParagraphType> paragraphList, Document document, int exportedTextLength, DeletedTextType deletedText) {
        int documentTextLengthTotal = 0;
        boolean startsOnNewPage = false;
        for (int paragraphIndex = 0; paragraphIndex < document.countParagraphs(); paragraphIndex++) {
            Paragraph paragraph = document.paragraphAt(paragraphIndex);
            ParagraphType element = convertParagraph(paragraph, paragraph.getText(), exportedTextLength + documentTextLengthTotal, deletedText);
            if (startsOnNewPage) {
                element.setStartsNewPage("Yes");
            }
            paragraphList.add(element);
            startsOnNewPage = paragraph.getParagraphStyle().getForcePageBreakAfter() == PageType.ANY;
            documentTextLengthTotal += FinalDraftImporter.getParagraphLength(element.getChildren());
        }

        return documentTextLengthTotal;
    }
    
    /**
     * Picks the element type from the paragraph style, then walks the character style runs in
     * order, and each run's text is split at text objects and change boundaries. The index of the
     * next text object is carried from run to run, so objects are used in offset order across
     * runs. consumedTotalDocumentTextLength is the paragraph's start in the exported text, or -1
     * when no deleted locations may be recorded.
     */
    private static ParagraphType convertParagraph(Paragraph paragraph, String plainText, int consumedTotalDocumentTextLength, DeletedTextType deletedText) {
        ParagraphType element = createFinalDraftParagraphForStyle(paragraph.getParagraphStyle());
        TextObjectList textObjectList = paragraph.getTextObjects();
        int textObjectIndex = 0;
        
        TextChangeList textChanges = paragraph.getTextChanges();

        int consumedParagraphTextLength = 0;
        // Run starts are accumulated from run lengths, so consumedParagraphTextLength is the
        // offset of each run within plainText.
        Iterator<CharacterStyleRun> runs = paragraph.getCharacterStyles().iterator();
        while (runs.hasNext()) {
            CharacterStyleRun run = runs.next();
            int textLength = run.getLength();
            textObjectIndex = exportTextChunkAndAnnotations(element, plainText, run.getStyle(), consumedParagraphTextLength, textLength, textChanges, consumedTotalDocumentTextLength, deletedText, textObjectList, textObjectIndex);
            consumedParagraphTextLength += textLength;
        }
        
        return element;
    }

    /**
     * Exports length characters of documentText from start in one style. The text is cut into
     * chunks so that each chunk has a single change info and contains no text object. Returns the
     * index of the first text object not yet handled, for the next run to continue from.
     */
    private static int exportTextChunkAndAnnotations(ParagraphType paragraphType, String documentText, CharacterStyle style, int start, int length, TextChangeList textChanges, int consumedTotalDocumentTextLength, DeletedTextType deletedText, TextObjectList textObjectList, int firstObjectIndex) {
        // A zero-length or negative run exports nothing and leaves the object index unchanged.
        if (length <= 0) {
            return firstObjectIndex;
        }

        int textAt = start;
        int end = textAt + length;
        while (textAt < end) {
            int textObjectOffset = -1;
            // textObjectOffset stays -1 once all objects are used, and -1 never equals textAt, so
            // no object is handled after that.
            if (firstObjectIndex < textObjectList.countObjects()) {
                textObjectOffset = textObjectList.offsetAt(firstObjectIndex);
                // Ends the chunk at the next text object when that object falls inside the
                // remaining span.
                if (textObjectOffset < textAt + length) {
                    length = textObjectOffset - textAt;
                }
            }

            TextChangeInfo textChangeInfo = null;
            // If a change in the span begins at the chunk start, the chunk ends where that change
            // ends and takes its change info. Otherwise the chunk stops where the first change
            // begins, so unchanged text is written without a revision. Both values are used as
            // counts from textAt. Example: a span 0..10 with a change at 4..7 is written as 0..4
            // plain, 4..7 with its revision, then 7..10 plain.
            TextChangeList subList = textChanges.subList(textAt, length, true);
            if (subList.countChanges() > 0) {
                TextChange firstChange = subList.changeAtOffset(0);
                if (firstChange != null) {
                    textChangeInfo = firstChange.getTextChangeInfo();
                    length = firstChange.getEnd();
                } else {
                    firstChange = subList.changeAt(0);
                    length = firstChange.getStart();
                }
            }
            
            // length is zero when a text object sits exactly at textAt; then only the object is
            // handled.
            if (length > 0) {
                exportTextChunk(paragraphType, documentText.substring(textAt, textAt + length), style, textChangeInfo);
                textAt += length;
            }
            
            // A text object takes up one character of the text, which is skipped after handling.
            // An annotation becomes a script note. Removed text records a deleted location at the
            // last character exported so far in this paragraph. That is skipped when the total
            // offset is negative, as on the title page, where deletedText is null.
            if (textObjectOffset == textAt) {
                TextObject textObject = textObjectList.objectAt(firstObjectIndex);
                if (textObject instanceof AnnotationTextObject) {
                    AnnotationTextObject annotationTextObject = (AnnotationTextObject) textObject;
                    ScriptNoteType scriptNote = new ScriptNoteType();
                    String textObjectText = annotationTextObject.getText();
                    // Each line of the note becomes its own plain paragraph; split drops trailing
                    // empty lines.
                    String[] textLines = textObjectText.split("\n");
                    for (String line: textLines) {
                        scriptNote.getParagraph().add(createDefaultEmptyParagraphWithText(line));
                    }
                    paragraphType.getChildren().add(scriptNote);
                } else if (textObject instanceof RemovedText) {
                    if (consumedTotalDocumentTextLength >= 0) {
                        appendDeletedLocation(deletedText, consumedTotalDocumentTextLength + FinalDraftImporter.getParagraphLength(paragraphType.getChildren()) - 1, textChangeInfo);
                    }
                }
                firstObjectIndex++;
                textAt++;
            }
            // Recomputes the remaining span from the fixed end, which undoes any shortening made
            // above.
            length = end - textAt;
        }
        
        return firstObjectIndex;
    }
    
    /**
     * Returns the length after cleaning, which can be shorter than the chunk.
     */
    private static int exportTextChunk(ParagraphType element, String textChunk, CharacterStyle style, TextChangeInfo textChangeInfo) {
        // Paragraph breaks and object replacement characters are dropped before line separators
        // turn into newlines, so only the newlines made here survive.
        String processedTextChunk = textChunk.replace("\n", "").replace("\ufffc", "").replace("\u2028", "\n");
        appendText(element, processedTextChunk, style, textChangeInfo);
        return processedTextChunk.length();
    }

    /**
     * Adds a run whose attributes are only those that differ from the element's named style. A
     * named style adds no attributes. An unnamed style is compared with its nearest named
     * ancestor, or, without one, every property counts as different. Colors are also left out when
     * the background is white or the text is black. An empty value adds no run at all.
     */
    private static void appendText(ParagraphType element, String value, CharacterStyle style, TextChangeInfo textChangeInfo) {
        if (value.length() == 0) {
            return;
        }

        Text text = createText(value);

        EnumSet<Property> differences = EnumSet.noneOf(Property.class);
        if (style.getName() == null) {
            CharacterStyle namedAncestor = style.getNamedAncestor();
            if (namedAncestor != null) {
                differences = CharacterStyle.computeDifferences(namedAncestor.getStyleData(), style.getStyleData());
            } else {
                differences = EnumSet.allOf(Property.class);
            }
        }
        
        if (!Color.WHITE.equals(style.getBackgroundColor()) && differences.contains(Property.BACKGROUND_COLOR)) {
            text.setBackground(encodeHexColor(style.getBackgroundColor()));
        }
        if (!Color.BLACK.equals(style.getForegroundColor()) && differences.contains(Property.FOREGROUND_COLOR)) {
            text.setColor(encodeHexColor(style.getForegroundColor()));
        }
        // Both null and TextChangeInfo.NULL mean unrevised text. A revision ID that is not a
        // number falls back to 1.
        if (textChangeInfo != null && textChangeInfo != TextChangeInfo.NULL) {
            Integer revison;
            try {
                revison = Integer.valueOf(textChangeInfo.getRevisionID());
            } catch (Exception e) {
                //fall back to 1
                revison = 1;
            }
            text.setRevisionID(revison);
        }
        
        // Uses the same differences, so text in a named style gets no style string.
        String generatedStyle = generateStyleString(style, differences);
        if (generatedStyle.length() > 0) {
            text.setStyle(generatedStyle);
        }
        
        element.getChildren().add(text);
    }

    /**
     * Joins style tokens with "+" for the properties in differences; bold, italic and a double
     * underline give "Bold+Italic+DoubleUnderline". An empty differences set returns "" at once,
     * before the all-caps check.
     */
    private static String generateStyleString(CharacterStyle style, EnumSet<Property> differences) {
        String styleString = "";
        if (differences.isEmpty()) {
            return styleString;
        }
        Font font = style.getFont();

        if (font.isBold() && differences.contains(Property.BOLD)) {
            styleString = appendStyleString(styleString, "Bold");
        }
        if (font.isItalic() && differences.contains(Property.ITALIC)) {
            styleString = appendStyleString(styleString, "Italic");
        }
        UnderlineStyle underlined = style.getUnderlined();
        if (underlined != null && differences.contains(Property.UNDERLINE_STYLE)) {
            // Error and squiggle underlines both map to dotted; underline styles not listed add
            // nothing.
            switch(underlined.getStyle()) {
            case DOUBLE:
                styleString = appendStyleString(styleString, "DoubleUnderline");
                break;
            case ERROR:
            case SQUIGGLE:
                styleString = appendStyleString(styleString, "DottedUnderline");
                break;
            default:
                break;
            case SINGLE:
                styleString = appendStyleString(styleString, "Underline");
                break;
            }
        }
        // Strikeout is tied to the strike-through color: it is added when that color is set and
        // that property differs.
        if (style.getStrikeThrough() != null && differences.contains(Property.STRIKE_THROUGH_COLOR)) {
            styleString = appendStyleString(styleString, "Strikeout");
        }
        // AllCaps is added whenever the caps style is ALL_CAPS and differences is non-empty,
        // without checking which properties differ.
        if (style.getCapsStyle() == CapsStyle.ALL_CAPS) {
            styleString = appendStyleString(styleString, "AllCaps");
        }
        
        return styleString;
    }

    /**
     * Adds "+" only after a non-empty string: "" plus Bold gives "Bold", and "Bold" plus Italic
     * gives "Bold+Italic".
     */
    private static String appendStyleString(String styleString, String styleToken) {
        if (styleString.length() > 0) {
            styleString = styleString + "+" + styleToken;
        } else {
            styleString = styleToken;
        }
        return styleString;
    }

    /**
     * Writes each 8-bit component twice as two hex digits, giving the 12-digit form used
     * throughout this file. Red 0xC8, green 0x10 and blue 0xFF become "#C8C81010FFFF", and white
     * becomes "#FFFFFFFFFFFF".
     */
    private static String encodeHexColor(Color color) {
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        appendColorComponentHex(sb, color.getRed());
        appendColorComponentHex(sb, color.getRed());
        appendColorComponentHex(sb, color.getGreen());
        appendColorComponentHex(sb, color.getGreen());
        appendColorComponentHex(sb, color.getBlue());
        appendColorComponentHex(sb, color.getBlue());
        return sb.toString().toUpperCase();
    }

    /**
     * Writes the high nibble, then the low nibble, so values below 16 keep a leading zero: 10
     * gives "0a", upper-cased later. Only the low 8 bits of the component are used.
     */
    private static void appendColorComponentHex(StringBuilder sb, int colorComponent) {
        sb.append(Integer.toHexString((colorComponent & 0xf0) >> 4));
        sb.append(Integer.toHexString(colorComponent & 0x0f));
    }

    /**
     * The title page gets its own header, footer and text state. Its text comes from the title
     * page property, or from fixed placeholder lines separated by blank lines when the document
     * has none.
     */
    private TitlePageType createTitlePage(PageModel pageModel) {
        TitlePageType titlePage = new TitlePageType();
        
        ContentType content = new ContentType();
        
        titlePage.setHeaderAndFooter(createHeaderAndFooter(pageModel));
        titlePage.setTextState(createTextState());
        
        List<ParagraphType> paragraphs = content.getParagraphs();
        
        TextProperty property = (TextProperty) fDocument.findProperty(PropertyIDs.TITLE_PAGE_SCRIPT);
        if (property != null) {
            Document document = property.getValue();
            for (int paragraphIndex = 0; paragraphIndex < document.countParagraphs(); paragraphIndex++) {
                Paragraph paragraph = document.paragraphAt(paragraphIndex);
                // Passing -1 and no deleted-text section means removed-text objects on the title
                // page are skipped rather than recorded.
                paragraphs.add(convertParagraph(paragraph, paragraph.getText(), -1, null));
            }
        } else {
            paragraphs.add(createDefaultEmptyParagraphWithText("Script Title"));
            paragraphs.add(createDefaultEmptyParagraphWithText(""));
            paragraphs.add(createDefaultEmptyParagraphWithText("Written by"));
            paragraphs.add(createDefaultEmptyParagraphWithText(""));
            paragraphs.add(createDefaultEmptyParagraphWithText("Name of First Writer"));
            paragraphs.add(createDefaultEmptyParagraphWithText(""));
            paragraphs.add(createDefaultEmptyParagraphWithText("Based on, If Any"));
            paragraphs.add(createDefaultEmptyParagraphWithText(""));
            paragraphs.add(createDefaultEmptyParagraphWithText("Address"));
            paragraphs.add(createDefaultEmptyParagraphWithText(""));
            paragraphs.add(createDefaultEmptyParagraphWithText("Author"));
            paragraphs.add(createDefaultEmptyParagraphWithText(""));
            paragraphs.add(createDefaultEmptyParagraphWithText("Phone Number"));
        }

        titlePage.setContent(content);
        
        return titlePage;
    }
    
    /**
     * Uses the first paragraph of the frame's stored heading text when there is one, converting it
     * like body text so its styles, notes and changes are kept. Otherwise it generates the heading
     * string from the layout as one unstyled Scene Heading run. Only the first stored paragraph is
     * used. When numbered is true, the frame's enumeration string becomes the scene number.
     */
    private static ParagraphType createSceneHeadingTextFromFrame(Frame frame, boolean numbered, SceneHeadingLayout sceneHeadingLayout, boolean upperCase, int exportedTextLength, DeletedTextType deletedText) {
        ParagraphType paragraph = null;
        TextProperty property = (TextProperty) frame.findProperty(PropertyIDs.SCENE_HEADING);
        // A missing, null or empty stored heading falls back to the generated heading.
        if (property != null && property.getValue() != null && property.getValue().countParagraphs() != 0) {
            Paragraph paragraphModel = property.getValue().paragraphAt(0);
            if (upperCase) {
                paragraphModel = TextUtils.toUpperCase(paragraphModel);
            }
            paragraph = convertParagraph(paragraphModel, paragraphModel.getText(), exportedTextLength, deletedText);
        } else {
            String text = frame.generateHeaderString(sceneHeadingLayout);
            if (upperCase) {
                text = text.toUpperCase();
            }
            paragraph = createParagraph("Scene Heading");
            paragraph.getChildren().add(createText(text));
        }
        
        if (numbered) {
            String enumeration = frame.getEnumerationString();
            paragraph.setNumber(enumeration);
        }

        return paragraph;
    }

    /**
     * Maps the style, or its nearest named ancestor when the style is unnamed, to an element type
     * by its internal name. An unknown style gives an untyped paragraph with its own alignment and
     * single spacing. A forced page break before the paragraph sets StartsNewPage. The text after
     * a text bullet becomes the paragraph number when it is non-empty.
     */
    private static ParagraphType createFinalDraftParagraphForStyle(ParagraphStyle paragraphStyle) {
        String styleName = paragraphStyle.getName();
        if (styleName == null) {
            ParagraphStyle parent = paragraphStyle.getNamedAncestor();
            if (parent != null) {
                styleName = parent.getName();
            }
        }

        ParagraphType paragraphType;
        if ("general".equals(styleName)) {
            paragraphType = createParagraph("General");
        } else if ("script".equals(styleName)) {
            paragraphType = createParagraph("Action");
        } else if ("dialog name".equals(styleName)) {
            paragraphType = createParagraph("Character");
        } else if ("dialog".equals(styleName)) {
            paragraphType = createParagraph("Dialogue");
        } else if ("parenthetical".equals(styleName)) {
            paragraphType = createParagraph("Parenthetical");
        } else if ("transition".equals(styleName)) {
            paragraphType = createParagraph("Transition");
        } else if ("shot".equals(styleName)) {
            paragraphType = createParagraph("Shot");
        } else if ("primary heading".equals(styleName)) {
            paragraphType = createParagraph("Scene Heading");
        } else {
            paragraphType = new ParagraphType();
            paragraphType.setAlignment(getStringForAlignment(paragraphStyle.getAlignment()));
            paragraphType.setSpacing(1f);
        }
        if (paragraphStyle.getForcePageBreakBefore() == PageType.ANY) {
            paragraphType.setStartsNewPage("Yes");
        }
        Bullet bullet = paragraphStyle.getBullet();
        if (bullet != null && Style.TEXT.equals(bullet.getStyle())) {
            String textAfter = bullet.getTextAfter();
            if (textAfter != null && textAfter.length() > 0) {
                paragraphType.setNumber(textAfter);
            }
        }
        return paragraphType;
    }

    /**
     * Any alignment not listed returns Left.
     */
    private static String getStringForAlignment(TextAlignment alignment) {
        switch (alignment) {
        case LEFT:
            return "Left";
        case CENTERED:
            return "Center";
        case RIGHT:
            return "Right";
        case JUSTIFIED:
            return "Justify";
        }
        
        return "Left";
    }

    /**
     * Converts a model length to inches as a float.
     */
    private static float toInch(Length length) {
        return length.toUnit(Unit.INCH).getValue();
    }

}
