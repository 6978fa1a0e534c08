package com.obrivik.ui.swt.text;

/**
 * Represents the selection with anchor and caret.
 *
 */
public class TextSelection {

	/**
	 * The anchor may be greater than the caret. getStart and getEnd normalise the order. No method
	 * changes either field after construction.
	 */
	private int fAnchor;
	private int fCaret;

	/**
	 * Creates a selection with an anchor and a caret position.
	 * 
	 * @param anchor
	 *            Anchor position
	 * @param caret
	 *            Caret position
	 */
	public TextSelection(int anchor, int caret) {
		fAnchor = anchor;
		fCaret = caret;
	}

	/**
	 * Creates a selection with anchor and caret at the same position.
	 * 
	 * @param pos
	 *            the anchor and caret position
	 */
	public TextSelection(int pos) {
		this(pos, pos);
	}

	/**
	 * Copy constructor.
	 * 
	 * @param source
	 *            the selection to copy
	 */
	public TextSelection(TextSelection source) {
		this(source.fAnchor, source.fCaret);
	}

	/**
	 * Checks whether the selection is empty, i.e. spans no text.
	 * 
	 * @return <code>true</code> if the selection is empty or <code>false</code>
	 *         if it spans some text.
	 */
	public boolean isEmpty() {
		return fAnchor == fCaret;
	}

	/**
	 * Returns the anchor position of the selection.
	 */
	public int getAnchor() {
		return fAnchor;
	}

	/**
	 * Returns the caret position of the selection.
	 */
	public int getCaret() {
		return fCaret;
	}

	/**
	 * Returns the text offset where the selection begins (that is whichever
	 * position is smaller: anchor or caret).
	 */
	public int getStart() {
		return Math.min(fAnchor, fCaret);
	}

	/**
	 * Returns the text offset where the selection ends (that is whichever
	 * position is larger: anchor or caret).
	 */
	public int getEnd() {
		return Math.max(fAnchor, fCaret);
	}

	/**
	 * Returns the selection length in characters.
	 */
	public int getLength() {
		// This equals getEnd() - getStart(). Example: anchor 8, caret 3 gives 5.
		return fAnchor < fCaret ? fCaret - fAnchor : fAnchor - fCaret;
	}

	/**
	 * Returns true if the selection contains the character at the specified
	 * position.
	 * 
	 * @param position
	 *            the position to test
	 * @return true if the selection contains the specified position
	 */
	public boolean contains(int position) {
		// End is exclusive: 3..8 contains 3 through 7 but not 8. An empty selection contains
		// nothing.
		return getStart() <= position && position < getEnd();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// Classes are compared exactly, so an instance of a subclass never equals a TextSelection.
		if (obj == null || obj.getClass() != getClass())
			return false;
		TextSelection other = (TextSelection) obj;
		// Equality depends on direction: (3, 8) and (8, 3) cover the same text but are not equal.
		return fAnchor == other.fAnchor && fCaret == other.fCaret;
	}

	@Override
	public int hashCode() {
		// Direction also counts here, which keeps the hash consistent with equals.
		return (fAnchor * 17) + fCaret;
	}

	@Override
	public String toString() {
		return "Selection(" + fAnchor + " -> " + fCaret + ')';
	}
}
