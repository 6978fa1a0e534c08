package com.obrivik.ui.swt.text;

import java.util.EventObject;

/**
 * Sent to {@link TextSelectionListener}s when the selection of a text editor changed.
 */
public class TextSelectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final TextSelection fSelection;

	public TextSelectionEvent(TextEditor source, TextSelection selection) {
		super(source);
		fSelection = selection;
	}

	/**
	 * @return the new selection
	 */
	public TextSelection getSelection() {
		return fSelection;
	}
}
