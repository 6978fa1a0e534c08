package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.edit.ScriptElementMapper;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.compound_text.NumberingMode;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.text.FormattingActions;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.AbstractParagraphStyleFilter;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.util.AnimationTimer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Holds the element text parts and acts as their controller. It routes edits into the compound
 * document and keeps every part offset in step with it.
 */
public abstract class TextGenerator extends ElementTextPartList implements ElementTextPartList.PartListController
{
	private static final Logger sLogger = Logger.getLogger(TextGenerator.class);

	protected final ScriptDocument fDocument;

	protected final I18n fI18n;
	protected final TextPanel fTextPanel;
	protected NumberingMode fNumberingMode;
	protected final CompoundDocument fCompoundDocument;
	protected final TextGeneratorTextEditor fTextEditor;
	protected final TextSettings fTextSettings;

	private final TextListener fTextListener;
	private final AbstractParagraphStyleFilter fParagraphStyleFilter;
	private final CharacterStyleFilter fCharacterStyleFilter;

	boolean fIgnoreTextChanges;
	private boolean fDebugTextChanges;
	protected final FormattingActions fFormattingActions;

	private FocusElementScrollTimer fFocusElementScrollTimer;
	private UndoProgressInfo fUndoProgressInfo;

	static class FocusElementScrollTimer extends AnimationTimer
	{
		private final int fTopPixel;
		private final int fScrollOffset;
		private final PagedText fStyledText;

		public FocusElementScrollTimer(int topPixel, int scrollOffset, PagedText styledText)
		{
			super(styledText.getDisplay());
			fTopPixel = topPixel;
			fScrollOffset = scrollOffset;
			fStyledText = styledText;
		}

		@Override
		protected void doAnimation(int percentage)
		{
			// This interpolates linearly from the start top. Multiplying before dividing keeps
			// integer precision. For example, top 200, offset 600 and 50 percent give 500.
			int topPixel = fTopPixel + fScrollOffset * percentage / 100;
			fStyledText.setTopPixel(topPixel);
			fStyledText.update();
		}
	}

	/**
	 * Scroll the given offset into view in the text panel, leaving some space above the given
	 * offset.
	 */
	public void scrollOffsetIntoView(int offset, boolean animate, boolean keepPosition, boolean moveCaret)
	{
		final PagedText control = getControl();

		int clientHeight = control.getClientArea().height - control.getTopMargin() + control.getBottomMargin();
		int old = control.getTopPixel();

		// For a more open layout we don't want to scroll element to the very top but add some space.

		int location = control.getLocationAtOffset(offset).y + old;

		int new_ = old;

		// The target puts the offset one third of the client height below the top. For example,
		// with clientHeight 600, old 0 and location 1000, the new top is 800. Upward scrolls and
		// keepPosition clamp the top at 0. When the location is already at exactly one third,
		// nothing scrolls.
		if((location < old + clientHeight / 3) || keepPosition)
		{
			// Too close to up border -- scroll new element in

			new_ = Math.max(0, location - clientHeight / 3);
		}
		else if(location > old + clientHeight / 3)
		{
			new_ = location - clientHeight / 3;
		}

		if(new_ != old)
		{
			if(animate)
			{
				// A running animation is cancelled first so two timers never set the top pixel at
				// the same time.
				if(fFocusElementScrollTimer != null)
				{
					fFocusElementScrollTimer.cancel();
				}
				fFocusElementScrollTimer = new FocusElementScrollTimer(old, new_ - old, control);
			}
			else
			{
				control.setTopPixel(new_);
			}
		}

		if(moveCaret)
		{
			control.setCaretOffset(offset);
		}
	}

	/**
	 * The base generator maps no elements and returns null.
	 */
	public ScriptElementMapper getElementForElementActionMapper()
	{
		return null;
	}

	/**
	 * Validates the part offsets and throws an exception if there is a problem with the part offsets.
	 */
	public final void validatePartOffsets()
	{
		validatePartOffsets(true);
	}

	/**
	 * Validates the part offsets and throws an exception if there is a problem with the part offsets.
	 *
	 * @param strict
	 *            whether the first character of each part is also compared with the compound document.
	 */
	public final void validatePartOffsets(boolean strict)
	{
		// Parts must be contiguous from offset 0. A header counts only when inserted, and text
		// only when inserted and non-empty. The sum must equal the total text length.
		int expectedOffset = 0;
		for(int i = 0; i < countParts(); i++)
		{
			ElementTextPart part = getPart(i);
			if(part.getOffset() != expectedOffset)
			{
				throw new RuntimeException("Text part for " + part.fElement + " at index " + i + " of " + countParts()
					+ " has wrong position: " + part.getOffset() + ", should be " + expectedOffset);
			}
			if(part.isHeaderInserted())
			{
				expectedOffset += part.getHeaderLength();
			}
			if(part.isInserted() && part.getTextLength() > 0)
			{
				// Non-strict mode checks positions only. Strict mode also compares the first
				// character of each non-empty part with the compound document.
				if(strict)
				{
					String srcString = fCompoundDocument.getText(expectedOffset, 1);
					String partString = part.getText(0, 1);
					if(!srcString.equals(partString))
					{
						throw new RuntimeException("Text in part for " + part.fElement + " at index " + i
								+ " does not match compound text: '" + srcString + "', part: '" + partString + "'.");
					}
				}
				expectedOffset += part.getTextLength();
			}
		}
		if(expectedOffset != getTextLength())
		{
			throw new RuntimeException("Last part has wrong end offset: " + expectedOffset + ", should be " + getTextLength());
		}
	}

	public final void insert(int partIndex, int offset, DocumentPart part)
	{
		// Edits made through this class run with fIgnoreTextChanges set and cleared in finally. A
		// nested call from inside one of these edits throws instead of nesting, so the flag is
		// never cleared early.
		if(fIgnoreTextChanges)
		{
			throw new RuntimeException("insert(DocumentPart) re-entered");
		}
		try
		{
			fIgnoreTextChanges = true;
			final int paragraphIndex = fCompoundDocument.paragraphIndexForOffset(offset);
			ParagraphStyle ps = null;
			if(paragraphIndex >= 0)
			{
				ps = fCompoundDocument.paragraphAt(paragraphIndex).getParagraphStyle();
			}
			if(fUndoProgressInfo != null)
			{
				fUndoProgressInfo.rangeInserted(offset, offset + part.getTextLength());
			}
			// Part offsets after partIndex move by the inserted length before the compound
			// document changes. At trace level, validatePartOffsets then checks that parts and
			// document still line up.
			offsetParts(partIndex, part.getTextLength());
			fCompoundDocument.getInternalDocument().insert(offset, part);
			// If the inserted text ends with a new paragraph, the paragraph following it keeps the
			// style it had before.
			if(part.getText().endsWith("\n") && ps != null)
			{
				final int styledIndex = fCompoundDocument.paragraphIndexForOffset(offset + part.getTextLength());
				fCompoundDocument.getInternalDocument().setParagraphStyle(styledIndex, ps);
			}
			if(sLogger.isTraceEnabled())
			{
				validatePartOffsets();
			}
		}
		finally
		{
			fIgnoreTextChanges = false;
		}
	}

	public final void insert(int partIndex, int offset, String text, CharacterStyle style, ParagraphStyle ps)
	{
		if(fIgnoreTextChanges)
		{
			throw new RuntimeException("insert(String) re-entered");
		}
		try
		{
			fIgnoreTextChanges = true;
			final int paragraphIndex = fCompoundDocument.paragraphIndexForOffset(offset);
			ParagraphStyle paragraphStyle = null;
			if(paragraphIndex >= 0)
			{
				paragraphStyle = fCompoundDocument.paragraphAt(paragraphIndex).getParagraphStyle();
			}
			if(fUndoProgressInfo != null)
			{
				fUndoProgressInfo.rangeInserted(offset, offset + text.length());
			}
			offsetParts(partIndex, text.length());
			fCompoundDocument.getInternalDocument().insert(offset, text, style, ps);
			// If the inserted text ends with a new paragraph, the paragraph following it keeps the
			// style it had before.
			if(text.endsWith("\n") && paragraphStyle != null)
			{
				final int paragraphStyleIndex = fCompoundDocument.paragraphIndexForOffset(offset + text.length());
				fCompoundDocument.getInternalDocument().setParagraphStyle(paragraphStyleIndex, paragraphStyle);
			}
			if(sLogger.isTraceEnabled())
			{
				validatePartOffsets();
			}
		}
		finally
		{
			fIgnoreTextChanges = false;
		}
	}

	public final void remove(int partIndex, int offset, int length)
	{
		if(fIgnoreTextChanges)
		{
			throw new RuntimeException("remove() re-entered");
		}
		try
		{
			fIgnoreTextChanges = true;
			if(fUndoProgressInfo != null)
			{
				fUndoProgressInfo.rangeRemoved(offset, offset);
			}
			offsetParts(partIndex, -length);
			if(fDebugTextChanges)
			{
				// Newlines are shown as "þ" so the logged text stays on a single log line.
				sLogger.debug("remove(" + offset + ", " + length + " '" + fCompoundDocument.getText(offset, length).replace("\n", "þ") + "'");
			}
			fCompoundDocument.getInternalDocument().remove(offset, length);
			if(sLogger.isTraceEnabled())
			{
				validatePartOffsets();
			}
		}
		finally
		{
			fIgnoreTextChanges = false;
		}
	}

	public final void replace(int partIndex, int offset, int length, DocumentPart part)
	{
		if(fIgnoreTextChanges)
		{
			throw new RuntimeException("replace() re-entered");
		}
		try
		{
			fIgnoreTextChanges = true;
			// The style is read at the end of the replaced range, so the paragraph after the new
			// text inherits what followed the old text, not what preceded it.
			final int paragraphIndex = fCompoundDocument.paragraphIndexForOffset(offset + length);
			ParagraphStyle ps = null;
			if(paragraphIndex >= 0)
			{
				ps = fCompoundDocument.paragraphAt(paragraphIndex).getParagraphStyle();
			}
			if(fUndoProgressInfo != null)
			{
				fUndoProgressInfo.rangeRemoved(offset, offset + length);
				fUndoProgressInfo.rangeInserted(offset, offset + part.getTextLength());
			}
			// The shift is the net length change. Replacing 5 characters with 2 moves every later
			// part by -3.
			offsetParts(partIndex, part.getTextLength() - length);
			if(fDebugTextChanges)
			{
				sLogger.debug("replace(" + offset + ", " + length + " '" + fCompoundDocument.getText(offset, length).replace("\n", "þ") + "'");
			}
			fCompoundDocument.getInternalDocument().replace(offset, length, part);
			// If the new text ends with a new paragraph, the paragraph following it keeps the style
			// of the paragraph at the end of the replaced range.
			if(part.getText().endsWith("\n") && ps != null)
			{
				final int styledIndex = fCompoundDocument.paragraphIndexForOffset(offset + part.getTextLength());
				fCompoundDocument.getInternalDocument().setParagraphStyle(styledIndex, ps);
			}
			if(sLogger.isTraceEnabled())
			{
				validatePartOffsets();
			}
		}
		finally
		{
			fIgnoreTextChanges = false;
		}
	}

	public final void setCharacterStyles(int partIndex, CharacterStyleRunList runs)
	{
		if(fIgnoreTextChanges)
		{
			throw new RuntimeException("setCharacterStyles() re-entered");
		}
		try
		{
			fIgnoreTextChanges = true;
			// Unlike the other edits, this does not shift part offsets or report to the undo
			// progress info.
			fCompoundDocument.getInternalDocument().setCharacterStyles(partIndex, runs);
		}
		finally
		{
			fIgnoreTextChanges = false;
		}
	}

	public final void setParagraphStyles(int partIndex, ParagraphStyleRunList runs)
	{
		if(fIgnoreTextChanges)
		{
			throw new RuntimeException("setParagraphStyles() re-entered");
		}
		try
		{
			fIgnoreTextChanges = true;
			final int paragraphIndex = fCompoundDocument.paragraphIndexForOffset(partIndex);
			fCompoundDocument.getInternalDocument().setParagraphStyles(paragraphIndex, runs);
		}
		finally
		{
			fIgnoreTextChanges = false;
		}
	}

	public final void setParagraphStyle(int paragraphIndex, ParagraphStyle extendedStyle)
	{
		if(fIgnoreTextChanges)
		{
			throw new RuntimeException("setParagraphStyle() re-entered");
		}
		try
		{
			fIgnoreTextChanges = true;
			fCompoundDocument.getInternalDocument().setParagraphStyle(paragraphIndex, extendedStyle);
		}
		finally
		{
			fIgnoreTextChanges = false;
		}
	}

	private class SmartTypeRunnable implements Runnable
	{
		private final int fStart;
		private final int fLength;
		private final ParagraphStyle fStyle;

		public SmartTypeRunnable(int start, int length, ParagraphStyle style)
		{
			fStart = start;
			fLength = length;
			fStyle = style;
		}

		@Override
		public void run()
		{
			final int caret = getControl().getCaretOffset();
			// The caret may have moved since scheduling, so the bounds are checked here, with both
			// ends included.
			if(fStart <= caret && caret <= fStart + fLength)
			{
				// Only act if the caret is still within the styled paragraph.
				final int partIndex = findPart(caret);
				final ElementTextPart part = getPart(partIndex);
				final ElementTextPart.TextPartInfo info = getTextPartInfoForOffset(caret);

				fTextListener.showSmartTypePopupIfNecessary(part, caret, true, caret, info, fFormattingActions.isDialogNameStyle(fStyle), 0, false);
			}
		}
	}

	/**
	 * Sets the paragraph style and, if the style's named ancestor has a character style of the same
	 * name, applies that character style to the paragraph as well.
	 */
	public void setParagraphAndCharacterStyle(int paragraphIndex, ParagraphStyle style)
	{
		try
		{
			// The view state is locked for the whole restyle and always unlocked in finally.
			getControl().lockViewState();
			final Paragraph paragraph = fCompoundDocument.paragraphAt(paragraphIndex);
			final int offset = paragraph.getDocumentOffset();
			final int length = paragraph.getTextLength();

			// One paragraph may span several text part infos, and each is styled separately.
			final ElementTextPart.TextPartInfo[] infos = getTextPartInfosForRange(offset, length);

			for(final ElementTextPart.TextPartInfo info : infos)
			{
				setParagraphAndCharacterStyle(info, style);
			}
			// The smart type popup is considered only when the control has focus.
			if(getControl().isFocusControl())
			{
				Runnable command = new SmartTypeRunnable(offset, length, style);
				if(getControl().isInTransaction())
				{
					// Within a transaction, the caret offset check is delayed until the transaction
					// is complete.
					getDisplay().asyncExec(command);
				}
				else
				{
					command.run();
				}
			}
		}
		finally
		{
			getControl().unlockViewState();
		}
	}

	private void setParagraphAndCharacterStyle(ElementTextPart.TextPartInfo info, ParagraphStyle newGlobalStyle)
	{
		final int paragraphIndex = info.document.paragraphIndexForOffset(info.offset);
		info.document.setParagraphStyle(paragraphIndex, newGlobalStyle);

		// A matching character style is looked up by the name of the named ancestor. Without such
		// an ancestor, or without a character style of that name, only the paragraph style
		// changes.
		final ParagraphStyle newNamedStyle = newGlobalStyle.getNamedAncestor();

		if(newNamedStyle == null)
		{
			return;
		}

		final String newStyleName = newNamedStyle.getName();

		final CharacterStyle newCharacterStyle = fTextSettings.getCharacterStyle(newStyleName);

		if(newCharacterStyle == null)
		{
			return;
		}

		final Paragraph paragraph = info.document.paragraphAt(paragraphIndex);
		TextLevelManager.rebaseCharacterStyles(info.document, paragraph.getDocumentOffset(), paragraph.getTextLength(), newCharacterStyle, fTextSettings.getMappedCharacterStyles());
	}

	public final void setTextChanges(int partIndex, int length, TextChangeList changes)
	{
		if(fIgnoreTextChanges)
		{
			throw new RuntimeException("setTextChanges() re-entered");
		}
		try
		{
			fIgnoreTextChanges = true;
			fCompoundDocument.getInternalDocument().setTextChanges(partIndex, length, changes);
		}
		finally
		{
			fIgnoreTextChanges = false;
		}
	}

	/**
	 * Inserts into the given document, passing the text change info generated by the text editor.
	 */
	public final int insertTracked(Document document, int offset, String text)
	{
		// All tracked edits pass a freshly generated text change info from the editor.
		return document.insert(offset, text, fTextEditor.generateTextChangeInfo());
	}

	/**
	 * Inserts into the given document, passing the text change info generated by the text editor.
	 */
	public final int insertTracked(Document document, int offset, String text, CharacterStyle style)
	{
		return document.insert(offset, text, style, fTextEditor.generateTextChangeInfo());
	}

	/**
	 * Inserts into the given document, passing the text change info generated by the text editor.
	 */
	public final int insertTracked(Document document, int offset, String text, CharacterStyle style, ParagraphStyle paragraphStyle)
	{
		return document.insert(offset, text, style, paragraphStyle, fTextEditor.generateTextChangeInfo());
	}

	/**
	 * Inserts into the given document, passing the text change info generated by the text editor.
	 */
	public final int insertTracked(Document document, int offset, DocumentPart part)
	{
		return document.insert(offset, part, fTextEditor.generateTextChangeInfo());
	}

	/**
	 * Removes from the given document, passing the text change info generated by the text editor.
	 */
	public final int removeTracked(Document document, int offset, int length)
	{
		return document.remove(offset, length, fTextEditor.generateTextChangeInfo());
	}

	/**
	 * Replaces in the given document, passing the text change info generated by the text editor.
	 */
	public final int replaceTracked(Document document, int offset, int length, String text, CharacterStyle style)
	{
		return document.replace(offset, length, text, style, fTextEditor.generateTextChangeInfo());
	}

	/**
	 * Replaces in the given document, passing the text change info generated by the text editor.
	 */
	public final int replaceTracked(Document document, int offset, int length, String text, CharacterStyle style, ParagraphStyle paragraphStyle)
	{
		return document.replace(offset, length, text, style, paragraphStyle, fTextEditor.generateTextChangeInfo());
	}

	/**
	 * Replaces in the given document, passing the text change info generated by the text editor.
	 */
	public final int replaceTracked(Document document, int offset, int length, DocumentPart part)
	{
		return document.replace(offset, length, part, fTextEditor.generateTextChangeInfo());
	}

	public final void insertLineBreak()
	{
		try
		{
			final int caretOffset = getControl().getCaretOffset();
			// U+2028 is the Unicode line separator. It breaks the line inside the current
			// paragraph without starting a new one, and it is one character long, hence caret + 1.
			insertTracked(fCompoundDocument, caretOffset, "\u2028");
			fTextEditor.setSelection(new TextSelection(caretOffset + 1), true);
		}
		catch(Exception e)
		{
			sLogger.error("Failed to insert line break", e);
		}
	}

	public final void insertPageBreak()
	{
		try
		{
			// The split and the style change form one compound edit, so undo treats them as one
			// step. The finally block always closes the edit, even when a step fails.
			fDocument.startCompoundEdit();
			final int caretOffset = getControl().getCaretOffset();
			final int paragraphIndex = fCompoundDocument.paragraphIndexForOffset(caretOffset);
			final Paragraph paragraph = fCompoundDocument.paragraphAt(paragraphIndex);
			final ParagraphStyle ps = paragraph.getParagraphStyle();
			// The paragraph is split only when the caret is before its last position. Otherwise
			// the break goes after the existing paragraph, and no empty paragraph is added.
			if(caretOffset < paragraph.getDocumentEndOffset() - 1)
			{
				// The new paragraph takes the character style of the preceding character and the
				// current paragraph style with overridden page breaks cleared.
				insertTracked(fCompoundDocument, caretOffset, "\n", fCompoundDocument.styleAtOffsetOrDefault(caretOffset - 1), fTextEditor.clearOverriddenPageBreaks(ps));
			}
			// The forced break is set on the paragraph that held the caret, which ends before the
			// split.
			final ParagraphStyleData forceBreakPsd = ps.getStyleData().setForcePageBreakAfter(PageType.ANY);
			final ParagraphStyle newPs = fTextSettings.getMappedParagraphStyles().getStyle(ps, forceBreakPsd);
			fCompoundDocument.setParagraphStyle(paragraphIndex, newPs);
			// The caret moves past the new break only when that position is still inside the text.
			if(caretOffset + 1 < fCompoundDocument.getTextLength())
			{
				fTextEditor.setSelection(new TextSelection(caretOffset + 1), true);
			}
		}
		catch(Exception e)
		{
			sLogger.error("Failed to insert page break", e);
		}
		finally
		{
			fDocument.endCompoundEdit(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_MANUALLY_PAGE_BREAK));
		}
	}

	/**
	 * Runs the editor's insert image action, or shows an alert if there are no elements.
	 *
	 * @see TextGeneratorTextEditor#getInsertImageAction()
	 */
	public final void insertImage()
	{
		try
		{
			// With no parts there is nothing to attach an image to, so the user gets an alert
			// instead.
			if(countParts() == 0)
			{
				displayNoElementAlert();
				return;
			}
			fTextEditor.getInsertImageAction().run();
		}
		catch(Exception e)
		{
			sLogger.error("Failed to insert image", e);
		}
	}

	public final void fireCharacterStyleFilterChangeEvent(int start, int end)
	{
		// Missing filters are tolerated and the event is dropped.
		if(fCharacterStyleFilter == null)
		{
			return;
		}
		fCharacterStyleFilter.fireCharacterStyleFilterChangeEvent(start, end);
	}

	public final void fireParagraphStyleFilterChangeEvent(int start, int end)
	{
		if(fParagraphStyleFilter == null)
		{
			return;
		}
		fParagraphStyleFilter.fireParagraphStyleFilterChangeEvent(start, end);
	}

	public final void setParagraphStyleFilterEnabled(boolean enabled)
	{
		if(enabled)
		{
			fTextEditor.setParagraphStyleFilter(fParagraphStyleFilter);
		}
		else
		{
			// Passing null removes any paragraph style filter from the editor.
			fTextEditor.setParagraphStyleFilter(null);
		}
	}

	/**
	 * The base generator offers every paragraph style.
	 */
	public boolean offerParagraphStyle(String styleName)
	{
		return true;
	}

	final void displayNoElementAlert()
	{
		displayAlert(fI18n.format(Messages.TEXTS_NO_ELEMENT), fI18n.format(Messages.TEXTS_NO_ELEMENT_MESSAGE));
	}

	final void displayGeneratedTextAlert()
	{
		displayAlert(fI18n.format(Messages.TEXTS_GENERATED_TEXT), fI18n.format(Messages.TEXTS_GENERATED_TEXT_MESSAGE));
		try
		{
			// Position caret to a valid position to continue editing
			getControl().setCaretOffset(getControl().getCaretOffset());
		}
		catch(Exception e)
		{
			sLogger.warn("Unable to correct caret location", e);
		}
	}

	final void abortDueToGeneratedTextRegion(int offset, boolean needsToThrow)
	{
		try
		{
			// All diagnostics sit inside the try, so a failure while gathering them never prevents
			// the throw or the alert below.
			final StringBuilder text = new StringBuilder();

			text.append("Unable to map text change to a compound document part. Aborting. Text offset: ");
			text.append(offset);
			text.append(", part index: ");
			final int partIndex = findPart(offset);
			text.append(partIndex);
			// findPart may return a negative index. Part details are logged only for a valid
			// index.
			if(partIndex >= 0)
			{
				final ElementTextPart part = getPart(partIndex);
				text.append(", part: ");
				text.append(part.getClass().getSimpleName());
				text.append(", offset: ");
				text.append(part.getOffset());
				text.append(", header offset: ");
				text.append(part.getHeaderOffset());
				text.append(", header length: ");
				text.append(part.getHeaderLength());
				text.append(", text offset: ");
				text.append(part.getTextOffset());
				text.append(", end offset: ");
				text.append(part.getTextEnd());
			}
			text.append(", part count: ");
			text.append(countParts());
			text.append(", generator type: ");
			text.append(this.getClass().getSimpleName());
			text.append(", numbering: ");
			text.append(fNumberingMode);
			text.append(", title page: ");
			text.append(getInsertTitlePage());
			text.append(", pre-text: ");
			text.append(getInsertPreText());
			sLogger.debug(text.toString());

			// Invalid part offsets raise an exception here, so its stack trace gets logged.
			validatePartOffsets();
		}
		catch(Exception e)
		{
			sLogger.debug("Invalid ElementTextPart offsets.", e);
		}
		// A caller that can recover gets the generated-text alert. Otherwise the change is refused
		// by throwing.
		if(needsToThrow)
		{
			throw new RuntimeException("No text changes are supposed to arrive here which cannot be transferred to a single compound document part.");
		}
		displayGeneratedTextAlert();
	}

	final void displayAlert(String head, String txt)
	{
		final MessageBox mb = new MessageBox(fTextPanel.getShell(), SWT.OK);
		mb.setText(head);
		mb.setMessage(txt);
		mb.open();
	}
}
