/*
 * Runnable that reapplies a character style filter to the whole document of a paged text editor,
 * for example after a find string changes. Calling cancel before the run makes the run do nothing.
 * While the filter change event fires, the control has redraw and selection turned off.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.text.document.Document;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.AbstractCharacterStyleFilter;
import com.obrivik.ui.swt.text.PagedTextEditor;

public class FindStringUpdateTimer implements Runnable 
{
	private final PagedTextEditor fPagedTextEditor;
	private final AbstractCharacterStyleFilter fCharacterStyleFilter;
	private boolean fCanceled;
	
	public FindStringUpdateTimer(PagedTextEditor pagedTextEditor, AbstractCharacterStyleFilter characterStyleFilter) 
	{
		fPagedTextEditor = pagedTextEditor;
		fCharacterStyleFilter = characterStyleFilter;
		fCanceled = false;
	}

	
	public final void run()
	{
		// Once cancelled, the runnable stays inert; no method resets the flag.
		if (fCanceled)
			return;
		
	    PagedText pagedText = fPagedTextEditor.getControl();
	    Document document = fPagedTextEditor.getDocument();
	    // Skips the update if the editor has no document yet or its control is gone or disposed.
	    if (document == null || pagedText == null || pagedText.isDisposed())
	    {
	      return;
	    }

	      try 
	      {
	          pagedText.setRedraw(false);
	          pagedText.setSelectable(false);

	          // Fires for paragraph range 0 to countParagraphs, so every paragraph is refiltered.
	          fCharacterStyleFilter.fireCharacterStyleFilterChangeEvent(0, document.countParagraphs());
	      }
	      finally
	      {
	          // Runs in finally, so redraw and selection come back on even if the filter event
	          // throws.
	          pagedText.setSelectable(true);
	          pagedText.setRedraw(true);
	      }
	}

	// ----- timer adapter methods

	public final void cancel()
	{
		fCanceled = true;
	}
}
