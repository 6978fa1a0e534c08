package com.obrivik.model.sorting;

import com.obrivik.model.ScriptElementList;

/**
 * Abstract super class for the sorting by creation or modification time (reverse sortMode)
 *
 */
public abstract class AbstractReverseByTimeComparator extends AbstractByTimeComparator {

	protected AbstractReverseByTimeComparator(ScriptElementList rawList, int propertyID) {
		super(rawList, propertyID);
	}

	/**
	 * Swapping the arguments turns newest-first into oldest-first. Elements without a time then
	 * sort first.
	 */
	public int compare(String elementName1, String elementName2) {
		return super.compare(elementName2, elementName1);
	}
}
