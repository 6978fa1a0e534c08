package com.obrivik.ui.swt.pagedtext;

/**
 * The text shown by a {@link PagedText}: paragraphs ("lines") separated by the line delimiter,
 * plus the line styles the renderer asks for.
 */
public interface PagedTextContent {

	int getCharCount();

	int getLineCount();

	String getLine(int lineIndex);

	int getLineAtOffset(int offset);

	int getOffsetAtLine(int lineIndex);

	String getLineDelimiter();

	String getTextRange(int start, int length);

	void replaceTextRange(int start, int replaceLength, String text);

	void setText(String text);

	/**
	 * Fills the event with the styles of the line; returns false when the content has none.
	 */
	boolean lineGetStyle(LineStyleEvent event);

	void addTextChangeListener(TextChangeListener listener);

	void removeTextChangeListener(TextChangeListener listener);
}
