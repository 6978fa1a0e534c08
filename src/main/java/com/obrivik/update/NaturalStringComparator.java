/*
 * Orders strings so that runs of ASCII digits compare by numeric value and all other runs compare
 * as plain text, so "v9" comes before "v10". staticCompare walks both strings in step, cuts the
 * next run of one character class from each with nextChunk, and lets compareChunks decide. The
 * instance compare delegates to it, so the same logic serves as a Comparator or as a static
 * helper.
 */
package com.obrivik.update;

import java.util.Comparator;

public class NaturalStringComparator implements Comparator<String> {

	private enum CharacterClass {
		DIGIT, OTHER
	}

	@Override
	public int compare(String sSource, String sTarget) {
		return staticCompare(sSource, sTarget);
	}

	/**
	 * Null sorts before any string, and two nulls are equal. Only the sign of the result counts,
	 * since digit chunks return a length difference.
	 */
	public static int staticCompare(String sSource, String sTarget) {
		if (sSource == null)
			return (sTarget == null) ? 0 : -1;
		if (sTarget == null)
			return +1;
		int cSourceLength = sSource.length();
		int cTargetLength = sTarget.length();
		int iSource = 0;
		int iTarget = 0;
		while (iSource != cSourceLength) {
			if (iTarget == cTargetLength)
				return +1;
			CharacterClass ccSource = classify(sSource.charAt(iSource));
			CharacterClass ccTarget = classify(sTarget.charAt(iTarget));
			// Where a digit meets a non-digit at the same point, the rest of each string is
			// compared as plain text.
			if (ccSource != ccTarget)
				return sSource.substring(iSource).compareTo(sTarget.substring(iTarget));
			String sChunkSource = nextChunk(sSource, iSource, ccSource);
			String sChunkTarget = nextChunk(sTarget, iTarget, ccTarget);
			int n = compareChunks(sChunkSource, sChunkTarget, ccSource);
			if (n != 0)
				return n;
			// Each index advances by its own chunk's length, since "007" and "7" tie as chunks yet
			// differ in length.
			iSource += sChunkSource.length();
			iTarget += sChunkTarget.length();
		}
		// Once the source is used up, the strings are equal only if the target is too; otherwise
		// the shorter prefix sorts first.
		return (iTarget == cTargetLength) ? 0 : -1;
	}

	private static CharacterClass classify(char ch) {
		if (ch >= '0' && ch <= '9')
			return CharacterClass.DIGIT;
		return CharacterClass.OTHER;
	}

	private static String nextChunk(String s, int i, CharacterClass cc) {
		// The char at i already has class cc, so every chunk holds at least one char and the
		// caller's loop always advances.
		int n = (i + 1);
		int c = s.length();
		while (n < c && classify(s.charAt(n)) == cc) {
			n++;
		}
		return s.substring(i, n);
	}

	private static int compareChunks(String sChunkSource, String sChunkTarget, CharacterClass cc) {
		if (cc != CharacterClass.DIGIT)
			return sChunkSource.compareTo(sChunkTarget);
		// Numeric chunks: ignore leading zeros, the longer number is larger
		int cppSource = firstNonZeroDigit(sChunkSource);
		int cppTarget = firstNonZeroDigit(sChunkTarget);
		int cNZsource = (sChunkSource.length() - cppSource);
		int cNZtarget = (sChunkTarget.length() - cppTarget);
		// After zeros are stripped, "0120" against "99" gives lengths 3 and 2, so 120 wins; digit
		// strings of equal length compare correctly as text.
		int i = (cNZsource - cNZtarget);
		if (i != 0)
			return i;
		return sChunkSource.substring(cppSource).compareTo(sChunkTarget.substring(cppTarget));
	}

	private static int firstNonZeroDigit(String sChunk) {
		int n = sChunk.length();
		for (int i = 0; i < sChunk.length(); i++) {
			if (sChunk.charAt(i) != '0')
				return i;
		}
		// An all-zero chunk has no significant digits, so "000" ties with "0".
		return n;
	}
}
