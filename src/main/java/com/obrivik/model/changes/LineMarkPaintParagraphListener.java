/*
 * Paint callback that draws revision margin characters beside each wrapped line of a paragraph
 * with visible text changes. It first checks that the painted layout matches the paragraph in the
 * document. It then splits the paragraph's change list per line using the layout's line offsets,
 * gathers the distinct margin characters of the changes the display manager shows, and draws them
 * at the right edge of the wrap width.
 */
package com.obrivik.model.changes;

import com.obrivik.text.changes.TextChange;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.textengine.TextLayout;
import com.obrivik.ui.swt.changes.ChangeDisplayManager;
import com.obrivik.ui.swt.pagedtext.PagedTextRendererTarget;
import com.obrivik.ui.swt.pagedtext.PaintParagraphEvent;
import com.obrivik.ui.swt.pagedtext.PaintParagraphListener;

import org.apache.log4j.Logger;

public class LineMarkPaintParagraphListener implements PaintParagraphListener {
  private final Document fDocument;
  private final ChangeDisplayManager fChangeManager;
  
  public LineMarkPaintParagraphListener(Document document, ChangeDisplayManager changeManager) {
    fDocument = document;
    fChangeManager = changeManager;
  }
  
  @Override
  public void paintParagraph(PaintParagraphEvent event) {
    if (event.paragraphIndex < 0 || event.paragraphIndex >= fDocument.countParagraphs()) {
      // Sanity check
      return;
    }
    Paragraph paragraph = fDocument.paragraphAt(event.paragraphIndex);
    String text = paragraph.getText();
    int length = text.length();
    // The comparison expects the layout text without the paragraph's trailing newline, so that
    // newline is stripped first.
    if (length>0 && text.charAt(length-1)=='\n') {
      text = text.substring(0, length-1);
    }
    if (!text.equals(event.layout.getText())) {
      // Sanity check
      Logger.getLogger(getClass()).error("TextLayout does not match paragraph " + event.paragraphIndex + " from document");
      return;
    }
    
    TextChangeList changeList = paragraph.getTextChanges();
    if (changeList.countChanges()==0) {
      // No change marks needed
      return;
    }
    
    int[] lineOffsets = event.layout.getLineOffsets();
    TextLayout.LocationInfo locationInfo = new TextLayout.LocationInfo();
    PagedTextRendererTarget target = event.getPagedTextRendererTarget();
    // We simply draw the mark at the right end of the wrap width of the textengine rendered
    double markX = target.getIndent()+ target.getWrapWidth();
    // Consecutive entries of lineOffsets bound each line, so offsets {0, 10, 25} give two lines,
    // [0,10) and [10,25).
    for (int i = 0; i < lineOffsets.length-1; ++i) {
      int from = lineOffsets[i];
      int to = lineOffsets[i+1];
      TextChangeList lineList = changeList.subList(from, to-from, false);
      String marker = "";
      for (TextChange textChange : lineList) {
        TextChangeInfo changeInfo = textChange.getTextChangeInfo();
        if (!fChangeManager.showTextChange(changeInfo)) {
          continue;
        }
        String revisionMarker = fChangeManager.getMarginCharacter(changeInfo.getRevisionID());
        // Each margin character is added once per line, in first-seen order. Changes from
        // revisions marked '*', '+' and '*' give "*+".
        if (marker.indexOf(revisionMarker)<0) {
          marker = marker + revisionMarker;
        }
      }
      if (marker.length()> 0) {
        // The vertical position comes from the line's last character, so the marker is drawn at
        // that line's height.
        event.layout.getLocation(to-1, locationInfo, true);
        event.renderer.setFont(event.layout.getFont());
        event.renderer.drawString(marker, markX, event.y+ locationInfo.y);
      }
    }
  }
}
