package com.obrivik.ui.swt.mainpanels.text.ancestor_text;

import com.obrivik.ui.swt.util.AnimationTimer;
import com.obrivik.ui.swt.util.CompositePart;
import com.obrivik.ui.swt.util.CompositePartContainer;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * A SWT widget that shows a vertical list of tabs.
 * <p>
 * An instance of KineticTabView is rather similar to a JTable: It handles
 * events from the mouse and draws "cells" according to the model it stores.
 * However, an instance of KineticTabView hosts <b>multiple</b> model objects
 * (namely Tab objects) and it directly handles mouse events within Tab and
 * forwards them appropriately.
 * <p>
 * This class provides support for scrolling and automatic layout of the tabs.
 */
public class KineticTabView extends Canvas implements CompositePartContainer
{
	/**
	 * The horizontal margin around the actual tabs.
	 */
	private static final int kHMargin = 0;

	/**
	 * The vertical margin around the actual tabs.
	 */
	private static final int kVMargin = 0;

	/**
	 * Number of pixels to be left free between two tabs.
	 */
	private static final int kSpacing = 1;

	/**
	 * An abstract class representing a tab of this KineticTabView. This class
	 * is responsible for painting itself and for processing mouse events.
	 */
	public static abstract class Tab extends CompositePart
	{
		protected boolean fIsBeforeActiveTab;

		/**
		 * Create a new tab that belongs to the specified KineticTabView.
		 *
		 * @param parent the parent for this tab
		 */
		public Tab(CompositePartContainer parent)
		{
			super(parent);
		}

		public final void setIsBeforeActiveTab(boolean isBeforeActiveTab)
		{
			if (fIsBeforeActiveTab != isBeforeActiveTab) {
				fIsBeforeActiveTab = isBeforeActiveTab;

				// The fact whether this tab is before or after the active tab
				// is relevant for painting it - so when that changes, it's
				// smart to invalidate the bounds so that we can get painted
				// again.
				invalidateBoundsInParent();
			}
		}

		protected final boolean getIsBeforeActiveTab()
		{
			return fIsBeforeActiveTab;
		}

		/**
		 * Draw a shadow, in either the "top shadow" style or the "bottom later"
		 * style. Clients should use this method when painting shadows, such as
		 * for headers in the tabs.
		 *
		 * @param gc the GC to paint on
		 * @param bounds the inscribing bounds for the shadow
		 * @param top <code>true</code> to draw a shadow on top, otherwise
		 * 	draws a shadow under the area given by bounds
		 */
		public static void drawShadow(GC gc, Rectangle bounds, boolean top)
		{
			// The caller's advanced mode is saved so it can be restored once the shadow is drawn.
			final boolean was_advanced = gc.getAdvanced();

			// Try out if it works, i.e. if this is a system supporting transparency.
			// If it doesn't, then we just bail out. We cannot draw a shadow then
			// without messing with the colours.
			gc.setAdvanced(true);
			if (!gc.getAdvanced()) {
				return;
			}

			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
			final int old_alpha = gc.getAlpha();

			int pos;

			int alpha;
			if (top) {
				alpha = 48;
				pos = 0;
			} else {
				alpha = 32;
				pos = bounds.height - 1;
			}

			// Draw the alpha blended shadow: Each pixel gets gradually more transparent.
			int dir = (top ? +1 : -1);
			// Alpha halves on each row until integer division reaches 0. From the top, 48 gives
			// rows of 48, 24, 12, 6, 3 and 1. From the bottom, 32 gives 32, 16, 8, 4, 2 and 1.
			// Both shadows are six pixels deep.
			while (alpha > 0) {
				gc.setAlpha(alpha);
				gc.drawLine(bounds.x, bounds.y + pos,
					bounds.x + bounds.width, bounds.y + pos);
				pos += dir;
				alpha /= 2;
			}

			// Alpha and advanced mode are put back so the caller's later drawing is unaffected.
			gc.setAlpha(old_alpha);
			gc.setAdvanced(was_advanced);
		}
	}

	/**
	 * Cached minimum width in pixels (including horizontal margins).
	 */
	private int fMinWidth = -1;

	/**
	 * Cached minimum height in pixels (including vertical margins).
	 */
	private int fMinHeight = -1;

	/**
	 * If true, then a layout operation is scheduled.
	 */
	private boolean fLayoutScheduled = false;

	/**
	 * List of all tabs.
	 */
	private final List<Tab> fTabs = new ArrayList<Tab>();

	/**
	 * Handler for mouse events.
	 */
	private final MouseEventHandler fMouseHandler = new MouseEventHandler();

	/**
	 * The number of pixels by which the content is scrolled. This field is
	 * always between 0 and (total content height - viewing area height).
	 */
	private int fScrollOffset;

	/**
	 * Rectangle after the last tab, extending to the bottom of the widget.
	 */
	private Rectangle fEmptyAreaAfterLastTab;

	/**
	 * A small animation for scrolling, if in progress.
	 */
	private AnimationTimer fScrollAnimation;

	/**
	 * Create a new KineticTabView.
	 *
	 * @param parent the parent for this subview
	 */
	public KineticTabView(Composite parent)
	{
		// With NO_BACKGROUND the system does not erase the canvas, so paint() must fill every
		// pixel of the damaged area itself.
		super(parent, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
		// Default to a nice small font - ideally, tabs are visible even when
		// they are small, so using a small font is important.
		setFont(WidgetFactory.getSystemSmallBoldFont());

		addListener(SWT.Paint, new org.eclipse.swt.widgets.Listener() {
			public void handleEvent(Event event) {
				paint(event);
			}
		});

		addControlListener(new ControlAdapter()
		{
			@Override
			public void controlResized(ControlEvent e)
			{
				layoutTabs();
				// Client area height changes the centred offset, so tabs are laid out first and
				// then re-centred without animation.
				centerActiveTab(false);
			}
		});

		addMouseListener(fMouseHandler);

		addMouseMoveListener(fMouseHandler);
		addMouseTrackListener(fMouseHandler);
		addMouseWheelListener(fMouseHandler);

		addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				// Avoid having references to Tabs stored that are hard-linked
				// to all other files and resources.
				clear(false);
			}
		});
	}

	/**
	 * Return the minimum size that is necessary to fully display all tabs.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean force)
	{
		// A value of -1 means no cached size. scheduleItemLayout resets both values whenever the
		// tab list changes.
		if (fMinWidth == -1 || fMinHeight == -1 || force) {
			fMinWidth = 60;

			// We simply place all tabs below each other to display them.
			// The height of each should be the same. We display some
			// spacing between each region, too.
			int fixed_height = 0;
			GC gc = new GC(this);
			for (int i = 0; i < fTabs.size(); ++i) {
				Point tab_size = fTabs.get(i).getMinimumSize(gc);
				fMinWidth = Math.max(fMinWidth, tab_size.x);
				fixed_height = Math.max(fixed_height, tab_size.y);
			}
			gc.dispose();

			// All tabs share the tallest tab's height. For example, three tabs of height 20 give
			// 20*3 + 1*2 + 0 = 62. With no tabs the result is -1, so the cache stays empty and is
			// recomputed on every call.
			fMinHeight = fixed_height * fTabs.size() + kSpacing * (fTabs.size() - 1) + kVMargin;
			fMinWidth += kHMargin;
		}

		// Preferred height is at most 40 pixels; taller content is reached by scrolling.
		Point suggested_size = new Point(fMinWidth, Math.min(40, fMinHeight));
		if (wHint != SWT.DEFAULT) {
			suggested_size.x = wHint;
		}
		if (hHint != SWT.DEFAULT) {
			suggested_size.y = hHint;
		}

		return suggested_size;
	}

	/**
	 * Add a tab at the specified index.
	 *
	 * @param index the index at which the tab should be inserted
	 * @param tab the tab that should be added
	 */
	public final void addTab(int index, Tab tab)
	{
		// The index must be within 0..size as for List.add. Bounds are assigned later by the
		// scheduled layout.
		fTabs.add(index, tab);
		scheduleItemLayout();
	}

	/**
	 * Remove the specified tab. No action occurs if the tab is not part of
	 * this view.
	 *
	 * @param tab the tab to be removed
	 */
	public final void removeTab(Tab tab)
	{
		if (fTabs.remove(tab)) {
			// Only a tab that was actually in the list is disposed.
			tab.dispose();
			scheduleItemLayout();
		}
	}

	/**
	 * Return the number of tabs in this view. May be 0.
	 *
	 * @return the number of tabs in this view.
	 */
	public final int countTabs()
	{
		return fTabs.size();
	}

	/**
	 * Remove all tabs.
	 */
	public final void clear()
	{
		clear(true);
	}

	/**
	 * Set the active tab. This deactivates all other tabs. If the specified
	 * tab is part of this view, it's set as the active tab.
	 * <p>
	 * Since the result of this operation also depends on the intrinsic tab
	 * order, clients must invoke this method only when the relative tab order
	 * does not change any longer.
	 *
	 * @param tab the tab to be made "active"
	 */
	public final void setActiveTab(Tab tab)
	{
		// Tabs are visited in list order. Tabs before the given one get true, later tabs get
		// false, and the active tab keeps its previous flag. If the tab is null or not in the
		// list, every tab is deactivated and marked as before.
		boolean is_before_active_tab = true;

		// We must unmark all former active tabs and mark the new active tab
		for (Iterator<Tab> i = fTabs.iterator(); i.hasNext();) {
			Tab current_tab = i.next();
			if (current_tab == tab) {
				// Mark the tab...
				current_tab.setActive(true);

				// ...and update the after marker for the next iteration.
				is_before_active_tab = false;
			} else {
				current_tab.setActive(false);
				current_tab.setIsBeforeActiveTab(is_before_active_tab);
			}
		}

		if (tab != null) {
			centerActiveTab(true);
		}
	}

	/**
	 * Remove all tabs and conditionally redraw the view.
	 *
	 * @param redraw if true, the the view is redrawn once all tabs have been
	 * 	removed
	 */
	public final void clear(boolean redraw)
	{
		for (Iterator<Tab> i = fTabs.iterator(); i.hasNext(); ) {
			Tab tab = i.next();
			tab.dispose();
		}
		fTabs.clear();
		fScrollOffset = 0;

		cancelAnimation();

		if (redraw) {
			redraw();
		}
	}

	/**
	 * Return the tab's position. The position is returned relative to *this*
	 * widget (ie no scroll offset taken into account). If the tab is not a
	 * child of this tab view, then the position is undefined.
	 * <p>
	 * Due to lazy layout, this method forces a layout of the tabs if necessary.
	 *
	 * @param tab the tab that should be examined
	 * @return the tab's top y coordinate
	 */
	public final int getTabPosition(Tab tab)
	{
		// Tab bounds are assigned lazily, so any pending layout must run before reading them.
		validateLayout();
		return tab.getBounds().y;
	}

	public final void scrollBy(int delta)
	{
		setScrollOffset(fScrollOffset + delta);
	}

	public final void setScrollOffset(int offset)
	{
		// Get the clipping bounds of our current client area. Clients
		// may provide automatically clipped items that depend on
		// the current size of the client area.
		Rectangle clipping_bounds = getClientArea();

		// The lower bound is applied first. When the content fits, the upper bound is 0, so the
		// offset ends up 0.
		if (offset < 0) {
			offset = 0;
		}

		int max_scroll_offset = 0;
		int total_height = 0;
		if (fTabs.size() > 0) {
			validateLayout();

			Tab last_tab = fTabs.get(fTabs.size() - 1);
			Rectangle tab_bounds = last_tab.getBounds();
			// For example, if the last tab ends at 130 and the client area is 100 high, the offset
			// is limited to 30.
			max_scroll_offset = Math.max(0, (tab_bounds.y + tab_bounds.height) - clipping_bounds.height);
			total_height = tab_bounds.y + tab_bounds.height;
		}
		if (offset > max_scroll_offset) {
			offset = max_scroll_offset;
		}
		// An unchanged offset skips the redraw. This matters for animation steps that land on the
		// same value.
		if (offset == fScrollOffset) {
			return;
		}

		fScrollOffset = offset;
		setEmptyAreaAfterLastTab(total_height, clipping_bounds);
		redraw();
	}

	/**
	 * Center the currently active tab if the mouse cursor is outside of the
	 * widget.
	 *
	 * @param animate if <code>true</code>, then the transition is animated,
	 * 	otherwise it is performed instantly
	 */
	public final void centerActiveTab(final boolean animate)
	{
		// If the mouse cursor is within this canvas, then no need to
		// move anything. The user can deal with that herself. :)
		Point mouse_pos = getDisplay().getCursorLocation();
		// The cursor location is in display coordinates and must be converted before testing it
		// against the client area.
		mouse_pos = toControl(mouse_pos);

		Rectangle clipping_bounds = getClientArea();
		if (clipping_bounds.contains(mouse_pos)) {
			return;
		}

		Tab active_tab = null;
		for (Tab current_tab : fTabs) {
			if (current_tab.isActive()) {
				active_tab = current_tab;
				break;
			}
		}
		if (active_tab == null) {
			return;
		}

		// Cannot guarantee that the tab has its bounds set - so we have
		// to triggger a layout here. A-ha.
		validateLayout();

		Rectangle tab_bounds = active_tab.getBounds();
		// For example, a tab at y=120 and 20 high, in a 100 pixel area, gives 120 - 50 + 10 = 80.
		// setScrollOffset clamps the result to the valid range.
		final int tabCenteredScrollOffset
			= (tab_bounds.y - clipping_bounds.height / 2 + tab_bounds.height / 2);

		// Some misc cleanup.
		cancelAnimation();

		// And finally we can place the active tab into the center.
		if (animate) {
			// Where we're comming from:
			final int scrollOffsetStart = fScrollOffset;
			// Where we're going to:
			fScrollAnimation = new AnimationTimer(getDisplay(), 300, 400) {
				@Override
				protected void doAnimation(int progress)
				{
					// This blends start and target linearly with progress taken out of 100. For
					// example, start 0, target 80 and progress 25 give 20.
					setScrollOffset((scrollOffsetStart * (100 - progress) + tabCenteredScrollOffset * (progress)) / 100);
				}
			};
		} else {
			setScrollOffset(tabCenteredScrollOffset);
		}
	}

	//
	// Painting
	//

	/**
	 * Paint the tab items. The control is set up with NO_BACKGROUND and
	 * DOUBLE_BUFFERED, so most of the repainting we do here is actually
	 * delegating repaint attempts to each tab in turn (calling the
	 * appropriate hook methods to actually paint the stuff).
	 * 
	 * @param event the event that contains the GC on which we should paint
	 */
	private void paint(Event event)
	{
		Rectangle clipping_bounds = getClientArea();

		final GC gc = event.gc;
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);

		// We draw everything ourselves, without caching.
		final Color bg_color = event.gc.getBackground();
		final Color fg_color = event.gc.getForeground();

		// Consistency
		gc.setBackground(bg_color);
		gc.setForeground(fg_color);
		gc.setFont(event.gc.getFont());

		// The border colour is 70% of each background channel, so 200 becomes 140. It is created
		// per paint and disposed at the end.
		final Color bg_color_darker_border = new Color(gc.getDevice(),
			bg_color.getRed() * 7 / 10, bg_color.getGreen() * 7 / 10, bg_color.getBlue() * 7 / 10);

		// Anywhere outside the tab items, we simply use the background colour
		// of the canvas itself. If no tabs are visible yet (an empty canvas),
		// then we obviously need to paint the whole area.
		gc.fillRectangle(event.x, event.y, event.width, event.height);

		// Iterate over the items, painting them appropriately.
		Rectangle bounds = new Rectangle(clipping_bounds.x, clipping_bounds.y, clipping_bounds.width, 1);
		boolean is_scrolling_required = false;

		validateLayout();
		for (int i = 0; i < fTabs.size(); ++i) {
			Tab tab = fTabs.get(i);
			Rectangle tab_bounds = tab.getBounds();
			// Tab bounds are in unscrolled content coordinates; subtracting the offset gives
			// canvas coordinates.
			tab_bounds.y -= fScrollOffset;

			// Hide outside tabs.
			if (tab_bounds.intersects(event.x, event.y, event.width, event.height)) {
				tab.paint(gc, bg_color, fg_color, tab_bounds, event);
			}

			// Draw spacing area.
			bounds.y = tab_bounds.y + tab_bounds.height;
			// The one-pixel row under each tab is the kSpacing gap, filled with the border colour.
			if (bounds.intersects(event.x, event.y, event.width, event.height)) {
				gc.setBackground(bg_color_darker_border);
				gc.fillRectangle(bounds);
			}

			// If we have reached the end of all tabs, we fill up the rest
			// of the widget...
			if (i == fTabs.size() - 1) {
				bounds.y = tab_bounds.y + tab_bounds.height + 1;
				bounds.height = clipping_bounds.height - clipping_bounds.y - bounds.y;
				if (bounds.height > 0) {
					// Similar to the tabs, we e.g. don't want to overpaint
					// one of the borders. So we only paint within the clipping
					// bounds; but technically, we do paint "outside" of the
					// actual region - so we first adjust the bounds to avoid
					// painting the border at least...
					bounds.width--;
					// ... and if it intersects,...
					if (bounds.intersects(event.x, event.y, event.width, event.height)) {
						// ... draw it in the background colour.
						gc.setBackground(bg_color);
						gc.fillRectangle(bounds);
					}

					// We then draw the border and the shadow.
					gc.setForeground(bg_color_darker_border);
					gc.drawLine(bounds.x + bounds.width, bounds.y,
						bounds.x + bounds.width, bounds.y + bounds.height - 1);
					Tab.drawShadow(gc, bounds, true);
				}
			}

			// If this tab reaches beyond the visible area, the content
			// needs scrolling and the remaining tabs are not visible.
			if (tab_bounds.y + tab_bounds.height > clipping_bounds.height) {
				// Tabs after the first one reaching past the bottom are not painted at all.
				is_scrolling_required = true;
				break;
			}
		}

		// Indicate that scrolling is possible.
		if (fScrollOffset > 0) {
			// A top shadow signals that content is scrolled out above.
			Tab.drawShadow(gc, clipping_bounds, true);
		}
		if (is_scrolling_required) {
			gc.setForeground(bg_color);

			gc.setAdvanced(true);
			int y = clipping_bounds.height - 1;
			// Five rows of the background colour at alpha 255, 204, 153, 102 and 51 fade out the
			// bottom edge, drawn upward from the last row.
			for (int alpha = 0xFF; alpha > 0; alpha -= 0x33) {
				gc.setAlpha(alpha);
				gc.drawLine(clipping_bounds.x, clipping_bounds.y + y,
					clipping_bounds.x + clipping_bounds.width - 2, clipping_bounds.y + y);
				--y;
			}
		}

		bg_color_darker_border.dispose();
	}

	//
	// Layouting and positioning
	//

	private void cancelAnimation()
	{
		// The reference is dropped so a later cancel does nothing.
		if (fScrollAnimation != null) {
			fScrollAnimation.cancel();
			fScrollAnimation = null;
		}
	}

	/**
	 * Every tab gets the same height, the tallest minimum, and the same width: the widest minimum,
	 * at least 60 and at least the client width. For example, with a height of 18 the tabs sit at
	 * y = 0, 19 and 38.
	 */
	private void layoutTabs()
	{
		int fixed_width = 60;
		int fixed_height = 0;

		// Check what size each item could have - simply ask them for
		// their requested size here.
		GC gc = new GC(this);
		for (int i = 0; i < fTabs.size(); ++i) {
			Point tab_size = fTabs.get(i).getMinimumSize(gc);
			fixed_width = Math.max(fixed_width, tab_size.x);
			fixed_height = Math.max(fixed_height, tab_size.y);
		}
		gc.dispose();

		// Again, we use a fixed size for the tabs - we simply stack them
		// vertically. Now we layout the tabs and assign them their bounds
		// rectangles.
		Rectangle clipping_bounds = getClientArea();
		int width = Math.max(fixed_width, clipping_bounds.width);

		int y = 0;
		for (int i = 0; i < fTabs.size(); ++i) {
			fTabs.get(i).setBounds(new Rectangle(0, y, width, fixed_height));
			y += fixed_height + kSpacing;
		}

		setEmptyAreaAfterLastTab(y, clipping_bounds);

		// Check if the minimum width has changed. If so, we propagate that information
		// to the parent, because we have no way of just changing our size...
		if (fixed_width != fMinWidth) {
			// fMinWidth is -1 after scheduleItemLayout unless computeSize has filled it since, so
			// the parent is usually laid out again after a change.
			getParent().layout(true);
		}
	}

	/**
	 * Computes the empty rectangle after the last tab. This must be called
	 * with the actual total height of all tabs.
	 * 
	 * @param totalHeight total height of all tabs (unscaled)
	 * @param clippingBounds currently visible region
	 */
	private void setEmptyAreaAfterLastTab(int totalHeight, Rectangle clippingBounds)
	{
		// The total height is converted to viewport coordinates. For example, content of 62 with
		// offset 0 in a 0..100 area gives an empty area at y=62 with height 38. The passed
		// rectangle is modified and kept as the empty area.
		totalHeight -= fScrollOffset;
		int delta = (totalHeight - (clippingBounds.y + clippingBounds.height));
		if (delta < 0) {
			clippingBounds.y += totalHeight;
			clippingBounds.height -= totalHeight;
			setEmptyAreaAfterLastTab(clippingBounds);
		} else {
			setEmptyAreaAfterLastTab(null);
		}
	}

	/**
	 * Setter for the field value fEmptyAreaAfterLastTab that invalidates
	 * the view, if necessary.
	 * @param rect
	 */
	private void setEmptyAreaAfterLastTab(Rectangle rect)
	{
		// When nothing changed, no redraw is issued. Otherwise both the old and the new area are
		// redrawn so each gets repainted.
		if ((fEmptyAreaAfterLastTab == null && rect == null) ||
			(fEmptyAreaAfterLastTab != null && fEmptyAreaAfterLastTab.equals(rect)))
		{
			return;
		}
		if (fEmptyAreaAfterLastTab != null) {
			redraw(fEmptyAreaAfterLastTab.x, fEmptyAreaAfterLastTab.y,
				fEmptyAreaAfterLastTab.width, fEmptyAreaAfterLastTab.height);
		}
		fEmptyAreaAfterLastTab = rect;
		if (fEmptyAreaAfterLastTab != null) {
			redraw(fEmptyAreaAfterLastTab.x, fEmptyAreaAfterLastTab.y,
				fEmptyAreaAfterLastTab.width, fEmptyAreaAfterLastTab.height);
		}
	}

	/**
	 * A trivial override for the redraw method that takes the scroll offset
	 * into account while redrawing the view.
	 */
	@Override
	public void redraw(int x, int y, int width, int height)
	{
		// y is shifted by the scroll offset. false means child controls are not redrawn.
		super.redraw(x, y - fScrollOffset, width, height + 1, false);
	}

	//
	// Lazy layouting
	//

	/**
	 * Schedule a favour to have the items be (re-)layouted.
	 */
	public void scheduleItemLayout()
	{
		// Only one asynchronous layout is pending at a time.
		if (fLayoutScheduled) {
			return;
		}

		// Stop the parent from relying on our cached size.
		fMinWidth = -1;
		fMinHeight = -1;

		// The flag is set before asyncExec. If paint or getTabPosition runs validateLayout first,
		// the queued runnable finds nothing to do.
		fLayoutScheduled = true;
		getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				// The widget may be disposed before the queued runnable runs.
				if (!isDisposed()) {
					validateLayout();
				}
			}
		});
	}

	private void validateLayout()
	{
		// Run delayed layout method only once.
		if (fLayoutScheduled) {
			// The flag is cleared before laying out, so a nested validateLayout does not lay out
			// again.
			fLayoutScheduled = false;
			layoutTabs();
		}
	}

	//
	// Implementation of the CompositePartContainer interface
	//

	public final void toolTipTextChanged(CompositePart part)
	{
		// Only the hovered tab's tooltip is shown. Other tabs are picked up by setHoverTab when
		// hovered.
		if (part == fMouseHandler.fHoverTab) {
			ToolTipUtils.setOptionalToolTip(part.getToolTipText(), KineticTabView.this);
		}
	}

	public final Device getDevice()
	{
		return getDisplay();
	}

	public final Composite getComposite()
	{
		return this;
	}

	//
	// Internal utility classes
	//

	/**
	 * An internal helper that deals with mouse event handling. 
	 */
	private class MouseEventHandler implements MouseListener, MouseTrackListener, MouseMoveListener, MouseWheelListener
	{
		private Tab fHoverTab;
		private Tab fMouseEventTab;

		private int fDragDistance;

		private int fLastMouseX;
		private int fLastMouseY;

		private void forceMouseUp(MouseEvent e)
		{
			if (fMouseEventTab != null) {
				// Tab bounds are unscrolled, so the mouse position has to
				// be shifted by the scroll offset.
				if (fMouseEventTab.getBounds().contains(fLastMouseX, fLastMouseY + fScrollOffset)) {
					// The click fires only if the last recorded position is still inside the
					// pressed tab.
					fMouseEventTab.fireMouseDown();
				}
				fMouseEventTab.mouseUp();
				fMouseEventTab = null;
			}

			fDragDistance = 0;
		}

		public void mouseUp(MouseEvent e)
		{
			// forceMouseUp runs before mouseMove so it tests the position recorded while the
			// button was held. mouseMove then refreshes the hover tab.
			forceMouseUp(e);
			mouseMove(e);
		}

		public void mouseDown(MouseEvent e)
		{
			if (fHoverTab != null) {
				fMouseEventTab = fHoverTab;
				fMouseEventTab.mouseDown();
				// Paints the pressed state right away instead of waiting for the next paint cycle.
				update();
			}
		}

		public void mouseDoubleClick(MouseEvent e)
		{
			if (fHoverTab != null) {
				fMouseEventTab = fHoverTab;
				fMouseEventTab.mouseDoubleClick();
			}
		}

		public void mouseMove(MouseEvent e)
		{
			// We check if the mouse currently has an active item pressed.
			if (fMouseEventTab != null) {
				// Accumulate the squared drag distance whilst the mouse
				// button is pressed.
				int delta_x = fLastMouseX - e.x;
				int delta_y = fLastMouseY - e.y;
				// Each move adds dx² + dy². For example, moves of (1,1) and then (1,0) add 2 and
				// 1, giving 3.
				fDragDistance += delta_x * delta_x + delta_y * delta_y;

				if (fDragDistance > 3) {
				}
			} else {
				// While a tab is pressed, the hover tab stays fixed.
				setHoverTab(tabAt(e));
			}

			// Store the last mouse position so that we can check if the dragging
			// is intentional.
			fLastMouseX = e.x;
			fLastMouseY = e.y;
		}

		public void mouseHover(MouseEvent e)
		{
		}

		public void mouseExit(MouseEvent e)
		{
			setHoverTab(null);

			// The cursor is now outside, so centerActiveTab will act.
			centerActiveTab(true);
		}

		public void mouseEnter(MouseEvent e)
		{
			// Stops any centring animation so tabs don't move under the cursor.
			cancelAnimation();
			mouseMove(e);
		}

		public void mouseScrolled(MouseEvent e)
		{
			// Each wheel count unit is 4 pixels, and a positive count scrolls toward the top. A
			// count of 3 scrolls up by 12.
			scrollBy(-e.count * 4);
			mouseMove(e);
		}

		private Tab tabAt(MouseEvent e)
		{
			for (Iterator<Tab> i = fTabs.iterator(); i.hasNext();) {
				Tab tab = i.next();
				Rectangle bounds = tab.getBounds();
				// The mouse y is shifted into content coordinates. Spacing rows match no tab and
				// yield null.
				if (bounds.contains(e.x, e.y + fScrollOffset)) {
					return tab;
				}
			}
			return null;
		}

		private void setHoverTab(Tab newHoverTab)
		{
			// The old tab gets mouseExit before the new one gets mouseEnter. With no tab, the
			// tooltip is cleared.
			if (fHoverTab == newHoverTab) {
				return;
			}

			if (fHoverTab != null) {
				fHoverTab.mouseExit();
			}

			fHoverTab = newHoverTab;

			if (fHoverTab != null) {
				fHoverTab.mouseEnter();
				ToolTipUtils.setOptionalToolTip(fHoverTab.getToolTipText(), KineticTabView.this);
			} else {
				ToolTipUtils.setOptionalToolTip(null, KineticTabView.this);
			}
		}
	}
}
