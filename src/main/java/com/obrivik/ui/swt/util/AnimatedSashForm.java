package com.obrivik.ui.swt.util;

import com.obrivik.ui.swt.ObriVik;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * A sash form whose children are laid out one after another, either vertically (default) or
 * horizontally. Children can be shown or hidden with an animated layout, and the sash between
 * two neighbouring children can be dragged with the mouse.
 */
public class AnimatedSashForm extends Canvas {

	private LayoutAnimation fLayoutAnimation;
	private int fSashSize= WidgetFactory.getScaledSize(3);
	private boolean fHorizontal= false;

	private boolean fMousePressed;
	private Control fDraggedControlLeft;
	private Control fDraggedControlRight;
	private int fDragStart;
	private int fDragStartSizeLeft;
	private int fDragStartSizeRight;
	private int fDragStartOffsetRight;

	private final MouseTracker fMouseTracker;
	/**
	 * Null until setOrderedChildren is called; while null the order is that of getChildren().
	 */
	private Control[] fOrderedChildren;

	private boolean fDebugLayout = false;

	/**
	 * Layout data for the children of an {@link AnimatedSashForm}.
	 */
	public static class SashFormLayoutData {

		public static enum Animation {
			SLIDE_DOWN,
			SLIDE_UP
		};

		public static enum Mode {
			NORMAL,
			FILL,
			FIXED
		};

		/**
		 * The animation to use when changing this element.
		 */
		public Animation animation= Animation.SLIDE_DOWN;

		/**
		 * The mode to use for the layout data.
		 */
		public Mode mode= Mode.NORMAL;

		/**
		 * In the horizontal sash form, this is the with of the whole item (including border).
		 * In the vertical sash form, this is the height of the whole item (including border).
		 */
		public int size= 0;

 		/**
		 * The minimum size of the item.
		 */
		public int minimumSize= 0;

 		/**
 		 * The initial size of this element.
 		 */
 		private int initialSize= size;

 		/**
 		 * The target size the element is animated towards.
 		 */
 		private int targetSize= size;

		/**
		 * The current size that is used to communicate the visibility of the element.
		 * Not used in fill-mode.
		 */
		private int usedSize= size;

		/**
		 * Constructs a new sash form layout data with normal mode and a slide-down animation.
		 */
		public SashFormLayoutData() {
		}

		/**
		 * Constructs a new sash form layout data with the given mode and a slide-down animation.
		 *
		 * @param mode the mode to use.
		 */
		public SashFormLayoutData(Mode mode) {
			this.mode= mode;
		}

		/**
		 * Constructs a new sash form layout data with the given mode and target size.
		 *
		 * @param mode the mode to use
		 * @param targetSize the target size to use
		 */
		public SashFormLayoutData(Mode mode, int targetSize) {
			this.mode= mode;
			// Only the target is set here; size stays 0 until setChildVisible or setLayoutSize
			// assigns it.
			this.targetSize= targetSize;
		}

		/**
		 * Constructs a new sash form layout data with the given mode and animation.
		 *
		 * @param mode the mode to use
		 * @param animation the animation to use
		 */
		public SashFormLayoutData(Mode mode, Animation animation) {
			this.mode= mode;
			this.animation= animation;
		}

		public SashFormLayoutData(Animation animation) {
			this.animation= animation;
		}

		public final boolean isNormalMode() {
			return mode == Mode.NORMAL;
		}

		public final boolean isFillMode() {
			return mode == Mode.FILL;
		}

		public final boolean isFixedMode() {
			return mode == Mode.FIXED;
		}
	}

	/**
	 * Creates a new animated sash form with default style.
	 *
	 * @param parent the widget parent
	 */
	public AnimatedSashForm(Composite parent) {
		this(parent, SWT.NONE);
	}

	/**
	 * Create a new animated sash form.
	 *
	 * @param parent the widget parent
	 * @param style the widget style
	 */
	public AnimatedSashForm(final Composite parent, int style) {
		super(parent, style);
		setLayout(new AnimatedSashFormLayout());

		fMouseTracker= new MouseTracker();
		fMouseTracker.addTo(this);

		this.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Focus goes to the first visible child in getChildren() order, which may differ
				// from the ordered children.
				for (Control control : getChildren()) {
					if (control.getVisible()) {
						control.setFocus();
						break;
					}
				}
			}
		});
	}

	private SashFormLayoutData getLayoutData(Control child) {
		final SashFormLayoutData result;
		// Layout data of any other type is replaced by a default normal-mode instance, so every
		// child read here ends up carrying SashFormLayoutData.
		if (child.getLayoutData() instanceof SashFormLayoutData)
			result= (SashFormLayoutData) child.getLayoutData();
		else {
			result= new SashFormLayoutData();
			child.setLayoutData(result);
		}

		return result;
	}

	public void setDebugLayout(boolean debugLayout) {
		fDebugLayout = debugLayout;
	}

	/**
	 * Get the layout size for the given child (see {@link SashFormLayoutData#size}). For children
	 * that are not in normal mode, the current width or height of the control is returned.
	 *
	 * @param child the child
	 * @return the current layout size for the given child
	 */
	public int getLayoutSize(Control child) {
		final SashFormLayoutData layoutData= getLayoutData(child);

		// Fill and fixed children report their current widget extent along the layout axis, not
		// the stored size.
		if (!layoutData.isNormalMode()) {
			final Point size= child.getSize();
			return fHorizontal ? size.x : size.y;
		}

		return layoutData.size;
	}

	/**
	 * Get the size used for layout the given child in fixed-size mode.
	 *
	 * @param child the child
	 * @return the size used for layout of the given child
	 */
	private int getFixedLayoutSize(Control child) {
		final SashFormLayoutData layoutData= getLayoutData(child);

		if (layoutData.isNormalMode())
			return layoutData.size;
		if (layoutData.isFixedMode()) {
			// While the used size still equals the stored size, as for fresh data where both are
			// 0, the child is measured again. setLayoutSize leaves usedSize of a hidden child
			// (targetSize 0) alone, so a hidden one keeps returning its old used size.
			if (layoutData.usedSize == layoutData.size) {
				setLayoutSize(child, getPreferredSize(child));
			}

			return layoutData.usedSize;
		}
		else
			return fHorizontal ? child.getSize().x : child.getSize().y;
	}

	/**
	 * Measured along the layout axis, constrained by the client area across it.
	 */
	private int getPreferredSize(Control child) {
		return fHorizontal
			? child.computeSize(SWT.DEFAULT, getClientArea().height).x
			: child.computeSize(getClientArea().width, SWT.DEFAULT).y;
	}

	/**
	 * Set the desired width or height for the given child. Children in fill mode are not changed.
	 *
	 * @param child
	 *            the control to configure
	 * @param size
	 *            the desired size for the given control
	 */
	private void setLayoutSize(Control child, int size) {
		final SashFormLayoutData layoutData= getLayoutData(child);

		// Fill children are sized from the remaining space in performLayout, so nothing is stored
		// for them.
		if (!layoutData.isFillMode()) {
			layoutData.size= size;
			layoutData.initialSize= size;

			// A hidden child keeps targetSize 0 and stays hidden; it takes the new size only when
			// shown again. A child that is being shown (targetSize above 0) but that the layout has
			// not made visible yet takes the new size now, as a visible one does.
			if (child.getVisible() || layoutData.targetSize > 0) {
				// we only need to change this. a visible element has a valid used size.
				layoutData.usedSize= size;
				layoutData.targetSize= size;
			}
		}
	}

	/**
	 * Get the ordered children of this sash form. This is the list of elements children in the
	 * order specified by {@link #setOrderedChildren(Control[])}.
	 *
	 * @return the ordered children for this sash form
	 */
	public Control[] getOrderedChildren() {
		// Once set, only this array is used for layout, sizing and hit-testing; a child created
		// later is left out until a new order is set.
		if (fOrderedChildren != null)
			return fOrderedChildren;

		return getChildren();
	}

	/**
	 * Set a new order for the children of this sash form. The given array must contain every
	 * child of this sash form exactly once.
	 *
	 * @param orderedChildren the new ordered children for this sash form.
	 */
	public void setOrderedChildren(Control[] orderedChildren) {
		Set<Control> actualElements= new HashSet<Control>();
		for (Control actualChild : getChildren()) {
			actualElements.add(actualChild);
		}

		Set<Control> reportedElements= new HashSet<Control>();
		for (Control reportedChild : orderedChildren) {
			reportedElements.add(reportedChild);
		}

		if (!reportedElements.equals(actualElements))
			throw new IllegalArgumentException("Ordered children must consist of exactly all actual children"); //$NON-NLS-1$

		// Equal sets can still hide duplicates: children {a, b} and [a, a, b] give equal sets, but
		// the lengths are 3 and 2.
		if (orderedChildren.length != reportedElements.size())
			throw new IllegalArgumentException("Ordered children must contain each child only once"); //$NON-NLS-1$

		// The array itself is stored, not a copy of it.
		fOrderedChildren= orderedChildren;
	}

	/**
	 * The following method makes sure that the control is appropriately visible.
	 * If this sash form is not shown at the moment, the visible flag of the
	 * control is set directly; otherwise the change is animated.
	 *
	 * @param child the control to configure (visibility and layout)
	 * @param visible the visible flag for the given control
	 * @param size height to use for the given control. If this parameter is -1, the method uses the
	 *            {@link Control#computeSize(int, int)} method to derive a suitable height.
	 */
	public final void setChildVisible(Control child, boolean visible, int size) {
		if (child.getParent() != this)
			throw new IllegalArgumentException("Control needs to be a child of the AnimatedSashForm. The parent is " + child.getParent() + "."); //$NON-NLS-1$ //$NON-NLS-2$

		if (size == -1)
			size= getPreferredSize(child);

		final SashFormLayoutData layoutData= getLayoutData(child);

		// Set the child size to the derived height iff
		// (1) No size has been set yet
		// (2) In fixed mode, the given number is set anyway. To unset this, use #setLayoutSize
		if (layoutData.size == 0 || layoutData.isFixedMode()) {
			layoutData.size= size;
		}

		// first gathering data, and modifying flags now
		layoutData.initialSize= layoutData.usedSize;
		// initialSize is taken from usedSize so the animation starts from what is shown now, which
		// may be a partly animated size.
		if (visible)
			layoutData.targetSize= layoutData.size;
		else
			// hidden children are animated towards a size of zero
			layoutData.targetSize = 0;

		// check if the required visibility is equivalent to the current one
		if (layoutData.initialSize == layoutData.targetSize) {
			// note: this works even if the actual visibility does not
			// match layoutData.initialSize, which will be caught in
			// the next layout run by AnimatedSashFormLayout#layout().
			if (child.getVisible() != visible)
				child.setVisible(visible);

			return;
		}

		// for all the rest of this method, initialSize != targetSize, so we actually will
		// change something.

		if (!isVisible()) {
			// The form itself is not showing, so the child jumps straight to its target size
			// without animation.
			if (fDebugLayout) {
				System.out.println("  not visible, using " + layoutData.targetSize); //$NON-NLS-1$
			}
			if (child.getVisible() != visible) {
				if (fDebugLayout) {
					System.out.println("  child: " + child.getVisible() + " visible: " + visible + " size: " + layoutData.size); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				child.setVisible(visible);
			}
			// As at the end of an animation, the next animation starts from the target size.
			layoutData.initialSize= layoutData.targetSize;
			if (layoutData.usedSize != layoutData.targetSize) {
				layoutData.usedSize= layoutData.targetSize;
				layout(true);
			}
			return;
		}

		// cancel a running animation before starting a new one
		if (fLayoutAnimation != null) {
			fLayoutAnimation.cancel();
		}

		// The new animation interpolates every ordered child from its initialSize to its
		// targetSize, not just this one.
		fLayoutAnimation= new LayoutAnimation();
		fLayoutAnimation.run();
	}

	/**
	 * This is used to update the the layout size of the given child of this {@link AnimatedSashForm}
	 * (see {@link SashFormLayoutData#size}). The {@link AnimatedSashForm} layouts this child
	 * using the specified size.
	 *
	 * @param child
	 *            the {@link Control} to configure (visibility and layout)
	 * @param size
	 *            height to use for the given control. If this parameter is -1, the method uses the
	 *            {@link Control#computeSize(int, int)} method to derive a suitable height.
	 */
	public final void setChildSize(Control child, int size) {
		if (child.getParent() != this)
			throw new IllegalArgumentException(
					"Control needs to be a child of the AnimatedSashForm. The parent is " + child.getParent() + "."); //$NON-NLS-1$ //$NON-NLS-2$

		if (size == -1) {
			size = getPreferredSize(child);
		}

		setLayoutSize(child, size);

		// if the child is not visible, we're done. If it is visible, select appropriate layout
		if (child.getVisible())
			layout(true);
	}

	/**
	 * Is the given element in visible mode?
	 *
	 * @param child the child to query
	 * @return true iff. the child is associated with layout data that says it is (normally) visible.
	 */
	public boolean isChildVisible(Control child) {
		// Reports the state being animated towards, so a child that is still sliding out already
		// counts as hidden.
		return getLayoutData(child).targetSize > 0;
	}

	public final void setSashWidth(int width) {
		// A width of 0 is allowed and places children edge to edge.
		if (width < 0)
			throw new IllegalArgumentException("Sash width can not be negative: " + width); //$NON-NLS-1$

		if (fSashSize == width)
			return;

		fSashSize= width;
		scheduleItemLayout();
	}

	public final void setHorizontal(boolean horizontal) {
		fHorizontal= horizontal;
		scheduleItemLayout();
	}

	public void scheduleItemLayout() {
		if (fLayoutAnimation != null)
			// we are currently animating, which will lead to another layout call
			return;

		// An unstarted LayoutAnimation marks a pending layout, so repeated calls before the
		// runnable fires queue only one. Its run() starts the timer that performs the layout; if
		// the marker was cleared by cancel or finish in the meantime, nothing runs.
		fLayoutAnimation = new LayoutAnimation();
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// asyncExec runs later on the UI thread, by which time the form may already be
				// disposed.
				if (isDisposed())
					return;

				if (fLayoutAnimation != null) {
					fLayoutAnimation.run();
				}
			}
		});
	}

	private void performLayout() {
		Control[] ordered= getOrderedChildren();
		if (ordered.length == 0)
			return;

		Rectangle clientArea = getClientArea();
		// Without a client area nothing is placed; children keep their previous bounds and
		// visibility.
		if (clientArea.width == 0 || clientArea.height == 0)
			return;
		int fillSize = fHorizontal ? clientArea.width : clientArea.height;
		int lastFillCandidate = 0;
		int variableSizedCount = 0;

		// first calculate and allocate the space used by the ordinary items
		for (Control child : ordered) {
			final SashFormLayoutData layoutData = getLayoutData(child);

			// Only visible fill children share the remaining space; fill children never reduce
			// fillSize.
			if (layoutData.isFillMode()) {
				if (child.getVisible())
					++lastFillCandidate;
			} else if (layoutData.isFixedMode())
				// fixed-size items take their fixed size
				fillSize -= getFixedLayoutSize(child);
			else {
				// in the normal mode, we've formatted in layout() or in
				// animated steps.
				fillSize -= layoutData.usedSize;
				++variableSizedCount; // this item will have a variable size in the end.
			}
		}

		// calculate a lower bound
		int minimumFillSize = 0;
		// Each visible fill child is guaranteed 40 pixels.
		if (lastFillCandidate > 0)
			minimumFillSize = 40 * lastFillCandidate;

		// calculate how much the actual available space differs from the minimum size.
		int negativeFillDelta = 0;
		if (fillSize < minimumFillSize) {
			Logger.getLogger(getClass()).debug("fill size lower than minimum: " //$NON-NLS-1$
					+ fillSize + " / " + minimumFillSize + " bounds: " //$NON-NLS-1$ //$NON-NLS-2$
					+ clientArea);
			// Example: height 300, normal children using 200 and 120 and one fill child: fillSize
			// is -20 and the minimum 40, so the delta is 60, split below into 30 taken off each
			// normal child.
			negativeFillDelta = minimumFillSize - fillSize;
			fillSize = minimumFillSize;

			// With no normal children the shortfall is not spread; the fill children still get 40
			// each and overflow the client area by it.
			if (variableSizedCount > 0) {
				negativeFillDelta /= variableSizedCount;

				Logger.getLogger(getClass()).debug("chopping off " + negativeFillDelta //$NON-NLS-1$
						+ " of " + variableSizedCount + " variable width children"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		// prevent widgets from flooding the events with spurious layout events
		final boolean disableRedraw= isVisible() && !ObriVik.runsOnMacOSX();

		if (disableRedraw)
			setRedraw(false);

		// now allocate this space
		int location = fHorizontal ? clientArea.x : clientArea.y;
		// The first child that takes space has no sash before it. Every later one gives up
		// fSashSize of its own size for the sash in front of it, so a stored size includes that
		// sash.
		boolean skipSash = true;
		for (Control child : ordered) {
			final SashFormLayoutData layoutData = getLayoutData(child);
			if (fDebugLayout) {
				System.out.println("child: " + child + " usedSize: " + layoutData.usedSize); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// Shrinking for the shortfall never takes a shown normal child below 1 pixel.
			int size;
			if (layoutData.isFillMode() && child.getVisible()) {
				// Integer division leaves the remainder to later fill children: 101 pixels for two
				// gives 50, then 51.
				size = fillSize / lastFillCandidate;
				fillSize -= size;

				lastFillCandidate--;
			} else {
				// we will use the currently used size
				size = layoutData.usedSize;

				// this is an ordinary sash-form-item with non-zero width
				if (layoutData.isNormalMode() && size > 0)
					size = Math.max(1, size - negativeFillDelta);

				// addTo ignores controls already registered, so calling it on every layout adds
				// the listeners only once.
				fMouseTracker.addTo(child);
			}

			if (size > 0) {
				int actualSize = size;

				if (!skipSash) {
					location += fSashSize;
					actualSize -= fSashSize;
				}

				// While a child is animating it keeps its full size and only its position moves,
				// so its content slides instead of being laid out again at each step. SLIDE_DOWN
				// aligns its trailing edge with the end of the slot, SLIDE_UP its leading edge
				// with the start.
				if (layoutData.usedSize != layoutData.targetSize
						&& !layoutData.isFillMode()) {
					// This is the stored full size, not targetSize, so a child being hidden keeps
					// its full size while its slot shrinks to 0.
					int maxSize = getLayoutData(child).size;
					if (layoutData.isNormalMode())
						maxSize -= negativeFillDelta;

					if (fHorizontal) {
						// diff to original size
						switch (layoutData.animation) {
							case SLIDE_DOWN:
								// bind to right side
								child.setLocation(location + actualSize - maxSize, clientArea.y);
								break;

							case SLIDE_UP:
								// bind to left side
								child.setLocation(location, clientArea.y);
								break;
						}

						child.setSize(maxSize, clientArea.height);
					} else {
						switch (layoutData.animation) {
							case SLIDE_DOWN:
								// bind ot bottom
								child.setLocation(clientArea.x, location + actualSize - maxSize);
								break;

							case SLIDE_UP:
								// bind to top
								child.setLocation(clientArea.x, location);
								break;
						}

						child.setSize(clientArea.width, maxSize);
					}
				} else {
					if (fHorizontal) {
						child.setLocation(location, clientArea.y);
						child.setSize(actualSize, clientArea.height);
					} else {
						child.setLocation(clientArea.x, location);
						child.setSize(clientArea.width, actualSize);
					}
				}

				// Any child given space is shown, which triggers another layout; layout() reads
				// this visibility back.
				if (!child.getVisible())
					child.setVisible(true);

				skipSash = false;
				location += actualSize;
			} else {
				// Fill children are never hidden by the layout.
				if (!layoutData.isFillMode() && child.getVisible()) {
					if (fDebugLayout) {
						System.out.println("hiding child " + child);  //$NON-NLS-1$
					}
					child.setVisible(false);
				}
			}
		}

		if (disableRedraw)
			setRedraw(true);

		// A layout ends any drag in progress; dragging resumes only on the next mouseDown.
		fMousePressed= false;

		// recompute the selection and mouse pointer
		Point mouse= toControl(getDisplay().getCursorLocation());
		checkItemUnderMouse(mouse.x, mouse.y);
	}

	private void checkItemUnderMouse(int x, int y) {
		Control first = null;
		Control second = null;

		// Points outside the client area, such as the (-1, -1) sent on mouseExit, clear both
		// neighbours and reset the cursor.
		if (getClientArea().contains(x, y)) {
			Control[] orderedChildren = getOrderedChildren();
			for (Control child : orderedChildren) {
				if (!child.getVisible())
					continue;

				// Fixed-size children have no draggable edges.
				if (getLayoutData(child).isFixedMode())
					continue;

				final Rectangle location = child.getBounds();

				if (fHorizontal) {
					// Children pushed to negative coordinates by a slide animation are skipped.
					if (location.x + location.width < 0)
						continue;

					// Each edge has a 5 pixel grab zone on either side. A point more than 5 pixels
					// inside a child ends the search with no sash. A point within 5 of a child's
					// trailing edge makes it the left neighbour, and the next child whose leading
					// edge is past the point minus 5 becomes the right one.
					if (location.x + 5 <= x && location.x + location.width - 5 > x)
						break;

					if (location.x + location.width - 5 < x && location.x + location.width + 5 > x)
						first = child;
					else if (location.x + 5 > x) {
						second = child;
						break;
					}
				} else {
					if (location.y + location.height < 0)
						continue;

					if (location.y + 5 <= y && location.y + location.height - 5 > y)
						break;

					if (location.y + location.height - 5 < y && location.y + location.height + 5 > y)
						first = child;
					else if (location.y + 5 > y) {
						second = child;
						break;
					}
				}
			}
		}

		// The sizing cursor is shown only when two different children border the point.
		if (first != null && second != null && first != second)
			if (fHorizontal)
				setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
			else
				setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZENS));
		else
			setCursor(null);

		fDraggedControlLeft= first;
		fDraggedControlRight= second;
	}

	private void startDragging(int x, int y) {
		if (fDraggedControlLeft == null || fDraggedControlRight == null)
			return;

		if (fDraggedControlLeft == fDraggedControlRight)
			return;

		if (fDraggedControlLeft.isDisposed() || fDraggedControlRight.isDisposed())
			return;

		if (fHorizontal) {
			fDragStart= x;
			fDragStartSizeLeft= fDraggedControlLeft.getBounds().width;
			fDragStartSizeRight= fDraggedControlRight.getBounds().width;
			fDragStartOffsetRight= fDraggedControlRight.getBounds().x;
		} else {
			fDragStart= y;
			fDragStartSizeLeft= fDraggedControlLeft.getBounds().height;
			fDragStartSizeRight= fDraggedControlRight.getBounds().height;
			fDragStartOffsetRight= fDraggedControlRight.getBounds().y;
		}
	}

	private void dragWeights(int x, int y) {
		if (fDraggedControlLeft == null || fDraggedControlRight == null)
			return;

		if (fDraggedControlLeft == fDraggedControlRight)
			return;

		if (fDraggedControlLeft.isDisposed() || fDraggedControlRight.isDisposed())
			return;

		// The offset is measured from the drag start, not from the last move, so each step
		// recomputes the bounds from the sizes captured by startDragging.
		final int wChange= fHorizontal ? x - fDragStart : y - fDragStart;
		final Rectangle leftBounds= fDraggedControlLeft.getBounds();
		final Rectangle rightBounds= fDraggedControlRight.getBounds();
		int deltaChange= wChange;

		// Both neighbours keep at least 40 pixels. If together they have less than 80, the
		// right-hand limit is applied last and wins. Example: left 100, right 100, dragged by -80:
		// the left would get 20, so the change is cut to -60.
		int minimumLeft = 40;
		if (fDragStartSizeLeft + deltaChange < minimumLeft) {
			deltaChange= minimumLeft - fDragStartSizeLeft;
		}

		int minimumRight = 40;
		if (fDragStartSizeRight - deltaChange < minimumRight) {
			deltaChange= fDragStartSizeRight - minimumRight;
		}

		if (deltaChange == 0)
			return;

		if (fHorizontal) {
			leftBounds.width= fDragStartSizeLeft + deltaChange;

			rightBounds.x= fDragStartOffsetRight + deltaChange;
			rightBounds.width= fDragStartSizeRight - deltaChange;
		} else {
			leftBounds.height= fDragStartSizeLeft + deltaChange;

			rightBounds.y= fDragStartOffsetRight + deltaChange;
			rightBounds.height= fDragStartSizeRight - deltaChange;
		}

		// prevent widgets from flooding the events
		final boolean disableRedraw= !ObriVik.runsOnMacOSX();

		if (disableRedraw) {
			setRedraw(false);
		}

		Control[] ordered= getOrderedChildren();

		boolean beforeDragged= true;
		int leftSash= 0;
		// Children between the two neighbours, such as hidden or fixed ones skipped by the hit
		// test, are restacked after the new left edge. The right neighbour's far edge does not
		// move, so children after it are left alone.
		int next= fHorizontal ? leftBounds.x + leftBounds.width + fSashSize : leftBounds.y + leftBounds.height + fSashSize;
		for (Control child : ordered) {
			if (child == fDraggedControlLeft) {
				child.setBounds(leftBounds);
				beforeDragged= false;
			} else if (child == fDraggedControlRight) {
				child.setBounds(rightBounds);
				break;
			} else if (beforeDragged) {
				// only whether a shown child precedes the left neighbour matters
				if (child.getVisible())
					leftSash= fSashSize;
			} else {
				final Rectangle bounds = child.getBounds();

				if (fHorizontal) {
					bounds.x= next;
					next += bounds.width + fSashSize;
				} else {
					bounds.y= next;
					next += bounds.height + fSashSize;
				}

				child.setBounds(bounds);
			}
		}

		if (disableRedraw) {
			setRedraw(true);
		}

		update();

		// The new sizes are stored so the next layout keeps them; fill children ignore this and
		// take their size from the free space again.
		if (fHorizontal) {
			setLayoutSize(fDraggedControlLeft, leftBounds.width + leftSash);
			setLayoutSize(fDraggedControlRight, rightBounds.width + fSashSize);
		} else {
			setLayoutSize(fDraggedControlLeft, leftBounds.height + leftSash);
			setLayoutSize(fDraggedControlRight, rightBounds.height + fSashSize);
		}
	}

	/**
	 * Layout animation.
	 * Note: Only instances of this class find their way into {@link AnimatedSashForm#fLayoutAnimation}.
	 */
	class LayoutAnimation {

		private LayoutAnimationTimer fTimer;

		public final void run() {
			fTimer= new LayoutAnimationTimer();
		}

		public final void finish() {
			if (fTimer != null) {
				fTimer.finish();
				fTimer= null;
			}

			cancel();
		}

		public final void cancel() {
			if (fTimer != null) {
				fTimer.cancel();
				fTimer= null;
			}

			// Clearing the slot lets scheduleItemLayout and setChildVisible start a new animation.
			fLayoutAnimation= null;
		}

		class LayoutAnimationTimer extends AnimationTimer {
			public LayoutAnimationTimer() {
				super(AnimatedSashForm.this.getDisplay(), 150L);
			}

			@Override
			public void cancel() {
				super.cancel();
				// A timer cancelled directly also frees the form's animation slot.
				fLayoutAnimation= null;
			}

			@Override
			protected void doAnimation(int percentage) {
				if (AnimatedSashForm.this.isDisposed())
					return;

				if (percentage == 100) {
					// At 100 percent every child is committed to its target, so a following
					// animation starts from there; non-fill children that end at 0 are hidden.
					for (Control child : getOrderedChildren()) {
						final SashFormLayoutData layoutData= getLayoutData(child);

						// the used size is the resulting size of the animation.
						layoutData.usedSize = layoutData.targetSize;
						// next time we will start from the upper end
						layoutData.initialSize = layoutData.targetSize;

						if (layoutData.usedSize == 0 && !layoutData.isFillMode()) {
							if (fDebugLayout) {
								System.out.println("100% hiding child " + child); //$NON-NLS-1$
							}
							child.setVisible(false);
						}
					}
				} else {
					for (Control child : getOrderedChildren()) {
						final SashFormLayoutData layoutData= getLayoutData(child);

						// Children that are already hidden and heading to 0 keep their used size.
						if (layoutData.isFillMode() || (!child.getVisible() && layoutData.targetSize == 0))
							continue;

						// Linear interpolation: from 0 towards 200 at 25 percent gives (200*25 +
						// 0*75)/100 = 50.
						layoutData.usedSize = (layoutData.targetSize * percentage + layoutData.initialSize
								* (100 - percentage)) / 100;
					}
				}

				performLayout();
				AnimatedSashForm.this.update();
			}
		}
	}

	/**
	 * Listener dispatcher that listens for mouse events.
	 */
	class MouseTracker implements DisposeListener, MouseMoveListener, MouseTrackListener, MouseListener {

		private final HashSet<Control> fAddedToControls= new HashSet<Control>();

		public void addTo(Control control) {
			if (fAddedToControls.contains(control))
				return;

			fAddedToControls.add(control);
			control.addMouseMoveListener(this);
			control.addMouseTrackListener(this);
			control.addMouseListener(this);
			control.addDisposeListener(this);

			// Descendants are registered too, so mouse events over a child's own widgets also
			// drive the sash.
			if (control instanceof Composite) {
				for (Control child : ((Composite) control).getChildren()) {
					addTo(child);
				}
			}
		}

		@Override
		public void widgetDisposed(DisposeEvent e) {
			final Control control= (Control) e.widget;

			control.removeMouseMoveListener(this);
			control.removeMouseTrackListener(this);
			control.removeMouseListener(this);
			control.removeDisposeListener(this);

			fAddedToControls.remove(control);
		}

		@Override
		public void mouseMove(MouseEvent e) {
			// No button held means the release was not seen as mouseUp, so a drag must not
			// continue.
			if ((e.stateMask & SWT.BUTTON_MASK) == 0)
				fMousePressed= false;

			final Point location = locationInSashForm(e);

			if (fMousePressed)
				dragWeights(location.x, location.y);
			else
				checkItemUnderMouse(location.x, location.y);
		}

		@Override
		public void mouseEnter(MouseEvent e) {
			final Point location = locationInSashForm(e);
			checkItemUnderMouse(location.x, location.y);
		}

		@Override
		public void mouseExit(MouseEvent e) {
			checkItemUnderMouse(-1, -1);
		}

		@Override
		public void mouseHover(MouseEvent e) {
		}

		@Override
		public void mouseDown(MouseEvent e) {
			final Point location= locationInSashForm(e);
			startDragging(location.x, location.y);
			fMousePressed= true;
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) {
		}

		@Override
		public void mouseUp(MouseEvent e) {
			fMousePressed= false;
		}

		private Point locationInSashForm(MouseEvent e) {
			final Point location = new Point(e.x, e.y);
			if (!(e.widget instanceof Control))
				return location;

			final Control control = (Control) e.widget;
			if (control == AnimatedSashForm.this)
				return location;

			// Events from descendants carry their own coordinates; going through display
			// coordinates maps them into the form's.
			final Point displayed = control.toDisplay(location);
			return toControl(displayed);
		}
	}

	/**
	 * The layout element for the outer sash form.
	 */
	private class AnimatedSashFormLayout extends Layout {
		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			// With both hints given, the hints are returned and no child is measured.
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT)
				return new Point(wHint, hHint);

			int width = 0;
			int height = 0;

			Control[] children = getOrderedChildren();
			for (int i = 0; i < children.length; i++) {
				Control control = children[i];
				final Point point;
				// Fill children are not measured; each counts as 120 by 120.
				if (getLayoutData(control).isFillMode()) {
					// fixed sizes only
					point = new Point(120, 120);
				} else {
					point = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				}

				if (fHorizontal) {
					width += point.x;
					height = Math.max(height, point.y);
				} else {
					width = Math.max(width, point.x);
					height += point.y;
				}

				// A sash is counted between neighbours, not after the last; hidden children are
				// measured and counted too.
				if (i < children.length - 1)
					if (fHorizontal)
						width += fSashSize;
					else
						height += fSashSize;
			}

			if (wHint != SWT.DEFAULT)
				width = wHint;

			if (hHint != SWT.DEFAULT)
				height = hHint;

			return new Point(width, height);
		}

		@Override
		protected void layout(Composite composite, boolean flushCache) {
			// A running animation is finished first, committing every child's target size before
			// sizes are read back.
			if (fLayoutAnimation != null) {
				fLayoutAnimation.finish();
			}

			// note: the following lines are CRUCIAL. Any change in logic must be
			// reflected immediately. The problem is that the layout (shown here) sets
			// the widget visibility, which triggers the layout again.

			for (Control child : getOrderedChildren()) {
				// usedSize is read back from the actual widget visibility: visible children take
				// their target, hidden ones 0. performLayout shows and hides children, which runs
				// this layout again, so the repeat run starts from what was just set.
				final SashFormLayoutData layoutData = getLayoutData(child);

				// this is used to communicate the visibility of an element.
				if (child.getVisible()) {
					layoutData.usedSize = layoutData.targetSize;
					if (fDebugLayout) {
						System.out.println("layout() A" + " child.getVisible(): " + child.getVisible() + ", isVisible(): " + isVisible() + " -> " + layoutData.usedSize); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				} else {
					layoutData.usedSize = 0;
					if (fDebugLayout) {
						System.out.println("layout() B" + " child.getVisible(): " + child.getVisible() + ", isVisible(): " + isVisible() + " -> " + layoutData.usedSize); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				}
			}

			performLayout();
		}
	}
}
