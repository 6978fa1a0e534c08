package com.obrivik.ui.swt.mainpanels;

import com.obrivik.edit.ScriptElementSelectionEvent;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.AnimationTimer;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * The panel view container, manages positions of panel views.
 */
public class PanelViewContainer extends Canvas implements ScriptElementSelectionListener {
	/**
	 * Supplies I18n, the view button row setting and updateViewButtons.
	 */
	private final MainWindow fMainWindow;
	/** The selection and editor control provider. */
	private final ScriptElementSelectionProvider fSelectionProvider;
	/** The currently maximized control or <code>null</code> if none. */
	private PanelView fMaximizedControl;
	/** The layout animation used to animate layout transitions, e.g. for show/hide. */
	private LayoutAnimation fLayoutAnimation;
	/** Whether a layout was scheduled */
	private boolean fLayoutScheduled;
	/** Whether layout animations are allowed. */
	private boolean fAnimationsAllowed = false;
	/** Whether a performLayout is performed */
	private boolean fPerformingLayout = false;
	/** The width of the vertical sashes in between panels. */
	private int fSashWidth = 5;
	/** Whether the mouse button is pressed and a drag is in progress */
	private boolean fMousePressed = false;
	/** The panel to the left of the cursor or <code>null</code>. */
	private PanelView fDraggedPanelLeft;
	/** The panel to the right of the cursor or <code>null</code>. */
	private PanelView fDraggedPanelRight;
	/** The X coordinate of the start of a drag. */
	private int fDragStart;
	/** The original width of the left panel. */
	private int fDragStartWidthLeft;
	/** The original width of the right panel. */
	private int fDragStartWidthRight;
	/** The original X coordinate of the right panel. */
	private int fDragStartOffsetRight;
	/** The initial weight sum of the panels involved in the drag. */
	private int fDragStartWeightSum;
	/** The anchor of the layout. */
	private int fAnchor = 0;
	/** The index of the first visible panel. */
	private int fStart = 0;
	/** The number of visible panels. */
	private int fCount = 1;
	/** The maximum number of visible panels. */
	private int fMaxVisiblePanels = 0;
	private PanelView fDebuggedPanel;
	
	/**
	 * Creates a new PanelViewContainer.
	 * @param parent the parent panel.
	 */
	public PanelViewContainer(Composite parent, final MainWindow mainWindow, ScriptElementSelectionProvider selectionProvider) {
		// No background is drawn by the platform. paint() fills the whole damaged area itself.
		super(parent, SWT.NO_BACKGROUND);
		fMainWindow = mainWindow;
		fSelectionProvider = selectionProvider;
		fSelectionProvider.addSelectionListener(this);
		setLayout(new PanelViewContainerLayout());
		setFont(WidgetFactory.getTitleFont());
	
		// Add drawing code
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				paint(event);
			}
		});
		
		// Add listener for mouse movement/dragging
		addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				if (fMousePressed) {
					dragWeights(e);
				}
				else {
					checkItemUnderMouse(e.x, e.y);
				}
			}
		});
		
		// Add listener for mouse down and up
		addMouseListener(new MouseListener() {
			public void mouseDown(MouseEvent e) {
				// Uses the neighbours found by checkItemUnderMouse on the last move, before the
				// flag switches moves to dragging.
				startDragging(e);
				fMousePressed = true;
			}
			public void mouseDoubleClick(MouseEvent e) {
			}
			public void mouseUp(MouseEvent e) {
				fMousePressed = false;
				// Recomputes the cursor and the neighbour pair now that dragging has ended.
				checkItemUnderMouse(e.x, e.y);
			}
		});
		
		// Add listener to reset the cursor when the mouse leaves
		addMouseTrackListener(new MouseTrackListener() {
			public void mouseHover(MouseEvent e) {
			}
			public void mouseExit(MouseEvent e) {
				setCursor(null);
			}
			public void mouseEnter(MouseEvent e) {
			}
		});
		// Removes the listener registered in the constructor.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				fSelectionProvider.removeSelectionListener(PanelViewContainer.this);
			}
		});
	}
	
	/**
	 * Paints the placeholders where the panels will be rendered.
	 */
	private void paint(PaintEvent event) {
		final GC gc = event.gc;
		gc.setBackground(WidgetFactory.getColor(130, 130, 130));
		gc.fillRectangle(event.x, event.y, event.width, event.height);
		
		final Rectangle clientArea = getClientArea();
		final List<BoundsInfo> bounds = getChildrenBounds();
		
		if (bounds.isEmpty()) {
			// Show message if no panels are available
			final I18n i18n = fMainWindow.getI18n();
			final String text;
			if (fMainWindow.getShowViewButtonRow()) {
				text = i18n.format(Messages.PANEL_VIEW_CONTAINER_NO_PANELS_USE_BUTTONS);
			}
			else {
				text = i18n.format(Messages.PANEL_VIEW_CONTAINER_NO_PANELS_USE_MENU);
			}
			final TextLayout textLayout = new TextLayout(event.display);
			textLayout.setText(text);
			// The text is at most 300 pixels wide, but at least a third of the area. A width of
			// 600 gives 300, 1200 gives 400, and 200 gives 200.
			int maxTextWidth = Math.min(clientArea.width, 300);
			textLayout.setWidth(Math.max(maxTextWidth, clientArea.width / 3));
			
			final Rectangle textBounds = textLayout.getBounds();
			final int x = clientArea.x + (clientArea.width - textBounds.width)/2;
			final int y = clientArea.y + (clientArea.height - textBounds.height)/2;
			textLayout.draw(gc, x, y);
			textLayout.dispose();
		}
		else if (fLayoutAnimation == null) {
			// Paint the sashes; skipped while a layout animation is running
			final Color dark = WidgetFactory.getColor(111, 111, 111);
			final Color bright = WidgetFactory.getColor(124, 124, 124);
			// Each adjacent pair of panels gets a dark outline and a bright inner line in the gap
			// between them.
			for (int i = bounds.size() - 1; i > 0; i--) {
				final BoundsInfo left = bounds.get(i - 1);
				final BoundsInfo right = bounds.get(i);

				gc.setForeground(dark);
				gc.drawLine(left.bounds.x + left.bounds.width, clientArea.y - 1, left.bounds.x + left.bounds.width, clientArea.y + clientArea.height);
				gc.drawLine(right.bounds.x - 1, clientArea.y - 1, right.bounds.x - 1, clientArea.y + clientArea.height);
				gc.drawLine(left.bounds.x + left.bounds.width, clientArea.y, right.bounds.x - 1, clientArea.y);
				gc.setForeground(bright);			
				gc.drawLine(left.bounds.x + left.bounds.width + 1, clientArea.y, left.bounds.x + left.bounds.width + 1, clientArea.y + clientArea.height);
				gc.drawLine(right.bounds.x - 2, clientArea.y, right.bounds.x - 2, clientArea.y + clientArea.height);
				gc.drawLine(left.bounds.x + left.bounds.width + 1, clientArea.y + 1, right.bounds.x - 2, clientArea.y + 1);
			}
		}
	}

	
	/**
	 * Notify all panel views plugins about a selected script element.
	 */
	@Override
	public void elementSelected(ScriptElementSelectionEvent event) {
		// Get all panel views, but move visible ones to front
		List<PanelView> panels = getChildren(false);
		int start = getFirstVisiblePanelIndex();
		if (start > 0) {
			int count = getLastVisiblePanelIndex() - start + 1;
			for (int i = 0; i < count; i++) {
				// Moves the visible run to the front, keeping its order. For example, with
				// [A,B,C,D,E], start 2 and last 3, the list becomes [C,D,A,B,E].
				panels.add(i, panels.remove(i + start));
			}
		}
		
		for (PanelView panel : panels) {
			notifyElementSelected(panel, event);
			// Stops once a listener has changed the selection, so later panels do not receive an
			// event for an element that is no longer selected.
			if (fSelectionProvider.getSelectedElement() != event.element) {
				break;
			}
		}
	}
	
	/**
	 * Notifies the main panel of the given view about a selected element
	 * if it is a selection listener.
	 */
	private void notifyElementSelected(PanelView panel, ScriptElementSelectionEvent event) {
		MainPanel mainPanel = panel.getMainPanel();
		if (mainPanel instanceof ScriptElementSelectionListener) {
			((ScriptElementSelectionListener)mainPanel).elementSelected(event);
		}
	}
	
	/**
	 * Notifies the panel view container that a view has been created.
	 * @param panelView the created panel
	 */
	final void panelViewCreated(PanelView panelView) {
		// Remember panel view if it is visible
		if (panelView.isVisible()) {
			// Hidden until layout() or the final animation frame shows it at its proper bounds.
			fDebuggedPanel = panelView;
			// Hide it for now, the layout makes it visible again.
			panelView.setVisible(false);
		}
		
		// Get the list of panels and how many are supposed to be visible at most.
		final List<PanelView> visibleChildren = getChildren(false);
		// Clamps so the range fits the children. For example, with 5 children, fCount 3 and fStart
		// 4, fStart becomes 2.
		fCount = Math.min(fCount, getMaximumPanelCount(visibleChildren));
		// Make sure that the start position still allows to show all visible panels
		fStart = Math.max(0, Math.min(fStart, visibleChildren.size() - fCount));
		
		// Compute the list of bounds for the new start position and assign it to the new panel
		List<BoundsInfo> infos = computeChildrenBounds(fStart, fCount);
		for (BoundsInfo info : infos) {
			if (info.panel == panelView) {
				panelView.setLocation(info.bounds.x, info.bounds.y);
				break;
			}
		}
		
		// Look for the index of the new panel in the entire list. If it lies outside
		// the visible part of the container, compute the bounds with it shown.
		
		final int index = visibleChildren.indexOf(panelView);
		if (index < 0) {
			return;
		}
		final int aFCount = getMaximumPanelCount(visibleChildren);
		final int aFStart = getFirstVisiblePanelIndex();
		int start = aFStart;
		// Sizes the new panel as it would be if scrolled into view, while its location stays the
		// one for the current range.
		if (index < aFStart) {
			start = index;
		}
		else if (index > getLastVisiblePanelIndex()) {
			start = index - aFCount + 1;
		}
		if (aFStart != start) {
			infos = computeChildrenBounds(Math.min(start, visibleChildren.size() - aFCount), aFCount);
		}
		for (BoundsInfo info : infos) {
			if (info.panel == panelView) {
				panelView.setSize(info.bounds.width, info.bounds.height);
				break;
			}
		}
		if (fDebuggedPanel == panelView) {
		}
	}
	
	/**
	 * Notifies the panel view container that a view has been disposed.
	 * @param view the panel to be disposed.
	 */
	final void panelViewDisposed(PanelView view) {
		// Do nothing while a layout is scheduled
		if (fLayoutScheduled) {
			return;
		}
		
		final List<PanelView> newChildren = getChildren(true);
		// The disposed view is excluded from the count used for the new range.
		newChildren.remove(view);
		final int allCount = getChildren(false).size();
		final int count = getMaximumPanelCount(newChildren);
		// count never exceeds allCount, so start is never negative here unless fStart is.
		final int start = Math.min(allCount - count, fStart);
		if (!isDisposed()) {
			setVisiblePanels(start, count);
		}
	}
	
	/**
	 * Sets the sash width.
	 */
	public final void setSashWidth(int width) {
		if (fSashWidth == width) {
			return;
		}
		fSashWidth = width;
		setVisiblePanels(fStart, fCount);
	}
	
	/**
	 * Shows the given panel view by changing the set of visible panels.
	 */
	public final void showPanelView(PanelView panelView) {
		final List<PanelView> children = getChildren(false);
		final int index = children.indexOf(panelView);
		if (index < 0) {
			return;
		}
		final int count = getMaximumPanelCount(children);
		if (index < getFirstVisiblePanelIndex()) {
			setVisiblePanels(index, count);
		}
		else if (index > getLastVisiblePanelIndex()) {
			setVisiblePanels(index - count + 1, count);
		}
	}
	
	/**
	 * Sets whether layout animations are allowed.
	 */
	public void setAnimationsAllowed(boolean allowed) {
		fAnimationsAllowed = allowed;
	}
	
	/**
	 * Causes the layout to be animated, but only if animations are required/
	 * permitted.
	 */
	public void scheduleAnimatedLayout() {
		// Only one animated layout at a time. The flag is cleared when the animation finishes
		// or is cancelled.
		if (!fAnimationsAllowed || fLayoutScheduled) {
			return;
		}
		fLayoutScheduled = true;
		setFirstVisiblePanel(getFirstVisiblePanelIndex());
	}
	
	/**
	 * Sets the maximum number of visible panels.
	 */
	public final void setMaxVisiblePanelCount(int maxVisible) {
		// Negative values are ignored. 0 means the count is derived from the width.
		if (maxVisible == fMaxVisiblePanels || maxVisible < 0) {
			return;
		}
		fMaxVisiblePanels = maxVisible;
		scheduleAnimatedLayout();
	}
	
	/**
	 * Returns the maximum number of visible panels.
	 */
	public int getMaxVisiblePanelCount() {
		return fMaxVisiblePanels;
	}

	/**
	 * Sets the layout for the given panels.
	 */
	public void setVisiblePanels(int start, int count) {
		// layout() starts from fAnchor when no animation is running.
		fAnchor = start;
		
		// Without animation only the anchor is remembered.
		//
		if (!fAnimationsAllowed) {
			return;
		}
	    
		// Update animation layout if it is already running
		//
	    if (fLayoutAnimation != null) {
	        // A running animation is retargeted instead of restarted.
	        fLayoutAnimation.update(start, count);
	        return;
	    }
	    
		// Else create and setup the layout animation
		//
		fLayoutAnimation = new LayoutAnimation(start, count);
		// Started asynchronously. The container may be disposed, or the animation cancelled,
		// before it runs.
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (isDisposed()) {
					return;
				}
				if (fLayoutAnimation != null) {
					fLayoutAnimation.run();
				}
			}
		});
	}
	
	/**
	 * Sets the first visible panel. The actual position of the view may differ if the
	 * rest of the visible panels do not fill up the entire client area.
	 */
	public void setFirstVisiblePanel(int firstVisible) {
		setVisiblePanels(firstVisible, getMaximumPanelCount());
	}
	
	/**
	 * Returns whether the given panel view is visible.
	 */
	public final boolean isVisible(PanelView panelView) {
		if (panelView == null) {
			return false;
		}
		// Off-range panels are placed fully outside the client area, so intersection means shown.
		return getClientArea().intersects(panelView.getBounds());
	}
	
	/**
	 * Returns the index of the first visible panel or 0 if no panel is visible.
	 */
	public final int getFirstVisiblePanelIndex() {
		final Rectangle clientArea = getClientArea();
		final List<PanelView> children = getChildren(false);
	
		for (int i = 0; i < children.size(); i++) {
			Rectangle bounds = children.get(i).getBounds();
			// The first panel whose right edge passes the left edge of the client area. This also
			// returns 0 when there are no children.
			if (bounds.x + bounds.width > clientArea.x) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Sets the given panel as the maximized panel. 
	 */
	public final void setMaximizedControl(PanelView operand) {
		setMaximizedControl(operand, true);
	}

	/**
	 * Sets the given panel as the maximized panel, either updating the
	 * visible panels or just laying out again.
	 */
	public final void setMaximizedControl(PanelView operand, boolean update) {
		if (fMaximizedControl == operand) {
			return;
		}
		fMaximizedControl = operand;
		
		if (update) {
			int index = getChildren(false).indexOf(operand);
			int firstVisible;
			int count;
			// An operand that is null or not a child restores the full count at the current start.
			// Otherwise only the maximized panel is shown.
			if (index < 0) {
				firstVisible = fStart;
				count = getMaximumPanelCount();
			}
			else {
				firstVisible = index;
				count = 1;
			}
			setVisiblePanels(firstVisible, count);
		}
		else {
			// Maximizing without an update takes effect through the layout's maximized branch.
			layout(false, true);
		}
	}
	
	/**
	 * Returns the maximized panel view.
	 */
	public final PanelView getMaximizedControl() {
		if (fMaximizedControl == null || fMaximizedControl.isDisposed()) {
			return null;
		}
		return fMaximizedControl;
	}
	
	/**
	 * Returns the index of the last visible panel or -1 if no panel is visible.
	 */
	public final int getLastVisiblePanelIndex() {
		int index = -1;
		final Rectangle clientArea = getClientArea();
		for (Iterator<PanelView> iter = getChildren(false).iterator(); iter.hasNext(); ) {
			PanelView panel = iter.next();
			// Children are in left-to-right order, so the first panel starting past the right edge
			// ends the run.
			if (panel.getBounds().x > clientArea.x + clientArea.width) {
				break;
			}
			index++;
		}
		return index;
	}
	
		
	/**
	 * Changes the bounds of the given children and counts those that
	 * overlap with the client area.
	 */
	private void performLayout(List<BoundsInfo> bounds) {
		// Guards against re-entry. setBounds on children can trigger further layouts while this
		// loop is running.
		if (fPerformingLayout || isDisposed()) {
			return;
		}
		try {
			fPerformingLayout = true;
			// On Mac OS X redraw is never turned off around size changes.
			final boolean redraw = isVisible() && !ObriVik.runsOnMacOSX();
			// fStart and fCount are rebuilt from the panels that intersect the client area. fStart
			// stays -1 if none do.
			fStart = -1;
			fCount = 0;
			final Rectangle clientArea = getClientArea();
			for (int i = 0; i < bounds.size(); i++) {
				final PanelView panel = bounds.get(i).panel;
				if (panel.isDisposed()) {
					continue;
				}
				final Rectangle oldBounds = panel.getBounds();
				final Rectangle newBounds = bounds.get(i).bounds;
				// Every panel always takes the full client height, including interpolated frames.
				newBounds.height = clientArea.height;
				final boolean changedSize = redraw && (oldBounds.width != newBounds.width || oldBounds.height != newBounds.height);
				// Turn off redrawing to avoid heavy drawing
				if (changedSize) {
					panel.setRedraw(false);
				}
				// Update index of first visible item and how many items are visible.
				if (newBounds.intersects(clientArea)) {
					if (fStart < 0) {
						fStart = i;
					}
					fCount++;
				}
				// Actually change the bounds and thus initiate the layout
				panel.setBounds(newBounds);
				if (fDebuggedPanel == panel) {
				}
				// Turn on redrawing again
				if (changedSize) {
					panel.setRedraw(true);
				}
			}
			// Moving panels shifts the sashes. Any drag in progress ends, and the resize cursor is
			// recomputed at the current pointer position.
			fMousePressed = false;
			final Point mousePosition = toControl(getDisplay().getCursorLocation());
			checkItemUnderMouse(mousePosition.x, mousePosition.y);
			// Called after fStart and fCount are updated, so the view buttons see the new range.
			fMainWindow.updateViewButtons();
		}
		finally {
			// Reset in finally so that an exception does not block all later layouts.
			fPerformingLayout = false;
		}
	}	
	
	/**
	 * Returns a list of child panel views.
	 * @param visibleOnly whether only visible children are to be returned
	 * @return the list of appropriate children.
	 */
	private List<PanelView> getChildren(boolean visibleOnly) {
		Control[] controls = getChildren();
		List<PanelView> result = new ArrayList<PanelView>(controls.length);
		for (Control control : controls) {
			// Non-panel controls are always skipped. Invisible ones are skipped only when
			// visibleOnly is set.
			if (visibleOnly && !control.isVisible()) {
				continue;
			}
			else if (control instanceof PanelView) {
				result.add((PanelView)control);
			}
		}
		return result;
	}

	/**
	 * Checks which item is under the mouse to find out whether to display 
	 * the resize cursor and which panels to resize by a drag.
	 */
	private void checkItemUnderMouse(int x, int y) {
		// Slot 0 holds the panel left of the pointer and slot 1 the panel right of it. Both are
		// set only when the pointer is in a gap.
		PanelView items[] = { null, null };
		if (getClientArea().contains(x, y)) {
			for (PanelView panel : getChildren(true)) {
				Rectangle bounds = panel.getBounds();
				// Skips panels lying fully left of the visible area.
				if (bounds.x + bounds.width < 0) {
					continue;
				}
				else if (bounds.x <= x && bounds.x + bounds.width > x) {
					break;
				}
				if (bounds.x < x) {
					items[0] = panel;
				}
				if (bounds.x > x) {
					items[1] = panel;
					break;
				}
			}
		}
		if (items[0] != null && items[1] != null) {
			setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
		}
		else {
			setCursor(null);
		}
		fDraggedPanelLeft = items[0];
		fDraggedPanelRight = items[1];
	}
	
	/**
	 * Starts dragging the mouse.
	 */
	private void startDragging(MouseEvent e) {
		// A drag starts only between two live panels.
		if (fDraggedPanelLeft == null || fDraggedPanelRight == null
				|| fDraggedPanelLeft.isDisposed() || fDraggedPanelRight.isDisposed()) {
			return;
		}
		// Values captured at drag start. Each move is computed from them, not from the previous
		// move.
		fDragStart = e.x;
		fDragStartWidthLeft = fDraggedPanelLeft.getBounds().width;
		fDragStartWidthRight = fDraggedPanelRight.getBounds().width;
		fDragStartOffsetRight = fDraggedPanelRight.getBounds().x;
		fDragStartWeightSum = fDraggedPanelLeft.getLayoutWeight() + fDraggedPanelRight.getLayoutWeight();
	}

	/**
	 * Implements the drag operation.
	 */
	private void dragWeights(MouseEvent e) {
		if (fDraggedPanelLeft == null || fDraggedPanelRight == null
				|| fDraggedPanelLeft.isDisposed() || fDraggedPanelRight.isDisposed()) {
			return;
		}
	
		// Bound and update delta
		int delta = e.x - fDragStart;
		final Rectangle boundsLeft = fDraggedPanelLeft.getBounds();
		final Rectangle boundsRight = fDraggedPanelRight.getBounds();
				
		// Make sure that the left view is not too small
		int minWidthLeft = fDraggedPanelLeft.computeSize(SWT.DEFAULT, SWT.DEFAULT, false).x;
		if (fDragStartWidthLeft + delta < minWidthLeft) {
			delta = minWidthLeft - fDragStartWidthLeft;
		}
		
		// Make sure that the right view is not too small
		int minWidthRight = fDraggedPanelRight.computeSize(SWT.DEFAULT, SWT.DEFAULT, false).x;
		// Applied after the left clamp, so the right panel's minimum wins when both cannot be met.
		if (fDragStartWidthRight - delta < minWidthRight) {
			delta = fDragStartWidthRight - minWidthRight;
		}
		
		// Don't move if no movement
		if (delta == 0) {
			return;
		}
		
		// Compute the new bounds of the neighboring panels
		boundsLeft.width = fDragStartWidthLeft + delta;
		boundsRight.x = fDragStartOffsetRight + delta;
		boundsRight.width = fDragStartWidthRight - delta;
		
		// Move since we have a delta.
		
		// Turn redraw off to prevent changes on screen.
		// Note that we do not turn drawing off on OS X, there the
		// container is redrawn explicitly instead.
		
		final boolean redraw = !ObriVik.runsOnMacOSX();
		if (redraw) {
			setRedraw(false);
		}
		
		// Make changes
		fDraggedPanelLeft.setBounds(boundsLeft);
		fDraggedPanelRight.setBounds(boundsRight);
		
		// Turn redraw on again
		if (redraw) {
			setRedraw(true);
		}
		else {
			this.redraw();
		}
		// Forces pending paints now so the sashes follow the pointer.
		update();

		// Make sure that the weights accurately represent the new situation
		
		final int sizeSum = boundsLeft.width + boundsRight.width;
		
		// Split the initial weight sum in proportion to the new widths;
		// the right view gets the remainder.
		//
		final int weightLeft = (boundsLeft.width * fDragStartWeightSum) / sizeSum;
		final int weightRight = fDragStartWeightSum - weightLeft;
			
		fDraggedPanelLeft.setLayoutWeight(weightLeft);
		fDraggedPanelRight.setLayoutWeight(weightRight);
	}

	/**
	 * Returns the maximum number of visible children.
	 */
	private int getMaximumPanelCount() {
		return getMaximumPanelCount(getChildren(false));
	}
	
	/**
	 * Returns the maximum number of visible children.
	 */
	private int getMaximumPanelCount(List<PanelView> children) {
		int maxVisible;
		if (fMaxVisiblePanels > 0) {
			maxVisible = fMaxVisiblePanels;
		}
		else {
			// Without an explicit maximum, one panel is allowed per 400 pixels of width. A
			// 1000-pixel area allows 2. Below 400 pixels the result is 1.
			maxVisible = Math.max(1, getClientArea().width / 400);
		}
		maxVisible = Math.min(children.size(), maxVisible);
		return maxVisible;
	}
	
	/**
	 * Returns a list of information objects containing the current bounds of all
	 * children of the panel view container, including invisible ones.
	 */
	private ArrayList<BoundsInfo> getChildrenBounds() {
		final ArrayList<BoundsInfo> bounds = new ArrayList<BoundsInfo>();
		for (PanelView panel : getChildren(false)) {
			bounds.add(new BoundsInfo(panel, panel.getBounds()));
		}
		return bounds;
	}
	
	/**
	 * Computes a list of bounds for all children so that the given range
	 * of panels fills the client area.
	 */
	private ArrayList<BoundsInfo> computeChildrenBounds(int start, int count) {
		final ArrayList<BoundsInfo> bounds = getChildrenBounds();
		// Precondition: the range must lie within the children. Callers clamp start and count
		// before calling.
		if (start < 0 || start + count > bounds.size()) {
			throw new IndexOutOfBoundsException("start: " + start + ", count: " + count
				+ ", children: " + bounds.size());
		}
		
		// Compute sum of all weights
		int sumWeights = 0;
		for (int i = start; i < start + count; i++) {
			sumWeights += bounds.get(i).panel.getLayoutWeight();
		}
		
		// Determine bounds for all inner panels
		Rectangle clientArea = getClientArea();
		int x = clientArea.x;
		// count panels have count-1 sashes between them. With a width of 1010, 3 panels and a sash
		// of 5, 1000 pixels remain for the panels.
		int availableWidth = clientArea.width - (count - 1) * fSashWidth;
		for (int i = start; i < start + count; i++) {
			final PanelView panel = bounds.get(i).panel;
			final Rectangle childBounds = bounds.get(i).bounds;
			childBounds.x = x;
			childBounds.y = clientArea.y;
			childBounds.height = clientArea.height;
			
			// Distribute the remaining width over the remaining weights,
			// so that rounding errors are spread over the panels.
			//
			childBounds.width = (availableWidth * panel.getLayoutWeight()) / sumWeights;
			availableWidth -= childBounds.width;
			sumWeights -= panel.getLayoutWeight();
			
			x = childBounds.x + childBounds.width + fSashWidth;
		}
		
		// Place left hand children outside the client area
		x = clientArea.x;
		// Panels before the range keep their widths and are stacked leftwards, ending one sash
		// left of the client area. This keeps them outside it.
		for (int i = start - 1; i >= 0; i--) {
			final Rectangle childBounds = bounds.get(i).bounds;
			x -= childBounds.width + fSashWidth;
			childBounds.x = x;
			childBounds.y = clientArea.y;
			childBounds.height = clientArea.height;
		}
		
		// Place right hand children outside the client area
		x = clientArea.x + clientArea.width + fSashWidth;
		for (int i = start + count; i < bounds.size(); i++) {
			final Rectangle childBounds = bounds.get(i).bounds;
			childBounds.x = x;
			childBounds.y = clientArea.y;
			childBounds.height = clientArea.height;
			x += childBounds.width + fSashWidth;
		}
		return bounds;
	}
	
	/**
	 * Contains information about a panel view, i.e. its bounds.
	 */
	class BoundsInfo {
		public PanelView panel;
		public Rectangle bounds;
		BoundsInfo(PanelView panel, Rectangle bounds) {
			this.panel = panel;
			this.bounds = bounds;
		}
	}
	
	/**
	 * Layouts all children of the panel views container.
	 */
    private class PanelViewContainerLayout extends Layout {
		/*
		 * @see Layout#computeSize(Composite, int, int, boolean)
		 */
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			// Both hints given means the hinted size is used as is.
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) {
				return new Point(wHint, hHint);
			}
			int width = 0, height = 0;
			if (fMaximizedControl != null && !fMaximizedControl.isDisposed()) {
				Point size = fMaximizedControl.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
				width = size.x;
				height = size.y;
			}
			else {
				List<PanelView> children = getChildren(false);
				int count = children.size();
				for (int i = 0; i < count; i++) {
					Point size = children.get(i).computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
					width += size.x;
					height = Math.max(height, size.y);
					// Sashes are counted only between panels, not after the last one.
					if (i < count - 1) {
						width += fSashWidth;
					}
				}
			}
			if (wHint != SWT.DEFAULT) {
				width = wHint;
			}
			if (hHint != SWT.DEFAULT) {
				height = hHint;
			}
			
			return new Point(width, height);
		}
		
		/*
		 * @see Layout#layout(Composite, boolean)
		 */
		protected void layout(Composite parent, boolean flushCache) {
			if (fPerformingLayout || fLayoutScheduled) {
				return;
			}
			
			// Always update animation layout if it is already running
			if (fLayoutAnimation != null) {
		        fLayoutAnimation.update();
		        return;
		    }
			
			// If we have a maximized view and it is not disposed, display it only
			if (fMaximizedControl != null && !fMaximizedControl.isDisposed()) {
				Rectangle clientArea = PanelViewContainer.this.getClientArea();
				// The maximized panel fills the client area at the origin. The other panels keep
				// their bounds.
				clientArea.x = 0;
				clientArea.y = 0;
				fMaximizedControl.setBounds(clientArea);
				return;
			}
			
			// If there are no children than we cannot do much
			int childCount = PanelViewContainer.this.getChildren(false).size();
			if (childCount == 0) {
				return;
			}
			
			int start = fAnchor;
			if (start < 0) {
				start = 0;
			}
			
			// Make sure that there is a full set of panels at the given positions
			int count = getMaximumPanelCount();
			// Shifts start left so that count panels fit. For example, with 5 children, a count of
			// 2 and an anchor of 4, start becomes 3.
			start = (start + count > childCount) ? childCount - count : start;
			
			// Compute bounds and perform layout
			final List<BoundsInfo> bounds = computeChildrenBounds(start, count);
			performLayout(bounds);
			
			// Make panels that are still hidden visible now.
			for (BoundsInfo info : bounds) {
				// Panels hidden in panelViewCreated become visible only after their first layout,
				// so they never appear at stale bounds.
				if (info.panel.isDisposed() || info.panel.getVisible()) {
					continue;
				}
				info.panel.setVisible(true);
			}
		}
	}
	    
	/**
	 * Implements the animation of the layout for switching to another set of
	 * visible panels and to maximize/restore a panel.
	 */
	class LayoutAnimation {
	    private ArrayList<BoundsInfo> fInitialBounds;
	    private ArrayList<BoundsInfo> fAnimatedBounds;
	    private ArrayList<BoundsInfo> fTargetBounds;
	    private int fStart;
	    private int fCount;
	    private LayoutAnimationTimer fTimer;
	    
	    public LayoutAnimation(int start, int count) {
	        this(getChildrenBounds(), start, count);
	    }
	    
	    /** Create an animation that transitions from the initial bounds to the given parameters. */
	    public LayoutAnimation(ArrayList<BoundsInfo> initialBounds, int start, int count) {
	        fInitialBounds = initialBounds;
	        fStart = start;
	        fCount = count;
	    }
	    
	    /**
	     * Begins layout animation.
	     */
	    public final void run() {
	    	fTimer = new LayoutAnimationTimer();
	        update();
	    }
	    
	    /**
	     * Updates the layout animation to transition to a new layout.
	     * 
	     * @param start The index of the first element displayed
	     * @param count The number of elements displayed 
	     */
	    public final void update(int start, int count) {
	        fStart = start;
	        fCount = count;
	        update();
	    }
	    
	    public final void update() {
	        // Strip out any disposed panels
	        for (int i = fInitialBounds.size() - 1; i >= 0; i--) {
	            if (fInitialBounds.get(i).panel.isDisposed()) {
	                fInitialBounds.remove(i);
	                if (i < fStart) {
	                    fStart--;
	                }
	            }
	        }

	        List<PanelView> children = PanelViewContainer.this.getChildren(false);
	        fCount = Math.min(fCount, getMaximumPanelCount(children));
	        fStart = Math.max(0, Math.min(fStart, children.size() - fCount));
	        
	    	fTargetBounds = computeChildrenBounds(fStart, fCount);
	        
	    	// Make sure that the initial array has an entry for every target panel.
	        // If not, start from the target bounds.
	        //
	        ArrayList<BoundsInfo> tempBounds = new ArrayList<BoundsInfo>();
	        for (int i = 0; i < fTargetBounds.size(); i++) {
				int oldIndex = -1;
				BoundsInfo info = fTargetBounds.get(i);
				// Panels already present keep their current initial bounds. A panel without one
				// starts at its target bounds and appears without moving.
				for (int ii = fInitialBounds.size() - 1; ii >= 0; ii--) {
					if (fInitialBounds.get(ii).panel == info.panel) {
						oldIndex = ii;
						break;
					}
				}
				if (oldIndex > -1) {
					tempBounds.add(fInitialBounds.get(oldIndex));
				}
				else {
					Rectangle start = new Rectangle(info.bounds.x, info.bounds.y,
							info.bounds.width, info.bounds.height);
					tempBounds.add(new BoundsInfo(info.panel, start));
				}
	        }
	        // From here on, fInitialBounds has exactly one entry per target panel, in target
	        // order.
	        fInitialBounds = tempBounds;
	        
	        // Make a copy of the initial set of bounds. The animation will write 
	        // into those to allow for efficient computation.
	        fAnimatedBounds = new ArrayList<BoundsInfo>();
	        for (BoundsInfo info : fInitialBounds) {
	        	Rectangle start = new Rectangle(info.bounds.x, info.bounds.y,
	        			info.bounds.width, info.bounds.height);
	        	BoundsInfo newInfo = new BoundsInfo(info.panel, start);
	        	fAnimatedBounds.add(newInfo);
	        }
	    }
	    
	    public final void cancel() {
	    	if (fTimer != null) {
	    		fTimer.cancel();
	    		fTimer = null;
	    	}
	        fLayoutAnimation = null;
	        fLayoutScheduled = false;
	    }
	    
	    void printBoundsArray(String prefix, Collection<BoundsInfo> bounds) {
	    	Logger logger = Logger.getLogger(getClass());
	    	logger.debug(prefix);
	    	for (BoundsInfo info : bounds) {
	    		logger.debug("  " + info.panel.getMainPanel() + ": " + info.bounds);
	    	}
	    }
	    
	    /** Timer driving the layout animation. */
	    class LayoutAnimationTimer extends AnimationTimer {
	    	public LayoutAnimationTimer() {
	    		super(PanelViewContainer.this.getDisplay(), 250L);
	    	}
	    	
	    	@Override
	    	public void cancel() {
	    		super.cancel();
			    fLayoutAnimation = null;
			    fLayoutScheduled = false;
	    	}
	    	
			@Override
	    	protected void doAnimation(int value) {
	    		if (PanelViewContainer.this.isDisposed()) {
	    			return;
	    		}
				List<BoundsInfo> bounds; 
				if (value == 100) {
					bounds = fTargetBounds;
				    // Cleared before performLayout so that layout() and setVisiblePanels()
				    // go back to their normal path once the last frame is applied.
				    fLayoutAnimation = null;
				    fLayoutScheduled = false;
				}
				else {
					bounds = fAnimatedBounds;
					
				    // Compute interpolated values
					for (int i = 0; i < fAnimatedBounds.size(); i++) {
				        // Index i means the same panel in all three lists. update() keeps
				        // fInitialBounds in the same order as fTargetBounds and copies
				        // fAnimatedBounds from it.
				        Rectangle start = fInitialBounds.get(i).bounds;
				        Rectangle end = fTargetBounds.get(i).bounds;
				        Rectangle dst = fAnimatedBounds.get(i).bounds;
					    // value runs from 0 to 100. At 100 the frame uses fTargetBounds directly.
					    // Below that each coordinate is a weighted mix of start and end.
					    // For example, with value 25, start.x 0 and end.x 400, the result is (0*75
					    // + 400*25)/100 = 100.
					    float f = 100 - value;
					    dst.x = Math.round((start.x * f + end.x * value) / 100.0F);
					    dst.y = Math.round((start.y * f + end.y * value) / 100.0F);
					    dst.width = Math.round((start.width * f + end.width * value) / 100.0F);
					    dst.height = Math.round((start.height * f + end.height * value) / 100.0F);
				    }
				}
				performLayout(bounds);
			    if (value == 100) {
                    for (BoundsInfo info : bounds) {
                        if (!info.panel.isDisposed() && !info.panel.getVisible()) {
                            info.panel.setVisible(true);
                        }
                    }
			    }
			    // Recomputes the target from the current children after every frame. Panels
			    // disposed or added since the last frame, or a changed maximum count, then affect
			    // the next frame.
			    LayoutAnimation.this.update();
	    	}
	    }
	}
}
