package com.obrivik.ui.swt.references;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * ViewerFilter base class that matches elements against a search string
 * provided by subclasses. The filter operates '&&' for each word of the
 * search string typed.
 */
public abstract class SearchFilter extends ViewerFilter {

    protected abstract String getSearchString();

    protected abstract boolean isElement(Object element);

    /**
     * Returns string properties of the element to search for the searchString.
     *
     * @return non-null
     */
    protected abstract String[] getObjectStringProperties(Object element);

    /**
     * Returns whether the given property of the element is used for filtering.
     *
     * @return true by default
     */
    public boolean isFilterProperty(Object element, String aProperty) {
        return true;
    }

    /**
     * Elements rejected by isElement are never shown, and a null or empty search shows all the
     * rest. Every space-separated word must occur, ignoring case, in at least one property: "red
     * car" matches "Car, red". Repeated spaces give empty words, which are skipped.
     */
    public boolean select(
    	Viewer viewer,
    	Object parentElement,
        Object element
    ) {
    	if (!isElement(element)) return false;

	    final String searchString = getSearchString();
	    final String lcSearchString = searchString != null ? searchString.toLowerCase() : null;
	    if (lcSearchString != null && lcSearchString.length() > 0) {
	        String [] words = lcSearchString.split(" ");
	        for (String word : words) {
		        if (word.length() > 0 && !objectContainsString(element, word))
		        	return false;
	        }
	    }
        return true;
    }

    /**
     * Null and empty properties never match; the comparison uses lower case in the default locale.
     */
    private boolean objectContainsString(Object element, String word) {
        String [] objectStringProperties = getObjectStringProperties(element);
        for (String objectString : objectStringProperties) {
        	if (objectString != null && objectString.length() != 0) {
        		final String lcObjectProperty = objectString.toLowerCase();
        		if (lcObjectProperty.indexOf(word) >= 0) return true;
        	}
        }
        return false;
    }
}
