package com.obrivik.util;

import java.text.Collator;
import java.util.Comparator;

public class StringComparator implements Comparator<String> {
	
	private final Collator fCollator;
	
	/**
	 * Constructs a new string comparator with the locale's default collator.
	 */
	public StringComparator() {
		this(Collator.getInstance());
	}
		
	/**
	 * Constructs a new string comparator with the given collator.
	 */
	public StringComparator(final Collator collator) {
		fCollator = collator;
		// The given collator is modified, not copied.
		fCollator.setStrength(Collator.TERTIARY);
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(String leftString, String rightString) {
		final int leftLength = leftString.length();
		final int rightLength = rightString.length();
		final int minLength = Math.min(leftLength, rightLength);
		int i = 0;
		char leftChar = (char) 0;
		char rightChar = (char) 0;
		for (; i < minLength; i++) {
			leftChar = leftString.charAt(i);
			rightChar = rightString.charAt(i);
			if (leftChar != rightChar) {
				break;
			}
		}
		// Also reached when one string is a prefix of the other, or either is empty, since both
		// chars then hold the same value; the shorter string sorts first.
		if (leftChar == rightChar) {
			return leftLength - rightLength;
		} else if (Character.isDigit(leftChar)) {
			/*
			 * Character-wise mismatch where leftChar is a digit.
			 */
			if (!Character.isDigit(rightChar)) {
				/*
				 * Here we choose to put strings with an earlier digit behind ones with an earlier non-digit.
				 */
				return 1;
			} else {
				// Both left and right are digits, and have moved i to the index where leftChar and rightChar are different digits.
				int j = i + 1;
				// j and k end after the digit runs that start at the mismatch, e.g. "foo9" vs
				// "foo10" gives j = 4 and k = 5, so "foo9" sorts first.
				for ( ; j < leftLength && Character.isDigit(leftString.charAt(j)); j++) {
					// Just continuing.
				}
				int k = i + 1;
				for ( ; k < rightLength && Character.isDigit(rightString.charAt(k)); k++) {
					// Just continuing.
				}
				if (k == j) {
					/*
					 * Both digit runs have the same length, so the first differing digit decides,
					 * a typical case would be "foo8.jpg" and "foo9.jpg".
					 */
					return leftChar - rightChar;
				} else {
					/* Put the string with a bigger number later, e.g.
					 * "foo0.jpg", "foo9.jpg", "foo10.jpg", "foo11.jpg" (not alphabetically) 
					 */ 
					return j - k;
				}
			}
		} else if (Character.isDigit(rightChar)) {
			// right string has a numeric first
			return -1;
		} else {
			final String leftSubstring = leftString.substring(i);
			final String rightSubstring = rightString.substring(i);
			// The collator compares only the parts after the common prefix.
			return fCollator.compare(leftSubstring, rightSubstring);
		}
	}


}
