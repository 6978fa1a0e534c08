/*
 * Holds a fixed run of paragraphs plus the concatenated text and whole-part lists of style runs,
 * text objects and text changes, all indexed by offsets within the part. A part can be empty, a
 * copy of a range of another part, a single text object, or the result of splitting raw text at
 * line breaks. Split and copied parts are built paragraph by paragraph and the whole-part lists
 * are assembled alongside. Text, style and object queries are answered from the whole-part fields,
 * paragraph queries from the list.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.changes.MutableTextChangeList;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable implementation of a document part.
 */
class ImmutableDocumentPart extends AbstractDocumentPart
{
	/** Paragraphs this document part consists of */
	private List<ImmutableParagraph> fParagraphs = new ArrayList<ImmutableParagraph>();
	/**
	 * Concatenation of every paragraph's text; its indices are the offsets used by the three lists
	 * below.
	 */
	private String fText;
	private CharacterStyleRunList fCharacterStyles;
	private TextObjectList fTextObjects;
	private TextChangeList fTextChanges;

	/**
	 * Creates a new, empty immutable document part.
	 */
	public ImmutableDocumentPart() {
		// Even an empty part holds one empty paragraph, here with a default paragraph style.
		initEmptyText(new ParagraphStyle(new ParagraphStyleData()));
	}

	/**
	 * Copies the specified portion of the specified document part.
	 */
	public ImmutableDocumentPart(AbstractDocumentPart part, int offset, int length)
	{
		// The range must lie inside the source part; for example offset 5 with length 10 on a part
		// of length 12 throws.
		if(offset < 0 || length < 0 || offset + length > part.getTextLength())
		{
			String args = "offset: " + offset + ", length: " + length +
					", document length: " + part.getTextLength();
			throw new IllegalArgumentException(args);
		}

		// An empty copy still keeps the paragraph style of the paragraph containing the offset.
		if(length == 0)
			initEmptyText(part.paragraphAt(part.paragraphIndexForOffset(offset)).
					getParagraphStyle());
		else
		{
			final StringBuilder buffer = new StringBuilder();
			final MutableCharacterStyleRunList styles = new MutableCharacterStyleRunList();
			final MutableTextObjectListImpl objects = new MutableTextObjectListImpl();
			final MutableTextChangeList changes = new MutableTextChangeList();

			// Called once for each paragraph portion inside the range, with offset and length
			// relative to that paragraph; fDocumentOffset tracks where the portion starts in the
			// new part, beginning at 0.
			part.visitParagraphParts(new AbstractDocumentPart.ParagraphVisitor() {
				private int fDocumentOffset = 0;

				public boolean visitParagraphPart(Paragraph paragraph, int offset, int length) {
					String text = paragraph.getText(offset, length);
					CharacterStyleRunList characterStyles =
							paragraph.getCharacterStyles(offset, length);
					TextObjectList textObjects =
							paragraph.getTextObjects(offset, length, true);
					TextChangeList textChanges = paragraph.getTextChanges(offset, length, true);

					fParagraphs.add(new ImmutableParagraph(fDocumentOffset,
							paragraph.getParagraphStyle(), text, characterStyles,
							textObjects, textChanges));

					buffer.append(text);
					styles.append(characterStyles);
					objects.insert(fDocumentOffset, textObjects);
					changes.setChanges(fDocumentOffset, textChanges);

					// For example portions of 4 and 6 characters put the second paragraph at
					// offset 4 and give a part of length 10.
					fDocumentOffset += length;
					return false;
				}
			}, offset, length, true);

			fText = buffer.toString();
			fCharacterStyles = styles;
			fTextObjects = objects;
			fTextChanges = changes;
		}
	}

	/**
	 * Creates a new document part which contains the specified text object only.
	 */
	ImmutableDocumentPart(TextObject object, CharacterStyle characterStyle,
			ParagraphStyle paragraphStyle)
	{
		// The part is the object placeholder string with one style run of length 1 and the object
		// at offset 0, wrapped in a single paragraph that shares these same lists.
		fText = TextObject.OBJECT_STRING;
		fCharacterStyles = new MutableCharacterStyleRunList(characterStyle, 1);
		fTextObjects = new MutableTextObjectListImpl(0, object);
		fTextChanges = new MutableTextChangeList();
		fParagraphs.add(new ImmutableParagraph(0, paragraphStyle, fText,
				fCharacterStyles, fTextObjects, fTextChanges));
	}

	/**
	 * Rebuilds the whole-part fields from the paragraphs: text and style runs are appended in list
	 * order, while objects and changes are placed at each paragraph's stored document offset, so
	 * those offsets must match the list order.
	 */
	private ImmutableDocumentPart(List<ImmutableParagraph> paragraphs)
	{
		StringBuilder buffer = new StringBuilder();
		MutableCharacterStyleRunList styles = new MutableCharacterStyleRunList();
		MutableTextObjectListImpl objects = new MutableTextObjectListImpl();
		MutableTextChangeList changes = new MutableTextChangeList();
		for(ImmutableParagraph paragraph : paragraphs)
		{
			buffer.append(paragraph.getText());
			styles.append(paragraph.getCharacterStylesNoCopy());
			objects.insert(paragraph.getDocumentOffset(),
					paragraph.getTextObjectsNoCopy());
			changes.setChanges(paragraph.getDocumentOffset(),
					paragraph.getTextChangesNoCopy());
		}

		// The list is kept as passed, not copied.
		fParagraphs = paragraphs;
		fText = buffer.toString();
		fCharacterStyles = styles;
		fTextObjects = objects;
		fTextChanges = changes;
	}

	public boolean equals(Object obj)
	{
		if(obj == this)
			return true;
		if(obj == null || obj.getClass() != getClass())
			return false;
		ImmutableDocumentPart other = (ImmutableDocumentPart)obj;
		// Compares the paragraph list as well as every derived field.
		return fParagraphs.equals(other.fParagraphs) &&
			fText.equals(other.fText) &&
			fCharacterStyles.equals(other.fCharacterStyles) &&
			fTextObjects.equals(other.fTextObjects) &&
			fTextChanges.equals(other.fTextChanges);
	}

	/**
	 * Creates a new document part, analyzing {@code text} and splitting it into paragraphs. All
	 * paragraphs with undefined characters in them are changed to replace them with a character
	 * that will be displayed in the text.
	 */
	public static ImmutableDocumentPart normalizeText(String text, CharacterStyleRunList styles,
			ParagraphStyle paragraphStyle, TextObjectList objects, TextChangeList changes)
	{
		List<ImmutableParagraph> paragraphs = new ArrayList<ImmutableParagraph>();
		// CRLF is tried before single LF or CR, so a Windows line break counts as one break rather
		// than two.
		Matcher matcher = Pattern.compile("(?:\r\n)|(?:\n)|(?:\r)").matcher(text);
		int startIndex = 0;
		int documentOffset = 0;
		// Stopping when startIndex reaches the end means text ending in a break still leaves an
		// empty final paragraph: for "ab\n" the loop makes "ab\n" at offset 0, then the code after
		// it adds "" at offset 3.
		while(startIndex != text.length() && matcher.find(startIndex))
		{
			String paragraphText = text.substring(startIndex, matcher.start());
			paragraphText = StringUtils.replaceUndefinedCharacters(paragraphText);
			// Every kind of break becomes a single '\n', so for "ab\r\ncd" the first paragraph is
			// "ab\n" with length 3 even though the break took 2 source characters.
			paragraphText += '\n';
			// The lists are sliced starting at startIndex, a position in the source text, with the
			// length of the normalized paragraph text.
			paragraphs.add(new ImmutableParagraph(documentOffset, paragraphStyle,
					paragraphText,
					styles.subList(startIndex, paragraphText.length()),
					objects.subList(startIndex, paragraphText.length(), true),
					changes.subList(startIndex, paragraphText.length(), true)));
			documentOffset += paragraphText.length();
			startIndex = matcher.end();
		}
		// The text after the last break becomes the final paragraph, with no '\n' appended.
		String paragraphText = text.substring(startIndex);
		paragraphText = StringUtils.replaceUndefinedCharacters(paragraphText);
		paragraphs.add(new ImmutableParagraph(documentOffset, paragraphStyle,
				paragraphText,
				new MutableCharacterStyleRunList(styles, startIndex, paragraphText.length()),
				objects.subList(startIndex, paragraphText.length(), true),
				changes.subList(startIndex, paragraphText.length(), true)));
		return new ImmutableDocumentPart(paragraphs);
	}

	//
	// TextObject methods
	//
	public boolean isEmpty()
	{
		return fText.length() == 0;
	}

	public int getTextLength()
	{
		return fText.length();
	}

	//
	// Text-related methods
	//
	public String getText()
	{
		return fText;
	}

	public String getText(int index, int length)
	{
		// substring throws for a range outside the text; the end index is index plus length.
		return fText.substring(index, index + length);
	}

	public CharacterStyleRunList getCharacterStyles()
	{
		// Both the copy and no-copy getters return the same internal list.
		return fCharacterStyles;
	}

	public CharacterStyleRunList getCharacterStyles(int index, int length)
	{
		return fCharacterStyles.subList(index, length);
	}

	public CharacterStyleRunList getCharacterStylesNoCopy()
	{
		return fCharacterStyles;
	}

	public CharacterStyleRunList getCharacterStylesNoCopy(
			int index, int length)
	{
		return fCharacterStyles.subList(index, length);
	}

	//
	// Paragraph-related methods
	//

	public int countParagraphs()
	{
		return fParagraphs.size();
	}

	public Paragraph paragraphAt(int index)
	{
		return fParagraphs.get(index);
	}

	public boolean containsParagraph(Paragraph paragraph)
	{
		// Membership goes through List.contains and therefore through the paragraphs' equals.
		return fParagraphs.contains(paragraph);
	}

	//
	// Text object methods
	//
	public TextObjectList getTextObjects()
	{
		return fTextObjects;
	}

	public TextObjectList getTextObjects(int index, int length,
			boolean shiftIndices)
	{
		// The copying and no-copy variants both delegate to subListNoCopy, so neither makes a copy
		// here.
		return fTextObjects.subListNoCopy(index, length, shiftIndices);
	}

	public TextObjectList getTextObjectsNoCopy()
	{
		return fTextObjects;
	}

	public TextObjectList getTextObjectsNoCopy(int index, int length,
			boolean shiftIndices) {
		return fTextObjects.subListNoCopy(index, length, shiftIndices);
	}

	public TextChangeList getTextChanges() {
		return fTextChanges;
	}

	public TextChangeList getTextChanges(int offset, int length,
			boolean shiftIndices) {
		return fTextChanges.subListNoCopy(offset, length, shiftIndices);
	}

	public TextChangeList getTextChangesNoCopy() {
		return fTextChanges;
	}

	public TextChangeList getTextChangesNoCopy(int offset, int length,
			boolean shiftIndices) {
		return fTextChanges.subListNoCopy(offset, length, shiftIndices);
	}

	//
	// Helper methods
	//
	public boolean isMutable()
	{
		return false;
	}

	private void initEmptyText(ParagraphStyle paragraphStyle)
	{
		fText = "";
		fCharacterStyles = new MutableCharacterStyleRunList();
		fTextObjects = new MutableTextObjectListImpl();
		fTextChanges = new MutableTextChangeList();
		// The single paragraph shares the same list instances as the part's own fields.
		fParagraphs.add(new ImmutableParagraph(0, paragraphStyle,
				fText, fCharacterStyles, fTextObjects, fTextChanges));
	}
}
