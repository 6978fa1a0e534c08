/*
 * SWT typed event whose source is the PagedTextContent; it adds no fields.
 */
package com.obrivik.ui.swt.pagedtext;

import org.eclipse.swt.events.TypedEvent;

public class TextChangedEvent extends TypedEvent {

	static final long serialVersionUID = 3258696524257835065L;

	public TextChangedEvent(PagedTextContent source) {
		super(source);
	}

}
