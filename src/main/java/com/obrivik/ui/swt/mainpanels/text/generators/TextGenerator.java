/*
 * Builds and edits one paged text view of a script plot: a list of element text parts, one per
 * accepted script element plus optional title-page and pre-text parts, is spliced into a single
 * compound document that a paged text editor control displays. Edits flow from the part documents
 * into the compound document through insert, remove and replace, which shift the part offsets and
 * record the range touched during undo or redo. The paragraph and character style filters compute
 * display-only styles from the part structure: element spacing, a title-page page break,
 * grayed-out hidden elements, search hits and spell-check marks. A caller constructs the
 * generator, attaches a control with setControl, fills it with fill and generateText, and releases
 * it with clear or dispose. The flag fIgnoreTextChanges is shared state: it marks internal edits
 * so caret handling skips them, and it makes a nested internal edit throw.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;
import com.obrivik.edit.ScriptElementSelectionListener;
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
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.impl.TextUtils;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.mainpanels.util.ElementPropertyActions;
import com.obrivik.ui.swt.mainpanels.util.ElementPropertyMenu;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.KeyboardChoicePopup;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.util.StringUtils;
import java.util.List;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import com.obrivik.edit.ElementManager;
import com.obrivik.model.Proxy;
import com.obrivik.model.TextLevel;
import com.obrivik.model.textscope.TextScopeUtils;
import com.obrivik.model.tree.NodeElementTree;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.ui.swt.mainpanels.text.TextPanelSelectionResponse;
import com.obrivik.ui.swt.mainpanels.text.spell_check.SuppressedSpellCheckResultTimer;
import java.util.HashSet;
import org.eclipse.swt.graphics.Point;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.edit.UndoProgressEvent;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.textsettings.DefaultTextSettings;
import com.obrivik.text.document.TextUndoProgressEvent;
import com.obrivik.ui.swt.mainpanels.text.parts.EnumeratedTextPart;
import com.obrivik.ui.swt.text.PagedTextEditor;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.util.Length;
import org.eclipse.swt.widgets.Scrollable;
import com.obrivik.edit.ScriptElementMapper;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.DocumentPart;
import org.eclipse.swt.widgets.MessageBox;
import com.obrivik.edit.MoveElementEdit;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.StringProperty;
import com.obrivik.text.document.itext.rtf.RTFWriter;
import com.obrivik.ui.swt.ScriptDocumentTransfer;
import com.obrivik.ui.swt.mainpanels.text.operations.OperationHandlerCopy;
import com.obrivik.ui.swt.mainpanels.text.operations.OperationHandlerRemove;
import com.obrivik.ui.swt.mainpanels.text.operations.TextRangeOperation;
import com.obrivik.ui.swt.text.StyledTextTransfer;
import com.obrivik.undo.UndoableEditEvent;
import java.util.ArrayList;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import com.obrivik.edit.ImportElementsManager;
import com.obrivik.model.DefaultScriptElementVisitor;
import com.obrivik.model.Fragment;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.property.Property;
import com.obrivik.ui.swt.mainpanels.text.operations.OperationHandler;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;
import com.obrivik.ui.swt.mainpanels.util.InsertWithPlotAssignmentAction;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;
import org.eclipse.swt.dnd.TransferData;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ErrorUnderlineSuppression;
import com.obrivik.ui.swt.mainpanels.text.spell_check.SearchStringCharacterStyleFilter;
import org.languagetool.rules.RuleMatch;
import com.obrivik.text.document.RemovedText;
import com.obrivik.textengine.Renderer;
import com.obrivik.textengine.TextStyleRange;
import com.obrivik.ui.swt.mainpanels.text.spell_check.SpellCheckTextStyleFilter;
import com.obrivik.ui.swt.pagedtext.PagedTextRendererTarget;
import com.obrivik.ui.swt.pagedtext.PaintObjectEvent;
import com.obrivik.util.ColorUtils;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.languagetool.rules.Rule;

/**
 * Abstract base for the text views of one plot. It is both the part list and that list's
 * controller, so each part-list callback lands back in this class. Subclasses decide which element
 * types appear, which properties hold the title page and pre-text, what counts as a level part,
 * how element parts and help text are built, the clipboard content type and the default element
 * inserter.
 */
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
			// Multiplying before dividing keeps small offsets from truncating to zero: an offset
			// of 30 at step 50 gives 30 * 50 / 100 = 15, while 50 / 100 would already be 0.
			int topPosition = fTopPixel + fScrollOffset * step / 100;
			fStyledText.setTopPixel(topPosition);
			// Forces an immediate repaint so that each intermediate position is drawn, not just
			// the final one.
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
	/**
	 * Element most recently focused through setFocusElement. The asynchronous updater's partAdded
	 * hook compares new parts against it, so a focus request made before the element's part
	 * existed takes effect once the part arrives.
	 */
	protected ScriptElement fLastFocusedElement;
	/**
	 * Selection flags that came with fLastFocusedElement. They are replayed together with it when
	 * the part is added later.
	 */
	protected int fLastFocusFlags;
	/**
	 * Indicator object held for the panel. It is only stored and returned here.
	 */
	private KeyboardFocusIndicator fKeyboardFocusIndicator;

	/**
	 * One buffer shared by every generator instance because it is static. getSharedStringBuilder
	 * empties it on each call, so a caller must finish with its content before anyone else asks
	 * for the buffer.
	 */
	protected static final StringBuilder sBuilder = new StringBuilder(65536);
	/**
	 * Static cache from paragraph style data to the ParagraphStyle built from it, shared by all
	 * generators. The paragraph filter fills it so that equal spacing and page-break variants
	 * reuse one style object instead of allocating a new one per paragraph on every paint.
	 */
	protected static final HashMap<ParagraphStyleData, ParagraphStyle> sFilteredParagraphStyles = new HashMap<ParagraphStyleData, ParagraphStyle>();

	/**
	 * Only written by setEnabled and read by isEnabled. Nothing else in this class consults it.
	 */
	private boolean fEnabled; // currently active?
	protected NumberingMode fNumberingMode;
	private boolean fShowSubNumbers;
	protected boolean fInsertTitlePage;

	private final String fLabel; // label of this generator
	protected final CompoundDocument fCompoundDocument;
	protected final TextGeneratorTextEditor fTextEditor;
	/**
	 * Set to true in fill right after the compound document is handed to the editor, and back to
	 * false in clear. updateFormattingActions and validateCaretOffset return early while it is
	 * false, because part offsets are meaningless without a connected document.
	 */
	private boolean fDocumentConnected = false; // true if the text document is connected as document to the text part tree
	private final CompoundDocumentConnection fCompoundConnection;
	private final ChangeManager fChangeManager;
	private final ChangeHoverListener fChangeHoverListener;

	// text formatting data
	protected final TextSettings fTextSettings;
	/**
	 * Wall-clock time in milliseconds of the last style refresh. textStylesChanged skips any
	 * notification whose timestamp is not newer than this value.
	 */
	private long fLastTextSettingsChange;
	final ParagraphStyle fDefaultParagraphStyle;
	final CharacterStyle fDefaultCharacterStyle;
	final TextSettings.ParagraphStyleCollection fParagraphStyles;
	final TextSettings.CharacterStyleCollection fCharacterStyles;
	private final CharacterStyle fHeadingNumberingStyle;
	private final CharacterStyle fInlineNumberingStyle;
	private final CharacterStyle fHeadingNumberingWhiteSpaceStyle;
	private final CharacterStyle fInlineNumberingWhiteSpaceStyle;
	/**
	 * Style whose presence at a paragraph start makes applyAutoFormat treat that paragraph as a
	 * heading. It is chosen once in the constructor.
	 */
	private final CharacterStyle fHeadingStyle;

	/**
	 * Spacing rule applied to the last paragraph of a step. updateElementSpacers raises it to at
	 * least the scene spacing.
	 */
	private ElementSpacer fStepSpacer;
	/**
	 * Spacing rule applied to the last paragraph of a scene. It is raised to at least the frame
	 * spacing.
	 */
	private ElementSpacer fSceneSpacer;
	private ElementSpacer fFrameSpacer;
	/**
	 * Left indent of the default paragraph style, rounded down to whole points. configurePageModel
	 * recomputes it and falls back to 0 when the conversion fails.
	 */
	private int fExtraMarginLeft = 0;

	private final FootnoteNumbers fFootnoteNumbers;

	/**
	 * Which elements are currently represented.
	 */
	private TextScope fTextScope;

	/**
	 * Receives script document changes and applies part additions and removals later on the
	 * display thread. sync, remove and undoProgressFinished flush it so the parts are current
	 * before offsets are used.
	 */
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
	/**
	 * True only while caretMoved pushes a selection to the selection provider. elementSelected
	 * returns early while it is set, so the provider's echo of our own selection does not move the
	 * caret again.
	 */
	private boolean fInitiatingSelection;
	/**
	 * When true, remove and replace log the text they are about to take out.
	 */
	private boolean fDebugTextChanges;
	/**
	 * Holds the style being applied only during the setParagraphAndCharacterStyle call in
	 * applyParagraphStyleToOffset, and is null the rest of the time.
	 */
	ParagraphStyle fAppliedParagraphStyle; // for easy access
	/**
	 * Zero-based page index of the caret, updated by caretMoved. getPageIndex turns it into the
	 * number shown to the user.
	 */
	int fCurrentPage;

	private final SearchMatchManager fSearchMatchManager;

	protected final FormattingActions fFormattingActions;

	private FocusElementScrollTimer fFocusElementScrollTimer;
	private FindStringUpdateTimer fFindStringUpdateTimer;
	/**
	 * Non-null only between undoProgressStarted and undoProgressFinished. While set, every
	 * internal insert, remove and replace widens the range it records.
	 */
	private UndoProgressInfo fUndoProgressInfo;
	private DragSource fDragSource;
	private DropTarget fDropTarget;
	private final LanguageToolChecker fLanguageToolChecker;
	private String fSpellCheckLanguage;
	private final TextGeneratorTextStyleFilter fSpellCheckStyleFilter;
	private InitialViewState fInitialViewState;
	private final ElementCaretOffsetManager fCaretOffsetManager;

	/**
	 * Saved scroll and selection state that applyInitialViewState puts back on the control: the
	 * top pixel and the caret offset with its selection anchor.
	 */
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

		// textPanel, settings and label are not part of this check and may be null here.
		if (document == null || compoundDocumentCreator == null || languageToolChecker == null || fFormattingActions == null || selectionProvider == null || textSettings == null) {
			throw new IllegalArgumentException("Some argument is null.");
		}

		fDocument = document;
		fI18n = document.getI18n();
		fDocumentFactory = new DefaultDocumentFactory(fI18n);
		fTextPanel = textPanel;
		fCompoundDocumentCreator = compoundDocumentCreator;
		this.fFormattingActions = fFormattingActions;

		// Runs before most fields are assigned because it sets the root element and fTextScope,
		// which configurePageModel reads through getInsertTitlePage further down. The document
		// itself serves as the first plot until a caller picks another.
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
				TextGenerator.this.fTextEditor.getControl().startTransaction(); // before the document transaction
				TextGenerator.this.fDocument.startCompoundEdit();
			}

			@Override
			public void endCompoundEdit(String name) {
				TextGenerator.this.fDocument.endCompoundEdit(name);
				TextGenerator.this.fTextEditor.getControl().endTransaction();

			}
		};

		fTextEditor = new TextGeneratorTextEditor(fI18n, fDefaultParagraphStyle, fDefaultCharacterStyle);

		fCompoundConnection = new TextGeneratorCompoundDocumentConnection(this);

		// Footnote number changes go to the text panel only when this generator is the one the
		// panel currently shows. Inactive generators still keep their numbers through the
		// superclass.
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
				// Refreshes the panel's annotation and footnote lists on each change update except
				// the one flagged as last.
				if (!lastUpdate) {
					updateTextObjectLists();
				}
			}
		});

		fChangeHoverListener = new ChangeHoverListener(fI18n, fTextEditor, fChangeManager);
		// Highlighting is debounced. Each new request cancels the pending timer and schedules a
		// fresh one 500 ms later, so a burst of search parameter changes repaints the hits only
		// once.
		fSearchMatchManager = new SearchMatchManager(fTextEditor, fCompoundDocument) {
			@Override
			protected void highlightSearchMatches() {
				if (TextGenerator.this.fFindStringUpdateTimer != null) {
					TextGenerator.this.fFindStringUpdateTimer.cancel();
				}

				PagedText control = TextGenerator.this.fTextEditor.getControl();
				TextGenerator.this.fFindStringUpdateTimer = new FindStringUpdateTimer(TextGenerator.this.fTextEditor, TextGenerator.this.fCharacterStyleFilter);
				control.getDisplay().timerExec(500, TextGenerator.this.fFindStringUpdateTimer);
			}

			@Override
			protected boolean acceptSearchMatch(int offset, int length) {
				// Search hits count only when the whole range lies inside a text property; hits in
				// generated header text are dropped.
				return TextGenerator.this.isRangeInsideTextProperty(offset, length);
			}
		};
		fLanguageToolChecker = languageToolChecker;

		fSpellCheckStyleFilter = new TextGeneratorTextStyleFilter();

		fAnnotationPainter = new AnnotationPainter();
		fRemovedTextPainter = new RemovedTextPainter();
		fFootnoteMouseListener = new FootnoteMouseListener(this);

		// Maps a compound-document range to the part document it falls in and returns that
		// document's style runs. When there is no part, or the range runs past the end of the part
		// document, a single run of a default style is returned instead.
		fSelectionStyleProvider = new SelectionStyleRangeProvider() {
			@Override
			public ParagraphStyleRunList getParagraphStylesForTextRange(int offset, int length) {
				int partIndex = findPart(offset);
				ElementTextPart part = getPart(partIndex);

				ElementTextPart.TextPartInfo info = null;
				if (part != null) {
					info = part.getTextPartForCompoundOffset(offset);
				}

				// For example, info.offset 10 with length 5 in a part document of 12 characters
				// gives 15 > 12, so the fallback run is used.
				if (info != null && info.offset + length <= info.document.getTextLength()) {
					return info.document.getParagraphStylesForTextRange(info.offset, length);
				}

				// no underlying text part: fall back to the default paragraph style
				MutableParagraphStyleRunList styles = new MutableParagraphStyleRunList();
				// Clamped to at least 1 so that an empty range still yields one paragraph style
				// run.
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

				if (info != null && info.offset + length <= info.document.getTextLength()) {
					return info.document.getCharacterStyles(info.offset, length);
				}

				// no underlying text part: fall back to the body style
				MutableCharacterStyleRunList styles = new MutableCharacterStyleRunList();

				// Unlike the paragraph case, the length is not clamped, so an empty range produces
				// a single run of length 0.
				styles.append(getBodyStyle(), length);
				return styles;
			}
		};

		// init whatever needs the text editor to be created

		configurePageModel(fTextEditor);
		CharacterStyle defaultHeadingStyle = fTextSettings.getCharacterStyle("heading");
		CharacterStyle specifiedHeadingStyle = fTextSettings.getCharacterStyle(ScriptTextSettings.kPrimaryHeadingSpec.name);
		// The style named by the primary heading spec wins. Otherwise the style named "heading" is
		// used, which may itself be null if the settings lack it.
		if (specifiedHeadingStyle != null) {
			fHeadingStyle = specifiedHeadingStyle;
		} else {
			fHeadingStyle = defaultHeadingStyle;
		}

		fHeadingNumberingStyle = fTextSettings.getCharacterStyle("heading number");
		fInlineNumberingStyle = fTextSettings.getCharacterStyle("inline number");

		// The whitespace style is a copy of the numbering style without underline or
		// strike-through and with a white background, so spaces written next to a number are not
		// decorated. Without a numbering style the heading style is used for the whitespace
		// instead.
		if (fHeadingNumberingStyle != null) {
			fHeadingNumberingWhiteSpaceStyle = new CharacterStyle(fHeadingNumberingStyle);
			fHeadingNumberingWhiteSpaceStyle.setUnderlined(null);
			fHeadingNumberingWhiteSpaceStyle.setStrikeThrough(null);
			fHeadingNumberingWhiteSpaceStyle.setBackgroundColor(Color.WHITE);
		} else {
			fHeadingNumberingWhiteSpaceStyle = fHeadingStyle;
		}
		// Same derivation for inline numbers. When no inline numbering style exists, the body
		// character style is used.
		if (fInlineNumberingStyle != null) {
			fInlineNumberingWhiteSpaceStyle = new CharacterStyle(fInlineNumberingStyle);
			fInlineNumberingWhiteSpaceStyle.setUnderlined(null);
			fInlineNumberingWhiteSpaceStyle.setStrikeThrough(null);
			fInlineNumberingWhiteSpaceStyle.setBackgroundColor(Color.WHITE);
		} else {
			fInlineNumberingWhiteSpaceStyle = fDefaultCharacterStyle;
		}

		// Connects the updater to this generator. Updates run inside a control transaction,
		// deferred work goes through the display's asyncExec, and parts are added or removed with
		// the same methods the generator uses itself.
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
				// Replays a focus request that was recorded before this element had a part, now
				// that the part exists.
				if (TextGenerator.this.fLastFocusedElement == element) {
					TextGenerator.this.elementSelected(TextGenerator.this.fLastFocusedElement, TextGenerator.this.fLastFocusFlags);
				}
			}

			@Override
			protected void disconnectAndRemovePart(int partIndex) {
				ElementTextPart part = TextGenerator.this.getPart(partIndex);
				int length = part.getLength();
				part.disconnect();
				TextGenerator.this.removePart(partIndex);
				TextGenerator.this.remove(partIndex, part.getOffset(), length);
			}
		};
		// From here on every script document change is routed to the asynchronous updater, so
		// parts follow the model.
		fDocument.addListener(fAsynchronousUpdater);
		fTextListener = new TextListener(this, fDocument, settings, fTextEditor, fCompoundDocument, fFormattingActions);

		fIgnoreTextChanges = false;
		fInitiatingSelection = false;

		// Looked up once here. A later change to the text settings does not replace this captured
		// style inside the filter.
		ParagraphStyle firstParagraphStyle = fTextSettings.getParagraphStyle("first");
		// The spacers must exist before the paragraph filter below can be asked for a style.
		updateElementSpacers();
		// Computes the style shown for each paragraph without changing the stored style. It
		// applies the first-paragraph style when numbering is on, forces a page break after a
		// leading title page, and adds element spacing to the last paragraph of each part except
		// the final part.
		fParagraphStyleFilter = new AbstractParagraphStyleFilter() {
			@Override
			public ParagraphStyle filterParagraphStyle(ParagraphStyleFilter.Info info) {
				Paragraph paragraph = info.getParagraph();
				ParagraphStyle paragraphStyle = info.getStyle();
				int offset = paragraph.getDocumentOffset();
				int currentPart = findPart(offset);
				// A paragraph outside every part, for example while parts are being rebuilt, keeps
				// its stored style.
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
					if (paragraph.getTextLength() <= part.getHeaderLength() && part.getTextLength() != 0) {
						return paragraphStyle;
					}
					if (hasHeaderLineBreak()) {
						return paragraphStyle;
					} else {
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
					// Climbs to the larger unit when the element closes its container. A frame
					// that is last in a scene which is itself last in its step ends up with the
					// step spacing.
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
					if (spacer != null) {
						paragraphStyle = getStyleForData(spacer);
					}
				}
				return paragraphStyle;
			}

			// Looks up or creates the ParagraphStyle for the given data in the shared static
			// cache. A failing put is only logged, and the new style is returned uncached.
			private ParagraphStyle getStyleForData(ParagraphStyleData styleData) {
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
				// True only for the three title-page property ids of the expose, treatment and
				// script levels.
				switch (propertyId) {
					case PropertyIDs.TITLE_PAGE_EXPOSE:
					case PropertyIDs.TITLE_PAGE_TREATMENT:
					case PropertyIDs.TITLE_PAGE_SCRIPT:
						return true;
					default:
						return false;
				}
			}

		};
		// Created after fSearchMatchManager because its constructor passes that manager to the
		// superclass.
		fCharacterStyleFilter = new CharacterStyleFilter();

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

	@Override
	public boolean isValid() {
		return getControl() != null;
	}

	/**
	 * Set the enabled state of this text generator.
	 */
	public void setEnabled(boolean enabled) {
		fEnabled = enabled;
	}

	public final Display getDisplay() {
		return fTextPanel.getDisplay();
	}

	/**
	 * Get the script document this text generator is working on.
	 */
	public final ScriptDocument getScriptDocument() {
		return fDocument;
	}

	/**
	 * Get the text settings used for this document.
	 */
	public final TextSettings getTextSettings() {
		return fTextSettings;
	}

	/**
	 * Get the document factory used by this text generator.
	 */
	public final DocumentFactory getDocumentFactory() {
		return fDocumentFactory;
	}

	/**
	 * Get the creator for compound documents.
	 */
	public final CompoundDocumentCreator getCompoundDocumentCreator() {
		return fCompoundDocumentCreator;
	}

	/**
	 * Get the checker instance used for language tool spell checking.
	 */
	public final LanguageToolChecker getLanguageToolChecker() {
		return fLanguageToolChecker;
	}

	/**
	 * Get the change manager to set the change markers and change filter.
	 */
	public final ChangeManager getChangeManager() {
		return fChangeManager;
	}

	/**
	 * Return the footnote numbers of this page model.
	 */
	public final FootnoteNumbers getFootnoteNumbers() {
		return fFootnoteNumbers;
	}

	/**
	 * Generate the contents of a plot page.
	 */
	public final void generateText() {
		// generate the list of parts of this plot page
		List<ElementTextPart> parts = generatePartList(this);
		int insertAt = 0;
		// Starts at the current length rather than 0, so any text already present stays in front
		// of the generated parts.
		int insertOffset = fCompoundDocument.getTextLength();

		for (ElementTextPart part : parts) {
			addAndInitPart(part, insertAt, insertOffset);
			insertAt++;
			insertOffset = fCompoundDocument.getTextLength();
		}
	}

	/**
	 * Re-entrance check.
	 */
	private boolean fInsertingPreTextPart = false;

	/**
	 * Insert or remove the pre-text part.
	 * @param insertPreTextPart If true, the pre-text part will be inserted. If false, it will be removed.
	 * @param setProperty If true, the pre-text visibility property will be updated too.
	 */
	public final void setInsertPreTextPart(boolean insertPreTextPart, boolean setProperty) {
		if (fInsertingPreTextPart)
			throw new RuntimeException("Re-entered setInsertPreTextPart");

		try {
			// re-entrance check
			fInsertingPreTextPart = true;
			// The transaction is opened before any early return, and the finally block closes it
			// and clears the re-entrance flag on every path.
			getControl().startTransaction();

			if (fTextEditor.getDocument() == null) {
				sLogger.debug("setInsertPreTextPart() - not connected!");
				return;
			}

			// The pre-text lives in a plot property. Without it there is nothing to show, and the
			// method returns.
			TextProperty pname = (TextProperty)getPlot().findProperty(getPreTextPropertyID());

			if (pname == null) {
				sLogger.debug("Pre-text property not found!");
				return;
			}

			if (setProperty) {
				// set the visibility in the plot
				BooleanProperty prop = (BooleanProperty)getPlot().findProperty(
									getShowPreTextPropertyID());

				if (prop == null) {
					sLogger.debug("Show pre-text property not found!");
					return;
				}

				// set the property
				try {
					prop.setValue(this, insertPreTextPart);
				} catch (Exception e) {
					sLogger.debug("Failed to control pre-text visibility via property", e);
					// fall through
				}
			}

			// get the current value, it may have been changed by setting the property
			final Document pnameDoc = pname.getValue();

			if (insertPreTextPart) {
				// already inserted?
				for (ElementTextPart part : this)
					if (part.getText() == pnameDoc) {
						sLogger.debug("Pre-text part already inserted");
						return;
					}

				// find offset to insert at
				int partIdx;
				// Finds the first level part. If there is none, partIdx ends at countParts() and
				// the pre-text part is appended after everything.
				for (partIdx = 0; partIdx < countParts(); partIdx++)
					// find first level part
					if (isLevelPart(getPart(partIdx)))
						break;

				// The new part starts at the text end of the part before it, or at 0 when it
				// becomes the first part.
				int pos = 0;
				if (partIdx > 0)
					pos = getPart(partIdx - 1).getTextEnd();

				sLogger.debug(getClass().getSimpleName() + " Inserting pre-text part at " + partIdx);

				ElementTextPart part = new NonElementTextPart(fDocumentFactory,
						getPlot(), getPreTextPropertyID());

				addAndInitPart(part, partIdx, pos);
				// When the pre-text part becomes part 0, the header of the part that used to be
				// first is rebuilt for its new index.
				if (partIdx == 0 && countParts() > 1)
					getPart(partIdx + 1).rebuildHeader(partIdx + 1);
			} else {
				for (int partIdx = 0; partIdx < countParts(); partIdx++) {
					ElementTextPart part = getPart(partIdx);

					if (part.getText() == pnameDoc) {
						sLogger.debug(getClass().getSimpleName() + " Removing pre-text part");

						// remove the part
						int length = part.getLength();
						part.disconnect();
						removePart(partIdx);
						remove(partIdx, part.getOffset(), length);

						if (countParts() > 0) {
							ElementTextPart firstPart = getPart(0);

							// rebuild the header of the new first part
							if (partIdx == 0)
								firstPart.rebuildHeader(0);

							// update paragraph styles
							if (getInsertTitlePage()) {
								int pidx = fCompoundDocument.paragraphIndexForOffset(firstPart.getTextEnd());
								fParagraphStyleFilter.fireParagraphStyleFilterChangeEvent(pidx, 1);
							}
						}

						return;
					}
				}

				sLogger.debug("Pre-text part not found");
			}
		} finally {
			// re-entrance check
			getControl().endTransaction();
			fInsertingPreTextPart = false;
		}
	}

	/**
	 * Check if this generator supports script styles.
	 */
	public boolean supportsScriptStyles() {
		// Subclasses that offer script paragraph styles return true.
		return false;
	}

	/**
	 * Hook method to add popup actions for the keyboard popup.
	 * @param popup Popup to add to
	 * @param startOffs Start offset of selection
	 * @param canFormat If true, formatting actions may be offered
	 * @param firstElementPart First element part in the selection
	 * @return True, if actions were added.
	 */
	protected boolean addPopupActions(KeyboardChoicePopup popup, int startOffs, boolean canFormat, ElementTextPart firstElementPart) {
		// Default adds nothing and reports false. Subclasses add their own choices.
		return false;
	}

	/**
	 * Should typing empty lines trigger the formatting shortcut popup?
	 */
	public final boolean getUseFormattingPopup() {
		return fTextPanel.getUseFormattingPopup();
	}

	/**
	 * Return a variant of the normal style action that inserts a line break
	 * when the caret is in an empty paragraph with the default paragraph style.
	 */
	public final Action getLineBreakInsertingNormalStylePopupAction() {
		// Wraps the normal style action. In an empty paragraph that already has the default
		// paragraph style, it inserts a newline into the underlying part document and moves the
		// caret past it, so the user gets an empty line. Anywhere else, or if that fails, the
		// normal style action runs.
		return new ProxyAction(fFormattingActions.getNormalAction()) {
			public void run() {
				try {
					int	startOffs = getControl().getCaretOffset();
					Paragraph par = fCompoundDocument.getParagraphAtOffset(startOffs);

					if (TextUtils.isEmptyParagraph(par) &&
							par.getParagraphStyle() == getDefaultParagraphStyle()) {
						ElementTextPart firstPart = getTextPartAtOffset(startOffs);
						ElementTextPart.TextPartInfo tpi =
							firstPart.getTextPartForCompoundOffset(startOffs);

						// The newline goes into the part document at the mapped offset with the
						// body style. insertTracked attaches the editor's change info.
						insertTracked(tpi.document, tpi.offset, "\n",
								getBodyStyle());
						fTextEditor.setSelection(new TextSelection(startOffs + 1), true);
						return;
					}
				} catch (Exception ex) {
					Logger.getLogger(getClass()).error("Failed to detect/insert empty line", ex);
				}

				super.run();
			}
		};
	}

	/**
	 * Step insert actions are shown when step levels are active or when a given bit of the visible
	 * feature set is set.
	 */
	protected boolean shouldShowInsertStepActions() {
		return fDocument.isLevelStepsActivated() ||
			(ObriVik.getFeatureSet().getVisibleFeatures() & 0x20) != 0;
	}

	protected void addContextMenuInsertActions(MenuManager manager) {
		manager.add(fFormattingActions.getInsertAnnotationAction());
		manager.add(fFormattingActions.getInsertFootnoteAction());
	}

	/**
	 * Add element-related actions to context menu of document area.
	 *
	 * @param manager Menu manager
	 * @param offset Start offset
	 * @param part Text part at the offset
	 */
	protected void addContextMenuActions(MenuManager manager, int offset, ElementTextPart part) {
		// Title page and pre-text parts belong to the document itself and get no element actions.
		if (part == null || part.fElement instanceof ScriptDocument)
			// no element actions for the script itself
			return;

		ElementManagementActions actions = fTextPanel.getPanelView()
								.getMainWindow().getElementActions();
		ScriptElement element = part.fElement;

		// add insert station action
		if (actions.isInsertStationVisible())
			manager.add(actions.getInsertStationAction());

		// the first frame in its container is converted via its parent
		if (element instanceof Frame && element.isFirstInContainer(null))
			element = element.getParent();

		actions.addConversionActions(manager, element, fPlot);

		manager.add(new Separator());
		actions.addDeleteElementAction(manager);

		manager.add(new Separator());

		// add property menu
		final ElementPropertyMenu propertyMenu =
			new ElementPropertyMenu(manager, fTextPanel, fDocument, 3);

		propertyMenu.setElement(element);
		propertyMenu.setPlotProvider(fTextPanel.getPlotSelectionProvider());

		// add numbering sub-menu
		BetterMenuManager subMenu =
			new BetterMenuManager(fI18n.format(Messages.OUTLINE_NUMBERING));

		// get resolved element (maybe parent is real one to modify)
		element = part.fElement;

		if (element instanceof Frame && element.isAloneInContainer(null)
				&& element.getLockedEnumeration() == null)
			element = element.getParent();

		Action action = ElementPropertyActions.createLockUnlockNumberingAction(
				element, fDocument);

		subMenu.add(action);
		subMenu.add(ElementPropertyActions.createSetNumberingAction(
				element, fDocument));
		// The numbering submenu is enabled only when the lock action is enabled and numbering is
		// not switched off.
		subMenu.setEnabled(action.isEnabled() && fNumberingMode != NumberingMode.NONE);

		manager.add(subMenu);

		// Accept and reject entries appear only when changes are shown and the click offset lies
		// inside the text, and only for a change whose info the change manager currently shows.
		if (fChangeManager.getShowChanges() && offset < fCompoundDocument.getTextLength()) {
			manager.add(new Separator());

			TextChange change = fCompoundDocument.textChangeAt(offset);

			if (change != null && fChangeManager.showTextChange(
					change.getTextChangeInfo())) {
				manager.add(new IconAction(com.obrivik.ui.swt.changes.Messages.CHANGES_ACCEPT_CHANGE,
						"dialog confirm") {
					public void run() {
						fChangeManager.acceptChange(change, getText());
					}
				});
				manager.add(new IconAction(com.obrivik.ui.swt.changes.Messages.CHANGES_REJECT_CHANGE,
						"edit delete") {
					public void run() {
						fChangeManager.rejectChange(change, getText());
					}
				});
			}
		}

		// dispose the property menu after the menu has been hidden
		manager.addMenuListener(new IMenuListener2() {
			public void menuAboutToShow(IMenuManager	manager) { }
			public void menuAboutToHide(IMenuManager manager) {
				getDisplay().asyncExec(new Runnable() {
					public void run() {
						propertyMenu.dispose();
					}
				});
			}
		});
	}

	/**
	 * Add change tracking actions to the context menu.
	 * @param manager Menu manager to add to
	 * @param offset Start offset of selection
	 * @param length Length of selection
	 */
	protected void addContextMenuActions(MenuManager manager, int offset,
			int length) {
		// Change-tracking actions for a selection are added only while changes are shown.
		if (fChangeManager.getShowChanges()) {
			manager.add(new Separator());
			manager.add(fChangeManager.getAcceptChangeAction());
			manager.add(fChangeManager.getRejectChangeAction());
			manager.add(new Separator());
			manager.add(fChangeManager.getMarkChangedAction());
			manager.add(fChangeManager.getClearChangedAction());
		}
	}

	/**
	 * Is the editor focused?
	 */
	public final boolean hasKeyboardFocus() {
		// Without a control there can be no focus, so false is returned.
		if (fTextEditor.getControl() != null)
			return fTextEditor.getControl().isFocusControl();
		else
			return false;
	}

	/**
	 * Grab focus for the text window.
	 */
	public final boolean grabKeyboardFocus() {
		if (fTextEditor.getControl() != null)
			return fTextEditor.getControl().setFocus();
		else
			return false;
	}

	/**
	 * Insert step action.
	 * Text editors that don't support structural edits return null.
	 */
	public Action getInsertStepAction() {
		// Default for generators without structural edits. The other insert action getters below
		// follow the same rule.
		return null;
	}

	/**
	 * Insert scene action.
	 * Text editors that don't support structural edits return null.
	 */
	public Action getInsertSceneAction() {
		return null;
	}

	/**
	 * Insert frame action.
	 * Text editors that don't support structural edits return null.
	 */
	public Action getInsertFrameAction() {
		return null;
	}

	/**
	 * Insert new element action.
	 * Text editors that don't support structural edits return null.
	 */
	public Action getInsertNewElementAction() {
		return null;
	}

	/**
	 * Set search parameters in order to highlight search hits.
	 * @param text Text to search for.
	 * @param caseSensitive Should the match be case sensitive?
	 * @param wholeWords Should only whole words be found?
	 */
	public final void setSearchParams(String text, boolean caseSensitive, boolean wholeWords) {
		fSearchMatchManager.setSearchParams(text, caseSensitive, wholeWords);
	}

	/**
	 * Select the previous search result in the text editor.
	 */
	public final void selectPreviousSearchResult() {
		fSearchMatchManager.selectPreviousSearchResult();
	}

	/**
	 * Select the next search result in the text editor.
	 */
	public final void selectNextSearchResult() {
		fSearchMatchManager.selectNextSearchResult();
	}

	/**
	 * Normalizes the spacers so that step >= scene >= frame. Example: a frame spacer larger than
	 * the scene spacer replaces it, and if that value is then larger than the step spacer, the
	 * step uses it too.
	 */
	private void updateElementSpacers() {
		fStepSpacer = ElementSpacer.createStepSpacer(fTextSettings);
		fSceneSpacer = ElementSpacer.createSceneSpacer(fTextSettings);
		fFrameSpacer = ElementSpacer.createFrameSpacer(fTextSettings);

		// normalize spacers to the larger one
		if (fFrameSpacer.isGreaterThan(fSceneSpacer))
			fSceneSpacer = fFrameSpacer;

		if (fSceneSpacer.isGreaterThan(fStepSpacer))
			fStepSpacer = fSceneSpacer;
	}

	/**
	 * Notify the document of a change in text formatting.
	 *
	 * @param timestamp Time of the change; older changes are ignored.
	 * @param pageModelChanged If true, the page model is configured again,
	 *   in addition to other reactions to style changes.
	 */
	public final void textStylesChanged(long timestamp, boolean pageModelChanged) {
		// Skipped when no control is attached or it has been disposed, since there is nothing to
		// repaint.
		PagedText textWindow = fTextEditor.getControl();

		if (textWindow == null || textWindow.isDisposed())
			return;

		// already handled
		if (fLastTextSettingsChange >= timestamp)
			return;

		fLastTextSettingsChange = System.currentTimeMillis();

		try {
			// View state is locked so that the refresh does not move the scroll position, and the
			// finally block unlocks it.
			textWindow.lockViewState();

			// recalculate element spacing
			updateElementSpacers();

			if (pageModelChanged)
				configurePageModel(fTextEditor);

			// repaint the document
			fCharacterStyleFilter.fireCharacterStyleFilterChangeEvent(0,
										fCompoundDocument.countParagraphs());
		} finally {
			textWindow.unlockViewState();
		}
	}

	/**
	 * Set the language to use for spell checking.
	 */
	public final void setSpellCheckLanguage(String language) {
		// Setting the same language again is a no-op, so results already computed are kept.
		if (language.equals(fSpellCheckLanguage))
			return;

		fSpellCheckLanguage = language;

		// update filter and repaint
		if (isValid()) {
			// Old results belong to the previous language. They are dropped, and the redraw
			// bypasses the render cache so paragraphs are checked again.
			fSpellCheckStyleFilter.disposeAllResults();
			getControl().redrawNoCache();
		}
	}

	/**
	 * Heuristically detect script elements (dialog names, parentheticals,
	 * dialogs, transitions and actions) in the given range and apply the
	 * corresponding paragraph styles.
	 *
	 * @param start Absolute start offset in the text.
	 * @param length Absolute length (in compound document).
	 * @param inheritRemovedCharacterStyle If true, heading character styles are detected
	 *   and existing paragraph styles are not kept.
	 */
	public void applyAutoFormat(int start, int length,
			boolean inheritRemovedCharacterStyle) {
		if (length < 0)
			return;

		// define all styles
		final ParagraphStyle paDefault	= getDefaultParagraphStyle();

		final ParagraphStyle paParenthetical = fFormattingActions
														.getParentheticalStyle();
		final ParagraphStyle paDialogName = fFormattingActions.getDialogNameStyle();
		final ParagraphStyle paDialog = fFormattingActions.getDialogStyle();
		final ParagraphStyle paTransition = fFormattingActions.getTransitionStyle();

		// store the end of the parts in front of the first part with text property ID 1;
		// everything before that must not be formatted
		int firstJoinOffset = 0;

		for (int i = 0; i < countParts(); ++i) {
			ElementTextPart part = getPart(i);

			if (part.getTextPropertyID() == PropertyIDs.TEXT)
				break;

			firstJoinOffset = part.getTextEnd();
		}

		try {
			fDocument.startCompoundEdit();
			getControl().lockViewState();

			// Shows the wait cursor for the whole pass. The finally block resets it.
			fTextPanel.getShell().setCursor(getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

			// Detection state carried from paragraph to paragraph. afterHeading starts true so an
			// uppercase first line can be taken as a dialog name. afterDialogName allows a
			// parenthetical next, and inDialogBlock means lines belong to a speech.
			boolean afterHeading = true;
			boolean afterDialogName	= false;
			boolean inDialogBlock = false;
			int pos = 0;

			while (pos < length) {
				// get the current paragraph
				int pidx = fCompoundDocument.paragraphIndexForOffset(start + pos);
				Paragraph paragraph = fCompoundDocument.paragraphAt(pidx);
				ParagraphStyle	paraStyle = paragraph.getParagraphStyle();
				ParagraphStyle	format = paraStyle;
				boolean		_beforeHeading = false;
				boolean		_action = false;
				boolean		_transition = false;
				boolean		_parenthetical = false;
				boolean		_dialog = false;
				boolean		_heading = false;
				boolean		_shot = false;

				// length of paragraph, may be 0 if it is last paragraph
				int		paraLength = paragraph.getTextLength();

				// character style at the paragraph start, used to detect headings
				CharacterStyle headingCS = null;

				// headingCS stays null when heading styles are not inherited. The heading
				// comparisons below then don't match, and the paragraph goes through detection.
				if (inheritRemovedCharacterStyle && (start + pos < getTextLength()))
					headingCS = fCompoundDocument.getCharacterStyle(start + pos);

				if (start + pos >= firstJoinOffset) {
					// A paragraph that starts with the heading style or a heading or inline
					// numbering style counts as a heading and keeps its paragraph style.
					if (!fHeadingStyle.equals(headingCS) && (fHeadingNumberingStyle == null || !fHeadingNumberingStyle.equals(headingCS))
											&& (fInlineNumberingStyle == null || !fInlineNumberingStyle.equals(headingCS))) {
						// get text from paragraph
						String text = paragraph.getText();

						// empty line?
						boolean emptyLine = paraLength == 0
											|| paraLength == 1 && text.equals("\n");
						boolean autoFormat = true;

						// keep existing script styles, detect the others again
						if (!emptyLine && !inheritRemovedCharacterStyle) {
							autoFormat = false;

							if (fFormattingActions.isDialogNameStyle(paraStyle))
								_beforeHeading = true;
							else if (fFormattingActions.isTransitionStyle(paraStyle))
								_transition = true;
							else if (fFormattingActions.isParentheticalStyle(paraStyle))
								_parenthetical = true;
							else if (fFormattingActions.isDialogStyle(paraStyle)) {
								// dialogs at the end of the range are detected again
								if (pos + paraLength < length - 2)
									_dialog = true;
								else
									autoFormat = true;
							} else if (fFormattingActions.isShotStyle(paraStyle))
								_shot = true;
							else
								autoFormat = true;
						}

						// do heuristic auto-format
						if (autoFormat) {
							// An uppercase line with more letters than the 0.6 ratio, seen after a
							// heading, dialog or action, is a dialog name or a transition. "CUT
							// TO:\n" ends with ':' before the newline and becomes a transition,
							// while "JOHN\n" becomes a dialog name.
							if (!emptyLine && afterHeading
								&& text.equals(text.toUpperCase())
								&& StringUtils.letterToDigitRatio(text) > 0.6) {
								// all uppercase
								// either a dialog name or a transition
								int lpos = paraLength > 1 ? text.charAt(text.length() - 2) : 0;
								if (lpos == ':')
									_transition = true;
								else
									_beforeHeading = true;
							} else if (afterDialogName &&
									paraLength > 1 &&
									text.charAt(0) == '(' &&
									text.charAt(paraLength - 2) == ')') {
								// parenthetical starts within 1 line and ends in 1 line
								_parenthetical = true;
							} else if (inDialogBlock) {
								// if an empty line appears within a dialog block, decide
								// if it is the empty last line, a new action or a new dialog
								if (!afterHeading)
									_dialog = true;
								else if (pos == length - 1) {
									// last position of the range
									_dialog = true;
								} else if (paraStyle.equals(paDialog))
									// just keep the style
									_dialog = true;
								else
									_action = true;
							} else if (afterHeading)
								_action = true;
						}
					} else
						_heading = true;
				}

				// Applies the result. A dialog name opens a speech and allows a parenthetical. A
				// dialog sets afterHeading again, so another uppercase line can start the next
				// speaker. Actions, headings, transitions and shots close the speech, and headings
				// and shots keep their current style.
				if (_beforeHeading) {
					afterHeading = false;
					afterDialogName	= true;
					inDialogBlock = true;
					format = paDialogName;
				} else if (_parenthetical) {
					afterHeading = false;
					afterDialogName	= false;
					inDialogBlock = true;
					format = paParenthetical;
				} else if (_dialog) {
					afterHeading = true;
					afterDialogName	= true;
					inDialogBlock = true;
					format = paDialog;
				} else if (_action || _heading || _transition || _shot) {
					afterHeading = true;
					afterDialogName	= false;
					inDialogBlock = false;

					if (_action)
						format = paDefault;
					else if (_transition)
						format = paTransition;
				}

				// Compares by identity, so a paragraph is restyled only when a different style
				// object was chosen.
				if (paraStyle != format)
					setParagraphAndCharacterStyle(pidx, format);

				// Only the empty last paragraph has length 0. Stopping here keeps pos from never
				// advancing.
				if (paraLength == 0)
					break;

				pos += paraLength;
			}
		} finally {
			// The whole pass becomes one undo step with the auto-format name.
			fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_AUTOFORMATTING));

			fTextPanel.getShell().setCursor(null);
			getControl().unlockViewState();
		}
	}
	
	/**
	 * With a range selected, the style is applied to every paragraph in it. With a caret, a new
	 * empty paragraph with the style is made at the caret. Both run in one undo step with the view
	 * locked. Afterwards the caret moves to the computed offset if nothing is selected and it is
	 * elsewhere. Otherwise only the formatting actions are refreshed.
	 */
	public final void insertNewParagraph( ParagraphStyle style ) {
		
		if( style == null )
			return;

		int caretOffset = getControl().getCaretOffset();
		int newCaret;
		try {
			getControl().lockViewState();
			fDocument.startCompoundEdit();
			
			Point sel = getControl().getSelection();
			
			if( sel.x != sel.y ) {	// Range selected
				newCaret = applyParagraphStyleToRange( style, sel.x, sel.y, caretOffset );
			} else {
				newCaret = insertNewParagraph(style, sel.x, caretOffset);
			}		
		}
		finally {
			fDocument.endCompoundEdit( fI18n.format( Messages.TEXTS_SET_PARAGRAPH_STYLE ) );
			getControl().unlockViewState();
		}

		if( getControl().getCaretOffset() != newCaret && getControl().getSelectionCount() == 0 ) {
			getControl().setCaretOffset( newCaret );
		} else {
			updateFormattingActions( newCaret );
		}
		
	}
	
	/**
	 * Makes sure the offset sits in an empty paragraph, inserting newlines as needed, then applies
	 * the style there. Returns the caret offset adjusted for inserted characters.
	 */
	public final int insertNewParagraph( ParagraphStyle style, int offsetToCheck, int caretOffset) {

		int startDocIndex = offsetToCheck;
		
		// Check if we're at the beginning of a paragraph:
		boolean pS = true;
		if( startDocIndex > 0 ) {
			pS = fCompoundDocument.charAt( startDocIndex - 1 ) == '\n';
		}
		
		// Check if we're at the end of a paragraph:
		boolean pE = true;	
		if( startDocIndex < fCompoundDocument.getTextLength() ) {
			pE = fCompoundDocument.charAt( startDocIndex ) == '\n';
		}
	
		
		// A parenthetical paragraph holding only "()" or a transition holding only ":" counts as
		// empty. Such placeholders are reused instead of gaining another line.
		boolean isParenthetical = false;
		boolean isTransition = false;
		
		Paragraph currentParagraph = fCompoundDocument.getParagraphAtOffset( offsetToCheck );
		ParagraphStyle currentParagraphStyle = currentParagraph.getParagraphStyle();
		if( fFormattingActions.isParentheticalStyle( currentParagraphStyle )) {
			String paragraphText = currentParagraph.getText();
			isParenthetical = "()\n".equals( paragraphText ) || "()".equals( paragraphText );
		} else if( fFormattingActions.isTransitionStyle( currentParagraphStyle ) ) {
			String paragraphText = currentParagraph.getText();
			isTransition = ":\n".equals( paragraphText ) || ":".equals( paragraphText );
		}
		
		if( pS && pE || isParenthetical || isTransition ) {	// Already on a line, no need to insert new lines...

		} else if( pS ) {	// Insert before offset..
			fCompoundDocument.insert( startDocIndex, "\n" );
			
		} else if( pE ) {
			
			boolean insertAfter = false;
			if( startDocIndex < fCompoundDocument.getTextLength() ) {
				int partIndex = findPart( startDocIndex );
				if( partIndex >= 0 ) {
					insertAfter = startDocIndex == getPart( partIndex ).getTextEnd();
				}
				if( !insertAfter ) {
					startDocIndex++;
				}
			} else {
				insertAfter = true;	// At text end..
			}
			
			caretOffset++;
			fCompoundDocument.insert( startDocIndex, "\n" );
			if( insertAfter ) {
				startDocIndex++;
			}
		} else {	//	Split paragraph
			
			
			// In the middle of a paragraph two newlines split it. "ab|cd" at 2 becomes "ab\n\ncd",
			// and index 3 is the empty paragraph between the halves.
			fCompoundDocument.insert( startDocIndex, "\n\n");
			startDocIndex++;
			caretOffset++;
		}			
		
		// Insert new...
		return applyParagraphStyleToOffset( style, startDocIndex, caretOffset );			
	}
	
	/**
	 * Same flow as insertNewParagraph(style), except that a caret without a selection restyles its
	 * current paragraph instead of creating a new one.
	 */
	public void applyParagraphStyleToSelection( ParagraphStyle style ) {
		if( style == null )
			return;

		int caretOffset = getControl().getCaretOffset();
		int newCaret;
		try {
			getControl().lockViewState();
			fDocument.startCompoundEdit();
			
			Point sel = getControl().getSelection();
			
			if( sel.x != sel.y ) {	// Range selected
				newCaret = applyParagraphStyleToRange( style, sel.x, sel.y, caretOffset );
			} else {
				newCaret = applyParagraphStyleToOffset( style, sel.x, caretOffset );
			}		
		}
		finally {
			fDocument.endCompoundEdit( fI18n.format( Messages.TEXTS_SET_PARAGRAPH_STYLE ) );
			getControl().unlockViewState();
		}

		if( getControl().getCaretOffset() != newCaret && getControl().getSelectionCount() == 0 ) {
			getControl().setCaretOffset( newCaret );
		} else {
			updateFormattingActions( newCaret );		
		}		
	}
	
	/**
	 * Walks every paragraph touched by start..end. Paragraphs that span several parts or lie
	 * wholly in a header are skipped. The caret offset is passed through each call so every
	 * bracket or colon insertion is counted.
	 */
	private int applyParagraphStyleToRange( final ParagraphStyle style, int start, int end, int caretOffset ) {
		
		final int firstP = fCompoundDocument.paragraphIndexForOffset( start );
		final int lastP = fCompoundDocument.paragraphIndexForOffset( end );
		for( int i = firstP;  i <= lastP; i++ ) {
			
			// An index outside the paragraph list is logged and ends the loop rather than
			// throwing.
			if( i < 0 || i >= fCompoundDocument.countParagraphs() ) {
				sLogger.error("Applying paragraph style out of bounds: " + i + " (" + fCompoundDocument.countParagraphs() + ")" );
				break;
			}			
			
			Paragraph paragraph = fCompoundDocument.paragraphAt( i );
			
			int pOffset = getOffsetIfRangeIsInsideElementAndIntersectsWithText( paragraph );
			if( pOffset >= 0 ) {
				caretOffset = applyParagraphStyleToOffset( style, pOffset, caretOffset );	
			}
		}
		
		return caretOffset;
	}
	
	/**
	 * Applies the paragraph style to the paragraph at given offset
	 *  
	 * @param style The style to apply
	 * @param offsetToCheck The offset to check
	 * @param caretOffset The caret offset
	 * @return A new caret offset, as applying a style may insert text (such as brackets etc.)
	 */
	private int applyParagraphStyleToOffset( ParagraphStyle style, int offsetToCheck,  int caretOffset ) {
		
		int pIndex = fCompoundDocument.paragraphIndexForOffset( offsetToCheck );
		Paragraph paragraph = fCompoundDocument.paragraphAt( pIndex );
		
		// Check which part we're in:
		int partIndex = findPart( offsetToCheck );
		
		// Offsets outside any part, or outside an element's own text, go to the subclass hook,
		// which by default leaves everything unchanged.
		if( partIndex < 0 || !isRangeInsideElement( getPart( partIndex ), offsetToCheck, offsetToCheck ) )
			return applyParagraphStyleOutsideElementPart( style, offsetToCheck, caretOffset, partIndex );
		
		
		ParagraphStyle parenthetical = fFormattingActions.getParentheticalStyle();
		ParagraphStyle transition = fFormattingActions.getTransitionStyle();	
		
		int paragraphOffset;
		String paragraphText = paragraph.getText();
		// Check existing paragraph style
		ParagraphStyle ps = paragraph.getParagraphStyle();
				
		// Decorations of the old style are stripped only when the style actually changes. The
		// caret is shifted back whenever it sits at or after a removed character.
		if( ps != style ) {
			if( fFormattingActions.isParentheticalStyle( ps ) ) {

				paragraphOffset = paragraph.getDocumentOffset();	
				
				// Example: for "(beat)\n" with a caret after the 'b', removing '(' moves the caret
				// back by one so it stays next to the same letter.
				if( paragraphText.startsWith("(") ) {
					if( caretOffset >= paragraphOffset + 1) { // Needs to be modified..
						caretOffset--;
					}
					fCompoundDocument.remove( paragraph.getDocumentOffset(), 1 );
				}
				
				if( paragraphText.endsWith(")\n") ) {
					// The closing bracket sits just before the trailing newline
					if( caretOffset >= paragraph.getDocumentEndOffset() - 1) { // Needs to be modified..
						caretOffset--;
					}
					fCompoundDocument.remove( paragraph.getDocumentEndOffset() - 2, 1 );					
					
				} else if( paragraphText.endsWith(")") ) {
					// The closing bracket is the paragraph's last character
					if( caretOffset >= paragraph.getDocumentEndOffset()) { // Needs to be modified..
						caretOffset--;
					}
					fCompoundDocument.remove( paragraph.getDocumentEndOffset() - 1, 1 );				
				}							
			} else if( fFormattingActions.isTransitionStyle( ps ) ) {
				if( paragraphText.endsWith(":\n") ) {
					if( caretOffset >= paragraph.getDocumentEndOffset() - 1) { // Needs to be modified..
						caretOffset--;
					}
					fCompoundDocument.remove( paragraph.getDocumentEndOffset() - 2, 1 );					
					
				} else if( paragraphText.endsWith(":") ) {
					if( caretOffset >= paragraph.getDocumentEndOffset()) { // Needs to be modified..
						caretOffset--;
					}
					fCompoundDocument.remove( paragraph.getDocumentEndOffset() - 1, 1 );						
				}					
			}
		
			// Exposes the style being applied to code reacting to the style change, and resets it
			// right after.
			fAppliedParagraphStyle = style;
			setParagraphAndCharacterStyle( pIndex, style );
			fAppliedParagraphStyle = null;;
			
			// Fetch the paragraph again after the changes
			if( pIndex >= fCompoundDocument.countParagraphs() ) {	// Out of bounds.
				return caretOffset;
			}
		
			paragraph = fCompoundDocument.paragraphAt( pIndex );
			paragraphText = paragraph.getText();
		}

		
		
		// Wraps the paragraph in brackets in the parenthetical character style, or in the default
		// character style if the settings have none. "beat\n" becomes "(beat)\n". A caret right
		// before the trailing newline is not shifted by the ')' insertion, so it ends up just
		// inside the closing bracket.
		if( fFormattingActions.isParentheticalStyle( style )) {
			
			
			// Get the appropriate parenthetical styles
			CharacterStyle ch = fTextSettings.getCharacterStyle( parenthetical.getName() );
		
			if( ch == null ) {
				ch = fDefaultCharacterStyle;
			}

			// One change info covers both bracket insertions, so they are tracked as one change.
			TextChangeInfo info = fTextEditor.generateTextChangeInfo();
			
			if( !paragraphText.startsWith("(") ) {
				
				if( caretOffset >= paragraph.getDocumentOffset() ) {
					caretOffset++;
				}					
				fCompoundDocument.insert( paragraph.getDocumentOffset(), "(", ch, info );
				
				
			}
			
			if( paragraphText.endsWith("\n") ) {
				if( !paragraphText.endsWith(")\n") ) {
					// Insert the closing bracket before the trailing newline
					if( caretOffset > paragraph.getDocumentEndOffset() - 1 ) {
						caretOffset++;
					}
					fCompoundDocument.insert( paragraph.getDocumentEndOffset() - 1, ")", ch, info );
				}
			} else {
				if( !paragraphText.endsWith(")") ) {
					if( caretOffset > paragraph.getDocumentEndOffset() ) {
						caretOffset++;
					}
					fCompoundDocument.insert( paragraph.getDocumentEndOffset(), ")", ch, info );
				}				
			}				
			
		} else if( fFormattingActions.isTransitionStyle( style ) ) {
	
			// Get the appropriate transition styles
			
			CharacterStyle ch = fTextSettings.getCharacterStyle( transition.getName() );
			
			if( ch == null ) {
				ch = fDefaultCharacterStyle;
			}
			
			TextChangeInfo info = fTextEditor.generateTextChangeInfo();
			
			// Appends a colon in the transition character style unless one already ends the text,
			// for example "CUT TO\n" becomes "CUT TO:\n".
			if( paragraphText.endsWith("\n") ) {
				if( !paragraphText.endsWith(":\n") ) {
					// Insert the colon before the trailing newline
					if( caretOffset > paragraph.getDocumentEndOffset() - 1 ) {
						caretOffset++;
					}
					fCompoundDocument.insert( paragraph.getDocumentEndOffset() - 1, ":", ch, info );
				}
			} else {
				if( !paragraphText.endsWith(":") ) {
					if( caretOffset > paragraph.getDocumentEndOffset() ) {
						caretOffset++;
					}
					fCompoundDocument.insert( paragraph.getDocumentEndOffset(), ":", ch, info );
				}				
			}				
			
		}
		
		return caretOffset;
	}
	
	
	/*
	 * Hook for sub-classes to apply a paragraph style to a paragraph that belongs to no Element TextPart.
	 */
	protected int applyParagraphStyleOutsideElementPart( ParagraphStyle style, int offset, int caretOffset, int partIndex )
	{
		return caretOffset;
	}

	
	/**
	 * Updates the internal state for a specific offset.
	 * 
	 * @param offset The new caret offset.
	 * 
	 */
	final void caretMoved( int offset ) {
		
		// Caret moves caused by internal edits are ignored, so they do not refocus elements or
		// change the selection.
		if( fIgnoreTextChanges )
			return;
			
		ElementTextPart part = null;
		
		// Check which part we're in:
		int partIndex = findPart( offset );
		if( partIndex >= 0 ) {
			part = getPart( partIndex );
		}
		if( part != null ) {
			// The focus element and current page are tracked even for a generator the panel is not
			// showing. Panel notifications below happen only for the active one.
			setFocusElement( part.fElement, 0 );
		}
		
		fCurrentPage = getControl().getPageIndexForOffset( offset );
		updateTextObjectAtCaretOffset( offset );
		
		if( fTextPanel.getGenerator() != this ) {
			return;
		}
		
		fTextPanel.caretMoved();		
		
		updateFormattingActions( offset, part );
		
		// In the active panel, a caret entering another element's part selects that element
		// globally. fInitiatingSelection keeps the resulting callback from moving the caret again.
		if( fTextPanel.isActivePanel() && part != null ) {		
		 
				// Select elements in SelectionProvider if parts differ:
			if( !( part.fElement instanceof ScriptDocument ) && fSelectionProvider.getSelectedElement() != part.fElement ) {
				fInitiatingSelection = true;
				fSelectionProvider.selectElement( part.fElement, 0, new TextPanelSelectionResponse() );
				fInitiatingSelection = false;
			}
		}
		
	}
	
	public final void setInElementCaretOffset( ScriptElement element, int offset ) {
		fCaretOffsetManager.setInElementCaretOffset( element, offset );
	}
	
	final void selectionChanged() {
		
		if( fTextPanel.getGenerator() != this ) {
			return;
		}
		
		fTextPanel.textSelectionChanged();
	}
	
	public final void updateFormattingActions( ) {
		updateFormattingActions( getControl().getCaretOffset() );		
	}

	final void updateFormattingActions( int offset ) {
		
		ElementTextPart part = null;
		
		// Check which part we're in:
		int partIndex = findPart( offset );
		if( partIndex >= 0 ) {
			part = getPart( partIndex );
		}
		
		updateFormattingActions( offset,part );
	}
	
	/**
	 * The editor's selection style is refreshed for any connected generator. Panel formatting
	 * actions change only for the active one and only for offsets from 0 to the text length
	 * inclusive.
	 */
	final void updateFormattingActions( final int offset, ElementTextPart part ) {

		if( !fDocumentConnected ) {
			return;
		}
		
		fTextEditor.updateSelectionStyle();
		
		if( fTextPanel.getGenerator() != this ) {
			return;
		}
		
		if( offset < 0 || offset > getTextLength() ) 
			return;
		
		// A zero-length range yields the paragraph style at the offset as its first run.
		ParagraphStyleRunList para = fCompoundDocument.getParagraphStylesForTextRange( offset, 0 );

		if( para.countRuns() > 0 ) {
			fTextPanel.updateFormattingActions( para.runAt(0).getStyle(), part );
		}

	}
	
	/**
	 * Classes reported as the text object at the caret. The lookup uses the exact runtime class,
	 * so subclasses of these types are not matched.
	 */
	private static final HashSet<Class<? extends TextObject>> sObjectClasses = new HashSet<Class<? extends TextObject>>();
	static {
		sObjectClasses.add( AnnotationTextObject.class );
		sObjectClasses.add( Footnote.class );
	}
	private static final HashSet<Class<? extends TextObject>> sAnnotationClass = new HashSet<Class<? extends TextObject>>();
	static {
		sAnnotationClass.add( AnnotationTextObject.class );
	}
	
	private SuppressedSpellCheckResultTimer fScheduledSpellCheckTimer;
	  
	// Use this from the outside
	public final void updateTextObjectAtCaretOffset( int offset ) {
		int[] tObjOffset = new int[1];
		TextObject tObj = getObjectAtOffset( offset, tObjOffset, sObjectClasses );
		setTextObjectAtCaret( tObj, false, tObjOffset[0] );
	}
	
	public final void focusTextObject( TextObject tObj ) {
		// Finds the object by identity in the compound document's object list and puts the caret
		// at its offset.
		TextObjectList objects = fCompoundDocument.getTextObjectsNoCopy();
		for( int i = 0; i < objects.countObjects(); i++ ) {	
			if( objects.objectAt( i ) == tObj ) {
				int offset = objects.offsetAt( i );
				fTextEditor.setSelection( new TextSelection( offset ), true );
				break;
			}
		}
	}
	
	final void setTextObjectAtCaret( TextObject tObj, boolean forceUpdate, int offset ) {
		if( fTextPanel.getGenerator() != this ) {
			return;
		}
		
		fTextPanel.setTextObjectAtCaret( tObj, forceUpdate, offset );		
	}
	
	final void updateTextObjectLists() {
		
		if( fTextPanel.getGenerator() != this ) {
			return;
		}

		fTextPanel.updateTextObjectLists( true );		
	}

	
	//================================================================================
	// ElementTextPartList template methods
	//================================================================================

	@Override
	public final boolean acceptsDocumentChildren( String childrenName )
	{
		if( childrenName == "children" ) {
			return true;
		}
		else {
			return false;
		}
	}	
	
	/**
	 * Accepts an element only if the subclass takes its type, the current plot shows it, and the
	 * text scope includes it relative to the element currently selected.
	 */
	@Override
	public final boolean acceptsElement( ScriptElement element )
	{
		if( acceptsElementType( element ) && getPlot().isVisible( element ) ) {
			return ( TextScopeUtils.isIncludedInScope( fTextScope, element, fSelectionProvider.getSelectedElement() ) );
		}
		else {
			return false;
		}
	}
	
	public abstract boolean acceptsElementType( ScriptElement element );
	
	protected final ScriptElement getFirstAcceptedElement()
	{
		// A one-element array lets the anonymous visitor hand its result back. The visitor skips
		// invisible elements and returns false once it has found the first accepted element.
		final ScriptElement[] firstAccepted = { null };
		
		getPlot().visit( 
				new AcceptElementVisitor() {
					@Override
					protected boolean ignoreElement( ScriptElement element ) {
						return !element.isVisible();
					}
					@Override
					protected  boolean processVisitedElement( ScriptElement element ) {
						if( TextGenerator.this.acceptsElement( element ) ) {
							firstAccepted[0] = element;
							return false;
						}
						return true;
					}
					@Override
					protected boolean acceptsDocumentChildren( String childrenName ) {
						return TextGenerator.this.acceptsDocumentChildren( childrenName );
					}
					}
				, false );
		return firstAccepted[0];
	}
	
	/**
	 * Picks the accepted element nearest to a suggestion, by default the focus element. An
	 * accepted suggestion is returned directly, and a proxy is replaced by its proxied element. If
	 * the focus element lies below the suggestion, focus stays. Otherwise a temporary four-level
	 * tree of the plot is searched forward and backward.
	 */
	public final ScriptElement findClosestAcceptedElement( ScriptElement suggestion )
	{
		ScriptElement focusElement = getFocusElement();
		if( suggestion == null ) suggestion = focusElement;
		if( acceptsElement( suggestion ) ) return suggestion;
		
		if( suggestion instanceof Proxy ) suggestion = ( (Proxy)suggestion ).getProxiedElement();
				
		if( suggestion != null && suggestion.hasDistantChild( focusElement ) ) return focusElement;
		
		boolean suggestionFound = false;
		boolean invalidTree = false;
		
		// The tree holds plot children, the elements their visible proxies point to, those
		// elements' children visible in the element manager's plot, and one more level of
		// children. A proxied element seen twice is logged and left out, which marks the tree
		// invalid.
		ElementManager elementManager = fTextPanel.getPanelView().getMainWindow().getElementManager();
		NodeElementTree tmpTree = new NodeElementTree( getPlot() );
		for( ScriptElement child1 : getPlot().getChildren() ) {
			tmpTree.addChildElement( getPlot(), child1 );
			if( child1 == suggestion ) suggestionFound = true;
			for( ScriptElement proxy : child1.getVisibleChildren() ) {
				ScriptElement child2 = ( (Proxy)proxy ).getProxiedElement();
				if( !tmpTree.hasElement( child2 ) ) {
					tmpTree.addChildElement( child1, child2 );
				} else {
					sLogger.warn( "Duplicate Proxy element for step " + child2 + " in Plot " + getPlot() );
					invalidTree = true;
				}
				if( child2 == suggestion ) suggestionFound = true;
				for( ScriptElement child3 : child2.getChildren() ) {
					if( !elementManager.getPlot().isVisible( child3 ) ) continue;
					tmpTree.addChildElement( child2, child3 );
					if( child3 == suggestion ) suggestionFound = true;
					for( ScriptElement child4 : child3.getChildren() ) {
						tmpTree.addChildElement( child3, child4 );
						if( child4 == suggestion ) suggestionFound = true;
					}
				}
			}
		}
		
		if( invalidTree ) {
			sLogger.warn( "Invalid element tree\n" );
			sLogger.warn( getPlot().getDebugStringForProxies() );
		}
		
		// A suggestion outside this tree falls back to the first accepted element of the plot.
		if( !suggestionFound ) return getFirstAcceptedElement();
		
		// Walks forward and backward through the tree until an accepted element turns up, counting
		// the steps each way.
		ScriptElement nextAccepted = suggestion;
		int nextDistance = 0;
		while( nextAccepted != null && !acceptsElement( nextAccepted ) ) {
			nextAccepted = tmpTree.getNextTreeElement( nextAccepted );
			nextDistance++;
		}
		
		ScriptElement previousAccepted = suggestion;
		int previousDistance = 0;
		while( previousAccepted != null && !acceptsElement( previousAccepted ) ) {
			previousAccepted = tmpTree.getPreviousTreeElement( previousAccepted );
			previousDistance++;
		}
		
		// An accepted ancestor or descendant of the suggestion is preferred, the forward hit
		// first.
		if( nextAccepted != null && ( tmpTree.isAncestor( suggestion, nextAccepted )
				|| tmpTree.isAncestor( nextAccepted, suggestion ) ) )
			return nextAccepted;
		
		if( previousAccepted != null && ( tmpTree.isAncestor( suggestion, previousAccepted )
				|| tmpTree.isAncestor( previousAccepted, suggestion ) ) )
			return previousAccepted;
		
		// Otherwise the nearer hit wins, and a tie goes to the previous element: with 3 steps each
		// way, previousAccepted is returned.
		if( nextAccepted != null && nextDistance < previousDistance ) return nextAccepted;
		if( previousAccepted != null ) return previousAccepted;
		
		return getFirstAcceptedElement();
	}
	
	@Override
	protected boolean isElementVisible( ScriptElement element )
	{
		return getPlot().isVisible( element );
	}
	
	public abstract int getTitlePagePropertyID();
	public abstract int getShowTitlePagePropertyID();
	public abstract int getPreTextPropertyID();
	public abstract int getShowPreTextPropertyID();
	
	public abstract TextLevel getTextLevel();
	
	@Override
	public ElementTextPart createTitlePagePart()
	{
		// The title page is a property of the script document, while the pre-text below belongs to
		// the current plot.
		return new NonElementTextPart( fDocumentFactory, fDocument, getTitlePagePropertyID() );
	}
	
	@Override
	public ElementTextPart createPreTextPart()
	{
		return new NonElementTextPart( fDocumentFactory, getPlot(), getPreTextPropertyID() );
	}
	
	@Override
	public ElementTextPart createPartialEndPart()
	{
		return null;
	}
	
	@Override
	abstract public ElementTextPart createElementPart( ScriptElement element );

	public abstract TextPanelSelectionResponse createSelectionResponse();

	/**
	 * The title page property is held by the document and the pre-text by the plot. Asking for the
	 * pre-text also posts a check to the display thread: if the pre-text length has changed by
	 * then, for example an empty pre-text gaining its first character, the pre-text part is
	 * inserted and its visibility property set.
	 */
	@Override
	public PropertyContainer getContainerForProperty(int propertyID) {
		if (propertyID == getTitlePagePropertyID()) {
			return fDocument;
		} else if (propertyID == getPreTextPropertyID()) {
			final TextProperty preText = (TextProperty) getPlot().findProperty(propertyID);
			final int partLength = preText.getValue().getTextLength();
			Display.getCurrent().asyncExec(new Runnable() {
				@Override
				public void run() {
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

	/**
	 * The root element is set before fPlot, and the scope passes through the subclass hook
	 * getEffectiveTextScopeFor.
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

	/**
	 * Wires the compound document to the editor and control. Nothing is done without a control.
	 * fDocumentConnected becomes true only after setDocument, and drag and drop is set up only on
	 * the first fill because fDragSource persists afterwards.
	 */
	public void fill() {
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

		if (fDragSource == null) {
			setupDragAndDrop(getControl());
		}

		// Marks the styles as fresh, so style notifications stamped before this fill are ignored.
		fLastTextSettingsChange = System.currentTimeMillis();
	}

	/**
	 * Undoes fill. Pending updates are cancelled first so that none runs against parts being
	 * disconnected. The part list is emptied and the control's text cleared before the internal
	 * document is cleared.
	 */
	@Override
	public void clear() {
		// cancel any pending text updates
		fAsynchronousUpdater.cancelUpdates();

		fDocumentConnected = false;

		fTextEditor.setDocument(null);
		fCompoundDocument.removeDocumentListener(fTextListener);

		// remove the selection style range provider
		fTextEditor.setSelectionStyleRangeProvider(null);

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

		// Leaves the internal document empty, so a later generateText, which appends at the
		// current length, starts from offset 0.
		fCompoundDocument.getInternalDocument().remove(0, getTextLength());
	}

	/**
	 * The model listener is removed before clear so that no update is queued while parts are torn
	 * down. The scroll animation and the drag and drop objects are released as well.
	 */
	public void dispose() {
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

	/**
	 * Moves the annotation and removed-text painters and the change hover listener from the old
	 * control to the new one. Re-attaching the same control does not remove them first. The change
	 * manager is told in every case.
	 */
	public final void setControl(PagedText control) {
		PagedText oldControl = fTextEditor.getControl();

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

		fChangeManager.controlAttached();
	}

	public final PagedText getControl() {
		return fTextEditor.getControl();
	}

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

	/**
	 * Without a control nothing is displayed, so the pre-text update is skipped.
	 */
	public final void preTextChanged() {
		if (!isValid()) {
			return;
		}
		fAsynchronousUpdater.preTextChanged();
	}

	/**
	 * Only plots that show pre-text are checked. When the presence of a pre-text part differs from
	 * what getInsertPreText wants, the updater is asked to add or remove it.
	 */
	@Override
	public final void checkShouldHavePreTextAfterElementAddedOrRemoved() {
		if (getPlot() == null) {
			return;
		}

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

		if (hasPreTextPart != getInsertPreText()) {
			fAsynchronousUpdater.preTextChanged();
		}
	}

	/**
	 * Pre-text is shown only for the full scope, when both properties exist and the show flag is
	 * set, and when the pre-text has text or the part list should have elements anyway.
	 */
	@Override
	public final boolean getInsertPreText() {
		if (getPlot() == null) {
			return false;
		}

		if (fTextScope != TextScope.ALL) {
			return false;
		}

		final TextProperty property = (TextProperty) getPlot().findProperty(getPreTextPropertyID());
		final BooleanProperty property2 = (BooleanProperty) getPlot().findProperty(
				getShowPreTextPropertyID());

		if (property == null || property2 == null) {
			return false;
		}

		return property2.getValue()
				&& (property.getValue().getTextLength() > 0 || shouldHaveElements(this));
	}

	@Override
	public final boolean getInsertPartialEnd() {
		return false;
	}

	/**
	 * Applies pending model updates right away, so callers can rely on the part list and offsets
	 * being current.
	 */
	public final void sync() {
		if (fTextEditor.getControl() == null) {
			return;
		}
		if (fAsynchronousUpdater.isUpdatePending()) {
			fAsynchronousUpdater.runUpdates();
		}
	}

	public final boolean isSynchronized() {
		return !fAsynchronousUpdater.isUpdatePending();
	}

	/**
	 * A nested start is logged and ignored. The compound document announces the start with an
	 * empty range, and the control transaction opened here is closed in undoProgressFinished.
	 */
	public void undoProgressStarted(UndoProgressEvent event) {
		if (fUndoProgressInfo != null) {
			sLogger.error("TextGenerator.undoProgressStarted(): Already in progress!"); //$NON-NLS-1$
			return;
		}
		fCompoundDocument.fireUndoProgressEventStarted(new TextUndoProgressEvent(fCompoundDocument,
				event.isUndo(), 0, 0));
		fUndoProgressInfo = new UndoProgressInfo(event.isUndo());
		getControl().startTransaction();
	}

	public void undoProgressFinished(UndoProgressEvent event) {
		// Pending updates are applied first so that their edits widen the recorded range before it
		// is reported.
		if (fAsynchronousUpdater.isUpdatePending()) {
			fAsynchronousUpdater.runUpdates();
		}
		undoProgressFinished();
	}

	/**
	 * Also called by the updater's updateFinished hook. It does nothing when no undo or redo is in
	 * progress. If no valid range was recorded, the current selection is reported instead.
	 */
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
		if (fNumberingMode == mode && fShowSubNumbers == showSubNumbering) {
			return false;
		}

		fNumberingMode = mode;
		fShowSubNumbers = showSubNumbering;
		// A changed mode or sub-numbering flag renumbers every part from index 0.
		updateEnumerations(0, true);

		return false;
	}

	/**
	 * Frames with a non-empty locked enumeration are always numbered. Without sub-numbering, only
	 * the frame at index 0 is numbered, so a frame at index 2 without a lock gets
	 * NumberingMode.NONE.
	 */
	public NumberingMode getNumberingMode(ScriptElement element) {
		if (fNumberingMode == NumberingMode.NONE) {
			return fNumberingMode;
		}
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

	/**
	 * Returns true only when the flag changed. The page model is rebuilt then, because it depends
	 * on whether a title page is inserted.
	 */
	public boolean setInsertTitlePage(boolean yes) {
		if (fInsertTitlePage == yes) {
			return false;
		}
		fInsertTitlePage = yes;
		configurePageModel(fTextEditor);

		return true;
	}

	@Override
	public boolean getInsertTitlePage() {
		// A title page is inserted only when it is requested and the scope is the full text.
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

	/**
	 * Empties the shared static buffer before returning it.
	 */
	public static final StringBuilder getSharedStringBuilder() {
		sBuilder.delete(0, sBuilder.length());
		return sBuilder;
	}

	/**
	 * Installs a page model matching the title-page setting. The default paragraph style's left
	 * indent becomes the extra left margin in whole points, so 36.7 pt gives 36. Any failure in
	 * the conversion leaves the margin at 0.
	 */
	protected final void configurePageModel(final PagedTextEditor editor) {
		editor.setPageModel(fTextSettings.createPageModel(getInsertTitlePage(), true));
		// the left indent of the default paragraph style, in points, is used as extra margin
		try {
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
		// A negative index, as findPart returns for offsets outside every part, yields the default
		// paragraph style.
		if (partIndex < 0) {
			return getDefaultParagraphStyle();
		}

		return getPart(partIndex).getLastParagraphStyle();

	}

	/**
	 * The first-paragraph style is used only while numbering is on.
	 */
	public boolean applyFirstParagraphStyle() {
		return fNumberingMode != NumberingMode.NONE;
	}

	/**
	 * Default: header and text share one paragraph, so the paragraph filter continues from the
	 * text start.
	 */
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

	/**
	 * The part joins the list before it is connected, so connecting finds it at its index when
	 * inserting its text at offset.
	 */
	final void addAndInitPart(ElementTextPart part, int index, int offset) {
		addPart(index, part);
		part.connect(fCompoundConnection, index, offset);
	}

	/**
	 * Renumbers enumerated parts from startIndex to the end in one control transaction. Without
	 * numbering it is skipped unless updateAll forces it, which clears numbers after numbering is
	 * switched off. The part count is read once before the loop.
	 */
	protected final void updateEnumerations(int startIndex, boolean updateAll) {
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
			getControl().endTransaction();
		}
	}

	/**
	 * Walks along the siblings until one has children and returns its first child, or null. For a
	 * sibling chain A (no children), B (children x, y), the result is x.
	 */
	protected final ScriptElement findNextChild(ScriptElement element) {
		while (element != null && element.getChildren().size() == 0) {
			element = element.getNextSibling();
		}
		if (element == null || element.getChildren().size() == 0) {
			return null;
		}
		return element.getChildren().get(0);
	}

	/**
	 * Ignores the echo of a selection this generator started. An element not shown here is
	 * replaced by the closest accepted one, and nothing happens if there is none.
	 */
	public final void elementSelected(ScriptElement focusElement, int flags) {
		if (fInitiatingSelection) {
			return;
		}
		if (!acceptsElement(focusElement)) {
			focusElement = findClosestAcceptedElement(focusElement);
			if (focusElement == null) {
				return;
			}
		}
		focusElement(focusElement, flags);
	}

	/**
	 * Navigation actions are refreshed only when the element changes and this generator is the
	 * active one.
	 */
	protected final void setFocusElement(ScriptElement element, int flags) {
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

	/**
	 * An element without a part is only recorded. The updater's partAdded hook focuses it once its
	 * part appears.
	 */
	public final void focusElement(ScriptElement element, int flags) {
		final int index = findPart(element);
		if (index < 0) {
			setFocusElement(element, flags);
			return;
		}
		focusPart(getPart(index), flags);
	}

	/**
	 * Records the focus and then scrolls to the part, unless updates are pending and the offsets
	 * may be stale. If the caret is already inside the part and no in-element offset was stored,
	 * the caret stays where it is.
	 */
	public final void focusPart(ElementTextPart part, int flags) {
		setFocusElement(part.fElement, flags);
		if (fAsynchronousUpdater.isUpdatePending()) {
			return;
		}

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
		// A stored offset is restored only if it still fits inside the part. Otherwise the caret
		// goes to the first valid offset of the part.
		if (offset > 0 && offset <= part.getTextEnd() - part.getOffset()) {
			// restore caretOffset at same element
			targetOffset = part.validateCaretOffset(part.getOffset() + offset);
		} else {
			targetOffset = start;
		}

		// Without the force-level flag the scroll is animated. With it, the position is recomputed
		// even when the offset is already in the right area.
		scrollOffsetIntoView(targetOffset, (flags & ScriptElementSelectionListener.kForceLevel) == 0,
				(flags & ScriptElementSelectionListener.kForceLevel) != 0, true);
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
				if(fFocusElementScrollTimer != null)
				{
					fFocusElementScrollTimer.cancel();
				}
				// A running animation is cancelled and replaced by one moving from the old
				// position by the difference.
				fFocusElementScrollTimer = new FocusElementScrollTimer(old, new_ - old, control);
			}
			else
			{
				control.setTopPixel(new_);
			}
		}

		// The caret is set even when no scrolling was needed.
		if(moveCaret)
		{
			control.setCaretOffset(offset);
		}
	}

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

	/**
	 * Inserts a document part into the compound document on behalf of a part. The undo range and
	 * the part offsets are updated before the internal document changes. If the inserted text ends
	 * in a newline, the paragraph after it gets back the style that the paragraph at the offset
	 * had before. With trace logging, offsets are validated after every edit.
	 */
	public final void insert(int partIndex, int offset, DocumentPart part)
	{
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

	/**
	 * String variant of the insert above, with the same bookkeeping and the same newline rule for
	 * the following paragraph's style.
	 */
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

	/**
	 * Records the removal in the undo range and adjusts part offsets by the negative length before
	 * the internal document removes the text.
	 */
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
				fUndoProgressInfo.rangeRemoved(offset, offset + length);
			}
			offsetParts(partIndex, -length);
			if(fDebugTextChanges)
			{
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

	/**
	 * For a trailing newline, the new text restores the style of the paragraph at the end of the
	 * replaced range, not at its start. The undo range records the removal first and then the
	 * insertion, both at offset.
	 */
	public final void replace(int partIndex, int offset, int length, DocumentPart part)
	{
		if(fIgnoreTextChanges)
		{
			throw new RuntimeException("replace() re-entered");
		}
		try
		{
			fIgnoreTextChanges = true;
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
			// The first argument is treated as a compound offset and turned into a paragraph index
			// before the runs are applied.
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

	/**
	 * Deferred check that the caret is still inside the restyled paragraph, bounds included,
	 * before asking the text listener whether to show the smart typing popup.
	 */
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
			getControl().lockViewState();
			final Paragraph paragraph = fCompoundDocument.paragraphAt(paragraphIndex);
			final int offset = paragraph.getDocumentOffset();
			final int length = paragraph.getTextLength();

			final ElementTextPart.TextPartInfo[] infos = getTextPartInfosForRange(offset, length);

			for(final ElementTextPart.TextPartInfo info : infos)
			{
				setParagraphAndCharacterStyle(info, style);
			}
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

	/**
	 * Sets the paragraph style in the part document. If the style has a named ancestor and the
	 * settings hold a character style of that same name, the paragraph's character styles are
	 * rebased onto it. Otherwise the characters keep their styles.
	 */
	private void setParagraphAndCharacterStyle(ElementTextPart.TextPartInfo info, ParagraphStyle newGlobalStyle)
	{
		final int paragraphIndex = info.document.paragraphIndexForOffset(info.offset);
		info.document.setParagraphStyle(paragraphIndex, newGlobalStyle);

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
		// Each tracked helper asks the editor for fresh change info, so the edit is recorded as a
		// tracked change when tracking is on.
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
			// U+2028 is the Unicode line separator. It breaks the line without starting a new
			// paragraph, and the caret moves past it.
			insertTracked(fCompoundDocument, caretOffset, "\u2028");
			fTextEditor.setSelection(new TextSelection(caretOffset + 1), true);
		}
		catch(Exception e)
		{
			sLogger.error("Failed to insert line break", e);
		}
	}

	/**
	 * Splits the paragraph at the caret unless the caret is on its last character, then gives the
	 * first half a page-break-after variant of its style. "abcdef\n" with the caret at 3 becomes
	 * "abc\n" with a break after it and "def\n". Both steps form one undo step.
	 */
	public final void insertPageBreak()
	{
		try
		{
			fDocument.startCompoundEdit();
			final int caretOffset = getControl().getCaretOffset();
			final int paragraphIndex = fCompoundDocument.paragraphIndexForOffset(caretOffset);
			final Paragraph paragraph = fCompoundDocument.paragraphAt(paragraphIndex);
			final ParagraphStyle ps = paragraph.getParagraphStyle();
			if(caretOffset < paragraph.getDocumentEndOffset() - 1)
			{
				// The new paragraph takes the character style before the caret and the current
				// paragraph style without overridden page breaks, so the break is not copied to
				// the second half.
				insertTracked(fCompoundDocument, caretOffset, "\n", fCompoundDocument.styleAtOffsetOrDefault(caretOffset - 1), fTextEditor.clearOverriddenPageBreaks(ps));
			}
			final ParagraphStyleData forceBreakPsd = ps.getStyleData().setForcePageBreakAfter(PageType.ANY);
			final ParagraphStyle newPs = fTextSettings.getMappedParagraphStyles().getStyle(ps, forceBreakPsd);
			fCompoundDocument.setParagraphStyle(paragraphIndex, newPs);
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
			// Without any part there is nowhere to put an image, so an alert is shown instead.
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
			fTextEditor.setParagraphStyleFilter(null);
		}
	}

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

	/**
	 * Logs where an edit failed to map onto a single part, then validates the offsets so that a
	 * broken layout is logged with its stack trace. Afterwards it either throws or shows the
	 * generated-text alert, depending on needsToThrow.
	 */
	final void abortDueToGeneratedTextRegion(int offset, boolean needsToThrow)
	{
		try
		{
			final StringBuilder text = new StringBuilder();

			text.append("Unable to map text change to a compound document part. Aborting. Text offset: ");
			text.append(offset);
			text.append(", part index: ");
			final int partIndex = findPart(offset);
			text.append(partIndex);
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
	
	/**
	 * Returns the start of the intersection of the given paragraph with the text content of a part,
	 * if the paragraph lies inside a single part.
	 * @param range
	 * @return the document offset where the paragraph intersects with the text content of its part,
	 * or -1 if it spans several parts or does not reach into the text content.
	 */
	private int getOffsetIfRangeIsInsideElementAndIntersectsWithText(Paragraph range)
	{
		int startOffset = range.getDocumentOffset();
		int endOffset = range.getDocumentEndOffset();
		
		if(range.endsWith("\n"))
			endOffset--;

		int firstPartIndex = findPart(startOffset);
		int lastPartIndex = findPart(endOffset);
		if(firstPartIndex == lastPartIndex && firstPartIndex >= 0)
		{
			ElementTextPart startPart = getPart(firstPartIndex);
			
			if(startOffset >= startPart.getOffset() &&
					endOffset <= startPart.getTextEnd())
			{
				int textOffset = startPart.getTextOffset();
				// check for intersection with text start
				if(endOffset <= textOffset)
					return -1;
				return Math.max(startOffset, textOffset); 
			}
			else
			{
				// If range was outside of text content, return undefined
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the number of the currently shown page as displayed to the user.
	 * @return the number of the currently shown page, not counting the title page.
	 */
	public String getPageIndex()
	{
		// Converts the zero-based page index to a number, with the title page not counted. Page
		// index 2 with a title page shows "2".
		int index = fCurrentPage+1;
		if(getInsertTitlePage())
			index--;
		return Integer.toString(index);
	}
	
	public String getPageCount()
	{
		if(fTextEditor.getControl() == null || fTextEditor.getControl().isDisposed())
			return "";
		
		int pageCount = fTextEditor.getControl().countPages();
		if(getInsertTitlePage())
			pageCount--;
		return Integer.toString(pageCount);
	}
	
	public abstract Document generateHelpText(CharacterStyle helpCharacterStyle);
	
	public abstract String getClipboardContentType();

	/**
	 * Creates a new script document from the elements in the current selection.
	 * @return the ScriptDocument with the elements in the current selection, or <code>null</code>.
	 */
	protected ScriptDocument extractSelectionIntoNewDocument()
	{
		TextSelection selection = fTextEditor.getSelection();
		
		return extractRangeIntoNewDocument(selection.getStart(), selection.getEnd());
	}

	/**
	 * Clones the elements covered by the range into a new document, accepts all tracked changes in
	 * the clone, and finishes its setup. Returns null when the range doesn't map onto parts.
	 */
	public ScriptDocument extractRangeIntoNewDocument(int startOffset, int endOffset)
	{
		TextRangeOperation operation = new TextRangeOperation(this, startOffset, endOffset);
		
		if(!operation.isValid())
		{
			sLogger.debug("extractSelectionIntoNewDocument() failed: firstPartIndex: "+operation.getFirstPartIndex()+", lastPartIndex: "+operation.getLastPartIndex());
			return null;
		}
		
		OperationHandlerCopy copier = new OperationHandlerCopy(fDocument.getI18n(), fDocument, getPlot());
		operation.iterateTextRange(copier);
		ScriptDocument clonedDocument = copier.getClonedDocument();
		// Accept all changes in the copied document
		TextGeneratorChangeManager.acceptAllChangesInDocument(clonedDocument, "");
		clonedDocument.setupFinished();
		
		return clonedDocument;
	}
	
	public boolean remove(int startOffset, int endOffset, boolean checkAffected, boolean showConfirmation)
	{
		return remove(startOffset, endOffset, checkAffected, showConfirmation, null);
	}

	/**
	 * Removes all text and associated elements from the given text range.
	 * @param startOffset
	 * @param endOffset
	 * @param checkAffected whether to check for elements affected by the removal
	 * @param showConfirmation
	 * @param addComplexRemovedText overrides the complex removed text calculation if != null
	 * @return <code>false</code> if the user cancelled the removal, otherwise <code>true</code>.
	 */
	public boolean remove(int startOffset, int endOffset, boolean checkAffected, boolean showConfirmation, Boolean addComplexRemovedText)
	{
		// An empty range removes nothing and counts as completed.
		if(startOffset == endOffset)
			return true;
		
		boolean hasComplexRemovedText = false;
		TextChangeInfo tci = fTextEditor.generateTextChangeInfo();
		// With tracking on, the range grows by one character on each side where the adjacent text
		// carries compatible change info. Removed text counts as complex when requested, when the
		// range already holds compatible complex removed text, or when it crosses part documents.
		if(!TextChangeInfo.NULL.equals(tci))
		{
			tci = tci.setType(TextChangeInfo.Type.REMOVE);

			// For the removed range, extend the range to adjacent compatible text, if possible
			if(startOffset > 0)
			{
				TextChangeInfo startChangeInfo = fCompoundDocument.textChangeInfoAt(startOffset-1);
				if(tci.isCompatible(startChangeInfo))
					startOffset--;
			}
			if(endOffset < fCompoundDocument.getTextLength())
			{
				TextChangeInfo startChangeInfo = fCompoundDocument.textChangeInfoAt(endOffset);
				if(tci.isCompatible(startChangeInfo))
					endOffset++;
			}
			if(addComplexRemovedText != null)
			{
				hasComplexRemovedText = addComplexRemovedText;
			}
			else
			{
	            hasComplexRemovedText = fCompoundDocument.containsCompatibleComplexRemovedText(startOffset, endOffset-startOffset, tci, false);
			}
			if(!hasComplexRemovedText)
			{
				// check if selection is inside the same part document
	            ElementTextPart startPart = getTextPartAtOffset(startOffset);
	            hasComplexRemovedText = !fCompoundDocument.isRangeInsideSamePartDocument(startPart, startOffset, endOffset, null);
			}
		}
		
		TextRangeOperation operation = new TextRangeOperation(this, startOffset, endOffset);
		if(!operation.isValid())
		{
			sLogger.debug("TextGenerator.remove(startOffset: "+startOffset+", endOffset: "+endOffset+") - textLength: "+getTextLength()+", firstPartIndex: "+operation.getFirstPartIndex()+", lastPartIndex: "+operation.getLastPartIndex()+", part count: "+countParts());
			// A range that maps onto no parts is logged and treated as done, not as cancelled.
			return true; // Operation finished, just no text removed - everything fine.
		}
		if(sLogger.isTraceEnabled())
			sLogger.trace("TextGenerator.remove(startOffset: "+startOffset+", endOffset: "+endOffset+") - textLength: "+getTextLength()+", firstPartIndex: "+operation.getFirstPartIndex()+", lastPartIndex: "+operation.getLastPartIndex()+", part count: "+countParts());
			
		// Ask user for confirmation if element(s) would be affected by removal
		RemoveAffectsUtils.RemoveAffectsChoice deleteAffectedChildren = RemoveAffectsUtils.RemoveAffectsChoice.DELETE_CHILDREN;
		// May ask the user about affected elements. Only a cancel answer aborts, and it returns
		// false.
		if(checkAffected)
		{
			deleteAffectedChildren = RemoveAffectsUtils.testAffectedElementsByRemove(operation, showConfirmation);
			if(deleteAffectedChildren == RemoveAffectsUtils.RemoveAffectsChoice.CANCEL)
				return false;
		}
		
		// Set the caret to the start of the range.
		fTextEditor.setSelection(new TextSelection(startOffset, startOffset), false);
		
		try
		{
			fDocument.startCompoundEdit();

			// Snapshot of all parts before the removal, handed to the remover together with the
			// snapshot taken afterwards.
			ElementTextPartState[] oldParts = fTextPanel.getAllTextParts();
			
			OperationHandlerRemove remover = new OperationHandlerRemove(fDocument, hasComplexRemovedText, tci);
			operation.iterateTextRange(remover);

			// Children collected by the remover are to be kept; those with text are moved
			// to another element.
			List<ScriptElement> keepOptionalChildren = remover.getCollectedOptionalChildren();
			List<ScriptElement> keepMandatoryChildren = remover.getCollectedChildrenToKeep();
			filterChildrenToKeep(keepOptionalChildren);
			filterChildrenToKeep(keepMandatoryChildren);
			
			ElementTextPart precedingPart = remover.getPrecedingPart();
			if((!keepOptionalChildren.isEmpty() && deleteAffectedChildren == RemoveAffectsUtils.RemoveAffectsChoice.KEEP_CHILDREN) ||
					!keepMandatoryChildren.isEmpty())
			{
				ScriptElementList newChildrenList = null;
				int elementIndex = 0;
				// Kept children are appended to the element of the preceding part when that is a
				// real element.
				if(precedingPart != null && !(precedingPart instanceof NonElementTextPart))
				{
					// put children into preceding part
					newChildrenList = precedingPart.fElement.getChildren();
					elementIndex = newChildrenList.size();
					sLogger.debug("Appending removed children to previous: "+precedingPart.fElement);
				}

				// Otherwise the parts from the last affected one on are searched for the first
				// element that is not itself the parent of a kept child, and the children are
				// placed at its start.
				if(newChildrenList == null)
				{
					// Find an element that has no children to be restored
					int i = operation.getLastPartIndex();
					while(newChildrenList == null && i < countParts())
					{
						ElementTextPart part = getPart(i++);
						// skip over NonElementTextParts
						if(part instanceof NonElementTextPart)
							continue;
						
						boolean hasChildrenToKeep = false;
						if(deleteAffectedChildren == RemoveAffectsUtils.RemoveAffectsChoice.KEEP_CHILDREN)
						{
							for(ScriptElement child: keepOptionalChildren)
							{
								if(child.getParent() == part.fElement)
								{
									hasChildrenToKeep = true;
									break;
								}
							}
						}
						for(ScriptElement child: keepMandatoryChildren)
						{
							if(child.getParent() == part.fElement)
							{
								hasChildrenToKeep = true;
								break;
							}
						}
						if(!hasChildrenToKeep)
						{
							newChildrenList = part.fElement.getChildren();
							sLogger.debug("Appending removed children to next: "+part.fElement);
							// elementIndex stays 0
							break;
						}
					}
				}
				// Optional children are moved first, then mandatory ones. Each move is reported as
				// an undoable edit and marked as restored in the remover.
				if(newChildrenList != null)
				{
					// first the optional ones
					if(deleteAffectedChildren == RemoveAffectsUtils.RemoveAffectsChoice.KEEP_CHILDREN)
					{
						for(ScriptElement child: keepOptionalChildren)
						{
							MoveElementEdit keepEdit = new MoveElementEdit(child, newChildrenList, elementIndex++, null);
							UndoableEditEvent event = new UndoableEditEvent(this, keepEdit);
							fDocument.notifyUndoableEditHappened(child, event);
							remover.elementRestored(child);
						}
					}
					// then the ones that must be kept
					for(ScriptElement child: keepMandatoryChildren)
					{
						MoveElementEdit keepEdit = new MoveElementEdit(child, newChildrenList, elementIndex++, null);
						UndoableEditEvent event = new UndoableEditEvent(this, keepEdit);
						fDocument.notifyUndoableEditHappened(child, event);
						remover.elementRestored(child);
					}
				}
				else
				{
					// With no place for the children, an alert says that text of the next level is
					// lost. Expose generators show it when scenes or frames are active, others
					// only when frames are active.
					boolean displayTextLostAlert = false;
					if(this instanceof ExposeTextGenerator)
						displayTextLostAlert = fDocument.isLevelScenesActivated() || fDocument.isLevelFramesActivated();
					else
						displayTextLostAlert = fDocument.isLevelFramesActivated();
					if(displayTextLostAlert)
					{
						String title = fI18n.format(Messages.TEXTS_NEXT_LEVEL_TEXT_LOST_TITLE);
						String message = fI18n.format(Messages.TEXTS_NEXT_LEVEL_TEXT_LOST_INFO);
						displayAlert(title, message);
					}
					sLogger.warn("Cannot append removed children!");
				}
			}
			
			// Determine all parts again after the removal
			ElementTextPartState[] postremoveParts = fTextPanel.getAllTextParts();
			try
			{
				if(sLogger.isTraceEnabled())
					remover.dumpRemovedElements();
				
				// Notify the remove operation of the parts before and after the removal.
				remover.operationFinished(this, oldParts, postremoveParts);
			}
			catch(Exception ex)
			{
				String message = fI18n.format(Messages.TEXTS_RECORD_FRAGMENT_ERROR_BODY);
				message = message.replace("%Error%", ex.toString());
				displayAlert(fI18n.format(Messages.TEXTS_FRAGMENT_ERROR_TITLE), message);
				sLogger.error("Failed to record cross-element deletion", ex);
			}
		}
		finally
		{
			fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_REMOVE_TEXT));
			// Pending part updates are applied after the undo step closes, so the view matches the
			// model before returning.
			if(fAsynchronousUpdater.isUpdatePending())
				fAsynchronousUpdater.runUpdates();
		}
		return true;
	}
	
	/**
	 * Removes all entries off the given list that have no text.
	 * @param children
	 */
	private void filterChildrenToKeep(List<ScriptElement> children)
	{
		// Iterates backwards so that removing an entry does not shift indices still to be visited.
		for(int i=children.size()-1; i>=0; i--)
		{
			ScriptElement element = children.get(i);
			if(!hasText(element))
				children.remove(i);
		}
	}

	/**
	 * Returns whether the given element or one of its children has any text content.
	 * @param element
	 * @return <code>true</code> if any text was found.
	 */
	static final boolean hasText(ScriptElement element)
	{
		TextProperty textProperty = (TextProperty)element.findProperty(PropertyIDs.TEXT);
		if(textProperty != null && !StringUtils.isShortAndEmpty(textProperty.valueAsString()))
			return true;
		StringProperty titleProperty = (StringProperty)element.findProperty(PropertyIDs.OUTLINE);
		if(titleProperty != null && !StringUtils.isShortAndEmpty(titleProperty.valueAsString()))
			return true;
		if(element.hasChildren())
		{
			ScriptElementList childElements = element.getChildren();
			for(ScriptElement child: childElements)
			{
				if(hasText(child))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Cut the text selected in this TextPanel.
	 */
	public void cut()
	{
		TextSelection selection = fTextEditor.getSelection();
		Clipboard clipboard = fTextEditor.getClipboard();
		if(clipboard == null || selection.isEmpty())
			return;
		
		if(sLogger.isTraceEnabled())
			sLogger.trace("TextGenerator.cut()");
		int selectionStart = selection.getStart();

		// Copy the selection to the clipboard
		copy();
		
		try
		{
			// Start transaction
			getControl().startTransaction();
			
			// Remove the text
			remove(selectionStart, selection.getEnd(), true, true);
			
			// restore selection at removal point, not at end of clipboard selection 
			fTextEditor.setSelection(new TextSelection(selectionStart, selectionStart), true);
		}
		finally
		{
			getControl().endTransaction();
			fTextEditor.getControl().showSelection();
		}
	}

	/**
	 * Copy the text selected in this TextPanel.
	 * @return the ScriptDocument extracted from the selection if it spans more than one text part,
	 * otherwise <code>null</code>.
	 */
	public ScriptDocument copy()
	{
		TextSelection selection = fTextEditor.getSelection();
		Clipboard clipboard = fTextEditor.getClipboard();

		if(clipboard == null || selection.isEmpty())
			return null;
		
		DocumentPart part = fCompoundDocument.getPart(selection.getStart(), selection.getLength());

		// create rtf from the selection
		String rtfContent = new RTFWriter(fI18n).getSelectionAsRtf(part);
		
		// remove object replacement characters from the plain text
		String text = part.getText().replace("\ufffc", "");

		String lineSeparator = System.getProperty("line.separator");
		// Newlines are converted to the platform line separator, for example "\r\n" on Windows, so
		// that other applications see proper line breaks.
		if(lineSeparator != null && !lineSeparator.equals("\n"))
		{
			text = text.replace("\n", lineSeparator);
		}
		ScriptDocument clipboardDocument = null;
		if(getTextPartInfosForRange(selection.getStart(), selection.getLength()).length > 1)
		{
			clipboardDocument = extractSelectionIntoNewDocument();
		}
		
		List<Object> clipboardContents = new ArrayList<Object>();
		List<Transfer> clipboardTypes = new ArrayList<Transfer>();
		if(text.length() > 0)
		{
			clipboardContents.add(text);
			clipboardTypes.add(TextTransfer.getInstance());
		}
		else
		{
			sLogger.info("Not adding empty plain-text string to clipboard.");
		}
		
		clipboardContents.add(part);
		StyledTextTransfer styledTextTransfer = new StyledTextTransfer(fDocumentFactory);
		clipboardTypes.add(styledTextTransfer);
		
		if(rtfContent != null && rtfContent.length() > 0)
		{
			clipboardContents.add(rtfContent);
			clipboardTypes.add(RTFTransfer.getInstance());
		}
		else
		{
			sLogger.info("Not adding empty RTF string to clipboard.");
		}
		
		if(clipboardDocument != null && clipboardDocument.getSteps().size() > 0)
		{
			clipboardContents.add(clipboardDocument);
			ScriptDocumentTransfer documentTransfer = new ScriptDocumentTransfer(getClipboardContentType(), fCompoundDocumentCreator, fI18n);
			clipboardTypes.add(documentTransfer);
		}
		clipboard.setContents(
			clipboardContents.toArray(), 
			clipboardTypes.toArray(new Transfer[clipboardTypes.size()]));

		return clipboardDocument;
	}
	
	/**
	 * Filters the given part for insertion and inserts it into the given document.
	 * @param partDocument the text to insert
	 * @param documentToInsert the document the text is inserted into
	 * @param offset the insertion offset
	 * @param tci the TextChangeInfo to apply for this insert operation
	 * @param textSettings the text settings used for mapping the styles
	 * @param documentFactory the factory used to create the filtered document
	 */
	public static void insertFilteredDocument(DocumentPart partDocument, Document documentToInsert, int offset, TextChangeInfo tci, TextSettings textSettings, DocumentFactory documentFactory)
	{
		// The styles are mapped first, and the result is then inserted with the given change info.
		Document filteredDocument = filterInsertDocument(partDocument, documentToInsert, offset, textSettings, documentFactory);
		
		// Finally, insert the filtered contents. 
		documentToInsert.insert(offset, filteredDocument, tci);
	}
	
	public final Document filterInsertDocument(DocumentPart partDocument, Document documentToInsert, int offset)
	{
		return filterInsertDocument(partDocument, documentToInsert, offset, fTextSettings, fDocumentFactory);
	}
	
	/**
	 * Returns the given part filtered for insertion, with its styles mapped onto the styles
	 * of the target document.
	 * @param partDocument the text to insert
	 * @param documentToInsert the document the text is inserted into
	 * @param offset the insertion offset
	 * @param textSettings
	 * @param documentFactory
	 * @return the document filtered for insertion
	 */
	public static Document filterInsertDocument(DocumentPart partDocument, Document documentToInsert, int offset, TextSettings textSettings, DocumentFactory documentFactory)
	{
		// Map the styles of the inserted text onto the default paragraph and character styles
		// of the target document and the mapped style collections of the text settings.

		ParagraphStyle fromDefaultParagraphStyle = documentToInsert.getDefaultParagraphStyle();
		CharacterStyle fromDefaultCharacterStyle = documentToInsert.getDefaultCharacterStyle();
		
		TextSettings.ParagraphStyleCollection	useParagraphStyles = textSettings.getMappedParagraphStyles();
		TextSettings.CharacterStyleCollection	useCharacterStyles = textSettings.getMappedCharacterStyles();

		Document filteredDocument = TextLevelManager.replaceStyles(partDocument, fromDefaultParagraphStyle, fromDefaultCharacterStyle,
							useParagraphStyles, useCharacterStyles, documentFactory);

		// the paragraph of the target document at the insertion offset
		Paragraph tparagraph = documentToInsert.paragraphAt(documentToInsert.paragraphIndexForOffset(offset));
		ParagraphStyle currentTargetParagraphStyle = tparagraph.getParagraphStyle(); 
		CharacterStyle defaultTargetCharacterStyle = TextLevelManager.getMatchingCharacterStyle(currentTargetParagraphStyle, textSettings);

		if(defaultTargetCharacterStyle != null)
		{
			boolean paragraphIsHeader = false;
			ParagraphStyle paragraphStyleParent = currentTargetParagraphStyle.getNamedAncestor();
			if(paragraphStyleParent != null)
			{
				paragraphIsHeader = ScriptTextSettings.kPrimaryHeadingSpec.name.equals(paragraphStyleParent.getName());
			}
			// Only for headings or non-empty target paragraphs, and only when not inserting at the
			// paragraph start or when inserting at most one paragraph
			if((paragraphIsHeader || !TextUtils.isEmptyParagraph(tparagraph))
					&& (offset != tparagraph.getDocumentOffset() || filteredDocument.countParagraphs() <= 1))
			{
				// use the paragraph style of the paragraph we are inserting into
				filteredDocument.setParagraphStyle(0, currentTargetParagraphStyle);
				
				// rebase the character styles of the first paragraph onto the target style
				TextLevelManager.rebaseCharacterStyles(
					filteredDocument, 0, filteredDocument.paragraphAt(0).getTextLength(),
					defaultTargetCharacterStyle, useCharacterStyles);
			}
		}
		return filteredDocument;
	}
	
	/**
	 * Creates a scene with one frame for each primary heading in the given text and puts them
	 * before the existing scenes of the first step of the given document.
	 * @param appendDocument the document to add the scenes to
	 * @param preceedingElements the text to split into scenes; it is emptied
	 * @param appendTextToScene whether the text following a heading goes to the scene instead of the frame
	 */
	private static void prependToDocument(
		ScriptDocument appendDocument,
		Document preceedingElements,
		boolean appendTextToScene)
	{
		ScriptElement newStep;
		if(appendDocument.getSteps().size() > 0)
		{
			newStep = appendDocument.getSteps().get(0);
			if(newStep.getChildren().size() > 0)
			{
				ScriptElement firstScene = newStep.getChildren().get(0);
				// The former first scene loses its first-element mark, and the first new scene and
				// frame carry it instead.
				firstScene.setValue(null, PropertyIDs.WAS_FIRST_ELEMENT, false);
			}
		}
		else
		{
			newStep = ScriptElementFactory.createStep(null, appendDocument);
			appendDocument.getSteps().add(newStep);
		}
		int targetInsertIndex = 0;
		// Each pass removes at least the heading paragraph, which has a length because text
		// remains, so the loop ends.
		while(preceedingElements.getTextLength() > 0)
		{
			Paragraph nextElementParagraph = preceedingElements.paragraphAt(0);
			int nextElementParagraphLength = nextElementParagraph.getTextLength();

			if(!isPrimaryHeadingStyle(nextElementParagraph.getParagraphStyle()))
			{
				sLogger.debug("DocumentPart does not start with primary heading!");
			}

			ScriptElement newScene = ScriptElementFactory.createScene(null, appendDocument, newStep);
			ScriptElement newFrame = ScriptElementFactory.createFrame(null, appendDocument, newScene);
			newScene.getChildren().add(newFrame);
			if(targetInsertIndex == 0)
			{
				newFrame.setValue(null, PropertyIDs.WAS_FIRST_ELEMENT, true);
				newScene.setValue(null, PropertyIDs.WAS_FIRST_ELEMENT, true);
			}
			newStep.getChildren().add(targetInsertIndex++, newScene);
			
			// the heading paragraph goes to the frame
			((TextProperty)newFrame.findProperty(PropertyIDs.SCENE_HEADING)).getValue().append(nextElementParagraph);
			preceedingElements.remove(0, nextElementParagraphLength);

			if(preceedingElements.getTextLength() > 0)
			{
				// the paragraphs up to the next heading
				int nextElementLength = 0;
				for(int i=0; i<preceedingElements.countParagraphs(); i++)
				{
					Paragraph paragraph = preceedingElements.paragraphAt(i);
					ParagraphStyle style = paragraph.getParagraphStyle(); 
					if(isPrimaryHeadingStyle(style))
						break;
					nextElementLength += paragraph.getTextLength();
				}
				TextProperty copyTextProperty;
				if(appendTextToScene)
					copyTextProperty = (TextProperty)newScene.findProperty(PropertyIDs.TEXT);
				else
					copyTextProperty = (TextProperty)newFrame.findProperty(PropertyIDs.TEXT);
				DocumentPart elementDocumentPart = preceedingElements.getPart(0, nextElementLength);
				copyTextProperty.getValue().append(elementDocumentPart);
				preceedingElements.remove(0, nextElementLength);
			}
		}
	}

	/**
	 * Expose generators strip the last paragraph of elements and treatment generators the first.
	 * The caret goes to the offset returned.
	 */
	public void insertDocument(int documentOffset, ScriptDocument newDocument)
	{
		TextChangeInfo tci = fTextEditor.generateTextChangeInfo();

		final boolean isExpose = this instanceof ExposeTextGenerator;
		final boolean isTreatment = this instanceof TreatmentTextGenerator;
		
		int startOffset = insertDocument(
			this,
			fDocument,
			this, getPlot(), documentOffset,
			newDocument,
			fTextSettings,
			fDocumentFactory,
			tci,
			fAsynchronousUpdater,
			isExpose,
			isTreatment);
			
		fTextEditor.setSelection(new TextSelection(startOffset, startOffset), true);
	}

	/**
	 * Inserts a whole script document at a compound offset. Text in front of its first element
	 * goes into the part at the offset. Its steps, scenes and frames are cloned into the target
	 * document after that part's element, and the text after the offset moves behind the last
	 * inserted element. Returns a caret offset after the insertion.
	 */
	public static int insertDocument(Object requestor, ScriptDocument insertInto, ElementTextPartList textPartList, Plot plot, int offset, ScriptDocument document,
	    final TextSettings textSettings, DocumentFactory documentFactory, TextChangeInfo changeInfo, final AsynchronousUpdater updater,
	    boolean stripLastParagraphOfElements, boolean stripFirstParagraph)
	{
		int result = offset;
		int valueBefore = textPartList.getTextLength();
		try
		{
			// With tracking, all text of the inserted plots, steps, scenes and frames in the
			// listed properties is marked as inserted with the current change info.
			if((changeInfo != null) && (changeInfo != TextChangeInfo.NULL))
			{
				final TextChangeInfo finalChangeInfo = changeInfo.setType(TextChangeInfo.Type.INSERT);
				DefaultScriptElementVisitor visitor = new DefaultScriptElementVisitor()
                {
                  @Override
                  public boolean visitProperty(ScriptElement element, Property property)
                  {
                    if(!(property instanceof TextProperty))
                    	return true;
                    if(!(element instanceof Plot) && !(element instanceof Step) && !(element instanceof Scene) && !(element instanceof Frame))
                    	return true;
                    switch(property.getID())
                    {
                    case PropertyIDs.TEXT:
                    case PropertyIDs.SCENE_HEADING:
                    case PropertyIDs.PARTIAL_TEXT_BEGINNING_STEP:
                    case PropertyIDs.PARTIAL_TEXT_BEGINNING_SCENE:
                    case PropertyIDs.PARTIAL_TEXT_BEGINNING_FRAME:
                    	applyChangeInfo((TextProperty) property, finalChangeInfo);
                    }
                    return true;
                  }

                  private void applyChangeInfo(TextProperty property, TextChangeInfo info)
                  {
                    Document doc = property.getValue();
                    doc.setTextChanges(0, doc.getTextLength(), info);
                  }
                };
                document.visit(visitor, true);
			}
			ElementTextPart part;
			int partIndex = textPartList.findPart(offset);
			if(partIndex >= 0)
			{
				part = textPartList.getPart(partIndex);
				if(sLogger.isTraceEnabled())
					sLogger.trace("insertDocument(" + offset + ") part index: " + partIndex + "/" + textPartList.countParts() + ", part: " + part);
				// An offset at the very start of a part, other than the first, belongs to the end
				// of the previous part.
				if((offset == part.getOffset()) && (partIndex > 0))
					part = textPartList.getPart(--partIndex);
				ElementTextPart.TextPartInfo info = part.getTextPartForCompoundOffset(offset);
				if(info == null)
					return offset;
				Document dstDoc = info.document;
				int position = info.offset;

				boolean isSceneHeading = false;
				int firstParEnd;
				int partCount = textPartList.countParts();
				// The inserted document's leading text has no element. Into a scene heading
				// document, its first paragraph, without the newline, fills the heading, and the
				// rest goes to the start of the part's text. Starting with a primary heading in a
				// scene heading part, it becomes full scenes. Otherwise it is inserted in place.
				Document documentPart = ((TextProperty) document.findProperty(PropertyIDs.PARTIAL_TEXT_BEGINNING)).getValue();
				if(documentPart.getTextLength() > 0)
				{
					if(part instanceof SceneHeadingTextPart)
					{
						isSceneHeading = (dstDoc == ((SceneHeadingTextPart) part).getHeading());
					}
					DocumentPart firstPar = documentPart.getPart(0, documentPart.paragraphAt(0).getTextLength());
					firstParEnd = firstPar.getTextLength();
					if(isSceneHeading)
					{
						if(firstParEnd > 0)
						{
							documentPart.remove(0, firstParEnd);
							if("\n".equals(firstPar.getText(firstParEnd - 1, 1)))
								firstPar = firstPar.getPart(0, firstParEnd-1);
						}
						insertFilteredDocument(firstPar, dstDoc, position, changeInfo, textSettings, documentFactory);
						dstDoc = part.getText();
						position = documentPart.getTextLength();
						if(position > 0)
							insertFilteredDocument(documentPart, dstDoc, 0, changeInfo, textSettings, documentFactory);
					}
					else
					{
						boolean insertWhole = true;
						if((part instanceof SceneHeadingTextPart) && (firstParEnd > 0))
						{
							if(isPrimaryHeadingStyle(firstPar.paragraphAt(0).getParagraphStyle()))
							{
								insertWhole = false;
								try
                        {
	                        prependToDocument(document, documentPart, stripFirstParagraph);
                        }
                        catch(Exception e)
                        {
                        	sLogger.debug("Failed to convert partial beginning into full elements", e);
                        }
							}
						}
						if(insertWhole)
						{
							insertFilteredDocument(documentPart, dstDoc, position, changeInfo, textSettings, documentFactory);
							position += documentPart.getTextLength();
						}
					}
				}

				// Now Process Steps, Scenes, and Frames:
				int elementCount = 0;
				// Counts steps, scenes and frames. A document with no elements has already been
				// fully inserted as text.
				for(ScriptElement step : document.getSteps())
				{
					elementCount += 1;
					for(ScriptElement scene : step.getChildren())
					{
						elementCount += 1 + scene.getChildren().size();
					}
				}
				if(elementCount == 0)
					return offset;
				int restOffset = position;
				// Cuts the text after the insertion point out of the target document so it can be
				// reattached behind the new elements.
				Document dstDocChanges = FragmentUtils.removePartEnd(dstDoc, restOffset);
				
				importOtherScriptElements(document, insertInto);
				ScriptElement refElem = part.fElement;
				// Plot references in the clones are remapped from the source's archive plot and
				// document id to the target's.
				UUID baseA = ImportElementsManager.findArchivePlot(document);
				UUID baseB = ImportElementsManager.findArchivePlot(insertInto);
				UUID baseIDA = document.getID();
				UUID baseIDB = insertInto.getID();
				ElementManager elemMgr = new ElementManager(insertInto);
				elemMgr.setPlot(plot);
				boolean first = true;
				// Each clone is inserted after refElem and then becomes the next refElem, so the
				// elements keep their source order. Steps after the first are always inserted as
				// whole steps. Only the first step can have its scenes and frames spliced into the
				// existing structure, depending on the flags and the first-element marks.
				for(ScriptElement step : document.getSteps())
				{
					ScriptElement clone = insertInto.cloneElement(step, insertInto, true); 
					ImportElementsManager.swapReferences(requestor, clone, PropertyIDs.PLOT, baseA, baseB);
					ImportElementsManager.swapReferences(requestor, clone, PropertyIDs.PLOT, baseIDA, baseIDB);
					ScriptElementList children = clone.getChildren();
					for(int i = 0; i < children.size(); i++)
					{
						ScriptElement scene = children.get(i);
						if(!stripLastParagraphOfElements && first && ((i != 0) || !scene.getValue(PropertyIDs.WAS_FIRST_ELEMENT, false)))
						{
							for(int j = 0; j < scene.getChildren().size(); j++)
							{
								ScriptElement frame = scene.getChildren().get(0);
								if(!stripFirstParagraph && (i <= 0) && ((j != 0) || !frame.getValue(PropertyIDs.WAS_FIRST_ELEMENT, false)))
								{
									ScriptElement myFrame = scene.getChildren().remove(j--);
									elemMgr.insertFrame(refElem, myFrame, plot, null, false);
									refElem = myFrame;
								}
								else
								{
									// Remaining frames are inserted together with their scene
									children.remove(i--);
									elemMgr.insertScene(refElem, scene, plot, null, false);
									refElem = scene;
									break;
								}
							}
						}
						else
						{
							elemMgr.insertStep(refElem, clone, plot, null, false, false);
							refElem = clone;
							break;
						}
					}
					first = false;
				}
				if(dstDocChanges != null)
				{
					// Applies the updates so the new elements have parts. The part index is
					// shifted by the number of parts added, to reach the last inserted element,
					// whose text end becomes the result before the cut text is appended there.
					updater.runUpdates();
					partIndex += textPartList.countParts() - partCount;
					part = textPartList.getPart(partIndex);
					if(part != null)
					{
		        Document dstDocRest = part.getText();
		        result = part.getTextEnd();
		        insertFilteredDocument(dstDocChanges, dstDocRest, part.getTextLength(), null, textSettings, documentFactory);
					}
				}
			}
			else
			{
				sLogger.error("TODO: insert complete document");
			}
		}
		finally
		{
			// Pending updates are always applied, even when returning early or failing.
			updater.runUpdates();
		}
		int valueAfter = textPartList.getTextLength();
		int valueDiff = valueAfter - valueBefore;
		// If no result was computed, the caret goes past the inserted length: offset 500 with the
		// text growing from 1000 to 1300 gives 800.
		if(result == offset)
			result += valueDiff;
		return result;
	}

	public void insertFragment(int caretPos, Fragment fragment)
	{
		ElementTextPart part = null;
		boolean started = false;
		// The transaction and compound edit open only after a part is found, and they are closed
		// only if they were opened. Failures are logged and shown to the user.
		try
		{
			int partIndex = findPart(caretPos);
			part = getPart(partIndex);
			if(part == null)
				return;
			getControl().startTransaction();
			fDocument.startCompoundEdit();
			started = true;
			FragmentUtils.insertFragment(this, fTextPanel.getAllTextParts(), part, caretPos, fragment, fDocumentFactory);
		}
		catch(Exception e)
		{
			sLogger.error("Failed to insert Fragment at offset " + caretPos + " into part " + part, e);
			final String errorStr = fI18n.format(Messages.TEXTS_INSERT_FRAGMENT_ERROR_BODY).replace("%Error%", e.toString());
			displayAlert(fI18n.format(Messages.TEXTS_FRAGMENT_ERROR_TITLE), errorStr);
		}
		finally
		{
			if(started)
			{
				fDocument.endCompoundEdit();
				getControl().endTransaction();
			}
		}
	}

	/**
	 * Brings characters, locations and non-archived plots over from the source, so the cloned
	 * elements' references resolve in the output document.
	 */
	private static void importOtherScriptElements(ScriptDocument source, ScriptDocument output)
	{
		ImportElementsManager importer = new ImportElementsManager(output);
		importer.importElements(source, source.getCharacters(), output, output.getCharacters(), 1);
		importer.importElements(source, source.getLocations(), output, output.getLocations(), 1);
		for(ScriptElement element : source.getPlots())
		{
			if(element.getValue(ScriptElementFactory.kArchivePropertyInfo))
				continue;
			importer.importElement(element, output, output.getPlots(), 0);
		}
	}

	/**
	 * A script document of this generator's content type replaces the selection and is inserted in
	 * one undo step, without asking about affected elements. Everything else falls back to the
	 * editor's own paste.
	 */
	public void paste()
	{
		Clipboard cb = fTextEditor.getClipboard();
		
		ScriptDocumentTransfer transfer = new ScriptDocumentTransfer(getClipboardContentType(), fCompoundDocumentCreator, fI18n);
		boolean paste = false;
		TransferData[] types = cb.getAvailableTypes();
		for(int i = 0; i < types.length; i++)
			if(transfer.isSupportedType(types[i]))
				paste = true;
		

		if(paste)
		{
			ScriptDocument doc = (ScriptDocument) cb.getContents(transfer);
			if(doc != null)
			{
				try
                {
                  getControl().startTransaction();
                  fDocument.startCompoundEdit();
                  TextSelection sel = fTextEditor.getSelection();
                  int textOffset = sel.getStart();
                  remove(textOffset, sel.getEnd(), true, false);
                  insertDocument(textOffset, doc);
                }
                finally
                {
                  fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_INSERT));
                  getControl().endTransaction();
                }
				return;
			}
		}

		fTextEditor.textEditorPaste();
	}

	/**
	 * Searches one character before and one after the offset: at 10 in a long text, the window is
	 * 9..10. At the end only the character before is searched, and at 0 only the first character.
	 * The list is scanned from its end, so a later entry wins, and only exact class matches count.
	 */
	public <TextObjectType extends TextObject> TextObjectType getObjectAtOffset(int selectionOffset, int[] returnTextOffset, Set<Class<? extends TextObject>> objectClasses)
	{
		int selectionLength = getTextLength() - selectionOffset;
		if(selectionLength > 1)
			selectionLength = 1;
		if(selectionOffset > 0)
		{
			--selectionOffset;
			++selectionLength;
		}
		TextObjectList objectsAtSelection = fCompoundDocument.getTextObjects(selectionOffset, selectionLength, false);
	
		for(int i = objectsAtSelection.countObjects() - 1; i >= 0; i--)
		{
			TextObject object = objectsAtSelection.objectAt(i);
			if(objectClasses.contains(object.getClass()))
			{
				if((returnTextOffset != null) && (returnTextOffset.length > 0))
					returnTextOffset[0] = objectsAtSelection.offsetAt(i);
				return (TextObjectType) object;
			}
		}
		return null;
	}

	protected abstract ElementInserter getDefaultElementInserter();

	public ScriptElement insertElement(int caretOffset)
	{
		return insertElement(caretOffset, getDefaultElementInserter());
	}

	/**
	 * Inserts a new element next to the one at the caret. Text after the caret inside the part's
	 * text moves into the new element. With the text starting at 200 and the caret at 230,
	 * everything from position 30 moves. A caret in the header, or a document-level part that is
	 * skipped for the next element's part, inserts before instead of after.
	 */
	public ScriptElement insertElement(int caretOffset, ElementInserter inserterArg)
	{
		ElementManager elementManager = fTextPanel.getPanelView().getMainWindow().getElementManager();
		
		ScriptElement refElement = null;
		boolean first = true;
		Document fragment = null;
		int fragmentOffset = -1;
		int index = findPart(caretOffset);
		if(index >= 0)
		{
			ElementTextPart part = getPart(index);
			fragmentOffset = caretOffset - part.getTextOffset();
			if(fragmentOffset >= 0)
			{
				first = false;
				if(fragmentOffset <= part.getTextLength())
					fragment = part.getText();
			}
			if(!(refElement instanceof ScriptDocument))
				refElement = part.fElement;
			while(refElement instanceof ScriptDocument)
			{
				++index;
				if(index >= countParts())
					break;
				refElement = getPart(index).fElement;
				first = true;
			}
		}
		// The transaction is used only when a control exists. sync applies the new part before the
		// element is focused.
		final boolean locked = isValid();
		if(locked)
			getControl().startTransaction();
		ScriptElement element = inserterArg.insertElement(elementManager, refElement, first, fragment != null);
		if((element != null) && (fragment != null))
			FragmentUtils.moveText(fragment, element, fragmentOffset, true, fTextSettings);
		sync();
		if(locked)
		{
			getControl().endTransaction();
			focusElement(element, ScriptElementSelectionListener.kNewElement);
		}
		return element;
	}

	/**
	 * Inserts a plot annotation into a document at the caret position
	 */
	public final void insertAnnotation()
	{
		final int offset = getControl().getCaretOffset();
		AnnotationTextObject textObject = (AnnotationTextObject) getObjectAtOffset(offset, null, sAnnotationClass);
		if(textObject != null)
		{
			setTextObjectAtCaret(textObject, true, offset);
			return;
		}
		int index = findPart(offset);
		if(index < 0)
		{
			sLogger.debug("insertAnnotation() No element for text offset: " + offset);
			return;
		}
		
		ElementTextPart part = getPart(index);
		ElementTextPart.TextPartInfo info = part.getTextPartForCompoundOffset(offset);
		if(info == null)
		{
			sLogger.debug("Text offset into element does not hit TextProperty document - caret offset: " + offset + ", element offset: " + part.getOffset() + ", element end: " + part.getTextEnd());
			return;
		}
	
		String name = "note";
		AnnotationTextObject annotation = new AnnotationTextObject(name);
		annotation.setAuthor(System.getProperty("user.name"));
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		annotation.setCreationTime(now);
		annotation.setModificationTime(now);
	
		TextChangeInfo changeInfo = TextChangeInfo.NULL;
		if(fChangeManager.getTrackChanges())
			changeInfo = fTextEditor.generateTextChangeInfo().setType(TextChangeInfo.Type.COMMENT);
		info.document.insert(info.offset, annotation, changeInfo);
		setTextObjectAtCaret(annotation, true, offset);
		updateTextObjectLists();
	}

	/**
	 * Inserts an empty footnote with its own document in the footnote paragraph and character
	 * styles at the caret, tracked as an insertion when tracking is on.
	 */
	public final void insertFootnote()
	{
		final int offset = getControl().getCaretOffset();
		int index = findPart(offset);
		if(index < 0)
		{
			sLogger.debug("insertFootnote() No element for text offset: " + offset);
			return;
		}
		
		ElementTextPart part = getPart(index);
		ElementTextPart.TextPartInfo info = part.getTextPartForCompoundOffset(offset);
		if(info == null)
		{
			sLogger.debug("Text offset into element does not hit TextProperty document - caret offset: " + offset + ", element offset: " + part.getOffset() + ", element end: " + part.getTextEnd());
			return;
		}
	
		TextSettings textSettings = fTextSettings;
		CharacterStyle style = textSettings.getCharacterStyle("footnote");
	
		Footnote footnote = new Footnote(fDocumentFactory.createDocument(textSettings.getParagraphStyle("footnote"), style));
		TextChangeInfo changeInfo = TextChangeInfo.NULL;
		if(fChangeManager.getTrackChanges())
			changeInfo = fTextEditor.generateTextChangeInfo().setType(TextChangeInfo.Type.INSERT);
		info.document.insert(info.offset, footnote, changeInfo);
		setTextObjectAtCaret(footnote, true, offset);
		updateTextObjectLists();
	}

	public void showFootnoteSettings()
	{
		fTextPanel.showFootnoteSettings();
	}

	/**
	 * Runs the handler over the range as one undo step with the view locked. A range that maps
	 * onto no parts does nothing.
	 */
	public void performTextRangeOperation(String undoName, int start, int end, OperationHandler operationHandler)
	{
		TextRangeOperation operation = new TextRangeOperation(this, start, end);
		if(!operation.isValid())
			return;
		try
		{
			fDocument.startCompoundEdit();
			getControl().lockViewState();
			operation.iterateTextRange(operationHandler);
		}
		finally
		{
			fDocument.endCompoundEdit(undoName);
			getControl().unlockViewState();
		}
	}

	/**
	 * Base for insert actions. run wraps the insertion in an undo step named after the action
	 * text. The plot argument is not used; insertion always happens at the caret.
	 */
	protected abstract class InsertElementAtCursorAction extends IconAction implements InsertWithPlotAssignmentAction
	{
		public InsertElementAtCursorAction(String text,	String toolTipText,	String imagePath)
		{
			super(text, toolTipText, imagePath);
		}
	
		@Override
		public final void run()
		{
			try
			{
				fDocument.startCompoundEdit();
				insertWithPlotAssignment(null);
			}
			finally
			{
				fDocument.endCompoundEdit(getText());
			}
		}
	
		@Override
		public ScriptElement insertWithPlotAssignment(Plot plot)
		{
			int caretOffset = fTextEditor.getControl().getCaretOffset();
			return insertElement(caretOffset, getInserter());
		}
	
		protected abstract ElementInserter getInserter();
	}

	/**
	 * Lets the part at the offset move it off positions the caret can't take. Without a connected
	 * document or a part, the offset is returned unchanged.
	 */
	public int validateCaretOffset(int offset)
	{
		if(!fDocumentConnected)
			return offset;
		int part = findPart(offset);
		if(part < 0)
			return offset;
		return getPart(part).validateCaretOffset(offset);
	}

	public final ElementTextPart getTextPartAtCaret()
	{
		return getTextPartAtOffset(fTextEditor.getSelection().getCaret());
	}

	/**
	 * The before flag asks for insertion in front of the reference element. The last flag tells
	 * whether text will be moved into the new element.
	 */
	protected static interface ElementInserter
	{
		ScriptElement insertElement(ElementManager elementManager, ScriptElement scriptElement, boolean before, boolean beforeActionEnd);
	}

	private static boolean isPrimaryHeadingStyle(ParagraphStyle style)
	{
		return ScriptTextSettings.kPrimaryHeadingSpec.name.equals(style.getName());
	}

	/**
	 * Drag offers script document, styled text, RTF and plain text, while drop accepts the same
	 * formats except RTF.
	 */
	void setupDragAndDrop(PagedText control) {
		// drag and drop
		fDragSource = new DragSource(control, 3);
		fDragSource.setTransfer(new Transfer[] {
				new ScriptDocumentTransfer(this.getClipboardContentType(), this.fCompoundDocumentCreator, this.fI18n),
				new StyledTextTransfer(this.fDocumentFactory), RTFTransfer.getInstance(),
				TextTransfer.getInstance() });
		fDragSource.addDragListener(new PagedTextDragSourceAdapter(this));

		fDropTarget = new DropTarget(control, 23);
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
			// Example with the range [10,20): removing [12,15) gives [10,17), and removing [5,12)
			// gives [5,13). Removals after the range leave it unchanged.
			boolean isUndo = (fIsUndo);
			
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
			// Example with the range [10,20): inserting [15,18) gives [10,23), inserting [30,35)
			// gives [10,35), and inserting [2,4) gives [2,22). The range becomes the union and may
			// cover text that did not change.
			boolean isUndo = (fIsUndo);
			
			if (fStartOffset == -1) {
				// no change before
				fStartOffset = startOffset;
				fEndOffset = endOffset;
			} else if (fEndOffset > startOffset) {
				fEndOffset += (endOffset - startOffset);
			}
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
	
	/**
	 * Editor subclass that routes cut, copy and paste through the generator and ties compound
	 * edits to the script document's undo. textEditorPaste gives access to the base paste.
	 */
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
			if (documentPart == null) {
				return;
			}
			Document document;
			if (documentPart instanceof Document) {
				document = (Document)documentPart;
			} else {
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
						document.setParagraphStyle(i, previousStyle);
					}
					previousStyle = style;
				}
			}
			// A new empty document of the same type receives the text split into scenes, with
			// treatment text going to scenes, and is then inserted as one undo step.
			if (replaceInsteadAppend) {
				// headline is only allowed in a new ScriptDocument
				ScriptDocument newStory = ScriptDocumentCreator.createEmptyDocument(fI18n, null,
						TextGenerator.this.fDocument.getType());
				newStory.setupFinished();
				TextGenerator.prependToDocument(newStory, document, TextGenerator.this instanceof TreatmentTextGenerator);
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
			if (offset < start || offset > end) {
				// outside selection range: move the selection to the click location
				if (offset < 0) {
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
				if (this.showSpellcheckingContextMenu(menu, offset, paragraphIndex, partIndex)) {
					return;
				}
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
		
		/**
		 * Checks the clicked paragraph and, for a match under the click, builds a menu with its
		 * description, learn or ignore actions and up to 15 replacements. Returns false, so the
		 * normal menu is used, when there is no match, it is suppressed, or anything throws.
		 */
		private boolean showSpellcheckingContextMenu(MenuManager menu, final int offset, int paragraphIndex,
				int partIndex) {
			try {
				// check for spell check matches around the insertion cursor, inside the selected paragraph only
				Paragraph paragraph = TextGenerator.this.fCompoundDocument.paragraphAt(paragraphIndex);
				int paragraphOffset = TextGenerator.this.fSpellCheckStyleFilter.getParagraphStartOffset(paragraph);
				// Offset inside the paragraph where checking starts, past any header: a paragraph
				// at 500 whose text starts at 510 is checked from character 10.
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
					// A match ending on the newline is shortened by one, so the newline is not
					// replaced.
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
					if (offset >= start && offset <= end) {
						// show the match description, ignore actions and suggested replacements
						ErrorUnderlineSuppression suppression = fDocument.getCharacterStyle(offset).getErrorUnderlineSuppression();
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
						int count = Math.min(15, suggestions.size());
						for (int i = 0; i < count; i++) {
							final String replacement = suggestions.get(i);
							// try to show whitespace as well...
							String replacementText = replacement;
							// A replacement of only whitespace would show as a blank entry, so it
							// is quoted.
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
				return false;
			}
			return false;
		}
		
		/**
		 * Replaces only inside a text property. The new text takes the style at the start of the
		 * range, or the style of the character before at the text end.
		 */
		private void replaceWord(int start, int end, String replacement) {
			if (!TextGenerator.this.isRangeInsideTextProperty(start, end)) {
				// TODO show some error message?
				return;
			}
			try {
				// keep the character style at the start of the replaced range (or before it at the end of the text)
				TextGenerator.this.fDocument.startCompoundEdit();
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
		
		/**
		 * Merges the suppression into each style run of the range. Only when some run changes are
		 * the new styles set, so unchanged text produces no change event.
		 */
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

	/**
	 * Keeps one delayed check per paragraph. A new paragraph gets a new timer, the same paragraph
	 * just updates its offsets, and the timer clears the field when done.
	 */
	private void scheduleDelayedSpellcheckTest(Paragraph paragraph, int start, int end) {
		if (fScheduledSpellCheckTimer == null || fScheduledSpellCheckTimer.getParagraph() != paragraph) {
			// create new item
			fScheduledSpellCheckTimer = new SuppressedSpellCheckResultTimer(fCompoundDocument, paragraph, start, end) {
				@Override
				protected PagedText getPagedText() {
					return TextGenerator.this.getControl();
				}
				@Override
				protected void done() {
					TextGenerator.this.fScheduledSpellCheckTimer = null;
				}
			};
			fScheduledSpellCheckTimer.schedule();
		} else {
			// update paragraph with new offsets
			fScheduledSpellCheckTimer.updateOffsets(start, end);
		}
	}
	
	/**
	 * Display filter that first grays out elements hidden in the plot, then marks search hits.
	 */
	private class CharacterStyleFilter extends SearchStringCharacterStyleFilter {
		public CharacterStyleFilter() {
			super(TextGenerator.this.fSearchMatchManager);
		}
		
		@Override
		protected CharacterStyleRunList filterCharacterStyles(
				CharacterStyleRunList characterStyles, Paragraph paragraph) {
			int partIndex = TextGenerator.this.findPart(paragraph.getDocumentOffset());
			if (partIndex < 0) {
				return characterStyles;
			}

			characterStyles = filterCharacterStylesStoryVisibility(characterStyles, TextGenerator.this.getPart(partIndex));
			characterStyles = filterCharacterStylesSearchString(characterStyles, paragraph);
			return characterStyles;
		}
		
		private CharacterStyleRunList filterCharacterStylesStoryVisibility(
				CharacterStyleRunList characterStyles, ElementTextPart part) {
			// When the whole document is shown as the plot, nothing counts as hidden.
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
  
  /**
   * Adapter that gives the spell-check filter access to the compound document, the control, the
   * panel's display options and the checker.
   */
  private class TextGeneratorTextStyleFilter extends SpellCheckTextStyleFilter {

    @Override
    protected boolean isValid() {
      return TextGenerator.this.isValid();
    }

    @Override
    protected Document getDocument() {
      return fCompoundDocument;
    }

    @Override
    protected Paragraph getParagraphAt(int offset) {
      return fCompoundDocument.paragraphAt(offset);
    }

    @Override
    public int getParagraphStartOffset(Paragraph paragraph) {
      final int offset = paragraph.getDocumentOffset();
      int partIndex = findPart(offset);
      if (partIndex >= 0) {
        ElementTextPart part = getPart(partIndex);
        if (paragraph.getDocumentEndOffset() <= part.getTextOffset()) {
          // Paragraph lies entirely inside the part's header
          return part.getHeaderOffset();
        } else if (offset < part.getTextOffset()) {
          // Paragraph starts inside of the part's header, but we only continue
          // at the text's start
          return part.getTextOffset();
        }
      }
      return offset;
    }
    
    /**
     * Paragraphs outside every part, or lying wholly inside a header, are not checked.
     */
    @Override
    protected boolean acceptParagraph(int offset, String paragraphText) {
      int partIndex = findPart(offset);
      if (partIndex < 0)
        return false;
      ElementTextPart part = getPart(partIndex);
      if (part == null)
        return false;
      if (offset + paragraphText.length() <= part.getTextOffset())
        return false;
      return true;
    }

    @Override
    protected boolean isDialogStyle(ParagraphStyle style) {
      return fFormattingActions.isDialogStyle(style);
    }

    @Override
    protected int getCaretOffset() {
      return getControl().getCaretOffset();
    }

    @Override
    protected void redrawTextRange(int offset, int length) {
      getControl().redrawRange(offset, length, false);
    }
    
    @Override
    protected String getSpellCheckLanguage() {
      return fSpellCheckLanguage;
    }

    @Override
    protected boolean isLanguageAvailable(String languageCode) {
      return fLanguageToolChecker.isLanguageAvailable(languageCode);
    }
    
    @Override
    protected LanguageToolChecker.CheckResult checkText(String text, Paragraph paragraph,
        String languageCode, TextObjectList textObjects, LanguageToolChecker.ResultListener resultListener) {
      return fLanguageToolChecker.checkText(text, paragraph, languageCode, textObjects, resultListener);
    }
    
    @Override
    protected void scheduleDelayedSpellcheckTest(Paragraph paragraph,
        int index, int amount) {
      TextGenerator.this.scheduleDelayedSpellcheckTest(paragraph, index, amount);
    }

    @Override
    protected void disposeResults(LanguageToolChecker.ResultListener listener) {
      fLanguageToolChecker.disposeResults(listener);
    }

    @Override
    protected boolean showSpellingErrors() {
      return fTextPanel.showSpellingErrors();
    }
    
    @Override
    protected boolean showStyleErrors() {
      return fTextPanel.showStyleErrors();
    }
    
    @Override
    protected boolean showSpellingErrorsDialogs() {
      return fTextPanel.showSpellingErrorsDialogs();
    }

    @Override
    protected boolean showStyleErrorsDialogs() {
      return fTextPanel.showStyleErrorsDialogs();
    }

    @Override
    protected boolean ignoreSpellCheckRule(Rule rule, String text,
        int matchFrom, int matchTo) {
      return TextGenerator.this.ignoreSpellCheckRule(rule, text, matchFrom, matchTo);
    }
    
  }
  
  /**
   * A whitespace match ending at the end of the text, as trailing spaces do, is ignored. Spelling
   * matches are ignored when out of range or when the word is a name known to the document.
   */
  public final boolean ignoreSpellCheckRule(Rule rule, String text,
      int matchFrom, int matchTo) {
    // Whitespace matches reaching the end of the text are ignored
    if ("WHITESPACE_RULE".equals(rule.getId()) && matchTo == text.length()) {
      return true;
    }
    // Spelling matches out of range or on names known to the document are ignored
    if (rule.isDictionaryBasedSpellingRule()) {
      if (matchFrom > text.length() || matchTo > text.length()) {
        return true;
      }
      String errorText = text.substring(matchFrom, matchTo);
      if (fDocument.isKnownName(errorText)) {
        return true;
      }
    }
    return false;
  }

  public final void setInitialViewState(InitialViewState initialViewState) {
    fInitialViewState = initialViewState;
  }
  
  /**
   * Restores the selection with the anchor first and then the top pixel. A state that no longer
   * fits the text is logged and dropped.
   */
  public final void applyInitialViewState() {
    if (fInitialViewState == null) {
      return;
    }
    PagedText pagedText = getControl();
    if (pagedText == null || pagedText.isDisposed()) {
      return;
    }
    try {
      fTextEditor.setSelection(
          new TextSelection(
              fInitialViewState.caretAnchor, fInitialViewState.caretOffset), false);
      pagedText.setTopPixel(fInitialViewState.topPixel);
    } catch (Exception e) {
      sLogger.warn("Initial view state invalid.", e);
    }
  }
  
  /**
   * Draws an annotation marker: a small filled box at the object position with a stem down to the
   * bottom of the text line. Its color comes from the annotation color manager, overridden by the
   * change highlight when a shown comment change covers it.
   */
  private class AnnotationPainter implements PaintObjectListener {

    @Override
    public void paintObject(PaintObjectEvent event) {
      TextStyleRange style = event.style;
      if (!(style.data instanceof AnnotationTextObject)) {
        return;
      }
      TextChangeInfo textChangeInfo = fCompoundDocument.textChangeInfoAt(style.start);
      if (textChangeInfo != null 
          && textChangeInfo.getType().equals(TextChangeInfo.Type.COMMENT)) {
        if (!fChangeManager.showTextChange(textChangeInfo)) {
          textChangeInfo = null;
        }
      }
      else {
        textChangeInfo = null;
      }
      AnnotationTextObject annotationObject = (AnnotationTextObject) style.data;
      
      // The radius follows the oversampling but is at least 2: an oversampling of 1 gives 3, and
      // 0.5 gives round(1.5) = 2.
      final int xRadius = Math.max((int)Math.round(3 * event.getPagedTextRendererTarget().getImageOversamplingX()), 2);
      final int yRadius = Math.max((int)Math.round(3 * event.getPagedTextRendererTarget().getImageOversamplingY()), 2);
      final int left = (int)(event.x - xRadius + 1);
      final int right = (int)(event.x + xRadius);
      final int top = (int)(event.y - yRadius + 1);
      final int bottom = (int)(event.y + yRadius);
      final int xCenter = (int)event.x;
      final int textBottom = (int)(event.y + event.ascent + event.descent);
      
      Color annotationColor = fTextPanel.getAnnotationColorManager().colorForAnnotation(annotationObject);
      
      if (textChangeInfo != null) {
        annotationColor = fChangeManager.getHighlightColor(textChangeInfo, annotationColor);
      }
      
      RGB backgroundRGB = fTextPanel.getAnnotationColorManager().getFillColorFor(annotationColor);
      RGB foregroundRGB = fTextPanel.getAnnotationColorManager().getOutlineColorFor(annotationColor);
      
      Renderer renderer = event.renderer;
      // Outline of the box and the stem, then translucent shadow lines below and beside it, then
      // the fill. The background is reset to white at the end.
      renderer.setForeground(foregroundRGB.red,foregroundRGB.green,foregroundRGB.blue, 255);
      renderer.drawLine(left, top, left, bottom);
      renderer.drawLine(left + 1, top, right, top);
      renderer.drawLine(right, top + 1, right, bottom);
      renderer.drawLine(left + 1, bottom, right - 1, bottom);
      renderer.drawLine(xCenter, bottom + 1, xCenter, textBottom);
      
      renderer.setForeground(0, 0, 0, 40);
      renderer.drawLine(left, bottom + 1, right, bottom + 1);
      renderer.setForeground(0, 0, 0, 15);
      renderer.drawLine(left - 1, top + 1, left - 1, bottom + 1);
      renderer.drawLine(right + 1, top + 1, right + 1, bottom + 1);
      renderer.drawLine(left, bottom + 2, right, bottom + 2);
      
      renderer.setBackground(backgroundRGB.red, backgroundRGB.green, backgroundRGB.blue, 255);
      renderer.fillRectangle(left + 1, top + 1, right - left - 1, bottom - top - 1);
      
      renderer.setBackground(Color.WHITE);
    }

    /**
     * Covers the box, the shadow column on each side and whichever is lower, the box shadow or the
     * bottom of the text.
     */
    @Override
    public Rectangle getObjectRenderingBounds(PaintObjectEvent event) {
      TextStyleRange style = event.style;
      if (!(style.data instanceof AnnotationTextObject)) {
        return null;
      }
      final int xRadius = Math.max((int)Math.round(3 * event.getPagedTextRendererTarget().getImageOversamplingX()), 2);
      final int yRadius = Math.max((int)Math.round(3 * event.getPagedTextRendererTarget().getImageOversamplingY()), 2);
      final int left = (int)(event.x - xRadius + 1);
      final int right = (int)(event.x + xRadius);
      final int top = (int)(event.y - yRadius + 1);
      final int bottom = (int)(event.y + yRadius);
      final int textBottom = (int)(event.y + event.ascent + event.descent);
      Rectangle result = new Rectangle(left - 1, top, 0, 0);
      result.width = right + 1 - result.x;
      result.height = Math.max(bottom + 2, textBottom) - result.y;
      return result;
    }
    
  }
  
  /**
   * Draws a triangle marker where text was removed, red unless a change highlight applies. The
   * marker is not drawn when its change is filtered out or changes are not shown inline.
   */
  private class RemovedTextPainter implements PaintObjectListener {

    @Override
    public void paintObject(PaintObjectEvent event) {
      TextStyleRange style = event.style;
      if (!(style.data instanceof RemovedText)) {
        return;
      }
      TextChangeInfo textChangeInfo = null;
      if (style.start >= 0
          && style.start < fCompoundDocument.getTextLength()) {
        textChangeInfo = fCompoundDocument.textChangeInfoAt(style.start);
        if (textChangeInfo != null) {
          if (!fChangeManager.showTextChange(textChangeInfo)
              || !fChangeManager.showTextChangesInline()) {
            return;
          }
        }
      }
      final PagedTextRendererTarget target = event.getPagedTextRendererTarget();
      // Radii scale with oversampling and the horizontal scale: oversampling 2 at scale 1 gives 6
      // and 8, with minimums of 2 and 3.
      final int xRadius = Math.max((int)Math.round(3 * target.getImageOversamplingX() * target.getScaleX()), 2);
      final int yRadius = Math.max((int)Math.round(4 * target.getImageOversamplingY() * target.getScaleX()), 3);
      final int left = (int)(event.x - xRadius + 1);
      final int right = left + 2*xRadius + 1;
      // Half-pixel offsets place the lines on pixel centers for crisp one-pixel strokes.
      final double x = (int)event.x + 1.5;
      final double y = (int)(event.y + event.ascent + event.descent) - 1.5;
      final double bottom = y - yRadius;
      
      Color color = new Color(255, 0, 0);
      if (textChangeInfo != null) {
        color = fChangeManager.getHighlightColor(textChangeInfo, color);
      }
      Color outlineColor = ColorUtils.addLuminance(color, -10);
      Color fillColor =  ColorUtils.addLuminance(color, 20);
      
      Renderer renderer = event.renderer;
      // The base runs along the text bottom and the apex points up by yRadius. The inner path is
      // one pixel smaller for the fill, and the shadow is a line under the base.
      double[] path = new double[] {
          left, y,
          right, y,
          x, bottom,
      };
      double[] path2 = new double[] {
          left + 1, y,
          right - 1, y,
          x, bottom - 1,
      };
      double[] pathShadow = new double[] {
          left + 1, y + 1,
          right + 1, y + 1,
      };
      renderer.setForeground(0, 0, 0, 40);
      renderer.drawPolygon(pathShadow, false);
      renderer.setForeground(outlineColor.getRed(), outlineColor.getGreen(), outlineColor.getBlue(), 180);
      renderer.setBackground(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), 130);
      renderer.fillPolygon(path2);
      renderer.drawPolygon(path, true);
      
      renderer.setBackground(Color.WHITE);
    }

    /**
     * Same bounds rule as the annotation marker, with the larger vertical radius.
     */
    @Override
    public Rectangle getObjectRenderingBounds(PaintObjectEvent event) {
      TextStyleRange style = event.style;
      if (!(style.data instanceof RemovedText)) {
        return null;
      }
      final PagedTextRendererTarget target = event.getPagedTextRendererTarget();
      final int xRadius = Math.max((int)Math.round(3 * target.getImageOversamplingX()), 2);
      final int yRadius = Math.max((int)Math.round(4 * target.getImageOversamplingY()), 3);
      final int left = (int)(event.x - xRadius + 1);
      final int right = (int)(event.x + xRadius);
      final int top = (int)(event.y - yRadius + 1);
      final int bottom = (int)(event.y + yRadius);
      final int textBottom = (int)(event.y + event.ascent + event.descent);
      Rectangle result = new Rectangle(left - 1, top, 0, 0);
      result.width = right + 1 - result.x;
      result.height = Math.max(bottom + 2, textBottom) - result.y;
      return result;
    }
    
  }
}
