/*
 * Reads styled-text documents and standalone style sets from a StAX stream, following an
 * element-per-reader pattern. A DocumentReader handles one element; for each child element it
 * creates a child DocumentReader with pushElement, and nextChildElement later skips whatever that
 * child left unread. Style definitions are stored in maps keyed by their numeric XML IDs, so runs
 * and child styles can refer to them. Malformed input is mostly logged through error() and reading
 * continues with defaults. Only stream failures, unsupported or unreadable images and bad image
 * URLs throw XMLStreamException.
 */
package com.obrivik.text.document.xml;

import com.obrivik.text.changes.MutableTextChangeList;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.MutableTextObjectList;
import com.obrivik.text.document.TextField;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.impl.DefaultRemovedText;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.document.impl.MutableParagraphStyleRunList;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ErrorUnderlineSuppression;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.TabStop;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.ScriptLevel;
import com.obrivik.textengine.StrikeThroughStyle;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.util.Length;
import com.obrivik.xml.XmlObjectManager;
import com.obrivik.xml.XmlObjectReaderContext;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Holds only static entry points. All parsing state lives in the nested DocumentReader, so each
 * call starts from fresh flags and empty style maps.
 */
public abstract class StyledTextXmlReader {
  /**
   * The reader must sit on the document's start tag, or on whitespace just before it. On return
   * the document's end tag has been consumed.
   */
  public static void readDocument(Document document,
      XMLStreamReader xmlReader,
      StyledTextXmlReaderContext context) throws XMLStreamException {
    new DocumentReader(xmlReader, context).readDocument(document);
  }

  /**
   * Unlike readDocument, this entry point does not skip leading whitespace, so the reader must
   * already be on the start tag. Results are added in HashMap value order, which follows no
   * document order.
   */
  public static void readStyles(Collection<CharacterStyle> outCharacterStyles,
      Collection<ParagraphStyle> outParagraphStyles, XMLStreamReader xmlReader,
      StyledTextXmlReaderContext context) throws XMLStreamException {
    new DocumentReader(xmlReader, context).readStyles(
        outCharacterStyles, outParagraphStyles);
  }

  private static class DocumentReader {
    /*
     * Each DocumentReader pushes its own child DocumentReader to read nested
     * elements. These flags keep track of where the reader is between
     * child/parent calls.
     */
    private boolean fAtChildStartTag = false;
    /**
     * Becomes true once the stream is on this reader's own end tag. skipToOurEndTag uses it so
     * that it does not consume past that tag a second time.
     */
    private boolean fAtOurEndTag = false;
    private XMLStreamReader fXmlReader;
    private StyledTextXmlReaderContext fContext;

    /*
     * These maps associate the style IDs from the XML document with actual
     * style objects.
     */
    private Map<Integer, CharacterStyle>
        fCharacterStyles; // May be null
    private Map<Integer, ParagraphStyle>
        fParagraphStyles; // May be null

    /**
     * The most recently pushed child reader. It is cleared after the rest of the child element has
     * been skipped.
     */
    private DocumentReader fChild = null;

    /**
     * A new reader has both flags false. It assumes the stream is on its element's start tag,
     * which is where pushElement leaves it.
     */
    private DocumentReader(XMLStreamReader xmlReader,
        StyledTextXmlReaderContext context) {
      fXmlReader = xmlReader;
      fContext = context;
    }

    /**
     * The maps are shared by reference, not copied here. Only readDocument takes a private copy,
     * so a nested document sees the styles defined before it without adding to them.
     */
    protected void setInheritedStyles(
        Map<Integer, CharacterStyle> characterStyles,
        Map<Integer, ParagraphStyle> paragraphStyles) {
      fCharacterStyles = characterStyles;
      fParagraphStyles = paragraphStyles;
    }

    public void readDocument(Document document) throws XMLStreamException {
      // Lets a caller hand over a stream positioned on whitespace before the root element; nextTag
      // moves to the first start tag.
      if (fXmlReader.isWhiteSpace()) fXmlReader.nextTag();
      if (!fXmlReader.isStartElement()) {
        throw new XMLStreamException("Expected start tag for styled text document");
      }

      /*
       * Copy the inherited styles so that this document can use them while
       * its own style definitions don't leak back into the parent.
       */
      Map<Integer, CharacterStyle> characterStyles = new HashMap<Integer, CharacterStyle>();
      if (fCharacterStyles != null) {
        for (Map.Entry<Integer, CharacterStyle> entry : fCharacterStyles.entrySet())
          characterStyles.put(entry.getKey(), entry.getValue());
      }
      fCharacterStyles = characterStyles;
      Map<Integer, ParagraphStyle> paragraphStyles = new HashMap<Integer, ParagraphStyle>();
      if (fParagraphStyles != null) {
        for (Map.Entry<Integer, ParagraphStyle> entry : fParagraphStyles.entrySet())
          paragraphStyles.put(entry.getKey(), entry.getValue());
      }
      fParagraphStyles = paragraphStyles;

      String text = null;
      DocumentFactory factory = fContext.getDocumentFactory();
      MutableCharacterStyleRunList characterStyleRuns = new MutableCharacterStyleRunList();
      MutableParagraphStyleRunList paragraphStyleRuns = new MutableParagraphStyleRunList();
      MutableTextObjectList textObjects = factory.createMutableTextObjectList();
      MutableTextChangeList textChanges = new MutableTextChangeList();

      while (nextChildElement()) {
        String name = fXmlReader.getName().getLocalPart();
        if (name.equals("CharacterStyle")) {
          pushElement().readCharacterStyle(characterStyles);
        } else if (name.equals("ParagraphStyle")) {
          pushElement().readParagraphStyle(paragraphStyles);
        } else if (name.equals("Text")) {
          // getElementText leaves the stream on the Text end tag. Clearing the flag stops
          // nextChildElement from treating the element as unconsumed and skipping past it.
          text = fXmlReader.getElementText();
          fAtChildStartTag = false;
        } else if (name.equals("CharacterStyleRun")) {
          pushElement().readCharacterStyleRun(characterStyles, characterStyleRuns);
        } else if (name.equals("ParagraphStyleRun")) {
          pushElement().readParagraphStyleRun(paragraphStyles, paragraphStyleRuns);
        } else if (name.equals("Object")) {
          pushElement().readTextObject(textObjects);
        } else if (name.equals("TextChange")) {
          pushElement().readTextChange(textChanges);
        } else {
          // An unknown element is only logged. Its flag stays set, so the next nextChildElement
          // call skips its whole subtree.
          error("Unknown document element \"" + name + "\"");
        }
      }

      if (text == null) {
        error("No document text");
        text = "";
      }

      // Run lengths are summed in characters. For example, text "Hello" (length 5) with runs of 2
      // and 1 gives 3, which is logged and then resized to 5. With no runs at all, a single
      // default-style run of 5 is appended instead.
      if (characterStyleRuns.getLength() != text.length()) {
        if (characterStyleRuns.getLength() == 0) {
          // Default character style for all text
          error("No character styles");
          characterStyleRuns.append(Defaults.getInstance().getCharacterStyle(), text.length());
        } else {
          // Length mismatch
          error("Character styles length (" + characterStyleRuns.getLength() +
              ") doesn't match text length (" + text.length() + ")");
          characterStyleRuns.resize(text.length());
        }
      }
      // The text must be set first, because countParagraphs below depends on the text just stored.
      document.setText(text, characterStyleRuns, textObjects);

      // Paragraph runs count paragraphs, not characters. Their total is checked against the
      // paragraph count that the document derives from the text.
      if (document.countParagraphs() != paragraphStyleRuns.getLength()) {
        if (paragraphStyleRuns.getLength() == 0) {
          // Default paragraph style for whole document
          error("No paragraph styles");
          paragraphStyleRuns.append(Defaults.getInstance().getParagraphStyle(), document.countParagraphs());
        } else {
          // Length mismatch
          error("Paragraph styles length (" + paragraphStyleRuns.getLength() +
              ") doesn't match paragraph count (" + document.countParagraphs() + ")");
          paragraphStyleRuns.resize(document.countParagraphs());
        }
      }
      document.setParagraphStyles(0, paragraphStyleRuns);

      // Changes are applied over the full text length, from 0 to getTextLength.
      document.setTextChanges(0, document.getTextLength(), textChanges);

      // Consumes the rest of the document element, including any child still pushed, so the
      // caller's stream ends just after our end tag.
      skipToOurEndTag();
    }

    public void readStyles(Collection<CharacterStyle> outCharacterStyles,
        Collection<ParagraphStyle> outParagraphStyles) throws XMLStreamException {
      if (!fXmlReader.isStartElement()) {
        throw new XMLStreamException("Expected start tag for styles");
      }

      // These maps are local and never put in fCharacterStyles. Style parents can only refer to
      // styles defined earlier in this same element.
      Map<Integer, CharacterStyle> characterStyles = new HashMap<Integer, CharacterStyle>();
      Map<Integer, ParagraphStyle> paragraphStyles = new HashMap<Integer, ParagraphStyle>();
      while (nextChildElement()) {
        String name = fXmlReader.getName().getLocalPart();
        if (name.equals("CharacterStyle")) {
          pushElement().readCharacterStyle(characterStyles);
        } else if (name.equals("ParagraphStyle")) {
          pushElement().readParagraphStyle(paragraphStyles);
        } else {
          error("Unknown styles element \"" + name + "\"");
        }
      }
      outCharacterStyles.addAll(characterStyles.values());
      outParagraphStyles.addAll(paragraphStyles.values());
    }

    private void readCharacterStyle(
        Map<Integer, CharacterStyle> characterStyles)
    throws XMLStreamException {
      // The styleId must be unique within the map in use. A second definition with the same ID is
      // dropped entirely, attributes and children included.
      Integer styleId = readIntAttribute("styleId");
      if (styleId == null) {
        error("Missing \"styleId\" attribute for character style");
        return;
      } else if (characterStyles.containsKey(styleId)) {
        error("Duplicate character style ID");
        return;
      }

      // See if this is an external style first
      String name = fXmlReader.getAttributeValue(null, "name");
      // readFlagAttribute treats a missing attribute as false. An external style not supplied by
      // the context falls through and is built locally from the attributes below, after the error
      // is logged.
      if (readFlagAttribute("external")) {
        if (name == null) {
          error("Character style marked external, but has no name");
          return;
        }
        CharacterStyle characterStyle = fContext.getCharacterStyle(name);
        if (characterStyle != null) {
          characterStyles.put(styleId, characterStyle);
          return;
        }
        error("External character style \"" + name + "\" not available");
      }

      Integer parentId = readIntAttribute("parent");
      CharacterStyle parentStyle = null;
      // A parent must have been defined earlier, since the map is filled in document order. An
      // unknown parent ID is logged and the style starts from the defaults instead.
      if (parentId != null) {
        parentStyle = characterStyles.get(parentId);
        if (parentStyle == null) {
          error("Parent character style with ID " + parentId + " not found");
        }
      }

      CharacterStyle characterStyle = null;
      if (parentStyle != null) {
        // Copying the parent first means only the attributes present in the XML override inherited
        // values. Absent attributes keep the parent's settings.
        characterStyle = new CharacterStyle(parentStyle);
      } else {
        characterStyle =
          new CharacterStyle(Defaults.getInstance().getCharacterStyle().getStyleData());
      }

      Color color = readColorAttribute("foreground");
      if (color != null) characterStyle.setForegroundColor(color);
      color = readColorAttribute("background");
      if (color != null) characterStyle.setBackgroundColor(color);
      String language = fXmlReader.getAttributeValue(null, "language");
      if (language != null) characterStyle.setLanguage(language);

      CapsStyle capsStyle = readCapsStyleAttribute("caps-style");
      if (capsStyle != null) characterStyle.setCapsStyle(capsStyle);

      ErrorUnderlineSuppression errUnderlineSuppr = readErrorUnderlineSuppressionAttribute("error-underline-suppression");
      if (errUnderlineSuppr != null) characterStyle.setErrorUnderlineSuppression(errUnderlineSuppr);

      while (nextChildElement()) {
        String elementName = fXmlReader.getName().getLocalPart();
        if (elementName.equals("Font")) {
          FontAndProperties fp = pushElement().readFont(characterStyle.getFont());
          // The overridden-property set tells the style which font fields were set explicitly, as
          // opposed to inherited with the parent's font.
          characterStyle.setFont(fp.font, fp.overriddenProperties);
        } else if (elementName.equals("Underline")) {
          UnderlineStyle underlineStyle = pushElement().readUnderlineStyle(characterStyle.getUnderlined());
          characterStyle.setUnderlined(underlineStyle);
        } else if (elementName.equals("StrikeThrough")) {
          StrikeThroughStyle strikeThroughStyle = pushElement().readStrikeThroughStyle(characterStyle.getStrikeThrough());
          characterStyle.setStrikeThrough(strikeThroughStyle);
        } else {
          error("Unknown character style element \"" + elementName + "\"");
        }
      }

      // The name is set after all children, and on the external-fallback path it keeps the
      // external name.
      characterStyle.setName(name);

      characterStyles.put(styleId, characterStyle);
    }

    private void readParagraphStyle(
        Map<Integer, ParagraphStyle> paragraphStyles)
    throws XMLStreamException {
      Integer styleId = readIntAttribute("styleId");
      if (styleId == null) {
        error("Missing \"styleId\" attribute for paragraph style");
        return;
      } else if (paragraphStyles.containsKey(styleId)) {
        error("Duplicate paragraph style ID");
        return;
      }

      // See if this is an external style first
      String name = fXmlReader.getAttributeValue(null, "name");
      if (readFlagAttribute("external")) {
        if (name == null) {
          error("Paragraph style marked external, but has no name");
          return;
        }
        ParagraphStyle paragraphStyle = fContext.getParagraphStyle(name);
        if (paragraphStyle != null) {
          paragraphStyles.put(styleId, paragraphStyle);
          return;
        }
        error("External paragraph style \"" + name + "\" not available");
      }

      Integer parentId = readIntAttribute("parent");
      ParagraphStyle parentStyle = null;
      if (parentId != null) {
        parentStyle = paragraphStyles.get(parentId);
        if (parentStyle == null) {
          error("Parent paragraph style with ID " + parentId + " not found");
        }
      }

      ParagraphStyle paragraphStyle = null;
      if (parentStyle != null) {
        paragraphStyle = new ParagraphStyle(parentStyle);
      } else {
        paragraphStyle = new ParagraphStyle(Defaults.getInstance().getParagraphStyle().getStyleData());
      }

      String alignment = fXmlReader.getAttributeValue(null, "alignment");
      if (alignment != null) {
        try {
          paragraphStyle.setAlignment(TextAlignment.valueOf(alignment));
        } catch (IllegalArgumentException e) {
          error("Invalid paragraph style alignment attribute");
        }
      }

      Length length = readLengthAttribute("leftIndent");
      // leftIndent takes precedence. lineIndent is read only when leftIndent is absent or fails to
      // parse.
      if (length == null) length = readLengthAttribute("lineIndent"); // Fallback attribute name
      if (length != null) paragraphStyle.setLeftIndent(length);
      length = readLengthAttribute("firstLineIndent");
      if (length != null) paragraphStyle.setFirstLineIndent(length);
      length = readLengthAttribute("rightIndent");
      if (length != null) paragraphStyle.setRightIndent(length);

      length = readLengthAttribute("lineSpacing");
      if (length != null) paragraphStyle.setLineSpacing(length);
      length = readLengthAttribute("paragraphSpacing");
      // The plain paragraphSpacing attribute maps to the bottom spacing; the top spacing has its
      // own attribute.
      if (length != null) paragraphStyle.setParagraphSpacingBottom(length);
      length = readLengthAttribute("paragraphSpacingTop");
      if (length != null) paragraphStyle.setParagraphSpacingTop(length);

      PageType pageType = readPageTypeAttribute("forcePageBreakBefore");
      if (pageType != null) paragraphStyle.setForcePageBreakBefore(pageType);
      pageType = readPageTypeAttribute("forcePageBreakAfter");
      if (pageType != null) paragraphStyle.setForcePageBreakAfter(pageType);

      Integer intAttr = readIntAttribute("minLinesBeforePageBreak");
      if (intAttr != null) paragraphStyle.setMinLinesBeforePageBreak(intAttr);
      intAttr = readIntAttribute("minLinesAfterPageBreak");
      if (intAttr != null) paragraphStyle.setMinLinesAfterPageBreak(intAttr);

      Boolean boolAttr = readBoolAttribute("noPageBreakBeforeParagraph");
      if (boolAttr != null) paragraphStyle.setNoPageBreakBeforeParagraph(boolAttr);
      boolAttr = readBoolAttribute("noPageBreakBeforeNextParagraph");
      if (boolAttr != null) paragraphStyle.setNoPageBreakBeforeNextParagraph(boolAttr);

      intAttr = readIntAttribute("flags");
      if (intAttr != null) paragraphStyle.setFlags(intAttr);

      while (nextChildElement()) {
        String elementName = fXmlReader.getName().getLocalPart();
        if (elementName.equals("Bullet")) {
          paragraphStyle.setBullet(pushElement().readBullet(paragraphStyle.getBullet()));
        } else if (elementName.equals("TabStops")) {
          // The element always replaces the inherited tab stops. An empty TabStops element
          // therefore yields an empty list rather than keeping the parent's stops.
          paragraphStyle.setTabStops(pushElement().readTabStops());
        } else {
          error("Unknown paragraph style element \"" + elementName + "\"");
        }
      }

      paragraphStyle.setName(name);

      paragraphStyles.put(styleId, paragraphStyle);
    }

    private void readCharacterStyleRun(
        Map<Integer, CharacterStyle> characterStyles,
        MutableCharacterStyleRunList characterStyleRuns)
    throws XMLStreamException {
      Integer runLength = readIntAttribute("runLength");
      // Zero and negative lengths are rejected, so every appended run covers at least one
      // character. A rejected run shortens the total, and readDocument then logs a mismatch and
      // resizes.
      if (runLength == null || runLength < 1) {
        error("Missing/invalid character style run length attribute");
        return;
      }
      // The style ID is resolved against the map of styles defined or inherited so far. A run that
      // refers to a style defined later in the XML is therefore rejected.
      Integer styleId = readIntAttribute("style");
      if (styleId == null) {
        error("Missing character style run style id attribute");
        return;
      }
      CharacterStyle characterStyle = characterStyles.get(styleId);
      if (characterStyle == null) {
        error("Invalid character style run style id attribute");
        return;
      }
      characterStyleRuns.append(characterStyle, runLength);
    }

    private void readParagraphStyleRun(
        Map<Integer, ParagraphStyle> paragraphStyles,
        MutableParagraphStyleRunList paragraphStyleRuns)
    throws XMLStreamException {
      Integer runLength = readIntAttribute("runLength");
      if (runLength == null || runLength < 1) {
        error("Missing/invalid paragraph style run length attribute");
        return;
      }
      Integer styleId = readIntAttribute("style");
      if (styleId == null) {
        error("Missing paragraph style run style id attribute");
        return;
      }
      ParagraphStyle paragraphStyle = paragraphStyles.get(styleId);
      if (paragraphStyle == null) {
        error("Invalid paragraph style run style id attribute");
        return;
      }
      paragraphStyleRuns.append(paragraphStyle, runLength);
    }

    private void readTextObject(MutableTextObjectList textObjects)
    throws XMLStreamException {
      Integer offset = readIntAttribute("offset");
      if (offset == null || offset < 0) {
        error("Missing/invalid text object offset attribute");
        return;
      }
      // indexForOffset returning a non-negative index means an object already occupies this
      // offset. The first object at an offset wins and later ones are dropped.
      if (textObjects.indexForOffset(offset) >= 0) {
        error("Two text objects at the same offset " + offset);
        return;
      }
      TextObjectResult textObjectResult = readTextObject();
      if (textObjectResult == null || textObjectResult.object == null) {
        error("Missing text object at offset " + offset);
        return;
      }
      textObjects.insert(offset, textObjectResult.object);
    }

    /**
     * Wraps the result so callers can tell "no object" (a null wrapper) apart from a wrapper.
     * readTextObject only ever builds a wrapper around a non-null object.
     */
    private static class TextObjectResult {
      public TextObject object;

      TextObjectResult(TextObject object) {
        this.object = object;
      }
    };

    /**
     * Dispatches on the objectType attribute of the current element. A missing type becomes the
     * empty string, which falls to the last branch and looks for a nested Object child. readBullet
     * relies on this: a Bullet element with no Object child returns null and keeps its existing
     * custom object.
     */
    private TextObjectResult readTextObject() throws XMLStreamException {
      String objectType = fXmlReader.getAttributeValue(null, "objectType");
      TextObject object = null;
      if (objectType == null) objectType = "";

      if (objectType.equals("TextField")) {
        String textFieldTypeString = fXmlReader.getAttributeValue(null, "fieldType");
        if (textFieldTypeString != null) {
          try {
            TextField.Type textFieldType = TextField.Type.valueOf(textFieldTypeString);
            object = new TextField(textFieldType);
          } catch (IllegalArgumentException e) {
            error("Invalid script level attribute");
          }
        }
      } else if (objectType.equals("Footnote")) {
        // If several Text children appear, each is read as a separate nested document and the last
        // one becomes the footnote.
        while (nextChildElement()) {
          String name = fXmlReader.getName().getLocalPart();
          if (name.equals("Text")) {
            Document doc = fContext.getDocumentFactory().createDocument(Defaults.getInstance().getParagraphStyle(), Defaults.getInstance().getCharacterStyle());
            pushElement().readDocument(doc);
            object = new Footnote(doc);
          } else {
            error("Unknown footnote child element \"" + name + "\"");
          }
        }
      } else if (objectType.equals("RemovedText")) {
        Document doc = null;
        while (nextChildElement()) {
          String name = fXmlReader.getName().getLocalPart();
          if (name.equals("StyledText")) {
            doc = fContext.getDocumentFactory().createDocument(Defaults.getInstance().getParagraphStyle(), Defaults.getInstance().getCharacterStyle());
            pushElement().readDocument(doc);
          } else {
            error("Unknown removed-text child element \"" + name + "\"");
          }
        }
        if (doc != null) {
          object = new DefaultRemovedText(doc);
        } else {
          error("Incomplete RemovedText tag - missing:" +
              (doc == null ? " Text" : ""));
        }
      } else if (objectType.equals("EmbeddedImageObject")) {
        Length w = readLengthAttribute("width");
        Length h = readLengthAttribute("height");
        Length l = readLengthAttribute("left");
        Length r = readLengthAttribute("right");
        Length t = readLengthAttribute("top");
        Length b = readLengthAttribute("bottom");
        String encImage = fXmlReader.getAttributeValue(null, "imageData");
        if (encImage != null) {
          object = fContext.getDocumentFactory().createEmbeddedImage(encImage, w, h, new Margins(l, r, t, b));
        } else { // image given as Base64 element text
          String imgType = fXmlReader.getAttributeValue(null, "type");
          if (imgType != null && !imgType.equalsIgnoreCase("image/png"))
            throw new XMLStreamException("Unsupported image format \"" + imgType + "\"");
          byte[] data = Base64.decodeBase64(fXmlReader.getElementText());
          ImageLoader imageLoader = new ImageLoader();
          ImageData[] imageData = null;
          try {
            imageData = imageLoader.load(new ByteArrayInputStream(data));
          } catch (SWTException e) {
            throw new XMLStreamException("Failed to read image", e);
          }
          // Both the decoded ImageData and the raw bytes are passed on. Only the first frame
          // returned by the loader is used.
          object = fContext.getDocumentFactory().createEmbeddedImage(imageData[0], data, w, h, new Margins(l, r, t, b));

          // getElementText has already consumed through this element's end tag. Setting the flags
          // here stops skipToOurEndTag from skipping again and reading into the parent's content.
          fAtChildStartTag = fXmlReader.isStartElement();
          fAtOurEndTag = !fAtChildStartTag;
        }
      } else if (objectType.equals("ReferencedImageObject")) {
        Length w = readLengthAttribute("width");
        Length h = readLengthAttribute("height");
        Length l = readLengthAttribute("left");
        Length r = readLengthAttribute("right");
        Length t = readLengthAttribute("top");
        Length b = readLengthAttribute("bottom");
        URL url = null;
        try {
          url = new URL(fXmlReader.getAttributeValue(null, "url"));
        } catch (MalformedURLException e) {
          throw new XMLStreamException("Failed to read image url", e);
        }

        object = fContext.getDocumentFactory().createReferencedImage(url, w, h, new Margins(l, r, t, b));
      } else {
        // Assume this is a foreign style XML object
        while (nextChildElement()) {
          String name = fXmlReader.getName().getLocalPart();
          if (name.equals("Object")) {
            Object xmlObject = XmlObjectManager.getInstance().readObject(
                new XmlObjectReaderContext(fXmlReader, fContext));
            // The flag is taken from wherever the object manager left the stream. The rest of the
            // Object element is skipped only if the stream still sits on its start tag.
            fAtChildStartTag = fXmlReader.isStartElement();
            // Add it if it's a supported type
            if (xmlObject == null || xmlObject instanceof TextObject) {
              object = (TextObject) xmlObject;
            } else {
              error("Expected text object");
            }
          } else {
            error("Unknown text object child element \"" + name + "\"");
          }
        }
      }
      return object != null ? new TextObjectResult(object) : null;
    }


    private void readTextChange(MutableTextChangeList textChanges)
    throws XMLStreamException {
      Integer start = readIntAttribute("start");
      if (start == null || start < 0) {
        error("Missing/invalid text change start attribute");
        return;
      }
      Integer end = readIntAttribute("end");
      if (end == null || end < 0) {
        error("Missing/invalid text change end attribute");
        return;
      }
      // The overlap test counts existing changes in the span from start with length end minus
      // start. For example, start 10 and end 15 check five characters; any change already recorded
      // there drops the new one.
      if (textChanges.subList(start, end - start, false).countChanges() > 0) {
        error("Two text changes with overlapping ranges " + start + " - " + end);
        return;
      }

      TextChangeInfo textChange = readTextChangeInfo();
      if (textChange == null) {
        error("Missing text change at offset " + start);
        return;
      }
      textChanges.setChange(start, end, textChange);
    }

    private static class FontAndProperties {
      public FontAndProperties(Font font,
        EnumSet<CharacterStyle.Property> overriddenProperties) {
        this.font = font;
        this.overriddenProperties = overriddenProperties;
      }
      public final Font font;
      public final EnumSet<CharacterStyle.Property> overriddenProperties;
    }
    /**
     * Each Font attribute is applied onto the inherited font and recorded in the override set.
     * Absent attributes leave the inherited value and mark nothing.
     */
    private FontAndProperties readFont(Font font) throws XMLStreamException {
      EnumSet<CharacterStyle.Property> overriddenProperties = EnumSet.noneOf(CharacterStyle.Property.class);
      String name = fXmlReader.getAttributeValue(null, "name");
      if (name != null) {
        font = font.setName(name);
        overriddenProperties.add(CharacterStyle.Property.FONT_NAME);
      }

      Float size = readFloatAttribute("size");
      if (size != null) {
        // Only accept font sizes within the sane range
        if (size >= MIN_SANE_FONT_SIZE && size <= MAX_SANE_FONT_SIZE) {
          font = font.setSize(size);
          overriddenProperties.add(CharacterStyle.Property.FONT_SIZE);
        } else {
          error("Invalid font size");
        }
      }

      String boldString = fXmlReader.getAttributeValue(null, "bold");
      if (boldString != null) {
        // parseBoolean treats any value other than "true" (ignoring case) as false, so a malformed
        // value turns bold off rather than being reported.
        boolean bold = Boolean.parseBoolean(boldString);
        font = font.setBold(bold);
        overriddenProperties.add(CharacterStyle.Property.BOLD);
      }
      String italicString = fXmlReader.getAttributeValue(null, "italic");
      if (italicString != null) {
        boolean italic = Boolean.parseBoolean(italicString);
        font = font.setItalic(italic);
        overriddenProperties.add(CharacterStyle.Property.ITALIC);
      }
      String scriptLevelString = fXmlReader.getAttributeValue(null, "scriptLevel");
      if (scriptLevelString != null) {
        try {
          ScriptLevel scriptLevel = ScriptLevel.valueOf(scriptLevelString);
          font = font.setScriptLevel(scriptLevel);
          overriddenProperties.add(CharacterStyle.Property.FONT_SCRIPT_LEVEL);
        } catch (IllegalArgumentException e) {
          error("Invalid script level attribute");
        }
      }
      return new FontAndProperties(font, overriddenProperties);
    }

    private UnderlineStyle readUnderlineStyle(
        UnderlineStyle underlineStyle) throws XMLStreamException {
      // isNull="true" returns null, which clears the underline in readCharacterStyle. Otherwise
      // the result is built onto the inherited underline, or onto the default one when none is
      // inherited.
      if (readFlagAttribute("isNull")) return null;
      if (underlineStyle == null)
        underlineStyle = Defaults.getInstance().getUnderlineStyle();

      String style = fXmlReader.getAttributeValue(null, "style");
      if (style != null) {
        try {
          underlineStyle = underlineStyle.setStyle(LineStyle.valueOf(style));
        } catch (IllegalArgumentException e) {
          error("Invalid underline line style attribute");
        }
      }
      Color color = readColorAttribute("color");
      if (color != null) underlineStyle = underlineStyle.setColor(color);
      return underlineStyle;
    }

    private StrikeThroughStyle readStrikeThroughStyle(
        StrikeThroughStyle strikeThroughStyle) {
      if (readFlagAttribute("isNull")) return null;
      if (strikeThroughStyle == null)
        strikeThroughStyle = Defaults.getInstance().getStrikeThroughStyle();

      // The overload used here logs an error when color is missing. Because the default passed is
      // null, a strike-through without a color keeps the inherited color.
      Color color = readColorAttribute("color", null, "underline");
      if (color != null) strikeThroughStyle = strikeThroughStyle.setColor(color);
      return strikeThroughStyle;
    }

    private Bullet readBullet(Bullet bullet) throws XMLStreamException {
      if (readFlagAttribute("isNull")) return null;
      if (bullet == null) bullet = Defaults.getInstance().getBullet();

      String style = fXmlReader.getAttributeValue(null, "style");
      if (style != null) {
        try {
          bullet = bullet.setStyle(Bullet.Style.valueOf(style));
        } catch (IllegalArgumentException e) {
          error("Invalid bullet style attribute");
        }
      }
      String textBefore = fXmlReader.getAttributeValue(null, "textBefore");
      if (textBefore != null) bullet = bullet.setTextBefore(textBefore);
      String textAfter = fXmlReader.getAttributeValue(null, "textAfter");
      if (textAfter != null) bullet = bullet.setTextAfter(textAfter);

      String resetNumberingString = fXmlReader.getAttributeValue(null, "resetNumbering");
      if (resetNumberingString != null) {
        bullet = bullet.setResetNumbering(Boolean.parseBoolean(resetNumberingString));
      }

      String globalKey = fXmlReader.getAttributeValue(null, "globalKey");
      if (globalKey != null) {
        bullet = bullet.setGlobalKey(globalKey);
      }

      // The custom bullet object comes from a nested Object child, since a Bullet element normally
      // has no objectType. The same stream position is shared, so this loop consumes the Bullet's
      // children.
      TextObjectResult textObjectResult = readTextObject();
      if (textObjectResult != null) {
        bullet = bullet.setCustomObject(textObjectResult.object);
      }

      return bullet;
    }

    private List<TabStop> readTabStops() throws XMLStreamException {
      List<TabStop> result = new ArrayList<TabStop>();
      while (nextChildElement()) {
        String name = fXmlReader.getName().getLocalPart();
        if (name.equals("TabStop")) {
          pushElement().readTabStop(result);
        } else {
          error("Unknown tab stops element \"" + name + "\"");
        }
      }
      return result;
    }

    private void readTabStop(Collection<TabStop> tabStops) {
      // A missing or unparsable position is logged and replaced by Length.ZERO, so every TabStop
      // element adds exactly one stop.
      Length position = readLengthAttribute("position", Length.ZERO, null);
      TextAlignment alignment = Defaults.getInstance().getTabAlignment();
      String alignmentString = fXmlReader.getAttributeValue(null, "alignment");
      if (alignmentString != null) {
        try {
          alignment = TextAlignment.valueOf(alignmentString);
        } catch (IllegalArgumentException e) {
          error("Invalid tab alignment attribute");
        }
      }
      tabStops.add(new TabStop(position, alignment));
    }

    /**
     * Treats a missing attribute as false, unlike readBoolAttribute, which returns null so callers
     * can keep an inherited value.
     */
    private boolean readFlagAttribute(String name) {
      String value = fXmlReader.getAttributeValue(null, name);
      return Boolean.parseBoolean(value);
    }

    private Boolean readBoolAttribute(String name) {
      String value = fXmlReader.getAttributeValue(null, name);
      return value != null ? Boolean.parseBoolean(value) : null;
    }

    private Integer readIntAttribute(String name) {
      String value = fXmlReader.getAttributeValue(null, name);
      if (value == null) return null;

      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        error("Invalid integer attribute \"" + name + "\"");
        return null;
      }
    }

    private Float readFloatAttribute(String name) {
      String value = fXmlReader.getAttributeValue(null, name);
      if (value == null) return null;

      try {
        return Float.parseFloat(value);
      } catch (NumberFormatException e) {
        error("Invalid integer attribute \"" + name + "\"");
        return null;
      }
    }

    private Color readColorAttribute(String name) {
      String value = fXmlReader.getAttributeValue(null, name);
      if (value == null) return null;

      // Expects exactly seven characters. The first character is skipped without being checked,
      // and three hex pairs follow; for example "#FF8000" gives red 255, green 128, blue 0.
      if (value.length() != 7) {
        error("Invalid color attribute \"" + name + "\"");
        return null;
      }
      try {
        int red = Integer.parseInt(value.substring(1, 3), 16);
        int green = Integer.parseInt(value.substring(3, 5), 16);
        int blue = Integer.parseInt(value.substring(5, 7), 16);
        return new Color(red, green, blue);
      } catch (NumberFormatException e) {
        error("Invalid color attribute \"" + name + "\"");
        return null;
      }
    }

    /**
     * Unlike the single-argument form, this logs an error when the attribute is absent as well as
     * when it is invalid, then returns the given default.
     */
    private Color readColorAttribute(String name, Color defaultValue, String details) {
      Color result = readColorAttribute(name);
      if (result != null) return result;

      String suffix = details != null ? " " + details : "";
      error("Missing/invalid color attribute \"" + name + "\"" + suffix);
      return defaultValue;
    }

    private CapsStyle readCapsStyleAttribute(String name) {
      String value = fXmlReader.getAttributeValue(null, name);
      if (value == null) return null;

      // The literal "null" is treated like a missing attribute. The caller then leaves the
      // inherited caps style unchanged rather than clearing it.
      if ("null".equals(value)) return null;
      try {
        return CapsStyle.valueOf(value);
      } catch (Exception e) {
        error("Invalid caps-style attribute \"" + value + "\"");
        return null;
      }
    }

    private ErrorUnderlineSuppression readErrorUnderlineSuppressionAttribute(String name) {
      String value = fXmlReader.getAttributeValue(null, name);
      if (value == null) return null;

      if ("null".equals(value)) return null;
      try {
        return ErrorUnderlineSuppression.valueOf(value);
      } catch (Exception e) {
        error("Invalid error-underline-suppression attribute \"" + value + "\"");
        return null;
      }
    }

    private Length readLengthAttribute(String name) {
      String value = fXmlReader.getAttributeValue(null, name);
      if (value == null) return null;
      try {
        return new Length(value);
      } catch (NumberFormatException e) {
        error("Invalid color attribute \"" + name + "\"");
        return null;
      }
    }

    /**
     * Logs both absence and parse failure, then returns the caller's default. readTabStop uses
     * this to give positions a zero fallback.
     */
    private Length readLengthAttribute(String name, Length defaultValue, String details) {
      Length result = readLengthAttribute(name);
      if (result != null) return result;

      String suffix = details != null ? " " + details : "";
      error("Missing/invalid length attribute \"" + name + "\"" + suffix);
      return defaultValue;
    }

    private PageType readPageTypeAttribute(String name) {
      String value = fXmlReader.getAttributeValue(null, name);
      if (value == null) return null;

      try {
        return PageType.valueOf(value);
      } catch (IllegalArgumentException e) {
        error("Invalid paragraph style " + name + " attribute: " + value);
        return null;
      }
    }

    private TextChangeInfo readTextChangeInfo() {
      if (readFlagAttribute("isNull")) return null;

      // Starts from TextChangeInfo.NULL, and each present attribute replaces the value through its
      // setter, which returns the updated info.
      TextChangeInfo result = TextChangeInfo.NULL;
      String author = fXmlReader.getAttributeValue(null, "author");
      if (author != null) result = result.setAuthor(author);

      String revisionID = fXmlReader.getAttributeValue(null, "revision");
      if (revisionID != null) result = result.setRevisionID(revisionID);

      String timeStampString = fXmlReader.getAttributeValue(null, "time");
      if (timeStampString != null) {
        long timeStamp = 0;
        try {
          timeStamp = Long.parseLong(timeStampString);
        } catch (Exception e) {
          error("Invalid text change time '" + timeStampString + "' attribute");
        }
        // A time that fails to parse is logged, yet a timestamp of 0 is still stored.
        result = result.setTimeStamp(timeStamp);
      }

      String typeString = fXmlReader.getAttributeValue(null, "type");
      if (typeString != null) {
        try {
          TextChangeInfo.Type type = TextChangeInfo.Type.valueOf(typeString);
          result = result.setType(type);
        } catch (Exception e) {
          error("Invalid text change type '" + typeString + "' attribute");
        }
      }
      return result;
    }

    /**
     * Logs instead of throwing, so every "error" in this reader is recoverable. The position
     * reported is the stream location at the moment of logging.
     */
    private void error(String s) {
      Location location = fXmlReader.getLocation();
      Logger.getLogger(getClass()).error(s + " line: " + location.getLineNumber() +
          ", column: " + location.getColumnNumber());
    }

    private boolean nextChildElement() throws XMLStreamException {
      /* Skip past the rest of a pushed child, or past a child element whose
       * start tag hasn't been consumed, before moving to the next tag. */
      if (fChild != null) {
        fChild.skipToOurEndTag();
        fChild = null;
      } else if (fAtChildStartTag) {
        skipToCurrentEndTag();
      }
      // nextTag skips whitespace and comments. Any non-start event reached here is this element's
      // own end tag, which ends the caller's loop.
      fAtChildStartTag = fXmlReader.nextTag() == XMLStreamReader.START_ELEMENT;
      fAtOurEndTag = !fAtChildStartTag;
      return fAtChildStartTag;
    }

    private DocumentReader pushElement() throws XMLStreamException {
      // Clearing the flag hands the unread start tag to the child. nextChildElement then calls the
      // child's skipToOurEndTag instead of skipping the element itself.
      assert fAtChildStartTag;
      fAtChildStartTag = false;
      fChild = new DocumentReader(fXmlReader, fContext);
      // The child sees the styles known to this reader
      fChild.setInheritedStyles(fCharacterStyles, fParagraphStyles);
      return fChild;
    }

    /**
     * Recurses through any pushed child first. This closes the innermost open elements before this
     * one, so depth counting stays aligned.
     */
    private void skipToOurEndTag() throws XMLStreamException {
      if (fChild != null) {
        fChild.skipToOurEndTag();
        fChild = null;
      }
      if (!fAtOurEndTag) {
        skipToCurrentEndTag();
        fAtOurEndTag = true;
      }
    }

    private void skipToCurrentEndTag() throws XMLStreamException {
      // Starts at depth 1 for the element whose start tag is current. For example, on <A><B/></A>
      // the loop goes 2 at B's start, 1 at B's end and 0 at A's end, stopping on A's end tag.
      int depth = 1;
      while (depth > 0) {
        if (fXmlReader.nextTag() == XMLStreamReader.START_ELEMENT) depth++;
        else depth--;
      }
    }
  }

  // Range of font sizes accepted when reading a font from XML.
  private final static int MIN_SANE_FONT_SIZE = 3;
  /**
   * Compared as floats in readFont; both bounds are inclusive.
   */
  private final static int MAX_SANE_FONT_SIZE = 10000;
}
