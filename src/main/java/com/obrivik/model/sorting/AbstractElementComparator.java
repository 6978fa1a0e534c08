/*
 * Base for Comparator<String> sorts that order element names by looking each name up in a shared
 * element list. findElement scans that list linearly and returns the first element whose name
 * matches, or null for a null or unknown name. findElementID turns the result into its ID, or
 * null.
 */
package com.obrivik.model.sorting;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;

import java.util.Comparator;
import java.util.UUID;

/**
 * Abstract super class for all sorting schemes.
 *
 */
public abstract class AbstractElementComparator implements Comparator<String> {

	protected final ScriptElementList fElements;

	protected AbstractElementComparator(ScriptElementList rawList) {
		fElements = rawList;
	}

	protected final ScriptElement findElement(String elementName) {
		if (elementName != null) {
			for (ScriptElement element: fElements) {
				if (elementName.equals(element.getName())) {
					return element;
				}
			}
		}
		return null;
	}
	
	protected final UUID findElementID(String elementName) {
		ScriptElement element = findElement(elementName);
		return ((element != null) ? element.getID() : null);
	}

	/**
	 * Two comparators are equal only when they are the same class and hold the identical list
	 * object.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass() ) {
			return false;
		}
		AbstractElementComparator abc =  (AbstractElementComparator) obj;
		return fElements == abc.fElements;
	}
}
