package org.eclipse.swt.custom;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A decorator adds top-level UI elements around the page layout. It is usually used for rendering
 * backgrounds and shadowing, it can also modify paddings of pages.
 */
public interface StyledTextPageFrameDecorator {

	/**
	 * Returns the space to the left which must be reserved for the decoration.
	 */
	int getLeftBorder();

	/**
	 * Returns the space to the top which must be reserved for the decoration.
	 */
	int getTopBorder();

	/**
	 * Returns the space to the right which must be reserved for the decoration.
	 */
	int getRightBorder();

	/**
	 * Returns the space to the bottom which must be reserved for the decoration.
	 */
	int getBottomBorder();

	/**
	 * Renders the frame around a page.
	 *
	 * @param gc
	 * @param outerBounds
	 */
	void renderFrameDecoration(GC gc, Rectangle outerBounds, Color fhgcolor, Color bckgcolor);
}
