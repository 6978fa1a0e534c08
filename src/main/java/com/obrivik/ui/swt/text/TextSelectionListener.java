package com.obrivik.ui.swt.text;

/**
 * Is told when the selection of a text editor changes.
 */
public interface TextSelectionListener {

	void selectionChanged(TextSelectionEvent event);
}
