/*
 * Receives document character and paragraph style events, one method for each kind, and each event
 * carries the tracker it came from.
 */
package com.obrivik.text.document;

public interface DocumentStyleListener
{

	public void documentCharacterStyleEventHappened(DocumentCharacterStyleEvent event);
	public void documentParagraphStyleEventHappened(DocumentParagraphStyleEvent event);


}
