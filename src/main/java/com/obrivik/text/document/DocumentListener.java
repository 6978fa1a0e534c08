package com.obrivik.text.document;

/**
 * Code that depends on updated style tracker state belongs in textChanged, not textChanging.
 */
public interface DocumentListener
{

	/**
	 * Notifies the listener that text or style has changed, but the style 
	 * tracker listeners have not been informed.
	 */
	public void textChanging(TextChangeEvent event);

	/**
	 * Notifies the listener that text or style has changed and the style 
	 * tracker listeners have been informed.
	 */
	public void textChanged(TextChangeEvent event);
}
