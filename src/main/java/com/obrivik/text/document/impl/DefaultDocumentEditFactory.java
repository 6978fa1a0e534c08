/*
 * Builds and runs the undoable edits for a DefaultDocument: text insert, remove and replace,
 * character style runs, paragraph style runs and text change lists. Each edit keeps both old and
 * new state and applies it through the document's NoUndo methods, so replaying an edit records no
 * further edit. Every edit starts in the done state, because the caller has already applied the
 * change. Undo and redo flip fDone, throw when called out of turn, and wrap the document change in
 * started and finished progress events. One-character text edits can absorb later one-character
 * edits, so a run of typing or deleting undoes as one step.
 */
package com.obrivik.text.document.impl;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.Messages;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.TextUndoProgressEvent;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;
import com.obrivik.undo.UndoableEdit;

import org.apache.log4j.Logger;

/**
 * <p>
 * Internal use only. This class encapsulates the edit information/logic for the
 * default document implementation as undoable edit implementations.
 * </p>
 */
class DefaultDocumentEditFactory {

	private static final Logger sLogger = Logger.getLogger(DefaultDocumentEditFactory.class);
	/**
	 * Largest gap in milliseconds between the creation times of two text edits that addEdit will
	 * still merge; edits made at 5000 and 5900 merge, edits made at 5000 and 6100 do not.
	 */
	private static  long COALESCING_TIME_LIMIT = 1000L;
	private final I18n fI18n;

	DefaultDocumentEditFactory(I18n i18n) {
		this.fI18n = i18n;
	}
	
	/**
	 * The paragraph style passed here becomes the old first paragraph style, which is restored on
	 * the paragraph at offset when the insert is undone.
	 */
	UndoableEdit createInsertTextEdit(DefaultDocument doc, int offset, DocumentPart newText, ParagraphStyle paraStyle) {
		return new EditText(fI18n.format(Messages.TEXT_EDITOR_TEXT_INSERT), doc, offset, null, newText, paraStyle, null);
	}

	/**
	 * The paragraph style passed here becomes the old last paragraph style, which is restored
	 * where the reinserted text ends when the removal is undone.
	 */
	UndoableEdit createRemoveTextEdit(DefaultDocument doc, int offset, DocumentPart oldText, ParagraphStyle paraStyle) {
		return new EditText(fI18n.format(Messages.TEXT_EDITOR_TEXT_REMOVE), doc, offset, oldText, null, null, paraStyle);
	}

	/**
	 * On undo both styles are put back: the first at offset, the last at the end of the restored
	 * old text.
	 */
	UndoableEdit createReplaceTextEdit(DefaultDocument doc, int offset, DocumentPart oldText, DocumentPart newText,
									   ParagraphStyle oldParaStyle, ParagraphStyle newParaStyle) {
		return new EditText(fI18n.format(Messages.TEXT_EDITOR_TEXT_REPLACE), doc, offset, oldText, newText, oldParaStyle,
				newParaStyle);
	}

	UndoableEdit createSetCharacterStylesEdit(DefaultDocument doc, int offset, CharacterStyleRunList oldStyles,
											  CharacterStyleRunList newStyles) {
		return new SetCharacterStyles(doc, offset, oldStyles, newStyles);
	}

	UndoableEdit createSetParagraphStylesEdit(DefaultDocument doc, int paragraphIndex, ParagraphStyleRunList oldStyles,
											  ParagraphStyleRunList newStyles) {
		return new SetParagraphStyles(doc, paragraphIndex, oldStyles, newStyles);
	}

	UndoableEdit createSetTextChangesEdit(DefaultDocument doc, int offset, int length, TextChangeList oldChanges,
										  TextChangeList newChanges) {
		return new SetTextChanges(doc, offset, length, oldChanges, newChanges);
	}

	/**
	 * Holds the target document and the done flag shared by all edits; canUndo and canRedo read
	 * only fDone. Merging and replacing other edits is refused unless a subclass overrides it.
	 */
	abstract class EditBase implements UndoableEdit {

		protected final DefaultDocument fDocument;
		protected boolean fDone;

		private EditBase(DefaultDocument doc) {
			fDocument = doc;
			// The edit is created after its change is already in the document, so the first legal
			// call is undo.
			fDone = true;
		}

		@Override
		public boolean addEdit(UndoableEdit anEdit) {
			return false;
		}

		@Override
		public boolean canRedo() {
			return !fDone;
		}

		@Override
		public boolean canUndo() {
			return fDone;
		}

		@Override
		public void die() {
		}

		@Override
		public boolean isSignificant() {
			return true;
		}

		@Override
		public boolean replaceEdit(UndoableEdit anEdit) {
			return false;
		}

		@Override
		public String getRedoPresentationName() {
			// The localized undo or redo template is expected to hold the %EditName% token, which
			// is replaced by this edit's presentation name.
			return fI18n.format(Messages.PROPERTIES_REDO).replaceAll("%EditName%", getPresentationName());
		}

		@Override
		public String getUndoPresentationName() {
			return fI18n.format(Messages.PROPERTIES_UNDO).replaceAll("%EditName%", getPresentationName());
		}
	}

	/**
	 * Text edit whose kind follows from which parts are null: no old text means insert, no new
	 * text means remove, both present means replace. Neither present is a no-op, which coalescing
	 * can produce.
	 */
	class EditText extends EditBase {

		private String fPresentationName;
		private int fOffset;
		private DocumentPart fOldText;
		private DocumentPart fNewText;
		private ParagraphStyle fOldFirstParagraphStyle;
		private ParagraphStyle fOldLastParagraphStyle;
		/**
		 * Creation time in milliseconds; it is never updated after a merge, so the coalescing
		 * window counts from the first keystroke of the run.
		 */
		private long fTimeStamp;
		/**
		 * Decided once, at construction; a merged edit keeps this flag, so it goes on absorbing
		 * further keystrokes.
		 */
		private boolean fCanCoalesce;

		EditText(String word, DefaultDocument doc, int offset, DocumentPart oldText, DocumentPart newText,
				 ParagraphStyle oldParaStyleStart, ParagraphStyle oldParaStyleEnd) {
			
			super(doc);
			this.fPresentationName = word;
			this.fOffset = offset;
			this.fOldText = oldText;
			this.fNewText = newText;
			this.fOldFirstParagraphStyle = oldParaStyleStart;
			this.fOldLastParagraphStyle = oldParaStyleEnd;
			this.fTimeStamp = System.currentTimeMillis();
			this.fCanCoalesce = isSingleCharEdit();
			
			if (sLogger.isTraceEnabled()) {
				sLogger.trace(this);
			}
		}

		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("EditText@").append(hashCode());
			str.append("{document: ").append(fDocument.hashCode());
			str.append(", offset: ").append(fOffset);
			if (fOldText != null) {
				if (fNewText != null) {
					str.append(", replace(");
				} else {
					str.append(", remove(");
				}
				str.append('[').append(fOldText.getTextLength()).append(']');
				str.append(fOldText.getText()).append(')');
			}
			if (fNewText != null) {
				if (fOldText == null) {
					str.append(", insert(");
				} else {
					str.append(" with (");
				}
				str.append('[').append(fNewText.getTextLength()).append(']');
				str.append(fNewText.getText()).append(')');
			}
			str.append('}');
			return str.toString();
		}

		@Override
		public String getPresentationName() {
			return fPresentationName;
		}

		@Override
		public boolean isSignificant() {
			// Typing "a" and then backspacing it merges into an edit with neither old nor new
			// text, and such an edit is reported as not significant.
			return fOldText != null || fNewText != null;
		}

		@Override
		public void redo() throws CannotRedoException {

			if (fDone) {
				throw new CannotRedoException();
			}

			// No-op edit; only the done flag changes, and no event is fired.
			if (fOldText == null && fNewText == null) {
				fDone = true;
				return;
			}

			// In redo direction the event reports the old length as removed and the new length as
			// inserted; undo swaps the two.
			TextUndoProgressEvent event = new TextUndoProgressEvent(fDocument, false, fOffset,
					fOldText != null ? fOldText.getTextLength() : 0, fNewText != null ? fNewText.getTextLength() : 0);
			fDocument.fireUndoProgressEventStarted(event);

			if (fOldText == null) {
				fDocument.insertNoUndo(fOffset, fNewText);
			} else if (fNewText == null) {
				fDocument.removeNoUndo(fOffset, fOldText);
			} else {
				fDocument.replaceNoUndo(fOffset, fOldText, fNewText);
			}

			if (fNewText != null) {
				// The new text is read back from the document over the same range, so a later undo
				// removes the part as the document now holds it.
				fNewText = fDocument.getPart(fOffset, fNewText.getTextLength());
			}
			fDone = true;

			fDocument.fireUndoProgressEventFinished(event);
		}

		@Override
		public void undo() throws CannotUndoException {

			if (fDone == false) {
				throw new CannotUndoException();
			}

			if (fOldText == null && fNewText == null) {
				fDone = false;
				return;
			}

			TextUndoProgressEvent event = new TextUndoProgressEvent(fDocument, true, fOffset,
					fNewText != null ? fNewText.getTextLength() : 0, fOldText != null ? fOldText.getTextLength() : 0);
			fDocument.fireUndoProgressEventStarted(event);

			// Undoing a removal reinserts the old text and restores the last paragraph style.
			// Undoing an insert removes the new text and restores the first paragraph style.
			// Undoing a replace restores both, after the old text is back.
			if (fNewText == null) {
				fDocument.insertNoUndo(fOffset, fOldText);
				setOldLastParagraphStyle();
			} else if (fOldText == null) {
				fDocument.removeNoUndo(fOffset, fNewText);
				setOldFirstParagraphStyle();
			} else {
				fDocument.replaceNoUndo(fOffset, fNewText, fOldText);
				setOldFirstParagraphStyle();
				setOldLastParagraphStyle();
			}
			fDone = false;

			fDocument.fireUndoProgressEventFinished(event);
		}

		@Override
		public boolean addEdit(UndoableEdit anEdit) {

			// Merging an edit into itself is a caller error.
			if (anEdit == this) {
				throw new IllegalArgumentException();
			}

			// Only an edit that began as a single-character change can absorb another text edit.
			if (!fCanCoalesce || !(anEdit instanceof EditText)) {
				return false;
			}
			EditText edit = (EditText) anEdit;

			// The incoming edit must target the same document and be a single-character insert or
			// delete with no saved paragraph styles.
			if (edit.fDocument != fDocument || edit.isSingleCharEdit() == false) {
				return false;
			}

			// Example: this edit was made at t=0 and later keystrokes come at 400, 800 and 1200;
			// the first two merge, but the third is refused because 1200 > 1000, even though it is
			// only 400 after the previous one.
			long interval = edit.fTimeStamp - fTimeStamp;
			if (interval > COALESCING_TIME_LIMIT) {
				return false;
			}

			// End of this edit's inserted text, or else of its removed text, or else offset
			// itself; incoming keystrokes are matched against it.
			int endOffset = getEndOffset();

			if (edit.fOldText == null) { // just appended or inserted

				if (fNewText != null) {
					// Typing must continue exactly at the end: "a" inserted at 10 ends at 11, so
					// an insert at 11 merges and one at 12 does not.
					if (edit.fOffset != endOffset) {
						return false;
					}
					int len = fNewText.getTextLength();
					if (len == 0) {
						fNewText = edit.fNewText;
					} else {
						int editLen = edit.fNewText.getTextLength();
						if (editLen > 0) {
							// For a single-character edit editLen is 1, so this reads its only
							// character. A space typed after a non-space is refused, so each word
							// undoes separately together with the space in front of it.
							String thisLastChar = fNewText.getText(len - 1, 1);
							String editFirstChar = edit.fNewText.getText(editLen - 1, 1);
							if (!thisLastChar.equals(" ") && editFirstChar.equals(" ")) {
								return false;
							}
						}

						// Appends to an editable copy of the typed text, or to the typed text
						// itself when it is already a DefaultDocument.
						DefaultDocument doc = getEditableText(fNewText);
						doc.insert(doc.getTextLength(), edit.fNewText);
						fNewText = doc;
					}
				} else {
					// This edit deleted one character and has no new text, so typing at the same
					// offset turns it into a replace; deleting "x" at 5 and then typing "y" at 5
					// gives replace "x" with "y".
					if (edit.fOffset != fOffset) {
						return false;
					}
					fNewText = edit.fNewText;
				}

			} else if (fNewText != null) { // just cut off last letter or
											// backspace

				if (edit.fOffset != endOffset - 1) {
					// A delete merges with typed text only when it removes the last typed
					// character: "abc" typed at 10 ends at 13, so a backspace at 12 merges.
					return false;
				}
				// When one typed character is left, the edit ends up inserting nothing: a pure
				// removal if there is old text, otherwise an insignificant no-op. Typed text of
				// length 0 is refused; longer text loses its last character.
				if (fNewText.getTextLength() == 1) {
					fNewText = null;
				} else if (fNewText.getTextLength() == 0) {
					return false;
				} else {
					DefaultDocument doc = getEditableText(fNewText);
					doc.remove(doc.getTextLength() - 1, 1);
					fNewText = doc;
				}

			} else if (edit.fOffset == fOffset - 1) { // just backspace on
														// non-empty selection

				fOffset--;
				// A backspace just before this deletion's offset: the offset moves back one and
				// the newly deleted character is put in front of the old text.
				if (fOldText != null) {
					DefaultDocument doc = getEditableText(fOldText);
					// The style of the old text's first paragraph is saved before prepending. It
					// is then reapplied to the paragraph where the prepended text ends, because
					// the incoming text's last paragraph joins the old first paragraph.
					ParagraphStyle paraStyle = fOldText.paragraphAt(0).getParagraphStyle();
					doc.insert(0, edit.fOldText);
					doc.setParagraphStyle(edit.fOldText.countParagraphs() - 1, paraStyle); // restore
																							// paragraph
																							// style
					fOldText = doc;
				} else {
					fOldText = edit.fOldText;
				}
				if (edit.fOldLastParagraphStyle != null) {
					fOldLastParagraphStyle = edit.fOldLastParagraphStyle; // new
																			// style
																			// was
																			// set
				}

			} else if (edit.fOffset == fOffset) { // just cut off non-empty
													// selection by Del

				if (fOldText != null) {
					// A forward delete at the same offset removes the next character, so it is
					// appended after the old text.
					DefaultDocument doc = getEditableText(fOldText);
					doc.insert(doc.getTextLength(), edit.fOldText);
					fOldText = doc;
				} else {
					fOldText = edit.fOldText;
				}
				if (edit.fOldLastParagraphStyle != null) {
					fOldLastParagraphStyle = edit.fOldLastParagraphStyle; // new
																			// style
																			// was
																			// set
				}

			} else {
				// Any other position breaks the run, so the edits stay separate.
				return false;
			}

			if (sLogger.isTraceEnabled()) {
				sLogger.trace("merged " + this + " with " + edit);
			}

			// A merged edit gets the generic edit-text name, whatever kind it began as.
			fPresentationName = fI18n.format(Messages.TEXT_EDITOR_EDIT_TEXT);
			return true;
		}

		/**
		 * Finds the paragraph holding offset and sets the saved style on it, passing the current
		 * style as the old run. Styles are compared by identity, so an equal but distinct style
		 * object is still reapplied.
		 */
		private void setOldFirstParagraphStyle() {

			if (fOldFirstParagraphStyle == null) {
				return;
			}

			int paraIndex = fDocument.paragraphIndexForOffset(fOffset);
			ParagraphStyle newParaStyle = fDocument.paragraphAt(paraIndex).getParagraphStyle();
			if (newParaStyle == fOldFirstParagraphStyle) {
				return;
			}

			fDocument.setParagraphStylesNoUndo(paraIndex, new SingleParagraphStyleRunList(newParaStyle),
					new SingleParagraphStyleRunList(fOldFirstParagraphStyle));

		}

		private void setOldLastParagraphStyle() {

			if (fOldLastParagraphStyle == null) {
				return;
			}

			// End of the reinserted old text; this runs only after fOldText is back in the
			// document, during undo of a remove or replace.
			int oldEnd = fOffset + fOldText.getTextLength();
			int paraIndex = fDocument.paragraphIndexForOffset(oldEnd);
			ParagraphStyle newParaStyle = fDocument.paragraphAt(paraIndex).getParagraphStyle();
			if (newParaStyle == fOldLastParagraphStyle) {
				return;
			}

			fDocument.setParagraphStylesNoUndo(paraIndex, new SingleParagraphStyleRunList(newParaStyle),
					new SingleParagraphStyleRunList(fOldLastParagraphStyle));
		}

		/**
		 * True only for an insert or a delete of exactly one character with no saved paragraph
		 * styles: inserting "a" gives true, inserting "ab" or replacing "a" with "b" gives false.
		 */
		private boolean isSingleCharEdit() {

			if ((fOldText != null && fNewText != null) || fOldFirstParagraphStyle != null
					|| fOldLastParagraphStyle != null) {
				return false;
			} else if (fOldText != null) {
				return fOldText.getTextLength() == 1;
			} else {
				return fNewText != null && fNewText.getTextLength() == 1;
			}
		}

		private int getEndOffset() {

			if (fNewText != null) {
				return fOffset + fNewText.getTextLength();
			} else if (fOldText != null) {
				return fOffset + fOldText.getTextLength();
			} else {
				return fOffset;
			}
		}

		/**
		 * A DefaultDocument is returned as-is and so is changed in place by the caller. Any other
		 * part is copied into a new document whose default styles come from its first paragraph
		 * and first character run.
		 */
		private DefaultDocument getEditableText(DocumentPart text) {
			if (text instanceof DefaultDocument) {
				return (DefaultDocument) text;
			}
			DefaultDocument doc = new DefaultDocument(DefaultDocumentEditFactory.this,
					text.paragraphAt(0).getParagraphStyle(), text
							.paragraphAt(0).getCharacterStyles().runAt(0)
							.getStyle());
			doc.insert(0, text);
			return doc;
		}
	}
	
	/**
	 * Character style edit over the range starting at offset; redo passes old then new styles to
	 * the document, and undo swaps them.
	 */
	class SetCharacterStyles extends EditBase {
		
		protected int fOffset;
		private CharacterStyleRunList fOldStyles;
		private CharacterStyleRunList fNewStyles;

		SetCharacterStyles(DefaultDocument doc, int offset, CharacterStyleRunList oldStyles,
						   CharacterStyleRunList newStyles) {
			
			super(doc);
			this.fOffset = offset;
			this.fOldStyles = oldStyles;
			this.fNewStyles = newStyles;
		}

		@Override
		public String getPresentationName() {
			return fI18n.format(Messages.TEXT_EDITOR_EDIT_CHARACTER_STYLE);
		}

		@Override
		public void redo() throws CannotRedoException {

			if (fDone) {
				throw new CannotRedoException();
			}

			// The event length comes from the old run list in both directions.
			TextUndoProgressEvent evt = new TextUndoProgressEvent(fDocument, false, fOffset, fOldStyles.getLength());
			fDocument.fireUndoProgressEventStarted(evt);

			fDocument.setCharacterStylesNoUndo(fOffset, fOldStyles, fNewStyles);
			fDone = true;

			fDocument.fireUndoProgressEventFinished(evt);
		}

		@Override
		public void undo() throws CannotUndoException {

			if (fDone == false) {
				throw new CannotUndoException();
			}

			TextUndoProgressEvent evt = new TextUndoProgressEvent(fDocument, true, fOffset, fOldStyles.getLength());
			fDocument.fireUndoProgressEventStarted(evt);

			fDocument.setCharacterStylesNoUndo(fOffset, fNewStyles, fOldStyles);
			fDone = false;

			fDocument.fireUndoProgressEventFinished(evt);
		}
	}

	/**
	 * Paragraph style edit starting at a paragraph index; redo applies new over old and undo
	 * applies old over new.
	 */
	class SetParagraphStyles extends EditBase {
		
		protected int fParagraphIndex;
		private ParagraphStyleRunList fOldStyles;
		private ParagraphStyleRunList fNewStyles;

		SetParagraphStyles(DefaultDocument doc, int paraIndex, ParagraphStyleRunList oldStyles,
						   ParagraphStyleRunList newStyles) {
			
			super(doc);
			this.fParagraphIndex = paraIndex;
			this.fOldStyles = oldStyles;
			this.fNewStyles = newStyles;
		}

		@Override
		public String getPresentationName() {
			return fI18n.format(Messages.TEXT_EDITOR_EDIT_PARAGRAPH_STYLE);
		}

		@Override
		public void redo() throws CannotRedoException {

			if (fDone) {
				throw new CannotRedoException();
			}

			TextUndoProgressEvent event = createEvent(false);
			fDocument.fireUndoProgressEventStarted(event);

			fDocument.setParagraphStylesNoUndo(fParagraphIndex, fOldStyles, fNewStyles);
			fDone = true;

			fDocument.fireUndoProgressEventFinished(event);
		}

		@Override
		public void undo() throws CannotUndoException {

			if (fDone == false) {
				throw new CannotUndoException();
			}

			TextUndoProgressEvent event = createEvent(true);
			fDocument.fireUndoProgressEventStarted(event);

			fDocument.setParagraphStylesNoUndo(fParagraphIndex, fNewStyles, fOldStyles);
			fDone = false;

			fDocument.fireUndoProgressEventFinished(event);
		}
		
		/**
		 * Turns the paragraph range into a character range, using the old run list length as the
		 * paragraph count. Index 2 with 3 runs covers paragraphs 2 to 4, so the event runs from
		 * the start of paragraph 2 to the end of paragraph 4.
		 */
		private TextUndoProgressEvent createEvent(boolean un) {
			int end = fParagraphIndex + fOldStyles.getLength();
			int offset = fDocument.paragraphAt(fParagraphIndex).getDocumentOffset();
			int endOffset = fDocument.paragraphAt(end - 1).getDocumentEndOffset();
			return new TextUndoProgressEvent(fDocument, un, offset, endOffset - offset);
		}
	}

	/**
	 * Text change list edit over offset and length; redo replaces old changes with new ones, and
	 * undo does the reverse.
	 */
	class SetTextChanges extends EditBase {

		protected int fOffset;
		protected int fLength;
		private TextChangeList fOldChanges;
		private TextChangeList fNewChanges;

		SetTextChanges(DefaultDocument doc, int offset, int length, TextChangeList oldChanges,
					   TextChangeList newChanges) {
			
			super(doc);
			this.fOffset = offset;
			this.fLength = length;
			this.fOldChanges = oldChanges;
			this.fNewChanges = newChanges;
			
			if (sLogger.isTraceEnabled()) {
				sLogger.trace(this);
			}
		}

		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("SetTextChanges@").append(hashCode());
			str.append("{document: ").append(fDocument.hashCode());
			str.append(", offset: ").append(fOffset);
			if (fOldChanges != null) {
				if (fNewChanges != null) {
					str.append(", replace(");
				} else {
					str.append(", clear(");
				}
				str.append(fOldChanges.getLength()).append(')');
			}
			if (fNewChanges != null) {
				if (fOldChanges == null) {
					str.append(", set(");
				} else {
					str.append(" with (");
				}
				str.append(fNewChanges.getLength()).append(')');
			}
			str.append('}');
			return str.toString();
		}

		@Override
		public String getPresentationName() {
			return fI18n.format(Messages.TEXT_EDITOR_EDIT_TEXT_CHANGES);
		}

		@Override
		public void redo() throws CannotRedoException {

			if (fDone == true) {
				throw new CannotRedoException();
			}

			// The event length is taken from the old change list in both directions.
			TextUndoProgressEvent event = new TextUndoProgressEvent(fDocument, false, fOffset, fOldChanges.getLength());
			fDocument.fireUndoProgressEventStarted(event);

			fDocument.setTextChangesNoUndo(fOffset, fLength, fOldChanges, fNewChanges);
			fDone = true;

			fDocument.fireUndoProgressEventFinished(event);
		}

		@Override
		public void undo() throws CannotUndoException {

			if (fDone == false) {
				throw new CannotUndoException();
			}

			TextUndoProgressEvent event = new TextUndoProgressEvent(fDocument, true, fOffset, fOldChanges.getLength());
			fDocument.fireUndoProgressEventStarted(event);
			fDocument.setTextChangesNoUndo(fOffset, fLength, fNewChanges, fOldChanges);
			fDone = false;

			fDocument.fireUndoProgressEventFinished(event);
		}
	}
}
