package com.obrivik.model;

import java.util.Iterator;

/**
 * <p>A filtering iterator for the model objects.</p>
 * 
 */
public final class FilteringScriptElementIterator implements Iterator<ScriptElement> {
	private final ScriptElementFilter fFilter;
	private final Iterator<ScriptElement> fIterator;
	/**
	 * Null marks exhaustion, so a null element that the filter accepts ends the iteration early.
	 */
	private ScriptElement fNextElement;
	
	public FilteringScriptElementIterator(ScriptElementFilter filter, Iterator<ScriptElement> iterator) {
		fFilter = filter;
		fIterator = iterator;
		// The first match is fetched here so hasNext never advances the underlying iterator; the
		// filter runs on each element ahead of the caller.
		fNextElement = findNextElement();
	}
	
	/**
	 * Returns <tt>true</tt> if the iteration has more elements. (In other
	 * words, returns <tt>true</tt> if <tt>{@link #next()}</tt> would
	 * return an element rather than throwing an exception.)
	 * 
	 * @return <tt>true</tt> if the iterator has more elements.
	 */
	public boolean hasNext() { return fNextElement != null; }

	/**
	 * Returns the next element in the iteration.
	 * 
	 * @return the next element in the iteration.
	 */
	public ScriptElement next() {
		if(fNextElement == null) throw new IndexOutOfBoundsException("No more elements");
		ScriptElement element = fNextElement;
		// The following match is fetched before returning, so the underlying iterator always runs
		// one accepted element ahead.
		fNextElement = findNextElement();
		return element;
	}

	/**
	 * Removes from the underlying collection the last element returned
	 * by the iterator (optional operation). This method can be called
	 * only once per call to <tt>next</tt>. The behavior of an iterator
	 * is unspecified if the underlying collection is modified while the
	 * iteration is in progress in any way other than by calling this
	 * method.
	 * <p>
	 * This method is not allowed by this iterator. It throws an <CODE>{@link UnsupportedOperationException}</CODE> always.
	 * 
	 * @exception UnsupportedOperationException if the <tt>remove</tt>
	 *		  operation is not supported by this Iterator.
	 */
	public void remove() { throw new UnsupportedOperationException("remove"); }

	/**
	 * Finds the next element satisfying the filter criteria.
	 * 
	 * @return the found element, or <CODE>null</CODE> if none could be found.
	 */
	private ScriptElement findNextElement() {
		while(fIterator.hasNext()) {
			ScriptElement next = fIterator.next();
			if(fFilter.accept(next))
				return next;
		}
		return null;
	}
}
