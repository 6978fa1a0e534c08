/*
 * Connects the paged text widget to the script document model. It checks text edits before the
 * widget applies them, reacts to committed document changes, and runs keyboard choice popups for
 * character names, scene heading sections and line-break formatting. Key and verify events pass
 * through verifyKey and verifyText, which may reject an edit, reshape it, or redo it against the
 * element parts held by the text generator. textChanged then queues inserted ranges for
 * autocorrection and decides whether to open a popup or run a line-break action. Autocorrection
 * and line-break actions are deferred with Display.asyncExec so they run after the current edit
 * completes.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.SceneHeadingLayout;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.autocorrect.AutoCorrectScope;
import com.obrivik.text.autocorrect.AutoCorrector;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentListener;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.RemovedText;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.TextPosition;
import com.obrivik.text.document.TextPositionTracker;
import com.obrivik.text.document.TextRange;
import com.obrivik.text.document.impl.TextUtils;
import com.obrivik.text.languagetool.LanguageToolDictionaryProvider;
import com.obrivik.text.languagetool.LanguageToolFactory;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.mainpanels.text.FormattingActions;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;
import com.obrivik.ui.swt.pagedtext.CaretEvent;
import com.obrivik.ui.swt.pagedtext.CaretListener;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.text.TextEditListener;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.text.TextSelectionEvent;
import com.obrivik.ui.swt.text.TextSelectionListener;
import com.obrivik.ui.swt.util.AskIfAgainMessageDialog;
import com.obrivik.ui.swt.util.KeyboardChoicePopup;
import com.obrivik.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * One instance is registered under several listener roles and owns the autocorrector and the three
 * popups. Its callbacks rely on Display.getCurrent(), which SWT returns only on the UI thread, so
 * every entry point must be called on that thread.
 */
class TextListener implements TextEditListener, CaretListener, VerifyListener, Listener,
		DocumentListener, TextSelectionListener, KeyListener, VerifyKeyListener {

	private static final Logger	sLogger	= Logger.getLogger(TextListener.class);

	private final I18n							fI18n;
	private final TextGenerator fTextGenerator;
	private final ScriptDocument				fDocument;
	private final TextEditor					fTextEditor;
	private final CompoundDocument				fCompoundDocument;
	private final FormattingActions fFormattingActions;
	private final AutoCorrector					fAutoCorrector;

	/**
	 * True from the moment an autocorrect runnable is queued until it starts, so at most one
	 * runnable is queued at a time.
	 */
	private boolean								fAutoCorrectScheduled;
	/**
	 * Set while performAutoCorrect edits the text. textChanged then does not queue the corrector's
	 * own insertions, and scheduleAutoCorrect does nothing.
	 */
	private boolean								fAutoCorrectInProgress;
	/**
	 * Starts at -1 so the first selection event always counts as a caret move.
	 */
	private int									fCaretOffset			= -1;
	/**
	 * Ranges of the compound document still waiting for autocorrection. textChanged shifts them on
	 * every removal and insertion so they keep pointing at the same text.
	 */
	private final EditRanges					fPendingAutoCorrectRanges;

	/**
	 * Created once in the constructor and reused. Its items are rebuilt before each opening. The
	 * heading and character popups below are created on demand, and their close() sets the field
	 * back to null.
	 */
	private final KeyboardChoicePopup			fLinebreakPopup;
	private KeyboardChoicePopup					fHeadingPopup;
	private KeyboardChoicePopup					fCharacterPopup;
	private final LinebreakPopupKeyListener		fLinebreakPopupKeyListener;
	private final HeadingPopupKeyListener		fHeadingPopupKeyListener;
	private final CharacterPopupKeyListener		fCharacterPopupKeyListener;

	/**
	 * Result of the most recent heading detection. The heading popup's filter and its item actions
	 * read it, so it must describe the text the popup is showing.
	 */
	private SceneHeadingPartInfo fLastDetectedSceneHeadingPartInfo;
	/**
	 * Section type of the previous detection. A change here drops the open heading popup so a list
	 * for the new section can be built.
	 */
	private SceneHeadingPart				fLastDetectedSceneHeadingPart;

	/**
	 * Counts consecutive edits that inserted a line break. Any other edit resets it to zero, and
	 * the third in a row triggers the autoformat reminder.
	 */
	private int									fSubsequentLineBreaks	= 0;
	/**
	 * Number of BS or DEL presses received without a key release, which counts auto-repeat.
	 * Pressing any other key, or releasing a key, resets both counters to zero.
	 */
	private int									fSubsequentBackspaces	= 0, fSubsequentDeletes = 0;
	/**
	 * True only while EnterPressedInParagraphBehavior handles an Enter. performLineBreakAction
	 * reads it to skip resetting the paragraph style during that handling.
	 */
	private boolean								fHandlingEnterPressed = false;
	/**
	 * True between editAboutToHappen and editHappened. textChanged uses it to run popups and
	 * line-break actions only for edits that the widget itself started.
	 */
	private boolean								fPagedTextTriggeredEdit = false;

	TextListener(TextGenerator textGenerator, ScriptDocument document, Settings settings,
			TextEditor textEditor, CompoundDocument compoundDocument, FormattingActions formattingActions) {
		fI18n = textGenerator.getI18n();
		fTextGenerator = textGenerator;
		fDocument = document;
		fTextEditor = textEditor;
		fCompoundDocument = compoundDocument;
		fFormattingActions = formattingActions;

		fAutoCorrector = new AutoCorrector(settings, fDocument.getAutoCorrectSettings());
		LanguageToolFactory languageToolFactory = fTextGenerator.getLanguageToolChecker().getLanguageToolFactory();
		fAutoCorrector.setDictionaryProvider(new LanguageToolDictionaryProvider(languageToolFactory));
		fPendingAutoCorrectRanges = new EditRanges();

		// The anonymous popup reads fLinebreakPopupKeyListener only when it opens or closes. Both
		// happen after the constructor has assigned that field below, so the key-down filter
		// exists exactly while the popup is open.
		fLinebreakPopup = new KeyboardChoicePopup(fI18n) {
			@Override
			protected void aboutToOpen() {
				Display.getCurrent().addFilter(SWT.KeyDown, fLinebreakPopupKeyListener);
			}

			@Override
			public void close() {
				super.close();
				Display.getCurrent().removeFilter(SWT.KeyDown, fLinebreakPopupKeyListener);
			}
		};
		fLinebreakPopupKeyListener = new LinebreakPopupKeyListener();
		fHeadingPopupKeyListener = new HeadingPopupKeyListener();
		fCharacterPopupKeyListener = new CharacterPopupKeyListener();
	}

	/**
	 * Only Verify events are handled. The event is wrapped in a VerifyEvent, checked by
	 * verifyText, and the text, doit flag and range are copied back, because verifyText may
	 * rewrite the text or move start and end.
	 */
	@Override
	public void handleEvent(Event event) {
		switch (event.type) {
			case SWT.Verify: {
				VerifyEvent ve = new VerifyEvent(event);
				verifyText(ve);
				event.text = ve.text;
				event.doit = ve.doit;
				event.start = ve.start;
				event.end = ve.end;
				break;
			}
		}
	}

	@Override
	public void caretMoved(CaretEvent event) {
		fTextGenerator.caretMoved(event.caretOffset);
	}

	/**
	 * Autocorrection is requested only when the caret actually moves, so text the user is still
	 * typing is corrected once they leave it. scheduleAutoCorrect returns at once when nothing is
	 * pending.
	 */
	@Override
	public void selectionChanged(TextSelectionEvent event) {
		fTextGenerator.selectionChanged();

		int oldOffset = fCaretOffset;
		fCaretOffset = event.getSelection().getCaret();
		if (oldOffset != fCaretOffset) {
			scheduleAutoCorrect();
		}
	}

	/**
	 * A BS press extends its own run and resets the DEL run, and the reverse also holds. Any other
	 * key resets both. Example: BS held through three repeats gives 3 backspaces and 0 deletes; a
	 * following DEL press gives 0 and 1.
	 */
	@Override
	public void keyPressed(KeyEvent keyEvent) {
		int subsequentBackspaces = 0;
		int subsequentDeletes = 0;
		switch (keyEvent.keyCode) {
			case SWT.BS:
				subsequentBackspaces = fSubsequentBackspaces + 1;
				break;
			case SWT.DEL:
				subsequentDeletes = fSubsequentDeletes + 1;
				break;
		}
		fSubsequentBackspaces = subsequentBackspaces;
		fSubsequentDeletes = subsequentDeletes;
	}

	@Override
	public void keyReleased(KeyEvent keyEvent) {
		fSubsequentBackspaces = 0;
		fSubsequentDeletes = 0;
	}

   @Override
	public void editAboutToHappen() {
		fPagedTextTriggeredEdit = true;
   }

   @Override
   public void editHappened() {
		fPagedTextTriggeredEdit = false;
   }

	/**
	 * Syncs the generator before acting on the key. MOD1+MOD2 (Ctrl or Command plus Shift) is
	 * checked before plain Shift because it includes Shift. Shift+Enter is turned into U+2028, the
	 * Unicode line separator, so the text gets a soft break inside the paragraph instead of a new
	 * paragraph.
	 */
	@Override
	public void verifyKey(VerifyEvent event) {
		fTextGenerator.sync();
		if (event.keyCode == SWT.CR) {
			if ((event.stateMask & (SWT.MOD1 | SWT.MOD2)) == (SWT.MOD1 | SWT.MOD2)) {
				fTextGenerator.insertPageBreak();
			}
			else if ((event.stateMask & SWT.SHIFT) != 0) {
				event.character = '\u2028';
			}
			else if (handleEnterPressed()) {
				event.doit = false;
			}
		}
	}

	/**
	 * Runs these steps in order: reject edits while the generator is out of sync, step over
	 * removed-text markers, find the part at the start offset, send ranges that cross parts or
	 * sub-documents to verifyTextMultiPart, handle edits that begin in a part's header, and
	 * finally split into remove or insert handling.
	 */
	@Override
	public void verifyText(VerifyEvent event) {
		if (!fTextGenerator.isSynchronized()) {
			event.doit = false;
			return;
		}

		// Must run before findPart, because it can move event.start and event.end past
		// removed-text markers.
		skipRemovedTextIfDeleting(event);

		int partIndex = fTextGenerator.findPart(event.start);
		if (partIndex < 0) {
			fTextGenerator.displayNoElementAlert();
			event.doit = false;
			return;
		}

		ElementTextPart part = fTextGenerator.getPart(partIndex);

		if (!isRangeInsideSamePartDocument(part, event.start, event.end)) {
			verifyTextMultiPart(event, part);
			return;
		}

		// Offsets between the part's start and its text offset belong to the header, for example a
		// scene heading. The header handler may cancel the edit or carry it out itself.
		if (event.start < part.getTextOffset()) {
			verifyTextInHeader(event, part);
			if (!event.doit) {
				return;
			}
		}

		// Anything other than exactly one sub-document range means the edit touches text that does
		// not belong to a single editable sub-document. The edit is refused and the generator is
		// told where it happened.
		ElementTextPart.TextPartInfo[] partInfos = part.getTextPartsForCompoundRange(event.start, event.end - event.start);
		if (partInfos.length != 1) {
			event.doit = false;
			fTextGenerator.abortDueToGeneratedTextRegion(event.start, false);
			return;
		}

		if (event.text == null || event.text.length() <= 0) {
			verifyTextRemove(event, part, partInfos[0]);
		}
		else {
			verifyTextInsert(event, part, partIndex, partInfos[0], fTextGenerator.getCurrentCharacterStyle());
		}
	}

	/**
	 * Handles three cases: a tab, an Enter with no selection, or any other text, which goes
	 * through autocorrection before it is inserted.
	 */
	private void verifyTextInsert(VerifyEvent event, ElementTextPart part, int partIndex,
			ElementTextPart.TextPartInfo partInfo, CharacterStyle characterStyle) {
		if (event.text.equals("\t")) {
			verifyTextTabPressed(event, part);
			if (!event.doit) {
				return;
			}
		}
		else if (event.start == event.end && event.text.equals("\n")) {
			EnterPressedInParagraphBehavior enterBehavior = new EnterPressedInParagraphBehavior(fTextGenerator);
			try {
				fDocument.startCompoundEdit();
				fHandlingEnterPressed = true;
				if (enterBehavior.handleEnterAt(fCompoundDocument, event.start, part, partIndex)) {
					event.doit = false;
					return;
				}
			}
			finally {
				fHandlingEnterPressed = false;
				fDocument.endCompoundEdit();
			}
		}
		else {
			// The correction scope covers the whole target sub-document, from 0 to its length. The
			// corrector can therefore look at neighbouring words while replacing the text that is
			// about to be inserted.
			fAutoCorrector.setDocumentLanguage(fDocument.getValue(ScriptElementFactory.kDocumentLanguagePropertyInfo));
			AutoCorrectScope autoCorrectScope =
					new AutoCorrectScope(partInfo.document, fTextEditor.generateTextChangeInfo(), 0,
							partInfo.document.getTextLength());
			event.text = fAutoCorrector.correctTextToInsert(autoCorrectScope, partInfo.offset, event.text);
		}
	}

	/**
	 * True only for a one-character deletion made with the BS or DEL key. Deleting a selection, or
	 * removing text without either key, does not count.
	 */
	private boolean isSingleCharDeleted(VerifyEvent event) {
		return event.end - event.start == 1 && "".equals(event.text)
				&& (event.keyCode == SWT.DEL || event.keyCode == SWT.BS);
	}

	/**
	 * Moves a single-character deletion off removed-text markers, which are object replacement
	 * characters (U+FFFC) carrying a RemovedText object. BS walks left and DEL walks right until a
	 * normal character is found or the document edge is reached. Example: BS over offsets 10–11
	 * with a marker at 10 moves the range to 9–10 and checks again.
	 */
	private void skipRemovedTextIfDeleting(VerifyEvent event) {
		if (!isSingleCharDeleted(event))
			return;
		int oldStart = event.start;
		while (fCompoundDocument.charAt(event.start) == (char) 0xfffc
				&& fCompoundDocument.textObjectAt(event.start) instanceof RemovedText) {
			if (event.keyCode == SWT.BS && event.start > 0) {
				--event.start;
				--event.end;
			}
			else if (event.keyCode == SWT.DEL && event.end < fCompoundDocument.getTextLength()) {
				++event.start;
				++event.end;
			}
			else {
				break;
			}
		}
		if (oldStart != event.start) {
			sLogger.debug("Skipped removed text " + (event.start - oldStart));
		}
	}

	/**
	 * Stops auto-repeated BS or DEL from merging two paragraphs that have different styles. The
	 * first press always passes. Later presses pass only inside the paragraph, when the
	 * neighbouring paragraph has the same style, or when this paragraph is empty. Example: BS held
	 * at the start of a dialog paragraph that follows an action paragraph gives doit false, so the
	 * repeat stops at the boundary.
	 */
	private void verifyTextRemove(VerifyEvent event, ElementTextPart part, ElementTextPart.TextPartInfo partInfo) {
		if (!isSingleCharDeleted(event))
			return;

		int startOffsetToCheck = event.start;
		// For BS the character after the deleted one decides which paragraph is checked. A
		// deletion at a paragraph start is then measured against the paragraph the caret is in.
		if (event.keyCode == SWT.BS)
			startOffsetToCheck = event.end;

		int paragraphIndex = fCompoundDocument.paragraphIndexForOffset(startOffsetToCheck);
		Paragraph paragraph = fCompoundDocument.paragraphAt(paragraphIndex);
		ParagraphStyle paragraphStyle = paragraph.getParagraphStyle();
		if (event.keyCode == SWT.DEL) {
			// With no next paragraph, the paragraph's own style stands in, so the style test
			// passes at the end of the document.
			ParagraphStyle nextParagraphStyle = paragraph.getParagraphStyle();
			if (paragraphIndex < fCompoundDocument.countParagraphs() - 1) {
				nextParagraphStyle =
						fCompoundDocument.paragraphAt(paragraphIndex + 1).getParagraphStyle();
			}
			event.doit = fSubsequentDeletes == 0
					|| startOffsetToCheck < paragraph.getDocumentEndOffset() - 1
					|| paragraphStyle == nextParagraphStyle
					|| TextUtils.isEmptyParagraph(paragraph);
		}
		else if (event.keyCode == SWT.BS) {
			ParagraphStyle previousParagraphStyle = paragraph.getParagraphStyle();
			if (paragraphIndex > 0) {
				previousParagraphStyle =
						fCompoundDocument.paragraphAt(paragraphIndex - 1).getParagraphStyle();
			}

			event.doit = fSubsequentBackspaces == 0
					|| startOffsetToCheck > paragraph.getDocumentOffset()
					|| paragraphStyle == previousParagraphStyle
					|| TextUtils.isEmptyParagraph(paragraph);
		}
	}

	/**
	 * DEL at the very end of a part whose text ends in a newline, with more text following. Only
	 * that trailing newline is removed from the part's own document, and the caret is moved into
	 * the next part. The native edit is cancelled, and true stops the multi-part handler.
	 */
	private boolean handleDeleteAtElementEnd(VerifyEvent event, ElementTextPart part) {
		if (event.keyCode != SWT.DEL || event.end - event.start != 1 || !"".equals(event.text))
			return false;

		if (event.start != part.getTextEnd())
			return false;
		if (fCompoundDocument.getTextLength() <= part.getTextEnd())
			return false;

		Document document = part.getText();
		int textLength = document.getTextLength();
		if (textLength == 0)
			return false;

		if (!"\n".equals(document.getText(textLength - 1, 1)))
			return false;

		if (sLogger.isTraceEnabled())
			sLogger.trace("handleDeleteAtElementEnd(" + toString(event) + ", " + part + ")");

		document.remove(textLength - 1, 1);
		try {
			int partIndex = fTextGenerator.indexOfPart(part);
			ElementTextPart nextPart = fTextGenerator.getPart(partIndex + 1);
			int compoundOffset = nextPart.getOffset();
			// Starting from the next part's own offset, the caret moves forward until
			// validateCaretOffset no longer snaps it back to that offset. It stops at the part's
			// text end at the latest.
			int caretOffset = nextPart.validateCaretOffset(compoundOffset);
			while (caretOffset < nextPart.getTextEnd()
					&& nextPart.validateCaretOffset(caretOffset) == compoundOffset) {
				++caretOffset;
			}
			fTextEditor.setSelection(new TextSelection(caretOffset, caretOffset), true);
		}
		catch (Exception e) {
			sLogger.debug("Failed to control selection after DEL at element end.", e);
		}
		event.doit = false;
		return true;
	}

	/**
	 * BS that deletes the character just before a part's header. For a scene heading part with
	 * headings enabled, this applies only when the heading has no visible text once trimmed. The
	 * event range is widened to the whole header, from the part offset to the text offset. The
	 * method always returns false, so verifyTextMultiPart goes on to remove that widened range.
	 */
	private boolean handleBackspaceAtElementStart(VerifyEvent event, ElementTextPart part) {
		if (event.keyCode != SWT.BS || event.end - event.start != 1 || !"".equals(event.text))
			return false;

		if (event.end != part.getHeaderOffset())
			return false;

		boolean removePart = true;
		if (part instanceof SceneHeadingTextPart) {
			SceneHeadingTextPart sceneHeadingPart = (SceneHeadingTextPart) part;
			if (sceneHeadingPart.getSceneHeadingsEnabled()) {
				// Check if heading is empty
				Document headingDocument = sceneHeadingPart.getHeading();
				removePart = TextUtils.getTextWithoutInvisibleTextObjects(headingDocument, 0,
						headingDocument.getTextLength()).trim().length() == 0;
			}
		}

		if (removePart) {
			event.start = part.getOffset();
			event.end = part.getTextOffset();
		}

		return false;
	}

	/**
	 * Handles edits that start in a part's header. Empty ranges are ignored here and handled later
	 * by the normal checks. Single-character deletions at the header's end get special treatment.
	 * Any other edit is cancelled and redone through the generator inside a transaction and a
	 * compound edit.
	 */
	private void verifyTextInHeader(VerifyEvent event, ElementTextPart part) {
		if (event.start >= event.end)
			return;

		int length = event.end - event.start;
		// The single character just before the part text. When it is deleted and the text starts
		// with a newline, that empty first line is removed instead. For scene headings the caret
		// is then parked at the end of the heading text, and the native edit is cancelled.
		if (length == 1 && event.end == part.getTextOffset()) {
			boolean doRepositionCaret = false;
			if (part.getTextLength() > 0
					&& "\n".equals(fCompoundDocument.getText(event.end, 1))
					&& "".equals(event.text)) {
				fCompoundDocument.remove(event.end, 1);
				doRepositionCaret = true;

				if (sLogger.isTraceEnabled())
					sLogger.trace("verifyTextInHeader(" + toString(event) + ", " + part
							+ ") removed empty line");

			}

			if (part instanceof SceneHeadingTextPart) {
				SceneHeadingTextPart sceneHeadingPart = (SceneHeadingTextPart) part;
				if (sceneHeadingPart.getSceneHeadingsEnabled()) {
					int caretOffset = sceneHeadingPart.getHeaderOffset()
							+ sceneHeadingPart.getHeading().getTextLength();
					setSelection(caretOffset, caretOffset);
					doRepositionCaret = true;

					if (sLogger.isTraceEnabled())
						sLogger.trace("verifyTextInHeader(" + toString(event) + ", " + part + ") modified caret ");

				}
			}

			if (doRepositionCaret) {
				event.doit = false;
				return;
			}
		}

		// A single range of zero length at offset 0 of its sub-document means the deleted
		// character sits right before that sub-document. If the sub-document is empty or is the
		// TEXT property, the whole header is removed.
		if (length == 1) {
			ElementTextPart.TextPartInfo[] partInfos = part.getTextPartsForCompoundRange(event.start, length);
			if (partInfos.length == 1 && partInfos[0].offset == 0 && partInfos[0].length == 0) {
				if (partInfos[0].document.getTextLength() == 0
						|| partInfos[0].propertyID == PropertyIDs.TEXT) {
					event.doit = false;
					fTextGenerator.remove(part.getOffset(), part.getTextOffset(), true, false);

					if (sLogger.isTraceEnabled())
						sLogger.trace("verifyTextInHeader(" + toString(event) + ", " + part + ") removed part");

					return;
				}
				else if (partInfos[0].compoundOffset == event.end) {
					event.doit = false;
					try {
						if (!part.isFirst()) {
							int partIndex = fTextGenerator.indexOfPart(part);
							ElementTextPart prevPart = fTextGenerator.getPart(partIndex - 1);
							Document text = prevPart.getText();
							int textLength = text.getTextLength();
							if (textLength > 0) {
								if ("\n".equals(text.getText(textLength - 1, 1))) {
									text.remove(textLength - 1, 1);

									if (sLogger.isTraceEnabled())
										sLogger.trace("verifyTextInHeader(" + toString(event) + ", " + part
												+ ") removed preceeding empty line");

								}
							}
							else if (textLength == 0
									&& prevPart.getTextPropertyID() == fTextGenerator.getPreTextPropertyID()) {
								fTextGenerator.setInsertPreTextPart(false, true);

								if (sLogger.isTraceEnabled())
									sLogger.trace("verifyTextInHeader(" + toString(event) + ", " + part + ") removed pre-text");

							}
						}
					}
					catch (Exception e) {
						sLogger.debug(e);
					}
					return;
				}
			}
		}
		// General case: the native edit is cancelled and the generator removes the range. Any
		// typed text is then inserted at the start offset and the caret placed after it. The
		// compound edit is ended before the transaction, the reverse of the order in which they
		// were started.
		event.doit = false;
		try {
			fTextGenerator.getControl().startTransaction();
			fDocument.startCompoundEdit();
			if (fTextGenerator.remove(event.start, event.end, true, false)) {
				int caretOffset = event.start;
				if (event.text != null && event.text.length() > 0) {
					CharacterStyle characterStyle = fTextEditor.getSelectionCharacterStyle();
					ElementTextPart.TextPartInfo partInfo = part.getTextPartForCompoundOffset(event.start);
					if (partInfo != null) {
						// The inserted text takes the character style found at the insertion point
						// of the sub-document, not the selection style chosen above. That
						// selection style is used only when the offset maps to no sub-document.
						characterStyle = getCharacterStyleForOffset(partInfo);
						fTextGenerator.insertTracked(partInfo.document, partInfo.offset, event.text, characterStyle);
					}
					else
						fTextGenerator.insertTracked(fCompoundDocument, event.start, event.text, characterStyle);
					caretOffset += event.text.length();
				}
				setSelection(caretOffset, caretOffset);

				if (sLogger.isTraceEnabled())
					sLogger.trace("verifyTextInHeader(" + toString(event) + ", " + part
							+ ") replaced text range");

			}
		}
		finally {
			fDocument.endCompoundEdit();
			fTextGenerator.getControl().endTransaction();
		}
	}

	/**
	 * Handles edits whose range crosses parts or sub-documents. The DEL and BS special cases run
	 * first, and the BS case may only widen the range. After that the range is removed through the
	 * generator and the typed text inserted, all inside one transaction and compound edit.
	 */
	private void verifyTextMultiPart(VerifyEvent event, ElementTextPart part) {
		if (handleDeleteAtElementEnd(event, part))
			return;
		if (handleBackspaceAtElementStart(event, part))
			return;

		if (sLogger.isTraceEnabled())
			sLogger.trace("verifyTextMultiPart(" + toString(event) + ")");

		event.doit = false;
		try {
			fTextGenerator.getControl().startTransaction();
			fDocument.startCompoundEdit();
			if (fTextGenerator.remove(event.start, event.end, true, false)) {
				int caretOffset = event.start;
				if (event.text != null && event.text.length() > 0) {
					// If the removal left no parts, the insert pre-text part is shown again. Once
					// exactly one part exists, the whole compound text is replaced by the typed
					// text and the caret set after it.
					if (fTextGenerator.countParts() == 0) {
						sLogger.info("No parts left after remove(), showing pre-text and replacing with insert-part.");
						fTextGenerator.setInsertPreTextPart(true, true);
						caretOffset = 0;
						if (fTextGenerator.countParts() == 1) {
							fTextGenerator.replaceTracked(fCompoundDocument, 0,
									fCompoundDocument.getTextLength(), event.text,
									fTextEditor.getSelectionCharacterStyle());
							caretOffset += event.text.length();
						}
						else {
							sLogger.debug("Still no parts left after remove(), not inserting.");
						}
					}
					else {
						// A zero-length check of the insertion point. If it does not lie inside
						// one sub-document, the generator is told and the method returns; finally
						// still closes the compound edit and the transaction.
						if (!isRangeInsideSamePartDocument(event.start, event.start)) {
							boolean isRemoveOperation = event.start != event.end;
							fTextGenerator.abortDueToGeneratedTextRegion(event.start, isRemoveOperation);
							return;
						}
						fTextGenerator.insertTracked(fCompoundDocument, event.start, event.text,
								fTextEditor.getSelectionCharacterStyle());
						caretOffset += event.text.length();
					}
				}
				setSelection(caretOffset, caretOffset);
			}
		}
		finally {
			fDocument.endCompoundEdit();
			fTextGenerator.getControl().endTransaction();
		}
	}

	/**
	 * Decides whether a paragraph has no real content. Newlines are dropped, and characters of
	 * invisible text objects are deleted from the last one to the first so earlier offsets stay
	 * valid. A parenthetical holding only "(", ")" or "()" counts as empty, and so does a
	 * transition holding only ":". Example: "()\n" in parenthetical style gives "()", so true.
	 */
	private boolean paragraphIsConsideredEmpty(Paragraph paragraph, String paragraphText,
			ParagraphStyle paragraphStyle) {

		paragraphText = paragraphText.replace("\n", "");
		if (paragraphText.length() == 0)
			return true;

		TextObjectList textObjectList = paragraph.getTextObjects();
		if (textObjectList.countObjects() > 0) {
			StringBuilder sb = new StringBuilder(paragraphText);
			for (int i = textObjectList.countObjects() - 1; i >= 0; --i) {
				if (TextUtils.isInvisibleTextObject(textObjectList.objectAt(i))) {
					int offset = textObjectList.offsetAt(i);
					sb.delete(offset, offset + 1);
				}
			}
			if (sb.length() < paragraphText.length())
				paragraphText = sb.toString();
		}
		if (paragraphText.length() == 0)
			return true;

		if (paragraphStyle.equals(fFormattingActions.getParentheticalStyle()))
			return paragraphText.equals("()") || paragraphText.equals("(") || paragraphText.equals(")");
		if (paragraphStyle.equals(fFormattingActions.getTransitionStyle()))
			return paragraphText.equals(":");
		return false;
	}

	/**
	 * Takes the caret offset relative to the paragraph start. The position before a closing ")" in
	 * a parenthetical, or before the ":" of a transition, also counts as the end. Example:
	 * "(whispers)\n" has length 10 once stripped, so offsets 10 and 9 give true and 8 gives false.
	 */
	private boolean isConsideredAtParagraphEnd(int caretParagraphOffset, String paragraphText,
			ParagraphStyle paragraphStyle) {
		if (paragraphText.endsWith("\n"))
			paragraphText = paragraphText.substring(0, paragraphText.length() - 1);

		if (paragraphText.length() == 0 || caretParagraphOffset == paragraphText.length())
			return true;

		if (paragraphStyle.equals(fFormattingActions.getParentheticalStyle()))
			return paragraphText.endsWith(")") && caretParagraphOffset == paragraphText.length() - 1;
		if (paragraphStyle.equals(fFormattingActions.getTransitionStyle()))
			return paragraphText.endsWith(":") && caretParagraphOffset == paragraphText.length() - 1;
		return false;
	}

	/**
	 * Finds the part at the end offset, then applies the range check to it. No part there gives
	 * false.
	 */
	private boolean isRangeInsideSamePartDocument(int start, int end) {
		int startPartIndex = fTextGenerator.findPart(end);
		if (startPartIndex < 0)
			return false;

		ElementTextPart startPart = fTextGenerator.getPart(startPartIndex);
		return isRangeInsideSamePartDocument(startPart, start, end);
	}

	/**
	 * True only when both ends lie in the same part and the range maps to exactly one sub-document
	 * range with the range's full length. A range split over two sub-documents gives two infos and
	 * fails. A single info shorter than the range fails as well.
	 */
	private boolean isRangeInsideSamePartDocument(ElementTextPart startPart, int start, int end) {
		ElementTextPart endPart = startPart;
		if (end != start) {
			int endPartIndex = fTextGenerator.findPart(end);
			endPart = fTextGenerator.getPart(endPartIndex);
		}

		if (startPart != endPart)
			return false;

		ElementTextPart.TextPartInfo[] partInfos = startPart.getTextPartsForCompoundRange(start, end - start);
		return partInfos.length == 1 && partInfos[0].length == end - start;
	}

	/**
	 * Tab has two roles. Inside a scene heading header it completes the heading. In a frame of a
	 * movie document it either starts a new paragraph with the next style or cycles the current
	 * paragraph's style. In every other place the event is left as it is.
	 */
	private void verifyTextTabPressed(VerifyEvent event, ElementTextPart part) {
		if (part instanceof SceneHeadingTextPart) {
			SceneHeadingTextPart sceneHeadingPart = (SceneHeadingTextPart) part;
			if (sceneHeadingPart.getSceneHeadingsEnabled() && event.start < part.getTextOffset()) {
				Document headingDocument = sceneHeadingPart.getHeading();
				if (headingDocument != null) {
					SceneHeadingLayout layout = fTextGenerator.getTextSettings().getSceneHeadingLayout();
					// Completion is used when the heading already contains a tab, or when the
					// layout is neither GERMAN nor UNSET. Otherwise the tab is typed literally,
					// since the GERMAN layout uses a tab as its location separator.
					if (headingDocument.getText().contains("\t")
							|| (layout != SceneHeadingLayout.GERMAN && layout != SceneHeadingLayout.UNSET)) {
						if (insertTabcompletionForSceneHeradingPart(event, part, headingDocument)) {
							event.doit = false;
							return;
						}
					}
					else {
						ElementTextPart.TextPartInfo partInfo = part.getTextPartForCompoundOffset(event.start);
						fTextGenerator.insertTracked(partInfo.document, partInfo.offset, "\t",
								getCharacterStyleForOffset(partInfo));
						fTextEditor.setSelection(new TextSelection(event.start + 1), true);
						event.doit = false;
						return;
					}
				}
				// Reached when the heading document is null or completion failed. The tab then
				// just moves the caret to the start of the part's text.
				event.doit = false;
				fTextEditor.setSelection(new TextSelection(part.getTextOffset()), true);
				return;
			}
		}

		// In movie frames the native tab is always cancelled, and all changes below go into one
		// compound edit.
		if (part.fElement instanceof Frame && fDocument.getType() == DocumentType.MOVIE) {
			event.doit = false;

			int paragraphIndex = fCompoundDocument.paragraphIndexForOffset(event.start);
			Paragraph paragraph = fCompoundDocument.paragraphAt(paragraphIndex);
			ParagraphStyle paragraphStyle = paragraph.getParagraphStyle();
			String paragraphText = paragraph.getText();

			fDocument.startCompoundEdit();
			try {
				// If the user has selected some text, remove the selected text
				// first.
				if (event.end > event.start) {
					fCompoundDocument.remove(event.start, event.end - event.start);
					event.end = event.start;
				}

				int caretOffset = event.start;

				int paragraphDocumentOffset = paragraph.getDocumentOffset();
				int paragraphDocumentEndOffset = paragraph.getDocumentEndOffset();
				// The end offset is moved before a trailing newline, so the insertion and removal
				// below keep the paragraph break in place.
				if (paragraphText.endsWith("\n"))
					paragraphDocumentEndOffset -= 1;

				boolean isEmpty = paragraphIsConsideredEmpty(paragraph, paragraphText, paragraphStyle);
				// At the end of a non-empty paragraph, a newline is inserted in the current style.
				// The new paragraph then gets the following style: dialog name after dialog,
				// otherwise getNextStyle. The caret moves into it, and the name popup may open.
				if (isConsideredAtParagraphEnd(caretOffset - paragraphDocumentOffset, paragraphText, paragraphStyle) && !isEmpty) {
					ParagraphStyle newStyle = fFormattingActions.isDialogStyle(paragraphStyle)
							? fFormattingActions.getDialogNameStyle() : fFormattingActions.getNextStyle(paragraphStyle);

					ElementTextPart.TextPartInfo partInfo = part.getTextPartForCompoundOffset(paragraphDocumentEndOffset);
					if (partInfo != null) {
						CharacterStyle characterStyle = fTextGenerator.getMatchingCharacterStyle(paragraphStyle);
						if (characterStyle == null)
							characterStyle = fTextGenerator.getBodyStyle();
						fTextGenerator.insertTracked(partInfo.document, partInfo.offset, "\n", characterStyle,
								paragraphStyle);

						++paragraphIndex;
						fTextGenerator.setParagraphAndCharacterStyle(paragraphIndex, newStyle);

						++caretOffset;
						setSelection(caretOffset, caretOffset);

						showSmartTypePopupIfNecessary(part, caretOffset, true, caretOffset,
								part.getTextPartForCompoundOffset(caretOffset),
								fFormattingActions.isDialogNameStyle(newStyle), 0, true);
					}
				}
				else {
					// Otherwise the content of a paragraph that only looks empty, such as "()", is
					// cleared. The style is taken from the paragraph before, or from the one
					// before that if the previous paragraph is a blank line, and then cycled. A
					// blank line before a resulting dialog or parenthetical is removed.
					if (isEmpty) {
						if (paragraphDocumentOffset < paragraphDocumentEndOffset) {
							fCompoundDocument.remove(paragraphDocumentOffset,
									paragraphDocumentEndOffset - paragraphDocumentOffset);
						}
					}

					ParagraphStyle newStyle = fFormattingActions.getNormalStyle();
					if (paragraphIndex > 0) {
						Paragraph previousParagraph = fCompoundDocument.paragraphAt(paragraphIndex - 1);
						newStyle = previousParagraph.getParagraphStyle();
						if (paragraphIndex > 1 && previousParagraph.getText().equals("\n")) {
							newStyle = fCompoundDocument.paragraphAt(paragraphIndex - 2).getParagraphStyle();
						}
					}
					newStyle = fFormattingActions.cycleNextStyle(newStyle, paragraphStyle);

					if (paragraphIndex > 0
							&& (fFormattingActions.isDialogStyle(newStyle) || fFormattingActions.isParentheticalStyle(newStyle))) {
						Paragraph previousParagraph = fCompoundDocument.paragraphAt(paragraphIndex - 1);
						if (previousParagraph.getText().equals("\n")) {
							int offset = previousParagraph.getDocumentOffset();
							fCompoundDocument.remove(offset, previousParagraph.getTextLength());
						}
					}
					fTextGenerator.applyParagraphStyleToSelection(newStyle);
				}
			}
			finally {
				fDocument.endCompoundEdit();
			}
		}
	}

	/**
	 * Works out which heading section the caret is in, with the caret offset taken relative to the
	 * header. If the section is complete and is inside/outside or location, it appends that
	 * section's separator, leaving out whatever start of the separator is already typed. It then
	 * opens the heading popup for the next section. UNKNOWN or any exception returns false.
	 */
	private boolean insertTabcompletionForSceneHeradingPart(VerifyEvent event, ElementTextPart part,
			Document nameDocument) {
		try {
			SceneHeadingKeywords sceneHeadingKeywords = new SceneHeadingKeywords(fDocument, part);
			int caretOffset = event.start;
			String text = nameDocument.getText();
			if (text.length() > 0) {
				SceneHeadingPartInfo sceneHeadingPartInfo = detectSceneHeadingPart(text, event.start - part.getHeaderOffset(),
						sceneHeadingKeywords.headingLayout, sceneHeadingKeywords.insideOutsideKeywords,
						sceneHeadingKeywords.locationKeywords, sceneHeadingKeywords.allTimeOfDayKeywords);
				if (sceneHeadingPartInfo.part == SceneHeadingPart.UNKNOWN)
					return false;

				String appendText = null;
				if (sceneHeadingPartInfo.isComplete) {
					switch (sceneHeadingPartInfo.part) {
						case INSIDE_OUTSIDE:
							appendText = sceneHeadingKeywords.insideOutsideSeparator;
							break;
						case LOCATION:
							appendText = sceneHeadingKeywords.locationSeparator;
							break;
						default:
							break;
					}
				}
				if (appendText != null) {
					String textWithoutSuffix = text.substring(0, sceneHeadingPartInfo.end);
					// Shortens the separator until the text ends with it, to find how much of it
					// is already typed. Example: separator ". " and text ending in "." leave ".",
					// so only " " is appended.
					String appendTextWithoutSuffix = appendText;
					while (appendTextWithoutSuffix.length() > 0 && !textWithoutSuffix.endsWith(appendTextWithoutSuffix))
						appendTextWithoutSuffix = appendTextWithoutSuffix.substring(0, appendTextWithoutSuffix.length() - 1);

					if (appendTextWithoutSuffix.length() > 0)
						appendText = appendText.substring(appendTextWithoutSuffix.length(), appendText.length());

					// Nothing is inserted when the rest of the separator already follows the
					// section. The caret still jumps past it.
					if (!text.substring(sceneHeadingPartInfo.end).startsWith(appendText)) {
						fTextGenerator.insertTracked(nameDocument, sceneHeadingPartInfo.end, appendText,
								getCharacterStyleForOffset(nameDocument, sceneHeadingPartInfo.end - 1));
					}
					caretOffset = part.getHeaderOffset() + sceneHeadingPartInfo.end + appendText.length();
				}
			}

			setSelection(caretOffset, caretOffset);
			showSceneHeadingPopup(part, caretOffset, false);
			return true;
		}
		catch (Exception e) {
			sLogger.debug("Error trying to tab-complete", e);
			return false;
		}
	}

	/**
	 * An offset outside the document falls back to the default style. For example, appending at
	 * offset == length uses the default, not the last character's style. For this reason the
	 * separator insert passes end - 1.
	 */
	private CharacterStyle getCharacterStyleForOffset(Document document, int offset) {
		if (offset >= 0 && offset < document.getTextLength())
			return document.getCharacterStyle(offset);
		return document.getDefaultCharacterStyle();
	}

	/**
	 * The same rule for a sub-document range. The fallback is that sub-document's default
	 * character style.
	 */
	private CharacterStyle getCharacterStyleForOffset(ElementTextPart.TextPartInfo partInfo) {
		if (partInfo.offset >= 0 && partInfo.offset < partInfo.document.getTextLength())
			return partInfo.document.getCharacterStyle(partInfo.offset);
		return partInfo.defaultCharacterStyle;
	}

	/**
	 * Scans the part's text objects for an annotation or a footnote. A null part gives false.
	 */
	private boolean partContainsAnnotationOrFootnote(DocumentPart documentPart) {
		if (documentPart == null)
			return false;
		TextObjectList textObjectList = documentPart.getTextObjects();
		for (int i = textObjectList.countObjects() - 1; i >= 0; --i) {
			if (textObjectList.objectAt(i) instanceof AnnotationTextObject
					|| textObjectList.objectAt(i) instanceof Footnote) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The generator's text object lists are rebuilt only when removed or inserted content held
	 * annotations or footnotes. Ordinary typing skips that work.
	 */
	private void checkChangedObjects(DocumentPart replacedText, DocumentPart insertedText) {
		if (partContainsAnnotationOrFootnote(replacedText)
				|| partContainsAnnotationOrFootnote(insertedText)) {
			fTextGenerator.updateTextObjectLists();

			// Also refresh the text object at the current caret offset.
			fTextGenerator.updateTextObjectAtCaretOffset(fTextGenerator.getControl().getCaretOffset());
		}
	}

	@Override
	public void textChanging(TextChangeEvent event) {
	}

	/**
	 * Keeps the pending autocorrect ranges aligned and queues new user insertions. For a focused
	 * control it then updates formatting actions, records the in-element caret, and may open a
	 * popup or schedule a line-break action.
	 */
	@Override
	public void textChanged(TextChangeEvent event) {
		if (sLogger.isTraceEnabled()) {
			traceTextChanged(event);
			fTextGenerator.validatePartOffsets(false);
		}

		checkChangedObjects(event.getReplacedText(), event.getText());

		if (event.getText() != null || event.getReplacedText() != null) {
			final int rangeStart = event.getOffset();
			// Pending ranges are shifted by removing the replaced length and then inserting the
			// new length at the same offset. Only focused user edits are marked for correction;
			// autocorrect's own edits and undo or redo are not.
			fPendingAutoCorrectRanges.removeDomainRange(rangeStart, event.getLength());
			int insertedTextLength = event.getText() != null ? event.getText().getTextLength() : 0;
			if (insertedTextLength > 0) {
				fPendingAutoCorrectRanges.insertDomainRange(rangeStart, insertedTextLength);
				if (!fAutoCorrectInProgress && !fDocument.getEditManager().isPerformingUndoOrRedo()
						&& fTextGenerator.getControl().isFocusControl()) {
					final int rangeEnd = rangeStart + insertedTextLength;
					fPendingAutoCorrectRanges.addRange(rangeStart, rangeEnd);
				}
			}
			scheduleAutoCorrect();
		}

		if (!fTextGenerator.getControl().isFocusControl())
			return;

		CompoundDocument.CompoundEditInfo compoundEditInfo = null;
		ElementTextPart part = null;

		// Edit info from the compound document names the part that was edited. Without it, the
		// part found at the event offset is used.
		compoundEditInfo = fCompoundDocument.getCurrentEditInfo();
		if (compoundEditInfo != null) {
			part = compoundEditInfo.part;
		}
		else {
			int partIndex = fTextGenerator.findPart(event.getOffset());
			part = fTextGenerator.getPart(partIndex);
		}

		int caretOffset = fTextGenerator.getControl().getCaretOffset();
		// True when the changed range covers the caret. Only then are the formatting actions
		// refreshed for the caret's part.
		boolean isAtOldCaretPosition = event.getOffset() <= caretOffset
				&& (event.getOffset() + event.getLength()) >= caretOffset;
		if (isAtOldCaretPosition) {
			fTextGenerator.updateFormattingActions(caretOffset, part);
		}

		try {
			fTextGenerator.setInElementCaretOffset(part.fElement,
					event.getOffset() + event.getLength()
							+ compoundEditInfo.partDelta
							- part.getOffset());
		}
		catch (Exception e) {
			// ignored
		}

		// Runs only for edits the widget started, never for undo or redo. Each such edit closes
		// the line-break popup first.
		if (fPagedTextTriggeredEdit && part != null && !fDocument.getEditManager().isPerformingUndoOrRedo()) {
			fLinebreakPopup.cancel();
			if (compoundEditInfo != null && compoundEditInfo.partInfo != null) {
				makeSureElementStaysVisibleInPlot(part.fElement, fTextGenerator.getPlot());
				if (!part.supportsFormattingPopup())
					return;

				updateRemindAutoformatOn(compoundEditInfo.lineBreakInserted);

				if (showSmartTypePopupIfNecessary(part, compoundEditInfo, caretOffset, isAtOldCaretPosition))
					return;

				// A line break inserted anywhere except the document end. It counts as double when
				// the sub-document character before it is also a newline. The compound edit
				// started here passes to performLineBreakAction: a scheduled runnable ends it
				// later, otherwise it is ended at once.
				if (compoundEditInfo.lineBreakInserted && event.getOffset() != fCompoundDocument.getTextLength()) {
					boolean isDoubleLineBreak = compoundEditInfo.partInfo.offset > 0
							&& compoundEditInfo.partInfo.document.getText(compoundEditInfo.partInfo.offset - 1, 1).equals("\n");
					fDocument.startCompoundEdit();
					if (!performLineBreakAction(true, event.getOffset() + 1, part, isDoubleLineBreak))
						fDocument.endCompoundEdit();
				}
			}
		}
	}

	/**
	 * Does nothing if a run is already queued, a run is in progress, or nothing is pending.
	 * Otherwise one run is queued on the display.
	 */
	private void scheduleAutoCorrect() {
		if (fAutoCorrectScheduled || fAutoCorrectInProgress || fPendingAutoCorrectRanges.isEmpty())
			return;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				performAutoCorrect();
			}
		};
		fTextGenerator.getControl().getDisplay().asyncExec(runnable);
		fAutoCorrectScheduled = true;
	}

	/**
	 * If the generator is ignoring text changes, the run is queued again. The tracker follows
	 * caret and anchor through the corrections, and pending ranges are taken and cleared in one
	 * step.
	 */
	private void performAutoCorrect() {
		fAutoCorrectScheduled = false;
		if (fTextGenerator.fIgnoreTextChanges) {
			scheduleAutoCorrect();
			return;
		}

		if (fPendingAutoCorrectRanges.isEmpty())
			return;

		TextPositionTracker tracker = null;
		try {
			fAutoCorrectInProgress = true;
			if (!fTextGenerator.isSynchronized())
				fTextGenerator.sync();

			tracker = new TextPositionTracker(fCompoundDocument);
			TextSelection selection = fTextEditor.getSelection();
			// With a forward selection both positions stay attached to the text after them, with a
			// backward one to the text before them. Corrections at the caret then keep the
			// selection pointing the same way.
			TextPosition.Attachment attachment =
					selection.getAnchor() <= selection.getCaret()
							? TextPosition.Attachment.NEXT : TextPosition.Attachment.PREVIOUS;
			TextPosition caretPosition = tracker.addPosition(selection.getCaret(), attachment);
			TextPosition anchorPosition = tracker.addPosition(selection.getAnchor(), attachment);

			fAutoCorrector.setDocumentLanguage(fDocument.getValue(ScriptElementFactory.kDocumentLanguagePropertyInfo));
			List<TextRange> ranges = fPendingAutoCorrectRanges.getRangesAndClear();
			// Ranges and their sub-document infos are processed last to first. Corrections at
			// later offsets then cannot shift the earlier offsets still to be processed. Ends are
			// clamped to the current length.
			for (int k = ranges.size() - 1; k >= 0; --k) {
				TextRange range = ranges.get(k);
				int textLength = fCompoundDocument.getTextLength();
				int start = Math.min(range.getStart(), textLength);
				int end = Math.min(range.getEnd(), textLength);
				ElementTextPart.TextPartInfo[] partInfos = fTextGenerator.getTextPartInfosForRange(start, end - start);
				for (int i = partInfos.length - 1; i >= 0; --i) {
					ElementTextPart.TextPartInfo partInfo = partInfos[i];
					// compoundOffset - offset is where the sub-document starts in the compound
					// text. Example: compoundOffset 120 and offset 20 with a sub-document of
					// length 50 give scope 100..150, with correction starting at 120.
					int fragmentStart = partInfo.compoundOffset - partInfo.offset;
					int fragmentEnd = fragmentStart + partInfo.document.getTextLength();
					AutoCorrectScope autoCorrectScope =
							new AutoCorrectScope(fCompoundDocument, fTextEditor.generateTextChangeInfo(),
									fragmentStart, fragmentEnd);
					int rangeStart = partInfo.compoundOffset;
					int rangeEnd = rangeStart + partInfo.length;
					try {
						fCompoundDocument.startCompoundEdit();
						TextRange autoCorrectedRange = fAutoCorrector.correctRange(autoCorrectScope, new TextRange(rangeStart, rangeEnd),
								caretPosition.getOffset());
						// A range reported back by the corrector goes into the pending set again,
						// so a later run looks at it once more.
						if (autoCorrectedRange != null)
							fPendingAutoCorrectRanges.addRange(autoCorrectedRange.getStart(),
									autoCorrectedRange.getEnd());
					}
					finally {
						fCompoundDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_AUTO_CORRECT));
					}
				}
			}

			TextPosition orgAnchorPosition = new TextPosition(selection.getAnchor(), attachment);
			TextPosition orgCaretPosition = new TextPosition(selection.getCaret(), attachment);
			// The widget selection is set again only when corrections moved the tracked anchor or
			// caret. The tracker is detached from the document in finally.
			if (!anchorPosition.equals(orgAnchorPosition) || !caretPosition.equals(orgCaretPosition)) {
				fTextGenerator.getControl().setSelection(anchorPosition.getOffset(), caretPosition.getOffset());
			}
		}
		finally {
			fAutoCorrectInProgress = false;
			if (tracker != null)
				tracker.setDocument(null);
		}
	}

	/**
	 * Acts only on Enter with no selection, when the character before the caret is a newline and
	 * the caret is at the document end or before another newline, i.e. on an empty line. Example:
	 * "Hi\n" with the caret at 3 qualifies. Returning true makes verifyKey consume the key.
	 */
	private boolean handleEnterPressed() {
		TextSelection selection = fTextEditor.getSelection();
		if (!selection.isEmpty())
			return false;

		int caretOffset = selection.getCaret();
		int textLength = fCompoundDocument.getTextLength();
		if (caretOffset < 1 || caretOffset > textLength)
			return false;

		// Newline already inserted, yet?
		if (!"\n".equals(fCompoundDocument.getText(caretOffset - 1, 1)))
			return false;

		// Inserted at end of string or middle?
		if (caretOffset < textLength && !"\n".equals(fCompoundDocument.getText(caretOffset, 1)))
			return false;

		int partIndex = fTextGenerator.findPart(caretOffset);
		ElementTextPart part = fTextGenerator.getPart(partIndex);
		if (part == null)
			return false;

		return performLineBreakAction(false, caretOffset, part, true);
	}

	/**
	 * Chooses at most one deferred action and runs it through asyncExec. When compoundEditStarted
	 * is true and a runnable is scheduled, that runnable ends the caller's compound edit after its
	 * changes. When false is returned, the caller must end the compound edit itself.
	 */
	private boolean performLineBreakAction(final boolean compoundEditStarted, final int textOffset,
			final ElementTextPart part, boolean isDoubleLineBreak) {

		abstract class CompoundEditRunnable implements Runnable {
			@Override
			public final void run() {
				try {
					performChanges();
					if (sLogger.isTraceEnabled())
						fTextGenerator.validatePartOffsets();

				}
				finally {
					if (compoundEditStarted)
						fDocument.endCompoundEdit();
				}
			}

			protected abstract void performChanges();
		}

		if (sLogger.isTraceEnabled()) {
			traceSingleLine("performLineBreakAction(textOffset: " + textOffset + ", isDoubleLineBreak: " + isDoubleLineBreak
					+ ")", 10);
		}

		CompoundEditRunnable runnable = null;
		ParagraphStyle paragraphStyle = fCompoundDocument.getParagraphStyleAtOffset(textOffset).getNamedAncestor();
		String styleName = paragraphStyle != null ? paragraphStyle.getName() : "";
		// After a transition, after a shot when at its paragraph end, or after a style whose name
		// starts with "heading", the new paragraph is reset to the default style. A missing named
		// ancestor gives the name "" and matches none of these.
		if (ScriptTextSettings.kTransitionSpec.name.equals(styleName)
				|| (ScriptTextSettings.kShotSpec.name.equals(styleName) && TextUtils.isAtParagraphEnd(fCompoundDocument,
						textOffset))
				|| styleName.startsWith("heading")) {

			runnable = new CompoundEditRunnable() {
				@Override
				protected void performChanges() {
					applyParagraphStyleToOffset(fTextGenerator.getDefaultParagraphStyle(), textOffset);
				}
			};
		}
		else if (fTextGenerator.supportsScriptStyles() && fFormattingActions.getAutoFormatAction().isChecked()) {
			// With autoformat on and a line break just inserted through textChanged, formatting
			// covers the part's text from its start through the character after the break.
			// Example: part text starting at 40 and textOffset 51 format 40..52, length 12.
			if (compoundEditStarted) {
				final int actualPartTextOffset = part.getTextOffset();
				final int actualTextOffset = textOffset + 1;
				runnable = new CompoundEditRunnable() {
					@Override
					protected void performChanges() {
						fTextGenerator.applyAutoFormat(actualPartTextOffset,
								actualTextOffset - actualPartTextOffset, false);
					}
				};
			}
			else if (!fHandlingEnterPressed
					&& TextUtils.isEmptyParagraph(fCompoundDocument, textOffset)
					&& fCompoundDocument.getParagraphStyleAtOffset(textOffset) != fTextGenerator.getDefaultParagraphStyle()) {

				runnable = new CompoundEditRunnable() {
					@Override
					protected void performChanges() {
						applyParagraphStyleToOffset(fTextGenerator.getDefaultParagraphStyle(), textOffset);
					}
				};
			}
		}
		else if (TextUtils.isEmptyParagraph(fCompoundDocument, textOffset)
				&& (
				(fTextGenerator.supportsScriptStyles() && fFormattingActions.getDialogAction().isChecked()) || isDoubleLineBreak)) {

			fLinebreakPopup.cancel();
			fLinebreakPopup.removeAll();
			// Does the popup actually contain items if we show it?
			if (fTextGenerator.getUseFormattingPopup()
					&& fTextGenerator.addPopupActions(fLinebreakPopup, textOffset, isDoubleLineBreak, part)) {
				final PagedText text = fTextGenerator.getControl();
				runnable = new CompoundEditRunnable() {
					@Override
					protected void performChanges() {
						fLinebreakPopup.selectFirst();
						openKeyboardChoicePopupAtOffset(fLinebreakPopup, text, textOffset,
								41);
					}
				};
			}
		}

		if (runnable != null) {
			fTextGenerator.getControl().getDisplay().asyncExec(runnable);
			return true;
		}
		return false;
	}

	/**
	 * If the selection is already the requested one, the caret is only scrolled into view and no
	 * selection change is fired.
	 */
	private void setSelection(int start, int end) {
		TextSelection selection = new TextSelection(start, end);
		if (fTextEditor.getSelection().equals(selection))
			fTextGenerator.getControl().showSelection();
		else
			fTextEditor.setSelection(selection, true);
	}

	/**
	 * The style is changed only when the offset lies inside an element and the style actually
	 * differs. The formatting actions are refreshed in every case.
	 */
	private void applyParagraphStyleToOffset(ParagraphStyle style, int offset) {
		int paragraphIndex = fCompoundDocument.paragraphIndexForOffset(offset);
		Paragraph paragraph = fCompoundDocument.paragraphAt(paragraphIndex);

		if (fTextGenerator.isRangeInsideElement(offset, offset)) {
			if (paragraph.getParagraphStyle() != style)
				fTextGenerator.setParagraphAndCharacterStyle(paragraphIndex, style);
		}
		fTextGenerator.updateFormattingActions(offset);
	}

	/**
	 * Only the third consecutive line break triggers the reminder. A fourth does not trigger it
	 * again until a non-break edit has reset the count.
	 */
	private void updateRemindAutoformatOn(boolean isLinebreak) {
		if (isLinebreak)
			fSubsequentLineBreaks++;
		else
			fSubsequentLineBreaks = 0;

		if (fSubsequentLineBreaks == 3) {
			remindAutoformatOn();
		}
	}

	/**
	 * Shows the reminder only when autoformat is checked, the one-time flag still allows it, and
	 * autoformat was switched on at least 20 minutes ago (or its time is 0). The activation time
	 * is renewed before the dialog is queued, so a new reminder is not shown within the next 20
	 * minutes.
	 */
	private void remindAutoformatOn() {
		if (!fFormattingActions.getAutoFormatAction().isChecked())
			return;
		if (!OneTimeInfos.getRemindAutoformat())
			return;

		long autoFormatActivationTime = fFormattingActions.getAutoFormatActivationTime();
		long currentTime = System.currentTimeMillis();
		// 20 minutes
		if (autoFormatActivationTime != 0 && currentTime - autoFormatActivationTime < 20 * 60 * 1000L)
			return;

		FormattingActions.updateAutoFormatActivationTime();

		Display.getCurrent().asyncExec(new Runnable() {
			@Override
			public void run() {
				AskIfAgainMessageDialog dlg = new AskIfAgainMessageDialog(
						fTextGenerator.fTextPanel.getShell(), fI18n, fI18n.format(Messages.TEXTS_AUTOFORMATTING_ACTIVE),
						null, fI18n.format(Messages.TEXTS_AUTOFORMATTING_ACTIVE_MESSAGE),
						3, new String[] { fI18n.format(Messages.TEXTS_AUTOFORMATTING_ACTIVE_DEACTIVATE),
								fI18n.format(Messages.TEXTS_AUTOFORMATTING_ACTIVE_KEEP_ACTIVE) }, 1) {
					@Override
					protected Button createButton(Composite parent, int id, String label,
							boolean defaultButton) {
						return super.createButton(parent, id, label, false);
					}
				};
				if (dlg.open() == 0)
					fFormattingActions.getAutoFormatAction().setChecked(false);

				if (!dlg.getAskAgain()) {
					OneTimeInfos.setRemindAutoformat(false);
				}

			}
		});
	}

	/**
	 * Adds the current plot to the element's PLOT references without recording an undo step, so a
	 * new edit keeps the element visible in the plot filter. Nothing happens for the document
	 * itself or when the plot is the document.
	 */
	private void makeSureElementStaysVisibleInPlot(ScriptElement element, ScriptElement plot) {
		if (element == null || plot == null || plot == fDocument) {
			return;
		}
		if (element instanceof ScriptDocument) {
			return;
		}

		ReferenceListProperty property =
				(ReferenceListProperty) element.findProperty(PropertyIDs.PLOT);
		if (property == null)
			return;
		property.includeReferenceManuallyNoUndo(this, plot.getID());
	}

	/**
	 * Acts only for edits made from the keyboard, or when the generator's applied paragraph style
	 * is the dialog name style. A nonzero partDelta counts as a change of the part.
	 */
	private boolean showSmartTypePopupIfNecessary(ElementTextPart part, CompoundDocument.CompoundEditInfo compoundEditInfo,
			int caretOffset, boolean isAtOldCaretPosition) {
		PagedText pagedText = fTextGenerator.getControl();
		if (pagedText == null || pagedText.isDisposed())
			return false;

		boolean isKeyboardEvent = pagedText.isHandlingKeyPressed();

		boolean dialogNameStyle = false;
		if (fTextGenerator.fAppliedParagraphStyle != null
				&& (fTextGenerator.fAppliedParagraphStyle == fFormattingActions.getDialogNameStyle()))
			dialogNameStyle = true;

		if (!dialogNameStyle && !isKeyboardEvent)
			return false;

		boolean partChanged = compoundEditInfo.partDelta != 0;

		return showSmartTypePopupIfNecessary(part, caretOffset, isAtOldCaretPosition,
				compoundEditInfo.partInfo.compoundOffset, compoundEditInfo.partInfo, dialogNameStyle, compoundEditInfo.partDelta,
				partChanged);
	}

	/**
	 * The character popup wins when the caret is in a dialog-name section, or when the name action
	 * is checked and the part changed. Returning true then skips the line-break handling even if
	 * the popup failed. Otherwise the character popup is cancelled, and a header paragraph with a
	 * part change gets the heading popup.
	 */
	public final boolean showSmartTypePopupIfNecessary(ElementTextPart part, int offset, boolean isAtOldCaretPosition,
			int partCompoundOffset,
			ElementTextPart.TextPartInfo partInfo, boolean inDialogNameSection, int partDelta, boolean partChanged) {
		if (inDialogNameSection || (fFormattingActions.getNameAction().isChecked() && partChanged)) {
			try {
				showCharacterPopup(part, partCompoundOffset, partInfo, partDelta);
			}
			catch (Exception e) {
				sLogger.error("Exception while showing character popup", e);
			}
			return true;
		}

		if (fCharacterPopup != null)
			fCharacterPopup.cancel();
		try {
			int paragraphIndex = fCompoundDocument.paragraphIndexForOffset(offset);
			Paragraph paragraph = fCompoundDocument.paragraphAt(paragraphIndex);

			if (partChanged && paragraph.getParagraphStyle().equals(fTextGenerator.getHeaderParagraphStyle())) {
				showSceneHeadingPopup(part, partCompoundOffset, partInfo, partDelta, false);
				return true;
			}

			if (fHeadingPopup != null)
				fHeadingPopup.cancel();
		}
		catch (Exception e) {
			sLogger.debug("Failed to configure heading smart-type", e);
		}
		return false;
	}

	/**
	 * The first call builds the popup. Later calls while it is open only filter its list again
	 * against the paragraph's current text, and cancel it when nothing matches.
	 */
	private void showCharacterPopup(ElementTextPart part, int paragraphCompoundOffset, ElementTextPart.TextPartInfo partInfo,
			int lastPartChangePosition) {
		if (partInfo == null) {
			return;
		}
		int paragraphIndex = partInfo.document.paragraphIndexForOffset(partInfo.offset);
		Paragraph paragraph = partInfo.document.paragraphAt(paragraphIndex);

		if (fCharacterPopup == null) {
			String lastCharacterName = findPreviousName(paragraphIndex, partInfo.document);

			fCharacterPopup = new KeyboardChoicePopup(fI18n) {
				@Override
				public boolean showItem(String text) {
					if (text == null)
						return false;
					// The typed text is read from the paragraph each time the list is filtered,
					// upper-cased and without its newline. Empty typed text shows every name.
					String typedText = paragraph.getText().toUpperCase();
					if (typedText.endsWith("\n"))
						typedText = typedText.substring(0, typedText.length() - 1);
					if (typedText.length() == 0)
						return true;
					return text.startsWith(typedText) && text.length() >= typedText.length();
				}

				@Override
				public void close() {
					super.close();
					fCharacterPopup = null;
					Display.getCurrent().removeFilter(SWT.KeyDown,
							fCharacterPopupKeyListener);
				}
			};
			List<String> characterNames = new ArrayList<>();
			for (ScriptElement character : fDocument.getSortedCharacters()) {
				String name = character.getName();
				if (name != null && name.length() != 0)
					characterNames.add(name.toUpperCase());
			}

			// The speaker before the most recent one is moved to the top, followed by a separator.
			// This happens only if that name is also in the character list.
			if (lastCharacterName != null) {
				boolean removed = characterNames.remove(lastCharacterName);
				if (removed) {
					addActionToCharacterPopup(lastCharacterName, part, partInfo.document, paragraph);
					fCharacterPopup.addSeparatorItem();
				}
			}
			for (String name : characterNames) {
				addActionToCharacterPopup(name, part, partInfo.document, paragraph);
			}

			// A popup with no visible items is dropped without opening. Otherwise a key filter is
			// added and a caret listener cancels the popup when the caret leaves this paragraph.
			if (!fCharacterPopup.isShowingItems()) {
				fCharacterPopup = null;
				return;
			}

			Display.getCurrent().addFilter(SWT.KeyDown, fCharacterPopupKeyListener);

			PagedText pagedText = fTextGenerator.getControl();
			new PopupCaretListener(fCompoundDocument, paragraphCompoundOffset, fCharacterPopup, pagedText);
			fCharacterPopup.selectFirst();

			if (!openKeyboardChoicePopupAtOffset(fCharacterPopup, pagedText, paragraphCompoundOffset
					+ lastPartChangePosition, 24))
				fCharacterPopup.close();
		}
		else {
			fCharacterPopup.updateList();
			if (fCharacterPopup.isShowingItems())
				fCharacterPopup.selectFirst();
			else
				fCharacterPopup.cancel();
		}
	}

	/**
	 * Walks backwards over dialog-name paragraphs and returns the second distinct name it finds.
	 * Example: going up from the caret, the names "ANNA", "BEN", "ANNA" give "BEN". Fewer than two
	 * distinct names give null.
	 */
	private String findPreviousName(int paragraphIndex, Document document) {
		String lastCharacterName = null;
		for (int i = paragraphIndex - 1; i >= 0; --i) {
			Paragraph paragraph = document.paragraphAt(i);
			if (paragraph.getParagraphStyle() != fFormattingActions.getDialogNameStyle())
				continue;

			String text = paragraph.getText().toUpperCase();
			text = StringUtils.getStrippedCharacterName(text);
			if (text == null || text.length() == 0)
				continue;

			if (lastCharacterName == null) {
				lastCharacterName = text;
			}
			else if (!text.equals(lastCharacterName)) {
				return text;
			}
		}
		return null;
	}

	/**
	 * The item's action finds the paragraph again by identity, since edits may have changed its
	 * index. It takes the name's original case from the document's characters. The paragraph text,
	 * without its newline, is replaced by the name.
	 */
	private void addActionToCharacterPopup(String name,
			final ElementTextPart part, final Document document, final Paragraph paragraph) {
		fCharacterPopup.addItem(new Action(name) {
			@Override
			public void run() {
				if (!fTextGenerator.containsPart(part))
					return;

				int paragraphIndex = -1;
				for (int i = 0; i < document.countParagraphs(); ++i) {
					if (document.paragraphAt(i) == paragraph) {
						paragraphIndex = i;
						break;
					}
				}
				if (paragraphIndex < 0)
					return;

				boolean appendLineBreak = paragraph.getText().endsWith("\n");
				boolean appendNextStyle = !appendLineBreak;
				String characterName = getText();
				//Check if it's necessary to upper or lower case first state of name
				for (ScriptElement element : fDocument.getCharacters()) {
					String name = element.getName();
					if (name != null && name.toUpperCase().equals(characterName)) {
						characterName=name;
						break;
					}
				}
				// A paragraph without a trailing newline gets one, and the paragraph after it is
				// given the dialog style. If the next paragraph is neither dialog nor
				// parenthetical, an extra newline starts a new dialog paragraph.
				if (!appendLineBreak)
					characterName += "\n";
				if (appendLineBreak && paragraphIndex < document.countParagraphs() - 1) {
					Paragraph nextParagraph = document.paragraphAt(paragraphIndex + 1);
					if ((nextParagraph.getParagraphStyle() != fFormattingActions.getDialogStyle())
							&& (nextParagraph.getParagraphStyle() != fFormattingActions.getParentheticalStyle())) {
						characterName += "\n";
						appendNextStyle = true;
					}
				}

				int offset = paragraph.getDocumentOffset();
				try {
					fDocument.startCompoundEdit();
					fTextGenerator.getControl().setSelectable(false);

					int length = paragraph.getTextLength();
					if (appendLineBreak)
						length--;
					fTextGenerator.replaceTracked(document, offset, length, characterName,
							fTextEditor.getSelectionCharacterStyle());
					if (appendNextStyle)
						document.setParagraphStyle(paragraphIndex + 1, fFormattingActions.getDialogStyle());
				}
				finally {
					fTextGenerator.getControl().setSelectable(true);
					fDocument.endCompoundEdit();
				}

				// Example: the paragraph at offset 30 of a part whose text starts at 200, with
				// "Ben\n" inserted, gives caret 234, the start of the line that follows.
				int newCaret = part.getTextOffset() + offset + characterName.length();
				TextSelection selection = new TextSelection(newCaret, newCaret);
				fTextEditor.setSelection(selection, true);
			}
		});
	}

	/**
	 * The sections of a scene heading. UNKNOWN means the text does not yet decide the section,
	 * which makes tab completion return false.
	 */
	private enum SceneHeadingPart {
		INSIDE_OUTSIDE,
		LOCATION,
		TIME_OF_DAY,
		UNKNOWN
	}

	/**
	 * start and end bound a section's typed text within the heading text. isComplete is false only
	 * when that text is a proper prefix of a keyword and equals none.
	 */
	private static class SceneHeadingPartInfo {
		final SceneHeadingPart part;
		final int start;
		final int end;
		final boolean isComplete;

		SceneHeadingPartInfo(SceneHeadingPart part, int start, int end) {
			this(part, start, end, true);
		}

		SceneHeadingPartInfo(SceneHeadingPart part, int start, int end, boolean isComplete) {
			this.part = part;
			this.start = start;
			this.end = end;
			this.isComplete = isComplete;
		}
	}

	/**
	 * A trailing newline is dropped before dispatching, so offsets measure the heading text only.
	 */
	private SceneHeadingPartInfo detectSceneHeadingPart(String text, int caretOffset, SceneHeadingLayout headingLayout,
			List<SceneHeadingKeyword> insideOutsideKeywords,
			List<SceneHeadingKeyword> locationKeywords, List<SceneHeadingKeyword> timeOfDayKeywords) {
		if (text.endsWith("\n"))
			text = text.substring(0, text.length() - 1);

		switch (headingLayout) {
			case GERMAN:
				return detectSceneHeadingPartGerman(text, caretOffset, insideOutsideKeywords, locationKeywords, timeOfDayKeywords);
			case UNSET:
				return detectSceneHeadingPartUnset(text, caretOffset, insideOutsideKeywords, locationKeywords, timeOfDayKeywords);
			default:
				return detectSceneHeadingPartInternational(text, caretOffset, insideOutsideKeywords, locationKeywords, timeOfDayKeywords);
		}
	}

	/**
	 * Reads the form INSIDE ". " LOCATION " - " TIME. Example: "INT. KITCHEN - DA" with the caret
	 * at 17 has its last " - " at 12, so the result is TIME_OF_DAY 15..17. With the caret before
	 * either separator, keywords classify the leading text, and location is the fallback.
	 */
	private SceneHeadingPartInfo detectSceneHeadingPartInternational(String text, int caretOffset,
			List<SceneHeadingKeyword> insideOutsideKeywords,
			List<SceneHeadingKeyword> locationKeywords, List<SceneHeadingKeyword> timeOfDayKeywords) {
		if (text.length() == 0)
			return new SceneHeadingPartInfo(SceneHeadingPart.INSIDE_OUTSIDE, 0, 0);

		String separator = " - ";
		int separatorOffset = text.lastIndexOf(separator);
		if (separatorOffset >= 0) {
			if (caretOffset >= separatorOffset + separator.length())
				return createSceneHeadingPart(text, separatorOffset + separator.length(), text.length(),
						SceneHeadingPart.TIME_OF_DAY, insideOutsideKeywords, locationKeywords, timeOfDayKeywords);
		}
		separator = ". ";
		int sentenceOffset = text.lastIndexOf(separator);
		if (sentenceOffset >= 0) {
			if (caretOffset >= sentenceOffset + separator.length()) {
				int locationStart = sentenceOffset + separator.length();
				int locationEnd = text.length();
				// A location ends at the last " - " when that separator follows the ". ".
				// Otherwise it runs to the end of the text.
				if (separatorOffset >= locationStart)
					locationEnd = separatorOffset;

				return createSceneHeadingPart(text, locationStart, locationEnd, SceneHeadingPart.LOCATION,
						insideOutsideKeywords, locationKeywords, timeOfDayKeywords);
			}
		}

		int textEnd = text.length();
		if (sentenceOffset >= 0)
			textEnd = sentenceOffset;
		else if (separatorOffset >= 0)
			textEnd = separatorOffset;
		if (textEnd < text.length())
			text = text.substring(0, textEnd);

		SceneHeadingPartInfo sceneHeadingPart = detectSceneHeadingPartByText(text,
				new SceneHeadingPartKeywords[] {
						new SceneHeadingPartKeywords(insideOutsideKeywords, SceneHeadingPart.INSIDE_OUTSIDE),
						new SceneHeadingPartKeywords(locationKeywords, SceneHeadingPart.LOCATION),
						new SceneHeadingPartKeywords(timeOfDayKeywords, SceneHeadingPart.TIME_OF_DAY) });
		if (sceneHeadingPart != null)
			return sceneHeadingPart;

		return new SceneHeadingPartInfo(SceneHeadingPart.LOCATION, 0, textEnd);
	}

	/**
	 * Reads the form LOCATION, tab, INSIDE "/" TIME. Example: "KITCHEN\tIN/DA" with the caret at
	 * 13 gives TIME_OF_DAY 11..13, and with the caret at 9 gives INSIDE_OUTSIDE 8..10. Before the
	 * tab, location keywords are tried first.
	 */
	private SceneHeadingPartInfo detectSceneHeadingPartGerman(String text, int caretOffset,
			List<SceneHeadingKeyword> insideOutsideKeywords,
			List<SceneHeadingKeyword> locationKeywords, List<SceneHeadingKeyword> timeOfDayKeywords) {
		if (text.length() == 0)
			return new SceneHeadingPartInfo(SceneHeadingPart.LOCATION, 0, 0);

		String separator = "\t";
		int separatorOffset = text.lastIndexOf(separator);
		if (separatorOffset >= 0) {
			if (caretOffset >= separatorOffset + separator.length()) {
				separator = "/";
				int timeOfDayOffset = text.lastIndexOf(separator);
				if (timeOfDayOffset > separatorOffset && caretOffset >= timeOfDayOffset + separator.length())
					return createSceneHeadingPart(text, timeOfDayOffset + separator.length(), text.length(),
							SceneHeadingPart.TIME_OF_DAY, insideOutsideKeywords, locationKeywords, timeOfDayKeywords);

				// The separator variable now holds "/". Both separators are one character long, so
				// the start still falls just after the tab.
				int locationStart = separatorOffset + separator.length();
				int locationEnd = text.length();
				if (timeOfDayOffset >= locationStart)
					locationEnd = timeOfDayOffset;

				return createSceneHeadingPart(text, locationStart, locationEnd,
						SceneHeadingPart.INSIDE_OUTSIDE, insideOutsideKeywords, locationKeywords, timeOfDayKeywords);
			}
		}

		int textEnd = text.length();
		if (separatorOffset >= 0) {
			textEnd = separatorOffset;
			text = text.substring(0, textEnd);
		}

		SceneHeadingPartInfo sceneHeadingPart = detectSceneHeadingPartByText(text,
				new SceneHeadingPartKeywords[] {
						new SceneHeadingPartKeywords(locationKeywords, SceneHeadingPart.LOCATION),
						new SceneHeadingPartKeywords(insideOutsideKeywords, SceneHeadingPart.INSIDE_OUTSIDE),
						new SceneHeadingPartKeywords(timeOfDayKeywords, SceneHeadingPart.TIME_OF_DAY) });
		if (sceneHeadingPart != null)
			return sceneHeadingPart;

		return new SceneHeadingPartInfo(SceneHeadingPart.LOCATION, 0, textEnd);
	}

	private SceneHeadingPartInfo detectSceneHeadingPartUnset(String text, int caretOffset,
			List<SceneHeadingKeyword> insideOutsideKeywords,
			List<SceneHeadingKeyword> locationKeywords, List<SceneHeadingKeyword> timeOfDayKeywords) {

		// When the document language value is anything other than 1, the international rules apply
		// and 0 is stored in the layout property without recording an undo step.
		if (fDocument.getValue(ScriptElementFactory.kDocumentLanguagePropertyInfo) != 1) {
			fDocument.setValueNoUndo(this, PropertyIDs.LAYOUT_SCENE_HEADING_LAYOUT, 0);
			return detectSceneHeadingPartInternational(text, caretOffset, insideOutsideKeywords, locationKeywords,
					timeOfDayKeywords);
		}

		String[] international =
				new String[] { "I.", "I .", "IN.", "IN .", "INN.", "INN .", "INNEN.", "INNEN .", "A.", "A .", "AU.", "AU .", "AUS.",
						"AUS .", "AUSS.", "AUSS .", "AUSSEN.", "AUSSEN .", "I/A", "I / A", "A/I", "A / I" };
		boolean possibleInternational = false;
		boolean is_international = false;
		// Compares the trimmed, upper-cased text with the listed prefixes. An exact match picks
		// international and stores 0. Text that is only the start of an entry (for example "IN",
		// or empty text) stays UNKNOWN. Any other text picks German and stores 1.
		String str = text.toUpperCase().trim();
		for (String str_int : international) {
			if (str_int.startsWith(str))
				possibleInternational = true;
			if (str_int.equals(str)) {
				is_international = true;
				break;
			}
		}

		if (is_international) {
			fDocument.setValueNoUndo(this, PropertyIDs.LAYOUT_SCENE_HEADING_LAYOUT, 0);
			sLogger.debug("detectSceneHeadingPartUnset: international");
			return detectSceneHeadingPartInternational(text, caretOffset, insideOutsideKeywords, locationKeywords,
					timeOfDayKeywords);
		}
		else if (possibleInternational) {
			sLogger.debug("detectSceneHeadingPartUnset: MAYBE international");
			return new SceneHeadingPartInfo(SceneHeadingPart.UNKNOWN, 0, text.length());
		}
		else {
			fDocument.setValueNoUndo(this, PropertyIDs.LAYOUT_SCENE_HEADING_LAYOUT, 1);
			sLogger.debug("detectSceneHeadingPartUnset: german");
			return detectSceneHeadingPartGerman(text, caretOffset, insideOutsideKeywords, locationKeywords,
					timeOfDayKeywords);
		}
	}

	private static class SceneHeadingPartKeywords {
		List<SceneHeadingKeyword>	keywordsList;
		SceneHeadingPart part;

		SceneHeadingPartKeywords(List<SceneHeadingKeyword> keywordsList, SceneHeadingPart part) {
			this.keywordsList = keywordsList;
			this.part = part;
		}
	}

	/**
	 * Text that starts a keyword is matched by trying the groups in array order, and the first
	 * group with a match wins. The German and international callers therefore give different
	 * priorities. end is the length of the trimmed text, and whitespace-only text gives null.
	 */
	private SceneHeadingPartInfo detectSceneHeadingPartByText(String text, SceneHeadingPartKeywords[] headingPartKeywords) {
		text = text.trim();
		if (text.length() == 0)
			return null;

		int start = 0;
		int end = text.length();

		String match = text.toUpperCase();
		boolean isComplete = false;
		SceneHeadingPart detectedPart = SceneHeadingPart.UNKNOWN;
		matchLoop: for (int i = 0; i < headingPartKeywords.length; ++i) {
			for (SceneHeadingKeyword keyword : headingPartKeywords[i].keywordsList) {
				String str = keyword.word.toUpperCase();
				if (str.startsWith(match)) {
					detectedPart = headingPartKeywords[i].part;
					isComplete = str.equals(match);
					break matchLoop;
				}
			}
		}
		if (detectedPart == SceneHeadingPart.UNKNOWN)
			return null;

		return new SceneHeadingPartInfo(detectedPart, start, end, isComplete);
	}

	/**
	 * Checks that the bounds fit the text and throws IllegalArgumentException if they do not. It
	 * then asks isCompleteSceneHeadingPart whether the section is finished.
	 */
	private SceneHeadingPartInfo createSceneHeadingPart(String text, int start, int end, SceneHeadingPart part,
			List<SceneHeadingKeyword> insideOutsideKeywords,
			List<SceneHeadingKeyword> locationKeywords, List<SceneHeadingKeyword> timeOfDayKeywords) {
		if (part == null || text == null || start < 0 || end > text.length() || start > end)
			throw new IllegalArgumentException("text: " + text + ", part: " + part + ", start: " + start + ", end: " + end);

		return new SceneHeadingPartInfo(part, start, end, isCompleteSceneHeadingPart(text, start, end, part,
				insideOutsideKeywords, locationKeywords, timeOfDayKeywords));
	}

	/**
	 * The section counts as incomplete only when some keyword starts with it and none equals it.
	 * Example: with keywords "NIGHT" and "NOON", "N" gives false, "NIGHT" gives true, and "DUSK"
	 * gives true because nothing matches.
	 */
	private boolean isCompleteSceneHeadingPart(String text, int start, int end,
			SceneHeadingPart part, List<SceneHeadingKeyword> insideOutsideKeywords, List<SceneHeadingKeyword> locationKeywords,
			List<SceneHeadingKeyword> timeOfDayKeywords) {

		List<SceneHeadingKeyword> keywords = null;
		switch (part) {
			case INSIDE_OUTSIDE:
				keywords = insideOutsideKeywords;
				break;
			case LOCATION:
				keywords = locationKeywords;
				break;
			case TIME_OF_DAY:
				keywords = timeOfDayKeywords;
				break;
			default:
				break;
		}
		if (keywords == null)
			return true;

		boolean foundMatch = false;
		String match = text.substring(start, end).toUpperCase();
		for (SceneHeadingKeyword i : keywords) {
			String str = i.word.toUpperCase();
			if (str.startsWith(match)) {
				foundMatch = true;
				if (str.equals(match)) {
					return true;
				}
			}
		}
		if (foundMatch)
			return false;
		return true;
	}

	/**
	 * Built again from the document on every use. It holds the separators of the current layout
	 * and the keyword lists for each heading section.
	 */
	private static class SceneHeadingKeywords {
		final List<SceneHeadingKeyword>	insideOutsideKeywords;
		final List<SceneHeadingKeyword>	locationKeywords;
		final List<SceneHeadingKeyword>	builtInTimeOfDayKeywords;
		final List<SceneHeadingKeyword>	timeOfDayKeywords;
		final List<SceneHeadingKeyword>	allTimeOfDayKeywords;
		final SceneHeadingLayout																	headingLayout;
		final String									insideOutsideSeparator;
		final String									locationSeparator;

		/**
		 * Sorts by the raw words using String.compareTo, which is case-sensitive.
		 */
		static final Comparator<SceneHeadingKeyword>			sComparator	= new Comparator<SceneHeadingKeyword>() {
																																public int compare(SceneHeadingKeyword o1,
																																		SceneHeadingKeyword o2) {
																																	return o1.word.compareTo(o2.word);
																																}
																															};

		SceneHeadingKeywords(ScriptDocument document, ElementTextPart part) {
			headingLayout = document.getScriptTextSettings().getSceneHeadingLayout();

			switch (headingLayout) {
				case GERMAN:
					insideOutsideSeparator = "/";
					locationSeparator = "\t";
					break;
				default:
					insideOutsideSeparator = ". ";
					locationSeparator = " - ";
					break;
			}

			// InsideOutside
			insideOutsideKeywords = new ArrayList<SceneHeadingKeyword>();
			OptionPropertyInfo kInsideOutsidePropertyInfo = ScriptElementFactory.kInsideOutsidePropertyInfo;
			// Each inside/outside name is created with the two-argument constructor. That makes it
			// non-final and inserts its separator automatically when chosen.
			for (int i = 0; i < kInsideOutsidePropertyInfo.countOptions(); ++i) {
				insideOutsideKeywords.add(new SceneHeadingKeyword(document.getInsideOutsideName(i),
						insideOutsideSeparator));
			}

			// Location
			UUID referencedLocationID = getReferencedLocation(part.fElement);
			// Counts second-level descendants of the steps that reference the same location as
			// this part's element.
			int countSceneFrameUsages = 0;
			if (referencedLocationID != null) {
				for (ScriptElement step : document.getSteps()) {
					for (ScriptElement child : step.getChildren()) {
						for (ScriptElement descendant : child.getChildren()) {
							UUID descendantReferencedLocationID = getReferencedLocation(descendant);
							if (referencedLocationID.equals(descendantReferencedLocationID))
								++countSceneFrameUsages;
						}
					}
				}
			}
			locationKeywords = new ArrayList<SceneHeadingKeyword>();
			for (ScriptElement location : document.getSortedLocations()) {
				// The location this part already references is left out, unless at least two
				// frames use it. Location items never insert their separator.
				if (!location.getID().equals(referencedLocationID) || countSceneFrameUsages >= 2)
					locationKeywords.add(new SceneHeadingKeyword(location.getName(), locationSeparator, false));
			}

			// TimeOfDay
			timeOfDayKeywords = new ArrayList<SceneHeadingKeyword>();
			allTimeOfDayKeywords = new ArrayList<SceneHeadingKeyword>();
			builtInTimeOfDayKeywords = new ArrayList<SceneHeadingKeyword>();

			// Time-of-day keywords are final and have no separator. A value of 0 puts them in the
			// optional list, any other value in the built-in list. Both the optional list and the
			// all list are sorted; the built-in list keeps document order.
			for (ScriptElement timeOfDay : document.getTimesOfDay()) {
				int timeOfDayWhichProperty = timeOfDay.getValue(ScriptElementFactory.kTimeOfDayWhichPropertyInfo);
				SceneHeadingKeyword keyword = new SceneHeadingKeyword(timeOfDay.getName(), true);
				allTimeOfDayKeywords.add(keyword);
				if (timeOfDayWhichProperty == 0)
					timeOfDayKeywords.add(keyword);
				else
					builtInTimeOfDayKeywords.add(keyword);
			}
			Collections.sort(timeOfDayKeywords, sComparator);
			Collections.sort(allTimeOfDayKeywords, sComparator);
		}

		/**
		 * A scene stands in for its first child. For a frame the LOCATION reference is returned.
		 * Everything else gives null.
		 */
		private UUID getReferencedLocation(ScriptElement element) {
			if (element instanceof Scene) {
				if (element.hasChildren())
					element = element.getChildren().get(0);
			}
			if (element instanceof Frame) {
				ReferenceProperty locationProperty = (ReferenceProperty) element.findProperty(PropertyIDs.LOCATION);
				if (locationProperty != null)
					return locationProperty.getValue();
			}
			return null;
		}
	}

	private void showSceneHeadingPopup(ElementTextPart part, int paragraphCompoundOffset, boolean forChangedPart) {
		showSceneHeadingPopup(part, paragraphCompoundOffset, part.getTextPartForCompoundOffset(paragraphCompoundOffset), 0,
				forChangedPart);
	}

	/**
	 * Acts only on the heading document of a scene heading part. If the detected section changed,
	 * the old popup is dropped and a new one built. If it is unchanged and the call is a follow-up
	 * for a changed part, the method returns without showing anything.
	 */
	private void showSceneHeadingPopup(ElementTextPart part, int paragraphCompoundOffset, final ElementTextPart.TextPartInfo partInfo,
			int lastPartChangePosition, boolean forChangedPart) {
		if (part == null || partInfo == null)
			return;

		if (!(part instanceof SceneHeadingTextPart)) {
			return;
		}
		final SceneHeadingTextPart headingPart = (SceneHeadingTextPart) part;
		if (partInfo.document != headingPart.getHeading())
			return;

		int paragraphIndex = partInfo.document.paragraphIndexForOffset(partInfo.offset);
		final Paragraph paragraph = partInfo.document.paragraphAt(paragraphIndex);

		SceneHeadingKeywords sceneHeadingKeywords = new SceneHeadingKeywords(fDocument, part);

		fLastDetectedSceneHeadingPartInfo = detectSceneHeadingPart(paragraph.getText(), partInfo.offset + lastPartChangePosition,
				sceneHeadingKeywords.headingLayout,
				sceneHeadingKeywords.insideOutsideKeywords,
				sceneHeadingKeywords.locationKeywords,
				sceneHeadingKeywords.allTimeOfDayKeywords);

		if (fLastDetectedSceneHeadingPart != fLastDetectedSceneHeadingPartInfo.part) {
			if (fHeadingPopup != null) {
				fHeadingPopup.cancel();
				fHeadingPopup = null;
			}
			fLastDetectedSceneHeadingPart = fLastDetectedSceneHeadingPartInfo.part;
		}
		else if (forChangedPart)
			return;

		if (fHeadingPopup == null) {
			List<SceneHeadingKeyword> items = null;
			List<SceneHeadingKeyword> optionalItems = null;
			// The time-of-day section shows the built-in names first. The optional names follow
			// after a separator.
			switch (fLastDetectedSceneHeadingPartInfo.part) {
				case LOCATION:
					items = sceneHeadingKeywords.locationKeywords;
					break;
				case TIME_OF_DAY:
					items = sceneHeadingKeywords.builtInTimeOfDayKeywords;
					optionalItems = sceneHeadingKeywords.timeOfDayKeywords;
					break;
				case INSIDE_OUTSIDE:
				default:
					items = sceneHeadingKeywords.insideOutsideKeywords;
					break;
			}

			fHeadingPopup = new KeyboardChoicePopup(fI18n) {
				private SceneHeadingPartInfo	fLastInfo;
				private String																fCachedTypedString;

				// Filters case-insensitively by the typed text of the last detected section. Empty
				// typed text shows every item.
				@Override
				public boolean showItem(IAction action, String text) {
					if (text == null)
						return false;
					String typedText = getTypedPart();
					if (typedText.length() == 0)
						return true;

					typedText = typedText.toUpperCase();
					text = text.toUpperCase();
					return text.startsWith(typedText) && text.length() >= typedText.length();
				}

				@Override
				public void close() {
					int selection = getSelection();
					super.close();
					fHeadingPopup = null;
					Display.getCurrent().removeFilter(SWT.KeyDown,
							fHeadingPopupKeyListener);
					// A nonnegative selection means an item was chosen. A popup for the next
					// heading section is then opened asynchronously at the caret's new position.
					if (selection < 0)
						return;

					Display.getCurrent().asyncExec(new Runnable() {
						@Override
						public void run() {
							PagedText pagedText = fTextGenerator.getControl();
							if (pagedText == null || pagedText.isDisposed())
								return;

							int currentCaretOffset = pagedText.getCaretOffset();

							try {
								showSceneHeadingPopup(part, currentCaretOffset, true);
							}
							catch (Exception e) {
								sLogger.error("Error showing next scene heading popup", e);
							}
						}
					});
				}

				// The typed substring is cached per detection result, by object identity. A new
				// detection computes it again. If its bounds fail, the whole paragraph text is
				// kept and an error is logged.
				private String getTypedPart() {
					if (fCachedTypedString == null || fLastInfo != fLastDetectedSceneHeadingPartInfo) {
						fLastInfo = fLastDetectedSceneHeadingPartInfo;
						fCachedTypedString = paragraph.getText();
						try {
							fCachedTypedString = fCachedTypedString.substring(fLastDetectedSceneHeadingPartInfo.start,
									fLastDetectedSceneHeadingPartInfo.end);
						}
						catch (Exception e) {
							sLogger.error("Error figuring out typed heading part", e);
						}
					}
					return fCachedTypedString;
				}
			};

			for (SceneHeadingKeyword keyword : items) {
				addActionToHeadingPopup(keyword, part, partInfo);
			}

			if (optionalItems != null && optionalItems.size() > 0) {
				fHeadingPopup.addSeparatorItem();

				for (SceneHeadingKeyword keyword : optionalItems) {
					addActionToHeadingPopup(keyword, part, partInfo);
				}
			}

			if (!fHeadingPopup.isShowingItems()) {
				fHeadingPopup = null;
				return;
			}

			Display.getCurrent().addFilter(SWT.KeyDown, fHeadingPopupKeyListener);

			PagedText pagedText = fTextGenerator.getControl();
			new PopupCaretListener(fCompoundDocument, paragraphCompoundOffset, fHeadingPopup, pagedText);
			fHeadingPopup.selectFirst();

			if (!openKeyboardChoicePopupAtOffset(fHeadingPopup, pagedText, paragraphCompoundOffset,
					24))
				fHeadingPopup.close();
		}
		else {
			fHeadingPopup.updateList();
			if (fHeadingPopup.isShowingItems())
				fHeadingPopup.selectFirst();
			else
				fHeadingPopup.cancel();
		}
	}

	/**
	 * The chosen keyword replaces the detected section. If the keyword inserts its separator and
	 * the same separator already follows, that separator is taken into the replacement so it is
	 * not doubled.
	 */
	private void addActionToHeadingPopup(final SceneHeadingKeyword keyword,
			final ElementTextPart part, final ElementTextPart.TextPartInfo partInfo) {
		fHeadingPopup.addItem(new Action(keyword.word.toUpperCase()) {
			@Override
			public void run() {
				if (!fTextGenerator.containsPart(part)) {
					sLogger.debug("ElementTextPart no longer present");
					return;
				}

				String text = partInfo.document.getText();
				int textLength = partInfo.document.getTextLength();
				if (fLastDetectedSceneHeadingPartInfo.start > textLength
						|| fLastDetectedSceneHeadingPartInfo.end > textLength) {
					sLogger.debug("Invalid part replacement info: " + text + ", start: " + fLastDetectedSceneHeadingPartInfo.start
							+ ", end: " + fLastDetectedSceneHeadingPartInfo.end);
					return;
				}

				int replacementStart = fLastDetectedSceneHeadingPartInfo.start;
				// This value is a length, not an end offset. It is passed as such to
				// replaceTracked.
				int replacementEnd = fLastDetectedSceneHeadingPartInfo.end - fLastDetectedSceneHeadingPartInfo.start;
				String insertText = keyword.word;
				if (keyword.autoInsertSeparator) {
					if (text.indexOf(keyword.nextSeparator, replacementStart + replacementEnd) == replacementStart + replacementEnd)
						replacementEnd += keyword.nextSeparator.length();

					insertText += keyword.nextSeparator;
				}

				try {
					fDocument.startCompoundEdit();
					fTextGenerator.getControl().setSelectable(false);
					fTextGenerator.replaceTracked(partInfo.document, replacementStart,
							replacementEnd, insertText,
							fTextEditor.getSelectionCharacterStyle());
				}
				finally {
					fTextGenerator.getControl().setSelectable(true);
					fDocument.endCompoundEdit();
				}

				// A final keyword sends the caret to the part's text. Otherwise the caret goes
				// after the inserted word, mapped to compound offsets, and also past a separator
				// that follows. Example: "INT. KIT" with the location at 5..8 replaced by
				// "KITCHEN" gives insertEnd 12, plus 3 if " - " follows.
				int newCaret = 0;
				if (keyword.isLast) {
					newCaret = part.getTextOffset();
				}
				else {
					int insertEnd = replacementStart + insertText.length();
					newCaret = insertEnd + partInfo.compoundOffset - partInfo.offset;

					if (partInfo.document.getText().substring(insertEnd).startsWith(keyword.nextSeparator))
						newCaret += keyword.nextSeparator.length();
				}

				TextSelection selection = new TextSelection(newCaret, newCaret);
				fTextEditor.setSelection(selection, true);
			}
		});
	}

	/**
	 * Returns false, and does not open the popup, for a missing or disposed widget or an offset
	 * outside 0..char count. Callers then close the popup.
	 */
	private boolean openKeyboardChoicePopupAtOffset(KeyboardChoicePopup popup, PagedText pagedText, int caretOffset, int type) {
		if (popup == null || pagedText == null || pagedText.isDisposed() || caretOffset < 0 || caretOffset > pagedText.getCharCount())
			return false;

		// Turns the widget's vertical scale from points to pixels. Example: scale 1.5 at 96 dpi
		// gives 1.5 × 72 / 96 = 1.125.
		popup.setScale(pagedText.getScaleY() * 72.0 / pagedText.getDisplay().getDPI().y);
		Point caretLocation = pagedText.getLocationAtOffset(caretOffset);
		Point topLeft = pagedText.toDisplay(caretLocation);
		// The anchor rectangle is 100 by 50 pixels and starts 30 pixels above the caret, in
		// display coordinates.
		popup.open(pagedText.getShell(), new Rectangle(topLeft.x, topLeft.y - 30, 100, 50), type);

		return true;
	}

	/**
	 * Cancels a popup once the caret leaves the paragraph the popup opened in. It listens for
	 * caret moves only while the popup is open, and removes its popup listener when the popup
	 * closes. Paragraphs are compared by their start offset, which is stored once in the
	 * constructor.
	 */
	private static class PopupCaretListener implements CaretListener {
		final Document		fDocument;
		final int					fParagraphDocumentOffset;
		final KeyboardChoicePopup	fPopup;
		final PagedText						fPagedText;

		public PopupCaretListener(Document document, int paragraphCompoundOffset, KeyboardChoicePopup popup, PagedText pagedText) {
			fDocument = document;
			fParagraphDocumentOffset = getParagraphForOffset(paragraphCompoundOffset).getDocumentOffset();

			fPopup = popup;
			fPagedText = pagedText;

			fPopup.addPopupListener(new KeyboardChoicePopup.PopupListener() {
				private boolean	fCaretListenerAdded	= false;

				public void popupOpened(KeyboardChoicePopup popup) {
					if (!fCaretListenerAdded && !fPagedText.isDisposed()) {
						fPagedText.addCaretListener(PopupCaretListener.this);
						fCaretListenerAdded = true;
					}
				}

				public void popupClosed(KeyboardChoicePopup popup) {
					if (fCaretListenerAdded && !fPagedText.isDisposed()) {
						fPagedText.removeCaretListener(PopupCaretListener.this);
						fCaretListenerAdded = false;
					}
					PopupCaretListener.this.fPopup.removePopupListener(this);
				}
			});
		}

		/**
		 * Caret moves during a transaction of the widget are ignored, so the generator's own edits
		 * do not close the popup.
		 */
		public void caretMoved(CaretEvent event) {
			if (fPagedText.isInTransaction())
				return;

			Paragraph paragraph = getParagraphForOffset(event.caretOffset);
			if (paragraph.getDocumentOffset() != fParagraphDocumentOffset)
				fPopup.cancel();
		}

		private Paragraph getParagraphForOffset(int compoundOffset) {
			int paragraphIndex = fDocument.paragraphIndexForOffset(compoundOffset);
			return fDocument.paragraphAt(paragraphIndex);
		}
	}

	/**
	 * A display key-down filter that sends keys to a popup. If the popup is missing or closed, the
	 * filter removes itself. Enter accepts the selection, Escape cancels, and the arrow keys cycle
	 * through items. Any other key goes to handleKey.
	 */
	abstract static class PopupKeyListener implements Listener {
		public void handleEvent(Event event) {
			KeyboardChoicePopup popup = getPopup();
			if (popup == null || !popup.isOpen()) {
				try {
					Display.getCurrent().removeFilter(SWT.KeyDown, this);
				}
				catch (Exception exception) {
					// ignore
				}
				return;
			}

			if (popup.handleActionKey(event)) {
				eatEvent(event);
				return;
			}

			if (event.character == SWT.CR) {
				popup.close();
				eatEvent(event);
			}
			else if (event.character == SWT.ESC) {
				popup.cancel();
				eatEvent(event);
			}
			else if (event.keyCode == SWT.ARROW_UP) {
				popup.cycleSelectionUp();
				eatEvent(event);
			}
			else if (event.keyCode == SWT.ARROW_DOWN) {
				popup.cycleSelectionDown();
				eatEvent(event);
			}
			else {
				handleKey(event, popup);
			}
		}

		protected void handleKey(Event event, KeyboardChoicePopup popup) {
		}

		protected abstract KeyboardChoicePopup getPopup();

		/**
		 * Setting type to SWT.None as well as doit to false keeps later listeners and the widget
		 * from handling the key.
		 */
		protected void eatEvent(Event event) {
			event.doit = false;
			event.type = SWT.None;
		}
	}

	class CharacterPopupKeyListener extends PopupKeyListener {
		@Override
		protected KeyboardChoicePopup getPopup() {
			return fCharacterPopup;
		}
	}

	class LinebreakPopupKeyListener extends PopupKeyListener {
		@Override
		protected KeyboardChoicePopup getPopup() {
			return fLinebreakPopup;
		}

		/**
		 * Any unhandled key cancels the line-break popup without eating the key, so typing goes on
		 * normally.
		 */
		@Override
		protected void handleKey(Event event, KeyboardChoicePopup popup) {
			fLinebreakPopup.cancel();
		}
	}

	class HeadingPopupKeyListener extends PopupKeyListener {
		@Override
		protected KeyboardChoicePopup getPopup() {
			return fHeadingPopup;
		}

		/**
		 * Tab accepts the selected heading item just as Enter does. Other keys go to the editor,
		 * where the edit filters the popup again.
		 */
		@Override
		protected void handleKey(Event event, KeyboardChoicePopup popup) {
			if (event.keyCode == SWT.TAB) {
				popup.close();
				eatEvent(event);
			}
		}
	}

	/**
	 * nextSeparator is the text that follows this section. isLast sends the caret to the element
	 * text after the keyword is chosen. autoInsertSeparator appends nextSeparator when the keyword
	 * is inserted.
	 */
	private static class SceneHeadingKeyword {
		final String																word;
		final String																nextSeparator;
		final boolean																isLast;
		final boolean																autoInsertSeparator;

		SceneHeadingKeyword(String word, String nextSeparator, boolean isLast, boolean autoInsertSeparator) {
			this.word = word;
			this.nextSeparator = nextSeparator;
			this.isLast = isLast;
			this.autoInsertSeparator = autoInsertSeparator;
		}

		SceneHeadingKeyword(String word, String nextSeparator, boolean autoInsertSeparator) {
			this(word, nextSeparator, false, autoInsertSeparator);
		}

		SceneHeadingKeyword(String word, String nextSeparator) {
			this(word, nextSeparator, true);
		}

		/**
		 * Used for time-of-day keywords: no separator, and never inserted automatically.
		 */
		SceneHeadingKeyword(String word, boolean isLast) {
			this(word, "", isLast, false);
		}
	}

	/**
	 * Logs offsets and text length only, never the text itself.
	 */
	private static String toString(VerifyEvent ve) {
		StringBuilder sb = new StringBuilder();
		sb.append("VerifyEvent{start=");
		sb.append(ve.start);
		sb.append(" end=");
		sb.append(ve.end);
		if (ve.text != null && ve.text.length() > 0) {
			sb.append(" text.length=");
			sb.append(ve.text.length());
		}
		sb.append('}');
		return sb.toString();
	}

	private void traceTextChanged(TextChangeEvent event) {
		traceSingleLine("textChanged(" + event + "), is key: " + fPagedTextTriggeredEdit, 8);
	}

	private static void traceSingleLine(String aPrefix, int maxLines) {
	  StringBuilder sb = new StringBuilder();
	  sb.append(aPrefix);
	  sb.append(" - triggered by: ");
	  StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
	  // Frames 0 to 2 are getStackTrace, this method and its caller, so the trace starts at the
	  // caller's caller. Frames from com.obrivik.text are left out, and at most maxLines frames
	  // are listed.
	  for (int i = 3; i < stackTraceElements.length; ++i) {
	  	String className = stackTraceElements[i].getClassName();
		  if (!className.startsWith("com.obrivik.text")) {
		  	// Common package prefixes are removed so a frame takes little space on the single
		  	// trace line.
		  	sb.append(className
		  			.replace("com.obrivik.ui.swt.", "")
			  		.replace("mainpanels.text.generators.", "")
			  		.replace("mainpanels.text.parts.", "")
			  		.replace("pagedtext.", "")
			  		.replace("text.", ""));
		  	sb.append('.');
		  	sb.append(stackTraceElements[i].getMethodName());
		  	sb.append(':');
		  	sb.append(stackTraceElements[i].getLineNumber());
			  --maxLines;
			  if (maxLines == 0)
			  	break;

			  if (i < stackTraceElements.length)
			  	sb.append(", ");
			}
		}
	  sLogger.trace(sb.toString());
	}
}
