/*
 * Passes every DocumentBuilder call unchanged to another builder given at construction, and does
 * nothing of its own. The order of calls and all state, such as the document, the offset listener
 * and any pending paragraph style, live in the wrapped builder. The class is not final and each
 * method only forwards. A subclass can therefore override single calls to change or add behaviour
 * and inherit plain forwarding for the rest.
 */
package com.obrivik.model.compound_text;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.util.Length;

public class WrappedDocumentBuilder implements DocumentBuilder {
  /**
   * Receiver of every call; fixed for the life of this wrapper.
   */
  private final DocumentBuilder fWrappedBuilder;

  /**
   * The builder is not checked here; a null one makes the first forwarded call throw
   * NullPointerException.
   */
  public WrappedDocumentBuilder(final DocumentBuilder document_builder) {
    fWrappedBuilder = document_builder;
  }
  
  
  /**
   * Must be forwarded before any append call, since the wrapped builder only creates its document
   * here.
   */
  public void init(PageModel page_model, ParagraphStyle paragraph_style, CharacterStyle character_style, TextSettings text_settings, boolean show_elements) {
    fWrappedBuilder.init(page_model, paragraph_style, character_style, text_settings, show_elements);
  }


  public void appendTitlePage(DocumentPart text) {
    fWrappedBuilder.appendTitlePage(text);
  }


  public void beginElement(ScriptElement element) {
    fWrappedBuilder.beginElement(element);
  }


  public void appendElementTitle(String title,
      CharacterStyle style,
      ParagraphStyle paragraph_style) {
    fWrappedBuilder.appendElementTitle(title, style, paragraph_style);
  }


  public void appendElementText(String text,
      CharacterStyle style,
      ParagraphStyle paragraph_style) {
    fWrappedBuilder.appendElementText(text, style, paragraph_style);
  }


  public void appendElementText(DocumentPart text) {
    fWrappedBuilder.appendElementText(text);
  }


  /**
   * The same scratch buffer is handed on, so the wrapped builder may overwrite its contents.
   */
  public void appendElementProperty(String name,
                                    String value,
                                    CharacterStyle style,
                                    ParagraphStyle paragraph_style,
                                    ParagraphStyle continuation_paragraph_style,
                                    StringBuilder buffer) {
    fWrappedBuilder.appendElementProperty(name,
                                          value,
                                          style,
                                          paragraph_style,
                                          continuation_paragraph_style,
                                          buffer);
  }


  public void finishElement(ScriptElement element) {
    fWrappedBuilder.finishElement(element);
  }


  public void appendPreText(DocumentPart text) {
    fWrappedBuilder.appendPreText(text);
  }


  public void beginHeading(HeadingStyle heading_style,
      CharacterStyle style,
      ParagraphStyle paragraph_style) {
    fWrappedBuilder.beginHeading(heading_style, style, paragraph_style);
  }


  public void appendHeadingPart(String heading_part,
      CharacterStyle style,
      ParagraphStyle paragraph_style) {
    fWrappedBuilder.appendHeadingPart(heading_part, style, paragraph_style);
  }


  public void appendHeadingPart(DocumentPart heading_part) {
    fWrappedBuilder.appendHeadingPart(heading_part);
  }


  public void finishHeading(HeadingStyle heading_style,
      CharacterStyle style,
      ParagraphStyle paragraph_style) {
    fWrappedBuilder.finishHeading(heading_style, style, paragraph_style);
  }


  public void beginOutline() {
    fWrappedBuilder.beginOutline();
  }


  public void finishOutline() {
    fWrappedBuilder.finishOutline();
  }


  public void appendSpacing(final ParagraphStyle paragraph_style,
      final CharacterStyle character_style,
      final ElementSpacer element_spacer) {
    fWrappedBuilder.appendSpacing(paragraph_style, character_style, element_spacer);
  }


  /**
   * The Length given as element_spacer is passed where the wrapped builder expects its extra
   * spacing.
   */
  public void appendSpacing(final int page_pos,
      final ParagraphStyle paragraph_style,
      final CharacterStyle character_style,
      final Length element_spacer) {
    fWrappedBuilder.appendSpacing(page_pos, paragraph_style, character_style, element_spacer);
  }


  public void appendPageBreak(final CharacterStyle character_style) {
    fWrappedBuilder.appendPageBreak(character_style);
  }
  

  /**
   * The pending style is kept in the wrapped builder, so unsetNextParagraphStyle must also go
   * through a wrapper that reaches the same builder.
   */
  public void setNextParagraphStyle(final ParagraphStyle paragraph_style) {
    fWrappedBuilder.setNextParagraphStyle(paragraph_style);
    }


  public void unsetNextParagraphStyle() {
    fWrappedBuilder.unsetNextParagraphStyle();
  }
}
