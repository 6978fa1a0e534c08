package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.Color;
import com.obrivik.textengine.Renderer;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws the frame (border, shadow) around each page of a {@link PagedText}.
 */
public interface PagedTextPageFrameDecorator {

	int getLeftBorder();

	int getTopBorder();

	int getRightBorder();

	int getBottomBorder();

	void renderFrameDecoration(Renderer renderer, Rectangle pageBounds, Color frameColor, Color pageBackground);
}
