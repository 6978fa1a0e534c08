package com.obrivik.ui.swt.text;

import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.style.CharacterStyle;

import java.util.EventObject;

/**
 * This event is issued when text changes occur, either in the text itself or in
 * the styles of text.
 * <p>
 * A listener may cancel the edit using {@link #cancel()}.
 */
public class TextVerifyEvent extends EventObject {

	/**
	 * The type of this verify event
	 */
	public static enum Type {
		/**
		 * A change of text contents will take place
		 */
		TEXT_CHANGE,

		/**
		 * Character style changes will be applied.
		 */
		CHARACTER_STYLE_CHANGE,

		/**
		 * Paragraph style changes will be applied
		 */
		PARAGRAPH_STYLE_CHANGE,

		/**
		 * The current character style that is applied for newly input text is
		 * changing.
		 */
		CURRENT_CHARACTER_STYLE_CHANGE,

		/**
		 * The tracked changes will change
		 */
		TRACKED_CHANGES_CHANGE
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Each constructor sets only the fields of its own type. The others keep 0 or null, so getters
	 * meant for a different type return those defaults.
	 */
	private TextEditor fEditor;
	private Type fEventType;
	/**
	 * cancel() only sets this flag and no method clears it, so a cancellation cannot be undone.
	 */
	private boolean fCanceled = false;

	private int fOffset;
	private int fReplaceLength;
	private DocumentPart fInsertText;
	private TextChangeInfo fTextChangeInfo;
	private CharacterStyleRunList fCharacterStyles;
	private int fParagraphIndex;
	private ParagraphStyleRunList fParagraphStyles;
	private CharacterStyle fCharacterStyle;
	private TextChangeList fTextChanges;

	/**
	 * Create the event
	 * 
	 * @param source
	 *            the text editor this event originates from
	 * @param offset
	 *            the character offset this change starts
	 * @param replaceLength
	 *            the length of text that will be replaced
	 * @param insertText
	 *            the text that will be inserted
	 * @param textChangeInfo
	 *            the text change that will occur
	 */
	public TextVerifyEvent(TextEditor source, int offset, int replaceLength, DocumentPart insertText, TextChangeInfo textChangeInfo) {
		// The source is stored both in EventObject and as a typed field, so getEditor() needs no
		// cast.
		super(source);

		fEditor = source;
		fEventType = Type.TEXT_CHANGE;
		fOffset = offset;
		fReplaceLength = replaceLength;
		fInsertText = insertText;
		fTextChangeInfo = textChangeInfo;
	}

	/**
	 * Create the event
	 * 
	 * @param source
	 *            the text editor this event originates from
	 * @param offset
	 *            the character offset this style change starts
	 * @param characterStyles
	 *            the new styles that will be applied
	 */
	public TextVerifyEvent(TextEditor source, int offset, CharacterStyleRunList characterStyles) {
		super(source);

		fEditor = source;
		fEventType = Type.CHARACTER_STYLE_CHANGE;
		fOffset = offset;
		fCharacterStyles = characterStyles;
	}

	/**
	 * Create the event
	 * 
	 * @param source
	 *            the text editor this event originates from
	 * @param paragraphIndex
	 *            the paragraph index this style change starts
	 * @param paragraphStyles
	 *            the new styles that will be applied
	 * @param offset
	 *            the character offset this paragraph change starts at
	 */
	public TextVerifyEvent(TextEditor source, int paragraphIndex, ParagraphStyleRunList paragraphStyles, int offset) {
		super(source);

		fEditor = source;
		fEventType = Type.PARAGRAPH_STYLE_CHANGE;
		fOffset = offset;
		fParagraphIndex = paragraphIndex;
		fParagraphStyles = paragraphStyles;
	}

	/**
	 * Create the event
	 * 
	 * @param source
	 *            the text editor this event originates from
	 * @param characterStyle
	 *            the new cursor character style which will be applied to the
	 *            next inserted text
	 */
	public TextVerifyEvent(TextEditor source, CharacterStyle characterStyle) {
		super(source);

		fEditor = source;
		fEventType = Type.CURRENT_CHARACTER_STYLE_CHANGE;
		// No offset is given here, so getOffset() returns 0 for this type and toString still
		// prints it.
		fCharacterStyle = characterStyle;
	}

	/**
	 * Create the event
	 * 
	 * @param source
	 *            the text editor this event originates from
	 * @param offset
	 *            the character offset this change starts
	 * @param replaceLength
	 *            the length of text that will be replaced
	 * @param trackedChanges
	 *            the new tracked changes that will be applied
	 */
	public TextVerifyEvent(TextEditor source, int offset, int replaceLength, TextChangeList trackedChanges) {
		// The replace length here is the range whose tracked changes are re-applied, not text that
		// gets replaced.
		super(source);

		fEditor = source;
		fEventType = Type.TRACKED_CHANGES_CHANGE;
		fOffset = offset;
		fReplaceLength = replaceLength;
		fTextChanges = trackedChanges;
	}

	/**
	 * @return the text editor this event originates from
	 */
	public TextEditor getEditor() {
		return fEditor;
	}

	/**
	 * @return the type of this event
	 */
	public Type getEventType() {
		return fEventType;
	}

	/**
	 * Returns the character offset the edit is going to happen at.
	 * 
	 * @return the character offset the change occurs/starts at
	 */
	public int getOffset() {
		return fOffset;
	}

	/**
	 * For the event type {@link Type#TEXT_CHANGE}, returns the number of
	 * characters (starting at the result of {@link #getOffset()}) which are
	 * being replaced. For the event type
	 * {@link Type#TRACKED_CHANGES_CHANGE}, returns the number of characters
	 * (starting at the result of {@link #getOffset()}), for which the tracked
	 * changes are re-applied. Not valid for other events.
	 * 
	 * @return the number of characters to be replaced
	 */
	public int getReplaceLength() {
		return fReplaceLength;
	}

	/**
	 * For the event type {@link Type#TEXT_CHANGE}, returns the text which is
	 * going to be inserted. Not valid for other events.
	 * 
	 * @return the text to insert
	 */
	public DocumentPart getInsertText() {
		return fInsertText;
	}

	/**
	 * For the event type {@link Type#TEXT_CHANGE}, returns the text change for
	 * tracked changes. Not valid for other events.
	 * 
	 * @return the tracked change information
	 */
	public TextChangeInfo getTextChangeInfo() {
		return fTextChangeInfo;
	}

	/**
	 * For the event type {@link Type#CHARACTER_STYLE_CHANGE}, returns the
	 * character styles that are going to be applied. Not valid for other
	 * events.
	 * 
	 * @return the character styles that will be applied
	 */
	public CharacterStyleRunList getCharacterStyles() {
		return fCharacterStyles;
	}

	/**
	 * For the event type {@link Type#PARAGRAPH_STYLE_CHANGE}, returns the
	 * paragraph index the paragraph style is going to be applied at. Not valid
	 * for other events.
	 * 
	 * @return the paragraph index
	 */
	public int getParagraphIndex() {
		return fParagraphIndex;
	}

	/**
	 * For the event type {@link Type#PARAGRAPH_STYLE_CHANGE}, returns the
	 * paragraph style that is going to be applied. Not valid for other events.
	 * 
	 * @return the paragraph style that will be applied
	 */
	public ParagraphStyleRunList getParagraphStyles() {
		return fParagraphStyles;
	}

	/**
	 * For the event type {@link Type#CURRENT_CHARACTER_STYLE_CHANGE}, returns
	 * the new current character style which will be applied to the next
	 * inserted text. Not valid for other events.
	 * 
	 * @return the character style which will be applied to the next inserted
	 *         text
	 */
	public CharacterStyle getCharacterStyle() {
		return fCharacterStyle;
	}

	/**
	 * @return the tracked changes to be applied.
	 */
	public TextChangeList getTextChanges() {
		// This is null for every type except TRACKED_CHANGES_CHANGE.
		return fTextChanges;
	}

	/**
	 * @return whether the event has been canceled
	 */
	public boolean isCanceled() {
		return fCanceled;
	}

	/**
	 * Cancels the verify event
	 */
	public void cancel() {
		fCanceled = true;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("TextVerifyEvent{");
		result.append("type=");
		result.append(fEventType);
		result.append(" fOffset=");
		result.append(fOffset);

		// Each case prints only the fields its constructor sets. TRACKED_CHANGES_CHANGE prints the
		// length but not the change list.
		switch (fEventType) {
		case TEXT_CHANGE:
			result.append(" fReplaceLength=");
			result.append(fReplaceLength);

			// The constructor does not reject a null insert text, so it is checked before its
			// length is read.
			if (fInsertText != null) {
				result.append(" insert length=");
				result.append(fInsertText.getTextLength());
			}

			result.append(" fTextChangeInfo=");
			result.append(fTextChangeInfo);
			break;
		case CHARACTER_STYLE_CHANGE:
			result.append(" CharacterStyles=");
			result.append(fCharacterStyles);
			break;
		case PARAGRAPH_STYLE_CHANGE:
			result.append(" fParagraphIndex=");
			result.append(fParagraphIndex);
			result.append(" fParagraphStyles=");
			result.append(fParagraphStyles);
			break;
		case CURRENT_CHARACTER_STYLE_CHANGE:
			result.append(" fCharacterStyle=");
			result.append(fCharacterStyle);
			break;
		case TRACKED_CHANGES_CHANGE:
			result.append(" fReplaceLength=");
			result.append(fReplaceLength);
			break;
		// A constant added to Type without a case here prints only the type and offset.
		default:
			break;
		}

		result.append('}');
		return result.toString();
	}
}
