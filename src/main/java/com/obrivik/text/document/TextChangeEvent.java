/*
 * Describes one change to a Document: the start offset, the affected length, and the old and new
 * values for one kind of change, which is replaced text, character styles, paragraph styles or a
 * tracked-change list. Each constructor fills only the pair of fields for its kind and leaves the
 * others null. The is...Event methods tell the kinds apart by testing which fields are set.
 * TextPositionTracker reads getText and getReplacedText to move its positions.
 */
package com.obrivik.text.document;

import com.obrivik.text.changes.TextChangeList;

import java.util.EventObject;

public class TextChangeEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private Document fDocument;
	private int fOffset;
	private int fLength;

	private DocumentPart fReplacedText;
	private DocumentPart fText;

	private CharacterStyleRunList fReplacedCharacterStyles;
	private CharacterStyleRunList fCharacterStyles;

	private ParagraphStyleRunList fReplacedParagraphStyles;
	private ParagraphStyleRunList fParagraphStyles;

	private TextChangeList fReplacedTextChanges;
	private TextChangeList fTextChanges;

	public TextChangeEvent(Document document, int offset, DocumentPart replacedText, DocumentPart text)
	{
		super(document);

		fDocument = document;
		fOffset = offset;
		// For a text replacement the length is that of the removed part, so a pure insertion has
		// length zero; replacedText must not be null here.
		fLength = replacedText.getTextLength();
		fReplacedText = replacedText;
		fText = text;
	}

	public TextChangeEvent(Document document, int offset, CharacterStyleRunList replacedCharacterStyles,
			CharacterStyleRunList characterStyles)
	{
		super(document);

		fDocument = document;
		fOffset = offset;
		// For character styles the length comes from the new style runs rather than from a
		// separate argument.
		fLength = characterStyles.getLength();
		fReplacedCharacterStyles = replacedCharacterStyles;
		fCharacterStyles = characterStyles;
	}

	public TextChangeEvent(Document document, int offset, int length, ParagraphStyleRunList replacedParagraphStyles,
			ParagraphStyleRunList paragraphStyles)
	{
		super(document);

		fDocument = document;
		fOffset = offset;
		// Paragraph-style and tracked-change events take their length explicitly.
		fLength = length;
		fReplacedParagraphStyles = replacedParagraphStyles;
		fParagraphStyles = paragraphStyles;
	}

	public TextChangeEvent(Document document, int offset, int length, TextChangeList replacedTextChanges,
			TextChangeList textChanges)
	{
		super(document);

		fDocument = document;
		fOffset = offset;
		fLength = length;
		fReplacedTextChanges = replacedTextChanges;
		fTextChanges = textChanges;
	}

	public Document getDocument()
	{
		return fDocument;
	}

	public int getOffset()
	{
		return fOffset;
	}

	// Replaced or removed range text length
	public int getLength()
	{
		return fLength;
	}

	public DocumentPart getReplacedText()
	{
		return fReplacedText;
	}

	public DocumentPart getText()
	{
		return fText;
	}

	public CharacterStyleRunList getReplacedCharacterStyles()
	{
		return fReplacedCharacterStyles;
	}

	public CharacterStyleRunList getCharacterStyles()
	{
		return fCharacterStyles;
	}

	public ParagraphStyleRunList getReplacedParagraphStyles()
	{
		return fReplacedParagraphStyles;
	}

	public ParagraphStyleRunList getParagraphStyles()
	{
		return fParagraphStyles;
	}

	public TextChangeList getReplacedTextChanges()
	{
		return fReplacedTextChanges;
	}

	public TextChangeList getTextChanges()
	{
		return fTextChanges;
	}

	public boolean isTextChangeEvent()
	{
		// True when none of the style or tracked-change fields is set, which is the case for
		// events built by the text constructor.
		return (fCharacterStyles == null && fParagraphStyles == null && fTextChanges == null);
	}

	public boolean isCharacterStylesOnlyEvent()
	{
		return (fCharacterStyles != null);
	}

	public boolean isParagraphStylesOnlyEvent()
	{
		return (fParagraphStyles != null);
	}

	public boolean isTextChangesOnlyEvent()
	{
		return (fTextChanges != null);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("TextChangeEvent: ");
		sb.append(getOffset());
		// Prints the affected range as start - end. For example, offset 5 and length 3 give
		// "TextChangeEvent: 5 - 8", followed by ", insert 2" when two characters are inserted.
		if (getLength() > 0) {
			sb.append(" - ");
			sb.append(getOffset() + getLength());
		}
		DocumentPart insertText = getText();
		if (insertText != null) {
			sb.append(", insert ");
			sb.append(insertText.getTextLength());
		}
		if (isCharacterStylesOnlyEvent()) {
			sb.append(", isCharacterStylesOnlyEvent");
			sb.append(", old styles: ");
			// Both old and new runs are printed, so the replaced runs must be non-null for a
			// character-style event.
			for (CharacterStyleRun styleRun : fReplacedCharacterStyles) {
				sb.append(styleRun.toString());
			}
			sb.append(", new styles: ");
			for (CharacterStyleRun styleRun : fCharacterStyles) {
				sb.append(styleRun.toString());
			}
		}
		if (isParagraphStylesOnlyEvent()) {
			sb.append(", isParagraphStylesOnlyEvent");
			sb.append(", old styles: ");
			for (ParagraphStyleRun styleRun : fReplacedParagraphStyles) {
				sb.append(styleRun.toString());
			}
			sb.append(", new styles: ");
			for (ParagraphStyleRun styleRun : fParagraphStyles) {
				sb.append(styleRun.toString());
			}
		}

		return sb.toString();
	}
}
