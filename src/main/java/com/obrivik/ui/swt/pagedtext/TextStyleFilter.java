package com.obrivik.ui.swt.pagedtext;

/**
 * Changes the visual styles of a laid-out paragraph (e.g. spelling underlines) without touching
 * the content.
 */
public interface TextStyleFilter {
	void filterStyles(TextStyleFilterEvent event);
}
