package com.obrivik.util;

import java.util.Arrays;

public class ObjectUtils
	{
	/**
	 * Check whether a pair of objects are equal. Null values are handled correctly, i.e. two null objects are
	 * considered to be equal for this method.
	 * @param thiz The object on which to invoke {@code equals}.
	 * @param other The object to compare with.
	 * @return True if the two objects are considered to be equal.
	 * @see java.lang.Object#equals(Object)
	 */
	public static boolean areEqual(Object thiz, Object other)
		{
		// Delegates to thiz.equals, so the result is symmetric only if that equals is.
		return thiz != null ? thiz.equals(other) : other == null;
		}
	
	/**
	 * Simultaneously compare two groups of objects. Returns true of all objects compare exactly. If
	 * {@code o1}, {@code o2} and {@code o3} are equal to {@code o4}, {@code o5} and {@code o6}, respectively,
	 * this function will return true.
	 * 
	 * @param objects At least two objects to compare. The number of objects must be evenly divisible by two.
	 * @return True if all the object pairs are equal. Null values are supported. 
	 */
	public static boolean areTuplesEqual(Object... objects)
		{
		// Pairs the first half with the second half: (a, b, x, y) means a equals x and b equals y.
		// With an odd count the last object is ignored; with no objects the result is true.
		int half = objects.length / 2;
		for(int index = 0; index < half; index++)
			{
			if(!areEqual(objects[index], objects[half + index]))
				return false;
			}
		return true;
		}
	
	/**
	 * Same as Arrays.hashCode: a null array hashes to 0, and null elements count as 0.
	 */
	public static int hashCode(Object... objects)
		{
		return Arrays.hashCode(objects);
		}
	
	public static <T extends Comparable<T>> int compare(T fThis, T fOther)
		{
		// Null sorts before any non-null value; two nulls compare equal.
		if(fThis == null)
			return fOther == null ? 0 : -1;
		return fOther == null ? 1 : fThis.compareTo(fOther);
		}

	/**
	 * All of this side's values come first, then all of the other side's. The comparison is
	 * lexicographic, so later fields only break ties, e.g. (1, "b") vs (1, "a") is decided by the
	 * strings.
	 */
	public static <T1 extends Comparable<T1>, T2 extends Comparable<T2>> int compareTuples(T1 fThisT1, T2 fThisT2, T1 fOtherT1, T2 fOtherT2)
		{
		int ret = compare(fThisT1, fOtherT1);
		if(ret != 0)
			return ret;
		return compare(fThisT2, fOtherT2);
		}
	
	public static <T1 extends Comparable<T1>, T2 extends Comparable<T2>, T3 extends Comparable<T3>> int compareTuples(T1 fThisT1, T2 fThisT2, T3 fThisT3, T1 fOtherT1, T2 fOtherT2, T3 fOtherT3)
		{
		int ret = compareTuples(fThisT1, fThisT2, fOtherT1, fOtherT2);
		if(ret != 0)
			return ret;
		return compare(fThisT3, fOtherT3);
		}

	public static <T1 extends Comparable<T1>, T2 extends Comparable<T2>, T3 extends Comparable<T3>, T4 extends Comparable<T4>> int compareTuples(T1 fThisT1, T2 fThisT2, T3 fThisT3, T4 fThisT4, T1 fOtherT1, T2 fOtherT2, T3 fOtherT3, T4 fOtherT4)
		{
		int ret = compareTuples(fThisT1, fThisT2, fThisT3, fOtherT1, fOtherT2, fOtherT3);
		if(ret != 0)
			return ret;
		return compare(fThisT4, fOtherT4);
		}

	public static <T1 extends Comparable<T1>, T2 extends Comparable<T2>, T3 extends Comparable<T3>, T4 extends Comparable<T4>, T5 extends Comparable<T5>> int compareTuples(T1 fThisT1, T2 fThisT2, T3 fThisT3, T4 fThisT4, T5 fThisT5, T1 fOtherT1, T2 fOtherT2, T3 fOtherT3, T4 fOtherT4, T5 fOtherT5)
		{
		int ret = compareTuples(fThisT1, fThisT2, fThisT3, fThisT4, fOtherT1, fOtherT2, fOtherT3, fOtherT4);
		if(ret != 0)
			return ret;
		return compare(fThisT5, fOtherT5);
		}

	public static <T1 extends Comparable<T1>, T2 extends Comparable<T2>, T3 extends Comparable<T3>, T4 extends Comparable<T4>, T5 extends Comparable<T5>, T6 extends Comparable<T6>> int compareTuples(T1 fThisT1, T2 fThisT2, T3 fThisT3, T4 fThisT4, T5 fThisT5, T6 fThisT6, T1 fOtherT1, T2 fOtherT2, T3 fOtherT3, T4 fOtherT4, T5 fOtherT5, T6 fOtherT6)
		{
		int ret = compareTuples(fThisT1, fThisT2, fThisT3, fThisT4, fThisT5, fOtherT1, fOtherT2, fOtherT3, fOtherT4, fOtherT5);
		if(ret != 0)
			return ret;
		return compare(fThisT6, fOtherT6);
		}
	}
