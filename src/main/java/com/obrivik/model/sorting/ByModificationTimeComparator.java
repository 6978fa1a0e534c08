package com.obrivik.model.sorting;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElementList;

/**
 * Sorts the input in descending order (most recently modified first) 
 *
 */
public class ByModificationTimeComparator extends AbstractByTimeComparator {

	public ByModificationTimeComparator(ScriptElementList rawList) {
		// Same property ID as ReverseByModificationTimeComparator, so both orders read one stored
		// value.
		super(rawList, PropertyIDs.MODIFICATION_TIME);
	}
}
