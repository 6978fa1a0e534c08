package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.text.document.TextRange;
import com.obrivik.util.BetterArrayList;

import java.util.Collections;
import java.util.List;

/**
 * Collects domain ranges that can be used to calculate an incremental text update, given an edited range.
 */
class EditRanges {
	/** List of sorted modified and/or invalidated domain ranges. */
	private BetterArrayList<TextRange> fRanges = new BetterArrayList<>();
	
	////////////////////////////////////////////////////////////////////////////////
	// public methods
	
	public boolean isEmpty() {
		return fRanges.isEmpty();
	}
	
	/**
	 * Adds a domain range.
	 * If there are other ranges overlapping with or adjacent to the specified range, they are merged with it into a larger range.
	 * @param offset
	 * @param end
	 */
	public void addRange(int offset, int end) {
		// Empty or inverted ranges are ignored, so the list never holds a zero-length range.
		if (offset >= end)
			return;
		
		// This is the first range whose end is at or after offset, so a range ending exactly at
		// offset is merged as adjacent.
		int index = findInsertionIndex(offset);
		int	maxIndex = index;
		int size = fRanges.size(), maxEnd = end;
		// Every following range that starts at or before end is absorbed. For example, with [0,5)
		// and [10,15), adding (5,10) gives the single range [0,15).
		for (int i = index; i < size; ++i) {
			TextRange range = fRanges.get(i);
			if (range.getStart() <= end) {
				maxIndex = i + 1;
				maxEnd = Math.max(maxEnd, range.getEnd());
			} else {
				break;
			}
		}
		
		// Nothing touches the new range, so inserting it at index keeps the list sorted and free
		// of overlaps.
		if (maxIndex == index) {
			fRanges.add(index, new TextRange(offset, end));
		} else {
			TextRange range = fRanges.get(index);
			// The first absorbed range may start after offset, so the merged start is the smaller
			// of the two.
			range.setStart(Math.min(offset, range.getStart()));
			range.setEnd(maxEnd);
			if (index + 1 < maxIndex) {
				// The first range now covers the others, so they are removed.
				fRanges.removeRange(index + 1, maxIndex);
			}
		}
	}
	
	/**
	 * Inserts a domain range.
	 * A range containing the insertion offset is split in two; the ranges after the insertion are shifted by the length.
	 * @param offset
	 * @param length
	 */
	public void insertDomainRange(int offset, int length) {
		if (length <= 0)
			return;
		
		// The inserted span [offset, end) is not itself added to any range; ranges only move
		// around it.
		int end = offset + length;
		int index = findInsertionIndex(offset);
		int size = fRanges.size();
		if (index >= size) {
			// nothing to do
			return;
		}
		
		// check range at index
		TextRange range = fRanges.get(index);
		// A range that ends exactly at offset lies wholly before the insertion and is not shifted.
		if (range.getEnd() > offset) {
			if (range.getStart() < offset) {
				// Splits a range that straddles the offset. For example, [2,8) with 3 inserted at
				// 5 becomes [2,5) and [8,11). Both halves are then skipped by the shift loop.
				fRanges.add(index + 1, new TextRange(end, range.getEnd() + length));
				range.setEnd(offset);
				index += 2;
				size += 1;
			}
		} else {
			index += 1;
		}
		
		// shift the remainder of the ranges
		for (int i = index; i < size; ++i) {
			range = fRanges.get(i);
			range.offsetBy(length);
		}
	}
	
	/**
	 * Removes a domain range.
	 * Ranges touched by the removal are merged into one; the ranges after the removal are shifted back by the length.
	 * @param offset
	 * @param length
	 */
	public void removeDomainRange(int offset, int length) {
		if (length <= 0)
			return;
		
		// endIndex is the last range starting at or before end. When no range starts that early it
		// is 0, not -1.
		int end = offset + length;
		int startIndex = findInsertionIndex(offset), endIndex;
		int size = fRanges.size();
		if (startIndex >= size) {
			// nothing to do
			return;
		}
		
		// find end range
		endIndex = findEndIndex(end);
		
		// sync start & end indices
		if (startIndex <= endIndex) {
			// check range at start index, which now may be the end range
			TextRange range = fRanges.get(startIndex);
			// The range at startIndex overlaps the removed span. It takes in everything up to
			// endIndex, and its end is pulled back by length but not below offset. For example,
			// [2,6) and [8,12) with (4,6) removed become [2,6).
			if (range.getStart() < end) {
				TextRange end0 = fRanges.get(endIndex);
				
				range.setStart(Math.min(range.getStart(), offset));
				range.setEnd(Math.max(end0.getEnd() - length, offset));
				if (range.isEmpty()) {
					// A merged range that collapsed to zero length is removed together with the
					// others.
					--startIndex;	// make the range at [startIndex] be considered as the end range too
				}
			} else {
				// The range at startIndex begins after the removed span, so it is shifted instead
				// of merged.
				--endIndex;	// start and end indices become one
			}
		}
		
		// shift range after the end range, if any
		for (int i = endIndex + 1; i < size; ++i) {
			TextRange range = fRanges.get(i);
			range.offsetBy(-length);
		}
		
		// remove all ranges between start & end indices
		if (startIndex < endIndex) {
			// Drops the ranges absorbed into the one at startIndex.
			fRanges.removeRange(startIndex + 1, endIndex + 1);
		}
	}
	
	/**
	 * Returns the current ranges.
	 * Result is unmodifiable.
	 * @return unmodifiable list of TextRange objects
	 */
	public List<TextRange> getRanges() {
		// This is a live view, so later edits to this object show through it.
		return Collections.unmodifiableList(fRanges);
	}
	
	/**
	 * Returns the current ranges and clears them in one step.
	 * @return list of TextRange objects; modifiable
	 */
	public List<TextRange> getRangesAndClear() {
		// The list is swapped rather than copied and cleared, so the caller keeps the old ranges
		// and owns them.
		BetterArrayList<TextRange> result = fRanges;
		fRanges = new BetterArrayList<TextRange>();
		return result;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// utility methods
	
	private int findInsertionIndex(int offset) {
		// binary search for the insertion index - i.e. the index that follows all ranges which end before the offset
		int size = fRanges.size();
		if (size == 0)
			return 0;
		
		// Requires ranges sorted and non-overlapping. The result is size when every range ends
		// before offset.
		int min = 0, max = size;
		while (min < max) {
			int cmp = (min + max) / 2;
			if (offset > fRanges.get(cmp).getEnd()) {
				min = cmp + 1;
			} else {
				max = cmp;
			}
		}
		
		return min;
	}
	
	private int findEndIndex(int end) {
		// binary search for the end range - i.e. the last range with start <= end
		int size = fRanges.size();
		if (size == 0)
			return -1;
		
		int min = 0, max = size - 1;
		while (min < max) {
			// The midpoint rounds up so that min always advances and the loop ends when max is min
			// + 1.
			int cmp = (min + max + 1) / 2;
			if (end < fRanges.get(cmp).getStart()) {
				max = cmp - 1;
			} else {
				min = cmp;
			}
		}
		
		// This is the last range with start <= end, or 0 if even the first range starts after end.
		return min;
	}
}
