package com.obrivik.ui.swt.mainpanels.text.generators;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.edit.UndoProgressEvent;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.compound_text.NumberingMode;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.model.textsettings.DefaultTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextUndoProgressEvent;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.changes.ChangeHoverListener;
import com.obrivik.ui.swt.changes.ChangeManager;
import com.obrivik.ui.swt.mainpanels.text.KeyboardFocusIndicator;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.text.TextPanelSelectionResponse;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteMouseListener;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteNumbers;
import com.obrivik.ui.swt.mainpanels.text.parts.CompoundDocumentConnection;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.EnumeratedTextPart;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.pagedtext.PaintObjectListener;
import com.obrivik.ui.swt.text.PagedTextEditor;
import com.obrivik.ui.swt.text.SelectionStyleRangeProvider;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.util.Length;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Scrollable;

public abstract class TextGenerator extends ElementTextPartList implements ElementTextPartList.PartListController {
	private static final Logger sLogger = Logger.getLogger(TextGenerator.class);

	/**
	 * One builder is shared by every generator. Each call to getSharedStringBuilder() empties it,
	 * so a caller must finish with its contents before anything else asks for it.
	 */
	protected static final StringBuilder sBuilder = new StringBuilder(65536);

	protected final ScriptDocument fDocument;
	protected final I18n fI18n;
	private final String fLabel;

	private boolean fDocumentConnected = false;

	protected NumberingMode fNumberingMode;
	protected boolean fInsertTitlePage;
	private boolean fShowSubNumbers;

	protected final TextPanel fTextPanel;

	private final ElementCaretOffsetManager fCaretOffsetManager;

	protected final CompoundDocument fCompoundDocument;
	protected final TextGeneratorTextEditor fTextEditor;
	private final CompoundDocumentConnection fCompoundConnection;

	private final ChangeManager fChangeManager;
	private final ChangeHoverListener fChangeHoverListener;

	protected final TextSettings fTextSettings;
	private long fLastTextSettingsChange;

	final ParagraphStyle fDefaultParagraphStyle;
	final CharacterStyle fDefaultCharacterStyle;

	private final CharacterStyle fHeadingNumberingStyle;
	private final CharacterStyle fInlineNumberingStyle;
	private final CharacterStyle fHeadingNumberingWhiteSpaceStyle;
	private final CharacterStyle fInlineNumberingWhiteSpaceStyle;
	private final CharacterStyle fHeadingStyle;

	private int fExtraMarginLeft = 0;

	private final FootnoteNumbers fFootnoteNumbers;

	private TextScope fTextScope;

	private AsynchronousUpdater fAsynchronousUpdater;

	private final TextListener fTextListener;
	private final SelectionStyleRangeProvider fSelectionStyleProvider;
	private final PaintObjectListener fAnnotationPainter;
	private final PaintObjectListener fRemovedTextPainter;

	private boolean fInitiatingSelection;
	private FocusElementScrollTimer fFocusElementScrollTimer;

	private UndoProgressInfo fUndoProgressInfo;
	private final TextGeneratorTextStyleFilter fSpellCheckStyleFilter;

	public abstract TextPanelSelectionResponse createSelectionResponse();

	@Override
	public PropertyContainer getContainerForProperty(int propertyID) {
		// Title-page properties live on the script document and pre-text properties on the plot.
		// Any other ID yields null.
		if (propertyID == getTitlePagePropertyID()) {
			return fDocument;
		} else if (propertyID == getPreTextPropertyID()) {
			// The pre-text length is captured now, before the edit is applied. The deferred check
			// below compares it with the length after the edit.
			final TextProperty preText = (TextProperty) getPlot().findProperty(propertyID);
			final int partLength = preText.getValue().getTextLength();
			// Display.getCurrent() is only non-null on the UI thread, so this method must be
			// called there.
			Display.getCurrent().asyncExec(new Runnable() {
				@Override
				public void run() {
					// Only a change in length is checked, because getInsertPreText() depends on
					// whether the text is empty.
					if (partLength != preText.getValue().getTextLength()) {
						// text length changed, and that affects whether the
						// TextGenerator will actually display a pretext.
						setInsertPreTextPart(true, true);
					}
				}
			});
			return getPlot();
		}
		return null;
	}

	public final String getLabel() {
		return fLabel;
	}

	public final Plot getPlot() {
		return fPlot;
	}

	protected Plot fPlot;

	/**
	 * The root element is set before fPlot, and the scope is resolved through the overridable
	 * hook.
	 */
	public final void setPlot(Plot plot, TextScope scope) {
		setRootElement(plot);
		fPlot = plot;
		fTextScope = getEffectiveTextScopeFor(scope);
	}

	protected TextScope getEffectiveTextScopeFor(TextScope scope) {
		return scope;
	}

	public final TextScope getEffectiveTextScope() {
		return fTextScope;
	}

	public final boolean partListChanged() {
		return partListChanged(this);
	}

	public void fill() {
		// Without a control nothing is attached. In that case the document stays disconnected and
		// clear() skips the control listeners.
		if (getControl() == null) {
			return;
		}

		/*
		 * We need to start by listening for document events, and then filling
		 * the document; that way, our listener will be notified of all the
		 * document modifications.
		 */
		fCompoundDocument.addDocumentListener(fTextListener);

		// set the selection style range provider
		fTextEditor.setSelectionStyleRangeProvider(fSelectionStyleProvider);

		getControl().addTextStyleFilter(fSpellCheckStyleFilter);
		getControl().addFootnoteNumberListener(fFootnoteNumbers);
		getControl().addVerifyMouseListener(fFootnoteMouseListener);

		fTextEditor.setDocument(fCompoundDocument);
		fDocumentConnected = true;

		fTextEditor.addSelectionListener(fTextListener);
		fTextEditor.addEditListener(fTextListener);

		getControl().addCaretListener(fTextListener);
		getControl().addListener(SWT.Verify, fTextListener);
		getControl().addVerifyKeyListener(fTextListener);
		getControl().addKeyListener(fTextListener);

		// Drag and drop is set up only once, even though fill() can run again after clear().
		if (fDragSource == null) {
			setupDragAndDrop(getControl());
		}

		fLastTextSettingsChange = System.currentTimeMillis();
	}

	@Override
	public void clear() {
		// cancel any pending text updates
		fAsynchronousUpdater.cancelUpdates();

		fDocumentConnected = false;

		fTextEditor.setDocument(null);
		fCompoundDocument.removeDocumentListener(fTextListener);

		// remove the selection style range provider
		fTextEditor.setSelectionStyleRangeProvider(null);

		// Parts are disconnected before super.clear() drops them from the list.
		for (ElementTextPart part : this) {
			part.disconnect();
		}

		super.clear();

		if (getControl() != null) {
			getControl().removeCaretListener(fTextListener);
			getControl().removeListener(SWT.Verify, fTextListener);
			getControl().removeVerifyKeyListener(fTextListener);
			getControl().removeVerifyMouseListener(fFootnoteMouseListener);
			getControl().removeKeyListener(fTextListener);
			getControl().removeTextStyleFilter(fSpellCheckStyleFilter);
			getControl().removeFootnoteNumberListener(fFootnoteNumbers);
			getControl().setText(""); //$NON-NLS-1$
		}

		fTextEditor.removeEditListener(fTextListener);
		fTextEditor.removeSelectionListener(fTextListener);

		// The internal document is emptied to match the removed parts. getTextLength() reads the
		// compound document, so this removes all of its text.
		fCompoundDocument.getInternalDocument().remove(0, getTextLength());
	}

	public void dispose() {
		// The listener is removed before clear() so no new asynchronous updates are scheduled
		// during teardown.
		fDocument.removeListener(fAsynchronousUpdater);
		clear();
		fTextEditor.setControl(null);
		fTextEditor.setParagraphStyleFilter(null);
		fTextEditor.setCharacterStyleFilter(null);

		if (fFocusElementScrollTimer != null) {
			fFocusElementScrollTimer.cancel();
			fFocusElementScrollTimer = null;
		}

		if (fDragSource != null) {
			fDragSource.dispose();
		}
		if (fDropTarget != null) {
			fDropTarget.dispose();
		}
	}

	public final void setControl(PagedText control) {
		PagedText oldControl = fTextEditor.getControl();

		// Listeners are only removed from a previous control that differs from the new one.
		if (oldControl != null && oldControl != control) {
			oldControl.removePaintObjectListener(fAnnotationPainter);
			oldControl.removePaintObjectListener(fRemovedTextPainter);
			oldControl.removeMouseMoveListener(fChangeHoverListener);
			oldControl.removeMouseTrackListener(fChangeHoverListener);
			oldControl.removeScrollListener(fChangeHoverListener);
		}

		fTextEditor.setControl(control);

		if (control != null) {
			control.addPaintObjectListener(fAnnotationPainter);
			control.addPaintObjectListener(fRemovedTextPainter);
			control.addMouseMoveListener(fChangeHoverListener);
			control.addMouseTrackListener(fChangeHoverListener);
			control.addScrollListener(fChangeHoverListener);
		}

		// This is called even when the control is set to null.
		fChangeManager.controlAttached();
	}

	public final PagedText getControl() {
		return fTextEditor.getControl();
	}

	private KeyboardFocusIndicator fKeyboardFocusIndicator;

	public final void setFocusIndicator(KeyboardFocusIndicator indicator) {
		fKeyboardFocusIndicator = indicator;
	}

	public final KeyboardFocusIndicator getFocusIndicator() {
		return fKeyboardFocusIndicator;
	}

	public final void setScrollable(Scrollable scrollable) {
		PagedText control = getControl();
		if (control != null) {
			control.setScrollable(scrollable);
		}
	}

	public final void preTextChanged() {
		if (!isValid()) {
			return;
		}
		fAsynchronousUpdater.preTextChanged();
	}

	@Override
	public final void checkShouldHavePreTextAfterElementAddedOrRemoved() {
		if (getPlot() == null) {
			return;
		}

		// Nothing is checked while the plot's show-pre-text flag is off.
		if (!getPlot().getValue(getShowPreTextPropertyID(), false)) {
			return;
		}

		boolean hasPreTextPart = false;
		for (ElementTextPart part : this) {
			if (part.getTextPropertyID() == getPreTextPropertyID()) {
				hasPreTextPart = true;
				break;
			}
		}

		// An update is queued only when the existing parts disagree with what getInsertPreText()
		// now requires.
		if (hasPreTextPart != getInsertPreText()) {
			fAsynchronousUpdater.preTextChanged();
		}
	}

	@Override
	public final boolean getInsertPreText() {
		if (getPlot() == null) {
			return false;
		}

		// Pre-text is only shown for the whole-text scope. Both plot properties must exist.
		if (fTextScope != TextScope.ALL) {
			return false;
		}

		final TextProperty property = (TextProperty) getPlot().findProperty(getPreTextPropertyID());
		final BooleanProperty property2 = (BooleanProperty) getPlot().findProperty(
				getShowPreTextPropertyID());

		if (property == null || property2 == null) {
			return false;
		}

		// The flag must be on, and either the text must be non-empty or the generator must be
		// expected to hold elements.
		return property2.getValue()
				&& (property.getValue().getTextLength() > 0 || shouldHaveElements(this));
	}

	@Override
	public final boolean getInsertPartialEnd() {
		return false;
	}

	public final void sync() {
		if (fTextEditor.getControl() == null) {
			return;
		}
		// Pending asynchronous updates are flushed synchronously. This does nothing without a
		// control.
		if (fAsynchronousUpdater.isUpdatePending()) {
			fAsynchronousUpdater.runUpdates();
		}
	}

	public final boolean isSynchronized() {
		return !fAsynchronousUpdater.isUpdatePending();
	}

	public void undoProgressStarted(UndoProgressEvent event) {
		// A nested start is logged and ignored, so only the first start opens a control
		// transaction.
		if (fUndoProgressInfo != null) {
			sLogger.error("TextGenerator.undoProgressStarted(): Already in progress!"); //$NON-NLS-1$
			return;
		}
		// The start event carries no range. The range is only known when undo finishes.
		fCompoundDocument.fireUndoProgressEventStarted(new TextUndoProgressEvent(fCompoundDocument,
				event.isUndo(), 0, 0));
		fUndoProgressInfo = new UndoProgressInfo(event.isUndo());
		getControl().startTransaction();
	}

	public void undoProgressFinished(UndoProgressEvent event) {
		// Pending updates are run first so the text is current before the finished event is fired.
		if (fAsynchronousUpdater.isUpdatePending()) {
			fAsynchronousUpdater.runUpdates();
		}
		undoProgressFinished();
	}

	void undoProgressFinished() {
		if (fUndoProgressInfo != null) {
			if (fUndoProgressInfo.isValid()) {
				fCompoundDocument.fireUndoProgressEventFinished(new TextUndoProgressEvent(
						fCompoundDocument, fUndoProgressInfo.isUndo(), fUndoProgressInfo
								.getStartOffset(), fUndoProgressInfo.getLength()));
			} else {
				// no changed range was recorded; report the current selection
				TextSelection selection = fTextEditor.getSelection();
				fCompoundDocument.fireUndoProgressEventFinished(new TextUndoProgressEvent(
						fCompoundDocument, fUndoProgressInfo.isUndo(), selection.getStart(),
						selection.getLength()));
			}
			fUndoProgressInfo = null;
			// This closes the transaction opened in undoProgressStarted().
			getControl().endTransaction();
		}
	}

	public final boolean updateNumberingMode() {
		return setNumberingMode(fTextSettings.getNumberingMode(), fTextSettings
				.getValue(ScriptElementFactory.kLayoutShowSubNumbersPropertyInfo));
	}

	public boolean setNumberingMode(NumberingMode mode, boolean showSubNumbering) {
		if (mode == null) {
			throw new IllegalArgumentException("NumberingMode must not be null."); //$NON-NLS-1$
		}
		// Nothing happens when both values are unchanged.
		if (fNumberingMode == mode && fShowSubNumbers == showSubNumbering) {
			return false;
		}

		fNumberingMode = mode;
		fShowSubNumbers = showSubNumbering;
		// Every part is re-enumerated from index 0, even when the new mode is NONE, so that
		// existing numbers are replaced.
		updateEnumerations(0, true);

		return false;
	}

	public NumberingMode getNumberingMode(ScriptElement element) {
		if (fNumberingMode == NumberingMode.NONE) {
			return fNumberingMode;
		}
		// A frame with a non-empty locked enumeration is always numbered. Without sub-numbering, a
		// frame at index 0 is numbered and one at index 1 is not.
		if (element instanceof Frame) {
			/*
			 * frames with a locked enumeration are always numbered; otherwise,
			 * without sub numbering only the first frame is numbered
			 */
			String lockedEnumeration = element.getLockedEnumeration();
			if (lockedEnumeration != null && lockedEnumeration.length() > 0) {
				return fNumberingMode;
			}
			if (!hasSubNumbering() && element.getIndex() > 0) {
				return NumberingMode.NONE;
			}
			return fNumberingMode;
		}
		return fNumberingMode;
	}

	public final boolean hasNumbering() {
		return fNumberingMode != NumberingMode.NONE;
	}

	public boolean hasSubNumbering() {
		return fShowSubNumbers;
	}

	public boolean setInsertTitlePage(boolean yes) {
		if (fInsertTitlePage == yes) {
			return false;
		}
		fInsertTitlePage = yes;
		// The page model is rebuilt because it depends on getInsertTitlePage().
		configurePageModel(fTextEditor);

		return true;
	}

	@Override
	public boolean getInsertTitlePage() {
		// A title page is only inserted for the whole-text scope, whatever fInsertTitlePage holds.
		return fInsertTitlePage && fTextScope == TextScope.ALL;
	}

	public final TextEditor getEditor() {
		return fTextEditor;
	}

	public final Document getDocument() {
		return fCompoundDocument;
	}

	@Override
	public final int getTextLength() {
		return fCompoundDocument.getTextLength();
	}

	public static final StringBuilder getSharedStringBuilder() {
		sBuilder.delete(0, sBuilder.length());
		return sBuilder;
	}

	protected final void configurePageModel(final PagedTextEditor editor) {
		editor.setPageModel(fTextSettings.createPageModel(getInsertTitlePage(), true));
		// the left indent of the default paragraph style, in points, is used as extra margin
		try {
			// The left indent in points is rounded down, for example 36.7 pt gives 36. Any failure
			// in reading or converting it leaves the margin at 0.
			fExtraMarginLeft = (int) Math.floor(getDefaultParagraphStyle().getLeftIndent()
					.toUnit(Length.Unit.POINT).getValue());
		} catch (Exception e) {
			fExtraMarginLeft = 0;
		}
	}

	public final int getExtraMarginLeft() {
		return fExtraMarginLeft;
	}

	public CharacterStyle getCurrentCharacterStyle() {
		return fTextEditor.getCharacterStyle();
	}

	public CharacterStyle getHeadingStyle() {
		return fHeadingStyle;
	}

	public CharacterStyle getHeadingNumberingStyle() {
		return fHeadingNumberingStyle;
	}

	public CharacterStyle getHeadingNumberingWhiteSpaceStyle() {
		return fHeadingNumberingWhiteSpaceStyle;
	}

	public CharacterStyle getInlineNumberingStyle() {
		return fInlineNumberingStyle;
	}

	public CharacterStyle getInlineNumberingWhiteSpaceStyle() {
		return fInlineNumberingWhiteSpaceStyle;
	}

	public final CharacterStyle getBodyStyle() {
		return fDefaultCharacterStyle;
	}

	public final ParagraphStyle getDefaultParagraphStyle() {
		return fDefaultParagraphStyle;
	}

	public ParagraphStyle getHeaderParagraphStyle() {
		return fDefaultParagraphStyle;
	}

	public String getDefaultParagraphStyleLabel() {
		return fI18n.format(DefaultTextSettings.kNormalSpec.label);
	}

	/**
	 * Returns the character style matching the paragraph style, using the
	 * text settings of this generator.
	 * 
	 * @param style
	 *            a paragraph style.
	 * @return the character style based on the paragraph style
	 */
	public final CharacterStyle getMatchingCharacterStyle(ParagraphStyle style) {
		return TextLevelManager.getMatchingCharacterStyle(style, fTextSettings);
	}

	public final ParagraphStyle getLastParagraphStyleForPart(int partIndex) {
		// A negative index, such as the position before the first part, falls back to the default
		// paragraph style.
		if (partIndex < 0) {
			return getDefaultParagraphStyle();
		}

		return getPart(partIndex).getLastParagraphStyle();

	}

	public boolean applyFirstParagraphStyle() {
		return fNumberingMode != NumberingMode.NONE;
	}

	protected boolean hasHeaderLineBreak() {
		return false;
	}

	public abstract boolean isLevelPart(ElementTextPart part);

	public final int countCorrectLevelParts() {
		int count = 0;
		for (ElementTextPart part : this) {
			if (isLevelPart(part)) {
				count++;
			}
		}
		return count;
	}

	final void addAndInitPart(ElementTextPart part, int index, int offset) {
		// The part must be in the list before it connects, since it connects with its own index
		// and text offset.
		addPart(index, part);
		part.connect(fCompoundConnection, index, offset);
	}

	private final FootnoteMouseListener fFootnoteMouseListener;

	protected final void updateEnumerations(int startIndex, boolean updateAll) {
		// When updateAll is false and numbering is off, nothing is done. A control is required,
		// since the loop runs inside its transaction.
		if (!updateAll && !hasNumbering()) {
			return;
		}

		try {
			getControl().startTransaction();
			final int N = countParts();
			while (startIndex < N) {
				ElementTextPart part = getPart(startIndex);
				if (part instanceof EnumeratedTextPart) {
					((EnumeratedTextPart) part).updateEnumeration(startIndex);
				}
				startIndex++;
			}
		} finally {
			// The transaction is ended even if an enumeration update throws.
			getControl().endTransaction();
		}
	}

	protected final ScriptElement findNextChild(ScriptElement element) {
		// Siblings are skipped until one has children, and the first child of that sibling is
		// returned. For example, a childless element whose next sibling has children [a, b] yields
		// a. If no such sibling exists, the result is null.
		while (element != null && element.getChildren().size() == 0) {
			element = element.getNextSibling();
		}
		if (element == null || element.getChildren().size() == 0) {
			return null;
		}
		return element.getChildren().get(0);
	}

	public final void elementSelected(ScriptElement focusElement, int flags) {
		// Selections arriving while this generator is initiating a selection itself are ignored.
		if (fInitiatingSelection) {
			return;
		}
		if (!acceptsElement(focusElement)) {
			// An element this generator does not accept is replaced by its closest accepted
			// element. If there is none, the selection is dropped.
			focusElement = findClosestAcceptedElement(focusElement);
			if (focusElement == null) {
				return;
			}
		}
		focusElement(focusElement, flags);
	}

	protected ScriptElement fLastFocusedElement;
	protected int fLastFocusFlags;

	protected final void setFocusElement(ScriptElement element, int flags) {
		// Navigation actions are only refreshed when the focus changes and this generator is the
		// panel's current one.
		boolean updateActions = fLastFocusedElement != element && fTextPanel.getGenerator() == this;
		fLastFocusedElement = element;
		fLastFocusFlags = flags;
		if (updateActions) {
			fTextPanel.updateNavigationActions();
		}
	}

	public final ScriptElement getFocusElement() {
		return fLastFocusedElement;
	}

	public final void focusElement(ScriptElement element, int flags) {
		final int index = findPart(element);
		// An element without a part is still recorded as the focus element.
		if (index < 0) {
			setFocusElement(element, flags);
			return;
		}
		focusPart(getPart(index), flags);
	}

	public final void focusPart(ElementTextPart part, int flags) {
		setFocusElement(part.fElement, flags);
		// While updates are pending, only the focus is recorded. Part offsets may be stale at that
		// point.
		if (fAsynchronousUpdater.isUpdatePending()) {
			return;
		}

		// This is an offset relative to the element's start, and 0 means no position is stored.
		int offset = fCaretOffsetManager.getInElementCaretOffset(part.fElement);

		int caretOffset = fTextEditor.getControl().getCaretOffset();
		int start = part.validateCaretOffset(part.getOffset());
		int end = part.getTextEnd();

		if (caretOffset >= start && caretOffset <= end && offset == 0) {
			/*
			 * If the caret is already in this part, and we don't want to restore
			 * a caret position, we do nothing. 
			 */
			return;
		}

		final int targetOffset;
		// A stored offset is only restored if it fits within the part. For example, with part
		// offset 100 and text end 140, a stored 25 gives 125, while a stored 50 falls back to the
		// part start.
		if (offset > 0 && offset <= part.getTextEnd() - part.getOffset()) {
			// restore caretOffset at same element
			targetOffset = part.validateCaretOffset(part.getOffset() + offset);
		} else {
			targetOffset = start;
		}

		// The flag bit with value 2 chooses which of these two arguments is true. Exactly one of
		// them is always true.
		scrollOffsetIntoView(targetOffset, (flags & 2) == 0,
				(flags & 2) != 0, true);
	}

	private DragSource fDragSource;
	private DropTarget fDropTarget;
}
