/*
 * Maps int indices to elements using a list of entries kept sorted by ascending, unique index, so
 * lookups, puts and removals binary-search for a position. insertIndexRange and removeIndexRange
 * renumber the stored entries as if a span of positions were inserted into or removed from a
 * sequence, letting sparse per-position data follow such edits. The entry set and its iterator are
 * views over that same list and hand out the stored entries themselves, so changes made through
 * them alter the map.
 */
package com.obrivik.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class IndexMap<Element> extends AbstractMap<Integer, Element>
{
	// -----------------------------------------------------------------------------------------------------------------
	// Helpers
	// -----------------------------------------------------------------------------------------------------------------

	private static class IndexedEntry<Element> implements Entry<Integer, Element> {

		/**
		 * Mutable so that range edits can renumber an entry in place without reordering the list.
		 */
		private int fIndex;
		private Element fElement;

		public IndexedEntry(int index, Element element) {
			super();
			fIndex = index;
			fElement = element;
		}

		public int getIndex() {
			return fIndex;
		}

		public void setIndex(int index) {
			fIndex = index;
		}

		// ---------------------------------------------------------------------------------------------------------
		// Entry Interface Implementation
		// ---------------------------------------------------------------------------------------------------------

		@Override
		public Integer getKey()
		{
			return fIndex;
		}

		@Override
		public Element getValue()
		{
			return fElement;
		}

		@Override
		public Element setValue(Element value)
		{
			Element oldElement = fElement;
			fElement = value;
			return oldElement;
		}

		// ---------------------------------------------------------------------------------------------------------
		// Object Implementation
		// ---------------------------------------------------------------------------------------------------------

		@Override
		public boolean equals(Object other)
		{
			// Entries compare and hash by index and element.
			if (other == this)
			{
				return true;
			}
			else if (other == null || other.getClass() != getClass())
			{
				return false;
			}
			else
			{
				IndexedEntry<?> entry = (IndexedEntry<?>)other;
				return fIndex == entry.fIndex && Objects.equals(fElement, entry.fElement);
			}
		}

		@Override
		public int hashCode()
		{
			// For an Integer key this matches the Map.Entry formula key.hashCode() ^
			// value.hashCode(), since an Integer's hash is its value. A null element hashes to 0.
			return fIndex ^ Objects.hashCode(fElement);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Private Members
	// -----------------------------------------------------------------------------------------------------------------

	private BetterArrayList<IndexedEntry<Element>> fEntries;

	// -----------------------------------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------------------------------

	public IndexMap() {
		fEntries = new BetterArrayList<>();
	}

	// ---------------------------------------------------------------------------------------------------------
	// Public
	// ---------------------------------------------------------------------------------------------------------

	public void insertIndexRange(int index, int count) {
		// Shifts every entry at or above index up by count, leaving count unused indices; for
		// example, {2, 5, 9} with insertIndexRange(5, 3) becomes {2, 8, 12}. Order is kept because
		// all shifted entries move by the same amount.
		if (count == 0) return;
		if (count < 0) throw new IllegalArgumentException();
		// STEP 1 - Find where the insertion should alter the map, and shift.
		int startIndex = findInsertionIndex(index);
		int size = fEntries.size();
		for (int i = startIndex; i < size; ++i) {
			IndexedEntry<Element> indexedEntry = fEntries.get(i);
			indexedEntry.setIndex(indexedEntry.getIndex() + count);
		}
	}

	public void removeIndexRange(int index, int count) {
		if (count == 0) return;
		if (count < 0) throw new IllegalArgumentException();
		// STEP 1 - Find the existence where the stuff should be removed.
		int startIndex = findInsertionIndex(index);
		// Entries with indices in [index, index + count) are dropped, and later ones move down by
		// count. For example, {2, 5, 9} with removeIndexRange(3, 4) gives start 1 and end 2,
		// removes 5, and renumbers 9 to 5, leaving {2, 5}.
		int endIndex = findInsertionIndex(index + count);
		// STEP 2 - Remove any existing stuff.
		if (startIndex < endIndex) fEntries.removeRange(startIndex, endIndex);
		// STEP 3 - Collapse indices.
		int size = fEntries.size();
		// Starts at startIndex because, after the removal, the first entry past the range sits
		// there.
		for (int i = startIndex; i < size; ++i) {
			IndexedEntry<Element> indexedEntry = fEntries.get(i);
			indexedEntry.setIndex(indexedEntry.getIndex() - count);
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------------------------------------------

	private int findInsertionIndex(int index) {
		// Lower-bound binary search: returns the position of the first entry whose index is at
		// least index, or size() if there is none. That is both where a new entry goes and where
		// an existing one would be; for {2, 5, 9}, index 5 gives 1 and index 6 gives 2.
		int low = 0;
		int high = fEntries.size();
		while (low < high) {
			int mid = (low + high) / 2;
			IndexedEntry<Element> indexedEntry = fEntries.get(mid);
			if (indexedEntry.getIndex() < index) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	/**
	 * Returns the list position holding exactly this index, or -1 when the lower bound is past the
	 * end or holds a larger index.
	 */
	private int findIndex(int index) {
		int i = findInsertionIndex(index);
		if (i >= fEntries.size()) {
			return -1;
		}
		IndexedEntry<Element> indexedEntry = fEntries.get(i);
		return indexedEntry.getIndex() == index ? i : -1;
	}

	// ---------------------------------------------------------------------------------------------------------
	// AbstractMap Implementation
	// ---------------------------------------------------------------------------------------------------------

	@Override
	public boolean isEmpty()
	{
		return fEntries.isEmpty();
	}

	@Override
	public int size()
	{
		return fEntries.size();
	}

	@Override
	public void clear()
	{
		fEntries.clear();
	}

	@Override
	public boolean containsKey(Object key)
	{
		// Non-Integer keys, including null, can never be present.
		if (!(key instanceof Integer))
		{
			return false;
		}

		int index = (Integer)key;
		return findIndex(index) >= 0;
	}

	@Override
	public boolean containsValue(Object value)
	{
		for (IndexedEntry<Element> entry : fEntries)
		{
			if (Objects.equals(entry.getValue(), value))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public Element get(Object key)
	{
		if (!(key instanceof Integer))
		{
			return null;
		}

		int index = (Integer)key;
		index = findIndex(index);
		return index >= 0 ? fEntries.get(index).getValue() : null;
	}

	@Override
	public Element put(Integer key, Element value)
	{
		// Unboxing means a null key throws NullPointerException. An entry at the lower bound with
		// the same index is updated in place; otherwise a new entry is inserted there, keeping the
		// list sorted.
		int index = key;
		index = findInsertionIndex(index);
		if (index < fEntries.size())
		{
			IndexedEntry<Element> indexedEntry = fEntries.get(index);
			if (indexedEntry.getIndex() == key)
			{
				Element oldValue = indexedEntry.getValue();
				indexedEntry.setValue(value);
				return oldValue;
			}
		}
		fEntries.add(index, new IndexedEntry<>(key, value));
		return null;
	}

	@Override
	public Element remove(Object key)
	{
		if (!(key instanceof Integer))
		{
			return null;
		}

		int index = (Integer)key;
		index = findIndex(index);
		if (index < 0) return null;

		// Removing from the list moves later entries down one position but leaves their indices
		// unchanged, unlike removeIndexRange.
		IndexedEntry<Element> indexedEntry = fEntries.remove(index);
		return indexedEntry.getValue();
	}

	@Override
	public Set<Entry<Integer, Element>> entrySet()
	{
		// Returns a fresh view on each call; it keeps no state of its own and reads fEntries
		// directly.
		return new EntrySet();
	}

	// ---------------------------------------------------------------------------------------------------------
	// Object Implementation
	// ---------------------------------------------------------------------------------------------------------

	@Override
	public boolean equals(Object other)
	{
		// Equal only to an IndexMap of the same class whose entry lists match, which by entry
		// equality means the same indices and elements in the same order.
		if (other == this) // Optimize for reference equality.
		{
			return true;
		}
		else if (other == null || other.getClass() != getClass()) // Other type, or null.
		{
			return false;
		}
		else
		{
			IndexMap<?> map = (IndexMap<?>)other; // Fast cast of type.
			return fEntries.equals(map.fEntries);
		}
	}

	@Override
	public int hashCode()
	{
		return fEntries.hashCode();
	}

	// ---------------------------------------------------------------------------------------------------------
	// Nested Types
	// ---------------------------------------------------------------------------------------------------------

	private static class EntryIterator<Element> implements Iterator<Entry<Integer, Element>>
	{
		private Iterator<IndexedEntry<Element>> fIterator;

		public EntryIterator(Iterator<IndexedEntry<Element>> iterator)
		{
			fIterator = iterator;
		}

		@Override
		public boolean hasNext()
		{
			return fIterator.hasNext();
		}

		@Override
		public Entry<Integer, Element> next()
		{
			// Returns the stored IndexedEntry itself, so calling setValue on it changes the map.
			return fIterator.next();
		}

		@Override
		public void remove()
		{
			// Removal goes to the underlying list iterator, deleting the entry from the map.
			fIterator.remove();
		}
	}

	/**
	 * A live view backed by fEntries, so removing or clearing through it changes the map.
	 */
	private class EntrySet extends AbstractSet<Map.Entry<Integer, Element>> {

		@Override
		public boolean isEmpty()
		{
			return fEntries.isEmpty();
		}

		@Override
		public boolean remove(Object o)
		{
			if (!(o instanceof IndexedEntry))
			{
				return false;
			}

			IndexedEntry<?> entry = (IndexedEntry<?>)o;
			int index = findIndex(entry.getIndex());
			if (index < 0)
			{
				return false;
			}

			fEntries.remove(index);
			return true;
		}

		@Override
		public void clear()
		{
			fEntries.clear();
		}

		@Override
		public boolean contains(Object o)
		{
			if (!(o instanceof IndexedEntry))
			{
				return false;
			}

			IndexedEntry<?> entry = (IndexedEntry<?>)o;
			return findIndex(entry.getIndex()) >= 0;
		}

		@Override
		public Iterator<Entry<Integer, Element>> iterator()
		{
			return new EntryIterator<>(fEntries.iterator());
		}

		@Override
		public int size()
		{
			return fEntries.size();
		}
	}
}
