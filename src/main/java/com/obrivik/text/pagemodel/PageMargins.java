package com.obrivik.text.pagemodel;

import com.obrivik.util.Length;

/**
 * Describes the page margins of a page modelled by the page model.
 */
public class PageMargins implements Cloneable {
	
	/**
	 * The left margin.
	 * @invariant {@link #fLeftMargin} may not be null.
	 * @see #getLeftMargin()
	 * @see #setLeftMargin(Length)
	 */
	private Length fLeftMargin;
	
	/**
	 * The right margin.
	 * @invariant {@link #fRightMargin} may not be null.
	 * @see #getRightMargin()
	 * @see #setRightMargin(Length)
	 */
	private Length fRightMargin;
	
	/**
	 * The top margin.
	 * @invariant {@link #fTopMargin} may not be null.
	 * @see #getTopMargin()
	 * @see #setTopMargin(Length)
	 */
	private Length fTopMargin;
	
	/**
	 * The bottom margin.
	 * @invariant {@link #fBottomMargin} may not be null.
	 * @see #getBottomMargin()
	 * @see #setBottomMargin(Length)
	 */
	private Length fBottomMargin;
	
	/**
	 * Creates a new page margins set with all margins set to zero.
	 */
	public PageMargins() {
		// Delegating keeps the null checks in one place. All four margins start as the same
		// Length.ZERO instance.
		this(Length.ZERO, Length.ZERO, Length.ZERO, Length.ZERO);
	}
	
	/**
	 * Creates new page margins with the specified margins.
	 * @precondition {@code leftMargin}, {@code rightMargin}, {@code topMargin}
	 *               and {@code bottomMargin} may not be null.
	 * @param leftMargin the left margin
	 * @param rightMargin the right margin
	 * @param topMargin the top margin
	 * @param bottomMargin the bottom margin
	 * @throws NullPointerException if either {@code leftMargin}, {@code rightMargin},
	 *                              {@code topMargin}, or {@code bottomMargin} is null
	 */
	public PageMargins(Length leftMargin, Length rightMargin, Length topMargin, Length bottomMargin) {
		// All four are checked before any field is set, so a rejected call builds no object.
		if (leftMargin == null || rightMargin == null || topMargin == null || bottomMargin == null)
			throw new NullPointerException();
		
		fLeftMargin = leftMargin;
		fRightMargin = rightMargin;
		fTopMargin = topMargin;
		fBottomMargin = bottomMargin;
	}
	
	/**
	 * Returns the left margin.
	 * @postcondition result may not be null.
	 * @return the left margin
	 */
	public Length getLeftMargin() {
		return fLeftMargin;
	}
	
	/**
	 * Sets the left margin.
	 * @precondition {@code leftMargin} may not be null.
	 * @param leftMargin the left margin to be set
	 * @throws NullPointerException when {@code leftMargin} is null
	 */
	public void setLeftMargin(Length leftMargin) {
		if (leftMargin == null)
			throw new NullPointerException();
		
		fLeftMargin = leftMargin;
	}
	
	/**
	 * Returns the right margin.
	 * @postcondition result may not be null.
	 * @return the right margin
	 */
	public Length getRightMargin() {
		return fRightMargin;
	}
	
	/** 
	 * Sets the right margin.
	 * @precondition {@code rightMargin} may not be null.
	 * @param rightMargin the right margin to be set
	 * @throws NullPointerException when {@code rightMargin} is null
	 */
	public void setRightMargin(Length rightMargin) {
		if (rightMargin == null)
			throw new NullPointerException();
		
		fRightMargin = rightMargin;
	}
	
	/**
	 * Returns the top margin.
	 * @postcondition result may not be null.
	 * @return the top margin
	 */
	public Length getTopMargin() {
		return fTopMargin;
	}
	
	/**
	 * Sets the top margin.
	 * @precondition {@code topMargin} may not be null.
	 * @param topMargin the top margin to be set
	 * @throws NullPointerException when {@code topMargin} is null
	 */
	public void setTopMargin(Length topMargin) {
		if (topMargin == null)
			throw new NullPointerException();
		
		fTopMargin = topMargin;
	}
	
	/**
	 * Returns the bottom margin.
	 * @postcondition result may not be null.
	 * @return the bottom margin
	 */
	public Length getBottomMargin() {
		return fBottomMargin;
	}
	
	/** 
	 * Sets the bottom margin.
	 * @precondition {@code bottomMargin} may not be null.
	 * @param bottomMargin the bottom margin to be set
	 * @throws NullPointerException when {@code bottomMargin} is null
	 */
	public void setBottomMargin(Length bottomMargin) {
		if (bottomMargin == null)
			throw new NullPointerException();
		
		fBottomMargin = bottomMargin;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// An exact class match is required, so a subclass instance never equals a PageMargins.
		if (obj == null || obj.getClass() != this.getClass())
			return false;
		PageMargins margins = (PageMargins) obj;
		// Margins compare by Length.equals. Header and footer compare their Document by identity
		// instead.
		return fLeftMargin.equals(margins.fLeftMargin) && fRightMargin.equals(margins.fRightMargin)
			&& fTopMargin.equals(margins.fTopMargin) && fBottomMargin.equals(margins.fBottomMargin);
	}
	
	@Override
	public int hashCode() {
		// Each margin is folded in with factor 13 in the order left, right, top, bottom, so
		// swapping two margins usually changes the hash. With hashes 1, 2, 3, 4: 1*13 + 2 = 15,
		// then 15*13 + 3 = 198, then 198*13 + 4 = 2578. Overflow wraps silently.
		return ((fLeftMargin.hashCode()*13 + fRightMargin.hashCode())*13 + fTopMargin.hashCode())*13
		      + fBottomMargin.hashCode();
	}
	
	@Override
	public PageMargins clone() {
		try {
			// The copy is shallow: the four Length objects are shared. Each setter only replaces a
			// reference, so setting a margin on one copy leaves the other untouched.
			return (PageMargins) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);	// cannot occur
		}
	}
	
}
