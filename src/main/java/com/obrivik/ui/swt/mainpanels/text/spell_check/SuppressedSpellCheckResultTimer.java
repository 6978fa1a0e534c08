/*
 * Rechecks on the display thread, every 500 ms, whether the caret is still inside a
 * paragraph-relative range, and reschedules itself while it is. Once the caret has left, the range
 * is redrawn if the paragraph is still in the document, and done() is called. updateOffsets can
 * move the range between runs. A missing or disposed PagedText ends the cycle without done().
 * schedule() must be called on the display thread.
 */
package com.obrivik.ui.swt.mainpanels.text.spell_check;

import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.ui.swt.pagedtext.PagedText;

import org.eclipse.swt.widgets.Display;

public abstract class SuppressedSpellCheckResultTimer implements Runnable {
  private final Document fDocument;
  private final Paragraph fParagraph;
  private int fStart;
  private int fEnd;

  public SuppressedSpellCheckResultTimer(Document document, Paragraph paragraph, int start,
                                         int end) {
    fDocument = document;
    fParagraph = paragraph;
    fStart = start;
    fEnd = end;
  }

  public final void updateOffsets(int start, int end) {
    fStart = start;
    fEnd = end;
  }

  public final Paragraph getParagraph() {
    return fParagraph;
  }

  protected abstract PagedText getPagedText();

  protected abstract void done();

  @Override
  public void run() {
    PagedText pagedText = getPagedText();
    if (pagedText == null || pagedText.isDisposed()) {
      return;
    }
    // The range end is inclusive: for a paragraph at 100 and a range of 5..9, a caret at 109 gives
    // 9 and the timer is rescheduled.
    int caretOffset = pagedText.getCaretOffset() - fParagraph.getDocumentOffset();
    if (caretOffset >= fStart && caretOffset <= fEnd) {
      schedule();
      return;
    }
    // Looks for the paragraph by identity from the last paragraph backwards; if it is gone, no
    // redraw happens, but done() is still called.
    int paragraphIndex = fDocument.countParagraphs() - 1;
    while (paragraphIndex >= 0) {
      if (fDocument.paragraphAt(paragraphIndex) == fParagraph) {
        try {
          pagedText.redrawRange(fStart + fParagraph.getDocumentOffset(), fEnd - fStart, false);
        } catch (Exception e) {
        }
        break;
      }
      --paragraphIndex;
    }
    done();
  }

  public final void schedule() {
    Display.getCurrent().timerExec(500, this);
  }
}
