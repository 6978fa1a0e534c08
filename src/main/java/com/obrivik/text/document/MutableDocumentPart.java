package com.obrivik.text.document;

import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

/**
 * Editable document part. The overloads differ only in how formatting is supplied: one
 * CharacterStyle for all inserted text or a CharacterStyleRunList, an optional ParagraphStyle
 * passed as newParagraphsStyle, an optional TextObjectList of embedded objects, and an optional
 * TextChangeInfo. The variants without TextChangeInfo or newParagraphsStyle take fewer arguments.
 * Otherwise they cover the same operations as the fuller variants.
 */
public interface MutableDocumentPart extends DocumentPart
{
	// Insert the specified string at the specified offset.
	int insert(int offset, String text, CharacterStyle style);

	// Insert the specified string at the specified offset.
	int insert(int offset, String text, CharacterStyle style, TextChangeInfo changeInfo);

	// Insert the specified string at the specified offset.
	int insert(int offset, String text, CharacterStyle style, ParagraphStyle newParagraphsStyle);

	// Insert the specified string at the specified offset.
	int insert(int offset, String text, CharacterStyle style, ParagraphStyle newParagraphsStyle, TextChangeInfo changeInfo);

	// Insert the specified string at the specified offset.
	int insert(int offset, String text, CharacterStyleRunList styleRuns);

	// Insert the specified string at the specified offset.
	int insert(int offset, String text, CharacterStyleRunList styleRuns, ParagraphStyle newParagraphsStyle);

	// Insert the specified string at the specified offset.
	int insert(int offset, String text, CharacterStyleRunList styleRuns, TextObjectList objects);

	// Insert the specified document part at the specified offset.
	int insert(int offset, DocumentPart part);

	// Insert the specified document part at the specified offset.
	int insert(int offset, DocumentPart part, TextChangeInfo changeInfo);

	// Insert the specified object at the specified offset.
	int insert(int offset, TextObject object, CharacterStyle style);

	// Insert the specified object at the specified offset.
	int insert(int offset, TextObject object, CharacterStyle style, TextChangeInfo changeInfo);

	// Append the specified string at the end of this document part.
	int append(String text, CharacterStyle style);

	// Append the specified string at the end of this document part.
	int append(String text, CharacterStyle style, TextChangeInfo changeInfo);

	// Append the specified string at the end of this document part.
	int append(String text, CharacterStyle style, ParagraphStyle newParagraphsStyle);

	// Append the specified string at the end of this document part.
	int append(String text, CharacterStyle style, ParagraphStyle newParagraphsStyle, TextChangeInfo changeInfo);

	// Append the specified string at the end of this document part.
	int append(String text, CharacterStyleRunList styleRuns);

	// Append the specified string at the end of this document part.
	int append(String text, CharacterStyleRunList styleRuns, ParagraphStyle newParagraphsStyle);

	// Append the specified string at the end of this document part.
	int append(String text, CharacterStyleRunList styleRuns, TextObjectList objects);

	// Append the specified document part at the end of this document part.
	int append(DocumentPart part);

	// Remove the specified range of text.
	int remove(int offset, int length);

	// Remove the specified range of text.
	int remove(int offset, int length, TextChangeInfo changeInfo);

	// Replace the specified range of text with another string.
	int replace(int offset, int length, String text, CharacterStyle style);

	// Replace the specified range of text with another string.
	int replace(int offset, int length, String text, CharacterStyle style, TextChangeInfo changeInfo);

	// Replace the specified range of text with another string.
	int replace(int offset, int length, String text, CharacterStyle style, ParagraphStyle newParagraphsStyle);

	// Replace the specified range of text with another string.
	int replace(int offset, int length, String text, CharacterStyle style, ParagraphStyle newParagraphsStyle,
			TextChangeInfo changeInfo);

	// Replace the specified range of text with another string.
	int replace(int offset, int length, String text, CharacterStyleRunList styleRuns);

	// Replace the specified range of text with another string.
	int replace(int offset, int length, String text, CharacterStyleRunList styleRuns, ParagraphStyle newParagraphsStyle);

	// Replace the specified range of text with another string.
	int replace(int offset, int length, String text, CharacterStyleRunList styleRuns, TextObjectList objects);

	// Replace the specified range of text with another document part.
	int replace(int offset, int length, DocumentPart part);

	// replace the specified range of text with another document part.
	int replace(int offset, int length, DocumentPart part, TextChangeInfo changeInfo);

	// Set the contents of this document part to the specified string.
	void setText(String text, CharacterStyle style);

	// Set the contents of this document part to the specified string.
	void setText(String text, CharacterStyle style, ParagraphStyle newParagraphsStyle);

	// Set the contents of this document part to the specified string.
	void setText(String text, CharacterStyleRunList styleRuns);

	// Set the contents of this document part to the specified string.
	void setText(String text, CharacterStyleRunList styleRuns, ParagraphStyle newParagraphsStyle);

	// Set the contents of this document part to the specified string.
	void setText(String text, CharacterStyleRunList styleRuns, TextObjectList objects);

	// Set the contents of this document part to the specified document part.
	void setText(DocumentPart part);

	/**
	 * The span that changes starts at offset. The style run list gives the character styles to
	 * apply there, and a character style event built from such runs takes its length from the run
	 * list.
	 */
	void setCharacterStyles(int offset, CharacterStyleRunList styleRuns);

	/**
	 * Only an offset is given here. The length variant below names the full range the
	 * ParagraphStyle applies to.
	 */
	void setParagraphStyle(int offset, ParagraphStyle paragraphStyle);

	void setParagraphStyle(int offset, int length, ParagraphStyle paragraphStyle);

	/**
	 * Applies a run list of paragraph styles starting at offset.
	 */
	void setParagraphStyles(int offset, ParagraphStyleRunList paragraphStyleRuns);

	/**
	 * Either a full TextChangeList is given for the range, or a single TextChangeInfo that applies
	 * to the whole range.
	 */
	void setTextChanges(int offset, int length, TextChangeList textChanges);

	void setTextChanges(int offset, int length, TextChangeInfo textChangeInfo);
}
