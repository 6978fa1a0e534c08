package com.obrivik.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Utilities for diffing and updating a list when adding or removing elements,
 * such that move/swap operations are avoided when possible. A subset of the
 * common elements that is in the same order in both lists is left untouched.
 * <p>
 * No effort is made to select an optimal ordered subset of the common
 * elements, and elements are compared by equality, not identity.
 * <p>
 * The implementation uses removal by index and <code>List.add(int, Object)</code>,
 * so <code>ArrayList</code>, <code>LinkedList</code> or similar are recommended.
 */
public class ListUtils {

	private final static Logger sLogger = Logger.getLogger(ListUtils.class);

	/**
	 * Transforms <code>oldList</code> to the same state as if it has been
	 * instantiated as <code>new ArrayList<T>(newList)</code>, but without the
	 * overhead of creating a new list. However, no effort is made to find the
	 * optimal transformation from the current order, but a subset in the same
	 * order is only guaranteed not to be rearranged.
	 * 
	 * @param <T> type of contained objects
	 * @param oldList A list that is to be modified
	 * @param newList The contents <code>oldList</code> shall have after this
	 *            call. This list is not modified
	 * @see #updateList(List, List, com.obrivik.util.ListUtils.ListUpdater)
	 */
	public static <T> void updateList (final List<T> oldList, final List<T> newList) {
		// The default updater changes oldList directly, as updateList requires.
		updateList(oldList, newList, new ListUpdater<T>() {

			@Override
			public void add (int index, T element) {
				oldList.add(index, element);
			}

			@Override
			public void remove (int index) {
				oldList.remove(index);
			}

		});
	}

	/**
	 * Transforms <code>oldList</code> to contain all elements of
	 * <code>newList</code>, by removing elements not in the kept ordered subset,
	 * then adding missing elements contained in <code>newList</code>. However,
	 * no effort is made to find the optimal transformation from the current
	 * order, but a subset in the same order is only guaranteed not to be
	 * rearranged.
	 * <p>
	 * The modifications are performed through <code>listUpdater</code>, which
	 * must apply them to <code>oldList</code>, since <code>oldList</code> is read
	 * while updating.
	 * 
	 * @param <T> type of contained objects
	 * @param oldList A list that is to be modified
	 * @param newList The contents <code>oldList</code> shall have after this
	 *            call. This list is not modified
	 * @param listUpdater The code responsible for performing modification
	 */
	public static <T> void updateList (final List<T> oldList, final List<T> newList,
																		 ListUpdater<T> listUpdater) {
		int newListIndex;
		int oldListIndex;
		int keepIndex;
		// Computed before any change to oldList; the loops below rely on this snapshot.
		List<T> partsToKeep = greatestEqualSubset(oldList, newList);

		// Remove elements of oldList that are not kept.
		keepIndex = partsToKeep.size() - 1;
		for (oldListIndex = oldList.size() - 1; oldListIndex >= 0; oldListIndex--) {
			// Walking from the end keeps the indices of elements not yet visited valid after each
			// removal. Kept elements are matched in order from the end of partsToKeep.
			T part = oldList.get(oldListIndex);
			if (keepIndex < 0 || !Objects.equals(part, partsToKeep.get(keepIndex))) {
				if (sLogger.isTraceEnabled()) {
					sLogger.trace("Removing " + part + " at index " + oldListIndex);
				}
				// The next get reads oldList, so the updater must apply the removal to it.
				listUpdater.remove(oldListIndex);
			} else {
				keepIndex--;
			}
		}

		// From here on oldListIndex is the position where the next missing element is inserted.
		oldListIndex = 0;
		keepIndex = 0;
		// Add to oldList the elements present in newList but not oldList
		for (newListIndex = 0; newListIndex < newList.size(); newListIndex++) {
			T part = newList.get(newListIndex);
			// Kept elements are matched in order, so each copy of a duplicate is matched once.
			if (keepIndex >= partsToKeep.size() || !Objects.equals(part, partsToKeep.get(keepIndex))) {
				if (sLogger.isTraceEnabled()) {
					sLogger.trace("Adding " + part + " at index " + oldListIndex);
				}
				// Inserting right after the last kept or inserted element keeps newList's order.
				listUpdater.add(oldListIndex, part);
				oldListIndex++;
			} else {
				// Later missing elements go after this kept one.
				keepIndex++;
				oldListIndex++;
			}
		}
		// Only checked when assertions are enabled.
		assert newList.equals(oldList);
	}

	/**
	 * Finds a subset in the same relative order present in both lists.
	 * <p>
	 * The algorithm implemented is:
	 * <ol>
	 * <li>intersect the lists into candidates (not guaranteed to be equivalent
	 * in case of duplicate elements</li>
	 * <li>compute index change of each element between the two lists (is the
	 * first index of its value)</li>
	 * <li>remove the element with the biggest index change from both candidate
	 * lists</li>
	 * <li>if any index change of the remaining element is non-zero: repeat from
	 * 2</li>
	 * </ol>
	 * 
	 * @param <T> type of contained objects
	 * @param oldList A list to get a subset from
	 * @param newList A list to get a subset from
	 * @return A newly instantiated ordered subset that contains only elements
	 *         present in both input lists (they are never modified)
	 * @see #updateList(List, List, com.obrivik.util.ListUtils.ListUpdater)
	 */
	public static <T> List<T> greatestEqualSubset (List<T> oldList, List<T> newList) {
		List<T> tmpNewList = new ArrayList<T>(newList);
		tmpNewList.retainAll(oldList);
		List<T> tmpOldList = new ArrayList<T>(oldList);
		tmpOldList.retainAll(newList);
		if (sLogger.isTraceEnabled()) {
			sLogger.trace("Common elements: " + tmpNewList.size());
		}
		// Checked only with assertions enabled; it expects each common value to occur equally
		// often in both lists.
		assert tmpNewList.size() == tmpOldList.size();
		// Each pass removes one element, so the loop ends at latest when both lists are empty and
		// maxIndexDiff stays 0.
		for (;;) {
			int maxIndexDiff = 0;
			int biggestIndexDiffPos = -1;
			Object part;
			// For each part of the now equal sized lists, calculate the index
			// change and search for the biggest.
			for (int tmpNewListIndex = 0; tmpNewListIndex < tmpNewList.size(); tmpNewListIndex++) {
				part = tmpNewList.get(tmpNewListIndex);
				int tmpOldListIndex = tmpOldList.indexOf(part);
				int indexDiff = tmpNewListIndex - tmpOldListIndex;
				// The strict comparison keeps the first element found with the largest shift, e.g.
				// old [a,b,c] and new [c,a,b] give shifts -2, 1, 1, so c is removed and [a,b] is
				// kept.
				if (Math.abs(indexDiff) > Math.abs(maxIndexDiff)) {
					maxIndexDiff = indexDiff;
					biggestIndexDiffPos = tmpNewListIndex;
				}
			}
			if (maxIndexDiff == 0) {
				break;
			}

			// Remove it!
			part = tmpNewList.remove(biggestIndexDiffPos);
			// part is typed Object, so this removes the first equal element, not an index.
			tmpOldList.remove(part);
			if (sLogger.isTraceEnabled()) {
				sLogger.trace("Removed " + part + " at index " + biggestIndexDiffPos
						+ " with greatest index delta: " + maxIndexDiff);
			}
		}
		if (sLogger.isTraceEnabled()) {
			sLogger.trace("Keeping parts that have the same order: " + tmpNewList.size());
		}

		assert tmpNewList.equals(tmpOldList);
		// A new list; neither input list is changed.
		return tmpNewList;
	}

	/**
	 * Adaptation to {@link List} so methods for building a {@link List} can be
	 * used unchanged.
	 * <p>
	 * Example usage:
	 * 
	 * <pre>
	 * updateList(
	 * 		oldList,
	 * 		newList,
	 * 		new ListUpdater&lt;T&gt;() {
	 * 			public void add(int index, T element) {
	 * 				oldList.add(index, element);
	 * 			}
	 * 			public void remove(int index) {
	 * 				oldList.remove(index);
	 * 			}
	 * 		}
	 * );
	 * </pre>
	 */
	public static interface ListUpdater<T> {
		/**
		 * Inserts element at index of the list being updated.
		 */
		void add (int index, T element);

		/**
		 * Removes the element at index of the list being updated.
		 */
		void remove (int index);
	}
}
