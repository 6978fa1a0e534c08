/*
 * Holds one paragraph of imported text in a mutable document part built by the given factory,
 * together with two approximated indentation values. It offers the edits an import analysis needs:
 * appending and inserting text, trimming, removing line-break hyphenation and stray line breaks,
 * and recording tracked insertions and removals. Every text edit goes to the one mutable part, and
 * inserted text takes its character style from the neighbouring text, or from the base style when
 * the part is empty. Copies and sub-ranges are made by cloning into a fresh part, and getPart
 * turns a range into an immutable part, restyled if asked.
 */
package com.obrivik.importers.smartimport;

import com.obrivik.edit.TextLevelManager;
import com.obrivik.text.changes.MutableTextChangeList;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.MutableDocumentPart;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.impl.DefaultRemovedText;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of parsed imported text. This is used for some more high level analyzing
 */
public class ImportedTextPart implements Cloneable {

	private final DocumentFactory fDocumentFactory;
	/**
	 * Not final because addPageBreak may swap it for a derived style; getPart hands the current
	 * value to the factory.
	 */
	private ParagraphStyle fParagraphStyle;
	/**
	 * Base character style, used for appended text objects, for text inserted into an empty part
	 * and by removeAnyFormatting.
	 */
	private final CharacterStyle fCharacterStyle;

	/**
	 * Receives every text edit; created once, with the paragraph style current at construction.
	 */
	private final MutableDocumentPart fParagraph;
	/** approximated indentation */
	private float fIndentation;
	/** approximated absolute indentation relative to page */
	private float fRelativeIndentation;


	public ImportedTextPart(DocumentFactory documentFactory) {
		this(documentFactory, "");
	}

	public ImportedTextPart(DocumentFactory documentFactory, String text) {
		this(documentFactory, text, 0);
	}

	public ImportedTextPart(DocumentFactory documentFactory, String text, float indentation) {
		this(documentFactory, text, indentation, 0);
	}

	public ImportedTextPart(DocumentFactory documentFactory, String text, float indentation, float relativeIndentation) {
		fDocumentFactory = documentFactory;
		fParagraphStyle = new ParagraphStyle();
		fCharacterStyle = new CharacterStyle();
		fParagraph = fDocumentFactory.createMutableDocumentPart(fParagraphStyle);
		fIndentation = indentation;
		fRelativeIndentation = relativeIndentation;
		// Empty text is skipped so the part starts with no characters; other text goes through
		// insert and so gets the base style.
		if (text.length() > 0) {
			append(text);
		}
	}

	/**
	 * Cloning constructor. Creates a clone of the given TextPart
	 */
	public ImportedTextPart(ImportedTextPart other) {
		// Shares the factory and both style objects with the source but builds its own mutable
		// part, into which only the text, the character style runs and the text objects are
		// passed; the source's text changes are not among the arguments.
		fDocumentFactory = other.fDocumentFactory;
		fParagraphStyle = other.fParagraphStyle;
		fCharacterStyle = other.fCharacterStyle;
		fParagraph = fDocumentFactory.createMutableDocumentPart(fParagraphStyle);
		fParagraph.insert(0, other.getText(), other.fParagraph.getCharacterStyles(),
			other.fParagraph.getTextObjects());
		fIndentation = other.fIndentation;
		fRelativeIndentation = other.fRelativeIndentation;
	}

	/**
	 * Returns a new TextPart that is a sub part of this one, starting from
	 * <code>startIdx</code> including to <code>endIdx</code> excluding.
	 * @return a new TextPart
	 */
	public ImportedTextPart subPart(int startIdx, int endIdx) {
		if (startIdx > endIdx) {
			throw new IllegalArgumentException();
		}
		// The tail is cut before the head so endIdx still refers to original positions: for length
		// 10 and subPart(2, 5), remove(5, 5) leaves 5 chars, then remove(0, 2) leaves the 3 chars
		// from 2 to 4. An endIdx at or past the length keeps the tail.
		ImportedTextPart newPart = clone();
		int len = newPart.getTextLength();
		if (endIdx < len) {
			newPart.remove(endIdx, len - endIdx);
		}
		if (startIdx > 0) {
			newPart.remove(0, startIdx);
		}
		return newPart;
	}

	/**
	 * Returns an immutable DocumentPart object representing this TextPart.
	 * @return immutable text part
	 * @see #getPart(int, int, ParagraphStyle, CharacterStyle)
	 */
	public DocumentPart getPart() {
		return getPart(fParagraphStyle, fCharacterStyle);
	}

	/**
	 * Returns an immutable DocumentPart object representing this TextPart.
	 * @return immutable text part
	 * @see #getPart(int, int, ParagraphStyle, CharacterStyle)
	 */
	public DocumentPart getPart(ParagraphStyle paragraphStyle, CharacterStyle characterStyle) {
		return getPart(0, getTextLength(), paragraphStyle, characterStyle);
	}

	/**
	 * Returns an immutable DocumentPart object representing the given range of
	 * this TextPart. ParagraphStyle and CharacterStyle is replaced, as given
	 * parameters.
	 *
	 * @return the DocumentPart
	 */
	public DocumentPart getPart(int startIdx, int endIdx, ParagraphStyle paragraphStyle,
		CharacterStyle characterStyle) {
		// Built from the range using this part's own paragraph style, with the range's text
		// objects and text changes.
		DocumentPart part = fDocumentFactory.createDocumentPart(
			fParagraph.getText(startIdx, endIdx),
			fParagraph.getCharacterStyles(startIdx, endIdx), fParagraphStyle,
			fParagraph.getTextObjects(startIdx, endIdx, true),
			fParagraph.getTextChanges(startIdx, endIdx, true));
		// Styles are compared by identity, so the range is restyled through TextLevelManager only
		// when a caller passes different objects.
		if (paragraphStyle != fParagraphStyle || characterStyle != fCharacterStyle) {
			part = TextLevelManager.replaceStyles(part, paragraphStyle, characterStyle,
				fDocumentFactory);
		}
		return part;
	}

	/**
	 * Creates a new Document object using the current DocumentFactory.
	 * @return a new Document.
	 */
	public Document createDocument() {
		return fDocumentFactory.createDocument();
	}

	/**
	 * @return the represented text
	 */
	public String getText() {
		return fParagraph.getText();
	}

	/**
	 * @return the text length.
	 */
	public int getTextLength() {
		return fParagraph.getTextLength();
	}

	public boolean startsWith(String text) {
		return fParagraph.startsWith(text);
	}

	public boolean endsWith(String text) {
		return fParagraph.endsWith(text);
	}

	public TextChangeList getTextChanges() {
		return fParagraph.getTextChanges();
	}

	public CharacterStyleRunList getCharacterStyles() {
		return fParagraph.getCharacterStyles();
	}

	/**
	 * @return the underlying ("default") CharacterStyle.
	 * @see #getCharacterStyles()
	 */
	public CharacterStyle getBaseStyle() {
		return fCharacterStyle;
	}

	public float getIndentation() {
		return fIndentation;
	}

	public void setIndentation(float indentation) {
		fIndentation = indentation;
	}

	public float getRelativeIndentation() {
		return fRelativeIndentation;
	}

	public void setRelativeIndentation(float relativeIndentation) {
		fRelativeIndentation = relativeIndentation;
	}

	public void append(String text, CharacterStyle characterStyle) {
		MutableCharacterStyleRunList charStyles = new MutableCharacterStyleRunList();
		// A single run spans the whole text, so all of it gets the given style whatever the
		// surrounding text uses.
		charStyles.append(characterStyle, text.length());
		fParagraph.insert(getTextLength(), text, charStyles, TextObjectList.EMPTY_LIST);
	}

	public void appendRemovedText(String text, CharacterStyle characterStyle, String user,
		long date) {
		TextChangeInfo info = new TextChangeInfo(user, date, "1").setType(
			TextChangeInfo.Type.REMOVE);
		int idx = getTextLength();
		TextObject lastTextObject = null;
		// An earlier removal is extended only if the last character carries compatible change info
		// and is itself a removed-text object; the assignment inside the condition fetches that
		// object only after the first two checks pass.
		if (idx > 0 && info.isCompatible(fParagraph.textChangeInfoAt(idx - 1))
			&& (lastTextObject = fParagraph.textObjectAt(idx - 1)) instanceof DefaultRemovedText) {
			// append
			Document document = ((DefaultRemovedText) lastTextObject).getRemovedText(null);
			// Adds the text inside the earlier removed-text document, so the part's length does
			// not grow and consecutive removals stay one object.
			document.append(text, characterStyle);
		}
		else {
			// create new
			Document removedText = createDocument();
			removedText.append(text, characterStyle);
			// The removed text fills a single character slot holding the object, so the change
			// info is set on the one-character range starting at idx.
			append(new DefaultRemovedText(removedText));
			// apply change info
			MutableTextChangeList changeList = new MutableTextChangeList();
			changeList.setChange(0, 1, info);
			setTextChanges(idx, 1, changeList);
		}
	}

	public void appendInsertedText(String text, CharacterStyle characterStyle, String user, long date) {
		// Position taken before appending so the insert change covers exactly the new characters,
		// e.g. appending "abc" to a 5-char part marks 5 to 8.
		int idx = getTextLength();
		append(text, characterStyle);
		// apply change info
		MutableTextChangeList changeList = new MutableTextChangeList();
		int length = text.length();
		changeList.setChange(0, length, new TextChangeInfo(user, date, "1").setType(
			TextChangeInfo.Type.INSERT));
		setTextChanges(idx, length, changeList);
	}

	public void append(TextObject textObject) {
		// Objects are inserted with the base style, not the style of the preceding text.
		fParagraph.insert(getTextLength(), textObject, fCharacterStyle);
	}

	public ImportedTextPart append(ImportedTextPart textPart) {
		// Only text, style runs and text objects are carried over; the other part's text changes
		// and indentation are not.
		fParagraph.append(textPart.getText(), textPart.fParagraph.getCharacterStyles(),
			textPart.fParagraph.getTextObjects());
		return this;
	}

	public ImportedTextPart append(DocumentPart documentPart) {
		fParagraph.append(documentPart.getText(), documentPart.getCharacterStyles(),
			documentPart.getTextObjects());
		return this;
	}

	public ImportedTextPart append(String text) {
		return insert(getTextLength(), text);
	}

	public void addPageBreak() {
		// With no parent, a new ParagraphStyle built from the current one replaces it before the
		// flag is set; otherwise the existing style object itself is changed, and clones hold that
		// same object.
		if (fParagraphStyle.getParentStyle() == null) {
			fParagraphStyle = new ParagraphStyle(fParagraphStyle);
		}
		fParagraphStyle.setForcePageBreakAfter(PageType.ANY);
	}

	public ImportedTextPart prependText(String text) {
		return insert(0, text);
	}

	public ImportedTextPart insert(int idx, String text) {
		// Returns before the bounds check, so empty text is accepted at any index.
		if (text.length() == 0) {
			return this;
		}
		CharacterStyle characterStyle = fCharacterStyle;
		int texLength = getTextLength();
		if (idx < 0 || idx > texLength) {
			throw new IllegalArgumentException("illegal offset: " + idx +
				", length: " + texLength);
		}
		// Inserted text continues the style of the character before idx, or of the first character
		// when inserting at the start.
		if (texLength > 0) {
			if (idx == 0) {
				characterStyle = fParagraph.getCharacterStyle(idx);
			}
			else {
				characterStyle = fParagraph.getCharacterStyle(idx - 1);
			}
		}
		MutableCharacterStyleRunList charStyles = new MutableCharacterStyleRunList();
		charStyles.append(characterStyle, text.length());
		fParagraph.insert(idx, text, charStyles, TextObjectList.EMPTY_LIST);
		return this;
	}

	public ImportedTextPart remove(int idx, int count) {
		fParagraph.remove(idx, count);
		return this;
	}

	public ImportedTextPart setTextChanges(int idx, int count, TextChangeList textChangeList) {
		fParagraph.setTextChanges(idx, count, textChangeList);
		return this;
	}

	public void trimBeginning() {
		String text = getText();
		// Removes the prefix up to the index StringUtils reports, only when that index is
		// positive.
		int offset = StringUtils.getFirstNonWhitespaceIndex(text);
		if (offset > 0) {
			fParagraph.remove(0, offset);
		}
	}

	public void trimEnd() {
		int len = getTextLength();
		if (len == 0) {
			return;
		}
		int idx = len;
		// Walks back from the end to the last character that is not whitespace; if every character
		// is whitespace idx reaches 0 and the whole text is removed.
		while (idx > 0) {
			char c = fParagraph.charAt(idx - 1);
			if (!Character.isWhitespace(c) && c != '\n' && c != '\t' && c != '\r') {
				break;
			}
			idx--;
		}
		if (idx < len) {
			fParagraph.remove(idx, len - idx);
		}
	}

	public void trim() {
		trimBeginning();
		trimEnd();
	}

	/**
	 * Removes all CharacterFormatting, and uses the baseCharacterStyle of this
	 * TextPart.
	 */
	public void removeAnyFormatting() {
		// remove character styles
		MutableCharacterStyleRunList charStyles = new MutableCharacterStyleRunList();
		// One run of the base style covering the full length replaces every existing run from 0.
		charStyles.append(fCharacterStyle, fParagraph.getTextLength());
		fParagraph.setCharacterStyles(0, charStyles);
	}

	/**
	 * Removes all artificial hyphenation formats.
	 */
	public void removeHyphenation() {
		// Matches a lowercase letter (ö, ü, ä and ß included), a hyphen, optional whitespace and a
		// newline, then a lowercase letter; keeping one character at each end and replacing the
		// middle with nothing turns "Ver-\nsion" into "Version". Uppercase letters on either side
		// don't match.
		Pattern p = Pattern.compile("([a-zöüäß])([-]\\s*\n)([a-zöüäß])");
		removeMatches(p, 1, 1, "");
	}

	/**
	 * Removes linebreaks inside sentences
	 */
	public void removeUnwantedLinebreaks() {
		// The first class excludes '.', whitespace and '*', so a break after a period is kept; the
		// whitespace around the newline becomes one space, e.g. "word \n next" becomes "word
		// next".
		Pattern p = Pattern.compile("([^.\\s*])(\\s*\n\\s*)(.)");
		removeMatches(p, 1, 1, " ");
	}

	/**
	 * Replaces all occurrences of <code>find</code> with
	 * <code>replace</code>.
	 */
	public void replaceAll(char find, char replace) {
		String replaceString = Character.toString(replace);
		String text = fParagraph.getText();
		int length = text.length();
		// Searches a snapshot of the text; every replacement is one character long, so snapshot
		// indices stay valid, and the character keeps its existing style.
		for (int i = 0; i < length; i++) {
			i = text.indexOf(find, i);
			if (i < 0) {
				break;
			}
			fParagraph.replace(i, 1, replaceString, fParagraph.getCharacterStyle(i));
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("ImportedTextPart: ");
		buf.append(fParagraph);
		return buf.toString();
	}

	@Override
	public ImportedTextPart clone() {
		return new ImportedTextPart(this);
	}

	/**
	 * Replaces the inner part of all matches of given pattern with
	 * <code>replaceText</code>, keeping <code>replaceStart</code> characters
	 * at the start and <code>replaceEnd</code> characters at the end.
	 */
	private void removeMatches(Pattern pattern, int replaceStart, int replaceEnd,
		String replaceText) {
		// Matching runs on a snapshot taken before any edit, so each match position must be
		// shifted left by the net characters removed so far.
		Matcher matcher = pattern.matcher(getText());
		// fix indices for removed text
		int offset = 0;
		while (matcher.find()) {
			int start = matcher.start() + replaceStart;
			int count = matcher.end() - start - replaceEnd;
			remove(start - offset, count);
			insert(start - offset, replaceText);
			// With replaceText " ", a match whose middle is 3 characters removes 3 and inserts 1,
			// so later matches move left by 2. The inserted text takes the style of the preceding
			// character.
			offset += count - replaceText.length();
		}
	}
}
