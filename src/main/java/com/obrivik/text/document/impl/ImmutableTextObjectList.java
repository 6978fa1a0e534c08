/*
 * Keeps text objects in a list parallel to a list of their offsets. Range queries turn an offset
 * range into list indices with findInsertionIndex and return either this list or a
 * TextObjectSubList view over it, optionally shifting offsets. Iteration yields the objects only.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Convenience implementation of a list of text objects.
 */
class ImmutableTextObjectList extends AbstractTextObjectList {
	private List<Integer> fOffsets;
	private List<TextObject> fObjects;

	/**
	 * Copies the given offsets and objects, shifting every offset by {@code offsetShift}.
	 * For example offsets (11, 21, 31, 41) with a shift of 100 become (111, 121, 131, 141).
	 */
	ImmutableTextObjectList(Collection<Integer> offsets, Collection<TextObject> objects,
			int offsetShift) {
		// Both collections are copied into new ArrayLists, so later changes to the arguments do
		// not reach this list.
		fOffsets = new ArrayList<Integer>(offsets);
		fObjects = new ArrayList<TextObject>(objects);

		// The shift is applied once here to the copied offsets; a zero shift skips the loop.
		if(offsetShift != 0) {
			int size = fOffsets.size();
			for(int i = 0; i < size; ++i)
				fOffsets.set(i, fOffsets.get(i) + offsetShift);
		}
	}

	public TextObjectList subList(int offset, int length, boolean shiftIndexes) {
		return subListNoCopy(offset, length, shiftIndexes);
	}

	public TextObjectList subListNoCopy(
			int offset, int length, boolean shiftIndexes) {
		if(length < 0)
			throw new IllegalArgumentException();

		// Start and end indices come from the range [offset, offset + length); with shiftIndexes
		// the view subtracts offset, so an object at 25 in a range starting at 20 appears at 5.
		int startIndex = findInsertionIndex(fOffsets, offset);
		int endIndex = findInsertionIndex(fOffsets, offset + length);
		return subListByIndicesNoCopy(startIndex, endIndex, shiftIndexes ? -offset : 0);
	}

	public TextObjectList subListByIndices(
			int startIndex, int endIndex, int offsetShift) {
		// The whole list with no shift is returned as is; any other request gets a view whose size
		// is endIndex minus startIndex.
		if(offsetShift == 0 && startIndex == 0 && endIndex == fOffsets.size())
			return this;
		else
			return new TextObjectSubList(this, startIndex, endIndex - startIndex, offsetShift);
	}

	public TextObjectList subListByIndicesNoCopy(
			int startIndex, int endIndex, int offsetShift) {
		if(offsetShift == 0 && startIndex == 0 && endIndex == fOffsets.size())
			return this;
		else
			return new TextObjectSubList(this, startIndex, endIndex - startIndex, offsetShift);
	}

	protected List<Integer> getOffsets() {
		return fOffsets;
	}

	protected List<TextObject> getObjects() {
		return fObjects;
	}

	/**
	 * The iterator walks the objects only; their offsets are reached through getOffsets.
	 */
	public Iterator<TextObject> iterator() {
		return fObjects.iterator();
	}
}
