package com.obrivik.ui.swt.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Implements a part for inclusion in a @link {@link CompositePartContainer}.
 * Can display information and respond to clicks.
 */
public class CompositePart {

	/**
	 * State bits are OR-ed into one int and tested with masks, so each constant must stay a
	 * distinct power of two.
	 */
	protected static final int kHovered = (1 << 0);
	protected static final int kClicked = (1 << 1);
	protected static final int kDisabled = (1 << 2);
	protected static final int kActive = (1 << 3);

	protected CompositePartContainer fParent;
	protected int fState;
	protected Rectangle fBounds;
	protected String fToolTipText;
	protected List<Listener> fListeners;

	/**
	 * Interface for listening to part actions.
	 */
	public interface Listener {
		void compositePartClicked(CompositePart part);
		void compositePartReleased(CompositePart part);
		void compositePartDoubleClicked(CompositePart part);
		void compositePartMenuRequested(CompositePart part);
		void compositePartEntered(CompositePart part);
		void compositePartExited(CompositePart part);
	}

	/**
	 * @see CompositePart.Listener
	 */
	public static class Adapter implements Listener {
		public void compositePartClicked(CompositePart part) {}
		public void compositePartReleased(CompositePart part) {}
		public void compositePartDoubleClicked(CompositePart part) {}
		public void compositePartMenuRequested(CompositePart part) {}
		public void compositePartEntered(CompositePart part) {}
		public void compositePartExited(CompositePart part) {}
	}

	/**
	 * Create a composite part.
	 * @param parent @link {@link CompositePartContainer} to which this part will be added
	 */
	public CompositePart(CompositePartContainer parent) {
		fParent = parent;
	}

	/**
	 * Set the state (can be one or more of kHovered, kClicked, kDisabled, kActive).
	 */
	protected final void setState(int state) {
		// An unchanged state returns early so the parent gets no redraw request.
		if (fState == state) {
			return;
		}
		fState = state;
		invalidateBoundsInParent();
	}

	/**
	 * Set X, Y coordinates and width and height.
	 */
	public final void setBounds(Rectangle rect) {
		if (fBounds != null && fBounds.equals(rect)) {
			return;
		}
		// The old area is invalidated before the bounds change and the new area after it. Dropping
		// the first leaves stale pixels where the part was; dropping the second leaves its new
		// area unpainted.
		invalidateBoundsInParent();
		// A copy is stored, so later changes to the caller's rectangle do not move the part.
		fBounds = new Rectangle(rect.x, rect.y, rect.width, rect.height);
		invalidateBoundsInParent();
	}

	/**
	 * Returns a copy. A part that never got bounds reports an empty rectangle at 0,0, never null.
	 */
	public final Rectangle getBounds() {
		if (fBounds == null) {
			return new Rectangle(0, 0, 0, 0);
		}
		return new Rectangle(fBounds.x, fBounds.y, fBounds.width, fBounds.height);
	}

	/**
	 * Move the part.
	 * @param offset the offset in x, y
	 * @param dirty set to true if a repaint should be trigged, false otherwise
	 */
	public final void offsetBy(Point offset, boolean dirty) {
		// Parts without bounds ignore offsets, and a zero offset changes nothing.
		if (fBounds == null) {
			return;
		}
		if (offset.x == 0 && offset.y == 0) {
			return;
		}
		// With dirty false the bounds still move but no redraw is requested, so the caller must
		// repaint. For example, offset (5,-3) moves x,y from (10,10) to (15,7).
		if (dirty) {
			invalidateBoundsInParent();
		}
		fBounds.x += offset.x;
		fBounds.y += offset.y;
		if (dirty) {
			invalidateBoundsInParent();
		}
	}

	/**
	 * Mark a part as <em>active</em> or <em>inactive</em>. Use for tab-like parts
	 * to disply selected/unselected parts properly.
	 * @param active set to true for active, false for inactive
	 */
	public void setActive(boolean active) {
		if (active) {
			setState(fState | kActive);
		} else {
			setState(fState & ~kActive);
		}
	}

	public boolean isActive() {
		return (fState & kActive) != 0;
	}

	public void setEnabled(boolean enabled) {
		if (enabled) {
			setState(fState & ~kDisabled);
		} else {
			setState(fState | kDisabled);
		}
	}

	public boolean isEnabled() {
		return (fState & kDisabled) == 0;
	}

	public final void setToolTipText(String toolTipText) {
		// Only an unchanged non-null text is skipped. Any other call, including a change to or
		// from null, notifies the parent.
		if (fToolTipText != null && fToolTipText.equals(toolTipText)) {
			return;
		}
		fToolTipText = toolTipText;
		if (fParent != null) {
			fParent.toolTipTextChanged(this);
		}
	}

	public String getToolTipText() {
		return fToolTipText;
	}

	/**
	 * Return the minimum size of the part. Override to satisfy your special needs.
	 * @return the part's minimum size required for a proper display
	 */
	public Point getMinimumSize(GC gc) {
		return new Point(0, 0);
	}

	public final Point getSize() {
		if (fBounds == null) {
			return new Point(0, 0);
		}
		return new Point(fBounds.width, fBounds.height);
	}

	/**
	 * Paint the part.
	 * @param gc the GC to paint onto
	 * @param bgColorDefaultFromParent the suggested default background color (overriden by specialized parts)
	 * @param fgColorDefaultFromParent the suggested default color (overriden by specialized parts)
	 * @param offset the offset parts should draw themselves in
	 * @param event the paint event (clip rect, ...)
	 */
	public void paint(GC gc, Color bgColorDefaultFromParent, Color fgColorDefaultFromParent, Rectangle offset, Event event) {
		paint(gc, bgColorDefaultFromParent, fgColorDefaultFromParent, offset, event, fState);
	}

	/**
	 * Paint the part.
	 * @param gc the GC to paint onto
	 * @param bgColorDefaultFromParent the suggested default background color (overriden by specialized parts)
	 * @param fgColorDefaultFromParent the suggested default color (overriden by specialized parts)
	 * @param offset the offset parts should draw themselves in
	 * @param event the paint event (clip rect, ...)
	 * @param state current part state
	 */
	protected void paint(GC gc, Color bgColorDefaultFromParent, Color fgColorDefaultFromParent, Rectangle offset, Event event, int state) {

	}

	/**
	 * Hover state changes only while enabled, but listeners hear enter and exit either way.
	 */
	public void mouseEnter() {
		if (isEnabled()) {
			setState(fState | kHovered);
		}
		fireMouseEnter();
	}

	public void mouseExit() {
		if (isEnabled()) {
			setState(fState & ~kHovered);
		}
		fireMouseExit();
	}

	/**
	 * A disabled part neither changes its clicked state nor notifies listeners on press or
	 * release.
	 */
	public void mouseUp() {
		if (isEnabled()) {
			setState(fState & ~kClicked);
			fireMouseUp();
		}
	}

	public void mouseDown() {
		if (isEnabled()) {
			setState(fState | kClicked);
			fireMouseDown();
		}
	}

	public void mouseDoubleClick() {
		if (isEnabled()) {
			setState(fState | kClicked);
			fireMouseDoubleClick();
		}
	}

	/**
	 * Add a listener.
	 * @param listener to configure behaviour on mouse enter, mouse exit, click, ...
	 */
	public final void addListener(Listener listener) {
		if (fListeners == null) {
			fListeners = new ArrayList<Listener>(2);
		}
		fListeners.add(listener);
	}

	/**
	 * Throws only when no listener list exists. Removing an unknown listener from a non-empty list
	 * is ignored. The list is nulled once empty, so the fire methods can skip with one null check.
	 */
	public final void removeListener(Listener listener) {
		if (fListeners == null) {
			throw new RuntimeException("Tried to remove listener " + listener + " from CompositePart " + this + ", but listener list is empty!");
		}
		fListeners.remove(listener);
		if (fListeners.size() == 0) {
			fListeners = null;
		}
	}

	public final void fireMouseEnter() {
		if (fListeners != null) {
			// Iterates over a copy, so a listener may add or remove listeners during the callback
			// without a ConcurrentModificationException.
			Iterator<Listener> it = new ArrayList<Listener>(fListeners).iterator();
			while (it.hasNext()) {
				Listener listener = it.next();
				listener.compositePartEntered(this);
			}
		}
	}

	public final void fireMouseExit() {
		if (fListeners != null) {
			Iterator<Listener> it = new ArrayList<Listener>(fListeners).iterator();
			while (it.hasNext()) {
				Listener listener = it.next();
				listener.compositePartExited(this);
			}
		}
	}

	public final void fireMouseUp() {
		if (fListeners != null) {
			Iterator<Listener> it = new ArrayList<Listener>(fListeners).iterator();
			while (it.hasNext()) {
				Listener listener = it.next();
				listener.compositePartReleased(this);
			}
		}
	}

	public final void fireMouseDown() {
		if (fListeners != null) {
			Iterator<Listener> it = new ArrayList<Listener>(fListeners).iterator();
			while (it.hasNext()) {
				Listener listener = it.next();
				listener.compositePartClicked(this);
			}
		}
	}

	public final void fireMouseDoubleClick() {
		if (fListeners != null) {
			Iterator<Listener> it = new ArrayList<Listener>(fListeners).iterator();
			while (it.hasNext()) {
				Listener listener = it.next();
				listener.compositePartDoubleClicked(this);
			}
		}
	}

	public final void fireMenuDetected() {
		if (fListeners != null) {
			Iterator<Listener> it = new ArrayList<Listener>(fListeners).iterator();
			while (it.hasNext()) {
				Listener listener = it.next();
				listener.compositePartMenuRequested(this);
			}
		}
	}

	/**
	 * isDisposed depends on fParent being null. After this, invalidation and layout requests do
	 * nothing.
	 */
	public void dispose() {
		fParent = null;
		if (fListeners != null) {
			fListeners.clear();
		}
	}

	public boolean isDisposed() {
		return fParent == null;
	}

	protected final void invalidateBoundsInParent() {
		if (fBounds != null) {
			invalidateBoundsInParent(fBounds);
		}
	}

	protected final void invalidateBoundsInParent(Rectangle bounds) {
		// Rectangles with zero or negative width or height produce no redraw request.
		if (fParent != null && bounds.width > 0 && bounds.height > 0) {
			fParent.redraw(bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}

	protected final void invalidateParentLayout() {
		if (fParent != null) {
			fParent.scheduleItemLayout();
		}
	}

	public Composite getComposite() {
		return fParent.getComposite();
	}

	/**
	 * Set flags are joined with '|' in a fixed order and the trailing separator is removed.
	 * Hovered plus clicked gives "hovered|clicked"; no flags give an empty string.
	 */
	protected String stringForState(int state) {
		StringBuilder sb = new StringBuilder();
		if ((state & kHovered) != 0) {
			sb.append("hovered|");
		}
		if ((state & kActive) != 0) {
			sb.append("active|");
		}
		if ((state & kDisabled) != 0) {
			sb.append("disabled|");
		}
		if ((state & kClicked) != 0) {
			sb.append("clicked|");
		}
		if (sb.length() > 0) {
			sb.delete(sb.length() - 1, sb.length());
		}
		return sb.toString();
	}
}
