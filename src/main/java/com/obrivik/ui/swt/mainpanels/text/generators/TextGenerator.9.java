package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.edit.ElementManager;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.RemovedText;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.Renderer;
import com.obrivik.textengine.TextStyleRange;
import com.obrivik.ui.swt.changes.ChangeManager;
import com.obrivik.ui.swt.mainpanels.text.FormattingActions;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.spell_check.SpellCheckTextStyleFilter;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.pagedtext.PagedTextRendererTarget;
import com.obrivik.ui.swt.pagedtext.PaintObjectEvent;
import com.obrivik.ui.swt.pagedtext.PaintObjectListener;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.util.ColorUtils;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.languagetool.rules.Rule;

public abstract class TextGenerator extends ElementTextPartList implements ElementTextPartList.PartListController {
  
  private static final Logger sLogger = Logger.getLogger(TextGenerator.class);
  
  protected final ScriptDocument fDocument;
  
  protected final TextPanel fTextPanel;
  
  protected final CompoundDocument fCompoundDocument;

  protected final TextGeneratorTextEditor fTextEditor;
  private final ChangeManager fChangeManager;
  
  protected final FormattingActions fFormattingActions;
  
  private final LanguageToolChecker fLanguageToolChecker;
  
  private String fSpellCheckLanguage;
  
  private InitialViewState fInitialViewState;
  
  /**
   * Bridges the spell-check filter to this generator: offsets refer to fCompoundDocument, and
   * settings come from the text panel and checker.
   */
  private class TextGeneratorTextStyleFilter extends SpellCheckTextStyleFilter {

    @Override
    protected boolean isValid() {
      return TextGenerator.this.isValid();
    }

    @Override
    protected Document getDocument() {
      return fCompoundDocument;
    }

    @Override
    protected Paragraph getParagraphAt(int offset) {
      return fCompoundDocument.paragraphAt(offset);
    }

    @Override
    public int getParagraphStartOffset(Paragraph paragraph) {
      final int offset = paragraph.getDocumentOffset();
      int partIndex = findPart(offset);
      if (partIndex >= 0) {
        ElementTextPart part = getPart(partIndex);
        // A paragraph ending at or before the text offset belongs wholly to the header and maps to
        // the header start. One that only starts in the header is moved forward to the text start,
        // so checking skips the header.
        if (paragraph.getDocumentEndOffset() <= part.getTextOffset()) {
          // Paragraph lies entirely inside the part's header
          return part.getHeaderOffset();
        } else if (offset < part.getTextOffset()) {
          // Paragraph starts inside of the part's header, but we only continue
          // at the text's start
          return part.getTextOffset();
        }
      }
      return offset;
    }
    
    @Override
    protected boolean acceptParagraph(int offset, String paragraphText) {
      // Offsets that fall in no part, where findPart is negative, are never spell-checked.
      int partIndex = findPart(offset);
      if (partIndex < 0)
        return false;
      ElementTextPart part = getPart(partIndex);
      if (part == null)
        return false;
      // Only paragraphs that reach past the part's text offset are checked. One ending exactly at
      // the text offset is still header-only and is rejected; one spanning header and text is
      // accepted.
      if (offset + paragraphText.length() <= part.getTextOffset())
        return false;
      return true;
    }

    @Override
    protected boolean isDialogStyle(ParagraphStyle style) {
      return fFormattingActions.isDialogStyle(style);
    }

    @Override
    protected int getCaretOffset() {
      return getControl().getCaretOffset();
    }

    @Override
    protected void redrawTextRange(int offset, int length) {
      getControl().redrawRange(offset, length, false);
    }
    
    @Override
    protected String getSpellCheckLanguage() {
      return fSpellCheckLanguage;
    }

    @Override
    protected boolean isLanguageAvailable(String languageCode) {
      return fLanguageToolChecker.isLanguageAvailable(languageCode);
    }
    
    @Override
    protected LanguageToolChecker.CheckResult checkText(String text, Paragraph paragraph,
        String languageCode, TextObjectList textObjects, LanguageToolChecker.ResultListener resultListener) {
      return fLanguageToolChecker.checkText(text, paragraph, languageCode, textObjects, resultListener);
    }
    
    @Override
    protected void scheduleDelayedSpellcheckTest(Paragraph paragraph,
        int index, int amount) {
      TextGenerator.this.scheduleDelayedSpellcheckTest(paragraph, index, amount);
    }

    @Override
    protected void disposeResults(LanguageToolChecker.ResultListener listener) {
      fLanguageToolChecker.disposeResults(listener);
    }

    @Override
    protected boolean showSpellingErrors() {
      return fTextPanel.showSpellingErrors();
    }
    
    @Override
    protected boolean showStyleErrors() {
      return fTextPanel.showStyleErrors();
    }
    
    @Override
    protected boolean showSpellingErrorsDialogs() {
      return fTextPanel.showSpellingErrorsDialogs();
    }

    @Override
    protected boolean showStyleErrorsDialogs() {
      return fTextPanel.showStyleErrorsDialogs();
    }

    @Override
    protected boolean ignoreSpellCheckRule(Rule rule, String text,
        int matchFrom, int matchTo) {
      return TextGenerator.this.ignoreSpellCheckRule(rule, text, matchFrom, matchTo);
    }
    
  }
  
  /**
   * Returns true to suppress a checker match; matchFrom and matchTo are offsets into text.
   */
  public final boolean ignoreSpellCheckRule(Rule rule, String text,
      int matchFrom, int matchTo) {
    // Whitespace matches reaching the end of the text are ignored
    if ("WHITESPACE_RULE".equals(rule.getId()) && matchTo == text.length()) {
      return true;
    }
    // Spelling matches out of range or on names known to the document are ignored
    if (rule.isDictionaryBasedSpellingRule()) {
      // Offsets beyond the text would make substring throw, so such matches are dropped rather
      // than reported.
      if (matchFrom > text.length() || matchTo > text.length()) {
        return true;
      }
      // The end index is exclusive, so errorText holds exactly the matched characters looked up as
      // a known name.
      String errorText = text.substring(matchFrom, matchTo);
      if (fDocument.isKnownName(errorText)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The state stays stored until replaced; applyInitialViewState reads it without clearing it.
   */
  public final void setInitialViewState(InitialViewState initialViewState) {
    fInitialViewState = initialViewState;
  }
  
  /**
   * Does nothing without a stored state or with a missing or disposed control. Offsets that no
   * longer fit the text are logged, not thrown. The state is kept, so a later call applies it
   * again.
   */
  public final void applyInitialViewState() {
    if (fInitialViewState == null) {
      return;
    }
    PagedText pagedText = getControl();
    if (pagedText == null || pagedText.isDisposed()) {
      return;
    }
    try {
      fTextEditor.setSelection(
          new TextSelection(
              fInitialViewState.caretAnchor, fInitialViewState.caretOffset), false);
      pagedText.setTopPixel(fInitialViewState.topPixel);
    } catch (Exception e) {
      sLogger.warn("Initial view state invalid.", e);
    }
  }
  
  protected interface ElementInserter {
    ScriptElement insertElement(ElementManager manager, ScriptElement base, boolean before, boolean beforeActionEnd);
  }
  
  private class AnnotationPainter implements PaintObjectListener {

    @Override
    public void paintObject(PaintObjectEvent event) {
      TextStyleRange style = event.style;
      if (!(style.data instanceof AnnotationTextObject)) {
        return;
      }
      // The highlight colour applies only to a COMMENT change that the change manager currently
      // shows. Any other change leaves the annotation's own colour.
      TextChangeInfo textChangeInfo = fCompoundDocument.textChangeInfoAt(style.start);
      if (textChangeInfo != null 
          && textChangeInfo.getType().equals(TextChangeInfo.Type.COMMENT)) {
        if (!fChangeManager.showTextChange(textChangeInfo)) {
          textChangeInfo = null;
        }
      }
      else {
        textChangeInfo = null;
      }
      AnnotationTextObject annotationObject = (AnnotationTextObject) style.data;
      
      // The radius is 3 scaled by oversampling and never below 2. Oversampling 2.0 gives 6, while
      // 0.4 gives round(1.2) = 1, raised to 2.
      final int xRadius = Math.max((int)Math.round(3 * event.getPagedTextRendererTarget().getImageOversamplingX()), 2);
      final int yRadius = Math.max((int)Math.round(3 * event.getPagedTextRendererTarget().getImageOversamplingY()), 2);
      // The box spans left..right inclusive, 2 * radius pixels wide. For x = 10 and radius 3, left
      // is 8 and right is 13, six pixels.
      final int left = (int)(event.x - xRadius + 1);
      final int right = (int)(event.x + xRadius);
      final int top = (int)(event.y - yRadius + 1);
      final int bottom = (int)(event.y + yRadius);
      final int xCenter = (int)event.x;
      final int textBottom = (int)(event.y + event.ascent + event.descent);
      
      Color annotationColor = fTextPanel.getAnnotationColorManager().colorForAnnotation(annotationObject);
      
      if (textChangeInfo != null) {
        annotationColor = fChangeManager.getHighlightColor(textChangeInfo, annotationColor);
      }
      
      RGB backgroundRGB = fTextPanel.getAnnotationColorManager().getFillColorFor(annotationColor);
      RGB foregroundRGB = fTextPanel.getAnnotationColorManager().getOutlineColorFor(annotationColor);
      
      Renderer renderer = event.renderer;
      renderer.setForeground(foregroundRGB.red,foregroundRGB.green,foregroundRGB.blue, 255);
      // The four outline edges are drawn as separate lines so each corner pixel is set once. The
      // last line is the stem from under the box down to the text bottom.
      renderer.drawLine(left, top, left, bottom);
      renderer.drawLine(left + 1, top, right, top);
      renderer.drawLine(right, top + 1, right, bottom);
      renderer.drawLine(left + 1, bottom, right - 1, bottom);
      renderer.drawLine(xCenter, bottom + 1, xCenter, textBottom);
      
      // Translucent shadow one pixel outside the box on the bottom, left and right, drawn before
      // the fill.
      renderer.setForeground(0, 0, 0, 40);
      renderer.drawLine(left, bottom + 1, right, bottom + 1);
      renderer.setForeground(0, 0, 0, 15);
      renderer.drawLine(left - 1, top + 1, left - 1, bottom + 1);
      renderer.drawLine(right + 1, top + 1, right + 1, bottom + 1);
      renderer.drawLine(left, bottom + 2, right, bottom + 2);
      
      renderer.setBackground(backgroundRGB.red, backgroundRGB.green, backgroundRGB.blue, 255);
      // The fill stays inside the outline. For left 8 and right 13 it starts at 9 with width 4,
      // covering 9..12.
      renderer.fillRectangle(left + 1, top + 1, right - left - 1, bottom - top - 1);
      
      // Leaves the renderer background white for whatever is painted next.
      renderer.setBackground(Color.WHITE);
    }

    @Override
    public Rectangle getObjectRenderingBounds(PaintObjectEvent event) {
      TextStyleRange style = event.style;
      if (!(style.data instanceof AnnotationTextObject)) {
        return null;
      }
      final int xRadius = Math.max((int)Math.round(3 * event.getPagedTextRendererTarget().getImageOversamplingX()), 2);
      final int yRadius = Math.max((int)Math.round(3 * event.getPagedTextRendererTarget().getImageOversamplingY()), 2);
      final int left = (int)(event.x - xRadius + 1);
      final int right = (int)(event.x + xRadius);
      final int top = (int)(event.y - yRadius + 1);
      final int bottom = (int)(event.y + yRadius);
      final int textBottom = (int)(event.y + event.ascent + event.descent);
      Rectangle result = new Rectangle(left - 1, top, 0, 0);
      result.width = right + 1 - result.x;
      result.height = Math.max(bottom + 2, textBottom) - result.y;
      return result;
    }
    
  }
  
  private class RemovedTextPainter implements PaintObjectListener {

    @Override
    public void paintObject(PaintObjectEvent event) {
      TextStyleRange style = event.style;
      if (!(style.data instanceof RemovedText)) {
        return;
      }
      TextChangeInfo textChangeInfo = null;
      // textChangeInfoAt is only queried for a start inside the document. A marker outside it has
      // no change info and is painted in plain red.
      if (style.start >= 0
          && style.start < fCompoundDocument.getTextLength()) {
        textChangeInfo = fCompoundDocument.textChangeInfoAt(style.start);
        if (textChangeInfo != null) {
          // A marker tied to a change is hidden entirely when that change is hidden or inline
          // display is off.
          if (!fChangeManager.showTextChange(textChangeInfo)
              || !fChangeManager.showTextChangesInline()) {
            return;
          }
        }
      }
      final PagedTextRendererTarget target = event.getPagedTextRendererTarget();
      final int xRadius = Math.max((int)Math.round(3 * target.getImageOversamplingX() * target.getScaleX()), 2);
      final int yRadius = Math.max((int)Math.round(4 * target.getImageOversamplingY() * target.getScaleX()), 3);
      final int left = (int)(event.x - xRadius + 1);
      // The base runs from left to right at y, and the apex is at (x, bottom), yRadius above the
      // base.
      final int right = left + 2*xRadius + 1;
      final double x = (int)event.x + 1.5;
      final double y = (int)(event.y + event.ascent + event.descent) - 1.5;
      final double bottom = y - yRadius;
      
      Color color = new Color(255, 0, 0);
      if (textChangeInfo != null) {
        color = fChangeManager.getHighlightColor(textChangeInfo, color);
      }
      // Outline and fill derive from one base colour via addLuminance with -10 and +20.
      Color outlineColor = ColorUtils.addLuminance(color, -10);
      Color fillColor =  ColorUtils.addLuminance(color, 20);
      
      Renderer renderer = event.renderer;
      double[] path = new double[] {
          left, y,
          right, y,
          x, bottom,
      };
      double[] path2 = new double[] {
          left + 1, y,
          right - 1, y,
          x, bottom - 1,
      };
      double[] pathShadow = new double[] {
          left + 1, y + 1,
          right + 1, y + 1,
      };
      // Order matters: shadow first, then the fill of the inset triangle, then the outline on top
      // so the fill does not cover it.
      renderer.setForeground(0, 0, 0, 40);
      renderer.drawPolygon(pathShadow, false);
      renderer.setForeground(outlineColor.getRed(), outlineColor.getGreen(), outlineColor.getBlue(), 180);
      renderer.setBackground(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), 130);
      renderer.fillPolygon(path2);
      renderer.drawPolygon(path, true);
      
      renderer.setBackground(Color.WHITE);
    }

    @Override
    public Rectangle getObjectRenderingBounds(PaintObjectEvent event) {
      TextStyleRange style = event.style;
      if (!(style.data instanceof AnnotationTextObject)) {
        return null;
      }
      final PagedTextRendererTarget target = event.getPagedTextRendererTarget();
      final int xRadius = Math.max((int)Math.round(3 * target.getImageOversamplingX()), 2);
      final int yRadius = Math.max((int)Math.round(4 * target.getImageOversamplingY()), 3);
      final int left = (int)(event.x - xRadius + 1);
      final int right = (int)(event.x + xRadius);
      final int top = (int)(event.y - yRadius + 1);
      final int bottom = (int)(event.y + yRadius);
      final int textBottom = (int)(event.y + event.ascent + event.descent);
      Rectangle result = new Rectangle(left - 1, top, 0, 0);
      result.width = right + 1 - result.x;
      result.height = Math.max(bottom + 2, textBottom) - result.y;
      return result;
    }
    
  }
  
  /** The values for saving/restoring the initial view state. */
  public static class InitialViewState {
    public int caretAnchor;
    public int caretOffset;
    public int topPixel;
  }
  
}
