/*
 * Hash key pairing a nearest named ancestor with style data, used by StyleSet to group styles that
 * resolve identically. The ancestor may be null, but the data must not be, because equals and
 * hashCode call it directly.
 */
package com.obrivik.text.style;

public class StyleKey<Style, StyleData> {

	private final Style fAncestorStyle;
	private final StyleData fStyleData;
	
	public StyleKey(Style ancestorStyle, StyleData styleData) {
		fAncestorStyle = ancestorStyle;
		fStyleData = styleData;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (object == null || object.getClass() != this.getClass()) {
			return false;
		}
		StyleKey other = (StyleKey)object;
		return (fAncestorStyle != null
			? fAncestorStyle.equals(other.fAncestorStyle)
			: other.fAncestorStyle == null)
			&& fStyleData.equals(other.fStyleData);
	}

	@Override
	public int hashCode() {
		// A null ancestor contributes nothing, so keys that differ only in a null versus non-null
		// ancestor still compare unequal through equals.
		int result = fStyleData.hashCode();
		if (fAncestorStyle != null) {
			result = 17 * result + fAncestorStyle.hashCode();
		}
		return result;
	}
}
