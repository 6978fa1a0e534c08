/*
 * Exposes a page break as a leading and a trailing paragraph.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.text.document.Paragraph;

public interface PageBreakInfo {
  public Paragraph getLeadingParagraph();
  public Paragraph getTrailingParagraph();
}
