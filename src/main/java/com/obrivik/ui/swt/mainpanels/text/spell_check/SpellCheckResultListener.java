/*
 * Connects one paragraph's asynchronous spell-check results to the cached text layout that shows
 * it. Each result passed to resultAvailable queues a redraw of the paragraph on the display
 * thread, but only while the listener is not disposed, the subclass reports itself valid, and the
 * result's paragraph is still the one at the recorded index. setLayout makes this object the
 * dispose listener of the current layout. When that layout is disposed, the subclass's result
 * disposal and layout-disposed callbacks run 100 ms later, unless another layout has been set in
 * the meantime.
 */
package com.obrivik.ui.swt.mainpanels.text.spell_check;

import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.ui.swt.pagedtext.PageContentRenderer;

import org.eclipse.swt.widgets.Display;

abstract class SpellCheckResultListener implements LanguageToolChecker.ResultListener,
    PageContentRenderer.CachedTextLayoutDisposeListener {
  private final Document fDocument;
  private final Paragraph fParagraph;
  private final int fParagraphIndex;
  /**
   * Set by the delayed disposal and cleared again when setLayout assigns a non-null layout; while
   * it is set, resultAvailable refuses results.
   */
  private boolean fIsDisposed;
  private final Display fDisplay;
  private PageContentRenderer.CachedTextLayout fLayout;

  public SpellCheckResultListener(Document document, Paragraph paragraph, int paragraphIndex,
                                  Display display) {
    fDocument = document;
    fParagraph = paragraph;
    fParagraphIndex = paragraphIndex;
    fDisplay = display;
  }

  protected abstract boolean isValid();

  protected abstract void redrawTextRange(int offset, int len);

  protected abstract void disposeResults();

  protected abstract void layoutDisposed(Paragraph paragraph);

  @Override
  public void disposed(final PageContentRenderer.CachedTextLayout layout) {
    // Disposal is delayed; if another layout has been assigned meanwhile,
    // nothing is disposed.
    if (fLayout != layout) {
      return;
    }
    // The identity test is repeated inside the runnable because setLayout can replace fLayout
    // during the 100 ms wait, which cancels the disposal.
    fDisplay.timerExec(100, new Runnable() {
      @Override
      public void run() {
        if (fLayout != layout) {
          return;
        }
        // Results are released before the flag is set, and the owner is told last so that it can
        // forget this listener.
        disposeResults();
        fIsDisposed = true;
        layoutDisposed(fParagraph);
      }
    });
  }

  @Override
  public boolean resultAvailable(final LanguageToolChecker.CheckResult result) {
    if (fIsDisposed) {
      return false;
    }
    try {
      // asyncExec defers the redraw to the display thread, so every check below is made against
      // the document as it is when the runnable runs, not when the result arrived.
      fDisplay.asyncExec(new Runnable() {
        @Override
        public void run() {
          try {
            if (fIsDisposed || !isValid()) {
              return;
            }
            Paragraph paragraph = result.getParagraph();
            if (paragraph == null) {
              return;
            }
            // Paragraphs may have been added or removed since the listener was created; if a
            // paragraph was inserted above, paragraphAt(fParagraphIndex) is a different object and
            // nothing is redrawn.
            if (fDocument.countParagraphs() <= fParagraphIndex) {
              return;
            }
            if (fDocument.paragraphAt(fParagraphIndex) != paragraph) {
              return;
            }
            int docOffset = paragraph.getDocumentOffset();
            int len = paragraph.getTextLength();
            redrawTextRange(docOffset, len);
          } catch (Exception e) {
          }
        }
      });
    } catch (Throwable e) {

    }

    // False is returned only when the listener is already disposed; a failure to queue the
    // runnable still returns true.
    return true;
  }

  public void setLayout(PageContentRenderer.CachedTextLayout layout) {
    if (fLayout == layout) {
      return;
    }
    // The old layout loses this listener, so its later disposal cannot dispose results that now
    // belong to the new layout.
    if (fLayout != null) {
      fLayout.setDisposeListener(null);
    }
    fLayout = layout;
    if (fLayout != null) {
      fLayout.setDisposeListener(SpellCheckResultListener.this);
      // Assigning a new layout revives a disposed listener; passing null leaves the flag as it is.
      fIsDisposed = false;
    }
  }

  public int getParagraphIndex() {
    return fParagraphIndex;
  }
}
