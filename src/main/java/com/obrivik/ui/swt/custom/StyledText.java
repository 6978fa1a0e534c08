package com.obrivik.ui.swt.custom;

import com.obrivik.ui.swt.pagedtext.VerifyMouseListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.custom.StyledTextLineSpacingProvider;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

/**
 * The StyledText the program's small editors are written against: SWT's StyledText plus action
 * invocation filters, open-link and caret-not-moved events, verify-mouse listeners, the scroll
 * bar of an outer control and a mode without selection. It carries SWT's class name, so the
 * callers only import it from here.
 */
public class StyledText extends org.eclipse.swt.custom.StyledText {

	/** SWT's own handling of these events is held back by verify-mouse listeners. */
	private static final int[] kVerifiedMouseEvents = { SWT.MouseDown, SWT.MouseUp, SWT.MouseMove, SWT.MouseDoubleClick };

	/** The widget's own empty content, shown again when an editor detaches its content. */
	private final StyledTextContent fDefaultContent;

	private final List<StyledTextActionInvocationFilter> fActionInvocationFilters = new ArrayList<StyledTextActionInvocationFilter>();
	private final List<VerifyMouseListener> fVerifyMouseListeners = new ArrayList<VerifyMouseListener>();
	private final List<OpenLinkListener> fOpenLinkListeners = new ArrayList<OpenLinkListener>();
	private final List<CaretNotMovedListener> fCaretNotMovedListeners = new ArrayList<CaretNotMovedListener>();
	private final List<ExtendedLineStyleListener> fExtendedLineStyleListeners = new ArrayList<ExtendedLineStyleListener>();
	private final LineStyleForwarder fLineStyleForwarder = new LineStyleForwarder();

	private final EventHandler fEventHandler = new EventHandler();

	private boolean fSelectable = true;
	private boolean fMouseDownVetoed;
	/** Offset of the last left mouse down; a mouse up at the same offset opens a link there. */
	private int fMouseDownOffset = -1;

	/** Outer control whose vertical scroll bar scrolls this text, or null. */
	private Scrollable fScrollable;

	/** Caret anchor set by setCaretAnchor; valid while the caret stays at fAnchorOffset. */
	private int fAnchorX;
	private int fAnchorY;
	private int fAnchorOffset = -1;

	public StyledText(Composite parent, int style) {
		super(parent, style);
		fDefaultContent = getContent();

		// SWT's own mouse listeners are called through one listener in their place, which asks the
		// verify-mouse listeners first. Listeners added later still get every event.
		for (int type : kVerifiedMouseEvents) {
			final Listener[] ownListeners = getListeners(type);
			for (Listener listener : ownListeners) {
				removeListener(type, listener);
			}
			addListener(type, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (verifyMouse(event)) {
						for (Listener listener : ownListeners) {
							listener.handleEvent(event);
						}
					}
				}
			});
		}
		addListener(SWT.MouseDown, fEventHandler);
		addListener(SWT.MouseUp, fEventHandler);
		addListener(SWT.Paint, fEventHandler);
		addListener(SWT.Resize, fEventHandler);
		addListener(SWT.Dispose, fEventHandler);
	}

	private class EventHandler implements Listener {
		@Override
		public void handleEvent(Event event) {
			switch (event.type) {
			case SWT.MouseDown:
				fMouseDownOffset = event.button == 1 ? getOffsetAtPoint(new Point(event.x, event.y)) : -1;
				break;
			case SWT.MouseUp:
				if (event.button == 1 && fMouseDownOffset >= 0
						&& fMouseDownOffset == getOffsetAtPoint(new Point(event.x, event.y))
						&& getSelectionCount() == 0) {
					openLinkAt(fMouseDownOffset);
				}
				fMouseDownOffset = -1;
				break;
			case SWT.Paint:
			case SWT.Resize:
				updateScrollable();
				break;
			case SWT.Selection:
				// the outer scroll bar was moved
				setTopPixel(((ScrollBar) event.widget).getSelection());
				break;
			case SWT.Dispose:
				setScrollable(null);
				break;
			}
		}
	}

	// ////////////////////////////////////////////////////////////
	// Content and styles
	// ////////////////////////////////////////////////////////////

	/**
	 * SWT refuses a null content; null puts the widget's own, emptied content back.
	 */
	@Override
	public void setContent(StyledTextContent content) {
		if (content == null) {
			fDefaultContent.setText("");
			content = fDefaultContent;
		}
		super.setContent(content);
	}

	public void addLineStyleListener(ExtendedLineStyleListener listener) {
		checkWidget();
		fExtendedLineStyleListeners.add(listener);
		if (fExtendedLineStyleListeners.size() == 1) {
			super.addLineStyleListener(fLineStyleForwarder);
			setLineSpacingProvider(fLineStyleForwarder);
		}
	}

	public void removeLineStyleListener(ExtendedLineStyleListener listener) {
		checkWidget();
		if (fExtendedLineStyleListeners.remove(listener) && fExtendedLineStyleListeners.isEmpty()) {
			super.removeLineStyleListener(fLineStyleForwarder);
			setLineSpacingProvider(null);
		}
	}

	/**
	 * Gives SWT the styles of the extended line style listeners: the values SWT's line style event
	 * has fields for, and the line spacing through SWT's line spacing provider. While a line style
	 * listener is set, stock SWT has no way to show a line's right indent, paragraph spacing (it
	 * takes no vertical indent from the listener) or line font.
	 */
	private class LineStyleForwarder implements org.eclipse.swt.custom.LineStyleListener, StyledTextLineSpacingProvider {
		private LineStyleEvent getLineStyle(int lineOffset, String lineText) {
			LineStyleEvent event = new LineStyleEvent();
			event.lineOffset = lineOffset;
			event.lineText = lineText;
			for (ExtendedLineStyleListener listener : fExtendedLineStyleListeners)
				listener.lineGetStyle(event);
			return event;
		}

		@Override
		public void lineGetStyle(org.eclipse.swt.custom.LineStyleEvent swtEvent) {
			LineStyleEvent event = getLineStyle(swtEvent.lineOffset, swtEvent.lineText);
			swtEvent.ranges = event.ranges;
			swtEvent.styles = event.styles;
			swtEvent.alignment = event.alignment;
			swtEvent.indent = event.indent;
			swtEvent.wrapIndent = event.wrapIndent;
			swtEvent.justify = event.justify;
			swtEvent.bullet = event.bullet;
			swtEvent.bulletIndex = event.bulletIndex;
			swtEvent.tabStops = event.tabStops;
		}

		@Override
		public Integer getLineSpacing(int lineIndex) {
			return getLineStyle(getOffsetAtLine(lineIndex), getLine(lineIndex)).lineSpacing;
		}
	}

	/**
	 * The style at an offset. SWT keeps no styles once a line style listener is set, so they come
	 * from the extended line style listeners then.
	 */
	private StyleRange getStyleAtOffset(int offset) {
		if (offset < 0 || offset >= getCharCount())
			return null;
		if (fExtendedLineStyleListeners.isEmpty())
			return getStyleRangeAtOffset(offset);
		for (ExtendedLineStyleListener listener : fExtendedLineStyleListeners) {
			StyleRange style = listener.getStyleRangeAtOffset(offset);
			if (style != null)
				return style;
		}
		return null;
	}

	/**
	 * The metrics of the object (e.g. an image) at an offset, or null for plain text.
	 */
	public GlyphMetrics getGlyphMetrics(int offset) {
		checkWidget();
		StyleRange style = getStyleAtOffset(offset);
		return style != null ? style.metrics : null;
	}

	/**
	 * SWT's StyledText has no page mode; the text is shown as one continuous page, so a page
	 * layout is not used.
	 */
	public void setPageLayout(StyledTextPageContentProvider pageLayout) {
		checkWidget();
	}

	/** The text is not zoomed: one pixel per pixel. */
	public double getScaleX() {
		return 1.0;
	}

	public double getScaleY() {
		return 1.0;
	}

	// ////////////////////////////////////////////////////////////
	// Actions, caret and selection
	// ////////////////////////////////////////////////////////////

	public void addActionInvocationFilter(StyledTextActionInvocationFilter filter) {
		checkWidget();
		fActionInvocationFilters.add(filter);
	}

	public void removeActionInvocationFilter(StyledTextActionInvocationFilter filter) {
		checkWidget();
		fActionInvocationFilters.remove(filter);
	}

	/**
	 * Runs an action (a key binding) unless a filter swallows it. An arrow key that cannot take
	 * the caret to another character (left, right) or line (up, down) and had no selection to
	 * collapse is reported to the caret-not-moved listeners.
	 */
	@Override
	public void invokeAction(int action) {
		checkWidget();
		for (StyledTextActionInvocationFilter filter : new ArrayList<StyledTextActionInvocationFilter>(fActionInvocationFilters)) {
			if (!filter.filterActionInvocation(this, action))
				return;
		}
		// selecting actions are Shift + a move, or select all
		if (!fSelectable && (((action & SWT.MOD2) != 0 && action != ST.PASTE) || action == ST.SELECT_ALL))
			return;

		int keyCode;
		switch (action) {
		case ST.LINE_UP: keyCode = SWT.ARROW_UP; break;
		case ST.LINE_DOWN: keyCode = SWT.ARROW_DOWN; break;
		case ST.COLUMN_PREVIOUS: keyCode = SWT.ARROW_LEFT; break;
		case ST.COLUMN_NEXT: keyCode = SWT.ARROW_RIGHT; break;
		default: keyCode = 0; break;
		}
		int caretOffset = getCaretOffset();
		boolean hadSelection = getSelectionCount() > 0;
		Point caretLocation = getLocationAtOffset(caretOffset);
		boolean anchorValid = fAnchorOffset == caretOffset;

		super.invokeAction(action);

		if (keyCode == 0 || isDisposed())
			return;
		// Up and down on the first or last line only move the caret to its start or end.
		boolean vertical = keyCode == SWT.ARROW_UP || keyCode == SWT.ARROW_DOWN;
		boolean moved = vertical ? getLocationAtOffset(getCaretOffset()).y != caretLocation.y
				: getCaretOffset() != caretOffset;
		if (moved || hadSelection) {
			// moving up or down keeps the anchor
			if (anchorValid && vertical)
				fAnchorOffset = getCaretOffset();
			return;
		}
		Event event = new Event();
		event.widget = this;
		event.display = getDisplay();
		event.keyCode = keyCode;
		event.x = anchorValid ? fAnchorX : caretLocation.x;
		event.y = anchorValid ? fAnchorY : caretLocation.y;
		CaretNotMovedEvent caretNotMovedEvent = new CaretNotMovedEvent(event);
		for (CaretNotMovedListener listener : new ArrayList<CaretNotMovedListener>(fCaretNotMovedListeners)) {
			listener.caretNotMoved(caretNotMovedEvent);
		}
	}

	public void addCaretNotMovedListener(CaretNotMovedListener listener) {
		checkWidget();
		fCaretNotMovedListeners.add(listener);
	}

	public void removeCaretNotMovedListener(CaretNotMovedListener listener) {
		checkWidget();
		fCaretNotMovedListeners.remove(listener);
	}

	/**
	 * Sets the point (in widget coordinates) the caret stands for; caret-not-moved events report
	 * it while the caret has moved only up or down since.
	 */
	public void setCaretAnchor(int x, int y) {
		checkWidget();
		fAnchorX = x;
		fAnchorY = y;
		fAnchorOffset = getCaretOffset();
	}

	/**
	 * A text that is not selectable ignores the mouse and the selecting keys; listeners added to
	 * it still get the mouse events.
	 */
	public void setSelectable(boolean selectable) {
		checkWidget();
		fSelectable = selectable;
		if (!selectable)
			setSelection(getCaretOffset());
	}

	// ////////////////////////////////////////////////////////////
	// Mouse and links
	// ////////////////////////////////////////////////////////////

	/**
	 * The offset at a point, or -1 where no character is under it (SWT throws there); the
	 * program's callers test for -1.
	 */
	@Override
	public int getOffsetAtLocation(Point point) {
		return getOffsetAtPoint(point);
	}

	public void addVerifyMouseListener(VerifyMouseListener listener) {
		checkWidget();
		fVerifyMouseListeners.add(listener);
	}

	public void removeVerifyMouseListener(VerifyMouseListener listener) {
		checkWidget();
		fVerifyMouseListeners.remove(listener);
	}

	/**
	 * Returns whether SWT's own handling may have the event. Every verify-mouse listener sees it;
	 * one false is enough. A double click goes the way of the mouse down before it.
	 */
	private boolean verifyMouse(Event event) {
		if (!fSelectable) {
			if (event.type == SWT.MouseDown && (getStyle() & SWT.NO_FOCUS) == 0)
				forceFocus();
			return false;
		}
		if (event.type == SWT.MouseDoubleClick)
			return !fMouseDownVetoed;
		MouseEvent mouseEvent = new MouseEvent(event);
		boolean doit = true;
		for (VerifyMouseListener listener : new ArrayList<VerifyMouseListener>(fVerifyMouseListeners)) {
			switch (event.type) {
			case SWT.MouseDown:
				doit &= listener.verifyMouseDown(mouseEvent);
				break;
			case SWT.MouseUp:
				doit &= listener.verifyMouseUp(mouseEvent);
				break;
			case SWT.MouseMove:
				doit &= listener.verifyMouseMove(mouseEvent);
				break;
			}
		}
		if (event.type == SWT.MouseDown)
			fMouseDownVetoed = !doit;
		return doit;
	}

	public void addOpenLinkListener(OpenLinkListener listener) {
		checkWidget();
		fOpenLinkListeners.add(listener);
	}

	public void removeOpenLinkListener(OpenLinkListener listener) {
		checkWidget();
		fOpenLinkListeners.remove(listener);
	}

	/**
	 * Links are the ranges underlined as links: SWT's link underline, or the squiggle the
	 * program's link filter gives them.
	 */
	private static boolean isLink(StyleRange style) {
		return style != null && style.underline
				&& (style.underlineStyle == SWT.UNDERLINE_LINK || style.underlineStyle == SWT.UNDERLINE_SQUIGGLE);
	}

	/**
	 * Sends an open-link event for the link at an offset, spanning its neighbouring link styles.
	 */
	private void openLinkAt(int offset) {
		StyleRange style = getStyleAtOffset(offset);
		if (!isLink(style) || fOpenLinkListeners.isEmpty())
			return;
		int start = style.start;
		int end = style.start + style.length;
		StyleRange neighbour;
		while ((neighbour = getStyleAtOffset(start - 1)) != null && isLink(neighbour) && neighbour.start < start)
			start = neighbour.start;
		while ((neighbour = getStyleAtOffset(end)) != null && isLink(neighbour) && neighbour.length > 0)
			end = neighbour.start + neighbour.length;

		Event event = new Event();
		event.widget = this;
		event.display = getDisplay();
		event.start = start;
		event.end = end;
		event.text = getTextRange(start, end - start);
		OpenLinkEvent openLinkEvent = new OpenLinkEvent(event);
		for (OpenLinkListener listener : new ArrayList<OpenLinkListener>(fOpenLinkListeners)) {
			listener.openLink(openLinkEvent);
		}
	}

	// ////////////////////////////////////////////////////////////
	// Scroll bars
	// ////////////////////////////////////////////////////////////

	/**
	 * Lets the vertical scroll bar of an outer control (e.g. the composite holding this text)
	 * scroll this text; null detaches it.
	 */
	public void setScrollable(Scrollable scrollable) {
		checkWidget();
		if (fScrollable != null && !fScrollable.isDisposed() && fScrollable.getVerticalBar() != null)
			fScrollable.getVerticalBar().removeListener(SWT.Selection, fEventHandler);
		fScrollable = scrollable;
		if (fScrollable != null && fScrollable.getVerticalBar() != null) {
			fScrollable.getVerticalBar().addListener(SWT.Selection, fEventHandler);
			updateScrollable();
		}
	}

	/**
	 * Sets the outer scroll bar to the text height, the visible height and the top pixel.
	 */
	private void updateScrollable() {
		if (fScrollable == null || fScrollable.isDisposed())
			return;
		ScrollBar bar = fScrollable.getVerticalBar();
		if (bar == null)
			return;
		int visibleHeight = Math.max(1, getClientArea().height);
		int textHeight = getLinePixel(getLineCount()) + getTopPixel() + getBottomMargin();
		bar.setValues(getTopPixel(), 0, Math.max(textHeight, visibleHeight), visibleHeight,
				getLineHeight(), visibleHeight);
		bar.setEnabled(textHeight > visibleHeight);
	}

	/**
	 * Scroll bars hide while the text fits; SWT's StyledText does that for both or neither.
	 */
	public void setAutoHideScrollbars(boolean horizontal, boolean vertical) {
		checkWidget();
		setAlwaysShowScrollBars(!(horizontal || vertical));
	}
}
