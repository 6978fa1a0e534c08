package com.obrivik.ui.swt.pagedtext;

import org.eclipse.swt.events.TypedEvent;

/**
 * Sent by a {@link PagedTextContent} before its text changes. Line counts are counts of line
 * delimiters.
 */
public class TextChangingEvent extends TypedEvent {
	static final long serialVersionUID = 1L;

	public int start;
	public String newText;
	public int replaceCharCount;
	public int newCharCount;
	public int replaceLineCount;
	public int newLineCount;

	public TextChangingEvent(PagedTextContent content) {
		super(content);
	}
}
