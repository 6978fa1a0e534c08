/*
 * Tab stop holding a position and an alignment. The fields are assigned only in the constructor.
 * The two setters return this when the new value equals the current one and otherwise return a new
 * TabStop, so the receiver is never modified. equals and hashCode use both fields.
 */
package com.obrivik.text.style;

import com.obrivik.util.Length;

public class TabStop {
	
	private Length fPosition;
	private TextAlignment fAlignment;
	
	public TabStop(Length position, TextAlignment alignment) {
		fPosition = position;
		fAlignment = alignment;
	}
	
	public Length getPosition() {
		return fPosition;
	}

	public TextAlignment getAlignment() {
		return fAlignment;
	}

	public TabStop setPosition(Length position) {
		if (position.equals(fPosition)) {
			return this;
		}
		return new TabStop(position, fAlignment);
	}

	public TabStop setAlignment(TextAlignment alignment) {
		if (alignment.equals(fAlignment)) {
			return this;
		}
		return new TabStop(fPosition, alignment);
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (object == null || this.getClass() != object.getClass()) {
			return false;
		}
		TabStop other = (TabStop)object;
		return fPosition.equals(other.fPosition)
			&& fAlignment.equals(other.fAlignment);
	}
	
	@Override
	public int hashCode() {
		return 13 * fPosition.hashCode() + fAlignment.hashCode();
	}
	
	@Override
	public String toString() {
		return "TabStop(" +
			fPosition + " " + fAlignment + ")";
	}
}
