package com.obrivik.ui.swt.mainpanels.text.generators;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.document.impl.TextUtils;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ErrorUnderlineSuppression;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ScriptDocumentTransfer;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.spell_check.SearchStringCharacterStyleFilter;
import com.obrivik.ui.swt.mainpanels.text.spell_check.SuppressedSpellCheckResultTimer;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.PagedTextEditor;
import com.obrivik.ui.swt.text.SearchMatchManager;
import com.obrivik.ui.swt.text.StyledTextTransfer;
import com.obrivik.ui.swt.text.TextSelection;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.languagetool.rules.RuleMatch;

public abstract class TextGenerator extends ElementTextPartList implements ElementTextPartList.PartListController {
	private static final Logger sLogger = Logger.getLogger(TextGenerator.class);

	
	protected final ScriptDocument fDocument;
	
	protected final I18n fI18n;
	
	protected final DocumentFactory fDocumentFactory;
	
	protected final CompoundDocumentCreator fCompoundDocumentCreator;
	
	protected final CompoundDocument fCompoundDocument;

	protected final TextGeneratorTextEditor fTextEditor;
	
	protected final TextSettings fTextSettings;
	
	/**
	 * Character styles of the text settings, used to rebase a character style onto the one matching its paragraph
	 * style.
	 */
	final TextSettings.CharacterStyleCollection fCharacterStyles;

	private final SearchMatchManager fSearchMatchManager;
	
	/**
	 * Set by {@link #setupDragAndDrop(PagedText)}.
	 */
	private DragSource fDragSource;
	
	/**
	 * Set by {@link #setupDragAndDrop(PagedText)}.
	 */
	private DropTarget fDropTarget;
	
	private final LanguageToolChecker fLanguageToolChecker;

	private String fSpellCheckLanguage;

	private final TextGeneratorTextStyleFilter fSpellCheckStyleFilter;

	/**
	 * Pending delayed spell check of a paragraph; null when none is scheduled.
	 */
	private SuppressedSpellCheckResultTimer fScheduledSpellCheckTimer;

	void setupDragAndDrop(PagedText control) {
		// drag and drop
		fDragSource = new DragSource(control, 3);
		fDragSource.setTransfer(new Transfer[] {
				new ScriptDocumentTransfer(this.getClipboardContentType(), this.fCompoundDocumentCreator, this.fI18n),
				new StyledTextTransfer(this.fDocumentFactory), RTFTransfer.getInstance(),
				TextTransfer.getInstance() });
		fDragSource.addDragListener(new PagedTextDragSourceAdapter(this));

		fDropTarget = new DropTarget(control, 23);
		// Unlike the drag source, the drop target does not accept RTF.
		fDropTarget.setTransfer(new Transfer[] {
				new ScriptDocumentTransfer(this.getClipboardContentType(), this.fCompoundDocumentCreator, this.fI18n),
				new StyledTextTransfer(this.fDocumentFactory), TextTransfer.getInstance() });
		fDropTarget.addDropListener(new PagedTextDropTargetAdapter(this.fDocument, this));
	}
	
	/**
	 * Collects the start and end offsets of the text range edited by undo operations.
	 */
	private static class UndoProgressInfo {
		private final boolean fIsUndo;
		/**
		 * First offset of the edited text range. Inclusive.
		 */
		private int fStartOffset;
		/**
		 * First offset after the edited text range. Exclusive.
		 */
		private int fEndOffset;

		/**
		 * @param isUndo Whether this is for undo or redo
		 */
		UndoProgressInfo(boolean isUndo) {
			fIsUndo = isUndo;
			// -1 means no edit has been recorded yet, so isValid() stays false until the first
			// change.
			fStartOffset = -1;
			fEndOffset = -1;
		}
		
		public boolean isUndo() {
			return fIsUndo;
		}

		/**
		 * Called when a range of text is removed.
		 * Input values represent range boundaries just before the removal.
		 * 
		 * @param startOffset the start offset (inclusive) of the change made
		 * @param endOffset the end offset (exclusive) of the change made
		 */
		final void rangeRemoved(int startOffset, int endOffset) {
			boolean isUndo = (fIsUndo);
			
			// A first removal leaves an empty range at the removal point, because the removed text
			// is no longer there to cover.
			if (fStartOffset == -1) {
				// no change before
				fStartOffset = startOffset;
				fEndOffset = startOffset;
			} else if (endOffset <= fStartOffset) {
				// removed before our range
				fStartOffset -= (endOffset - startOffset);
				fEndOffset -= (endOffset - startOffset);
			} else if (endOffset > fStartOffset && startOffset < fEndOffset) {
				// removed middle of our range or across end
				int shift1 = fStartOffset - startOffset;
				int removedLength = endOffset - startOffset;
				if (shift1 > 0) {
					removedLength -= shift1;
				}
				if (removedLength > 0) {
					// remove previously inserted stuff
					fEndOffset -= removedLength;
				}
				if (shift1 > 0) {
					// remove previously existing stuff before our range
					fStartOffset -= shift1;
					fEndOffset -= shift1;
				}
			}
		}
		
		/**
		 * Called when a range of text is inserted.
		 * Input values represent range boundaries after the insertion.
		 * 
		 * @param startOffset the start offset (inclusive) of the change made
		 * @param endOffset the end offset (exclusive) of the change made
		 */
		final void rangeInserted(int startOffset, int endOffset) {
			boolean isUndo = (fIsUndo);
			
			if (fStartOffset == -1) {
				// no change before
				fStartOffset = startOffset;
				fEndOffset = endOffset;
			} else if (fEndOffset > startOffset) {
				// An insertion that starts before the range end grows the range by the inserted
				// length. An insertion at or after the end is covered by the max below instead.
				fEndOffset += (endOffset - startOffset);
			}
			// The range is widened to include the insertion, even across untouched text in
			// between. Example: range 10-20 with insertion 25-30 gives 10-30, and insertion 2-5
			// gives 2-23.
			fEndOffset = Math.max(fEndOffset, endOffset);
			fStartOffset = Math.min(fStartOffset, startOffset);
		}
		
		/**
		 * Gets the start of the first edit since creating this object. Always check {@link #isValid()} before.
		 * @return the start of the first edit since creating this object
		 */
		final int getStartOffset() {
			return fStartOffset;
		}
		
		/**
		 * Gets the length of changed text range. Always check {@link #isValid()} before.
		 * @return the length of all edits after {@link #getStartOffset()} since creating this object
		 */
		final int getLength() {
			return (fEndOffset - fStartOffset);
		}
		
		/**
		 * Returns if the {@link #getStartOffset()} and {@link #getLength()} methods give a valid range
		 * @return if getStartOffset() and getLength() can be used safely
		 */
		final boolean isValid() {
			return fStartOffset >= 0 && fEndOffset >= fStartOffset;
		}
	}
	
	class TextGeneratorTextEditor extends PagedTextEditor {
		private String fCompoundEditName;

		TextGeneratorTextEditor(I18n i18n, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle) {
			super(i18n, defaultParagraphStyle, defaultCharacterStyle);
		}
		
		@Override
		public void cut() {
			TextGenerator.this.cut();
		}
		
		@Override
		public void copy() {
			TextGenerator.this.copy();
		}
		
		@Override
		public void paste() {
			TextGenerator.this.paste();
		}
		
		public void textEditorPaste() {
			super.paste();
		}
		
		@Override
		public void pasteDocumentPart(DocumentPart documentPart) {
			// A null part makes the paste do nothing.
			if (documentPart == null) {
				return;
			}
			Document document;
			if (documentPart instanceof Document) {
				document = (Document)documentPart;
			} else {
				// A bare part is wrapped in a document with the editor defaults, so the paragraph
				// checks below can work on it.
				document = fDocumentFactory.createDocument(getDefaultParagraphStyle(), getDefaultCharacterStyle());
				document.append(documentPart);
			}
			int pos = getSelection().getStart();
			boolean replaceInsteadAppend = false;
			if (document.countParagraphs() == 1) {
				// a single primary heading is inserted as a new document only when pasted into an empty,
				// non-heading paragraph
				Paragraph p = document.paragraphAt(0);
				if (TextGenerator.isPrimaryHeadingStyle(p.getParagraphStyle())) {
					int index = getDocument().paragraphIndexForOffset(pos);
					Paragraph ip = getDocument().paragraphAt(index);
					ParagraphStyle is = ip.getParagraphStyle();
					String iText = ip.getText();
					// A paragraph counts as empty both when it has no text and when it holds only
					// its line break.
					if (!TextGenerator.isPrimaryHeadingStyle(is) && ("".equals(iText) || "\n".equals(iText))) {
						replaceInsteadAppend = true;
					}
				}
			} else {
				// a primary heading with text is inserted as a new document;
				// empty primary headings take the style of the preceding paragraph
				ParagraphStyle previousStyle = getDefaultParagraphStyle();
				for (int i = 0; i < document.countParagraphs(); i++) {
					Paragraph p = document.paragraphAt(i);
					ParagraphStyle style = p.getParagraphStyle();
					if (TextGenerator.isPrimaryHeadingStyle(style)) {
						if (p.getTextLength() > 0) {
							replaceInsteadAppend = true;
							break;
						}
						// When documentPart is itself a Document, this restyles the same object
						// that is later handed to super.pasteDocumentPart.
						document.setParagraphStyle(i, previousStyle);
					}
					previousStyle = style;
				}
			}
			if (replaceInsteadAppend) {
				// headline is only allowed in a new ScriptDocument
				ScriptDocument newStory = ScriptDocumentCreator.createEmptyDocument(fI18n, null,
						TextGenerator.this.fDocument.getType());
				newStory.setupFinished();
				TextGenerator.prependToDocument(newStory, document, TextGenerator.this instanceof TreatmentTextGenerator);
				// The pasted content goes into a fresh ScriptDocument of the same type and is
				// inserted at the caret as one compound edit. The finally block closes the
				// compound edit even if the insertion throws.
				try {
					TextGenerator.this.fDocument.startCompoundEdit();
					TextGenerator.this.insertDocument(pos, newStory);
				} finally {
					TextGenerator.this.fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_INSERT));
				}
			} else {
				super.pasteDocumentPart(documentPart);
			}
		}
		
		@Override
		protected void startCompoundEdit(String actionName) {
			// Only one name is kept, so a nested start overwrites the name that endCompoundEdit
			// will use.
			fCompoundEditName = actionName;
			TextGenerator.this.fDocument.startCompoundEdit();
		}

		@Override
		protected void endCompoundEdit() {
			TextGenerator.this.fDocument.endCompoundEdit(fCompoundEditName);
		}
		
		@Override
		protected void cancelCompoundEdit() {
			TextGenerator.this.fDocument.cancelCompoundEdit();
		}
		
		@Override
		protected CharacterStyle validateSelectionCharacterStyle(CharacterStyle style, ParagraphStyle paragraphStyle) {
			// rebase onto the character style matching the paragraph style
			style = super.validateSelectionCharacterStyle(style, paragraphStyle);

			// Order matters here. The base validation runs first, and its result is then rebased
			// onto the character style that matches the paragraph style.
			CharacterStyle expected = TextLevelManager.getMatchingCharacterStyle(paragraphStyle, TextGenerator.this.fTextSettings);
			style = TextLevelManager.rebaseCharacterStyle(style, expected, TextGenerator.this.fCharacterStyles);
			
			return style;
		}
		
		@Override
		protected void fillContextMenuInsertActions(MenuManager menu, Point location) {
			super.fillContextMenuInsertActions(menu, location);
			TextGenerator.this.addContextMenuInsertActions(menu);
		}
		
		@Override
		protected void fillContextMenuManager(MenuManager menu, Point location) {
			TextSelection selection = TextGenerator.this.fTextEditor.getSelection();
			int start = selection.getStart();
			int end = selection.getEnd();
			int offset = getControl().getOffsetAtLocation(location);
			// An offset equal to the selection start or end counts as inside, so right-clicking at
			// a selection edge keeps the selection.
			if (offset < start || offset > end) {
				// outside selection range: move the selection to the click location
				if (offset < 0) {
					// The click offset is clamped to 0..charCount before the caret is moved there.
					offset = 0;
				}
				if (offset > getControl().getCharCount()) {
					offset = getControl().getCharCount();
				}
				start = offset;
				end = offset;
				TextGenerator.this.fTextEditor.setSelection(new TextSelection(offset), true);
			}
			if (start == end) {
				// no selection
				int paragraphIndex = TextGenerator.this.fCompoundDocument.paragraphIndexForOffset(offset);
				int partIndex = TextGenerator.this.findPart(offset);
				// A spelling or grammar match at the caret replaces the standard menu entirely.
				if (this.showSpellcheckingContextMenu(menu, offset, paragraphIndex, partIndex)) {
					return;
				}
				// If the offset lies outside every part and there is no match, nothing is added to
				// the menu.
				if (partIndex >= 0) {
					ElementTextPart part = TextGenerator.this.getPart(partIndex);
					// standard context menu, plus per-part actions
					super.fillContextMenuManager(menu, location);
					// pass the selection start position
					TextGenerator.this.addContextMenuActions(menu, start, part);
				}
			} else {
				// selection
				// standard context menu, plus text level menus
				super.fillContextMenuManager(menu, location);
				TextGenerator.this.addContextMenuActions(menu, start, end);
			}
		}
		
		@Override
		protected void resetSelection() {
			// only reset when the selection reaches beyond the end of the text
			if (fDocument != null) {
				TextSelection sel = getSelection();
				if (sel.getEnd() > fDocument.getTextLength()) {
					super.resetSelection();
				}
			}
		}
		
		private boolean showSpellcheckingContextMenu(MenuManager menu, final int offset, int paragraphIndex,
				int partIndex) {
			try {
				// check for spell check matches around the insertion cursor, inside the selected paragraph only
				Paragraph paragraph = TextGenerator.this.fCompoundDocument.paragraphAt(paragraphIndex);
				// The checked text starts at the filter's paragraph start offset, so LanguageTool
				// positions are relative to paragraphOffset rather than to the paragraph start.
				int paragraphOffset = TextGenerator.this.fSpellCheckStyleFilter.getParagraphStartOffset(paragraph);
				int documentOffset = paragraphOffset - paragraph.getDocumentOffset();
				String text = TextUtils.getEffectiveCaseText(paragraph);
				text = text.substring(documentOffset);
				LanguageToolChecker.CheckResult matches = TextGenerator.this.fLanguageToolChecker.checkText(
						TextGenerator.this.fSpellCheckLanguage, paragraph, text,
						paragraph.getTextObjects(documentOffset, text.length(), true), null);
				if (matches == null) {
					return false;
				}
				List<RuleMatch> rules = matches.getMatches();
				if (rules == null || rules.size() == 0) {
					return false;
				}
				for (RuleMatch rule : rules) {
					// check within spell check offsets
					int fromPos = rule.getFromPos();
					int toPos = rule.getToPos();
					if (TextGenerator.this.ignoreSpellCheckRule(rule.getRule(), text, fromPos, toPos)) {
						continue;
					}
					// A toPos of 0 would make this index fail. The catch below absorbs that, and
					// no spelling menu is shown.
					if (text.charAt(toPos - 1) == '\n') {
						// do not include newline characters
						toPos--;
					}
					// translate LanguageTool offsets to document offsets
					final int start = fromPos + paragraphOffset;
					final int end = toPos + paragraphOffset;
					if (end <= start) {
						sLogger.debug("Ignoring invalid match " + start + "-" + end);
						continue;
					}
					// A caret just after the last character of a match still counts as inside it.
					// The first match that is not ignored and contains the offset wins.
					if (offset >= start && offset <= end) {
						// show the match description, ignore actions and suggested replacements
						ErrorUnderlineSuppression suppression = fDocument.getCharacterStyle(offset).getErrorUnderlineSuppression();
						// Returning false here lets the caller build the ordinary menu instead.
						if (suppression != ErrorUnderlineSuppression.NONE) {
							if (sLogger.isDebugEnabled()) {
								sLogger.debug("Match at " + offset + " is suppressed: " + suppression);
							}
							return false;
						}

						String errorDescr = rule.getShortMessage();
						if (errorDescr == null || errorDescr.length() == 0) {
							errorDescr = rule.getMessage();
						}
						if (errorDescr != null) {
							// The suggestion tags in the message become plain single quotes for
							// the menu label.
							errorDescr = errorDescr.replace("<suggestion>", "'");
							errorDescr = errorDescr.replace("</suggestion>", "'");
						}
						Action infoAction = new Action(errorDescr) { };
						infoAction.setEnabled(false);
						menu.add(infoAction);

						if (rule.getRule().isDictionaryBasedSpellingRule()) {
							// word not found: get the word under the cursor without leading and trailing non-letters
							int wordStart = start - paragraphOffset;
							int wordEnd = end - paragraphOffset;
							while (wordStart < wordEnd && !Character.isLetter(text.charAt(wordStart))) {
								wordStart++;
							}
							while (wordEnd > wordStart && !Character.isLetter(text.charAt(wordEnd - 1))) {
								wordEnd--;
							}
							final String word = text.substring(wordStart, wordEnd);
							if (word.length() > 0) {
								menu.add(new Separator());
								menu.add(new Action(fI18n.format(Messages.TEXTS_LEARN_SPELLING)) {
									@Override
									public void run() {
										// Learning adds the word to the document's ignored words,
										// while ignore-here only changes the character style of
										// this range.
										TextGenerator.this.fDocument.addIgnoredWord(word);
									}
								});
								menu.add(new Action(fI18n.format(Messages.TEXTS_IGNORE_SPELLING_HERE)) {
									@Override
									public void run() {
										suppressErrorUnderline(start, end, ErrorUnderlineSuppression.SPELLING);
									}
								});
							}
						} else {
							// grammar: ignore just this match
							menu.add(new Action(fI18n.format(Messages.TEXTS_IGNORE_GRAMMAR_HERE)) {
								@Override
								public void run() {
									suppressErrorUnderline(start, end, ErrorUnderlineSuppression.STYLE_AND_GRAMMAR);
								}
							});
						}
						menu.add(new Separator());

						List<String> suggestions = rule.getSuggestedReplacements();
						// At most 15 suggestions are listed.
						int count = Math.min(15, suggestions.size());
						for (int i = 0; i < count; i++) {
							final String replacement = suggestions.get(i);
							// try to show whitespace as well...
							String replacementText = replacement;
							// Whitespace-only suggestions are quoted so the menu item is visible;
							// an empty suggestion shows as two quotes.
							if (replacementText.trim().length() == 0) {
								replacementText = "'" + replacementText + "'";
							}
							menu.add(new Action(replacementText) {
								@Override
								public void run() {
									replaceWord(start, end, replacement);
								}
							});
						}
						return true;
					}
				}
			} catch (Throwable ex) {
				// Any failure while building the spelling menu leaves it unbuilt and lets the
				// caller fall back to the standard menu.
				return false;
			}
			return false;
		}
		
		private void replaceWord(int start, int end, String replacement) {
			if (!TextGenerator.this.isRangeInsideTextProperty(start, end)) {
				// TODO show some error message?
				return;
			}
			try {
				// keep the character style at the start of the replaced range (or before it at the end of the text)
				TextGenerator.this.fDocument.startCompoundEdit();
				// The style is taken from the character at start. When start is at the end of the
				// text, the last character is used instead, and for an empty text the body style
				// is used.
				CharacterStyle expectedStyle = TextGenerator.this.getBodyStyle();
				if (start < TextGenerator.this.getTextLength()) {
					expectedStyle = TextGenerator.this.fCompoundDocument.getCharacterStyle(start);
				} else if (start > 0) {
					expectedStyle = TextGenerator.this.fCompoundDocument.getCharacterStyle(start - 1);
				}
				TextGenerator.this.replaceTracked(TextGenerator.this.fCompoundDocument, start, end - start, replacement, expectedStyle);
			} finally {
				TextGenerator.this.fDocument.endCompoundEdit();
			}
		}
		
		private void suppressErrorUnderline(int start, int end, ErrorUnderlineSuppression errorSuppression) {
			if (!TextGenerator.this.isRangeInsideTextProperty(start, end)) {
				// TODO show some error message?
				return;
			}
			try {
				// merge the error suppression into the whole range
				TextGenerator.this.fDocument.startCompoundEdit();
				CharacterStyleRunList characterStyles = TextGenerator.this.fCompoundDocument.getCharacterStyles(start, end - start);
				MutableCharacterStyleRunList newStyles = new MutableCharacterStyleRunList();
				boolean changedAny = false;
				for (CharacterStyleRun cs : characterStyles) {
					CharacterStyle cstyle = cs.getStyle();

					ErrorUnderlineSuppression oldSuppression = cstyle.getErrorUnderlineSuppression();
					ErrorUnderlineSuppression newSuppression = oldSuppression.merge(errorSuppression);
					if (newSuppression != oldSuppression) {
						changedAny = true;
						CharacterStyleData csStyleData = cstyle.getStyleData().setErrorUnderlineSuppression(newSuppression);
						cstyle = new CharacterStyle(cstyle, csStyleData);
					}
					// Each run keeps its length, so the rebuilt list covers exactly end - start
					// characters from start.
					newStyles.append(cstyle, cs.getLength());
				}
				if (changedAny) {
					// if there was no change, we shouldn't produce a change event
					fDocument.setCharacterStyles(start, newStyles);
				}
			} finally {
				TextGenerator.this.fDocument.endCompoundEdit();
			}
		}
	}

	private void scheduleDelayedSpellcheckTest(Paragraph paragraph, int start, int end) {
		// There is one delayed check at a time. Further edits in the same paragraph only move its
		// offsets instead of scheduling another timer.
		if (fScheduledSpellCheckTimer == null || fScheduledSpellCheckTimer.getParagraph() != paragraph) {
			// create new item
			fScheduledSpellCheckTimer = new SuppressedSpellCheckResultTimer(fCompoundDocument, paragraph, start, end) {
				@Override
				protected PagedText getPagedText() {
					return TextGenerator.this.getControl();
				}
				@Override
				protected void done() {
					// Clearing the field makes the next edit create a new timer.
					TextGenerator.this.fScheduledSpellCheckTimer = null;
				}
			};
			fScheduledSpellCheckTimer.schedule();
		} else {
			// update paragraph with new offsets
			fScheduledSpellCheckTimer.updateOffsets(start, end);
		}
	}
	
	private class CharacterStyleFilter extends SearchStringCharacterStyleFilter {
		public CharacterStyleFilter() {
			super(TextGenerator.this.fSearchMatchManager);
		}
		
		@Override
		protected CharacterStyleRunList filterCharacterStyles(
				CharacterStyleRunList characterStyles, Paragraph paragraph) {
			// Paragraphs outside every part keep their styles unfiltered.
			int partIndex = TextGenerator.this.findPart(paragraph.getDocumentOffset());
			if (partIndex < 0) {
				return characterStyles;
			}

			// The gray-out runs first, so the search-string filter receives the already grayed
			// runs.
			characterStyles = filterCharacterStylesStoryVisibility(characterStyles, TextGenerator.this.getPart(partIndex));
			characterStyles = filterCharacterStylesSearchString(characterStyles, paragraph);
			return characterStyles;
		}
		
		private CharacterStyleRunList filterCharacterStylesStoryVisibility(
				CharacterStyleRunList characterStyles, ElementTextPart part) {
			// This is an identity comparison. In the plot document nothing is grayed out, whatever
			// the element visibility.
			if (TextGenerator.this.getPlot() == TextGenerator.this.fDocument) {
				// no filtering in plot => do not gray anything out
				return characterStyles;
			}
			if (TextGenerator.this.fDocument.isVisible(part.fElement)) {
				return characterStyles;
			}
			MutableCharacterStyleRunList newStyles = new MutableCharacterStyleRunList();
			for (CharacterStyleRun cs : characterStyles) {
				CharacterStyleData data = cs.getStyle().getStyleData();
				// Example: channel 0 becomes round(68.85) = 69, 128 becomes round(161.29) = 162,
				// and 255 stays 255, so colors only get lighter and never darker.
				Color foreground = data.getForegroundColor();
				// gray out: move each channel 27% of the way towards 255
				CharacterStyleData grayedOutData = data.setForegroundColor(new Color(
						(int) Math.round(foreground.getRed() * 0.73 + 68.85000000000001),
						(int) Math.round(foreground.getGreen() * 0.73 + 68.85000000000001),
						(int) Math.round(foreground.getBlue() * 0.73 + 68.85000000000001)));
				newStyles.append(new CharacterStyle(grayedOutData), cs.getLength());
			}
			return newStyles;
		}
	}
}
