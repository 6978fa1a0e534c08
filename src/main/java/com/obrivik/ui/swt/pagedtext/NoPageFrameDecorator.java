/*
 * Page frame decorator with zero borders on all four sides and an empty renderFrameDecoration, so
 * the page layout reserves no border room around a page and no frame is drawn.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.Color;
import com.obrivik.textengine.Renderer;

import org.eclipse.swt.graphics.Rectangle;

/**
 * A page frame of no width that draws nothing.
 */
public class NoPageFrameDecorator implements PagedTextPageFrameDecorator {

	public int getLeftBorder() {
		return 0;
	}

	public int getTopBorder() {
		return 0;
	}

	public int getRightBorder() {
		return 0;
	}

	public int getBottomBorder() {
		return 0;
	}

	public void renderFrameDecoration(Renderer renderer, Rectangle pageBounds, Color frameColor, Color pageBackground) {
		// no frame
	}
}
