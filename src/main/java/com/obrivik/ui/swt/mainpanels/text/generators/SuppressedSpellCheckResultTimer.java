/*
 * Repeating 500 ms UI-thread check that holds back the spelling underline for a range of one
 * paragraph while the caret stays inside it. Once the caret's paragraph-relative offset leaves the
 * range, run fires a style refresh for that paragraph and calls done(). Otherwise it reschedules
 * itself.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.AbstractCharacterStyleFilter;

import org.eclipse.swt.widgets.Display;

public abstract class SuppressedSpellCheckResultTimer implements Runnable {

	private final AbstractCharacterStyleFilter fFilter;
	private final Document fDocument;
	
	private final Paragraph fParagraph;
	private int fStart;
	private int fEnd;
	
	
	
	public SuppressedSpellCheckResultTimer(AbstractCharacterStyleFilter filter,
	                                       Document document, Paragraph paragraph, 
	                                       int start, int end) {
		
		fFilter = filter;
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
		
		// With no widget, or a disposed one, the timer just stops without calling done().
		if (pagedText != null && !pagedText.isDisposed()) {
		
			int offset = pagedText.getCaretOffset() - fParagraph.getDocumentOffset();
			
			if (offset < fStart || offset > fEnd) {
				// Finds the paragraph by object identity, from the last one down; if it is gone,
				// nothing is refreshed but done() still runs.
				int paraIndex = fDocument.countParagraphs() - 1;
				while (paraIndex >= 0) {
					if (fDocument.paragraphAt(paraIndex) == fParagraph) {
						try {
							pagedText.setSelectable(false);
							fFilter.fireCharacterStyleFilterChangeEvent(paraIndex, 1);
						}
						finally {
							pagedText.setSelectable(true);
						}
						break;
					}
					--paraIndex;
				}
				
				done();
				
				return;
			}
			
			schedule();
		}
	}
	
	
	public final void schedule() {
		// Display.getCurrent() is null off the UI thread, so schedule must be called from the UI
		// thread.
		Display display = Display.getCurrent();
		
		display.timerExec(500, this);
	}
	
}
