package com.obrivik.model.sorting;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElementList;

/**
 * Sorts the input in ascending order (least recently modified first) 
 *
 */
public class ReverseByModificationTimeComparator extends AbstractReverseByTimeComparator {

	public ReverseByModificationTimeComparator(ScriptElementList rawList) {
		// Same property ID as ByModificationTimeComparator, read in the opposite order.
		super(rawList, PropertyIDs.MODIFICATION_TIME);
	}
}
