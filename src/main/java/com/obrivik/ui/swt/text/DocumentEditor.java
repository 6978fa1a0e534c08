package com.obrivik.ui.swt.text;

import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.style.CharacterStyle;

/**
 * A document editor interface.
 */
public interface DocumentEditor {

	/**
	 * Replaces the text of the given document with the provided text string.
	 */
	public void setText(Document document, String text, CharacterStyle characterStyle);

	/**
	 * Replaces some text with a replacement text.
	 * 
	 * @param document the document	 
	 * @param startChar the start character index from which the text will be replaced
	 * @param length the length of the text that will be replaced
	 * @param replacement the replacement text string
	 * @param characterStyle the character style to be applied to the replacement text
	 * @return the start character index of the inserted replacement text
	 */
	public int replace(Document document, int startChar, int length, String replacement, CharacterStyle characterStyle);

	/**
	 * Replaces some text with a replacement text.
	 * 
	 * @param document the document	 
	 * @param startChar the start character index from which the text will be replaced
	 * @param length the length of the text that will be replaced
	 * @param replacement the text object providing the paragraphs and text runs to insert
	 * @return the start character index of the inserted replacement text
	 */
	public int replace(Document document, int startChar, int length, TextObject replacement);

}
