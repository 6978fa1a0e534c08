/*
 * Turns a stream of document-building calls into an EPUB book: text, element titles, headings,
 * property lists and page breaks become XHTML part files, table-of-contents sections and one
 * shared CSS stylesheet. Text goes from the public append methods through appendText and
 * appendParagraphText into a stack of ParagraphState objects, which open and close p, li, ol/ul,
 * dl/dd and heading elements on the current HtmlBuilder. A second stack holds nested inline
 * elements for bold, italic, underline and strike-through. Sections gathered while a part is built
 * are registered with the EpubWriter when that part is flushed. init must be called first, and
 * flush last, so that the indent CSS covers every paragraph style that was used.
 */
package com.obrivik.exporters.epub;

import com.obrivik.exporters.LengthToPointConverter;
import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nArguments;
import com.obrivik.model.MessagesDocumentLanguage;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.DocumentBuilder;
import com.obrivik.model.compound_text.ElementSpacer;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.util.Length;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Builds one XHTML resource at a time and keeps at most one open HtmlBuilder; a new part starts
 * lazily on the first content after the previous part was flushed.
 */
public class EpubDocumentBuilder implements DocumentBuilder {
    private static final Logger sLogger = Logger.getLogger(EpubDocumentBuilder.class);

    /**
     * File name of the CSS stylesheet.
     */
    private static final String kStylesheetFileName = "styles.css";

    /**
     * Precision, in millimeters, for generating indent style classes.
     */
    private static final float kLengthMmPrecision = 0.1f;

    private EpubWriter fBook;
    private LengthToPointConverter fLengthToPointConverter;
    private I18n fI18n;
    private ParagraphIndentManager fParagraphIndentManager;
    /**
     * Set by the first flush so that later flush calls neither write the last part again nor add a
     * second stylesheet.
     */
    private boolean fFinished = false;

    /**
     * Non-null only between beginElement and finishElement; appendPageBreak uses it to choose
     * between ending the whole part and ending only the open paragraphs.
     */
    private ScriptElement fCurrentElement;
    /**
     * Collects the plain heading text between beginHeading and finishHeading; it is null outside
     * that span.
     */
    private StringBuilder fHeading;
    /**
     * Keyed by object identity, so only the exact ParagraphStyle instances found in init count as
     * headings, never equal copies.
     */
    private Map<ParagraphStyle, Integer> fHeadingParagraphStyleLevels;
    /**
     * The dl state of the current element's property list, kept so that later properties add dt/dd
     * pairs to the same list instead of opening a new one.
     */
    private DefinitionListParagraphState fElementPropertiesDefinitionList;

    /**
     * Stack of open block-level states; the last entry is the innermost element that receives
     * text.
     */
    private List<ParagraphState> fParagraphStates = new ArrayList<>();
    /**
     * Stack of open inline elements; each entry holds the full set of properties in effect at its
     * depth, including those of the outer entries.
     */
    private List<AppliedCharacterStyle> fAppliedCharacterStyles = new ArrayList<>();

    /**
     * Resource file name of the HTML document currently constructed.
     */
    private String fHtmlDocumentFileName;

    /**
     * Resource type of the HTML document currently constructed.
     */
    private ResourceType fHtmlDocumentType;

    /**
     * Index of the book part currently being constructed.
     */
    private int fHtmlDocumentIndex = 0;

    /**
     * Counter for top-level section ids; it keeps counting across parts, so the first top-level
     * section of each part gets a new number.
     */
    private int fElementIndex = 0;
    /**
     * Null when no part is open; ensureHtmlDocument creates it and flushHtmlDocument clears it
     * after the part has been added to the book.
     */
    private HtmlBuilder fHtmlBuilder;
    
    /**
     * Sections built for the current HTML document.
     */
    private List<Section> fPendingSectionReferences = new ArrayList<>();

    public EpubDocumentBuilder(EpubWriter book, LengthToPointConverter lengthToPointConverter, I18n i18n) {
        fBook = book;
        fLengthToPointConverter = lengthToPointConverter;
        fI18n = i18n;
        fHeadingParagraphStyleLevels = new IdentityHashMap<>();
    }

    /********************************************************
     * DocumentBuilder methods
     ********************************************************/
    
    @Override
    public void init(PageModel pageModel, ParagraphStyle elementTitleStyle,
            CharacterStyle elementPropertyKeyStyle, TextSettings textSettings, boolean compactPage) {
        // Indents are measured against the page width so that appendCss can express them as
        // percentages.
        fParagraphIndentManager = new ParagraphIndentManager(pageModel.getPageWidth(),
                fLengthToPointConverter);
        
        String[] headingStyleNames = {
            "heading1", "heading2", "heading3", "heading4", "heading5",
            "heading6", "heading7", "heading8", "heading9",
        };
        // Index i maps to heading level i + 1, so heading1 becomes level 1 and heading9 becomes
        // level 9. Names that the text settings do not define are skipped and never form headings.
        for (int i = 0; i < headingStyleNames.length; ++i) {
            ParagraphStyle paragraphStyle = textSettings.getParagraphStyle(headingStyleNames[i]);
            if (paragraphStyle != null) {
                fHeadingParagraphStyleLevels.put(paragraphStyle, i + 1);
            }
        }
    }

    /**
     * Writes any open part and then the stylesheet. The stylesheet has to come last, because the
     * indent classes only become known while paragraphs are built.
     */
    public void flush() {
        if (fFinished) {
            return;
        }
        
        fFinished = true;
        flushHtmlDocument();
        
        StringBuilder stylesheet = new StringBuilder();
        stylesheet.append(".underline { text-decoration: underline; }\n");
        stylesheet.append(".strikeThrough { text-decoration: line-through; }\n");
        stylesheet.append(".listLowerAlpha { list-style-type: lower-alpha; }\n");
        stylesheet.append(".listUpperAlpha { list-style-type: upper-alpha; }\n");
        // Left alignment is the default here, so applyTextAlignment adds a class only for right,
        // centered and justified paragraphs.
        stylesheet.append("p, li { text-align: left; }\n");
        stylesheet.append(".alignRight { text-align: right; }\n");
        stylesheet.append(".alignCenter { text-align: center; }\n");
        stylesheet.append(".alignJustify { text-align: justify; }\n");
        fParagraphIndentManager.appendCss(stylesheet);
        
        try {
            fBook.addResource(new StringContent(stylesheet.toString(), "text/css"), kStylesheetFileName,
                    ResourceType.CSS);
        } catch (Exception e) {
            throw new EpubDocumentBuilderException("failed to add CSS file", e);
        }
    }

    /**
     * Closes any open part, writes the title page as its own title.xhtml resource with a single
     * top-level section, and flushes it at once, so the next content starts a new partN.xhtml.
     */
    @Override
    public void appendTitlePage(DocumentPart content) {
        String title = fI18n.format(MessagesDocumentLanguage.EPUB_TITLE_PAGE);
        appendHtmlDocument("title.xhtml", ResourceType.TITLE_PAGE, title, "titlePage", content);
    }

    @Override
    public void beginElement(ScriptElement element) {
        fCurrentElement = element;
    }
    
    /**
     * Closes every open paragraph state before the title is added, so the title is never nested in
     * a paragraph or list. It becomes a top-level section, because level 0 finds no parent in
     * addPendingSectionReference.
     */
    @Override
    public void appendElementTitle(String text, CharacterStyle defaultCharacterStyle, ParagraphStyle defaultParagraphStyle) {
        flushParagraphStates(null);
        
        ensureHtmlDocument();

        text = sanitizeHeadingText(text);
        
        Section section = addPendingSectionReference(text, 0);
        fHtmlBuilder.addTextElement(section.getElementClass(), text)
                .setAttribute("id", section.getElementId());
    }

    @Override
    public void appendElementText(String text, CharacterStyle characterStyle,
            ParagraphStyle paragraphStyle) {
        appendText(text, paragraphStyle, characterStyle);
    }

    @Override
    public void appendElementText(DocumentPart text) {
        appendText(text);
    }

    /**
     * Adds a key/value pair to the element's definition list. The stack is unwound down to the
     * existing dl. If the stack ends up empty, a new dl is created whose style is the default
     * style with its left indent set to zero. The value text is then written inside a fresh dd.
     */
    @Override
    public void appendElementProperty(String key, String value, CharacterStyle characterStyle,
            ParagraphStyle defaultParagraphStyle, ParagraphStyle keyParagraphStyle, StringBuilder addToCpl) {
        flushAppliedCharacterStyles();
        flushParagraphStates(fElementPropertiesDefinitionList);
        
        ParagraphStyle definitionParagraphStyle;
        // Being non-empty after the flush means the top of the stack is
        // fElementPropertiesDefinitionList itself, because flushParagraphStates stopped there.
        if (fParagraphStates.isEmpty()) {
            definitionParagraphStyle = new ParagraphStyle(defaultParagraphStyle.getStyleData()
                    .setLeftIndent(Length.ZERO));
            fElementPropertiesDefinitionList = new DefinitionListParagraphState(definitionParagraphStyle);
            pushParagraphState(fElementPropertiesDefinitionList);
        } else {
            definitionParagraphStyle = fElementPropertiesDefinitionList.getStyle();
        }
        
        fElementPropertiesDefinitionList.beginDefinition(key);
        // applyParagraphStyle sees a pending dl and returns PUSH, so the value is written into its
        // own paragraph state nested inside the dd.
        appendText(value, definitionParagraphStyle, characterStyle);
        flushAppliedCharacterStyles();
        // Pops the value's paragraph state again, so endDefinition closes the dd and not an inner
        // element.
        flushParagraphStates(fElementPropertiesDefinitionList);
        fElementPropertiesDefinitionList.endDefinition();
    }

    @Override
    public void finishElement(ScriptElement element) {
        // Closes every open block, including the definition list, and forgets the list so that the
        // next element's properties start a new dl.
        flushParagraphStates(null);
        fElementPropertiesDefinitionList = null;        
        fCurrentElement = null;
    }
    
    @Override
    public void appendPreText(DocumentPart content) {
        appendText(content);
    }

    /**
     * Closes the open paragraphs so the heading is not mixed into a paragraph. The character and
     * paragraph styles are ignored, because only plain text is collected.
     */
    @Override
    public void beginHeading(HeadingStyle style, CharacterStyle characterStyle, ParagraphStyle paragraphStyle) {
        flushParagraphStates(null);
        fHeading = new StringBuilder();
    }

    @Override
    public void appendHeadingPart(String text, CharacterStyle characterStyle, ParagraphStyle paragraphStyle) {
        fHeading.append(text);
    }

    /**
     * Splits the part into its character style runs and forwards each run's text. Only the text is
     * used in the end, because the String overload ignores styles.
     */
    @Override
    public void appendHeadingPart(DocumentPart text) {
        int offset = 0;
        for (CharacterStyleRun item : text.getCharacterStylesNoCopy()) {
            int length = item.getLength();
            appendHeadingPart(text.getText(offset, length), item.getStyle(), null);
            offset += length;
        }
    }
    
    /**
     * Needs a prior beginHeading, since fHeading is read here and reset to null at the end.
     */
    @Override
    public void finishHeading(HeadingStyle style, CharacterStyle characterStyle, ParagraphStyle paragraphStyle) {
        ensureHtmlDocument();
        
        switch (style) {
        // A full heading becomes a top-level section element with whitespace runs collapsed, in
        // the same way as an element title.
        case HEADING: {
            String title = sanitizeHeadingText(fHeading.toString());
            Section section = addPendingSectionReference(title, 0);
            fHtmlBuilder.addTextElement(section.getElementClass(), title)
                    .setAttribute("id", section.getElementId());
            break;
        }
        // Numbering-only headings are written as body text with a trailing space and no newline,
        // so the next text continues in the same paragraph after the number. An empty numbering
        // writes nothing.
        case NUMBERING_ONLY:
            if (fHeading.length() > 0) {
                fHeading.append(' ');
                appendText(sanitizeHeadingText(fHeading.toString()), paragraphStyle, characterStyle);
            }
            break;
        }
        
        fHeading = null;
    }

    @Override
    public void beginOutline() {
        // Nothing to do
    }

    @Override
    public void finishOutline() {
        // Nothing to do
    }
    
    @Override
    public void appendSpacing(ParagraphStyle paragraphStyle, CharacterStyle characterStyle, ElementSpacer spacer) {
        // Spacing is ignored for ePUB
    }

    @Override
    public void appendSpacing(int charsBefore, ParagraphStyle paragraphStyle, CharacterStyle characterStyle, Length length) {
        // Spacing after characters is ignored for ePUB
    }

    /**
     * Outside an element, a page break ends the whole XHTML part and the next content opens
     * partN+1. Inside an element, it only closes the open paragraphs and lists.
     */
    @Override
    public void appendPageBreak(CharacterStyle defaultCharacterStyle) {
        if (fCurrentElement == null) {
            flushHtmlDocument();
        } else {
            flushParagraphStates(null);
        }
    }

    @Override
    public void setNextParagraphStyle(ParagraphStyle paragraphStyle) {
        // Nothing to do
    }

    @Override
    public void unsetNextParagraphStyle() {
        // Nothing to do
    }
    
    /**
     * Starts a new part only if none is open. The index is incremented first, so the first part is
     * part1.xhtml and its title is built with number 1.
     */
    private void ensureHtmlDocument() {
        if (fHtmlBuilder != null) {
            return;
        }
        
        int index = ++fHtmlDocumentIndex;
        String fileName = String.format("part%d.xhtml", index);
        String title = fI18n.format(MessagesDocumentLanguage.EPUB_BOOK_PART, new I18nArguments().add("number", index));
        prepareHtmlDocument(fileName, ResourceType.TEXT, title);
    }
    
    /**
     * Writes a head containing the title and a link to the shared stylesheet, then leaves body
     * open. Everything appended afterwards goes into that body until flushHtmlDocument.
     */
    private void prepareHtmlDocument(String fileName, ResourceType resourceType, String title) {
        try {
            fHtmlDocumentFileName = fileName;
            fHtmlDocumentType = resourceType;
            
            fHtmlBuilder = new HtmlBuilder();
            fHtmlBuilder.openElement("head");
            fHtmlBuilder.addTextElement("title", title);
            Element stylesheetLink = fHtmlBuilder.addElement("link");
            stylesheetLink.setAttribute("rel", "stylesheet");
            stylesheetLink.setAttribute("href", kStylesheetFileName);
            fHtmlBuilder.closeElement();
            fHtmlBuilder.openElement("body");
        } catch (ParserConfigurationException e) {
            throw new EpubDocumentBuilderException("failed to output <body> tag", e);
        }
    }
    
    /**
     * Closes all open states, adds the XHTML document as a book resource, and then registers the
     * pending sections under it in creation order. If adding fails, an exception is thrown and
     * fHtmlBuilder stays set.
     */
    private void flushHtmlDocument() {
        if (fHtmlBuilder == null) {
            return;
        }
        
        // Popping the states first also sets the titles of heading-paragraph sections
        // (HeadingParagraphState.popState), which must happen before the sections are registered
        // below.
        flushParagraphStates(null);
        
        try {
            XmlDocumentContent content = new XmlDocumentContent(fHtmlBuilder.getDocument(), "application/xhtml+xml");
            ResourceReference resourceReference = fBook.addResource(content, fHtmlDocumentFileName, fHtmlDocumentType);

            Map<Section, ItemReference> sectionConvertMap = new IdentityHashMap<>();
            // A section's parent always comes earlier in the list, because
            // addPendingSectionReference takes parents only from sections already added. So the
            // parent's ItemReference is always in the map by the time the child is reached.
            for (Section section : fPendingSectionReferences) {
                ItemReference parentItemReference;
                if (section.getParent() != null) {
                    parentItemReference = sectionConvertMap.get(section.getParent());
                } else {
                    parentItemReference = resourceReference;
                }
                ItemReference item = fBook.addSection(parentItemReference, section.getTitle(),
                        section.getElementId(), section.getElementClass());
                sectionConvertMap.put(section, item);
            }
            fPendingSectionReferences.clear();
            
            fHtmlBuilder = null;
        } catch (IOException e) {
            throw new EpubDocumentBuilderException("failed to flush HTML document", e);
        } catch (EpubException e) {
            throw new EpubDocumentBuilderException("failed to flush HTML document", e);
        }
    }
    
    /**
     * Collapses each run of spaces and tabs into a single space, for example "A \t  B" becomes "A
     * B". Newlines are left as they are.
     */
    private String sanitizeHeadingText(String text) {
        return text.replaceAll("[ \t]+", " ");
    }
    
    /**
     * Wraps the given content in an element named "section" with the given id. The same title, id
     * and class are recorded as a top-level section, and the document is flushed immediately.
     */
    private void appendHtmlDocument(String fileName, ResourceType resourceType, String title, String elementId, DocumentPart content) {
        flushHtmlDocument();
        prepareHtmlDocument(fileName, resourceType, title);
        
        String elementClass = "section";
        fHtmlBuilder.openElement(elementClass).setAttribute("id", elementId);
        appendText(content);
        fHtmlBuilder.closeElement();
        
        fPendingSectionReferences.add(new Section(title, elementId, elementClass, 0));
        flushHtmlDocument();
    }
    
    /**
     * Feeds each character style run of each paragraph separately with its paragraph's style. The
     * newline inside a paragraph's text is what ends that paragraph further down.
     */
    private void appendText(DocumentPart content) {
        int paragraphCount = content.countParagraphs();
        for (int i = 0; i < paragraphCount; ++i) {
            Paragraph paragraph = content.paragraphAt(i);
            ParagraphStyle paragraphStyle = paragraph.getParagraphStyle();
            int offset = 0;
            for (CharacterStyleRun item : paragraph.getCharacterStylesNoCopy()) {
                int length = item.getLength();
                appendText(paragraph.getText(offset, length), paragraphStyle, item.getStyle());
                offset += length;
            }
        }
    }

    /**
     * Cuts the text after each newline and keeps the newline with its piece, so "a\nb" becomes
     * "a\n" and "b". The last piece without a newline leaves its paragraph open for the next call.
     * Empty text adds nothing, although it still opens a part.
     */
    private void appendText(String text, ParagraphStyle defaultParagraphStyle,
            CharacterStyle defaultCharacterStyle) {
        ensureHtmlDocument();

        int currentPos = 0;
        int textLength = text.length();
        while (currentPos < textLength) {
            int endPos = text.indexOf('\n', currentPos);
            if (endPos >= 0) {
                ++endPos;
            } else {
                endPos = textLength;
            }
            
            appendParagraphText(text.substring(currentPos, endPos),
                defaultParagraphStyle, defaultCharacterStyle);
            
            currentPos = endPos;
        }
    }
    
    /**
     * A trailing newline marks the end of the paragraph and is removed. "\n" alone still opens a
     * paragraph (possibly an empty one) and then closes it.
     */
    private void appendParagraphText(String text, ParagraphStyle defaultParagraphStyle,
            CharacterStyle defaultCharacterStyle) {
        int textLength = text.length();
        
        boolean newParagraph = textLength > 0 && text.charAt(textLength - 1) == '\n';
        if (newParagraph) {
            --textLength;
            if (textLength > 0) {
                text = text.substring(0, textLength);
            } else {
                text = "";
            }
        }

        // Done before the character style is applied, so that inline elements are opened inside
        // the correct block element.
        ParagraphState paragraphState = applyParagraphStyle(defaultParagraphStyle);
        
        if (textLength > 0) {
            paragraphState.applyCharacterStyle(defaultCharacterStyle);
            
            // The object replacement character is removed, because nothing is emitted for embedded
            // objects.
            text = text.replace("\uFFFC", ""); // OBJECT REPLACEMENT CHARACTER

            int currentPos = 0;
            while (currentPos < textLength) {
                int lineBreakIndex = text.indexOf('\u2028', currentPos);
                if (lineBreakIndex < 0) {
                    paragraphState.addText(text.substring(currentPos));
                    break;
                } else if (lineBreakIndex > currentPos) {
                    paragraphState.addText(text.substring(currentPos, lineBreakIndex));
                }
                paragraphState.addLineBreak();
                currentPos = lineBreakIndex + 1;
            }
        }
        
        if (newParagraph) {
            finishParagraph();
        }
    }
    
    /**
     * Walks down the stack. NONE reuses the top state, POP discards it and asks the next one, and
     * PUSH keeps the top and nests a new state on it. An empty stack also leads to a new state.
     * For example, a plain paragraph after a list pops the list and then pushes a new p.
     */
    private ParagraphState applyParagraphStyle(ParagraphStyle paragraphStyle) {
        ParagraphState paragraphState;
        while ((paragraphState = getParagraphState()) != null) {
            switch (paragraphState.ensureParagraph(paragraphStyle)) {
            case NONE:
                return paragraphState;
            case POP:
                popParagraphState();
                continue;
            case PUSH:
                break;
            }
            break;
        }
        
        paragraphState = createParagraphState(paragraphStyle);
        pushParagraphState(paragraphState);
        return paragraphState;
    }
    
    /**
     * End the current pending paragraph or list (if any).
     */
    private void finishParagraph() {
        // The inline elements have to be closed before the block ends, so they don't stay open
        // across the paragraph boundary.
        flushAppliedCharacterStyles();
        ParagraphState paragraphState = getParagraphState();
        if (paragraphState != null) {
            paragraphState.endParagraph();
        }
    }
    
    /**
     * pushState runs before the state is added, and it opens the state's element inside the
     * element that is currently open.
     */
    private void pushParagraphState(ParagraphState paragraphState) {
        paragraphState.pushState();
        fParagraphStates.add(paragraphState);
    }
    
    private ParagraphState getParagraphState() {
        if (fParagraphStates.isEmpty()) {
            return null;
        } else {
            return fParagraphStates.get(fParagraphStates.size() - 1);
        }
    }
    
    /**
     * Pops states until keepState is on top. With null, or with a state that is not on the stack,
     * every state is popped.
     */
    private void flushParagraphStates(ParagraphState keepState) {
        while (!fParagraphStates.isEmpty()) {
            if (keepState != null && getParagraphState() == keepState) {
                break;
            }
            
            popParagraphState();
        }
    }

    /**
     * A bullet makes the style a list. Otherwise a style found in the heading map becomes a
     * heading, and any other style becomes a plain paragraph.
     */
    private ParagraphState createParagraphState(ParagraphStyle paragraphStyle) {
        ParagraphState state;
        if (paragraphStyle.getBullet() == null) {
            Integer paragraphStyleLevel = fHeadingParagraphStyleLevels.get(paragraphStyle);
            if (paragraphStyleLevel != null) {
                state = new HeadingParagraphState(paragraphStyle, paragraphStyleLevel);
            } else {
                state = new SimpleParagraphState(paragraphStyle);
            }
        } else {
            state = new ListParagraphState(paragraphStyle);
        }
        return state;
    }
    
    private void flushAppliedCharacterStyles() {
        while (!fAppliedCharacterStyles.isEmpty()) {
            popAppliedCharacterStyle();
        }
    }
    
    /**
     * Inline elements are closed before the block element, so the HTML elements close in the
     * reverse order of opening.
     */
    private void popParagraphState() {
        flushAppliedCharacterStyles();
        ParagraphState paragraphState = fParagraphStates.remove(fParagraphStates.size() - 1);
        paragraphState.popState();
    }
    
    /**
     * Pops inline elements until the top element's cumulative set is a subset of the requested
     * properties, then opens one element for each missing property. For example, with b and b+i
     * open and italic alone requested, both are popped and a new i is opened. Opening order
     * follows the enum order, so b always wraps i.
     */
    private void applyCharacterStyle(CharacterStyle style) {
        EnumSet<CharacterStyleProperty> properties = getCharacterStyleProperties(style);
        EnumSet<CharacterStyleProperty> appliedProperties = EnumSet.noneOf(CharacterStyleProperty.class);
 
        // Reduce applied styles to common styles
        while (!fAppliedCharacterStyles.isEmpty()) {
            appliedProperties = getAppliedCharacterStyle().getProperties();
            if (properties.containsAll(appliedProperties)) {
                break;
            }
            popAppliedCharacterStyle();
        }
        
        // Styles are exactly the same
        if (properties.equals(appliedProperties)) {
            // With nothing open and an empty request, appliedProperties is also empty, so plain
            // text opens no element.
            return;
        }
        
        // Add remaining styles
        for (CharacterStyleProperty property : properties) {
            if (!appliedProperties.contains(property)) {
                Element element = fHtmlBuilder.openElement(property.getTagName());
                if (property.getClassName() != null) {
                    element.setAttribute("class", property.getClassName());
                }
                
                // Each stack entry gets its own copy, so that adding a property later does not
                // change the set recorded by an outer entry.
                appliedProperties = appliedProperties.clone();
                appliedProperties.add(property);
                fAppliedCharacterStyles.add(new AppliedCharacterStyle(appliedProperties));
            }
        }
    }
    
    private void popAppliedCharacterStyle() {
        fAppliedCharacterStyles.remove(fAppliedCharacterStyles.size() - 1);
        fHtmlBuilder.closeElement();
    }
    
    private AppliedCharacterStyle getAppliedCharacterStyle() {
        if (fAppliedCharacterStyles.isEmpty()) {
            return null;
        }
        return fAppliedCharacterStyles.get(fAppliedCharacterStyles.size() - 1);
    }
    
    /**
     * A non-null underline or strike-through value turns on the whole property; only presence is
     * checked, not the kind of line.
     */
    private EnumSet<CharacterStyleProperty> getCharacterStyleProperties(CharacterStyle characterStyle) {
        EnumSet<CharacterStyleProperty> properties = EnumSet.noneOf(CharacterStyleProperty.class);
        if (characterStyle.getFont().isBold()) {
            properties.add(CharacterStyleProperty.BOLD);
        }
        if (characterStyle.getFont().isItalic()) {
            properties.add(CharacterStyleProperty.ITALIC);
        }
        if (characterStyle.getUnderlined() != null) {
            properties.add(CharacterStyleProperty.UNDERLINE);
        }
        if (characterStyle.getStrikeThrough() != null) {
            properties.add(CharacterStyleProperty.STRIKE_THROUGH);
        }
        return properties;
    }

    /**
     * Searches the pending sections, walking up from the last one, for the nearest section with a
     * lower heading level, and uses it as the parent. Level 0 (element titles and headings)
     * therefore never has a parent. For example, under top-level "section0", a level 1 heading
     * gets id "section0_0" and class h3, and a level 2 heading after it gets "section0_0_0" and
     * h4. Top-level sections get h2, and deeper sections are capped at h6.
     */
    private Section addPendingSectionReference(String title, int headingLevel) {
        Section parentSection = null;
        if (!fPendingSectionReferences.isEmpty()) {
            parentSection = fPendingSectionReferences.get(fPendingSectionReferences.size() - 1);
            while (parentSection != null && parentSection.getHeadingLevel() >= headingLevel) {
                parentSection = parentSection.getParent();
            }
        }
        
        String elementId;
        if (parentSection != null) {
            elementId = parentSection.getElementId() + '_' + parentSection.nextChildIndex();            
        } else {
            elementId = "section" + fElementIndex++;
        }
        
        int level = 2 + (parentSection != null ? parentSection.getLevel() + 1 : 0);
        String elementClass = level <= 6 ? "h" + level : "h6";
        Section section = new Section(parentSection, title, elementId, elementClass, headingLevel);
        fPendingSectionReferences.add(section);
        return section;
    }
    
    private enum ParagraphStateAction {
        /** Keep the state object on the stack */
        NONE,
        /** Pop this state object from the stack and try again */
        POP,
        /** Push a new state for the style in conjunction with this state object */
        PUSH;
    }
    
    /**
     * Base type for the block-level states. fParagraphPending is true while the state's element
     * for text (p, li, dd or heading) is open and can take more text.
     */
    private abstract class ParagraphState {
        protected ParagraphStyle fStyle;
        protected boolean fParagraphPending;
        
        public ParagraphState(ParagraphStyle paragraphStyle) {
            fStyle = paragraphStyle;
        }
        
        /**
         * Called when a new paragraph state is created and pushed to the
         * stack.
         */
        public abstract void pushState();
        
        public ParagraphStyle getStyle() {
            return fStyle;
        }
        
        /**
         * Tells applyParagraphStyle whether the next text with the given style fits into this
         * state, needs this state popped, or needs a new state nested inside it.
         */
        public abstract ParagraphStateAction ensureParagraph(ParagraphStyle paragraphStyle);
        
        public void addText(String text) {
            fHtmlBuilder.addText(text);
        }
        
        public void addLineBreak() {
            fHtmlBuilder.addElement("br");
        }
        
        public void applyCharacterStyle(CharacterStyle characterStyle) {
            EpubDocumentBuilder.this.applyCharacterStyle(characterStyle);
        }
        
        public abstract void endParagraph();
        
        /**
         * Called when the current paragraph state is popped. Should be
         * similar to endParagraph.
         */
        public abstract void popState();
        
        /**
         * Appends to an existing class attribute instead of replacing it. A DOM element returns an
         * empty string for a missing attribute, which is the test used here.
         */
        protected void addElementClass(String className) {
            Element element = fHtmlBuilder.getCurrentElement();
            String currentClass = element.getAttribute("class");
            if (currentClass.isEmpty()) {
                element.setAttribute("class", className);
            } else {
                element.setAttribute("class", currentClass + ' ' + className);
            }
        }
        
        /**
         * Left alignment and any other value not listed add no class, because the stylesheet
         * already aligns p and li to the left.
         */
        protected void applyTextAlignment() {
            String className = null;
            switch (fStyle.getAlignment()) {
            case CENTERED:
                className = "alignCenter";
                break;
            case JUSTIFIED:
                className = "alignJustify";
                break;
            case RIGHT:
                className = "alignRight";
                break;
            }
            if (className != null) {
                addElementClass(className);
            }
        }
    }

    /**
     * One p element per paragraph. Once the paragraph ends, ensureParagraph returns POP, so the
     * next paragraph gets a new state and a new p.
     */
    private class SimpleParagraphState extends ParagraphState {
        public SimpleParagraphState(ParagraphStyle paragraphStyle) {
            super(paragraphStyle);
        }
        
        @Override
        public void pushState() {
            fHtmlBuilder.openElement("p");
            applyTextAlignment();
            applyParagraphIndent();
            fParagraphPending = true;
        }

        @Override
        public ParagraphStateAction ensureParagraph(ParagraphStyle paragraphStyle) {
            if (fParagraphPending) {
                return ParagraphStateAction.NONE;
            } else {
                return ParagraphStateAction.POP;
            }
        }

        @Override
        public void endParagraph() {
            if (fParagraphPending) {
                fHtmlBuilder.closeElement();
                fParagraphPending = false;
            }
        }

        @Override
        public void popState() {
            // Same as ending a paragraph
            endParagraph();
        }
        
        /**
         * Paragraphs with zero left and right indents get no class, because the manager returns
         * null for them.
         */
        private void applyParagraphIndent() {
            ParagraphIndents indents = fParagraphIndentManager.getIndents(fStyle);
            if (indents != null) {
                addElementClass(indents.getClassName());
            }
        }
    }
    
    /**
     * A paragraph whose style maps to a heading level. It opens an hN element as a nested section
     * and records the plain text, which becomes the section title once the state is popped.
     */
    private class HeadingParagraphState extends SimpleParagraphState {
        private final int fHeadingLevel;
        private final StringBuilder fText;
        private Section fSection;

        public HeadingParagraphState(ParagraphStyle paragraphStyle, int headingLevel) {
            super(paragraphStyle);
            fHeadingLevel = headingLevel;
            fText = new StringBuilder();
        }

        @Override
        public void pushState() {
            // The title is still unknown here; it is filled in popState from the text collected in
            // the meantime.
            fSection = addPendingSectionReference(null, fHeadingLevel);
            fHtmlBuilder.openElement(fSection.getElementClass())
                    .setAttribute("id", fSection.getElementId());
            fParagraphPending = true;
        }

        @Override
        public void popState() {
            super.popState();
            fSection.setTitle(fText.toString());
        }

        @Override
        public void addText(String text) {
            super.addText(text);
            fText.append(text);
        }
        
        @Override
        public void addLineBreak() {
            super.addLineBreak();
            // A line break in a heading appears as " / " in the section title, so "A", a break and
            // "B" give the title "A / B".
            fText.append(" / ");
        }
        
        @Override
        public void applyCharacterStyle(CharacterStyle characterStyle) {
            // Ignoring character styles for headings
        }
    }
    
    /**
     * An ol or ul list. fBullet and fIndent come from the style that opened the list and decide
     * which later paragraphs join it, while fStyle changes to each item's style.
     */
    private class ListParagraphState extends ParagraphState {
        private Bullet fBullet;
        private Length fIndent;

        public ListParagraphState(ParagraphStyle paragraphStyle) {
            super(paragraphStyle);
            fBullet = fStyle.getBullet();
            fIndent = fStyle.getLeftIndent();
        }

        @Override
        public void pushState() {
            switch (fBullet.getStyle()) {
            case NUMBER:
                fHtmlBuilder.openElement("ol");
                break;
            case LOWER_CASE_LETTER:
                fHtmlBuilder.openElement("ol").setAttribute("class", "listLowerAlpha");
                break;
            case UPPER_CASE_LETTER:
                fHtmlBuilder.openElement("ol").setAttribute("class", "listUpperAlpha");
                break;
            case DOT:
            case TEXT:
            case CUSTOM:
                fHtmlBuilder.openElement("ul");
                break;
            }
            openListItem();
        }

        /**
         * A pending item takes more text. Otherwise, a deeper indent nests a new list inside the
         * open li (PUSH), and a shallower indent, a different bullet style or a numbering reset
         * ends this list (POP). The same indent with the same bullet closes the li and opens the
         * next one.
         */
        @Override
        public ParagraphStateAction ensureParagraph(ParagraphStyle paragraphStyle) {
            if (fParagraphPending) {
                return ParagraphStateAction.NONE;
            }

            Bullet newBullet = paragraphStyle.getBullet();
            if (newBullet == null) {
                return ParagraphStateAction.POP;
            }
            
            Length newIndent = paragraphStyle.getLeftIndent();
            // Indents in units that can't be compared end the list instead of being compared.
            if (!newIndent.isCompatibleWith(fIndent)) {
                return ParagraphStateAction.POP;
            }
            
            int comparison = newIndent.compareTo(fIndent);
            if (comparison < 0) {
                return ParagraphStateAction.POP;
            } else if (comparison == 0) {
                if (newBullet.getStyle() != fBullet.getStyle()) {
                    return ParagraphStateAction.POP;
                }
                if (newBullet.doesResetNumbering()) {
                    return ParagraphStateAction.POP;
                }
                
                closeListItem();
                fStyle = paragraphStyle;
                openListItem();
                return ParagraphStateAction.NONE;
            } else {
                return ParagraphStateAction.PUSH;
            }
        }

        /**
         * Leaves the li open on purpose, so that a nested list pushed next ends up inside this
         * item; the li is closed by the next item or by popState.
         */
        @Override
        public void endParagraph() {
            fParagraphPending = false;
        }

        @Override
        public void popState() {
            closeListItem();
            fHtmlBuilder.closeElement();
        }
        
        private void openListItem() {
            fHtmlBuilder.openElement("li");
            applyTextAlignment();
            fParagraphPending = true;
        }
        
        private void closeListItem() {
            fHtmlBuilder.closeElement();
        }
    }
    
    /**
     * The dl used for element properties. Text is not written directly into it; beginDefinition
     * adds a dt and opens a dd, and the text is then written into paragraph states pushed inside
     * that dd.
     */
    private class DefinitionListParagraphState extends ParagraphState {
        public DefinitionListParagraphState(ParagraphStyle paragraphStyle) {
            super(paragraphStyle);
        }
        
        @Override
        public void pushState() {
            fHtmlBuilder.openElement("dl");
        }
        
        public void beginDefinition(String key) {
            fHtmlBuilder.addTextElement("dt", key);
            fHtmlBuilder.openElement("dd");
            fParagraphPending = true;
        }
        
        public void endDefinition() {
            if (fParagraphPending) {
                fHtmlBuilder.closeElement();
                fParagraphPending = false;
            }
        }

        /**
         * While a dd is open, every paragraph gets its own nested state inside it. After
         * endDefinition, a paragraph that is not a property ends the list.
         */
        @Override
        public ParagraphStateAction ensureParagraph(ParagraphStyle paragraphStyle) {
            if (fParagraphPending) {
                // Simulate new definition
                return ParagraphStateAction.PUSH;
            } else {
                return ParagraphStateAction.POP;
            }
        }

        @Override
        public void endParagraph() {
            // Ignore - behavior should be handled by beginDefinition
        }

        @Override
        public void popState() {
            endDefinition();
            fHtmlBuilder.closeElement();
        }
    }
    
    /**
     * Maps each inline property to an HTML tag, and, for underline and strike-through, to a span
     * class defined in the stylesheet written by flush.
     */
    private enum CharacterStyleProperty {
        BOLD("b", null),
        ITALIC("i", null),
        UNDERLINE("span", "underline"),
        STRIKE_THROUGH("span", "strikeThrough");
        
        private String fTagName;
        private String fClassName;
        
        private CharacterStyleProperty(String tagName, String className) {
            fTagName = tagName;
            fClassName = className;
        }

        public String getTagName() {
            return fTagName;
        }
        
        public String getClassName() {
            return fClassName;
        }
    }
    
    private static class AppliedCharacterStyle {
        private EnumSet<CharacterStyleProperty> fProperties; 
        
        public AppliedCharacterStyle(EnumSet<CharacterStyleProperty> properties) {
            fProperties = properties;
        }

        public EnumSet<CharacterStyleProperty> getProperties() {
            return fProperties;
        }
    }
    
    /**
     * Indent pair measured in tenths of a millimetre, used to share one CSS class among styles
     * with equal indents.
     */
    private static class ParagraphIndentsKey {
        private int fLeft;
        private int fRight;
        
        public ParagraphIndentsKey(int left, int right) {
            fLeft = left;
            fRight = right;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            
            ParagraphIndentsKey other = (ParagraphIndentsKey) obj;
            return fLeft == other.fLeft && fRight == other.fRight;
        }

        @Override
        public int hashCode() {
            return 37 * fLeft + fRight;
        }
    }
    
    /**
     * A generated CSS class together with its left and right indents, in tenths of a millimetre.
     */
    private static class ParagraphIndents {
        private String fClassName;
        private int fLeft;
        private int fRight;
        
        public ParagraphIndents(String className, int left, int right) {
            fClassName = className;
            fLeft = left;
            fRight = right;
        }
        
        public String getClassName() {
            return fClassName;
        }
        
        public int getLeft() {
            return fLeft;
        }
        
        public int getRight() {
            return fRight;
        }
    }
    
    /**
     * Gives each paragraph style with a nonzero indent a class, and shares the class among styles
     * with equal rounded indents. At flush time it writes margins as percentages of the page
     * width, measured from the smallest indent seen.
     */
    private static class ParagraphIndentManager {
        private LengthToPointConverter fLengthToPointConverter;
        private int fPageWidth;
        private int fMinLeftIndent;
        private int fMinRightIndent;
        private Map<ParagraphStyle, ParagraphIndents> fStyleIndents;
        private Map<ParagraphIndentsKey, ParagraphIndents> fIndents;
        private int fNextIndentIndex;
        
        public ParagraphIndentManager(Length pageWidth, LengthToPointConverter lengthToPointConverter) {
            fLengthToPointConverter = lengthToPointConverter;
            fIndents = new LinkedHashMap<>();
            fStyleIndents = new HashMap<>();
            fNextIndentIndex = 1;
            
            float pageWidthMm;
            // A page width in units that can't be converted to mm is logged, and 210 mm is used
            // instead.
            if (pageWidth.getUnit().isCompatibleWith(Length.Unit.MM)) {
                pageWidthMm = pageWidth.toUnit(Length.Unit.MM).getValue();
            } else {
                sLogger.error("unsupported page width unit: " + pageWidth);
                pageWidthMm = 210.0f;
            }
            // Page width in tenths of a millimetre, for example 210 mm gives 2100. The minimum
            // indents start at this maximum and can only go down.
            fPageWidth = (int) (pageWidthMm / kLengthMmPrecision);
            fMinLeftIndent = fPageWidth;
            fMinRightIndent = fPageWidth;
        }
        
        /**
         * Results are cached per style. The minimums are updated before the zero check, so a style
         * without indents still lowers them to 0. For that style null is returned, and it is not
         * cached.
         */
        public ParagraphIndents getIndents(ParagraphStyle style) {
            ParagraphIndents indents = fStyleIndents.get(style);
            if (indents != null) {
                return indents;
            }
            
            int leftIndent = getRelativeIndentValue(style.getLeftIndent());
            int rightIndent = getRelativeIndentValue(style.getRightIndent());

            fMinLeftIndent = Math.min(fMinLeftIndent, leftIndent);
            fMinRightIndent = Math.min(fMinRightIndent, rightIndent);
            
            if (leftIndent == 0 && rightIndent == 0) {
                return null;
            }
            
            // The LinkedHashMap keeps the order of first use, so the classes are numbered
            // indents1, indents2 and so on, and the CSS lists them in that order.
            ParagraphIndentsKey key = new ParagraphIndentsKey(leftIndent, rightIndent);
            indents = fIndents.get(key);
            if (indents == null) {
                String className = "indents" + fNextIndentIndex++;
                indents = new ParagraphIndents(className, leftIndent, rightIndent);
                fIndents.put(key, indents);
            }
            
            fStyleIndents.put(style, indents);
            return indents;
        }
        
        public void appendCss(StringBuilder stylesheet) {
            int relativeWidth;
            // A width of zero or less is replaced by 1 so that the division below cannot be by
            // zero.
            if (fPageWidth > 0) {
                relativeWidth = fPageWidth;
            } else {
                relativeWidth = 1;
            }
            float percentToRelative = 100.0f / relativeWidth;
            
            for (ParagraphIndents indents : fIndents.values()) {
                // Margins are measured from the smallest indent. For example, on a 2100-unit page,
                // a left indent of 150 with a minimum of 50 gives (150 - 50) * 100 / 2100 ≈ 4.76,
                // written as "4.8%".
                float left = (indents.getLeft() - fMinLeftIndent) * percentToRelative;
                float right = (indents.getRight() - fMinRightIndent) * percentToRelative;
                stylesheet.append(String.format(Locale.US,
                        ".%s { margin-left: %.1f%%; margin-right: %.1f%%; }\n",
                        indents.getClassName(), left, right));
            }
        }
        
        /**
         * Converts an indent to tenths of a millimetre. Font-relative and pixel lengths are first
         * converted to points through the converter. Other units must be convertible to mm,
         * otherwise the indent is logged and counts as 0. For example, 12.34 mm becomes 123, and
         * values above the page width are capped at it.
         */
        private int getRelativeIndentValue(Length length) {
            if (length.getValue() == 0) {
                return 0;
            }
            
            switch (length.getUnit().getBaseUnit()) {
            case FONT_SIZE_RELATIVE:
            case PIXEL:
                length = new Length(fLengthToPointConverter.lengthToPoints(length),
                        Length.Unit.POINT);
                break;
            default:
                if (!length.getUnit().isCompatibleWith(Length.Unit.MM)) {
                    sLogger.warn("Can't handle indent unit: " + length);
                    return 0;
                }
                break;
            }
            
            int relativeLength = Math.round(length.toUnit(Length.Unit.MM).getValue() / kLengthMmPrecision);
            if (relativeLength > fPageWidth) {
                relativeLength = fPageWidth;
            }
            return relativeLength;
        }
    }
    
    /**
     * Table of contents section entry which is created while the HTML
     * document is built.
     */
    private static class Section {
        /**
         * The parent section, or null for a top-level section. A parent is always created before
         * its children.
         */
        private Section fParent;
        private String fTitle;
        private String fElementId;
        private String fElementClass;
        /**
         * The level that the caller asked for (0 for titles, 1 to 9 for heading styles), compared
         * when choosing a parent. fLevel below is the actual depth in the section tree, starting
         * at 0.
         */
        private int fHeadingLevel;
        private int fLevel;
        /**
         * Counter for the suffix of child ids, so the children of "section0" become "section0_0",
         * "section0_1" and so on.
         */
        private int fNextChildIndex = 0;
        
        public Section(String title, String elementId, String elementClass, int headingLevel) {
            this(null, title, elementId, elementClass, headingLevel);
        }
        
        public Section(Section parent, String title, String elementId, String elementClass, int headingLevel) {
            fParent = parent;
            fTitle = title;
            fElementId = elementId;
            fElementClass = elementClass;
            fHeadingLevel = headingLevel;
            fLevel = fParent != null ? fParent.getLevel() + 1 : 0;
        }

        public Section getParent() {
            return fParent;
        }
        
        public String getTitle() {
            return fTitle;
        }
        
        public void setTitle(String title) {
            fTitle = title;
        }
        
        public String getElementId() {
            return fElementId;
        }
        
        public String getElementClass() {
            return fElementClass;
        }
        
        public int getHeadingLevel() {
            return fHeadingLevel;
        }
        
        public int getLevel() {
            return fLevel;
        }
        
        /**
         * Returns the current index and then increments it, so each child gets a different suffix.
         */
        public int nextChildIndex() {
            return fNextChildIndex++;
        }
    }
}
