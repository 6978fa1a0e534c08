/*
 * Batches LanguageTool check results into style refreshes of a paged text widget. resultAvailable
 * records each result's paragraph in a shared set under this object's lock. The first result of a
 * batch creates the set and starts a 500 ms display timer; when it fires, the character style
 * filter refreshes every document paragraph in that set. triggerStyleChangedEvents clears the
 * field before firing, so later results start a new batch.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.AbstractCharacterStyleFilter;

import java.util.HashSet;

import org.eclipse.swt.widgets.Display;

public abstract class LanguageToolListener implements LanguageToolChecker.ResultListener {
	private final Display fDisplay;
	
	private final Document fDocument;
	private final AbstractCharacterStyleFilter fCharacterStyleFilter;
	
	private PagedText fPagedText;
	
	/**
	 * Current batch of paragraphs waiting for a refresh; null when no batch is pending.
	 */
	private HashSet<Paragraph> fCheckResults;

	
	
	public LanguageToolListener(Display display, Document document,
	                            AbstractCharacterStyleFilter characterStyleFilter) {
		
		fDisplay = display;
		
		fDocument = document;
		fCharacterStyleFilter = characterStyleFilter;
	}
	
	
	
	protected abstract boolean isSpellCheckingEnabled();

	
	
	public void setPagedText(PagedText pagedText) {
	    fPagedText = pagedText;
	}

	
	
	@Override
	public void resultAvailable(LanguageToolChecker.CheckResult result) {
		if (fPagedText == null || fPagedText.isDisposed()) {
		    return; // no text widget to update
		}
		
		if (!isSpellCheckingEnabled()) {
			return;
		}
		
		// The lock keeps creating the set and adding to it from interleaving with
		// triggerStyleChangedEvents swapping the field to null.
		synchronized (this) {
			HashSet<Paragraph> resultSet = getResultSet();
			
			resultSet.add(result.getParagraph());
		}
	}
	
	
	
	private synchronized HashSet<Paragraph> getResultSet() {
		if (fCheckResults == null) {
			fCheckResults = new HashSet<Paragraph>();
			
			// collect the result paragraphs so that the style change events
			// are issued together, shortly after the first result arrived
			final HashSet<Paragraph> set = fCheckResults;
			scheduleCheck(set);

		}
		return fCheckResults;
	}
	
	
	
	private synchronized void setResultSet(HashSet<Paragraph> resultSet) {
		fCheckResults = resultSet;
	}
	
	
	
	/**
	 * Display.timerExec may only be called on the UI thread, so the timer is started from inside
	 * an asyncExec runnable.
	 */
	private void scheduleCheck(final HashSet<Paragraph> resultSet) {
		fDisplay.asyncExec(new Runnable() {
			@Override
			public void run() {
				scheduleDelayedCheck(resultSet);
			}
		});
	}
	
	
	
	private void scheduleDelayedCheck(final HashSet<Paragraph> resultSet) {	
		fDisplay.timerExec(500, new Runnable() {
			@Override
			public void run() {
				triggerStyleChangedEvents(resultSet);
			}
		});
	}
	
	
	
	private void triggerStyleChangedEvents(HashSet<Paragraph> resultSet) {
		if (fPagedText == null || fPagedText.isDisposed()) {
			return; // no text widget to update
		}
		
		setResultSet(null);
		
		try {
			// The widget is made unselectable while change events fire and is restored in finally,
			// even if one of them throws.
			fPagedText.setSelectable(false);
			
			int paraCount = fDocument.countParagraphs();
			
			// Walks the whole document to turn the batched paragraph objects back into current
			// indices, firing one single-paragraph change for each hit.
			for (int i = 0; i < paraCount; i++) {
				Paragraph paragraph = fDocument.paragraphAt(i);
				
				if (resultSet.contains(paragraph)) {
					fCharacterStyleFilter.fireCharacterStyleFilterChangeEvent(i, 1);
				}
			}
		}
		
		finally {
			fPagedText.setSelectable(true);
		}
	}
	
}
