package com.obrivik.text.document;

import com.obrivik.text.document.impl.DefaultDocumentFactory;

/**
 * Text objects with their offsets in the text, looked up by index or by offset.
 */
public interface TextObjectList extends Iterable<TextObject>
{
	/**
	 * Shared empty instance.
	 */
	public static final TextObjectList EMPTY_LIST = DefaultDocumentFactory.createEmptyTextObjectList();

	int countObjects();

	// Get the offset of an contained object
	int offsetAt(int objectIndex);

	// Get the contained object
	TextObject objectAt(int objectIndex);

	// Get the index of the object at the specified offset or a suitable index to insert at.
	int indexForOffset(int offset);

	TextObject objectForOffset(int offset);

	// Get the offset of the first object
	int firstOffset();

	// Get the offset of the last object
	int lastOffset();

	TextObjectList subList(int fromOffset, int toOffset, boolean shallBeModifiable);

	// Return a copy or start or end at internal list elements if possible.
	TextObjectList subListNoCopy(int fromOffset, int toOffset, boolean shallBeModifiable);
}
