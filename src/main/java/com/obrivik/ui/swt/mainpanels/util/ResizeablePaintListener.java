package com.obrivik.ui.swt.mainpanels.util;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/**
 * Paints a drag handle on one of the sides of a composite.
 *
 */
public class ResizeablePaintListener implements PaintListener {
	private final Composite fParent;
	private final Side fSide;

	/**
	 * The side of the composite on which the drag handle is painted.
	 */
	public enum Side {
		LEFT,
		TOP,
		RIGHT,
		BOTTOM
	}

	/**
	 * Creates a new paint listener for the specified composite, painting at the bottom side.
	 *
	 * @param parent
	 *               the parent of the dragbar
	 */
	public ResizeablePaintListener(final Composite parent) {
		this(parent, Side.BOTTOM);
	}

	/**
	 * Creates a new paint listener for the given composite and side.
	 *
	 * @param parent
	 *               the parent of the dragbar
	 * @param side
	 *               the side of the parent
	 */
	public ResizeablePaintListener(final Composite parent, final Side side) {
		fParent= parent;
		fSide= side;
	}

	/**
	 * Paints the drag handle with a color blended from the current background and foreground colors.
	 *
	 * @param event
	 *               {@inheritDoc}
	 */
	@Override
	public void paintControl(final PaintEvent event) {
		// Subclasses can turn painting off by overriding isEnabled.
		if (!isEnabled())
			return;

		final GC gc= event.gc;
		final Color background= gc.getBackground();
		final Color foreground= gc.getForeground();
		// Weights are 8 parts background and 1 part foreground over 10, so the result is a little
		// darker than a pure mix. Example: background 255, foreground 0 gives 2040 / 10 = 204.
		final Color blend= new Color(gc.getDevice(), (background.getRed() * 8 + foreground.getRed()) / 10, (background.getGreen() * 8 + foreground.getGreen()) / 10, (background.getBlue() * 8 + foreground.getBlue()) / 10);
		gc.setForeground(blend);

		final Rectangle bounds= fParent.getClientArea();
		// adjustCompositeArea changes bounds in place.
		adjustCompositeArea(bounds);

		// Handle length in pixels, centered on the chosen side. Example: height 125 gives a start
		// offset of (125 - 25) / 2 = 50. A side shorter than 25 gives a negative offset.
		final int dragHandle= 25;
		switch (getSide()) {
			case LEFT:
				// middle left side of sash
				{
					final int x= bounds.x + 2;
					final int y= bounds.y + (bounds.height - dragHandle) / 2;
					// Two parallel lines 2 pixels apart, the outer one inset 2 pixels from the
					// edge.
					gc.drawLine(x, y, x, y + dragHandle);
					gc.drawLine(x + 2, y, x + 2, y + dragHandle);
				}
				break;
			case TOP:
				// middle of top of sash
				{
					final int x= bounds.x + (bounds.width - dragHandle) / 2;
					final int y= bounds.y + 2;
					gc.drawLine(x, y, x + dragHandle, y);
					gc.drawLine(x, y + 2, x + dragHandle, y + 2);
				}
				break;
			case RIGHT:
				// middle right side of sash
				{
					final int x= bounds.x + bounds.width - 2;
					final int y= bounds.y + (bounds.height - dragHandle) / 2;
					gc.drawLine(x, y, x, y + dragHandle);
					gc.drawLine(x - 2, y, x - 2, y + dragHandle);
				}
				break;
			case BOTTOM:
				// middle across the bottom of the sash
				{
					final int x= bounds.x + (bounds.width - dragHandle) / 2;
					final int y= bounds.y + bounds.height - 2;
					gc.drawLine(x, y, x + dragHandle, y);
					gc.drawLine(x, y - 2, x + dragHandle, y - 2);
				}
				break;
		}
		// The original foreground is restored before the blend color is disposed, so the GC is not
		// left holding a disposed color.
		gc.setForeground(foreground);
		blend.dispose();
	}

	/**
	 * Returns whether this paint listener draws the drag handle or not.
	 *
	 * @return <code>true</code> if it draws a drag handle, <code>false</code> if not
	 */
	protected boolean isEnabled() {
		return true;
	}

	/**
	 * Returns the side on which this listener draws the dragbar
	 *
	 * @return the side
	 */
	protected Side getSide() {
		return fSide;
	}

	/**
	 * Adjusts the rectangle indicating the composite area to calculate the dragbar to paint.
	 *
	 * @param bounds
	 *               the bounds of the parent
	 */
	protected void adjustCompositeArea(final Rectangle bounds) {
		final Layout layout= fParent.getLayout();
		// Only GridLayout margins are removed, and only along the handle's axis. Example:
		// marginHeight 5, marginTop 2, marginBottom 3 reduces height by 15 and moves y by 7.
		if (layout instanceof GridLayout) {
			final GridLayout gridLayout= (GridLayout)layout;
			switch (getSide()) {
				case LEFT:
				case RIGHT:
					bounds.height-= 2 * gridLayout.marginHeight + gridLayout.marginTop + gridLayout.marginBottom;
					bounds.y+= gridLayout.marginHeight + gridLayout.marginTop;
					break;
				case TOP:
				case BOTTOM:
					bounds.width-= 2 * gridLayout.marginWidth + gridLayout.marginLeft + gridLayout.marginRight;
					bounds.x+= gridLayout.marginWidth + gridLayout.marginLeft;
					break;
			}
		}
	}
}
