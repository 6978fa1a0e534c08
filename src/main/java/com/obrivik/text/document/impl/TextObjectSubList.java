/*
 * Presents a slice of an AbstractTextObjectList's entries without copying them, reading through to
 * the base list on each call. The view covers fObjectCount entries from base index fObjectIndex
 * and reports each base offset minus fRelativeOffset. Sub-lists are made by mapping offsets back
 * to base coordinates and asking the base list for a copy or a further view.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;

import java.util.Iterator;

class TextObjectSubList implements TextObjectList
{
	// view onto a range of the base list; offsets are translated on access
	private AbstractTextObjectList fBaseList;
	
	private int fObjectIndex;
	private int fObjectCount;
	
	private int fRelativeOffset;

	public TextObjectSubList(AbstractTextObjectList baseList, int index,
            int count, int offsetAdjustment)
	{
		fBaseList = baseList;
		fObjectIndex = index;
		fObjectCount = count;
		// Storing the negation lets lookups add it to a view offset to reach base coordinates;
		// base offset 15 with adjustment -12 reads as 3.
		fRelativeOffset = -offsetAdjustment;
	}

	@Override
	public Iterator<TextObject> iterator()
	{
		return fBaseList.getObjects().subList(
            fObjectIndex, 
            fObjectIndex + fObjectCount)
            .iterator();
	}

	@Override
	public int countObjects()
	{
		return fObjectCount;
	}

	@Override
	public int offsetAt(int index)
	{
		return fBaseList.offsetAt(index + fObjectIndex) - fRelativeOffset;
	}

	@Override
	public TextObject objectAt(int index)
	{
		return fBaseList.objectAt(index + fObjectIndex);
	}

	@Override
	public int indexForOffset(int offset)
	{
		// View offset 3 with fRelativeOffset 12 is searched as 15 in the base list, and a hit at
		// base index 1 in a view starting at index 1 becomes index 0.
		int result = fBaseList.indexForOffset(offset + fRelativeOffset);
		if(result >= 0)
		{
			// don't check range here
			return result - fObjectIndex;
		}
		
		// convert -(pos) - 1 to -(pos - fObjectIndex) - 1
		return result + fObjectIndex;
	}
	
	@Override
	public TextObject objectForOffset(int offset)
	{
		return fBaseList.objectForOffset(offset + fRelativeOffset);
	}

	@Override
	public int firstOffset()
	{
		return fObjectCount == 0 ? 0 : offsetAt(0);
	}
	
	@Override
	public int lastOffset()
	{
		return fObjectCount == 0 ? 0 : offsetAt(fObjectCount - 1);
	}

	@Override
	public TextObjectList subList(int offset, int length,
            boolean minOffsetIsZero)
	{
		return subList(offset, length, minOffsetIsZero, true);
	}
	
	@Override
	public TextObjectList subListNoCopy(int offset, int length, 
			boolean minOffsetIsZero)
	{
		return subList(offset, length, minOffsetIsZero, false);
	}
	
	private TextObjectList subList(int offset, int length,
            boolean minOffsetIsZero, boolean makeCopy)
	{
		if(length < 0)
		{
			throw new IllegalArgumentException();
		}
		
		// Indices found here are base indices and go straight to the base list's builders; for
		// offset 3 and fRelativeOffset 12, base offset 15 comes out as 0 when rebased to zero and
		// as 3 otherwise.
		int absoluteStart = offset + fRelativeOffset;
		int index1 = fBaseList.indexForOffset(absoluteStart);
		if(index1 < 0)
		{
			// if not found, returns (-(insertion point) - 1)
			index1 = -index1 - 1;
		}
		
		int index2 = fBaseList.indexForOffset(absoluteStart + length);
		if(index2 < 0)
		{
			// if not found, returns (-(insertion point) - 1)
			index2 = -index2 - 1;
		}
		
		if(makeCopy)
		{
			return fBaseList.subListByIndices(
                index1, 
                index2, 
                minOffsetIsZero ? -absoluteStart : -fRelativeOffset);
		}

		return fBaseList.subListByIndicesNoCopy(
            index1, 
            index2, 
            minOffsetIsZero ? -absoluteStart : -fRelativeOffset);
	}
}
