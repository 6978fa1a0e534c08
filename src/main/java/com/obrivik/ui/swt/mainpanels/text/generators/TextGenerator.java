package com.obrivik.ui.swt.mainpanels.text.generators;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.Step;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.compound_text.ElementSpacer;
import com.obrivik.model.compound_text.NumberingMode;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.changes.TextChange;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.document.impl.MutableParagraphStyleRunList;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.changes.ChangeHoverListener;
import com.obrivik.ui.swt.changes.ChangeManager;
import com.obrivik.ui.swt.mainpanels.text.FormattingActions;
import com.obrivik.ui.swt.mainpanels.text.KeyboardFocusIndicator;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteMouseListener;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteNumbers;
import com.obrivik.ui.swt.mainpanels.text.parts.CompoundDocumentConnection;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.NonElementTextPart;
import com.obrivik.ui.swt.pagedtext.FootnoteNumberEvent;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.pagedtext.PaintObjectListener;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.text.AbstractParagraphStyleFilter;
import com.obrivik.ui.swt.text.ParagraphStyleFilter;
import com.obrivik.ui.swt.text.SearchMatchManager;
import com.obrivik.ui.swt.text.SelectionStyleRangeProvider;
import com.obrivik.ui.swt.util.AnimationTimer;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;

public abstract class TextGenerator extends ElementTextPartList implements ElementTextPartList.PartListController {

	/* statics ******************************** */

	static class FocusElementScrollTimer extends AnimationTimer {
		private final int fTopPixel;
		private final int fScrollOffset;
		private final PagedText fStyledText;

		public FocusElementScrollTimer(int topPixel, int scrollOffset, PagedText fStyledText) {
			super(fStyledText.getDisplay());
			fTopPixel = topPixel;
			fScrollOffset = scrollOffset;
			this.fStyledText = fStyledText;
		}

		@Override
		protected void doAnimation(int step) {
			// Linear interpolation with step as a percentage: at step 0 the view sits at fTopPixel
			// and at step 100 it has moved by the full fScrollOffset. Multiplying before dividing
			// keeps integer precision; for example, top 200, offset 300 and step 50 give 200 +
			// 15000 / 100 = 350.
			int topPosition = fTopPixel + fScrollOffset * step / 100;
			fStyledText.setTopPixel(topPosition);
			fStyledText.update();
		}

	}

	/* members ******************************** */
	private static final Logger sLogger = Logger.getLogger(TextGenerator.class);
	/**
	 * The document the text is generated from.
	 */
	protected final ScriptDocument fDocument;
	/**
	 * The plot currently shown.
	 */
	protected Plot fPlot;
	protected final I18n fI18n;
	/**
	 * Factory for the text documents.
	 */
	protected final DocumentFactory fDocumentFactory; // not null
	protected final TextPanel fTextPanel;
	protected final CompoundDocumentCreator fCompoundDocumentCreator; // not null
	protected final ScriptElementSelectionProvider fSelectionProvider;
	protected ScriptElement fLastFocusedElement;
	protected int fLastFocusFlags;
	private KeyboardFocusIndicator fKeyboardFocusIndicator;

	protected static final StringBuilder sBuilder = new StringBuilder(65536);
	protected static final HashMap<ParagraphStyleData, ParagraphStyle> sFilteredParagraphStyles = new HashMap<ParagraphStyleData, ParagraphStyle>();

	private boolean fEnabled; // currently active?
	protected NumberingMode fNumberingMode;
	private boolean fShowSubNumbers;
	protected boolean fInsertTitlePage;

	private final String fLabel; // label of this generator
	protected final CompoundDocument fCompoundDocument;
	protected final TextGeneratorTextEditor fTextEditor;
	private boolean fDocumentConnected = false; // true if the text document is connected as document to the text part tree
	private final CompoundDocumentConnection fCompoundConnection;
	private final ChangeManager fChangeManager;
	private final ChangeHoverListener fChangeHoverListener;

	// text formatting data
	protected final TextSettings fTextSettings;
	private long fLastTextSettingsChange;
	final ParagraphStyle fDefaultParagraphStyle;
	final CharacterStyle fDefaultCharacterStyle;
	final TextSettings.ParagraphStyleCollection fParagraphStyles;
	final TextSettings.CharacterStyleCollection fCharacterStyles;
	private final CharacterStyle fHeadingNumberingStyle;
	private final CharacterStyle fInlineNumberingStyle;
	private final CharacterStyle fHeadingNumberingWhiteSpaceStyle;
	private final CharacterStyle fInlineNumberingWhiteSpaceStyle;
	private final CharacterStyle fHeadingStyle;

	private ElementSpacer fStepSpacer;
	private ElementSpacer fSceneSpacer;
	private ElementSpacer fFrameSpacer;
	private int fExtraMarginLeft = 0;

	private final FootnoteNumbers fFootnoteNumbers;

	/**
	 * Which elements are currently represented.
	 */
	private TextScope fTextScope;

	private AsynchronousUpdater fAsynchronousUpdater;

	private final TextListener fTextListener;
	private final AbstractParagraphStyleFilter fParagraphStyleFilter; // never null
	private final CharacterStyleFilter fCharacterStyleFilter; // never null
	private final SelectionStyleRangeProvider fSelectionStyleProvider; // never null
	private final PaintObjectListener fAnnotationPainter;
	private final PaintObjectListener fRemovedTextPainter;
	@SuppressWarnings("unused")
	private final FootnoteMouseListener fFootnoteMouseListener;

	/**
	 * Set to true while changes are initiated by the text view
	 */
	boolean fIgnoreTextChanges;
	private boolean fInitiatingSelection;
	private boolean fDebugTextChanges;
	ParagraphStyle fAppliedParagraphStyle; // for easy access
	int fCurrentPage;

	private final SearchMatchManager fSearchMatchManager;

	protected final FormattingActions fFormattingActions;

	private FocusElementScrollTimer fFocusElementScrollTimer;
	private FindStringUpdateTimer fFindStringUpdateTimer;
	private UndoProgressInfo fUndoProgressInfo;
	private DragSource fDragSource;
	private DropTarget fDropTarget;
	private final LanguageToolChecker fLanguageToolChecker;
	private String fSpellCheckLanguage;
	private final TextGeneratorTextStyleFilter fSpellCheckStyleFilter;
	private InitialViewState fInitialViewState;
	private final ElementCaretOffsetManager fCaretOffsetManager;

	public static class InitialViewState {
		public int topPixel;
		public int caretOffset;
		public int caretAnchor;
	}

	/* constructor ******************************** */

	public TextGenerator(TextPanel textPanel, ScriptDocument document, CompoundDocumentCreator compoundDocumentCreator, LanguageToolChecker languageToolChecker, Settings settings,
			FormattingActions fFormattingActions, ScriptElementSelectionProvider selectionProvider, TextSettings textSettings, boolean insertTitlePage, String label, int partListOptions)
	{
		super(document);

		// textPanel, settings and label are not checked here and may reach the fields as null.
		if (document == null || compoundDocumentCreator == null || languageToolChecker == null || fFormattingActions == null || selectionProvider == null || textSettings == null) {
			throw new IllegalArgumentException("Some argument is null.");
		}

		fDocument = document;
		fI18n = document.getI18n();
		fDocumentFactory = new DefaultDocumentFactory(fI18n);
		fTextPanel = textPanel;
		fCompoundDocumentCreator = compoundDocumentCreator;
		this.fFormattingActions = fFormattingActions;

		// Sets fPlot before any other setup, using the whole document and TextScope.ALL.
		setPlot(fDocument, TextScope.ALL); // make sure fPlot is set, may be overwritten later
		fSelectionProvider = selectionProvider;
		fEnabled = false; // inactive
		fNumberingMode = textSettings.getNumberingMode();
		fShowSubNumbers = textSettings.getValue(ScriptElementFactory.kLayoutShowSubNumbersPropertyInfo);
		fInsertTitlePage = insertTitlePage;
		fLabel = label;
		fTextSettings = textSettings;

		// init text formatting data
		fDefaultParagraphStyle = textSettings.getDefaultParagraphStyle();
		fDefaultCharacterStyle = textSettings.getDefaultCharacterStyle();
		fParagraphStyles = textSettings.getMappedParagraphStyles();
		fCharacterStyles = textSettings.getMappedCharacterStyles();

		/*
		 * CompoundDocument needs an underlying text document for initialization, so a dummy document with the default styles is created.
		 */

		fCompoundDocument = new CompoundDocument(this, fDocumentFactory.createDocument(fDefaultParagraphStyle, fDefaultCharacterStyle)) {
			@Override
			public void startCompoundEdit() {
				// The control's transaction is opened before the document's compound edit and
				// closed after it in endCompoundEdit, so the document edit is always nested inside
				// the control transaction.
				TextGenerator.this.fTextEditor.getControl().startTransaction(); // before the document transaction
				TextGenerator.this.fDocument.startCompoundEdit();
			}

			@Override
			public void endCompoundEdit(String name) {
				// This is the reverse order of startCompoundEdit: the document edit is finished
				// first, then the enclosing control transaction.
				TextGenerator.this.fDocument.endCompoundEdit(name);
				TextGenerator.this.fTextEditor.getControl().endTransaction();

			}
		};

		fTextEditor = new TextGeneratorTextEditor(fI18n, fDefaultParagraphStyle, fDefaultCharacterStyle);

		fCompoundConnection = new TextGeneratorCompoundDocumentConnection(this);

		fFootnoteNumbers = new FootnoteNumbers() {
			@Override
			public void numberAssigned(FootnoteNumberEvent event) {
				super.numberAssigned(event);
				// if this generator is active update the text panel
				if (fTextPanel.getGenerator() == TextGenerator.this) {
					fTextPanel.footnoteNumberChanged(event.footnote);
				}
			}
		};

		// change related
		fChangeManager = new TextGeneratorChangeManager(fI18n, this, fTextEditor, fCompoundDocument, fDocument, partListOptions);
		fChangeManager.addListener(new ChangeManager.Listener() {

			@Override
			public void trackingChangesChanged(boolean trackingChanges) {
			}

			@Override
			public void showingChangesChanged(boolean showingChanges) {
			}

			@Override
			public void revisionsChanged() {
			}

			@Override
			public void currentChangeChanged(TextChange change) {
			}

			@Override
			public void selectedChangesChanged() {
			}

			@Override
			public void changesUpdated(boolean lastUpdate) {
				// Object lists are refreshed only for intermediate updates; the final update
				// (lastUpdate true) skips it.
				if (!lastUpdate) {
					updateTextObjectLists();
				}
			}
		});

		fChangeHoverListener = new ChangeHoverListener(fI18n, fTextEditor, fChangeManager);
		fSearchMatchManager = new SearchMatchManager(fTextEditor, fCompoundDocument) {
			@Override
			protected void highlightSearchMatches() {
				// Each new search cancels the pending highlight timer, so rapid searches produce
				// only one highlight run, 500 ms after the last request.
				if (TextGenerator.this.fFindStringUpdateTimer != null) {
					TextGenerator.this.fFindStringUpdateTimer.cancel();
				}

				PagedText control = TextGenerator.this.fTextEditor.getControl();
				TextGenerator.this.fFindStringUpdateTimer = new FindStringUpdateTimer(TextGenerator.this.fTextEditor, TextGenerator.this.fCharacterStyleFilter);
				control.getDisplay().timerExec(500, TextGenerator.this.fFindStringUpdateTimer);
			}

			@Override
			protected boolean acceptSearchMatch(int offset, int length) {
				// Matches outside text properties are rejected.
				return TextGenerator.this.isRangeInsideTextProperty(offset, length);
			}
		};
		fLanguageToolChecker = languageToolChecker;

		fSpellCheckStyleFilter = new TextGeneratorTextStyleFilter();

		fAnnotationPainter = new AnnotationPainter();
		fRemovedTextPainter = new RemovedTextPainter();
		fFootnoteMouseListener = new FootnoteMouseListener(this);

		fSelectionStyleProvider = new SelectionStyleRangeProvider() {
			@Override
			public ParagraphStyleRunList getParagraphStylesForTextRange(int offset, int length) {
				int partIndex = findPart(offset);
				ElementTextPart part = getPart(partIndex);

				ElementTextPart.TextPartInfo info = null;
				if (part != null) {
					info = part.getTextPartForCompoundOffset(offset);
				}

				// The underlying document is used only if the whole requested range fits inside
				// it; otherwise the range crosses a part boundary or there is no text part.
				if (info != null && info.offset + length <= info.document.getTextLength()) {
					return info.document.getParagraphStylesForTextRange(info.offset, length);
				}

				// no underlying text part: fall back to the default paragraph style
				MutableParagraphStyleRunList styles = new MutableParagraphStyleRunList();
				// The fallback run is never empty: a zero length becomes a run of 1.
				length = Math.max(length, 1);

				styles.append(getDefaultParagraphStyle(), length);
				return styles;
			}

			@Override
			public CharacterStyleRunList getCharacterStyles(int offset, int length) {
				int partIndex = findPart(offset);
				ElementTextPart part = getPart(partIndex);

				ElementTextPart.TextPartInfo info = null;
				if (part != null) {
					info = part.getTextPartForCompoundOffset(offset);
				}

				// Same range check as for paragraph styles; the body-style fallback uses length as
				// given.
				if (info != null && info.offset + length <= info.document.getTextLength()) {
					return info.document.getCharacterStyles(info.offset, length);
				}

				// no underlying text part: fall back to the body style
				MutableCharacterStyleRunList styles = new MutableCharacterStyleRunList();

				styles.append(getBodyStyle(), length);
				return styles;
			}
		};

		// init whatever needs the text editor to be created

		configurePageModel(fTextEditor);
		CharacterStyle defaultHeadingStyle = fTextSettings.getCharacterStyle("heading");
		CharacterStyle specifiedHeadingStyle = fTextSettings.getCharacterStyle(ScriptTextSettings.kPrimaryHeadingSpec.name);
		// A style named by kPrimaryHeadingSpec takes precedence; the generic "heading" style is
		// used only when that one is missing.
		if (specifiedHeadingStyle != null) {
			fHeadingStyle = specifiedHeadingStyle;
		} else {
			fHeadingStyle = defaultHeadingStyle;
		}

		fHeadingNumberingStyle = fTextSettings.getCharacterStyle("heading number");
		fInlineNumberingStyle = fTextSettings.getCharacterStyle("inline number");

		if (fHeadingNumberingStyle != null) {
			// The white-space variant copies the numbering style but drops underline and
			// strike-through and uses a white background. Without a numbering style it falls back
			// to the heading style.
			fHeadingNumberingWhiteSpaceStyle = new CharacterStyle(fHeadingNumberingStyle);
			fHeadingNumberingWhiteSpaceStyle.setUnderlined(null);
			fHeadingNumberingWhiteSpaceStyle.setStrikeThrough(null);
			fHeadingNumberingWhiteSpaceStyle.setBackgroundColor(Color.WHITE);
		} else {
			fHeadingNumberingWhiteSpaceStyle = fHeadingStyle;
		}
		if (fInlineNumberingStyle != null) {
			fInlineNumberingWhiteSpaceStyle = new CharacterStyle(fInlineNumberingStyle);
			fInlineNumberingWhiteSpaceStyle.setUnderlined(null);
			fInlineNumberingWhiteSpaceStyle.setStrikeThrough(null);
			fInlineNumberingWhiteSpaceStyle.setBackgroundColor(Color.WHITE);
		} else {
			// Without an inline numbering style, the default character style is used for its white
			// space.
			fInlineNumberingWhiteSpaceStyle = fDefaultCharacterStyle;
		}

		fAsynchronousUpdater = new AsynchronousUpdater(this, this) {
			@Override
			protected void startTransaction() {
				TextGenerator.this.getControl().startTransaction();
			}

			@Override
			protected void endTransaction() {
				TextGenerator.this.getControl().endTransaction();
			}

			@Override
			protected void asyncExec(Runnable runnable) {
				TextGenerator.this.getDisplay().asyncExec(runnable);
			}

			@Override
			protected void addAndInitPart(ElementTextPart textPart, int index, int offset) {
				TextGenerator.this.addAndInitPart(textPart, index, offset);
			}

			@Override
			protected void updatesApplied() {
				TextGenerator.this.fTextPanel.updateStatusView();
			}

			@Override
			protected void updateFinished() {
				TextGenerator.this.undoProgressFinished();
			}

			@Override
			protected void partAdded(ScriptElement element) {
				// When the part for the last focused element arrives late, the focus is applied
				// again with the flags stored at that time.
				if (TextGenerator.this.fLastFocusedElement == element) {
					TextGenerator.this.elementSelected(TextGenerator.this.fLastFocusedElement, TextGenerator.this.fLastFocusFlags);
				}
			}

			@Override
			protected void disconnectAndRemovePart(int partIndex) {
				// The length is read before disconnect() so the range passed to remove() is the
				// one the part covered while it was still connected.
				ElementTextPart part = TextGenerator.this.getPart(partIndex);
				int length = part.getLength();
				part.disconnect();
				TextGenerator.this.removePart(partIndex);
				// The part's offset is read after removePart(); this relies on the part object
				// keeping its own offset once it has left the list.
				TextGenerator.this.remove(partIndex, part.getOffset(), length);
			}
		};
		// From here on, document changes reach fAsynchronousUpdater, which applies them inside
		// control transactions on the display thread through asyncExec.
		fDocument.addListener(fAsynchronousUpdater);
		fTextListener = new TextListener(this, fDocument, settings, fTextEditor, fCompoundDocument, fFormattingActions);

		fIgnoreTextChanges = false;
		fInitiatingSelection = false;

		ParagraphStyle firstParagraphStyle = fTextSettings.getParagraphStyle("first");
		// Spacers must exist before the paragraph filter below first runs, because it dereferences
		// them.
		updateElementSpacers();
		fParagraphStyleFilter = new AbstractParagraphStyleFilter() {
			@Override
			public ParagraphStyle filterParagraphStyle(ParagraphStyleFilter.Info info) {
				Paragraph paragraph = info.getParagraph();
				ParagraphStyle paragraphStyle = info.getStyle();
				int offset = paragraph.getDocumentOffset();
				int currentPart = findPart(offset);
				// Offsets that fall outside every part keep the style they came with.
				if (currentPart < 0) {
					return paragraphStyle; // we do not have a part
				}
				ElementTextPart part = getPart(currentPart);
				// is this the first paragraph in the element?
				if (applyFirstParagraphStyle() && !(part instanceof NonElementTextPart)) {
					// depending on TextPart settings, the first or second char in the part will
					// be the first line in the paragraph.
					int firstPos = part.isFirst() ? part.getOffset() : part.getOffset() + 1;
					if (offset == firstPos) {
						paragraphStyle = firstParagraphStyle;
					}
				}

				// if the first element of the script is a title page, always set a page break
				// on the following Parts first paragraph
				if (currentPart == 1 && isTitlePage(getPart(0).getTextPropertyID())) {
					if (offset == part.getOffset() + 1) {
						paragraphStyle = getStyleForData(paragraphStyle.getStyleData().setForcePageBreakBefore(PageType.ANY));
					}
				}

				// except for the last part we must add all other parts paragraph attributes
				if (currentPart == countParts() - 1) {
					return paragraphStyle;
				}

				// skip the header of headers if there is no line break that seperates the
				// header from the text
				if (offset - part.getTextOffset() < 0) {
					// A paragraph that fits within the header of a non-empty part is the header
					// alone, so it keeps its style.
					if (paragraph.getTextLength() <= part.getHeaderLength() && part.getTextLength() != 0) {
						return paragraphStyle;
					}
					if (hasHeaderLineBreak()) {
						return paragraphStyle;
					} else {
						// Without a header line break the header shares its paragraph with the
						// text, so the text start is used to look up the spacing.
						offset = part.getTextOffset(); // continue with the start of the part's text
					}
				}

				ElementTextPart.TextPartInfo info2 = part.getTextPartForCompoundOffset(offset);
				if (info2 == null) {
					return paragraphStyle; // no underlying document
				}

				// add the element spacing on the last paragraph of the part's text
				if (info2.document.paragraphIndexForOffset(info2.offset) == info2.document.countParagraphs() - 1) {
					ScriptElement element = part.fElement;
					if (element instanceof Frame && element.isLastInContainer(getPlot())) {
						element = element.getParent();
					}
					if (element instanceof Scene && element.isLastInContainer(getPlot())) {
						element = element.getParent();
					}
					ParagraphStyleData spacer = null;
					if (element instanceof Step) {
						spacer = fStepSpacer.addSpacing(paragraphStyle.getStyleData(), false);
					} else if (element instanceof Scene) {
						spacer = fSceneSpacer.addSpacing(paragraphStyle.getStyleData(), false);
					} else if (element instanceof Frame) {
						spacer = fFrameSpacer.addSpacing(paragraphStyle.getStyleData(), false);
					}
					// An element that is not a Step, Scene or Frame leaves spacer null and keeps
					// its style unchanged.
					if (spacer != null) {
						paragraphStyle = getStyleForData(spacer);
					}
				}
				return paragraphStyle;
			}

			private ParagraphStyle getStyleForData(ParagraphStyleData styleData) {
				// The cache is static, so all generators share filtered styles for equal style
				// data. If storing fails, the new style is still returned and only the caching is
				// skipped.
				ParagraphStyle result = sFilteredParagraphStyles.get(styleData);
				if (result == null) {
					// recalculate
					result = new ParagraphStyle(styleData);
					try {
						sFilteredParagraphStyles.put(styleData, result);
					} catch (Throwable t) {
						Logger.getLogger(TextGenerator.class).warn("Failed to cache filtered ParagraphStyle", t);
					}
				}
				return result;
			}

			// text property ids of the title pages
			private boolean isTitlePage(int propertyId) {
				// Property IDs treated as title pages.
				switch (propertyId) {
					case 210:
					case 211:
					case 212:
						return true;
					default:
						return false;
				}
			}

		};
		fCharacterStyleFilter = new CharacterStyleFilter();

		// The filters are installed only after both have been built, since the editor may query
		// them right away.
		fTextEditor.setParagraphStyleFilter(fParagraphStyleFilter);
		fTextEditor.setCharacterStyleFilter(fCharacterStyleFilter);

		// keeps the caret offsets of the script elements
		fCaretOffsetManager = new ElementCaretOffsetManager();
	}

	/* operation ******************************** */

	public I18n getI18n() {
		return fI18n;
	}

	public boolean isEnabled() {
		return fEnabled;
	}
}
