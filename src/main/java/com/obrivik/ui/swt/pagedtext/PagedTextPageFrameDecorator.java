package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.Color;
import com.obrivik.textengine.Renderer;

import org.eclipse.swt.graphics.Rectangle;

/**
 * A decorator adds top-level UI elements around the page layout. It is usually used for rendering
 * backgrounds and shadowing, it can also modify paddings of pages.
 */
public interface PagedTextPageFrameDecorator {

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
	 * @param renderer
	 * @param outerBounds
	 */
	void renderFrameDecoration(Renderer renderer, Rectangle outerBounds, Color fhgcolor, Color bckgcolor);
}
