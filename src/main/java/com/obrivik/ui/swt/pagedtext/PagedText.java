/*
 * Paged text widget that lays content out through a text engine, paints it into an off-screen
 * image and copies that image to the screen on paint. Content changes arrive through a
 * TextChangeListener: handleTextChanging shifts caret and selection and tells the content renderer
 * which paragraphs changed, then contentLayoutChanged resizes the viewport, clamps offsets,
 * updates scroll bars and caret, and redraws. Geometry queries call validateLayout first and take
 * paragraph layouts from getParagraphLayout, each of which must go back through
 * releaseParagraphLayout. Transactions and view locks are counters, so every start or lock needs
 * its matching end or unlock.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.FontCache;
import com.obrivik.textengine.FontMetrics;
import com.obrivik.textengine.GlyphMetrics;
import com.obrivik.textengine.TextEngine;
import com.obrivik.textengine.TextEngineImage;
import com.obrivik.textengine.TextEngineRenderer;
import com.obrivik.textengine.TextLayout;
import com.obrivik.textengine.TextStyle;
import com.obrivik.textengine.TextStyleRange;
import com.obrivik.util.ListenerList;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.IME;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A paged WYSIWYG text widget. The text comes from a {@link PagedTextContent}, the pages from a
 * {@link PagedTextPageContentProvider}. Layout and pagination are done by a
 * {@link PageContentRenderer}, painting into an off-screen {@link TextEngineImage} by a
 * {@link PagedTextPageLayouter}; this widget owns them, takes mouse and keyboard input, edits the
 * content and keeps caret, selection, scrolling and zoom.
 * <p>
 * Three coordinate systems are used: content units (points of a page, pages stacked), image pixels
 * (content scaled, as laid out by the page layouter) and widget pixels (image pixels moved by the
 * scroll position and the margins).
 */
public class PagedText extends Canvas implements PagedTextRendererTarget {

	/**
	 * How the scale follows the widget's size.
	 */
	public enum ResizeMode {
		NONE, FIT_PAGE_WIDTH, FIT_PAGE_CONTENTS_WIDTH
	}

	private static final String kDefaultFontFamily = "DejaVu Sans";
	/**
	 * Pixels per scroll step, used for wheel notches, scroll bar increments and the extra room
	 * kept when the caret is scrolled into view.
	 */
	private static final int kLineScrollStep = 20;
	/**
	 * Widget pixels left free on each side of the page when a fit mode computes the scale.
	 */
	private static final int kFitPadding = 10;

	private final FontCache fFontCache;
	private final TextEngine fTextEngine;
	private final TextEngineRenderer fRenderer;
	private TextEngineImage fImage;
	/**
	 * Maps content units to image pixels. setScale keeps its scale equal to fScaleX and fScaleY,
	 * and the same instance is handed to the text renderer and the page layouter.
	 */
	private final com.obrivik.textengine.CoordinateMapper fContentToImageMapper;
	private final PagedTextRenderer fTextRenderer;
	private PageContentRenderer fContentRenderer;
	private PagedTextPageLayouter fPageLayouter;
	private PagedTextPageFrameDecorator fFrameDecorator;

	private PagedTextContent fContent;
	/**
	 * True only when the last setContent call got a non-null content; the empty PlainContent used
	 * otherwise counts as no content.
	 */
	private boolean fHasContent;
	private PagedTextPageContentProvider fPageContentProvider;
	private final TextChangeListener fTextChangeListener;

	private int fCaretOffset;
	/**
	 * The selection end that stays put while the caret extends the selection; fSelection holds
	 * anchor and caret sorted so that x is never greater than y.
	 */
	private int fSelectionAnchor;
	private Point fSelection = new Point(0, 0);
	/**
	 * Column in content units remembered across up and down moves, so the caret returns to it
	 * after passing shorter lines; -1 means take the column from the caret's current position.
	 */
	private double fColumnX = -1;
	private boolean fEditable = true;
	private boolean fSelectable = true;
	private boolean fMouseDown;
	// a click into the selection that may start a drag; the caret moves there on mouse up
	private int fPendingClickOffset = -1;
	private boolean fHandlingKeyPressed;
	/**
	 * First paragraph visible at the last paint, which the renderer reads through getTopIndex.
	 */
	private int fTopIndex;

	private double fScaleX = 1.0;
	private double fScaleY = 1.0;
	private double fMinScale = 0.1;
	private double fMaxScale = 10.0;
	private ResizeMode fResizeMode = ResizeMode.NONE;

	/**
	 * Scroll position in image pixels; scrollVertically and scrollHorizontally keep it between 0
	 * and the content size less the client area.
	 */
	private int fTopPixel;
	private int fHorizontalPixel;
	private int fLeftMargin, fTopMargin, fRightMargin, fBottomMargin;
	private Scrollable fScrollable;
	private final Listener fScrollBarListener;

	/**
	 * Depth of nested startTransaction calls; while above zero, relayout, caret placement and
	 * showOffset are recorded in the two flags below and done by the outermost endTransaction.
	 */
	private int fTransactionCount;
	private boolean fTransactionChanges;
	private boolean fShowCaretPending;
	private int fViewStateLockCount;
	/**
	 * While a view lock is held, the offset that was at the top of the view and the widget y of
	 * its line, so unlockViewState can scroll that line back; -1 when no lock is held.
	 */
	private int fViewAnchorOffset = -1;
	private int fViewAnchorY;

	private Color fSelectionBackground;
	private Color fSelectionForeground;
	private Color fNonPageBackground;

	/**
	 * Maps a key, its modifiers ORed with a key code or character, to an ST action constant.
	 */
	private final Map<Integer, Integer> fKeyBindings = new HashMap<Integer, Integer>();
	private final ListenerList<PagedTextActionInvocationFilter> fActionInvocationFilters = new ListenerList<PagedTextActionInvocationFilter>();
	private final ListenerList<CaretListener> fCaretListeners = new ListenerList<CaretListener>();
	private final ListenerList<ScrollListener> fScrollListeners = new ListenerList<ScrollListener>();
	private final ListenerList<VerifyKeyListener> fVerifyKeyListeners = new ListenerList<VerifyKeyListener>();
	private final ListenerList<VerifyMouseListener> fVerifyMouseListeners = new ListenerList<VerifyMouseListener>();
	private final DistributingFootnoteNumberListener fFootnoteNumberListener = new DistributingFootnoteNumberListener();

	public PagedText(Composite parent, int style) {
		// handlePaint fills the whole clip itself from the off-screen image, so SWT does not need
		// to clear the background before painting.
		super(parent, style | SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
		super.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
		fNonPageBackground = getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);

		fFontCache = new FontCache();
		fTextEngine = new TextEngine(getDisplay(), fFontCache);
		fRenderer = fTextEngine.createRenderer();
		fContentToImageMapper = new com.obrivik.textengine.CoordinateMapper(fScaleX, fScaleY, 0, 0);
		fTextRenderer = new PagedTextRenderer(fTextEngine, fRenderer, fContentToImageMapper, this);
		// The system font may be a fontconfig alias ("Sans") the text engine does not know, so the
		// text starts in the program's fallback family until setFont gives it a font.
		FontData systemFont = getFont().getFontData()[0];
		// Only the style bits the text engine's font understands are kept; the height is taken
		// from the system font.
		fTextRenderer.setFont(new com.obrivik.textengine.Font(kDefaultFontFamily,
				systemFont.getStyle() & com.obrivik.textengine.Font.STYLE_MASK, systemFont.getHeight()));

		// textChanging arrives before the content changes, so handleTextChanging can still read
		// old offsets; textChanged arrives after, when the new layout can be computed.
		fTextChangeListener = new TextChangeListener() {
			public void textSet(TextChangedEvent event) {
				handleTextSet();
			}

			public void textChanging(TextChangingEvent event) {
				handleTextChanging(event);
			}

			public void textChanged(TextChangedEvent event) {
				handleTextChanged();
			}
		};
		// An empty PlainContent and a DummyPagedTextPageContentProvider let every query work
		// before setContent and setPageLayout are called.
		fContent = new PlainContent();
		fContent.addTextChangeListener(fTextChangeListener);
		fTextRenderer.setContent(fContent);
		fPageContentProvider = new DummyPagedTextPageContentProvider();
		createContentRenderer();

		setCaret(new Caret(this, SWT.NONE));
		createKeyBindings();

		// Moves of the bar itself scroll with updateBar false, since the bar already shows the new
		// position.
		fScrollBarListener = new Listener() {
			public void handleEvent(Event event) {
				ScrollBar bar = (ScrollBar) event.widget;
				if (bar == getVerticalScrollBar()) {
					scrollVertically(bar.getSelection(), false);
				} else if (bar == getHorizontalScrollBar()) {
					scrollHorizontally(bar.getSelection(), false);
				}
			}
		};
		attachScrollBars();

		// One listener dispatches every widget event this class handles by type.
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.Paint:
					handlePaint(event);
					break;
				case SWT.Resize:
					handleResize();
					break;
				case SWT.KeyDown:
					handleKeyDown(event);
					break;
				case SWT.MouseDown:
					handleMouseDown(event);
					break;
				case SWT.MouseUp:
					handleMouseUp(event);
					break;
				case SWT.MouseMove:
					handleMouseMove(event);
					break;
				case SWT.MouseVerticalWheel:
					handleMouseWheel(event);
					break;
				case SWT.Traverse:
					handleTraverse(event);
					break;
				case SWT.FocusIn:
				case SWT.FocusOut:
					redraw();
					break;
				case SWT.DragDetect:
					// a drag of the selection starts; the click no longer moves the caret
					if (fPendingClickOffset >= 0) {
						fPendingClickOffset = -1;
						fMouseDown = false;
					}
					break;
				case SWT.Dispose:
					handleDispose();
					break;
				}
			}
		};
		int[] events = { SWT.Paint, SWT.Resize, SWT.KeyDown, SWT.MouseDown, SWT.MouseUp, SWT.MouseMove,
				SWT.MouseVerticalWheel, SWT.Traverse, SWT.FocusIn, SWT.FocusOut, SWT.DragDetect, SWT.Dispose };
		for (int type : events) {
			addListener(type, listener);
		}
	}

	/**
	 * The decorator drawing the frame around the pages. Subclasses may return another one.
	 */
	public PagedTextPageFrameDecorator createFrameDecorator() {
		// Called only from the first createContentRenderer; later page layouts reuse the decorator
		// it returned.
		return new DefaultPagedTextPageFrameDecorator();
	}

	/**
	 * Returns the caret offset to use instead of the given one. Subclasses restrict the caret to
	 * allowed positions.
	 */
	protected int validateCaretOffset(int offset) {
		// setCaret clamps the offset both before and after calling this, so an override may return
		// any value and still yields an offset within the text.
		return offset;
	}

	//
	// Content and page layout
	//

	public void setContent(PagedTextContent content) {
		checkWidget();
		// The listener is taken off the old content first, so later changes there no longer reach
		// this widget.
		fContent.removeTextChangeListener(fTextChangeListener);
		fHasContent = content != null;
		// Null becomes an empty PlainContent, so fContent is never null; hasContent then answers
		// false.
		fContent = content != null ? content : new PlainContent();
		fContent.addTextChangeListener(fTextChangeListener);
		fTextRenderer.setContent(fContent);
		fContentRenderer.setContent(fContent);
		// Caret, selection and scroll start again at the top, as offsets into the old text mean
		// nothing in the new one.
		fCaretOffset = 0;
		fSelectionAnchor = 0;
		fSelection = new Point(0, 0);
		fTopPixel = 0;
		fHorizontalPixel = 0;
		contentLayoutChanged();
	}

	public boolean hasContent() {
		return fHasContent;
	}

	public void setPageLayout(PagedTextPageContentProvider provider) {
		checkWidget();
		fPageContentProvider = provider != null ? provider : new DummyPagedTextPageContentProvider();
		// The old content renderer is unhooked from paint-object events and disposed before its
		// replacement is built, so only one renderer listens at a time.
		fTextRenderer.removePaintObjectListener(fContentRenderer);
		fContentRenderer.dispose();
		createContentRenderer();
		// the new pages may have another width, which a fit mode follows
		applyResizeMode();
		contentLayoutChanged();
	}

	private void createContentRenderer() {
		// Any dirty page area redraws the whole widget; inside a transaction it only sets
		// fTransactionChanges, so endTransaction relays out and redraws once.
		fContentRenderer = new PageContentRenderer(fContent, fPageContentProvider, fTextRenderer,
				new PageContentRenderer.DirtyRegionListener() {
					public void addPageDirtyRect(int pageIndex, Rectangle dirtyRect) {
						if (fTransactionCount > 0) {
							fTransactionChanges = true;
						} else if (!isDisposed()) {
							redraw();
						}
					}
				});
		fContentRenderer.setFootnoteNumberListener(fFootnoteNumberListener);
		// The new renderer takes the current scale, so switching page layouts keeps the zoom.
		fContentRenderer.setImageScale(fScaleX, fScaleY);
		fTextRenderer.setPageContentLayouter(fContentRenderer);
		fTextRenderer.addPaintObjectListener(fContentRenderer);
		if (fFrameDecorator == null) {
			fFrameDecorator = createFrameDecorator();
		}
		fPageLayouter = new PagedTextPageLayouter(fContentRenderer, fFrameDecorator, fContentToImageMapper, 1.0, 1.0);
	}

	/**
	 * Package access for PageContentIteratorLogger.printLayout, which walks the pages through the
	 * content renderer.
	 */
	PageContentIterable getPageContentIterable() {
		return fContentRenderer;
	}

	public void setText(String text) {
		checkWidget();
		fContent.setText(text);
	}

	/**
	 * The text from start to end, both inclusive.
	 */
	public String getText(int start, int end) {
		checkWidget();
		// Both ends are inclusive, so getText(2, 4) reads 4 - 2 + 1 = 3 characters.
		return fContent.getTextRange(start, end - start + 1);
	}

	public int getCharCount() {
		checkWidget();
		return fContent.getCharCount();
	}

	public int getLineCount() {
		checkWidget();
		return fContent.getLineCount();
	}

	public int getLineAtOffset(int offset) {
		checkWidget();
		return fContent.getLineAtOffset(offset);
	}

	public int getOffsetAtLine(int lineIndex) {
		checkWidget();
		return fContent.getOffsetAtLine(lineIndex);
	}

	/**
	 * The document offsets at which the wrapped lines of a paragraph start, followed by the
	 * paragraph's end offset.
	 */
	public int[] getLineOffsets(int paragraph) {
		checkWidget();
		validateLayout();
		ParagraphTextLayout layout = getParagraphLayout(paragraph);
		try {
			// The layout's offsets are relative to the paragraph and cloned before being shifted,
			// leaving the layout's own array untouched; with the paragraph at 100 and line offsets
			// {0, 40, 62}, the result is {100, 140, 162}.
			int[] offsets = layout.getLineOffsets().clone();
			int paragraphOffset = fContent.getOffsetAtLine(paragraph);
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] += paragraphOffset;
			}
			return offsets;
		} finally {
			releaseParagraphLayout(layout);
		}
	}

	public int countPages() {
		checkWidget();
		return fContentRenderer.countPages();
	}

	public int getPageIndexForOffset(int offset) {
		checkWidget();
		validateLayout();
		offset = clampOffset(offset);
		int paragraph = fContent.getLineAtOffset(offset);
		ParagraphTextLayout layout = getParagraphLayout(paragraph);
		try {
			// The offset within the paragraph picks the wrapped line, and the renderer maps that
			// paragraph and line to a page.
			int line = layout.getLineIndex(offset - fContent.getOffsetAtLine(paragraph));
			return fContentRenderer.pageIndexForLine(paragraph, line);
		} finally {
			releaseParagraphLayout(layout);
		}
	}

	public Rectangle getPageBounds(int page) {
		checkWidget();
		validateLayout();
		Rectangle bounds = fPageLayouter.getPageBoundsInImage(page);
		// Image to widget: add the margin and subtract the scroll, so a left margin of 10 with 30
		// pixels scrolled shifts x by -20.
		bounds.x += getImageToWidgetX();
		bounds.y += getImageToWidgetY();
		return bounds;
	}

	public Rectangle getInnerPageBounds(int page) {
		checkWidget();
		validateLayout();
		// The inner bounds come from the layouter in fractional image pixels and are rounded to
		// the nearest whole pixels.
		Rectangle bounds = com.obrivik.textengine.CoordinateMapper.roundRectangle(
				fPageLayouter.getInnerPageBoundsInImage(page), com.obrivik.textengine.CoordinateMapper.RoundingMode.CLOSEST);
		bounds.x += getImageToWidgetX();
		bounds.y += getImageToWidgetY();
		return bounds;
	}

	//
	// Geometry
	//

	/**
	 * The widget location of the caret position before the character at offset (the top of its
	 * line).
	 */
	public Point getLocationAtOffset(int offset) {
		checkWidget();
		Rectangle2D.Double rect = getCaretRectangle(clampOffset(offset));
		return new Point((int) Math.round(rect.x), (int) Math.round(rect.y));
	}

	/**
	 * The offset nearest to a widget point.
	 */
	public int getOffsetAtLocation(Point point) {
		checkWidget();
		return getOffsetAtPoint(point.x, point.y);
	}

	/**
	 * The distance from the top of the line holding the offset to its baseline, in widget pixels.
	 */
	public int getBaseline(int offset) {
		checkWidget();
		validateLayout();
		offset = clampOffset(offset);
		int paragraph = fContent.getLineAtOffset(offset);
		ParagraphTextLayout layout = getParagraphLayout(paragraph);
		try {
			int line = layout.getLineIndex(offset - fContent.getOffsetAtLine(paragraph));
			FontMetrics metrics = layout.getLineMetrics(line);
			// Ascent plus leading of the line in content units, scaled to pixels by the shared
			// mapper; at a y scale of 2, ascent 9 and leading 1 give 20.
			return (int) Math.round(fContentToImageMapper.mapHeight(metrics.getAscent() + metrics.getLeading()));
		} finally {
			releaseParagraphLayout(layout);
		}
	}

	/**
	 * The metrics of the object (image, footnote) at offset in widget pixels, as getBaseline
	 * answers, or null.
	 */
	public GlyphMetrics getGlyphMetrics(int offset) {
		checkWidget();
		validateLayout();
		offset = clampOffset(offset);
		int paragraph = fContent.getLineAtOffset(offset);
		ParagraphTextLayout layout = getParagraphLayout(paragraph);
		try {
			int inParagraph = offset - fContent.getOffsetAtLine(paragraph);
			// The offset at the paragraph's end has no character and so no style.
			if (inParagraph >= layout.getText().length()) {
				return null;
			}
			TextStyle style = layout.getStyle(inParagraph);
			if (style == null || style.metrics == null) {
				return null;
			}
			return new GlyphMetrics((float) fContentToImageMapper.mapHeight(style.metrics.ascent),
					(float) fContentToImageMapper.mapHeight(style.metrics.descent),
					(float) fContentToImageMapper.mapWidth(style.metrics.width));
		} finally {
			releaseParagraphLayout(layout);
		}
	}

	/**
	 * The widget bounds of the text from start to end (exclusive).
	 */
	public Rectangle getTextBounds(int start, int end) {
		checkWidget();
		start = clampOffset(start);
		end = clampOffset(Math.max(start, end));
		Rectangle2D.Double first = getCaretRectangle(start);
		Rectangle2D.Double last = getCaretRectangle(end);
		// Start and end on one line, tops within half a pixel: the rectangle runs from the start
		// caret's x to the end caret's, as tall as the taller caret.
		if (Math.abs(first.y - last.y) < 0.5) {
			return roundOuter(first.x, first.y, last.x - first.x, Math.max(first.height, last.height));
		}
		// Several lines: the full body width of all lines in between.
		Rectangle page = getInnerPageBounds(getPageIndexForOffset(start));
		return roundOuter(page.x, first.y, page.width, last.y + last.height - first.y);
	}

	/**
	 * The object shown at a widget point: a footnote or footer object, or the data of an inline
	 * footnote; null if there is none.
	 */
	public Object getObjectAtPoint(int x, int y) {
		checkWidget();
		validateLayout();
		if (fContentRenderer.countPages() == 0) {
			return null;
		}
		Point2D.Double imagePoint = new Point2D.Double(x - getImageToWidgetX(), y - getImageToWidgetY());
		int page = fPageLayouter.getPageIndexForPoint(imagePoint, true);
		Rectangle pageBounds = fPageLayouter.getPageBoundsInImage(page);
		// A point above or below the nearest page, such as in a gap between pages, shows no
		// object.
		if (imagePoint.y >= pageBounds.y + pageBounds.height || imagePoint.y < pageBounds.y) {
			return null;
		}
		// Image pixels relative to the page are mapped back to content units for the renderer.
		LocationInfo info = fContentRenderer.getLocationInfoForPoint(page,
				fContentToImageMapper.reverseMapWidth(imagePoint.x - pageBounds.x),
				fContentToImageMapper.reverseMapHeight(imagePoint.y - pageBounds.y), true);
		if (info.getObject() != null) {
			return info.getObject();
		}
		// Otherwise look for an inline footnote: a one-character style range with Footnote data,
		// at whose edge the offset lies and whose text bounds contain the point.
		int offset = getOffsetAtPoint(x, y);
		int paragraph = fContent.getLineAtOffset(offset);
		LineStyleEvent event = new LineStyleEvent(this);
		event.lineOffset = fContent.getOffsetAtLine(paragraph);
		event.lineText = fContent.getLine(paragraph);
		if (fContent.lineGetStyle(event) && event.styles != null) {
			int inParagraph = offset - event.lineOffset;
			for (int i = 0; i < event.styles.length; i++) {
				TextStyleRange style = event.styles[i];
				// When ranges is set it holds a start and length pair in document offsets for each
				// style, otherwise each style carries them; either way the start is made relative
				// to the paragraph.
				int start = (event.ranges != null ? event.ranges[2 * i] : style.start) - event.lineOffset;
				int length = event.ranges != null ? event.ranges[2 * i + 1] : style.length;
				if (style.data instanceof PagedTextPageContentProvider.Footnote
						&& (inParagraph == start || inParagraph == start + length) && length == 1) {
					Rectangle bounds = getTextBounds(event.lineOffset + start, event.lineOffset + start + 1);
					if (bounds.contains(x, y)) {
						return ((PagedTextPageContentProvider.Footnote) style.data).footnote;
					}
				}
			}
		}
		return null;
	}

	//
	// Caret and selection
	//

	public int getCaretOffset() {
		checkWidget();
		return fCaretOffset;
	}

	public void setCaretOffset(int offset) {
		checkWidget();
		setCaret(offset, false, true);
		// Cleared so that a following up or down move takes its column from the new caret
		// position.
		fColumnX = -1;
	}

	public Point getSelection() {
		checkWidget();
		return new Point(fSelection.x, fSelection.y);
	}

	public Point getSelectionRange() {
		checkWidget();
		// Start and length rather than start and end, so a selection of 5..9 gives (5, 4).
		return new Point(fSelection.x, fSelection.y - fSelection.x);
	}

	public int getSelectionCount() {
		checkWidget();
		return fSelection.y - fSelection.x;
	}

	public void setSelection(int start) {
		checkWidget();
		setSelectionRange(start, 0);
	}

	public void setSelection(int start, int end) {
		checkWidget();
		setSelectionRange(start, end - start);
	}

	/**
	 * Selects length characters from start; the caret goes to start + length (so a negative length
	 * puts it before the selection).
	 */
	public void setSelectionRange(int start, int length) {
		checkWidget();
		// Both ends are clamped, so setSelectionRange(3, -10) selects 0..3 with the caret at 0.
		// Unlike setCaret, no SWT.Selection event is sent here; only caret listeners hear of a
		// moved caret.
		int anchor = clampOffset(start);
		int caret = clampOffset(start + length);
		fSelectionAnchor = anchor;
		Point old = fSelection;
		int oldCaret = fCaretOffset;
		fCaretOffset = caret;
		fSelection = new Point(Math.min(anchor, caret), Math.max(anchor, caret));
		if (!old.equals(fSelection)) {
			redraw();
		}
		updateCaret();
		fColumnX = -1;
		if (oldCaret != fCaretOffset) {
			sendCaretEvent();
		}
	}

	public void showSelection() {
		checkWidget();
		showOffset(fCaretOffset);
	}

	public void setSelectable(boolean selectable) {
		checkWidget();
		fSelectable = selectable;
	}

	public void setEditable(boolean editable) {
		checkWidget();
		fEditable = editable;
	}

	public Color getSelectionBackground() {
		checkWidget();
		return fSelectionBackground != null ? fSelectionBackground : getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION);
	}

	public void setSelectionBackground(Color color) {
		checkWidget();
		fSelectionBackground = color;
		redraw();
	}

	private Color getSelectionForeground() {
		return fSelectionForeground != null ? fSelectionForeground : getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
	}

	public void setSelectionForeground(Color color) {
		checkWidget();
		fSelectionForeground = color;
		redraw();
	}

	/**
	 * Moves the caret; with extend the selection runs from the anchor to it, otherwise it is
	 * collapsed at the caret.
	 */
	private void setCaret(int offset, boolean extend, boolean notify) {
		// Clamp, let a subclass adjust the offset, then clamp again in case the adjusted value
		// lies outside the text.
		offset = clampOffset(validateCaretOffset(clampOffset(offset)));
		int oldCaret = fCaretOffset;
		Point oldSelection = fSelection;
		fCaretOffset = offset;
		// Without extend, or when selection is turned off, the anchor follows the caret and the
		// selection collapses at it.
		if (!extend || !fSelectable) {
			fSelectionAnchor = offset;
		}
		fSelection = new Point(Math.min(fSelectionAnchor, offset), Math.max(fSelectionAnchor, offset));
		if (!oldSelection.equals(fSelection)) {
			redraw();
		}
		updateCaret();
		if (notify) {
			// SWT.Selection goes out only when the sorted range changed, caret listeners only when
			// the caret offset changed.
			if (!oldSelection.equals(fSelection)) {
				sendSelectionEvent();
			}
			if (oldCaret != fCaretOffset) {
				sendCaretEvent();
			}
		}
	}

	private void sendSelectionEvent() {
		Event event = new Event();
		event.x = fSelection.x;
		event.y = fSelection.y;
		notifyListeners(SWT.Selection, event);
	}

	private void sendCaretEvent() {
		if (fCaretListeners.isEmpty()) {
			return;
		}
		// The caret offset travels in the end field of the PagedTextEvent that the CaretEvent
		// wraps.
		PagedTextEvent event = new PagedTextEvent(fContent);
		event.widget = this;
		event.display = getDisplay();
		event.end = fCaretOffset;
		CaretEvent caretEvent = new CaretEvent(event);
		for (CaretListener listener : fCaretListeners) {
			listener.caretMoved(caretEvent);
		}
	}

	/**
	 * Puts the caret widget at the caret offset.
	 */
	private void updateCaret() {
		Caret caret = getCaret();
		// Inside a transaction the layout may be out of date; endTransaction places the caret
		// afterwards.
		if (caret == null || isInTransaction()) {
			return;
		}
		Rectangle2D.Double rect = getCaretRectangle(fCaretOffset);
		// The caret is the x scale rounded, at least one pixel wide: 1 pixel at 100%, 3 pixels at
		// 250%.
		int width = Math.max(1, (int) Math.round(fScaleX));
		caret.setBounds((int) Math.round(rect.x), (int) Math.round(rect.y), width, Math.max(1, (int) Math.round(rect.height)));
	}

	//
	// View
	//

	public double getScaleX() {
		return fScaleX;
	}

	public double getScaleY() {
		return fScaleY;
	}

	public void setScale(double scaleX, double scaleY) {
		checkWidget();
		// Non-positive scales are ignored, and an unchanged scale causes no relayout.
		if (scaleX <= 0 || scaleY <= 0 || (scaleX == fScaleX && scaleY == fScaleY)) {
			return;
		}
		// The view lock records what is at the top of the view before the scale changes and
		// scrolls it back to the same widget y afterwards.
		lockViewState();
		fScaleX = scaleX;
		fScaleY = scaleY;
		fContentToImageMapper.setScale(scaleX, scaleY);
		fContentRenderer.setImageScale(scaleX, scaleY);
		unlockViewState();
		contentLayoutChanged();
	}

	public void setMinScale(double scale) {
		checkWidget();
		fMinScale = scale;
		applyResizeMode();
	}

	public void setMaxScale(double scale) {
		checkWidget();
		fMaxScale = scale;
		applyResizeMode();
	}

	public void setResizeMode(ResizeMode mode) {
		checkWidget();
		fResizeMode = mode != null ? mode : ResizeMode.NONE;
		applyResizeMode();
	}

	private void applyResizeMode() {
		if (fResizeMode == ResizeMode.NONE) {
			return;
		}
		Rectangle area = getClientArea();
		// Width left for a page: the client width less the margins, both frame borders and the fit
		// padding on each side; a 900-pixel area with no margins and 5-pixel borders leaves 900 -
		// 10 - 20 = 870.
		int available = area.width - fLeftMargin - fRightMargin - fFrameDecorator.getLeftBorder()
				- fFrameDecorator.getRightBorder() - 2 * kFitPadding;
		if (available <= 0) {
			return;
		}
		double width;
		// FIT_PAGE_WIDTH, or any mode while there are no pages yet, fits the full page width;
		// FIT_PAGE_CONTENTS_WIDTH fits the inner bounds of the first page.
		if (fResizeMode == ResizeMode.FIT_PAGE_WIDTH || fContentRenderer.countPages() == 0) {
			width = fContentRenderer.getPageWidth();
		} else {
			width = fContentRenderer.getInnerPageBounds(0).width;
		}
		if (width <= 0) {
			return;
		}
		// Example: 870 pixels available over a 600-unit page gives 1.45, then held between
		// fMinScale and fMaxScale; both axes get the same scale.
		double scale = Math.max(fMinScale, Math.min(fMaxScale, available / width));
		setScale(scale, scale);
		// In contents mode the view scrolls right until the first page's inner area starts
		// kFitPadding pixels from the left edge, but only when the content is wider than the area.
		if (fResizeMode == ResizeMode.FIT_PAGE_CONTENTS_WIDTH && fContentRenderer.countPages() > 0) {
			Rectangle2D.Double inner = fPageLayouter.getInnerPageBoundsInImage(0);
			int left = (int) Math.round(inner.x) - kFitPadding;
			if (getContentWidth() > area.width) {
				scrollHorizontally(Math.max(0, left), true);
			}
		}
	}

	public int getTopPixel() {
		checkWidget();
		return fTopPixel;
	}

	public void setTopPixel(int pixel) {
		checkWidget();
		scrollVertically(pixel, true);
	}

	/**
	 * Scrolls with the vertical (and horizontal) bar of another scrollable, or with the own bars
	 * again when null.
	 */
	public void setScrollable(Scrollable scrollable) {
		checkWidget();
		// Detaching has to happen before the field changes, because the bar getters answer the
		// bars of whichever scrollable is set.
		detachScrollBars();
		fScrollable = scrollable;
		attachScrollBars();
		updateScrollBars();
	}

	public void setMargins(int left, int top, int right, int bottom) {
		checkWidget();
		// Negative margins count as 0; handleResize then refits the scale and lays out again.
		fLeftMargin = Math.max(0, left);
		fTopMargin = Math.max(0, top);
		fRightMargin = Math.max(0, right);
		fBottomMargin = Math.max(0, bottom);
		handleResize();
	}

	public int getTopMargin() {
		return fTopMargin;
	}

	public int getBottomMargin() {
		return fBottomMargin;
	}

	public void setNonPageBackground(Color color) {
		checkWidget();
		fNonPageBackground = color != null ? color : getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		redraw();
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// After super.setFont(null) getFont answers the system font, whose style and height are
		// used with the fallback family; a given font keeps its own family name.
		FontData fontData = getFont().getFontData()[0];
		fTextRenderer.setFont(new com.obrivik.textengine.Font(font != null ? fontData.getName() : kDefaultFontFamily,
				fontData.getStyle() & com.obrivik.textengine.Font.STYLE_MASK, fontData.getHeight()));
		// Glyph sizes change for all of the text, so the whole layout is dropped, not just marked
		// dirty.
		fContentRenderer.invalidateLayout();
		contentLayoutChanged();
	}

	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		redraw();
	}

	/**
	 * Lays out everything again and redraws.
	 */
	public void redrawNoCache() {
		checkWidget();
		fContentRenderer.invalidateLayout();
		contentLayoutChanged();
	}

	/**
	 * Lays the visible paragraphs out again (e.g. for new style filters) and redraws.
	 */
	private void redrawAll() {
		// Marks every offset dirty so paragraphs are restyled, while the layout is not invalidated
		// as redrawNoCache does.
		fContentRenderer.markRangeDirty(0, fContent.getCharCount());
		redraw();
	}

	public void redrawRange(int start, int length, boolean clearBackground) {
		checkWidget();
		// An empty range at or past the end does nothing; otherwise both ends are clamped and a
		// negative length counts as zero.
		if (length <= 0 && start >= fContent.getCharCount()) {
			return;
		}
		start = clampOffset(start);
		int end = clampOffset(start + Math.max(0, length));
		fContentRenderer.markRangeDirty(start, end);
		redraw();
	}

	/**
	 * Keeps the text at the top of the view in place while the text changes, until
	 * unlockViewState.
	 */
	public void lockViewState() {
		checkWidget();
		// Only the outermost lock records the anchor: the offset at the horizontal middle of the
		// top edge and the widget y of its line.
		if (fViewStateLockCount++ == 0) {
			fViewAnchorOffset = getOffsetAtPoint(getClientArea().width / 2, 0);
			fViewAnchorY = (int) Math.round(getCaretRectangle(fViewAnchorOffset).y);
		}
	}

	public void unlockViewState() {
		checkWidget();
		// Unbalanced unlocks are ignored and only the outermost one restores the view; if the
		// anchor's line moved from y 12 to y 40, the view scrolls 28 pixels down to bring it back
		// to 12.
		if (fViewStateLockCount == 0 || --fViewStateLockCount > 0) {
			return;
		}
		int offset = clampOffset(fViewAnchorOffset);
		fViewAnchorOffset = -1;
		int y = (int) Math.round(getCaretRectangle(offset).y);
		scrollVertically(fTopPixel + y - fViewAnchorY, true);
	}

	/**
	 * Defers relayout, scroll bar updates and redraws until the matching endTransaction.
	 */
	public void startTransaction() {
		checkWidget();
		fTransactionCount++;
	}

	public void endTransaction() {
		checkWidget();
		// Extra endTransaction calls are ignored; the outermost one runs any deferred relayout
		// once, then places the caret and does a pending showOffset.
		if (fTransactionCount == 0 || --fTransactionCount > 0) {
			return;
		}
		if (fTransactionChanges) {
			fTransactionChanges = false;
			contentLayoutChanged();
		}
		updateCaret();
		if (fShowCaretPending) {
			fShowCaretPending = false;
			showOffset(fCaretOffset);
		}
	}

	public boolean isInTransaction() {
		return fTransactionCount > 0;
	}

	public boolean isHandlingKeyPressed() {
		return fHandlingKeyPressed;
	}

	//
	// Listeners
	//

	public void addActionInvocationFilter(PagedTextActionInvocationFilter filter) {
		checkWidget();
		fActionInvocationFilters.addListener(filter);
	}

	public void removeActionInvocationFilter(PagedTextActionInvocationFilter filter) {
		checkWidget();
		fActionInvocationFilters.removeListener(filter);
	}

	public void addCaretListener(CaretListener listener) {
		checkWidget();
		fCaretListeners.addListener(listener);
	}

	public void removeCaretListener(CaretListener listener) {
		checkWidget();
		fCaretListeners.removeListener(listener);
	}

	public void addFootnoteNumberListener(FootnoteNumberListener listener) {
		checkWidget();
		fFootnoteNumberListener.addListener(listener);
	}

	public void removeFootnoteNumberListener(FootnoteNumberListener listener) {
		checkWidget();
		fFootnoteNumberListener.removeListener(listener);
	}

	public void addPaintObjectListener(PaintObjectListener listener) {
		checkWidget();
		fTextRenderer.addPaintObjectListener(listener);
	}

	public void removePaintObjectListener(PaintObjectListener listener) {
		checkWidget();
		fTextRenderer.removePaintObjectListener(listener);
	}

	public void addScrollListener(ScrollListener listener) {
		checkWidget();
		fScrollListeners.addListener(listener);
	}

	public void removeScrollListener(ScrollListener listener) {
		checkWidget();
		fScrollListeners.removeListener(listener);
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		if (listener == null) {
			// SWT.error throws, so a null listener never reaches the listener list.
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		// The TypedListener turns SWT.Selection events into widgetSelected calls on the given
		// listener.
		addListener(SWT.Selection, new TypedListener(listener));
	}

	public void removeSelectionListener(SelectionListener listener) {
		checkWidget();
		removeListener(SWT.Selection, listener);
	}

	public void addTextStyleFilter(TextStyleFilter filter) {
		checkWidget();
		fTextRenderer.addTextStyleFilter(filter);
		redrawAll();
	}

	public void removeTextStyleFilter(TextStyleFilter filter) {
		checkWidget();
		fTextRenderer.removeTextStyleFilter(filter);
		redrawAll();
	}

	public void addVerifyKeyListener(VerifyKeyListener listener) {
		checkWidget();
		fVerifyKeyListeners.addListener(listener);
	}

	public void removeVerifyKeyListener(VerifyKeyListener listener) {
		checkWidget();
		fVerifyKeyListeners.removeListener(listener);
	}

	public void addVerifyMouseListener(VerifyMouseListener listener) {
		checkWidget();
		fVerifyMouseListeners.addListener(listener);
	}

	public void removeVerifyMouseListener(VerifyMouseListener listener) {
		checkWidget();
		fVerifyMouseListeners.removeListener(listener);
	}

	//
	// Key bindings and actions
	//

	/**
	 * Binds a key (key code or character, with modifiers) to an action; SWT.NULL removes the
	 * binding.
	 */
	public void setKeyBinding(int key, int action) {
		checkWidget();
		int modifiers = key & SWT.MODIFIER_MASK;
		int keyChar = key & SWT.KEY_MASK;
		if (Character.isLetter((char) keyChar)) {
			// letters are bound in both cases
			setKeyBindingInternal(modifiers | Character.toUpperCase((char) keyChar), action);
			setKeyBindingInternal(modifiers | Character.toLowerCase((char) keyChar), action);
		} else {
			setKeyBindingInternal(key, action);
		}
	}

	private void setKeyBindingInternal(int key, int action) {
		// Binding SWT.NULL removes the key, so getKeyBinding answers SWT.NULL for it again.
		if (action == SWT.NULL) {
			fKeyBindings.remove(key);
		} else {
			fKeyBindings.put(key, action);
		}
	}

	private int getKeyBinding(int key) {
		Integer action = fKeyBindings.get(key);
		// Keys with no binding answer SWT.NULL, which handleKey takes as no action.
		return action != null ? action : SWT.NULL;
	}

	private void createKeyBindings() {
		int[][] navigation = {
			{ SWT.ARROW_UP, ST.LINE_UP, ST.SELECT_LINE_UP },
			{ SWT.ARROW_DOWN, ST.LINE_DOWN, ST.SELECT_LINE_DOWN },
			{ SWT.ARROW_LEFT, ST.COLUMN_PREVIOUS, ST.SELECT_COLUMN_PREVIOUS },
			{ SWT.ARROW_RIGHT, ST.COLUMN_NEXT, ST.SELECT_COLUMN_NEXT },
			{ SWT.HOME, ST.LINE_START, ST.SELECT_LINE_START },
			{ SWT.END, ST.LINE_END, ST.SELECT_LINE_END },
			{ SWT.PAGE_UP, ST.PAGE_UP, ST.SELECT_PAGE_UP },
			{ SWT.PAGE_DOWN, ST.PAGE_DOWN, ST.SELECT_PAGE_DOWN },
			{ SWT.MOD1 | SWT.HOME, ST.TEXT_START, ST.SELECT_TEXT_START },
			{ SWT.MOD1 | SWT.END, ST.TEXT_END, ST.SELECT_TEXT_END },
			{ SWT.MOD1 | SWT.ARROW_LEFT, ST.WORD_PREVIOUS, ST.SELECT_WORD_PREVIOUS },
			{ SWT.MOD1 | SWT.ARROW_RIGHT, ST.WORD_NEXT, ST.SELECT_WORD_NEXT },
			{ SWT.MOD1 | SWT.PAGE_UP, ST.WINDOW_START, ST.SELECT_WINDOW_START },
			{ SWT.MOD1 | SWT.PAGE_DOWN, ST.WINDOW_END, ST.SELECT_WINDOW_END },
		};
		// Each row binds the plain key to the move and the key with SWT.MOD2 to the selecting
		// move: ARROW_LEFT runs COLUMN_PREVIOUS, and with MOD2 it runs SELECT_COLUMN_PREVIOUS.
		for (int[] binding : navigation) {
			setKeyBinding(binding[0], binding[1]);
			setKeyBinding(binding[0] | SWT.MOD2, binding[2]);
		}
		setKeyBinding(SWT.MOD1 | 'a', ST.SELECT_ALL);
		setKeyBinding(SWT.MOD1 | 'x', ST.CUT);
		setKeyBinding(SWT.MOD1 | 'c', ST.COPY);
		setKeyBinding(SWT.MOD1 | 'v', ST.PASTE);
		setKeyBinding(SWT.MOD2 | SWT.DEL, ST.CUT);
		setKeyBinding(SWT.MOD1 | SWT.INSERT, ST.COPY);
		setKeyBinding(SWT.MOD2 | SWT.INSERT, ST.PASTE);
		setKeyBinding(SWT.BS, ST.DELETE_PREVIOUS);
		setKeyBinding(SWT.BS | SWT.MOD2, ST.DELETE_PREVIOUS);
		setKeyBinding(SWT.DEL, ST.DELETE_NEXT);
		setKeyBinding(SWT.BS | SWT.MOD1, ST.DELETE_WORD_PREVIOUS);
		setKeyBinding(SWT.DEL | SWT.MOD1, ST.DELETE_WORD_NEXT);
	}

	/**
	 * Runs an action (an ST constant) if every action invocation filter agrees.
	 */
	private void invokeAction(int action) {
		// The first filter answering false stops the action, and later filters are not asked.
		for (PagedTextActionInvocationFilter filter : fActionInvocationFilters) {
			if (!filter.filterActionInvocation(this, action)) {
				return;
			}
		}
		performAction(action);
	}

	private void performAction(int action) {
		// Action codes with no case here are ignored.
		switch (action) {
		case ST.LINE_UP: moveLine(-1, false); break;
		case ST.SELECT_LINE_UP: moveLine(-1, true); break;
		case ST.LINE_DOWN: moveLine(1, false); break;
		case ST.SELECT_LINE_DOWN: moveLine(1, true); break;
		case ST.COLUMN_PREVIOUS: moveColumn(-1, false); break;
		case ST.SELECT_COLUMN_PREVIOUS: moveColumn(-1, true); break;
		case ST.COLUMN_NEXT: moveColumn(1, false); break;
		case ST.SELECT_COLUMN_NEXT: moveColumn(1, true); break;
		case ST.LINE_START: moveToLineEdge(true, false); break;
		case ST.SELECT_LINE_START: moveToLineEdge(true, true); break;
		case ST.LINE_END: moveToLineEdge(false, false); break;
		case ST.SELECT_LINE_END: moveToLineEdge(false, true); break;
		case ST.PAGE_UP: movePage(-1, false); break;
		case ST.SELECT_PAGE_UP: movePage(-1, true); break;
		case ST.PAGE_DOWN: movePage(1, false); break;
		case ST.SELECT_PAGE_DOWN: movePage(1, true); break;
		case ST.TEXT_START: moveCaret(0, false); break;
		case ST.SELECT_TEXT_START: moveCaret(0, true); break;
		case ST.TEXT_END: moveCaret(fContent.getCharCount(), false); break;
		case ST.SELECT_TEXT_END: moveCaret(fContent.getCharCount(), true); break;
		case ST.WINDOW_START: moveCaret(getOffsetAtPoint(getClientArea().width / 2, 0), false); break;
		case ST.SELECT_WINDOW_START: moveCaret(getOffsetAtPoint(getClientArea().width / 2, 0), true); break;
		case ST.WINDOW_END: moveCaret(getOffsetAtPoint(getClientArea().width / 2, getClientArea().height - 1), false); break;
		case ST.SELECT_WINDOW_END: moveCaret(getOffsetAtPoint(getClientArea().width / 2, getClientArea().height - 1), true); break;
		case ST.WORD_PREVIOUS: moveCaret(getWordPrevious(fCaretOffset), false); break;
		case ST.SELECT_WORD_PREVIOUS: moveCaret(getWordPrevious(fCaretOffset), true); break;
		case ST.WORD_NEXT: moveCaret(getWordNext(fCaretOffset), false); break;
		case ST.SELECT_WORD_NEXT: moveCaret(getWordNext(fCaretOffset), true); break;
		case ST.SELECT_ALL: selectAll(); break;
		case ST.CUT: cut(); break;
		case ST.COPY: copy(); break;
		case ST.PASTE: paste(); break;
		case ST.DELETE_PREVIOUS: deletePrevious(false); break;
		case ST.DELETE_NEXT: deleteNext(false); break;
		case ST.DELETE_WORD_PREVIOUS: deletePrevious(true); break;
		case ST.DELETE_WORD_NEXT: deleteNext(true); break;
		}
	}

	private void selectAll() {
		if (!fSelectable) {
			return;
		}
		setSelectionRange(0, fContent.getCharCount());
		// setSelectionRange sends no SWT.Selection event, so select-all sends one itself.
		sendSelectionEvent();
	}

	private void copy() {
		if (fSelection.x == fSelection.y) {
			return;
		}
		Clipboard clipboard = new Clipboard(getDisplay());
		try {
			// U+FFFC object replacement characters are removed, so only plain text reaches the
			// clipboard.
			String text = fContent.getTextRange(fSelection.x, fSelection.y - fSelection.x).replace("\uFFFC", "");
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			// A Clipboard holds native resources and is released even when setting the contents
			// fails.
			clipboard.dispose();
		}
	}

	private void cut() {
		if (!fEditable || fSelection.x == fSelection.y) {
			return;
		}
		// The text is copied before the delete goes through modifyContent, so it is on the
		// clipboard even if a Verify listener refuses the delete.
		copy();
		modifyContent(fSelection.x, fSelection.y, "");
	}

	private void paste() {
		if (!fEditable) {
			return;
		}
		Clipboard clipboard = new Clipboard(getDisplay());
		try {
			String text = (String) clipboard.getContents(TextTransfer.getInstance());
			if (text != null && text.length() > 0) {
				// Every line break form becomes LF first, then the content's delimiter; CRLF is
				// replaced before lone CR so it does not turn into two breaks.
				text = text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", fContent.getLineDelimiter());
				modifyContent(fSelection.x, fSelection.y, text);
			}
		} finally {
			clipboard.dispose();
		}
	}

	private void moveCaret(int offset, boolean extend) {
		setCaret(offset, extend, true);
		fColumnX = -1;
		showOffset(fCaretOffset);
	}

	private void moveColumn(int direction, boolean extend) {
		int offset;
		if (!extend && fSelection.x != fSelection.y) {
			// an arrow key collapses the selection at its side
			offset = direction < 0 ? fSelection.x : fSelection.y;
		} else {
			offset = clampOffset(fCaretOffset + direction);
			// a surrogate pair is one character
			if (offset > 0 && offset < fContent.getCharCount()
					&& Character.isLowSurrogate(fContent.getTextRange(offset, 1).charAt(0))) {
				offset = clampOffset(offset + direction);
			}
		}
		moveCaret(offset, extend);
	}

	/**
	 * Moves by one wrapped line while keeping the column: the first move records the caret's x and
	 * later ones reuse fColumnX. Leaving a paragraph goes to the neighbouring paragraph's nearest
	 * line, its last line going up and its first going down, and beyond the first or last
	 * paragraph the caret goes to the text's start or end. The first paragraph's layout is
	 * released before the target paragraph's is taken.
	 */
	private void moveLine(int direction, boolean extend) {
		validateLayout();
		int paragraph = fContent.getLineAtOffset(fCaretOffset);
		int paragraphOffset = fContent.getOffsetAtLine(paragraph);
		ParagraphTextLayout layout = getParagraphLayout(paragraph);
		int line;
		double x;
		try {
			line = layout.getLineIndex(fCaretOffset - paragraphOffset);
			x = fColumnX >= 0 ? fColumnX : layout.getLocation(fCaretOffset - paragraphOffset, false).x;
			line += direction;
			if (line < 0 || line >= layout.getLineCount()) {
				paragraph += direction;
				if (paragraph < 0) {
					moveCaret(0, extend);
					// Set after moveCaret, which clears it, so repeated moves keep the column.
					fColumnX = x;
					return;
				}
				if (paragraph >= fContent.getLineCount()) {
					moveCaret(fContent.getCharCount(), extend);
					fColumnX = x;
					return;
				}
				line = -1;
			}
		} finally {
			releaseParagraphLayout(layout);
		}
		paragraphOffset = fContent.getOffsetAtLine(paragraph);
		layout = getParagraphLayout(paragraph);
		int offset;
		try {
			if (line < 0) {
				line = direction > 0 ? 0 : layout.getLineCount() - 1;
			}
			// The target offset is the one nearest to the remembered x on that line.
			offset = paragraphOffset + getOffsetInLine(layout, line, x);
		} finally {
			releaseParagraphLayout(layout);
		}
		moveCaret(offset, extend);
		fColumnX = x;
	}

	/**
	 * Line offsets hold every line start plus the paragraph end, so line + 1 is always a valid
	 * index; with {0, 40, 62}, End on the first line goes to 39 and on the last line to 62.
	 */
	private void moveToLineEdge(boolean start, boolean extend) {
		validateLayout();
		int paragraph = fContent.getLineAtOffset(fCaretOffset);
		int paragraphOffset = fContent.getOffsetAtLine(paragraph);
		ParagraphTextLayout layout = getParagraphLayout(paragraph);
		int offset;
		try {
			int[] lineOffsets = layout.getLineOffsets();
			int line = layout.getLineIndex(fCaretOffset - paragraphOffset);
			if (start) {
				offset = lineOffsets[line];
			} else {
				offset = lineOffsets[line + 1];
				// the end of a wrapped line is before its trailing space
				if (line + 1 < layout.getLineCount() && offset > lineOffsets[line]) {
					offset--;
				}
			}
		} finally {
			releaseParagraphLayout(layout);
		}
		moveCaret(paragraphOffset + offset, extend);
	}

	/**
	 * Scrolls by one client-area height and puts the caret at the widget point it had before, the
	 * middle of its line; when the scroll is clamped at either end, the caret may land on the same
	 * offset.
	 */
	private void movePage(int direction, boolean extend) {
		int height = getClientArea().height;
		Rectangle2D.Double caret = getCaretRectangle(fCaretOffset);
		int x = (int) Math.round(caret.x);
		int y = (int) Math.round(caret.y + caret.height / 2);
		scrollVertically(fTopPixel + direction * height, true);
		setCaret(getOffsetAtPoint(x, y), extend, true);
		showOffset(fCaretOffset);
	}

	/**
	 * Skips the run of word or non-word characters at the offset, then any whitespace after it; at
	 * a paragraph's end it steps over the line delimiter. In "foo, bar" it goes from 0 to 3 and
	 * from 3 to 5.
	 */
	private int getWordNext(int offset) {
		int count = fContent.getCharCount();
		if (offset >= count) {
			return count;
		}
		int paragraph = fContent.getLineAtOffset(offset);
		int paragraphOffset = fContent.getOffsetAtLine(paragraph);
		String line = fContent.getLine(paragraph);
		int i = offset - paragraphOffset;
		if (i >= line.length()) {
			return Math.min(count, offset + fContent.getLineDelimiter().length());
		}
		boolean word = isWordChar(line.charAt(i));
		while (i < line.length() && isWordChar(line.charAt(i)) == word && !Character.isWhitespace(line.charAt(i))) {
			i++;
		}
		while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
			i++;
		}
		return paragraphOffset + i;
	}

	/**
	 * Skips whitespace before the offset, then one run of word or non-word characters; at a
	 * paragraph's start it steps back over the delimiter. In "foo, bar" it goes from 8 to 5, then
	 * 3, then 0.
	 */
	private int getWordPrevious(int offset) {
		if (offset <= 0) {
			return 0;
		}
		int paragraph = fContent.getLineAtOffset(offset);
		int paragraphOffset = fContent.getOffsetAtLine(paragraph);
		String line = fContent.getLine(paragraph);
		int i = offset - paragraphOffset;
		if (i == 0) {
			return Math.max(0, offset - fContent.getLineDelimiter().length());
		}
		// Keeps the index inside the line text when the offset lies within a multi-character
		// delimiter.
		i = Math.min(i, line.length());
		while (i > 0 && Character.isWhitespace(line.charAt(i - 1))) {
			i--;
		}
		if (i > 0) {
			boolean word = isWordChar(line.charAt(i - 1));
			while (i > 0 && isWordChar(line.charAt(i - 1)) == word && !Character.isWhitespace(line.charAt(i - 1))) {
				i--;
			}
		}
		return paragraphOffset + i;
	}

	private static boolean isWordChar(char c) {
		// The apostrophe counts as part of a word, so "don't" is one word.
		return Character.isLetterOrDigit(c) || c == '_' || c == '\'';
	}

	/**
	 * On or right after a word character the whole word around the offset is selected; anywhere
	 * else the selection collapses at the offset. The anchor is set first, then setCaret with
	 * extend spans the selection and sends the events.
	 */
	private void selectWord(int offset) {
		int paragraph = fContent.getLineAtOffset(offset);
		int paragraphOffset = fContent.getOffsetAtLine(paragraph);
		String line = fContent.getLine(paragraph);
		int i = offset - paragraphOffset;
		int start = i, end = i;
		if (i < line.length() && isWordChar(line.charAt(i)) || i > 0 && i <= line.length() && isWordChar(line.charAt(i - 1))) {
			while (start > 0 && isWordChar(line.charAt(start - 1))) {
				start--;
			}
			while (end < line.length() && isWordChar(line.charAt(end))) {
				end++;
			}
		}
		fSelectionAnchor = clampOffset(paragraphOffset + start);
		setCaret(paragraphOffset + end, true, true);
	}

	//
	// Editing
	//

	private void deletePrevious(boolean word) {
		if (!fEditable) {
			return;
		}
		if (fSelection.x != fSelection.y) {
			modifyContent(fSelection.x, fSelection.y, "");
		} else if (fCaretOffset > 0) {
			int start = word ? getWordPrevious(fCaretOffset) : fCaretOffset - 1;
			// A low surrogate at start means the character before it is the high half of a pair,
			// which is deleted along with it.
			if (!word && start > 0 && Character.isLowSurrogate(fContent.getTextRange(start, 1).charAt(0))) {
				start--;
			}
			modifyContent(start, fCaretOffset, "");
		}
	}

	private void deleteNext(boolean word) {
		if (!fEditable) {
			return;
		}
		if (fSelection.x != fSelection.y) {
			modifyContent(fSelection.x, fSelection.y, "");
		} else if (fCaretOffset < fContent.getCharCount()) {
			int end = word ? getWordNext(fCaretOffset) : fCaretOffset + 1;
			// A low surrogate at end belongs to the character being deleted, so end moves past it.
			if (!word && end < fContent.getCharCount() && Character.isLowSurrogate(fContent.getTextRange(end, 1).charAt(0))) {
				end++;
			}
			modifyContent(fCaretOffset, Math.min(end, fContent.getCharCount()), "");
		}
	}

	/**
	 * Replaces start..end with text after the SWT.Verify listeners agreed (they may change text
	 * and range); the caret goes behind the new text.
	 */
	private void modifyContent(int start, int end, String text) {
		// SWT.Verify listeners see the range and text first and may change or veto them.
		Event event = new Event();
		event.start = start;
		event.end = end;
		event.text = text;
		event.doit = true;
		notifyListeners(SWT.Verify, event);
		// A listener can cancel with doit, clear the text, or dispose the widget; each ends the
		// edit here.
		if (!event.doit || event.text == null || isDisposed()) {
			return;
		}
		// Listeners may have swapped or moved the ends, so they are sorted and clamped; an empty
		// range with empty text changes nothing.
		int newStart = clampOffset(Math.min(event.start, event.end));
		int newEnd = clampOffset(Math.max(event.start, event.end));
		if (newStart == newEnd && event.text.length() == 0) {
			return;
		}
		// Content listeners run during the replace and may dispose the widget, hence the check
		// after it.
		fContent.replaceTextRange(newStart, newEnd - newStart, event.text);
		if (isDisposed()) {
			return;
		}
		// The caret goes behind the new text: replacing 4..7 with "ab" puts it at 6.
		setCaret(newStart + event.text.length(), false, true);
		fColumnX = -1;
		showOffset(fCaretOffset);
		// SWT.Modify carries the range the new text now occupies.
		Event modify = new Event();
		modify.start = newStart;
		modify.end = newStart + event.text.length();
		notifyListeners(SWT.Modify, modify);
	}

	/**
	 * Runs before the content changes, so paragraph offsets are still read from the old text.
	 */
	private void handleTextChanging(TextChangingEvent event) {
		int paragraph = fContent.getLineAtOffset(event.start);
		int paragraphOffset = fContent.getOffsetAtLine(paragraph);
		// lastParagraph is the last old paragraph the replaced range reaches; lastEnd is the end
		// of its text, before the delimiter.
		int lastParagraph = Math.min(fContent.getLineCount() - 1, paragraph + event.replaceLineCount);
		int lastEnd = lastParagraph + 1 < fContent.getLineCount()
				? fContent.getOffsetAtLine(lastParagraph + 1) - fContent.getLineDelimiter().length()
				: fContent.getCharCount();
		// The old characters from the end of the replaced range to the end of that paragraph,
		// which remain after the change; replacing 2 characters at 10 in a paragraph ending at 20
		// gives 20 - 12 = 8.
		int reverseOffset = Math.max(0, lastEnd - (event.start + event.replaceCharCount));
		// a change of styles only reports the same text again
		boolean sameText = event.newText != null && event.replaceCharCount == event.newCharCount
				&& event.newText.equals(fContent.getTextRange(event.start, event.replaceCharCount));
		fTextRenderer.textChanging(event);
		// The renderer is told the first changed paragraph, the start within it, the last touched
		// paragraph, the length of the unchanged tail and the change in paragraph count.
		fContentRenderer.contentChanged(paragraph, event.start - paragraphOffset, lastParagraph, reverseOffset,
				event.newLineCount - event.replaceLineCount);

		if (sameText) {
			return;
		}
		// offsets behind the change move with it, offsets inside go behind the new text
		int delta = event.newCharCount - event.replaceCharCount;
		int changeEnd = event.start + event.replaceCharCount;
		int newEnd = event.start + event.newCharCount;
		fCaretOffset = shiftOffset(fCaretOffset, event.start, changeEnd, delta, newEnd);
		fSelectionAnchor = shiftOffset(fSelectionAnchor, event.start, changeEnd, delta, newEnd);
		fSelection = new Point(shiftOffset(fSelection.x, event.start, changeEnd, delta, newEnd),
				shiftOffset(fSelection.y, event.start, changeEnd, delta, newEnd));
	}

	/**
	 * Example with 10..14 replaced by 6 characters (delta 2, newEnd 16): 20 becomes 22, 12 becomes
	 * 16, and 10 and anything before stay. An offset equal to start never moves, so text inserted
	 * at the caret ends up after it until setCaret moves it.
	 */
	private static int shiftOffset(int offset, int start, int end, int delta, int newEnd) {
		if (offset >= end && offset > start) {
			return offset + delta;
		}
		if (offset > start) {
			return newEnd;
		}
		return offset;
	}

	private void handleTextChanged() {
		contentLayoutChanged();
	}

	/**
	 * A whole new text puts caret and selection back at 0, while the scroll position is left to
	 * contentLayoutChanged to clamp.
	 */
	private void handleTextSet() {
		fTextRenderer.setContent(fContent);
		fContentRenderer.setContent(fContent);
		fCaretOffset = fSelectionAnchor = 0;
		fSelection = new Point(0, 0);
		contentLayoutChanged();
	}

	/**
	 * After text, pages or scale changed: new sizes, scroll bars, caret and a redraw (deferred in a
	 * transaction).
	 */
	private void contentLayoutChanged() {
		if (isDisposed()) {
			return;
		}
		if (fTransactionCount > 0) {
			fTransactionChanges = true;
			return;
		}
		Rectangle area = getClientArea();
		// The viewport width excludes the horizontal margins.
		fPageLayouter.setViewPortSize(area.width - fLeftMargin - fRightMargin, area.height);
		// The text may have shrunk, so all stored offsets are clamped to it again.
		fCaretOffset = clampOffset(fCaretOffset);
		fSelectionAnchor = clampOffset(fSelectionAnchor);
		fSelection = new Point(clampOffset(fSelection.x), clampOffset(fSelection.y));
		updateScrollBars();
		updateCaret();
		redraw();
	}

	/**
	 * Asks for the page count so the renderer's pagination is current before geometry is read; the
	 * count itself is dropped.
	 */
	private void validateLayout() {
		fContentRenderer.countPages();
	}

	//
	// Geometry helpers
	//

	private int clampOffset(int offset) {
		// Valid offsets run from 0 to charCount inclusive, charCount being the position after the
		// last character.
		return Math.max(0, Math.min(offset, fContent.getCharCount()));
	}

	/**
	 * Adding this to an image x gives the widget x.
	 */
	private double getImageToWidgetX() {
		return fLeftMargin - fHorizontalPixel;
	}

	private double getImageToWidgetY() {
		return fTopMargin - fTopPixel;
	}

	/**
	 * Negative sizes become 0, and the rectangle is rounded outward to whole pixels.
	 */
	private static Rectangle roundOuter(double x, double y, double width, double height) {
		return com.obrivik.textengine.CoordinateMapper.roundRectangle(new Rectangle2D.Double(x, y, Math.max(0, width), Math.max(0, height)),
				com.obrivik.textengine.CoordinateMapper.RoundingMode.OUTER);
	}

	/**
	 * The unscaled layout of a paragraph as the pages use it; give it back with
	 * releaseParagraphLayout.
	 */
	private ParagraphTextLayout getParagraphLayout(int paragraph) {
		// Laid out in content units, left to right, wrapped at the net page width; every caller
		// here returns the layout through releaseParagraphLayout in a finally block.
		return fTextRenderer.getTextLayout(paragraph, SWT.LEFT_TO_RIGHT, fContentRenderer.getNetPageWidth());
	}

	private void releaseParagraphLayout(ParagraphTextLayout layout) {
		fTextRenderer.disposeTextLayout(layout);
	}

	/**
	 * The caret at offset in widget pixels: x, line top and line height.
	 */
	private Rectangle2D.Double getCaretRectangle(int offset) {
		validateLayout();
		offset = clampOffset(offset);
		// With no pages the caret sits at the image origin in widget pixels, one pixel square.
		if (fContentRenderer.countPages() == 0) {
			return new Rectangle2D.Double(getImageToWidgetX(), getImageToWidgetY(), 1, 1);
		}
		int paragraph = fContent.getLineAtOffset(offset);
		ParagraphTextLayout layout = getParagraphLayout(paragraph);
		try {
			int inParagraph = offset - fContent.getOffsetAtLine(paragraph);
			int line = layout.getLineIndex(inParagraph);
			Point2D.Double location = layout.getLocation(inParagraph, false);
			Rectangle2D.Double lineBounds = layout.getLineBounds(line);
			// The layouter gives the line's position on its page in content units; the offset
			// within the line is never negative. The result is mapped to image pixels and then
			// moved to widget pixels.
			double x = fPageLayouter.getLineX(paragraph, line) + location.x;
			double y = fPageLayouter.getLineY(paragraph, line) + Math.max(0, location.y - lineBounds.y);
			double height = layout.getLineHeight(line);
			return new Rectangle2D.Double(fContentToImageMapper.mapX(x) + getImageToWidgetX(),
					fContentToImageMapper.mapY(y) + getImageToWidgetY(), 1, fContentToImageMapper.mapHeight(height));
		} finally {
			releaseParagraphLayout(layout);
		}
	}

	/**
	 * The offset nearest to a widget point.
	 */
	private int getOffsetAtPoint(int x, int y) {
		validateLayout();
		if (fContentRenderer.countPages() == 0 || fContent.getLineCount() == 0) {
			return 0;
		}
		LocationInfo info = fPageLayouter.getLocationInfoForPoint(x - getImageToWidgetX(), y - getImageToWidgetY());
		int paragraph = info.getParagraph();
		// A point before the first paragraph gives 0, one after the last gives the end of the
		// text.
		if (paragraph < 0) {
			return 0;
		}
		if (paragraph >= fContent.getLineCount()) {
			return fContent.getCharCount();
		}
		ParagraphTextLayout layout = getParagraphLayout(paragraph);
		try {
			// The line from the hit test is clamped to the lines this layout has.
			int line = Math.max(0, Math.min(info.getLine(), layout.getLineCount() - 1));
			return fContent.getOffsetAtLine(paragraph) + getOffsetInLine(layout, line, info.getLineRelativeX());
		} finally {
			releaseParagraphLayout(layout);
		}
	}

	/**
	 * The offset in a paragraph layout nearest to x on the given line.
	 */
	private static int getOffsetInLine(TextLayout layout, int line, double x) {
		// Line offsets hold each line start plus the paragraph end; line + 1 is capped at the last
		// entry.
		int[] lineOffsets = layout.getLineOffsets();
		int lineStart = lineOffsets[line];
		int lineEnd = lineOffsets[Math.min(line + 1, lineOffsets.length - 1)];
		// An empty paragraph has only offset 0.
		if (layout.getText().length() == 0) {
			return 0;
		}
		Rectangle2D.Double bounds = layout.getLineBounds(line);
		int[] trailing = new int[1];
		// The hit test uses the line's vertical middle; a negative result means no character was
		// hit, and x then picks the line's start or end.
		int offset = layout.getOffset(x, bounds.y + bounds.height / 2, trailing);
		if (offset < 0) {
			offset = x <= bounds.x ? lineStart : lineEnd;
		} else {
			offset += trailing[0];
		}
		int maxOffset = line + 1 < layout.getLineCount() && lineEnd > lineStart ? lineEnd - 1 : lineEnd;
		return Math.max(lineStart, Math.min(offset, maxOffset));
	}

	/**
	 * Scrolls so that the caret at offset is visible.
	 */
	private void showOffset(int offset) {
		// Inside a transaction the scroll waits for endTransaction.
		if (isInTransaction()) {
			fShowCaretPending = true;
			return;
		}
		Rectangle area = getClientArea();
		if (area.height <= 0) {
			// not laid out yet: there is no view to scroll the caret into
			return;
		}
		if (offset == 0) {
			// the start of the text shows the top of the first page
			scrollVertically(0, true);
		}
		Rectangle2D.Double caret = getCaretRectangle(offset);
		if (caret.y < 0) {
			// The caret ends up kLineScrollStep pixels inside the area: a caret at y -5 scrolls up
			// by 25.
			scrollVertically(fTopPixel + (int) Math.floor(caret.y) - kLineScrollStep, true);
		} else if (caret.y + caret.height > area.height) {
			scrollVertically(fTopPixel + (int) Math.ceil(caret.y + caret.height - area.height) + kLineScrollStep, true);
		}
		caret = getCaretRectangle(offset);
		if (caret.x < 0) {
			scrollHorizontally(fHorizontalPixel + (int) Math.floor(caret.x) - kLineScrollStep, true);
		} else if (caret.x + 2 > area.width) {
			scrollHorizontally(fHorizontalPixel + (int) Math.ceil(caret.x + 2 - area.width) + kLineScrollStep, true);
		}
	}

	//
	// Scrolling
	//

	private int getContentHeight() {
		// Height of all pages in the image plus the top and bottom margins; with no pages just the
		// margins.
		validateLayout();
		if (fContentRenderer.countPages() == 0) {
			return fTopMargin + fBottomMargin;
		}
		Rectangle bounds = fPageLayouter.getBoundsInImage();
		return bounds.y + bounds.height + fTopMargin + fBottomMargin;
	}

	private int getContentWidth() {
		validateLayout();
		if (fContentRenderer.countPages() == 0) {
			return fLeftMargin + fRightMargin;
		}
		Rectangle bounds = fPageLayouter.getBoundsInImage();
		return bounds.x + bounds.width + fLeftMargin + fRightMargin;
	}

	private ScrollBar getVerticalScrollBar() {
		// Falls back to the widget's own bar once the other scrollable is disposed.
		return fScrollable != null && !fScrollable.isDisposed() ? fScrollable.getVerticalBar() : getVerticalBar();
	}

	private ScrollBar getHorizontalScrollBar() {
		return fScrollable != null && !fScrollable.isDisposed() ? fScrollable.getHorizontalBar() : getHorizontalBar();
	}

	/**
	 * A bar may be null when its scrollable was not created with one.
	 */
	private void attachScrollBars() {
		ScrollBar bar = getVerticalScrollBar();
		if (bar != null) {
			bar.addListener(SWT.Selection, fScrollBarListener);
		}
		bar = getHorizontalScrollBar();
		if (bar != null) {
			bar.addListener(SWT.Selection, fScrollBarListener);
		}
	}

	private void detachScrollBars() {
		ScrollBar bar = getVerticalScrollBar();
		if (bar != null && !bar.isDisposed()) {
			bar.removeListener(SWT.Selection, fScrollBarListener);
		}
		bar = getHorizontalScrollBar();
		if (bar != null && !bar.isDisposed()) {
			bar.removeListener(SWT.Selection, fScrollBarListener);
		}
	}

	private void updateScrollBars() {
		if (isInTransaction()) {
			return;
		}
		Rectangle area = getClientArea();
		// If the content shrank, the scroll position is pulled back first.
		int maxTop = Math.max(0, getContentHeight() - area.height);
		if (fTopPixel > maxTop) {
			scrollVertically(maxTop, true);
		}
		int maxLeft = Math.max(0, getContentWidth() - area.width);
		if (fHorizontalPixel > maxLeft) {
			scrollHorizontally(maxLeft, true);
		}
		ScrollBar bar = getVerticalScrollBar();
		if (bar != null && !bar.isDisposed()) {
			int height = Math.max(1, area.height);
			// Selection, minimum 0, maximum the content height but at least the area, thumb the
			// area, increment one step, page increment the area less one step; a 600-pixel area
			// over 2000 pixels of content gives maximum 2000, thumb 600 and page step 580.
			bar.setValues(fTopPixel, 0, Math.max(height, getContentHeight()), height, kLineScrollStep, Math.max(1, height - kLineScrollStep));
		}
		bar = getHorizontalScrollBar();
		if (bar != null && !bar.isDisposed()) {
			int width = Math.max(1, area.width);
			bar.setValues(fHorizontalPixel, 0, Math.max(width, getContentWidth()), width, kLineScrollStep, Math.max(1, width - kLineScrollStep));
		}
	}

	/**
	 * Clamped to 0 through content height less area; dy is the amount the content moves down,
	 * positive when scrolling toward the top.
	 */
	private void scrollVertically(int pixel, boolean updateBar) {
		int maxTop = Math.max(0, getContentHeight() - getClientArea().height);
		pixel = Math.max(0, Math.min(pixel, maxTop));
		int dy = fTopPixel - pixel;
		if (dy == 0) {
			return;
		}
		fTopPixel = pixel;
		if (updateBar) {
			ScrollBar bar = getVerticalScrollBar();
			if (bar != null && !bar.isDisposed()) {
				bar.setSelection(pixel);
			}
		}
		scrolled(0, dy);
	}

	private void scrollHorizontally(int pixel, boolean updateBar) {
		int maxLeft = Math.max(0, getContentWidth() - getClientArea().width);
		pixel = Math.max(0, Math.min(pixel, maxLeft));
		int dx = fHorizontalPixel - pixel;
		if (dx == 0) {
			return;
		}
		fHorizontalPixel = pixel;
		if (updateBar) {
			ScrollBar bar = getHorizontalScrollBar();
			if (bar != null && !bar.isDisposed()) {
				bar.setSelection(pixel);
			}
		}
		scrolled(dx, 0);
	}

	/**
	 * Nothing is copied on screen: the whole widget redraws, and scroll listeners get the amounts
	 * the content moved.
	 */
	private void scrolled(int dx, int dy) {
		updateCaret();
		redraw();
		for (ScrollListener listener : fScrollListeners) {
			listener.controlScrolled(this, dx, dy);
		}
	}

	//
	// Event handling
	//

	private void handlePaint(Event event) {
		Rectangle area = getClientArea();
		if (area.width <= 0 || area.height <= 0) {
			return;
		}
		// The off-screen image only grows: it is replaced when the client area is larger in either
		// direction and kept when the widget shrinks.
		if (fImage == null || fImage.isDisposed() || fImage.getBounds().width < area.width
				|| fImage.getBounds().height < area.height) {
			if (fImage != null) {
				// The renderer is detached before the old image is disposed.
				fRenderer.attachToImage(null);
				fImage.dispose();
			}
			fImage = fTextEngine.createImage(area.width, area.height);
			fRenderer.attachToImage(fImage);
		}
		Rectangle clip = new Rectangle(event.x, event.y, event.width, event.height).intersection(area);
		if (clip.isEmpty()) {
			return;
		}
		// The background around the pages is filled first, and the pages are painted over it.
		fRenderer.unsetClipping();
		fRenderer.setBackground(toTextEngineColor(fNonPageBackground));
		fRenderer.fillRectangle(clip.x, clip.y, clip.width, clip.height);
		if (fContentRenderer.countPages() > 0) {
			int imageToWidgetX = (int) getImageToWidgetX();
			int imageToWidgetY = (int) getImageToWidgetY();
			Rectangle imageClip = new Rectangle(clip.x - imageToWidgetX, clip.y - imageToWidgetY, clip.width, clip.height);
			// The pages under the clip's top and bottom rows bound the range the renderer has to
			// lay out.
			Point2D.Double top = new Point2D.Double(0, imageClip.y);
			Point2D.Double bottom = new Point2D.Double(0, imageClip.y + imageClip.height - 1);
			int firstPage = fPageLayouter.getPageIndexForPoint(top, true);
			int lastPage = fPageLayouter.getPageIndexForPoint(bottom, true);
			fContentRenderer.setVisiblePageRange(firstPage, lastPage);
			// The paragraph at the clip's top edge is remembered for getTopIndex.
			fTopIndex = fPageLayouter.getLocationInfoForPoint(0, Math.max(0, imageClip.y)).getParagraph();
			fRenderer.setClipping(clip);
			fPageLayouter.paint(fRenderer, imageClip, new Point(-imageToWidgetX, -imageToWidgetY),
					toTextEngineColor(fNonPageBackground), getTextBackground(),
					toTextEngineColor(getForeground()));
			fRenderer.unsetClipping();
		}
		GC gc = event.gc;
		// Only the clipped region is copied from the image to the widget, at the same coordinates.
		fImage.draw(gc, clip.x, clip.y, clip.width, clip.height, clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 * Also reached from setMargins; a fit mode recomputes the scale before the layout update.
	 */
	private void handleResize() {
		if (isDisposed()) {
			return;
		}
		if (fResizeMode != ResizeMode.NONE) {
			applyResizeMode();
		}
		contentLayoutChanged();
	}

	/**
	 * fHandlingKeyPressed is true for the whole key handling, which isHandlingKeyPressed reports
	 * to code called from here. Verify key listeners see the key first; any of them can cancel it
	 * or dispose the widget, and their changes to character, key code and state mask are copied
	 * back.
	 */
	private void handleKeyDown(Event event) {
		fHandlingKeyPressed = true;
		try {
			if (!fVerifyKeyListeners.isEmpty()) {
				VerifyEvent verifyEvent = new VerifyEvent(event);
				verifyEvent.doit = true;
				for (VerifyKeyListener listener : fVerifyKeyListeners) {
					listener.verifyKey(verifyEvent);
					if (!verifyEvent.doit || isDisposed()) {
						return;
					}
				}
				event.character = verifyEvent.character;
				event.keyCode = verifyEvent.keyCode;
				event.stateMask = verifyEvent.stateMask;
			}
			handleKey(event);
		} finally {
			fHandlingKeyPressed = false;
		}
	}

	/**
	 * A binding is looked up by key code with modifiers, then by character, then by key code as a
	 * letter; with Ctrl, a control character maps back to its letter, so Ctrl+C's character 3
	 * becomes 3 + 'a' - 1 = 'c'.
	 */
	private void handleKey(Event event) {
		int modifiers = event.stateMask & SWT.MODIFIER_MASK;
		int action = SWT.NULL;
		if (event.keyCode != 0) {
			action = getKeyBinding(event.keyCode | modifiers);
		}
		if (action == SWT.NULL && event.character != 0) {
			char c = event.character;
			// with Ctrl the character is a control code; bindings name the letter
			if ((event.stateMask & SWT.CTRL) != 0 && c <= 31) {
				c = (char) (c + 'a' - 1);
			}
			action = getKeyBinding(c | modifiers);
			if (action == SWT.NULL && event.keyCode >= 'a' && event.keyCode <= 'z') {
				action = getKeyBinding(event.keyCode | modifiers);
			}
		}
		if (action != SWT.NULL) {
			invokeAction(action);
			return;
		}
		char c = event.character;
		// Ctrl or Alt alone blocks typing; both pressed together do not.
		boolean ctrlOrAlt = (event.stateMask & (SWT.CTRL | SWT.ALT)) != 0 && (event.stateMask & (SWT.CTRL | SWT.ALT)) != (SWT.CTRL | SWT.ALT);
		if (c == 0 || ctrlOrAlt || !fEditable) {
			return;
		}
		// Enter inserts the content's line delimiter rather than the CR or LF typed.
		if (c == SWT.CR || c == SWT.LF) {
			modifyContent(fSelection.x, fSelection.y, fContent.getLineDelimiter());
		} else if (c == SWT.TAB || c >= ' ' && c != SWT.DEL) {
			modifyContent(fSelection.x, fSelection.y, String.valueOf(c));
		}
	}

	/**
	 * Setting doit to false keeps the key in the widget instead of moving focus: always for Return
	 * and page traversal, and for Tab without modifiers only when editable.
	 */
	private void handleTraverse(Event event) {
		switch (event.detail) {
		case SWT.TRAVERSE_RETURN:
		case SWT.TRAVERSE_PAGE_NEXT:
		case SWT.TRAVERSE_PAGE_PREVIOUS:
			event.doit = false;
			break;
		case SWT.TRAVERSE_TAB_NEXT:
		case SWT.TRAVERSE_TAB_PREVIOUS:
			if (fEditable && (event.stateMask & SWT.MODIFIER_MASK) == 0) {
				event.doit = false;
			}
			break;
		}
	}

	/**
	 * Every listener is asked even after one refuses; the result is true only if all agreed.
	 */
	private boolean verifyMouse(Event event, int type) {
		if (fVerifyMouseListeners.isEmpty()) {
			return true;
		}
		MouseEvent mouseEvent = new MouseEvent(event);
		boolean doit = true;
		for (VerifyMouseListener listener : fVerifyMouseListeners) {
			switch (type) {
			case SWT.MouseDown:
				doit &= listener.verifyMouseDown(mouseEvent);
				break;
			case SWT.MouseUp:
				doit &= listener.verifyMouseUp(mouseEvent);
				break;
			default:
				doit &= listener.verifyMouseMove(mouseEvent);
				break;
			}
		}
		return doit;
	}

	/**
	 * Only button 1 moves the caret: a double click selects a word, a triple click the paragraph,
	 * and MOD2 extends the selection. A plain click inside the selection only records
	 * fPendingClickOffset, so a drag of the selection can start; mouse up then places the caret
	 * unless DragDetect cleared it.
	 */
	private void handleMouseDown(Event event) {
		if (!verifyMouse(event, SWT.MouseDown) || isDisposed()) {
			return;
		}
		if (event.button != 1) {
			return;
		}
		forceFocus();
		int offset = getOffsetAtPoint(event.x, event.y);
		fPendingClickOffset = -1;
		if (event.count == 2 && fSelectable) {
			selectWord(offset);
			return;
		}
		if (event.count >= 3 && fSelectable) {
			int paragraph = fContent.getLineAtOffset(offset);
			fSelectionAnchor = fContent.getOffsetAtLine(paragraph);
			// The paragraph's text is selected without its delimiter, the caret at its end.
			setCaret(fSelectionAnchor + fContent.getLine(paragraph).length(), true, true);
			return;
		}
		fMouseDown = true;
		fPendingClickOffset = -1;
		boolean extend = (event.stateMask & SWT.MOD2) != 0 && fSelectable;
		if (!extend && fSelection.x != fSelection.y && offset > fSelection.x && offset < fSelection.y) {
			fPendingClickOffset = offset;
			return;
		}
		setCaret(offset, extend, true);
		fColumnX = -1;
	}

	/**
	 * A pending click lands here; verify listeners are told about the mouse up afterwards.
	 */
	private void handleMouseUp(Event event) {
		fMouseDown = false;
		if (fPendingClickOffset >= 0) {
			setCaret(fPendingClickOffset, false, true);
			fPendingClickOffset = -1;
			fColumnX = -1;
		}
		verifyMouse(event, SWT.MouseUp);
	}

	/**
	 * Drag-selects only while button 1 is held after a mouse down here and no pending click waits
	 * for a drag. Above or below the area it scrolls by the distance outside, 15 pixels above
	 * scrolling up 15, then y is clamped into the area for the hit test.
	 */
	private void handleMouseMove(Event event) {
		if (!verifyMouse(event, SWT.MouseMove) || isDisposed()) {
			return;
		}
		if (!fMouseDown || (event.stateMask & SWT.BUTTON1) == 0 || !fSelectable || fPendingClickOffset >= 0) {
			return;
		}
		Rectangle area = getClientArea();
		if (event.y < 0) {
			scrollVertically(fTopPixel + event.y, true);
		} else if (event.y > area.height) {
			scrollVertically(fTopPixel + event.y - area.height, true);
		}
		int y = Math.max(0, Math.min(event.y, area.height - 1));
		setCaret(getOffsetAtPoint(event.x, y), true, true);
	}

	/**
	 * With MOD1 the wheel does nothing here; otherwise each count scrolls kLineScrollStep pixels,
	 * positive counts toward the top, and doit false stops further handling.
	 */
	private void handleMouseWheel(Event event) {
		if (event.count == 0 || (event.stateMask & SWT.MOD1) != 0) {
			return;
		}
		scrollVertically(fTopPixel - event.count * kLineScrollStep, true);
		event.doit = false;
	}

	/**
	 * Releases the listeners first, then the renderers, the image, the engine and last the font
	 * cache the engine was built with.
	 */
	private void handleDispose() {
		detachScrollBars();
		fContent.removeTextChangeListener(fTextChangeListener);
		fContentRenderer.dispose();
		fTextRenderer.dispose();
		fRenderer.dispose();
		if (fImage != null) {
			fImage.dispose();
		}
		fTextEngine.dispose();
		fFontCache.dispose();
	}

	//
	// PagedTextRendererTarget
	//

	private static com.obrivik.textengine.Color toTextEngineColor(Color color) {
		// Copies the red, green and blue values into a text engine colour.
		return new com.obrivik.textengine.Color(color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * The paper of the pages is white; the widget background is what shows around them before the
	 * first paint.
	 */
	public com.obrivik.textengine.Color getTextBackground() {
		return com.obrivik.textengine.Color.WHITE;
	}

	public com.obrivik.textengine.Color getTextForeground() {
		return toTextEngineColor(getForeground());
	}

	public com.obrivik.textengine.Color getTextSelectionBackground() {
		return toTextEngineColor(getSelectionBackground());
	}

	public com.obrivik.textengine.Color getTextSelectionForeground() {
		return toTextEngineColor(getSelectionForeground());
	}

	/**
	 * The paragraph at the top of the view at the last paint.
	 */
	public int getTopIndex() {
		return fTopIndex;
	}

	public IME getInputMethodEditor() {
		return getIME();
	}

	/**
	 * The image is drawn to the widget pixel for pixel, without oversampling.
	 */
	public double getImageOversamplingX() {
		return 1.0;
	}

	public double getImageOversamplingY() {
		return 1.0;
	}

	/**
	 * Paragraph defaults for the renderer: left aligned, not justified, no indents or spacing, and
	 * wrapping at the net page width as in getParagraphLayout.
	 */
	public int getAlignment() {
		return SWT.LEFT;
	}

	public boolean getJustify() {
		return false;
	}

	public int getIndent() {
		return 0;
	}

	public int getLineSpacing() {
		return 0;
	}

	public double getWrapWidth() {
		return fContentRenderer.getNetPageWidth();
	}

	public int getWrapIndent() {
		return 0;
	}

	/**
	 * The text used when no content is set: plain lines, without styles.
	 */
	private static class PlainContent implements PagedTextContent {
		/**
		 * fLineOffsets holds each line's start and always has entry 0, so an empty text has one
		 * empty line.
		 */
		private final StringBuilder fText = new StringBuilder();
		private final List<Integer> fLineOffsets = new ArrayList<Integer>();
		private final ListenerList<TextChangeListener> fListeners = new ListenerList<TextChangeListener>();

		PlainContent() {
			indexLines();
		}

		private void indexLines() {
			fLineOffsets.clear();
			fLineOffsets.add(0);
			for (int i = 0; i < fText.length(); i++) {
				if (fText.charAt(i) == '\n') {
					fLineOffsets.add(i + 1);
				}
			}
		}

		public int getCharCount() {
			return fText.length();
		}

		public int getLineCount() {
			return fLineOffsets.size();
		}

		public String getLine(int lineIndex) {
			int start = fLineOffsets.get(lineIndex);
			// A line ends before its '\n'; the last line runs to the end of the text.
			int end = lineIndex + 1 < fLineOffsets.size() ? fLineOffsets.get(lineIndex + 1) - 1 : fText.length();
			return fText.substring(start, end);
		}

		public int getLineAtOffset(int offset) {
			int line = 0;
			// Linear search from the first line; an offset on a '\n' belongs to the line that
			// character ends.
			while (line + 1 < fLineOffsets.size() && fLineOffsets.get(line + 1) <= offset) {
				line++;
			}
			return line;
		}

		public int getOffsetAtLine(int lineIndex) {
			return fLineOffsets.get(lineIndex);
		}

		public String getLineDelimiter() {
			return "\n";
		}

		public String getTextRange(int start, int length) {
			return fText.substring(start, start + length);
		}

		/**
		 * Listeners hear textChanging before the change, with line counts taken as numbers of
		 * '\n', and textChanged after the text and line index are updated.
		 */
		public void replaceTextRange(int start, int replaceLength, String text) {
			TextChangingEvent event = new TextChangingEvent(this);
			event.start = start;
			event.replaceCharCount = replaceLength;
			event.newText = text;
			event.newCharCount = text.length();
			// Replacing "a\nb" with "x" gives replaceLineCount 1 and newLineCount 0.
			event.replaceLineCount = countLines(fText.substring(start, start + replaceLength));
			event.newLineCount = countLines(text);
			for (TextChangeListener listener : fListeners) {
				listener.textChanging(event);
			}
			fText.replace(start, start + replaceLength, text);
			indexLines();
			for (TextChangeListener listener : fListeners) {
				listener.textChanged(new TextChangedEvent(this));
			}
		}

		private static int countLines(String text) {
			int count = 0;
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '\n') {
					count++;
				}
			}
			return count;
		}

		/**
		 * A whole new text sends textSet only, so listeners do no per-range update.
		 */
		public void setText(String text) {
			fText.setLength(0);
			fText.append(text);
			indexLines();
			for (TextChangeListener listener : fListeners) {
				listener.textSet(new TextChangedEvent(this));
			}
		}

		/**
		 * Answering false means the line has no styles, so getObjectAtPoint finds no inline
		 * footnotes here.
		 */
		public boolean lineGetStyle(LineStyleEvent event) {
			return false;
		}

		public void addTextChangeListener(TextChangeListener listener) {
			fListeners.addListener(listener);
		}

		public void removeTextChangeListener(TextChangeListener listener) {
			fListeners.removeListener(listener);
		}
	}
}
