package com.obrivik.ui.swt.pagedtext;

import org.eclipse.swt.events.TypedEvent;

/**
 * This event is sent when the caret offset changes in the widget.
 * 
 * @see CaretListener
 */
public class CaretEvent extends TypedEvent {
	
	/**
	 * the offset of the caret
	 */
	public int caretOffset;
	
	static final long serialVersionUID = 3257846571587545489L;
/**
 * Constructs a new instance of this class based on the
 * information in the given event.
 *
 * @param e the PagedTextEvent
 */
CaretEvent(PagedTextEvent e) {
	super(e);
	// The sending event carries the new caret position in its end field, not in start.
	caretOffset = e.end;
}
}
