package com.obrivik.ui.swt.text;

import com.obrivik.text.document.Document;
import com.obrivik.util.StringUtils;

/**
 * Finds search matches in the <code>Document</code> of a <code>TextEditor</code> and selects them.
 * Subclasses are required to override <code>highlightSearchMatches</code>, which is called
 * whenever the search parameters change.
 * <p>
 * <code>acceptSearchMatch</code> may be overwritten by subclasses for more complex matching
 * semantics.
 */
public abstract class SearchMatchManager
{
	private final TextEditor fTextEditor;
	private final Document fTextDocument;

	private String fSearchString;
	private boolean fSearchCaseSensitive;
	private boolean fSearchWords;

	/**
	 * Creates a new <code>SearchMatchManager</code>.
	 * 
	 * @param textEditor	<code>TextEditor</code> to manage matches in
	 * @param textDocument	<code>Document</code> the <code>TextEditor</code>'s 
	 * 						and this <code>SearchMatchManager</code>'s view of
	 */
	public SearchMatchManager(TextEditor textEditor, Document textDocument) {
		fTextEditor = textEditor;
		fTextDocument = textDocument;
	}

	/**
	 * Template method for subclasses to overwrite. Default implementation 
	 * simply returns true.
	 * <p>
	 * Subclasses can use this to restrict the results
	 * returned from <code>findPrevious</code> and <code>findNext</code>.
	 * 
	 * @param start	starting position of the match
	 * @param end	end position of the match, 
	 * 				i.e. <code>end == start + length-of-search-string</code>
	 * @return true if the match between <code>start</code> and <code>end</code>
	 * should be accepted.
	 * @see #findPrevious()
	 * @see #findNext()
	 */
	protected boolean acceptSearchMatch(int start, int end) {
		return true;
	}
	
    /**
     * Called from setSearchParams only after a parameter actually changed and a search string is
     * non-empty either before or after the change.
     */
    protected abstract void highlightSearchMatches();
	
	/**
	 * Sets the search parameters
	 * 
	 * @param string			the search string
	 * @param caseSensitive		true if the match is case sensitive
	 * @param wholeWords		true if only complete words should be matched
	 */
    public final void setSearchParams(String string, boolean caseSensitive, boolean wholeWords) {
        // Null and an equal string count as unchanged, so repeating the same parameters never
        // triggers highlightSearchMatches.
        if (((fSearchString == null && string == null) || 
           (fSearchString != null && fSearchString.equals(string))) &&
           fSearchCaseSensitive == caseSensitive &&
           fSearchWords == wholeWords)
            return;
        
        // Taken before the fields are overwritten; it feeds the skip below for the case where
        // there was and is no search string.
        int oldLength = fSearchString == null ? 0 : fSearchString.length();
        
        fSearchString = string;
        fSearchCaseSensitive = caseSensitive;
        fSearchWords = wholeWords;

        // Avoid triggering a (possibly expensive) update if there was and is no search string
        if (oldLength == 0 && (fSearchString == null || fSearchString.length() == 0))
        	return;

        highlightSearchMatches();
    }

	/**
	 * Returns the current search string
	 * 
	 * @return the current search string
	 */
    public final String getSearchString() {
        return fSearchString;
    }
    
	/**
	 * Returns true iff there is a search string.
	 * 
	 * @return true iff there is a search string.
	 */
    public final boolean hasSearchString() {
        return fSearchString != null && fSearchString.length() > 0;
    }

	/**
	 * Returns true if the search is case sensitive.
	 * 
	 * @return true if the search is case sensitive.
	 */
	public final boolean getSearchCaseSensitive() {
		return fSearchCaseSensitive;
	}
	
	/**
	 * Returns true if only complete words are matched
	 * 
	 * @return true if only complete words are matched
	 */
	public final boolean getSearchWholeWords() {
		return fSearchWords;
	}

	/**
	 * Returns true if the character at <code>pos</code> is not a letter or digit,
	 * or if <code>pos</code> lies outside the document.
	 * 
	 * @param pos			the position of the character to check
	 * @return				true if the character is not a letter or digit
	 */
	public final boolean isNotLetterOrDigit(int pos) {
	    try {
			return !Character.isLetterOrDigit(fTextDocument.getText(pos, 1).charAt(0));
	    } catch (Exception e) {
	    	// pos < 0 || pos >= fTextDocument.getTextLength()
	        return true;
	    }
	}
	
	/**
	 * Case sensitivity follows the current flag. With a null search string both branches return
	 * false.
	 */
	private boolean stringEqualsSearchString(String str) {
		if (fSearchCaseSensitive)
			return str.equals(fSearchString);
		return str.equalsIgnoreCase(fSearchString);
	}
	
	/**
	 * Finds the previous or equal search match.
	 * 
	 * Matches rejected by <code>acceptSearchMatch</code> are skipped; if none is found
	 * before the selection, the search wraps around to the end of the document.
	 * 
	 * @return position of the search match
	 * @see #findPrevious(int)
	 * @see #findNext()
	 */
	public int findPrevious() {
		TextSelection selection = fTextEditor.getSelection();
		// A selection outside the document skips the directed search and goes straight to
		// searching the whole document.
		if ((selection.getStart() >= 0) && (selection.getEnd() <= fTextDocument.getTextLength())) {
			int start;
			// A match must end at or before start. Starting at the start of a selection that
			// already equals the search string skips that match. Otherwise starting at its end
			// lets a match ending exactly there count.
			if (stringEqualsSearchString(fTextDocument.getText(selection.getStart(), selection.getLength())))
				start = selection.getStart();
			else
				start = selection.getEnd();
			int pos = findPreviousAccepted(start);
			if (pos >= 0)
				return pos;
			// Wrap around to the end of the document
		}

		return findPreviousAccepted(fTextDocument.getTextLength());
	}

	/**
	 * Returns the last match accepted by <code>acceptSearchMatch</code> that ends at or before
	 * start, or -1.
	 */
	private int findPreviousAccepted(int start) {
		while (true) {
			int pos = findPrevious(start);
			if (pos < 0)
				return -1;
			if (acceptSearchMatch(pos, pos + fSearchString.length()))
				return pos;
			// Moving start down to a rejected match excludes it on the next pass, so each pass
			// searches less text and the loop ends.
			if (pos >= start)
				return -1;
			start = pos;
		}
	}
	
	/**
	 * Finds the next or equal search match.
	 * 
	 * Matches rejected by <code>acceptSearchMatch</code> are skipped; if none is found
	 * after the selection, the search wraps around to the start of the document.
	 * 
	 * @return position of the search match
	 * @see #findNext(int)
	 * @see #findPrevious()
	 */
	public int findNext() {
		TextSelection selection = fTextEditor.getSelection();
		if ((selection.getStart() >= 0) && (selection.getEnd() <= fTextDocument.getTextLength())) {
			int end;
			// If the selection is already a match, the search begins after it. Otherwise it begins
			// at its start, so a match starting there counts.
			if (stringEqualsSearchString(fTextDocument.getText(selection.getStart(), selection.getLength())))
				end = selection.getEnd();
			else
				end = selection.getStart();
			int pos = findNextAccepted(end);
			if (pos >= 0)
				return pos;
			// Wrap around to the start of the document
		}

		return findNextAccepted(0);
	}

	/**
	 * Returns the first match accepted by <code>acceptSearchMatch</code> that starts at or after
	 * start, or -1.
	 */
	private int findNextAccepted(int start) {
		while (true) {
			int pos = findNext(start);
			// findNext(int) returns an absolute position at or after start, or -1 when there is
			// none.
			if (pos < start)
				return -1;
			if (acceptSearchMatch(pos, pos + fSearchString.length()))
				return pos;
			if (fSearchString.length() == 0)
				return -1;
			// Skipping to the end of a rejected match prevents finding the same match again.
			start = pos + fSearchString.length();
		}
	}

	/**
	 * Finds the previous search match.
	 * 
	 * Only whole-word-search and case-sensitivity are taken into account.
	 * 
	 * @return position of the search match
	 * @see #findPrevious(int)
	 * @see #findNext(int)
	 */
	private int findPrevious(int start) {
		// Returns the start of the last match that lies wholly within the text before start, or
		// -1.
		int index = -1;
		
		// With no search string there is no match, so callers see -1 rather than a match at every
		// position.
		if (start < 0 || fSearchString == null || fSearchString.length() == 0)
			return index;
		
	    // A start beyond the document cannot be read, so this also counts as no match.
	    if (start > fTextDocument.getTextLength())
	    	return -1;
	
	    String text = fTextDocument.getText(0, start);
	    
		String ssx = fSearchString;
	
		if (!fSearchCaseSensitive) {
			ssx = StringUtils.toUpperCaseEachChar(ssx);
			text = StringUtils.toUpperCaseEachChar(text);
		}
		
		int p = text.indexOf(ssx);
		while (p >= 0) {
			if (fSearchWords) {
				// The extracted text begins at document offset 0, so p is also a document
				// position. The right-hand check reads the document, not the cut-off text, so a
				// character at start can end a word.
				if (isNotLetterOrDigit(p - 1) && isNotLetterOrDigit(p + ssx.length())) {
					index = p;
				}
			}
			else {
				index = p;
			}
			// Scanning resumes after the whole match, so matches never overlap: "aa" in "aaa" is
			// found at 0 only.
			p = text.indexOf(ssx, p + ssx.length());
		}
	
		return index;
	}
	
	/**
	 * Finds the next search match.
	 * 
	 * Only whole-word-search and case-sensitivity are taken into account.
	 * 
	 * @return position of the search match
	 * @see #findNext(int)
	 * @see #findPrevious(int)
	 */
	private int findNext(int start) {
		// Returns the absolute start of the first match at or after start, or -1.
		int index = -1;
		
		if (start < 0 || fSearchString == null || fSearchString.length() == 0)
			return index;
	
	    int len = fTextDocument.getTextLength() - start;
	    if (len <= 0)
	    	return -1;
	    
	    String text = fTextDocument.getText(start, len);
	    
		String ssx = fSearchString;
	
		if (!fSearchCaseSensitive) {
			ssx = StringUtils.toUpperCaseEachChar(ssx);
			text = StringUtils.toUpperCaseEachChar(text);
		}
	
		int p = text.indexOf(ssx, 0);
		while (p >= 0) {
			if (fSearchWords) {
                // p is relative to the extracted text, so start is added to test the document
                // characters around the match.
                if (isNotLetterOrDigit(p + start - 1) && isNotLetterOrDigit(p + start + ssx.length())) {
                	index = p;
                    break;
                }
			}
			else {
				index = p;
				break;
			}
			p = text.indexOf(ssx, p + ssx.length());
		}

		// Converts back to a document position. For example, start 10 and p 3 give 13.
		if (index >= 0)
			index = p + start;
		
		return index;
	}
	
	/**
	 * Select the previous search match
	 * 
	 * @see #findPrevious()
	 */
    public final void selectPreviousSearchResult() {
    	int pos = findPrevious();
    	if (pos >= 0) {
        	fTextEditor.setSelection(new TextSelection(pos, pos + fSearchString.length()), true);
    	}
    }

	/**
	 * Select the next search match
	 * 
	 * @see #findNext()
	 */
    public final void selectNextSearchResult() {
    	int pos = findNext();
    	if (pos >= 0) {
        	fTextEditor.setSelection(new TextSelection(pos, pos + fSearchString.length()), true);
    	}
    }
}
