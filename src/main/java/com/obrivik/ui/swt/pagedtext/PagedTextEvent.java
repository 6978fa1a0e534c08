/*
 * Carries one line's style data as an SWT event, with public fields a listener can fill in for the
 * text engine and renderer to read, such as alignment, indents, spacing, bullet, tab stops and
 * style ranges.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.Font;
import com.obrivik.textengine.Renderer;
import com.obrivik.textengine.TextEngine;
import com.obrivik.textengine.TextStyleRange;

import org.eclipse.swt.widgets.Event;

/**
 * Untyped event of the paged text, carrying the line style data between content and renderer.
 */
public class PagedTextEvent extends Event {
	public TextEngine textEngine;
	public Renderer renderer;
	public int alignment;
	public float indent;
	public float wrapIndent;
	public float rightIndent;
	public float lineSpacing;
	public float glyphSpacing;
	public float paragraphSpacingTop;
	public float paragraphSpacingBottom;
	public boolean justify;
	public Bullet bullet;
	public int bulletIndex;
	public int flags;
	public Font lineFont;
	public float[] tabStops;
	public int[] tabAlignments;
	public int[] ranges;
	public TextStyleRange[] styles;

	public PagedTextEvent(PagedTextContent content) {
		super();
		// Stores the content in the inherited data field, so each listener can reach the content
		// the event came from.
		data = content;
	}
}
