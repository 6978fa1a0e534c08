/*
 * Serializes a styled-text document part, or a bare collection of styles, to a StAX
 * XMLStreamWriter. The three static entry points each build a root DocumentWriter. That writer
 * opens elements with pushElement and closes them later with flushChild, so the open elements
 * always form one chain of parent and child writers. For a part, the StyleWriter subclasses first
 * write the character and paragraph styles, giving each distinct style an integer id. The text,
 * the style runs that refer to those ids, the embedded objects and the tracked text changes
 * follow. Nested parts such as footnotes inherit the enclosing id maps, so styles already written
 * are referred to by id rather than repeated.
 */
package com.obrivik.text.document.xml;

import com.obrivik.text.changes.TextChange;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.GenericStyleRun;
import com.obrivik.text.document.ImageDataPool;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.ParagraphStyleRun;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.TextField;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.impl.DefaultRemovedText;
import com.obrivik.text.document.impl.EmbeddedImageObject;
import com.obrivik.text.document.impl.ReferencedImageObject;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ErrorUnderlineSuppression;
import com.obrivik.text.style.GenericStyle;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.TabStop;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.StrikeThroughStyle;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.ui.swt.util.ImageUtils;
import com.obrivik.util.Length;
import com.obrivik.util.StringUtils;
import com.obrivik.xml.XmlObjectManager;
import com.obrivik.xml.XmlObjectWriterContext;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes styled text into an XML.
 */
public abstract class StyledTextXmlWriter {
    /**
     * Each entry point creates a fresh root writer with no inherited ids, so character and
     * paragraph style ids both start at 0, and every element it opens is closed before it returns.
     */
    public static void writeDocument(Document document, XMLStreamWriter writer,
            String elementName, StyledTextXmlWriterContext context) throws XMLStreamException {
        new DocumentWriter(writer, context).writeDocument(document, elementName);
    }
    
    public static void writeDocumentPart(DocumentPart part, XMLStreamWriter writer,
            String elementName, StyledTextXmlWriterContext context)
            throws XMLStreamException {
        new DocumentWriter(writer, context).writeDocumentPart(part, elementName);
    }
    
    /**
     * Writes only style definitions under one container element, with no text or runs; the id maps
     * built here are discarded once the call returns.
     */
    public static void writeStyles(Collection<CharacterStyle> characterStyles,
            Collection<ParagraphStyle> paragraphStyles, XMLStreamWriter writer,
            String elementName, StyledTextXmlWriterContext context) throws XMLStreamException {
        new DocumentWriter(writer, context).writeStyles(characterStyles, paragraphStyles, elementName);
    }
    
    /**
     * Each instance stands for one position in the element tree. pushElement opens a child element
     * and returns a new writer for it, and flushChild closes that child, and recursively the
     * child's own open child, before anything else is written at this level. Attributes for an
     * element must be written through the returned writer right after pushElement, because StAX
     * accepts attributes only before any content of the element.
     */
    private static class DocumentWriter {
        private XMLStreamWriter fXmlWriter;
        private StyledTextXmlWriterContext fContext;
        /**
         * Writer of the most recently pushed element that is still open; null after flushChild, so
         * at most one child is open per writer.
         */
        private DocumentWriter fChild;
        /**
         * Whether the element held by fChild was opened with writeStartElement and so needs
         * writeEndElement; an element written with writeEmptyElement must not be closed again.
         */
        private boolean fNeedsEndElement;
        /**
         * Ids of styles already written and visible at this level; pushElement hands them to each
         * child, and writeDocumentContent replaces them with the maps it builds.
         */
        private Map<CharacterStyle, Integer> fCharacterStyleIds;
        private Map<ParagraphStyle, Integer> fParagraphStyleIds;
        
        public DocumentWriter(XMLStreamWriter xmlWriter, StyledTextXmlWriterContext context) {
            fXmlWriter = xmlWriter;
            fContext = context;
            fNeedsEndElement = true;
        }
        
        /**
         * Used by the style writers to ask the context which named styles are written in full.
         */
        public StyledTextXmlWriterContext getContext() {
            return fContext;
        }
        
        /**
         * Stores the enclosing writer's maps by reference; writeDocumentContent copies their
         * entries into a StyleWriter's own map and then assigns that new map here, so a nested
         * part leaves the parent's maps unchanged.
         */
        protected void setInheritedStyles(Map<CharacterStyle, Integer> characterStyleIds,
                Map<ParagraphStyle, Integer> paragraphStyleIds) {
            fCharacterStyleIds = characterStyleIds;
            fParagraphStyleIds = paragraphStyleIds;
        }

        public DocumentWriter writeDocument(Document document, String elementName) throws XMLStreamException {
            return writeDocumentPart(document, elementName);
        }

        /**
         * Opens the element, writes the content through the child writer, and then closes
         * everything below this writer. The call therefore leaves no element open, and further
         * siblings can be pushed on this writer.
         */
        public DocumentWriter writeDocumentPart(DocumentPart part, String elementName)
                throws XMLStreamException {
            pushElement(elementName).writeDocumentContent(part);
            flushChild();
            return this;
        }
        
        public DocumentWriter writeStyles(Collection<CharacterStyle> characterStyles,
                Collection<ParagraphStyle> paragraphStyles, String elementName)
                throws XMLStreamException {
            pushElement(elementName).writeStyles(characterStyles, paragraphStyles);
            flushChild();
            return this;
        }

        /**
         * Order matters here. Styles come first so that their ids exist before the runs refer to
         * them. The id maps are assigned before the later loops because pushElement passes them to
         * each child writer, and footnotes and removed text use them for their nested parts.
         */
        private DocumentWriter writeDocumentContent(DocumentPart part) throws XMLStreamException {
            CharacterStyleRunList characterStyles = part.getCharacterStylesNoCopy();
            CharacterStyleWriter characterStyleWriter = new CharacterStyleWriter(this);
            // Ids inherited from an enclosing part are seeded into the writer, so those styles are
            // not written again and new ids continue after them.
            if (fCharacterStyleIds != null) {
                characterStyleWriter.setInheritedSavedStyles(fCharacterStyleIds);
            }
            // Every style used by a run ends up in the returned map, which is why each lookup in
            // the run loop below finds an id.
            fCharacterStyleIds = characterStyleWriter.writeStylesOfRuns(characterStyles);
            ParagraphStyleRunList paragraphStyles = part.getParagraphStyles();
            ParagraphStyleWriter paragraphStyleWriter = new ParagraphStyleWriter(this);
            if (fParagraphStyleIds != null) {
                paragraphStyleWriter.setInheritedSavedStyles(fParagraphStyleIds);
            }
            fParagraphStyleIds = paragraphStyleWriter.writeStylesOfRuns(paragraphStyles);
            
            // The last style element is still open. Closing it here keeps Text from being nested
            // inside it, because Text is written directly on the stream rather than through
            // pushElement.
            flushChild();
            fXmlWriter.writeStartElement("Text");
            String text = part.getText();
            text = StringUtils.replaceUndefinedCharacters(text);
            fXmlWriter.writeCharacters(text);
            fXmlWriter.writeEndElement();
            
            // Each run becomes an empty element holding its length and its style's id; the next
            // pushElement flushes it without an end tag.
            for (CharacterStyleRun run : characterStyles) {
                pushElement("CharacterStyleRun", true).writeStyleRun(run.getLength(),
                	fCharacterStyleIds.get(run.getStyle()));
            }
            
            // Paragraph runs reuse the same list that was used to write the paragraph styles, so
            // each of their styles has an id.
            for (ParagraphStyleRun run : paragraphStyles) {
                pushElement("ParagraphStyleRun", true).writeStyleRun(run.getLength(),
                	fParagraphStyleIds.get(run.getStyle()));
            }
            
            TextObjectList objects = part.getTextObjects();
            int numberOfObjects = objects.countObjects();
            
            // Objects are indexed from 0 to countObjects() minus 1. Each Object element is opened
            // as non-empty because a footnote or removed text writes a nested part inside it.
            for (int i = 0; i < numberOfObjects; i++) {
                pushElement("Object").writeTextObject(objects.objectAt(i), objects.offsetAt(i));
            }
            
            TextChangeList textChanges = part.getTextChanges();
            int numberOfTextChanges = textChanges.countChanges();
            
            // A text change is an empty element, so its start, end and change-info data all sit in
            // attributes on that element.
            for (int i = 0; i < numberOfTextChanges; i++) {
	            pushElement("TextChange", true).writeTextChange(textChanges.changeAt(i));
            }
            
            return this;
        }
        
        private void writeStyles(Collection<CharacterStyle> characterStyles,
                Collection<ParagraphStyle> paragraphStyles) throws XMLStreamException {
            new CharacterStyleWriter(this).writeStyles(characterStyles);
            new ParagraphStyleWriter(this).writeStyles(paragraphStyles);
        }

        /**
         * Called on the writer of a CharacterStyle element that has just been opened. An external
         * style carries only its id and name. Otherwise the parent id and only the properties in
         * saveProperties are written, with all attributes before the Font, Underline and
         * StrikeThrough child elements, since no attribute may follow a child. A null or empty
         * property set leaves just the identifying attributes.
         */
        private void writeCharacterStyle(CharacterStyle style, int id, boolean isReferenced,
                CharacterStyle parentStyle, int parentId, EnumSet<CharacterStyle.Property> saveProperties)
                throws XMLStreamException {
            fXmlWriter.writeAttribute("styleId", Integer.toString(id));
            
            if (style.getName() != null) {
                fXmlWriter.writeAttribute("name", style.getName());
            }
            
            if (isReferenced) {
                fXmlWriter.writeAttribute("external", "true");
                return;
            }
            
            if (parentStyle != null) {
                fXmlWriter.writeAttribute("parent", Integer.toString(parentId));
            }
            
            if (saveProperties == null || saveProperties.isEmpty()) {
                return;
            }
            
            CharacterStyleData styleData = style.getStyleData();
            
            if (saveProperties.contains(CharacterStyle.Property.FOREGROUND_COLOR)) {
                writeColorAttribute("foreground", styleData.getForegroundColor());
            }

            if (saveProperties.contains(CharacterStyle.Property.BACKGROUND_COLOR)) {
                writeColorAttribute("background", styleData.getBackgroundColor());
            }

            if (saveProperties.contains(CharacterStyle.Property.LANGUAGE)) {
                fXmlWriter.writeAttribute("language", styleData.getLanguage());
            }

            if (saveProperties.contains(CharacterStyle.Property.CAPS_STYLE)) {
                CapsStyle capsStyle = styleData.getCapsStyle();
                // A missing caps style is written as the literal text null, so the attribute is
                // still present.
                fXmlWriter.writeAttribute("caps-style", capsStyle != null ? capsStyle.name() : "null");
            }
            
            if (saveProperties.contains(CharacterStyle.Property.ERROR_UNDERLINE_SUPPRESSION)) {
                ErrorUnderlineSuppression supp = styleData.getErrorUnderlineSuppression();
                fXmlWriter.writeAttribute("error-underline-suppression", supp.name());
            }

            // Each sub-element is written only when at least one of its properties is to be saved;
            // the sub-writer then checks each property again. These are empty elements, so pushing
            // the next one flushes the previous one without an end tag.
            if (CharacterStyle.intersect(saveProperties, CharacterStyle.fontProperties())) {
                pushElement("Font", true).writeFont(styleData.getFont(), saveProperties);
            }

            if (CharacterStyle.intersect(saveProperties, CharacterStyle.underlineProperties())) {
                pushElement("Underline", true).writeUnderlineStyle(styleData.getUnderlined(), saveProperties);
            }

            if (CharacterStyle.intersect(saveProperties, CharacterStyle.strikeThroughProperties())) {
                pushElement("StrikeThrough", true).
                    writeStrikeThroughStyle(styleData.getStrikeThrough(), saveProperties);
            }
        }
        
        /**
         * Same scheme as writeCharacterStyle, applied to paragraph styles: id, name and the
         * external flag first, then the parent and the changed attributes, then the Bullet and
         * TabStops children after every attribute.
         */
        private void writeParagraphStyle(ParagraphStyle style, int id, boolean isReferenced,
                ParagraphStyle parentStyle, int parentId, EnumSet<ParagraphStyle.Property> saveProperties)
                throws XMLStreamException {
            fXmlWriter.writeAttribute("styleId", Integer.toString(id));
            
            if (style.getName() != null) {
                fXmlWriter.writeAttribute("name", style.getName());
            }
            
            if (isReferenced) {
                fXmlWriter.writeAttribute("external", "true");
                return;
            }
            
            if (parentStyle != null) {
                fXmlWriter.writeAttribute("parent", Integer.toString(parentId));
            }
            
            if (saveProperties == null || saveProperties.isEmpty()) {
                return;
            }
            
            ParagraphStyleData styleData = style.getStyleData();
            
            if (saveProperties.contains(ParagraphStyle.Property.ALIGNMENT)) {
                fXmlWriter.writeAttribute("alignment", styleData.getAlignment().name());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.LEFT_INDENT)) {
                writeLengthAttribute("leftIndent", styleData.getLeftIndent());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.FIRST_LINE_INDENT)) {
                writeLengthAttribute("firstLineIndent", styleData.getFirstLineIndent());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.RIGHT_INDENT)) {
                writeLengthAttribute("rightIndent", styleData.getRightIndent());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.LINE_SPACING)) {
                writeLengthAttribute("lineSpacing", styleData.getLineSpacing());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.PARAGRAPH_SPACING_TOP)) {
                writeLengthAttribute("paragraphSpacingTop", styleData.getParagraphSpacingTop());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.PARAGRAPH_SPACING_BOTTOM)) {
                // The bottom spacing is stored under the attribute name paragraphSpacing, not
                // paragraphSpacingBottom.
                writeLengthAttribute("paragraphSpacing", styleData.getParagraphSpacingBottom());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.FORCE_PAGE_BREAK_BEFORE)) {
                fXmlWriter.writeAttribute("forcePageBreakBefore",
                        styleData.getForcePageBreakBefore().name());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.FORCE_PAGE_BREAK_AFTER)) {
                fXmlWriter.writeAttribute("forcePageBreakAfter",
                        styleData.getForcePageBreakAfter().name());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.MIN_LINE_BEFORE_PAGE_BREAK)) {
                fXmlWriter.writeAttribute("minLinesBeforePageBreak",
                        Integer.toString(styleData.getMinLinesBeforePageBreak()));
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.MIN_LINE_AFTER_PAGE_BREAK)) {
                fXmlWriter.writeAttribute("minLinesAfterPageBreak",
                        Integer.toString(styleData.getMinLinesAfterPageBreak()));
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.NO_PAGE_BREAK_BEFORE_PARAGRAPH)) {
                fXmlWriter.writeAttribute("noPageBreakBeforeParagraph",
                        Boolean.toString(styleData.getNoPageBreakBeforeParagraph()));
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.NO_PAGE_BREAK_BEFORE_NEXT_PARAGRAPH)) {
                fXmlWriter.writeAttribute("noPageBreakBeforeNextParagraph",
                        Boolean.toString(styleData.getNoPageBreakBeforeNextParagraph()));
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.FLAGS)) {
                fXmlWriter.writeAttribute("flags", Integer.toString(styleData.getFlags()));
            }
            
            // Bullet is opened as non-empty because writeBullet may write a custom object inside
            // it. Pushing TabStops then flushes Bullet with an end tag, and TabStops holds one
            // TabStop child per stop.
            if (ParagraphStyle.intersect(saveProperties, ParagraphStyle.bulletProperties())) {
                pushElement("Bullet").writeBullet(styleData.getBullet(), saveProperties);
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.TAB_STOPS)) {
                pushElement("TabStops").writeTabStops(styleData.getTabStops());
            }
        }

        /**
         * Both attributes go on the empty run element that was just pushed.
         */
        private DocumentWriter writeStyleRun(int length, int styleId) throws XMLStreamException {
            fXmlWriter.writeAttribute("runLength", Integer.toString(length));
            fXmlWriter.writeAttribute("style", Integer.toString(styleId));
            
            return this;
        }

        /**
         * Writes one text object into its already opened Object element, testing the runtime class
         * in a fixed order. The offset is always written first, and each listed type adds an
         * objectType attribute. Footnotes and removed text recurse into writeDocumentPart, which
         * pushes a nested element and closes it before returning. The nested part sees the
         * enclosing style ids through this writer.
         */
        private DocumentWriter writeTextObject(TextObject object, int offset) throws XMLStreamException {
            fXmlWriter.writeAttribute("offset", Integer.toString(offset));

            if (object instanceof TextField) {
                TextField field = (TextField) object;
                fXmlWriter.writeAttribute("objectType", "TextField");
                fXmlWriter.writeAttribute("fieldType", field.getType().name());
            } else if (object instanceof Footnote) {
                Footnote footnote = (Footnote) object;
                fXmlWriter.writeAttribute("objectType", "Footnote");
                // The nested Text element inherits this writer's style ids, so only styles new to
                // the footnote are written inside it.
                writeDocumentPart(footnote.getDocument(), "Text");
            } else if (object instanceof DefaultRemovedText) {
                DefaultRemovedText removedText = (DefaultRemovedText) object;
                fXmlWriter.writeAttribute("objectType", "RemovedText");
                // Removed text is written as a full nested part, like a footnote, but under a
                // StyledText element.
                writeDocumentPart(removedText.getRemovedText(null), "StyledText");
            } else if (object instanceof EmbeddedImageObject) {
                EmbeddedImageObject imageObject = (EmbeddedImageObject) object;
                fXmlWriter.writeAttribute("objectType", "EmbeddedImageObject");
                // Size and margins are written before the image data call, so no attribute follows
                // whatever that call writes into the element.
                writeImageAttributes(imageObject);

                ImageDataPool.ImageDataRef imageDataRef = imageObject.getImageDataRef();

                // The image data is written in one of two ways: inline, or as just its id, with
                // the reference added to the context's collection for the caller to handle.
                if (fContext.shallWriteEmbeddedImageData()) {
                    ImageUtils.writeImageDataToXml(fXmlWriter, imageDataRef);
                } else {
                    fContext.getImageDataRefs().add(imageDataRef);
                    fXmlWriter.writeAttribute("imageData", imageDataRef.getID());
                }
            } else if (object instanceof ReferencedImageObject) {
                ReferencedImageObject imageObject = (ReferencedImageObject) object;
                fXmlWriter.writeAttribute("objectType", "ReferencedImageObject");
                writeImageAttributes(imageObject);
                fXmlWriter.writeAttribute("url", imageObject.getURL().toString());
            } else {
                // Any other object is handed to the shared XmlObjectManager under the element name
                // Object, writing inside the Object element the caller already opened.
                XmlObjectManager manager = XmlObjectManager.getInstance();
                manager.writeObject(new XmlObjectWriterContext(fXmlWriter, fContext),
                        object, "Object");
            }
            
            return this;
        }

        /**
         * TextChange is pushed as an empty element, so all change data must be attributes.
         */
        private DocumentWriter writeTextChange(TextChange change) throws XMLStreamException {
            fXmlWriter.writeAttribute("start", Integer.toString(change.getStart()));
            fXmlWriter.writeAttribute("end", Integer.toString(change.getEnd()));
            writeTextChangeInfo(change.getTextChangeInfo());

            return this;
        }

        /**
         * Writes only the font attributes named in saveProperties. The size goes through
         * Float.toString, so a size of 12 is written as 12.0.
         */
        private DocumentWriter writeFont(Font font, EnumSet<CharacterStyle.Property> saveProperties)
                throws XMLStreamException {
            if (saveProperties.contains(CharacterStyle.Property.FONT_NAME)) {
                fXmlWriter.writeAttribute("name", font.getName());
            }
            
            if (saveProperties.contains(CharacterStyle.Property.FONT_SIZE)) {
                fXmlWriter.writeAttribute("size", Float.toString(font.getSize()));
            }
            
            if (saveProperties.contains(CharacterStyle.Property.BOLD)) {
                fXmlWriter.writeAttribute("bold", Boolean.toString(font.isBold()));
            }
            
            if (saveProperties.contains(CharacterStyle.Property.ITALIC)) {
                fXmlWriter.writeAttribute("italic", Boolean.toString(font.isItalic()));
            }
            
            if (saveProperties.contains(CharacterStyle.Property.FONT_SCRIPT_LEVEL)) {
                fXmlWriter.writeAttribute("scriptLevel", font.getScriptLevel().name());
            }

            return this;
        }

        /**
         * A null underline is marked with isNull set to true and no other attribute, whatever
         * saveProperties contains.
         */
        private DocumentWriter writeUnderlineStyle(UnderlineStyle underlined,
                EnumSet<CharacterStyle.Property> saveProperties) throws XMLStreamException {
            if (underlined == null) {
                fXmlWriter.writeAttribute("isNull", "true");
                return this;
            }

            if (saveProperties.contains(CharacterStyle.Property.UNDERLINE_STYLE)) {
                fXmlWriter.writeAttribute("style", underlined.getStyle().name());
            }
            
            if (saveProperties.contains(CharacterStyle.Property.UNDERLINE_COLOR)) {
                writeColorAttribute("color", underlined.getColor());
            }

            return this;
        }

        /**
         * Only the color is saved for strike-through; a null value is marked with isNull in the
         * same way as the underline.
         */
        private DocumentWriter writeStrikeThroughStyle(StrikeThroughStyle strikeThrough,
                EnumSet<CharacterStyle.Property> saveProperties) throws XMLStreamException {
            if (strikeThrough == null) {
                fXmlWriter.writeAttribute("isNull", "true");
                return this;
            }

            if (saveProperties.contains(CharacterStyle.Property.STRIKE_THROUGH_COLOR)) {
                writeColorAttribute("color", strikeThrough.getColor());
            }

            return this;
        }
        
        /**
         * When BULLET_OBJECT is selected, the custom object is written through XmlObjectManager as
         * content of the Bullet element. That is why every attribute comes before it. Null text
         * values are written as empty strings.
         */
        private DocumentWriter writeBullet(Bullet bullet,
                EnumSet<ParagraphStyle.Property> saveProperties) throws XMLStreamException {
            if (bullet == null) {
                fXmlWriter.writeAttribute("isNull", "true");
                return this;
            }

            if (saveProperties.contains(ParagraphStyle.Property.BULLET_STYLE)) {
                fXmlWriter.writeAttribute("style", bullet.getStyle().name());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.BULLET_TEXT_BEFORE)) {
                writeAttributeEmptyIfNull("textBefore", bullet.getTextBefore());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.BULLET_TEXT_AFTER)) {
                writeAttributeEmptyIfNull("textAfter", bullet.getTextAfter());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.BULLET_RESET_NUMBERING)) {
                fXmlWriter.writeAttribute("resetNumbering", Boolean.toString(bullet.doesResetNumbering()));
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.BULLET_GLOBAL_KEY)) {
                writeAttributeEmptyIfNull("globalKey", bullet.getGlobalKey());
            }
            
            if (saveProperties.contains(ParagraphStyle.Property.BULLET_OBJECT)) {
                XmlObjectManager manager = XmlObjectManager.getInstance();
                manager.writeObject(new XmlObjectWriterContext(fXmlWriter, fContext),
                        bullet.getCustomObject(), "Object");
            }
            
            return this;
        }
        
        /**
         * Each stop is an empty element; the last one is flushed, without an end tag, when the
         * enclosing TabStops element is closed.
         */
        private DocumentWriter writeTabStops(Iterable<TabStop> tabStops) throws XMLStreamException {
            for (TabStop tabStop : tabStops) {
                pushElement("TabStop", true).writeTabStop(tabStop);
            }
            
            return this;
        }
        
        private DocumentWriter writeTabStop(TabStop tabStop) throws XMLStreamException {
            writeLengthAttribute("position", tabStop.getPosition());
            fXmlWriter.writeAttribute("alignment", tabStop.getAlignment().name());
            
            return this;
        }

        /**
         * Null info is written as isNull set to true. Otherwise the author, the revision, the
         * timestamp as a decimal long and the change type name are written.
         */
        private DocumentWriter writeTextChangeInfo(TextChangeInfo info) throws XMLStreamException {
            if (info == null) {
                fXmlWriter.writeAttribute("isNull", "true");
                return this;
            }

            fXmlWriter.writeAttribute("author", info.getAuthor());
            fXmlWriter.writeAttribute("revision", info.getRevisionID());
            fXmlWriter.writeAttribute("time", Long.toString(info.getTimeStamp()));
            fXmlWriter.writeAttribute("type", info.getType().name());

            return this;
        }

        /**
         * A null value becomes the empty string, so a reader cannot tell a null value from an
         * empty one.
         */
        private void writeAttributeEmptyIfNull(String attribute, String value)
                throws XMLStreamException {
            fXmlWriter.writeAttribute(attribute, value != null ? value : "");
        }

        /**
         * Formats red, green and blue as lowercase hex with at least two digits each, after a hash
         * sign: red 255, green 128, blue 0 gives #ff8000. The Formatter is closed in finally even
         * if the write throws.
         */
        private void writeColorAttribute(String attribute, Color color)
                throws XMLStreamException {
            Formatter formatter = new Formatter();
            
            try {
                String colorString = formatter.format("#%02x%02x%02x",
                        color.getRed(), color.getGreen(), color.getBlue()).toString();
                fXmlWriter.writeAttribute(attribute, colorString);
            } finally {
                formatter.close();
            }
        }

        /**
         * The attribute text is whatever Length.toString returns, so reading it back depends on
         * that same textual form.
         */
        private void writeLengthAttribute(String attribute, Length length)
                throws XMLStreamException {
            fXmlWriter.writeAttribute(attribute, length.toString());
        }

        /**
         * Writes width, height and the four margins, in that order, for both embedded and
         * referenced images.
         */
        private void writeImageAttributes(ImageObject imageObject)
                throws XMLStreamException {
            writeLengthAttribute("width", imageObject.getWidth());
            writeLengthAttribute("height", imageObject.getHeight());
            Margins margins = imageObject.getMargins();
            writeLengthAttribute("left", margins.getLeftMargin());
            writeLengthAttribute("right", margins.getRightMargin());
            writeLengthAttribute("top", margins.getTopMargin());
            writeLengthAttribute("bottom", margins.getBottomMargin());
        }

        /**
         * Opens a non-empty element, which gets an end tag when it is flushed.
         */
        public DocumentWriter pushElement(String elementName) throws XMLStreamException {
            return pushElement(elementName, false);
        }

        /**
         * First closes the previous sibling chain, so the new element becomes a sibling and not a
         * descendant of it, then records whether the new element needs an end tag. The returned
         * child inherits the current style id maps. Until the next push or flush on this writer,
         * anything written to the stream lands inside the new element.
         */
        public DocumentWriter pushElement(String elementName, boolean isEmpty)
                throws XMLStreamException {
            flushChild();
            fNeedsEndElement = !isEmpty;
            
            if (isEmpty) {
                fXmlWriter.writeEmptyElement(elementName);
            } else {
                fXmlWriter.writeStartElement(elementName);
            }
            
            fChild = new DocumentWriter(fXmlWriter, fContext);
            fChild.setInheritedStyles(fCharacterStyleIds, fParagraphStyleIds);
            
            return fChild;
        }
        
        /**
         * Closes depth first: the child's own open child, then the child's element if it was not
         * opened empty. Setting fChild to null makes a second call do nothing.
         */
        private void flushChild() throws XMLStreamException {
            if (fChild != null) {
                fChild.flushChild();
                
                if (fNeedsEndElement) {
                    fXmlWriter.writeEndElement();
                }
                
                fNeedsEndElement = true;
                fChild = null;
            }
        }
    }

    /**
     * Assigns ids to styles and writes each distinct style once, through the abstract writeStyle
     * that the subclasses route to the DocumentWriter. Ids come from one counter per instance, so
     * character and paragraph styles have separate id sequences.
     */
    private static abstract class StyleWriter<Style extends GenericStyle<Style, StyleData, StyleProperty>, StyleData, StyleProperty extends Enum<StyleProperty>, StyleRun extends GenericStyleRun<Style>> {
        protected DocumentWriter fDocumentWriter;
        /**
         * Maps each style written or inherited to its id; returned to the DocumentWriter and used
         * there for the run lookups.
         */
        private Map<Style, Integer> fSavedStyles;
        private int fNextId;
        
        public StyleWriter(DocumentWriter documentWriter) {
            fSavedStyles = new HashMap<Style, Integer>();
            fNextId = 0;
            fDocumentWriter = documentWriter;
        }
        
        /**
         * Copies the inherited entries and advances fNextId once per entry. Inheriting ids 0, 1
         * and 2 makes the next new id 3, as long as the inherited ids run contiguously from 0.
         */
        public void setInheritedSavedStyles(Map<Style, Integer> savedStyles) {
            for (Map.Entry<Style, Integer> entry : savedStyles.entrySet()) {
                fSavedStyles.put(entry.getKey(), entry.getValue());
                fNextId++;
            }
        }

        /**
         * A style shared by several runs is written only once, because recursiveWriteStyle returns
         * the saved id when it sees the style again.
         */
        public Map<Style, Integer> writeStylesOfRuns(Iterable<StyleRun> runs)
                throws XMLStreamException {
            for (GenericStyleRun<Style> run : runs) {
                recursiveWriteStyle(run.getStyle());
            }
            
            return fSavedStyles;
        }
        
        public Map<Style, Integer> writeStyles(Iterable<Style> styles)
                throws XMLStreamException {
            for (GenericStyle<Style, StyleData, StyleProperty> style : styles) {
                recursiveWriteStyle((Style) style);
            }
            
            return fSavedStyles;
        }

        protected abstract boolean shallWriteStyle(Style style);
        protected abstract void writeStyle(Style style, int id, boolean isReferenced,
                Style parentStyle, int parentId) throws XMLStreamException;
        
        /**
         * Returns a style's id, writing the style first if it has not been seen. Unnamed styles,
         * and named styles the context selects, are written in full with their nearest named
         * ancestor as parent; other named styles are written as external references. The id is
         * taken before the parent is resolved, but the parent's element is written first because
         * the recursive call is an argument. Example: for an unseen style S with an unseen named
         * parent P, S gets id 0, P gets id 1, P is written, then S with parent 1.
         */
        private int recursiveWriteStyle(Style style) throws XMLStreamException {
            if (fSavedStyles.containsKey(style)) {
                return fSavedStyles.get(style);
            }
            
            int id = fNextId++;
            
            if (style.getName() == null || shallWriteStyle(style)) {
                Style parentStyle = style.getParentStyle();
                
                // skip unnamed parents, only named styles are written as parents
                while (parentStyle != null && parentStyle.getName() == null) {
                    parentStyle = parentStyle.getParentStyle();
                }
                
                writeStyle(style, id, false, parentStyle,
                        parentStyle != null ? recursiveWriteStyle(parentStyle) : -1);
            } else {
                writeStyle(style, id, true, null, -1);
            }
            
            // The style is recorded only after it is written, so a parent reached during the
            // recursion is in the map before its child.
            fSavedStyles.put(style, id);

            return id;
        }
    }
    
    /**
     * Routes character styles to DocumentWriter.writeCharacterStyle and asks the context which
     * named character styles are written in full.
     */
    public static class CharacterStyleWriter extends
            StyleWriter<CharacterStyle, CharacterStyleData, CharacterStyle.Property, CharacterStyleRun> {
        public CharacterStyleWriter(DocumentWriter documentWriter) {
            super(documentWriter);
        }
        
        @Override
        protected boolean shallWriteStyle(CharacterStyle style) {
            return fDocumentWriter.getContext().shallWriteCharacterStyle(style);
        }

        @Override
        protected void writeStyle(CharacterStyle style, int id, boolean isReferenced,
                CharacterStyle parentStyle, int parentId) throws XMLStreamException {
            // styleAvailable is passed as the isEmpty flag. It stays true for references and for
            // styles that need no Font, Underline or StrikeThrough child, and those are written as
            // empty elements.
            boolean styleAvailable = true;
            EnumSet<CharacterStyle.Property> saveProperties = null;

            if (!isReferenced) {
                saveProperties = propertiesToSave(style, parentStyle);
                styleAvailable = !(CharacterStyle.intersect(saveProperties,
                        CharacterStyle.fontProperties())
                        || CharacterStyle.intersect(saveProperties,
                                CharacterStyle.underlineProperties()) || CharacterStyle
                        .intersect(saveProperties, CharacterStyle.strikeThroughProperties()));
            }

            fDocumentWriter.pushElement("CharacterStyle", styleAvailable)
                    .writeCharacterStyle(style, id, isReferenced, parentStyle,
                            parentId, saveProperties);
        }

        /**
         * Only properties whose values differ from the parent's data are saved, or from the
         * default character style when there is no named parent. A written element is therefore
         * complete only together with that parent or those defaults.
         */
        private static EnumSet<CharacterStyle.Property> propertiesToSave(
                CharacterStyle style, CharacterStyle parentStyle) {
            CharacterStyleData referenceStyleData;

            if (parentStyle != null) {
                referenceStyleData = parentStyle.getStyleData();
            } else {
                referenceStyleData = Defaults.getInstance().getCharacterStyle().getStyleData();
            }

            return CharacterStyle.computeDifferences(style.getStyleData(), referenceStyleData);
        }
    }
    
    /**
     * Routes paragraph styles to DocumentWriter.writeParagraphStyle and asks the context which
     * named paragraph styles are written in full.
     */
    public static class ParagraphStyleWriter extends
            StyleWriter<ParagraphStyle, ParagraphStyleData, ParagraphStyle.Property, ParagraphStyleRun> {
        public ParagraphStyleWriter(DocumentWriter documentWriter) {
            super(documentWriter);
        }

        @Override
        protected boolean shallWriteStyle(ParagraphStyle style) {
            return fDocumentWriter.getContext().shallWriteParagraphStyle(style);
        }
        
        @Override
        protected void writeStyle(ParagraphStyle style, int id, boolean isReferenced,
                ParagraphStyle parentStyle, int parentId) throws XMLStreamException {
            // The element is empty unless a bullet property or the tab stops must be saved, since
            // those are the only children a paragraph style element can have.
            boolean styleAvailable = true;
            EnumSet<ParagraphStyle.Property> saveProperties = null;
            
            if (!isReferenced) {
                saveProperties = propertiesToSave(style, parentStyle);
                styleAvailable = !(ParagraphStyle.intersect(saveProperties,
                        ParagraphStyle.bulletProperties())
                        || saveProperties.contains(ParagraphStyle.Property.TAB_STOPS));
            }

            fDocumentWriter.pushElement("ParagraphStyle", styleAvailable)
                    .writeParagraphStyle(style, id, isReferenced, parentStyle,
                            parentId, saveProperties);
        }

        /**
         * Same difference rule as for character styles, compared against the parent's data or the
         * default paragraph style.
         */
        private static EnumSet<ParagraphStyle.Property> propertiesToSave(
                ParagraphStyle style, ParagraphStyle parentStyle) {
            ParagraphStyleData referenceStyleData;

            if (parentStyle != null) {
                referenceStyleData = parentStyle.getStyleData();
            } else {
                referenceStyleData = Defaults.getInstance().getParagraphStyle().getStyleData();
            }

            return ParagraphStyle.computeDifferences(style.getStyleData(), referenceStyleData);
        }
    }
}
