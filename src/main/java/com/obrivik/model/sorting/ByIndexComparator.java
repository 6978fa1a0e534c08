/*
 * Orders element names by element index, lowest first; a name not found in the list gets
 * Integer.MAX_VALUE. Example: indices 3 and 7 give -4, so the first name sorts earlier.
 */
package com.obrivik.model.sorting;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;

/**
 * Sorts the input in ascending order.
 *
 */
public class ByIndexComparator extends AbstractElementComparator {

	public ByIndexComparator(ScriptElementList rawList) {
		super(rawList);
	}

	public int compare(String elementName1, String elementName2) {
		ScriptElement element1 = findElement(elementName1);
		ScriptElement element2 = findElement(elementName2);
		return getIndex(element1) - getIndex(element2);
	}
	
	private int getIndex(ScriptElement element) {
		return element == null ? Integer.MAX_VALUE : element.getIndex();
	}
}
