package com.obrivik.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A generic listener list which is optimized for multiple reads (iteration)
 * and rare writes (addition/removal) and low memory consumption for a low
 * amount of listeners.
 * <p>
 * The internal list is replaced by a new unmodifiable copy on each change, so
 * iterating is not affected by listeners being added or removed meanwhile.
 * </p>
 */
public class ListenerList<Listener> implements Iterable<Listener> {

	/** The listeners to notify in order added, or null. */
	private List<Listener> fListeners = null;

	/**
	 * Adds a listener to the list.
	 * 
	 * @param listener The listener to add to the list
	 * @throws IllegalArgumentException if <code>listener</code> is <code>null</code>
	 */
	public final void addListener (Listener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Listener may not be null");
		}
		final List<Listener> listeners;
		if (fListeners != null) {
			// Copy on write: iterators already handed out keep reading the previous list.
			listeners = new ArrayList<Listener>(fListeners);
		} else {
			listeners = new ArrayList<Listener>();
		}
		// Duplicates are not rejected; the same listener can be added twice and is then notified
		// twice.
		listeners.add(listener);
		fListeners = Collections.unmodifiableList(listeners);
	}

	/**
	 * Removes a listener from the list.
	 * 
	 * @param listener The listener to remove from the list
	 */
	public final void removeListener (Listener listener) {
		// Matching uses equals, and only the first equal entry is removed.
		if ((fListeners == null) || !fListeners.contains(listener)) {
			return;
		} else if (fListeners.size() == 1) {
			// The field goes back to null rather than holding an empty list, which isEmpty relies
			// on.
			fListeners = null;
		} else {
			List<Listener> listeners = new ArrayList<Listener>(fListeners);
			listeners.remove(listener);
			fListeners = Collections.unmodifiableList(listeners);
		}
	}

	/**
	 * Removes all listeners from this list.
	 */
	public final void clear () {
		fListeners = null;
	}

	/**
	 * Check if listener has been added to the list.
	 * @param listener The listener to check for
	 * @return <code>true</code> if and only if <code>listener</code> has been
	 *         added to the list previously and hasn&apos;t been removed since
	 * @see #addListener(Object)
	 */
	public final boolean containsListener (Listener listener) {
		if (fListeners == null) {
			return false;
		}
		return fListeners.contains(listener);
	}

	@Override
	public final Iterator<Listener> iterator () {
		// Iterates over the list as it was at this call, even if listeners change meanwhile.
		return getList().iterator();
	}

	public int size () {
		return getList().size();
	}

	public boolean isEmpty () {
		// Valid because fListeners is never left as an empty list.
		return fListeners == null;
	}

	/**
	 * An unmodifiable <code>List</code> of the listeners.
	 * 
	 * @return The list of the listeners; never <code>null</code>
	 */
	private List<Listener> getList () {
		return fListeners != null ? fListeners : Collections.<Listener> emptyList();
	}

}
