/*
 * Keeps text objects keyed by character offset in two parallel lists sorted by offset, where index
 * i of one list pairs with index i of the other. insert adds objects at free offsets, while
 * insertRange and removeRange shift stored offsets to follow text being inserted or deleted.
 * Sub-lists are either new instances built through the collection constructor, whose adjustment
 * rebases offsets, or TextObjectSubList views over this list's indices. Index lookups use
 * findInsertionIndex from the base class, which reads the live lists through getOffsets and
 * getObjects.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.document.MutableTextObjectList;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.util.BetterArrayList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class MutableTextObjectListImpl extends AbstractTextObjectList implements Cloneable, MutableTextObjectList
{
	/**
	 * Sorted ascending with no repeated offset, which insert enforces; every edit touches this
	 * list and fObjects at the same indices so the pairs stay aligned.
	 */
	private BetterArrayList<Integer> fOffsets;
	private BetterArrayList<TextObject> fObjects;

	MutableTextObjectListImpl()
    {
		super();
		
		fOffsets = new BetterArrayList<Integer>();
		fObjects = new BetterArrayList<TextObject>();
	}

	MutableTextObjectListImpl(int offset, TextObject object)
    {
		this();
		
		fOffsets.add(offset);
		fObjects.add(object);
	}
	
	/**
	 * The adjustment is added to every offset, so -10 turns stored offsets 12 and 15 into 2 and 5;
	 * both collections need the same size for the pairs to line up.
	 */
	MutableTextObjectListImpl(Collection<Integer> offsets, Collection<TextObject> objects, int offsetAdjustment)
	{
		super();
		
		fOffsets = new BetterArrayList<Integer>(offsets);
		fObjects = new BetterArrayList<TextObject>(objects);
		
		// shift the copied offsets by the adjustment, if any
		if(offsetAdjustment != 0)
		{
			int n = fOffsets.size();
			for(int i = 0; i < n; i++)
			{
				fOffsets.set(i, fOffsets.get(i) + offsetAdjustment);
			}
		}
	}

	@Override
	public Iterator<TextObject> iterator()
	{
		return fObjects.iterator();
	}

	@Override
	public MutableTextObjectListImpl subList(int offset, int length, 
			boolean zeroBasedOffsets)
	{
		if(length < 0)
		{
			throw new IllegalArgumentException();
		}
		
		List<Integer> offsets = getOffsets();
		
		// Example with offsets 10, 15, 30: subList(12, 10, true) finds indices 1 and 2, keeps only
		// offset 15, and the adjustment of -12 reports it as 3.
		int index1 = findInsertionIndex(offsets, offset);
		int index2 = findInsertionIndex(offsets, offset + length);
		
		return subListByIndices(index1, index2, zeroBasedOffsets ? -offset : 0);
	}
	
	@Override
	public TextObjectList subListNoCopy(int offset, int length, 
			boolean zeroBasedOffsets)
	{
		if(length < 0)
		{
			throw new IllegalArgumentException();
		}
		
		List<Integer> offsets = getOffsets();
		
		int index1 = findInsertionIndex(offsets, offset);
		int index2 = findInsertionIndex(offsets, offset + length);
		
		return subListByIndicesNoCopy(index1, index2, zeroBasedOffsets ? -offset : 0);
	}

	@Override
	public void insert(int offset, TextObject object)
	{
		if(object == null)
		{
			throw new NullPointerException();
		}
		
		int index = findInsertionIndex(fOffsets, offset);
		
		// only one text object is allowed per offset
		if(index < fOffsets.size() && fOffsets.get(index) == offset)
		{
			throw new IllegalArgumentException();
		}
		
		fOffsets.add(index, offset);
		fObjects.add(index, object);
	}
	
	@Override
	public void insert(int offset, TextObjectList other)
	{
		// Each object of other lands at offset plus its offset in other; an offset already taken
		// makes insert throw, and objects added before that clash stay in this list.
		int numObjects = other.countObjects();
		if(numObjects == 0)
		{
			return;
		}
		
		for(int i = 0; i < numObjects; i++)
		{
			int otherObjectOffset = other.offsetAt(i);
			TextObject object = other.objectAt(i);
			
			int objectOffset = offset + otherObjectOffset;
			insert(objectOffset, object);
		}
	}

	@Override
	public void insertRange(int offset, int rangeLength)
	{
		if(rangeLength == 0)
		{
			return;
		}
		
		if(rangeLength < 0)
		{
			throw new IllegalArgumentException();
		}
		
		// shift all TextObjects starting at the insertion index rightwards
		int index = findInsertionIndex(fOffsets, offset);
		
		// Objects at or after the insertion point move right: with offsets 3 and 7, insertRange(3,
		// 2) gives 5 and 9.
		int n = fOffsets.size();
		for(int i = index; i < n; i++)
		{
			int oldOffset = fOffsets.get(i);
			fOffsets.set(i, oldOffset + rangeLength);
		}
	}
	
	@Override
	public void removeRange(int offset, int rangeLength)
	{
		if(rangeLength == 0)
		{
			return;
		}
		
		if(rangeLength < 0)
		{
			throw new IllegalArgumentException();
		}
		
		int index = findInsertionIndex(fOffsets, offset);
		int endOffset = offset + rangeLength;
		int endIndex = findInsertionIndex(fOffsets, endOffset);
		
		// remove all TextObjects strictly contained within [offset, endOffset)
		if(index < endIndex)
		{
			// Example with offsets 2, 5, 9: removeRange(4, 3) covers 4 to 6, drops the object at
			// 5, and the loop below turns 9 into 6, giving 2 and 6.
			fOffsets.removeRange(index, endIndex);
			fObjects.removeRange(index, endIndex);
		}
		
		// update remaining TextObjects' offset
		// beginning with index, shift all offsets leftwards
		int n = fOffsets.size();
		for(int i = index; i < n; i++)
		{
			int oldOffset = fOffsets.get(i);
			fOffsets.set(i, oldOffset - rangeLength);
		}
	}
	
	@Override
	public MutableTextObjectListImpl clone()
	{
		// Going through the collection constructor gives the result its own list instances rather
		// than this object's fields.
		return new MutableTextObjectListImpl(fOffsets, fObjects, 0);
	}
	
	@Override
	public MutableTextObjectListImpl subListByIndices(int index1, int index2,
            int offsetAdjustment)
	{
		return new MutableTextObjectListImpl(
            fOffsets.subList(index1, index2),
            fObjects.subList(index1, index2),
            offsetAdjustment);
	}
	
	@Override
	public TextObjectList subListByIndicesNoCopy(int index1, int index2,
			int offsetAdjustment)
	{
		// Any other range becomes a view that reads this list at each access, so it reflects later
		// edits here.
		if(offsetAdjustment == 0 && index1 == 0 && index2 == fOffsets.size())
		{
			return this;
		}
		
		return new TextObjectSubList(this, index1, index2 - index1, offsetAdjustment);
	}
	
	@Override
    protected List<Integer> getOffsets()
	{
		return fOffsets;
	}
	
	@Override
	protected List<TextObject> getObjects()
	{
		return fObjects;
	}
}
