/*
 * Orders element names newest first by a long timestamp property whose ID is fixed at
 * construction. A missing element or missing property counts as time 0, so it sorts after any
 * positive time. Example: times 100 and 200 put 200 first.
 */
package com.obrivik.model.sorting;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.LongProperty;

/**
 * Abstract super class for the sorting by creation or modification time.
 *
 */
public abstract class AbstractByTimeComparator extends AbstractElementComparator {

	private final int fPropertyID;
	
	protected AbstractByTimeComparator(ScriptElementList rawList, int propertyID) {
		super(rawList);
		fPropertyID = propertyID;
	}

	public int compare(String elementName1, String elementName2) {
		ScriptElement element1 = findElement(elementName1);
		ScriptElement element2 = findElement(elementName2);
		Long time1 = getTime(element1);
		Long time2 = getTime(element2);
		// Newest first
		return time2.compareTo(time1);
	}
	
	private long getTime(ScriptElement element) {
		if (element == null) {
			return 0;
		}
		LongProperty property = (LongProperty) element.findProperty(fPropertyID);
		return property == null ? 0 : property.getValue();
	}
}
