package com.obrivik.ui.swt.pagedtext;

/**
 * Names the paragraph and its cached layout to filter. A filter sets delayedRedraw when it will
 * change the styles later and asks for a redraw itself.
 */
public class TextStyleFilterEvent {
	public int paragraphIndex;
	public PageContentRenderer.CachedTextLayout layout;
	public boolean delayedRedraw;

	public TextStyleFilterEvent(int paragraphIndex, PageContentRenderer.CachedTextLayout layout) {
		this.paragraphIndex = paragraphIndex;
		this.layout = layout;
	}
}
