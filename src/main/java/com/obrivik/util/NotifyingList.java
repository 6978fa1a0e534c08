package com.obrivik.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A notifying list implementation that is implemented in terms of an encapsulated simple list,
 * with hooks to allow subclasses or listeners to be notified when the state of the list changes.
 *
 * @param <E> is the type of the element stored in the list
 */
public class NotifyingList<E> implements List<E>, RandomAccess {

	/**
	 * The list that is wrapped by this notifying list implementation.
	 */
	private final List<E> fList;
		
	/**
	 * The list of listeners that will be notified when the list changes .
	 */
	private ListenerList<ListListener<E>> fListeners;
	
	/**
	 * Constructs a new NotifyingList with an empty list representation.
	 */
	public NotifyingList() {
		// Both constructors make fList an ArrayList, which the RandomAccess declaration and add's
		// return value depend on.
		fList = new ArrayList<E>();
	}
	
	/**
	 * Constructs a new NotifyingList with a copy of the given list as the list representation.
	 * 
	 * @param list is the initial list - should not be <code>null</code>.
	 */
	public NotifyingList(List<E> list) {
		// A copy is stored, so later changes to the given list are not seen here and are not
		// notified.
		fList = new ArrayList<E>(list);
	}
	
	/**
	 * Adds the given listener to this list.
	 * 
	 * @param listener may not be <code>null</code>
	 */
	public void addListener(ListListener<E> listener) {
		// The listener list is created only when it is first needed and is dropped again when it
		// becomes empty.
		if (fListeners == null) {
			fListeners = new ListenerList<ListListener<E>>();
		}
		// ListenerList rejects a null listener with IllegalArgumentException.
		fListeners.addListener(listener);
	}
	
	/**
	 * Removes the given listener from this list.
	 * 
	 * @param listener may not be <code>null</code>
	 */
	public void removeListener(ListListener<E> listener) {
		if (fListeners == null) {
			return;
		}
		fListeners.removeListener(listener);
		// Dropping the empty listener list lets the notify methods return at once.
		if (fListeners.size() == 0) {
			fListeners = null;
		}
	}
	
	
	// -------------------------------------------
	//    Methods to notify when something changes
	// -------------------------------------------

	/**
	 * Notifies this list of a change to its elements. This default implementation just
	 * notifies the listeners of the change. Subclasses can override this to handle the
	 * "element added" notification.
	 * 
	 * @param index is the index of the added element.
	 * @param element is the element that was added.
	 */
	protected void elementAdded(int index, E element) {
		notifyElementAdded(index, element);
	}
	
	/**
	 * Notifies this list of a change to its elements. This default implementation just
	 * notifies the listeners of the change. Subclasses can override this to handle the
	 * "element removed" notification.
	 * 
	 * @param index is the index of the removed element.
	 * @param element is the element that was removed.
	 */
	protected void elementRemoved(int index, E element) {
		notifyElementRemoved(index, element);
	}
	
	/**
	 * Notifies this list's listeners of a change to its elements. Subclasses can invoke this
	 * method or they can override it check for some state before notifying the listeners.
	 * 
	 * @param index is the index of the added element.
	 * @param element is the element that was added.
	 */
	protected void notifyElementAdded(int index, E element) {
		if (fListeners == null) {
			return;
		}
		// Iterates over a snapshot, so listeners added or removed during a notification take
		// effect from the next one.
		for (ListListener<E> listener : fListeners) {
			listener.elementAdded(index, element);
		}
	}
	
	/**
	 * Notifies this list's listeners of a change to its elements. Subclasses can invoke this
	 * method or they can override it check for some state before notifying the listeners.
	 * 
	 * @param index is the index of the removed element.
	 * @param element is the element that was removed.
	 */
	protected void notifyElementRemoved(int index, E element) {
		if (fListeners == null) {
			return;
		}
		for (ListListener<E> listener : fListeners) {
			listener.elementRemoved(index, element);
		}
	}
	

	// -------------------------------------------
	//    List interface methods
	// -------------------------------------------

	/**
	 * Adds the given element to the representation list.
	 * <p>
	 * If the element is successfully added, subclasses or listeners are notified.
	 * </p>
	 * 
	 * @param element is the element to add.
	 * 
	 * @see List#add(Object)
	 */
	public boolean add(E element) {
		// Taken before appending, this is the index of the new element.
		int index = fList.size();
		// ArrayList.add always returns true, so notification always follows.
		if (!fList.add(element)) {
			return false;
		}
		elementAdded(index, element);
		return true;
	}

	/**
	 * Adds the given element to the representation list.
	 * <p>
	 * If the element is successfully added, subclasses or listeners are notified.
	 * </p>
	 * 
	 * @param index is the index at which to add the element.
	 * @param element is the element to add.
	 * 
	 * @see List#add(int, Object)
	 */
	public void add(int index, E element) {
		// An out-of-range index throws before any notification.
		fList.add(index, element);
		elementAdded(index, element);
	}

	/**
	 * Adds the given elements to the representation list.
	 * <p>
	 * If successful, calls <code>elementAdded(index, element)</code> for each element that was added
	 * while iterating through the collection (in the order produced by the collection's iterator).
	 * </p>
	 * 
	 * @param elements the elements to be added to this list; if <code>null</code>, nothing is added.
	 * 
	 * @see List#addAll(Collection)
	 */
	public boolean addAll(Collection<? extends E> elements) {
		return addAll(size(), elements);
	}

	/**
	 * Adds the given elements to the representation list.
	 * <p>
	 * If successful, calls <code>elementAdded(index, element)</code> for each element that was added
	 * while iterating through the collection (in the order produced by the collection's iterator).
	 * </p>
	 * 
	 * @param index is the index at which to add the element.
	 * @param elements the elements to be added to this list; if <code>null</code>, nothing is added.
	 * 
	 * @see List#addAll(int, Collection)
	 */
	public boolean addAll(int index, Collection<? extends E> elements) {
		if (elements == null) {
			return false;
		}
		// Adding an empty collection returns false and notifies nothing.
		if (!fList.addAll(index, elements)) {
			return false;
		}
		// Notifications start only after every element is inserted, so each callback already sees
		// the final list. The count and order rely on elements' size and iterator matching what
		// was inserted.
		int nbrElements = elements.size();
		Iterator<? extends E> iter = elements.iterator();
		for (int i = 0; i < nbrElements; i++) {
			// Consecutive indices, e.g. 3 elements at index 2 are reported at 2, 3 and 4.
			elementAdded(index + i, iter.next());
		}
		return true;
	}

	/**
	 * Clears the underlying list.
     * <p>
     * Notifies listeners for the elements that were removed as the elements are removed.
     * </p>
	 * 
	 * @see List#clear()
	 */
	public void clear() {
		// Removing from the end means no element shifts, and listeners see removals from last to
		// first.
		for (int i = size() - 1; i >= 0; --i) {
			// Goes through remove(int) so each removal is notified.
			remove(i);
		}
	}

	/**
	 * Check if this list representation contains <code>element</code>.
	 * 
	 * @param element is the element to check for.
	 * @return <code>true</code> if this list representation contains <code>element</code>
	 * 
	 * @see List#contains(Object)
	 */
	public boolean contains(Object element) {
		return fList.contains(element);
	}

	/**
	 * Check if this list representation contains all the elements in <code>elements</code>.
	 * 
	 * @param elements is the the collection of elements to check for.
	 * @return <code>true</code> if this list representation contains all the elements of <code>elements</code>
	 * 
	 * @see List#containsAll(Collection)
	 */
	public boolean containsAll(Collection<?> elements) {
		return fList.containsAll(elements);
	}

	/**
	 * Returns the element at the given index from the list representation.
	 * 
	 * @param index the index of the element to return, must be non-negative and less than
	 *            <code>size()</code> 
	 * @return the element at the given position.
	 * 
	 * @see List#get(int)
	 */
	public E get(int index) {
		return fList.get(index);
	}

	/**
	 * Returns the index of the given element in this list representation.
	 * 
	 * @param element is the element for which to get the index
	 * @return the index of the first occurrence of <code>element</code> in this list
	 *         representation, or -1 if this list representation does not contain <code>element</code>.
	 * 
	 * @see List#indexOf(Object)
	 */
	public int indexOf(Object element) {
		return fList.indexOf(element);
	}

	/**
	 * Checks if the list representation is empty.
	 * 
	 * @return <code>true</code> if the list representation contains no elements.
	 * 
	 * @see List#isEmpty()
	 */
	public boolean isEmpty() {
		return fList.isEmpty();
	}

	/**
	 * Returns an iterator for the underlying list.
	 * <p>
	 * Note that removals through the iterator are not notified to subclasses or listeners.
	 * </p>
	 * 
	 * @return an iterator over the elements in this list representation.
	 * 
	 * @see List#iterator()
	 */
	public Iterator<E> iterator() {
		return fList.iterator();
	}
	
	/**
	 * Returns the index of the last occurrence of <code>element</code> in this list.
	 * 
	 * @param element is the element to check for.
	 * @return the index of the last occurrence of <code>element</code> in this list, or -1 if
	 *         <code>element</code> is not in this list.
	 * 
	 * @see List#lastIndexOf(Object)
	 */
	public int lastIndexOf(Object element) {
		return fList.lastIndexOf(element);
	}

	/**
	 * Returns a list iterator of this list representation.
	 * 
	 * @return a list iterator.
	 * 
	 * @see List#listIterator()
	 */
	public ListIterator<E> listIterator() {
		// Changes made through the returned list iterator are not notified.
		return fList.listIterator();
	}

	/**
	 * Returns a list iterator of this list representation, starting at position <code>index</code>.
	 * 
	 * @param index is the index of the first element that will be returned by the iterator; must be
	 *              non-negative and less than or equal to the number of elements in the list representation. 
	 * @return a list iterator.
	 *
	 * @see List#listIterator(int)
	 */
	public ListIterator<E> listIterator(int index) {
		return fList.listIterator(index);
	}

	/**
	 * Removes the given element from this list representation. If the element existed,
	 * subclasses or listeners are notified.
	 * 
	 * @param element is the element to remove.
	 * @return <code>true</code> if this list representation contained <code>element</code>.
	 *
	 * @see List#remove(Object)
	 */
	public boolean remove(Object element) {
		// Only the first equal element is removed.
		int index = fList.indexOf(element);
		if (index < 0) {
			return false;
		}
		// index is an int, so this calls remove(int), which notifies.
		remove(index);
		return true;
	}

	/**
	 * Removes the element at the given index from this list representation. Subclasses or listeners are notified.
	 * 
	 * @param index the index of the element to be removed.
	 * @return the element previously at the specified position.
	 * 
	 * @see List#remove(int)
	 */
	public E remove(int index) {
		E oldElement = fList.remove(index);
		elementRemoved(index, oldElement);
		return oldElement;
	}

	/**
	 * Removes all the given elements in the collection <code>elements</code> from this list representation.
     * <p>
     * Notifies listeners for the elements that were removed as the elements are removed.
     * </p>
	 * 
	 * @param elements are the elements to be removed from this list.
	 * @return <code>true</code> if list representation changed as a result of this call.
	 *
	 * @see List#removeAll(Collection)
	 */
	public boolean removeAll(Collection<?> elements) {
		boolean changed = false;
		for (int i = size() - 1; i >= 0; --i) {
			// Back to front, so removals do not shift indices still to be checked.
			if (elements.contains(fList.get(i))) {
				remove(i);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Retains only the elements in the list representation that are contained in the specified collection.
	 * 
     * <p>
     * Notifies listeners for the elements that were removed as the elements are removed.
     * </p>
	 * 
	 * @param elements is the collection of elements to be retained in this list.
	 * @return <code>true</code> if list representation changed as a result of this call.
	 *
	 * @see List#retainAll(Collection)
	 */
	public boolean retainAll(Collection<?> elements) {
		boolean changed = false;
		for (int i = size() - 1; i >= 0; --i) {
			if (!elements.contains(fList.get(i))) {
				remove(i);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Replaces the element at the specified position in this list with the given element.
	 * <p>
	 * After removing the old element and adding the new one, subclasses or listeners are notified.
	 * </p>
	 * 
	 * @param index specifies the position of the element to replace, must be non-negative and less than
	 *            <code>size()</code>
	 * @param element is the element to be stored at the specified position.
	 * @return the element previously at the specified position.
	 * 
	 * @see List#set(int, Object)
	 */
	public E set(int index, E element) {
		E oldElement = fList.set(index, element);
		// Both notifications come after the replacement, so during elementRemoved the list already
		// holds the new element.
		elementRemoved(index, oldElement);
		elementAdded(index, element);
		return oldElement;
	}

	/**
	 * Returns the number of elements in this list representation.
	 * 
	 * @return the size of the list representation.
	 * 
	 * @see List#size()
	 */
	public int size() {
		return fList.size();
	}

	/**
	 * Get a subset of the underlying list.
	 * 
	 * @param fromIndex the index of the first element to be in the subset.
	 * @param toIndex the index of the last element that should <b>not</b> be in the subset.
	 * @return a view of the given range.
	 * 
	 * @see List#subList(int, int)
	 */
	public List<E> subList(int fromIndex, int toIndex) {
		// Changes made through the returned view are not notified.
		return fList.subList(fromIndex, toIndex);
	}

	/**
	 * Returns an array with the contents of this list.
	 * 
	 * @return an array of elements of this list representation.
	 * 
	 * @see List#toArray()
	 */
	public Object[] toArray() {
		return fList.toArray();
	}

	/**
	 * Returns an array containing all of the elements of this list representation; the runtime type of the returned
	 * array is that of the specified array.
	 * 
	 * @param array is the specification to use for the runtime type of the array to return.
	 * @return an array converted to the right runtime type.
	 * 
	 * @see List#toArray(Object[])
	 */
	public <T> T[] toArray(T[] array) {
		return fList.toArray(array);
	}


	// -------------------------------------------
	//    Object methods
	// -------------------------------------------

	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		// Equal only to a NotifyingList of the same class, never to a plain List with the same
		// elements.
		if ((object == null) || (object.getClass() != this.getClass())) {
			return false;
		}
		@SuppressWarnings("unchecked")
		NotifyingList<E> other = (NotifyingList<E>) object;
		return fList.equals(other.fList);
	}

	@Override
	public int hashCode() {
		return fList.hashCode();
	}

	@Override
	public String toString() {
		return fList.toString();
	}

}
