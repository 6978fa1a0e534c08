package com.obrivik.util;

public interface ListListener<E>
	{
	/**
	 * Called after an element has been added at the indicated {@code index}.
	 * @param index The index, when the element was added.
	 * @param element The added element.
	 */
	public void elementAdded(int index, E element);
	
	/**
	 * Called after the element at index has been removed.
	 */
	public void elementRemoved(int index, E element);
	}
