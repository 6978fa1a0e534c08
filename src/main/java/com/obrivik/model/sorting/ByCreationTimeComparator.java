package com.obrivik.model.sorting;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElementList;

/**
 * Sorts the input in descending order (most recently created first) 
 *
 */
public class ByCreationTimeComparator extends AbstractByTimeComparator {

	public ByCreationTimeComparator(ScriptElementList rawList) {
		// Same property ID as ReverseByCreationTimeComparator, so both orders read one stored
		// value.
		super(rawList, PropertyIDs.CREATION_TIME);
	}
}
