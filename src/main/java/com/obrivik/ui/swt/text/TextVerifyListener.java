package com.obrivik.ui.swt.text;

/**
 * Is asked before a text editor changes its text or styles; it may cancel the change with
 * {@link TextVerifyEvent#cancel()}.
 */
public interface TextVerifyListener {

	void verifyStyledTextAction(TextVerifyEvent event);
}
