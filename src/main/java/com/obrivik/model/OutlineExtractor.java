package com.obrivik.model;

import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.style.ParagraphStyle;

import org.apache.log4j.Logger;

/**
 * Extracts a summary of a scene element to be used in outlines. There are several modes:
 * - use only automatic outlines from text
 * - use only manual
 * - use manual if specified, otherwise automatic
 */
public class OutlineExtractor
{
  private static final Logger sLogger= Logger.getLogger(OutlineExtractor.class);

  public enum Mode
  {
    // try to get a manual outline, and if none is available, create one from the text
    MANUAL_AND_AUTOMATIC,
    
    // only used a manually set outline
    // will return an empty string if no manual outline was set
    MANUAL_ONLY,
    
    // only create an outline from the text
    AUTOMATIC_ONLY,

    // only take the text of heading paragraphs
    AUTOMATIC_ONLY_HEADINGS;
  }
  
  private final ScriptDocument fDocument;
  private Mode fMode;
  /**
   * Maximum outline length in characters; longer results are cut to this length and end with an
   * ellipsis.
   */
  private static final int sLengthLimit= 400;
  
  /**
   * if this flag is true, the outline of a frame is never taken from its parent.
   * with mode {@link Mode#AUTOMATIC_ONLY_HEADINGS} and for documents of type MOVIE, the frame's heading text is used.
   */
  private boolean fForceFrameOutlines = false;
  
  /**
   * this flag informs the extractor whether the document has scene headings or just paragraph headings.
   */
  private boolean fTreatmentHasSceneHeadings = false;

  public OutlineExtractor(ScriptDocument doc)
  {
    fDocument= doc;
    fMode = Mode.MANUAL_AND_AUTOMATIC;
  }
  
  public final void setMode(Mode mode)
  {
    if (mode == null)
      throw new IllegalArgumentException("Mode must not be null.");
    fMode= mode;
  }
  
  public final Mode getMode()
  {
    return fMode;
  }
  
  public final boolean providesAutomaticOutlines()
  {
    return fMode != Mode.MANUAL_ONLY;
  }
  
  public final void setForceFrameOutlines(boolean forceFrameContents)
  {
    this.fForceFrameOutlines = forceFrameContents;
  }
  
  public final boolean getForceFrameOutlines()
  {
    return fForceFrameOutlines;
  }
  
  public final void setTreatmentHasSceneHeadings(boolean treatmentHasSceneHeadings)
  {
    this.fTreatmentHasSceneHeadings = treatmentHasSceneHeadings;
  }
  
  public final boolean getTreatmentHasSceneHeadings()
  {
    return fTreatmentHasSceneHeadings;
  }

  /**
   * Always uses the outline property to access the manual outline.
   * @see #getOutline(ScriptElement, int)
   */
  public final String getOutline(ScriptElement element)
  {
    return getOutline(element, 9);
  }
  
  /**
   * Returns the effective outline of the element.
   * 
   * @param manualPropertyIDs the ID of a document property that overrides or amends the automatic extraction with manual input.
   */
  public final String getOutline(ScriptElement element, int manualPropertyIDs)
  {
    String outline= "";
    try
    {
      if (fMode == Mode.MANUAL_ONLY || fMode == Mode.MANUAL_AND_AUTOMATIC)
      {
        outline= element.getValue(manualPropertyIDs, "");
        // In MANUAL_AND_AUTOMATIC an empty manual value falls through to extraction; MANUAL_ONLY
        // returns it even when empty.
        if (outline.length() > 0 || fMode == Mode.MANUAL_ONLY)
          return outline;
      }
      // For levels that are not activated, the empty manual value is returned and nothing is
      // extracted.
      if (element instanceof Step && !fDocument.isLevelStepsActivated())
        return outline;
      if (element instanceof Scene && !fDocument.isLevelScenesActivated())
        return outline;
      
      // The first frame in a container takes its parent's outline unless frame outlines are forced
      // or headings mode runs with scene headings. If the parent yields nothing, the frame's own
      // text is used.
      boolean extractionFromFrame= element instanceof Frame && element.isFirstInContainer(null) && fDocument.isLevelScenesActivated();
      if (extractionFromFrame && !fForceFrameOutlines &&
          (fMode != Mode.AUTOMATIC_ONLY_HEADINGS || !fTreatmentHasSceneHeadings))
        outline= extractOutline(element.getParent());
      if (outline.length() == 0)
        outline= extractOutline(element);
      return outline;
    }
    finally
    {
      // The finally block logs the returned value on every return path.
      if (sLogger.isTraceEnabled())
        sLogger.trace("getOutline(" + element + "): '" + outline +  " with mode " + fMode + (fForceFrameOutlines ? " and forced frame-outlines" : ""));
    }
  }

  
  /**
   * Extracts the outline of an element from the first paragraph of its text whose style matches the mode.
   */
  private String extractOutline(ScriptElement elem)
  {
    if (elem == null)
      return "";

    // Frames read their heading text only in headings mode for MOVIE documents with forced frame
    // outlines or scene headings.
    boolean isFrame = elem instanceof Frame 
        && (fMode == Mode.AUTOMATIC_ONLY_HEADINGS
            && fDocument.getType() == DocumentType.MOVIE 
            && (this.fForceFrameOutlines || this.fTreatmentHasSceneHeadings));

    // frames use their heading text, other elements their main text
    int propertyTextId = isFrame ? 278 : 1;
    
    TextProperty tprop = (TextProperty)elem.findProperty(propertyTextId);
    // An element without this text property has no outline.
    if (tprop == null)
      return "";
    Document doc = tprop.getValue();
    
    int len= doc.getTextLength();
    if (len == 0)
      return "";

    int start;
    if (fMode == Mode.AUTOMATIC_ONLY_HEADINGS)
    {
      start = findParagraph(doc, new StyleInspector()
          {
            @Override
            public boolean inspectStyle(String styleName)
            {
              return styleName.startsWith("heading") || styleName.equals(ScriptTextSettings.kPrimaryHeadingSpec.name);
            }
          });
    }
    else
    {
      start = findParagraph(doc, new StyleInspector()
          {
            @Override
            public boolean inspectStyle(String styleName)
            {
              return styleName.equals("normal") || styleName.equals(ScriptTextSettings.kScriptSpec.name) || styleName.equals(ScriptTextSettings.kGeneralSpec.name);
            }
          });
      // When there is no body-text paragraph, the first heading paragraph is used instead.
      if (start < 0)
      {
        start = findParagraph(doc, new StyleInspector()
          {
            @Override
            public boolean inspectStyle(String styleName)
            {
              return styleName.startsWith("heading");
            }
          });
      }
    }
    if (start < 0)
    {
      return "";
    }
    
    // Reading five characters past the limit lets the sentence scan see a terminator just beyond
    // it. With len 1000 and start 100, 405 characters are read.
    return getOutline(doc.getText(start, Math.min(sLengthLimit+5, len-start)));
  }

  interface StyleInspector
  {
    boolean inspectStyle(String styleName);
  }
  
  /**
   * Returns the position of the first paragraph to be used to find the outline.
   * 
   * @return the start position of the paragraph, or -1 if not found. 
   */
  public static int findParagraph(Document doc, StyleInspector inspector)
  {
    final int parCount= doc.countParagraphs();
    for (int i= 0; i < parCount; ++i)
    {
      Paragraph par= doc.paragraphAt(i);
      
      // skip paragraphs without text
      if (par.getTextLength() > 1)
      {
        ParagraphStyle style= par.getParagraphStyle().getNamedAncestor();
        if (style != null)
        {
          String styleName = style.getName();
          if (styleName != null && inspector.inspectStyle(styleName))
            return par.getDocumentOffset();
        }
      }
    }
    return -1;
  }

  
  /**
   * Extracts the outline of a string of text. 
   */
  public static String getOutline(String text)
  {
    int start= 0;
    // Leading '.', '!', '?' and newlines are skipped; text made only of these yields "".
    while (start < text.length())
    {
      char ch = text.charAt(start);
      if (ch == '.' || ch == '!' || ch == '?' || ch == '\n')
        ++start;
      else
        break;
    }
    if (start == text.length())
      return "";
    
    int end;
    // Each step searches for '.' first and looks for '!' or '?' only when no '.' remains. The loop
    // stops when no terminator is left, or when the next one passes the limit after more than 300
    // characters have been collected.
    for (end= start; end - start < sLengthLimit; )
    {
      int newEnd= text.indexOf('.', end) + 1;
      if (newEnd == 0)
        newEnd= text.indexOf('!', end) + 1;
      if (newEnd == 0)
        newEnd= text.indexOf('?', end) + 1;
      if (newEnd == 0 || newEnd - start > sLengthLimit && end - start > 300)
        break;
      end= newEnd;
    }
    // When fewer than 300 characters of whole sentences were found, the whole text is taken
    // instead. For example, a single sentence ending at 120 gives end = text.length().
    if (end == start || end - start < 300)
      end= text.length();
    
    // respect paragraph boundary.
    int nl= text.indexOf('\n', start);
    // The outline never crosses the first newline after its start.
    if (nl >= 0 && end > nl)
      end= nl;
    if (end <= start)
      return "";
    
    String result;
    // Text longer than the limit is cut at exactly sLengthLimit characters and an ellipsis is
    // added.
    if (end > start + sLengthLimit)
      result= text.substring(start, start + sLengthLimit) + "\u2026";
    else
      result= text.substring(start, end);
    
    // Object replacement characters (U+FFFC) are removed after cutting, so the result can be
    // shorter than the limit.
    return result.replaceAll("\uFFFC", "");
  }
}
