/*
 * Builds a styled text Document by appending text, headings, element properties, spacing and page
 * breaks at the end of the document, one call after another. init must run first: it creates the
 * document and its DocumentAndPageModel, and every later call works on that document. An optional
 * ElementOffsetListener is told the document's text length when each element begins and finishes.
 * A paragraph style set with setNextParagraphStyle is held across appends and applied by
 * textAppended to one paragraph. The style is dropped once a later paragraph exists.
 */
package com.obrivik.model.compound_text;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.util.Length;

public class StyledTextDocumentBuilder implements DocumentBuilder {
  /**
   * Created by init and grown only at its end; every append inserts at getTextLength().
   */
  private Document fDocument;
  private DocumentAndPageModel fDocumentAndPageModel;
  /**
   * Style still to be applied to the paragraph at fNextParagraphStyleIndex; null when nothing is
   * pending.
   */
  private ParagraphStyle fNextParagraphStyle;
  /**
   * Index of the paragraph that receives fNextParagraphStyle; set by setNextParagraphStyle.
   */
  private int fNextParagraphStyleIndex = -1;
  private ElementOffsetListener fOffsetListener;

  public StyledTextDocumentBuilder() {
  }

  
  /**
   * Replaces any earlier document with a new one made by a DefaultDocumentFactory from the
   * settings' I18n, and empties the offset listener so it holds no offsets from the old document.
   */
  public void init(final PageModel page_model,
                   final ParagraphStyle paragraph_style,
                   final CharacterStyle character_style,
                   final TextSettings text_settings,
                   final boolean show_elements) {
    final I18n my_i18n = text_settings.getI18n();
    final DefaultDocumentFactory my_factory = new DefaultDocumentFactory(my_i18n);
    fDocument = my_factory.createDocument(paragraph_style, character_style);
    fDocumentAndPageModel = new DocumentAndPageModel(fDocument,
                                                      page_model,
                                                      text_settings,
                                                      show_elements);
    clearOffsetListener();
  }


  /**
   * Clears the new listener right away so its offsets refer only to text appended from now on.
   */
  public void setElementOffsetListener(final ElementOffsetListener offset_listener) {
    fOffsetListener = offset_listener;
    clearOffsetListener();
  }


  private void clearOffsetListener() {
    if (fOffsetListener != null)
      fOffsetListener.clear();
  }


  public DocumentAndPageModel getDocumentAndPageModel() {
    return fDocumentAndPageModel;
  }


  public Document getDocument() {
    return fDocument;
  }


  public void appendTitlePage(DocumentPart text) {
    appendText(text);
  }



  /**
   * Reports the current text length as the element's start offset, so begin and finish offsets
   * bound the text appended in between.
   */
  public void beginElement(ScriptElement element) {
    if (fOffsetListener != null)
      fOffsetListener.beginElement(element, fDocument.getTextLength());
  }


  public void appendElementTitle(String title,
      CharacterStyle style, 
      ParagraphStyle paragraph_style) {
    appendText(title, style, paragraph_style);
  }


  public void appendElementText(String text,
      CharacterStyle style,
      ParagraphStyle paragraph_style) {
    appendText(text, style, paragraph_style);
  }
  

  public void appendElementText(DocumentPart text) {
    appendText(text);
  }


  /**
   * buffer is scratch space that is emptied before use, so a caller can reuse one StringBuilder
   * for many properties. Only the first line break splits the value. For name "Cast" and value
   * "Ann\nBo\nCy", it appends "Cast:\t", then "Ann\n" in paragraph_style, then "Bo\nCy" in
   * continuation_paragraph_style. A value with no break, or whose only break is its last
   * character, such as "Ann\n", is appended whole in paragraph_style.
   */
  public void appendElementProperty(String name,
                                    String value,
                                    CharacterStyle style, 
                                    ParagraphStyle paragraph_style,
                                    ParagraphStyle continuation_paragraph_style,
                                    StringBuilder buffer) {
    buffer.setLength(0);
    buffer.append(name);
    buffer.append(':');
    buffer.append('\t');
    appendText(buffer.toString(), style, paragraph_style);
    
    final int line_break_index = value.indexOf('\n', 0);
    if (line_break_index >= 0 && line_break_index < value.length() - 1) {
      appendText(value.substring(0, line_break_index + 1), style, paragraph_style);
      appendText(value.substring(line_break_index + 1, value.length()),
                 style,
                 continuation_paragraph_style);
    } else {
      appendText(value, style, paragraph_style);
      }
    }


  public void finishElement(ScriptElement element) {
    if (fOffsetListener != null)
      fOffsetListener.finishElement(element, fDocument.getTextLength());
  }


  public void appendPreText(DocumentPart text) {
    appendText(text);
  }


  public void beginHeading(HeadingStyle heading_style,
      CharacterStyle style,
      ParagraphStyle paragraph_style) {
    }


  public void appendHeadingPart(String heading_part,
      CharacterStyle style,
      ParagraphStyle paragraph_style) {
    appendText(heading_part, style, paragraph_style);
  }


  public void appendHeadingPart(DocumentPart heading_part) {
    appendText(heading_part);
  }


  public void finishHeading(HeadingStyle heading_style,
      CharacterStyle style,
      ParagraphStyle paragraph_style) {
    // Only HEADING ends with its own line break; any other heading style leaves the next text in
    // the same paragraph.
    if (heading_style == HeadingStyle.HEADING)
      appendText("\n", style, paragraph_style);
  }


  public void beginOutline() {
    // Nothing to do here.
  }


  public void finishOutline() {
    // Nothing to do here.
  }


  /**
   * Adds an empty paragraph whose style starts from the last paragraph's style, with the spacer
   * adjusting its style data when one is given. Does nothing on an empty document, because there
   * is no last paragraph to copy.
   */
  public void appendSpacing(final ParagraphStyle paragraph_style,
      final CharacterStyle style,
      final ElementSpacer element_spacer) {
    final int n_paragraphs = fDocument.countParagraphs();
    if (n_paragraphs == 0)
      return;
    
    final Paragraph last_paragraph = fDocument.paragraphAt(n_paragraphs - 1);
    final ParagraphStyle last_paragraph_style = last_paragraph.getParagraphStyle();
    // A new ParagraphStyle is built from the last paragraph's style, so the setter calls below act
    // on a separate object.
    ParagraphStyle my_style = new ParagraphStyle(last_paragraph_style);
    if (element_spacer != null)
      my_style.setStyleData(element_spacer.addSpacing(my_style.getStyleData(), false));
    appendText("\n", style, my_style);
  }


  public void appendSpacing(final int page_pos,
      final ParagraphStyle paragraph_style,
      final CharacterStyle style,
      final Length extra_spacing) {
    final int n_paragraphs = fDocument.countParagraphs();
    if (n_paragraphs == 0)
      return;  // Nothing to do here.
    
    final Paragraph last_paragraph = fDocument.paragraphAt(n_paragraphs - 1);
    final ParagraphStyle last_paragraph_style = last_paragraph.getParagraphStyle();
    ParagraphStyle my_style = new ParagraphStyle(last_paragraph_style);
    // At page position 0 no paragraph is added: the last paragraph's bottom spacing is set to zero
    // instead. At any other position a line break is appended, with extra_spacing as its bottom
    // spacing when given, or the inherited spacing when null.
    if (page_pos == 0) {
      my_style.setParagraphSpacingBottom(Length.ZERO);
      fDocument.setParagraphStyle(n_paragraphs - 1, my_style);
    } else {
      if (extra_spacing != null)
        my_style.setParagraphSpacingBottom(extra_spacing);
      appendText("\n", style, my_style);
    }
  }


  public void appendPageBreak(final CharacterStyle character_style) {
    final int n_paragraphs = fDocument.countParagraphs();
    final Paragraph last_paragraph = fDocument.paragraphAt(n_paragraphs - 1);
    final ParagraphStyle paragraph_style = new ParagraphStyle(last_paragraph.getParagraphStyle());
    // The break is carried by a new paragraph whose style forces a page break after it.
    paragraph_style.setForcePageBreakAfter(PageType.ANY);
    appendText("\n", character_style, paragraph_style);
  }

  
  /**
   * When the last paragraph is still empty, the style targets that paragraph; otherwise it targets
   * the next one to be created. With 3 paragraphs and an empty last one, the index becomes 2; with
   * a non-empty last one, it becomes 3.
   */
  public void setNextParagraphStyle(final ParagraphStyle paragraph_style) {
    fNextParagraphStyle = paragraph_style;
    if (fNextParagraphStyle != null) {
      fNextParagraphStyleIndex = fDocument.countParagraphs();
      
      // Should we apply the new style to the last paragraph, the one we added last,
      // or to the next, not-yet-created paragraph?
      if (fDocument.paragraphAt(fNextParagraphStyleIndex - 1).getTextLength() == 0)
        --fNextParagraphStyleIndex;
    }
  }
  

  public void unsetNextParagraphStyle() {
    fNextParagraphStyle = null;
  }
  

  private void appendText(String text,
      CharacterStyle default_character_style,
      ParagraphStyle paragraph_style) {
    // Empty strings are skipped, so textAppended never runs for an insert that added nothing.
    if (text.length() == 0)
      return;  // Nothing to be done here.
    
    fDocument.insert(fDocument.getTextLength(), text, default_character_style, paragraph_style);
    textAppended();
  }


  private void appendText(DocumentPart text) {
    fDocument.insert(fDocument.getTextLength(), text);
    // The part is always inserted, but the pending paragraph style is only handled when it held
    // text.
    if (text.getTextLength() > 0)
      textAppended();
  }


  /**
   * Applies the pending style to its target paragraph once that paragraph exists, and keeps it
   * pending while text may still be added to that paragraph. With the index at 3: when a fourth
   * paragraph appears (n = 4), paragraph 3 gets the style and it stays pending. When a fifth
   * appears (n = 5), 3 + 1 < 5, so the pending style is cleared.
   */
  private void textAppended() {
    if (fNextParagraphStyle == null)
      return;
    
    final int n_paragraphs = fDocument.countParagraphs();
    if (fNextParagraphStyleIndex < n_paragraphs) {
      // Reference comparison skips setParagraphStyle when the paragraph already holds this exact
      // style object.
      if (fDocument.paragraphAt(fNextParagraphStyleIndex).getParagraphStyle() != fNextParagraphStyle)
        fDocument.setParagraphStyle(fNextParagraphStyleIndex, fNextParagraphStyle);
    }
    if (fNextParagraphStyleIndex + 1 < n_paragraphs)
      fNextParagraphStyle = null;
  }
}
