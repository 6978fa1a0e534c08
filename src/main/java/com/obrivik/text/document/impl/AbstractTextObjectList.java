package com.obrivik.text.document.impl;

import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;

import java.util.List;

/**
An abstract base class for implementations of <code>TextObjectList</code>.  This class makes it easy to implement
<code>TextObjectList</code> types that store their offsets in an arbitrary manner -- as long as the subclass can
provide the text object offsets in ascending order.
*/
public abstract class AbstractTextObjectList implements TextObjectList
{
	/**********************************************************************************************************
	 * 
	 * Implementation of queries that sit atop getOffsets() and getObjects().
	 * 
	 **********************************************************************************************************/
	
	@Override
	public int countObjects()
	{
		return getOffsets().size();
	}
	
	
	@Override
	public int offsetAt(int index)
	{
		// The Integer is unboxed; a null element would throw here.
		return getOffsets().get(index);
	}
	
	
	@Override
	public TextObject objectAt(int index)
	{
		return getObjects().get(index);
	}
	
	
	@Override
	public int indexForOffset(int offset)
	{
		List<Integer> offsets = getOffsets();
		int index = findInsertionIndex(offsets, offset);
		// When the offset is absent, returns -(insertion index) - 1, which is always negative. For
		// example, with offsets [2, 7] and offset 5, the insertion index is 1 and the result is
		// -2.
		return index < offsets.size() && offsets.get(index) == offset ? index : -index - 1;
	}
	
	
	@Override
	public TextObject objectForOffset(int offset)
	{
		int i = indexForOffset(offset);
		return i < 0 ? null : getObjects().get(i);
	}
	
	
	@Override
	public int firstOffset()
	{
		List<Integer> offsets = getOffsets();
		// An empty list reports 0, the same value as an object at offset 0. Check countObjects to
		// tell them apart.
		return offsets.isEmpty() ? 0 : offsets.get(0);
	}
	
	
	@Override
	public int lastOffset()
	{
		List<Integer> offsets = getOffsets();
		return offsets.isEmpty() ? 0 : offsets.get(offsets.size() - 1);
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Methods that should be implemented by a subclass.
	 * 
	 **********************************************************************************************************/
	
	protected abstract List<Integer> getOffsets();
	
	protected abstract List<TextObject> getObjects();
	
	public abstract TextObjectList subListByIndices(int from, int to, int flags);
	
	public abstract TextObjectList subListByIndicesNoCopy(int from, int to, int flags);
	
	
	
	/**********************************************************************************************************
	 * 
	 * Miscellaneous stuff.
	 * 
	 **********************************************************************************************************/
	
	/** A binary search method for finding the index where a new element should be inserted. */
	protected static int findInsertionIndex(List<Integer> list, int offset)
	{
		// Finds the first index whose offset is >= the target, so with duplicates it returns the
		// first one. This needs ascending offsets. For example, [2, 7, 7] with 7 gives 1, and with
		// 9 gives 3.
		int low = 0;
		int high = list.size();
		while (low < high)
		{
			int mid = (low + high) / 2;
			if (list.get(mid) < offset)
			{
				low = mid + 1;
			}
			else
			{
				high = mid;
			}
		}
		return low;
	}
}
