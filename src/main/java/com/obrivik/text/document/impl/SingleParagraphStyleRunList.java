/*
 * Describes a paragraph whose whole length uses one paragraph style, as a list of exactly one run;
 * the one-argument constructor gives that run a length of 1. Because every offset has the same
 * style, a sub-list needs only a length, and iteration hands out the single run once.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.document.ParagraphStyleRun;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.style.ParagraphStyle;

import java.util.Iterator;
import java.util.NoSuchElementException;

class SingleParagraphStyleRunList implements ParagraphStyleRunList
{
	public ParagraphStyleRun fRun;
	
	public SingleParagraphStyleRunList(ParagraphStyle style)
	{
		fRun = new ParagraphStyleRun(style, 1);
	}
	
	public SingleParagraphStyleRunList(ParagraphStyle style, int length)
	{
		fRun = new ParagraphStyleRun(style, length);
	}
	
	public ParagraphStyle getStyle()
	{
		return fRun.getStyle();
	}
	
	@Override
	public int getLength()
	{
		return fRun.getLength();
	}
    
    @Override
    public int countRuns()
    {
        return 1;
    }
    
    @Override
    public ParagraphStyleRun runAt(int index)
    {
        if (index != 0)
        {
            throw new IndexOutOfBoundsException();
        }
        
        return fRun;
    }

	@Override
    public ParagraphStyleRunList subList(int offset, int length)
	{
		return subListNoCopy(offset, length);
	}
	
	@Override
    public ParagraphStyleRunList subListNoCopy(int offset, int length)
	{
		int n = fRun.getLength();
		// With a run of length 5, subListNoCopy(2, 2) yields a new one-run list of length 2, while
		// (4, 2) throws because 6 exceeds 5.
		if(offset < 0 || length < 0 || offset+length > n)
		{
			throw new IndexOutOfBoundsException();
		}
		
		if(length == 0)
		{
			return MutableParagraphStyleRunList.EMPTY_LIST;
		}
		
		if(length == n)
		{
			return this;
		}
		
		// new single-run list with the requested length
		return new SingleParagraphStyleRunList(fRun.getStyle(), length);
	}
	
	@Override
    public ParagraphStyle styleAtOffset(int offset)
	{
		// Valid offsets run from 0 to length minus 1, and all of them give the same style.
		if(offset < 0 || offset >= fRun.getLength())
		{
			throw new IndexOutOfBoundsException();
		}
		
		return fRun.getStyle();
	}
	
	@Override
	public Iterator<ParagraphStyleRun> iterator()
	{
		return new StyleIterator(fRun);
	}
	
	private static class StyleIterator implements Iterator<ParagraphStyleRun>
	{
		private ParagraphStyleRun fRun;
		
		StyleIterator(ParagraphStyleRun run)
		{
			fRun = run;
		}
		
		@Override
        public boolean hasNext()
		{
			return fRun != null;
		}
		
		@Override
        public ParagraphStyleRun next()
		{
			if(fRun == null)
			{
				throw new NoSuchElementException();
			}
			
			ParagraphStyleRun run = fRun;
			// Clearing the field makes hasNext false after the first next, so the run is handed
			// out once.
			fRun = null;
			
			return run;
		}
		
		@Override
        public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
