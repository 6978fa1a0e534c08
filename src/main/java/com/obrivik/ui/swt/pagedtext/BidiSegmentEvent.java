package com.obrivik.ui.swt.pagedtext;

import org.eclipse.swt.events.TypedEvent;

/**
 * Asks for the bidi segments of a line.
 */
public class BidiSegmentEvent extends TypedEvent {
	static final long serialVersionUID = 1L;

	public int lineOffset;
	public String lineText;
	public int[] segments;
	public char[] segmentsChars;

	public BidiSegmentEvent(PagedTextEvent e) {
		super(e);
		lineOffset = e.detail;
		lineText = e.text;
	}
}
