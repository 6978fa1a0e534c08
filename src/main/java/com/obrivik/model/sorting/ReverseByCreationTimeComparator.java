package com.obrivik.model.sorting;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElementList;

/**
 * Sorts the input in ascending order (oldest first) 
 *
 */
public class ReverseByCreationTimeComparator extends AbstractReverseByTimeComparator {

	public ReverseByCreationTimeComparator(ScriptElementList rawList) {
		// Same property ID as ByCreationTimeComparator, read in the opposite order.
		super(rawList, PropertyIDs.CREATION_TIME);
	}
}
