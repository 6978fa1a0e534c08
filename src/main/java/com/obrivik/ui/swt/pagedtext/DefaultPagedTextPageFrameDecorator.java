/*
 * Draws a layered frame with a soft drop shadow around a page rectangle and reports how much space
 * that frame needs on each side. The line widths set by setLineWidth drive both the border sizes
 * and the drawing. renderFrameDecoration derives four shades by blending the frame colour toward
 * the page background, then paints horizontal and vertical strokes in those shades.
 * Background-coloured strokes drawn last trim the corners.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.Color;
import com.obrivik.textengine.Renderer;

import org.eclipse.swt.graphics.Rectangle;

public class DefaultPagedTextPageFrameDecorator implements PagedTextPageFrameDecorator
{
	/**
	 * Horizontal stroke thickness in pixels, which is also the unit for left/right spacing; starts
	 * at 1, which takes the single-pixel drawLine path.
	 */
	private int fLineWidthX;
	private int fLineWidthY;
	
	public DefaultPagedTextPageFrameDecorator()
	{
		super();
		fLineWidthX = 1;
		fLineWidthY = 1;
	}

	/**
	 * Rounds to the nearest pixel, so 1.4 becomes 1 and 1.5 becomes 2; the border getters and all
	 * later drawing use the rounded values.
	 */
	public void setLineWidth(double lineWidthX, double lineWidthY)
	{
		fLineWidthX = (int) Math.round(lineWidthX);
		fLineWidthY = (int) Math.round(lineWidthY);
	}

	public int getLeftBorder()
	{
		return 2 * fLineWidthX;
	}

	public int getTopBorder()
	{
		return 2 * fLineWidthY;
	}

	public int getRightBorder()
	{
		return 2 * fLineWidthX;
	}

	public int getBottomBorder()
	{
		// Twice the top border because the shadow adds rows at pageBottom + Y, + 2Y and + 3Y below
		// the frame line.
		return 4 * fLineWidthY;
	}

	public void renderFrameDecoration(Renderer renderer, Rectangle pageSize, 
									  Color frameColor, Color pageBackground)
	{
		// Lightened colour is 40% frame plus 60% background per channel; e.g. frame red 0 on
		// background red 255 gives (0 + 6*255)/10 = 153.
		final int WEIGHT_FRAME_COLOR = 4, TOTAL_WEIGHT = 10;
		Color lightenedFrameColor = new Color(
				(WEIGHT_FRAME_COLOR * frameColor.getRed() + (TOTAL_WEIGHT - WEIGHT_FRAME_COLOR) * pageBackground.getRed()) / TOTAL_WEIGHT,
				(WEIGHT_FRAME_COLOR * frameColor.getGreen() + (TOTAL_WEIGHT - WEIGHT_FRAME_COLOR) * pageBackground.getGreen()) / TOTAL_WEIGHT,
				(WEIGHT_FRAME_COLOR * frameColor.getBlue() + (TOTAL_WEIGHT - WEIGHT_FRAME_COLOR) * pageBackground.getBlue()) / TOTAL_WEIGHT
				);
		// Each following shade moves halfway further toward the background: 153 becomes 204, then
		// 229, then 242, so the shadow fades outward.
		Color darkenedFrameColor1 = new Color(
				(lightenedFrameColor.getRed() + pageBackground.getRed()) / 2,
				(lightenedFrameColor.getGreen() + pageBackground.getGreen()) / 2,
				(lightenedFrameColor.getBlue() + pageBackground.getBlue()) / 2
				);
		Color darkenedFrameColor2 = new Color(
				(darkenedFrameColor1.getRed() + pageBackground.getRed()) / 2,
				(darkenedFrameColor1.getGreen() + pageBackground.getGreen()) / 2,
				(darkenedFrameColor1.getBlue() + pageBackground.getBlue()) / 2
				);
		Color darkestFrameColor = new Color(
				(darkenedFrameColor2.getRed() + pageBackground.getRed()) / 2,
				(darkenedFrameColor2.getGreen() + pageBackground.getGreen()) / 2,
				(darkenedFrameColor2.getBlue() + pageBackground.getBlue()) / 2
				);
		
		final int LINE_WIDTH_X = fLineWidthX, LINE_WIDTH_2X = 2 * fLineWidthX;
		final int LINE_WIDTH_Y = fLineWidthY, LINE_WIDTH_2Y = 2 * fLineWidthY, LINE_WIDTH_3Y = 3 * fLineWidthY;
		// Left and top edges sit one line width outside the page rectangle, while right and bottom
		// sit exactly at x + width and y + height.
		int pageLeft = pageSize.x - LINE_WIDTH_X, pageTop = pageSize.y - LINE_WIDTH_Y, pageRight = pageSize.x + pageSize.width, pageBottom = pageSize.y + pageSize.height;
		
		setLineColor(renderer, pageBackground);
		// Paints the row above the frame in background colour across the full decorated width,
		// clearing anything drawn there earlier.
		drawHorizontalLine(renderer, pageLeft - LINE_WIDTH_2X, pageTop - LINE_WIDTH_Y, pageRight + LINE_WIDTH_2X);
		setLineColor(renderer, lightenedFrameColor);
		drawHorizontalLine(renderer, pageLeft, pageTop, pageRight);
		drawHorizontalLine(renderer, pageLeft, pageBottom, pageRight);
		drawVerticalLine(renderer, pageRight, pageTop, pageBottom);
		drawVerticalLine(renderer, pageLeft, pageTop, pageBottom);
		setLineColor(renderer, darkenedFrameColor1);
		drawHorizontalLine(renderer, pageLeft, pageBottom + LINE_WIDTH_Y, pageRight);
		setLineColor(renderer, darkenedFrameColor2);
		drawHorizontalLine(renderer, pageLeft - LINE_WIDTH_2X, pageBottom + LINE_WIDTH_Y, pageLeft);
		drawHorizontalLine(renderer, pageRight, pageBottom + LINE_WIDTH_Y, pageRight + LINE_WIDTH_2X);
		drawHorizontalLine(renderer, pageLeft, pageBottom + LINE_WIDTH_2Y, pageRight);
		setLineColor(renderer, darkestFrameColor);
		// Outermost side strokes run from above the top edge down to the second shadow row and
		// fill the 2X side border.
		drawVerticalLine(renderer, pageLeft - LINE_WIDTH_X, pageTop - LINE_WIDTH_Y, pageBottom + LINE_WIDTH_2Y);
		drawVerticalLine(renderer, pageRight + LINE_WIDTH_X, pageTop - LINE_WIDTH_Y, pageBottom + LINE_WIDTH_2Y);
		drawHorizontalLine(renderer, pageLeft - LINE_WIDTH_X, pageBottom + LINE_WIDTH_2Y, pageLeft + LINE_WIDTH_X);
		drawHorizontalLine(renderer, pageRight - LINE_WIDTH_X, pageBottom + LINE_WIDTH_2Y, pageRight + LINE_WIDTH_X);
		drawHorizontalLine(renderer, pageLeft + LINE_WIDTH_2X, pageBottom + LINE_WIDTH_3Y, pageRight - LINE_WIDTH_X);
		// These background strokes are drawn last so they cut the outer corners and shorten the
		// lowest shadow row at both ends.
		setLineColor(renderer, pageBackground);
		drawHorizontalLine(renderer, pageLeft - LINE_WIDTH_2X, pageTop, pageLeft - LINE_WIDTH_X);
		drawHorizontalLine(renderer, pageLeft - LINE_WIDTH_2X, pageBottom + LINE_WIDTH_3Y, pageLeft + LINE_WIDTH_2X);
		drawHorizontalLine(renderer, pageRight - LINE_WIDTH_2X, pageBottom + LINE_WIDTH_3Y, pageRight + LINE_WIDTH_2X);
	}
	
	/**
	 * Both colours are set, so the drawLine and fillRectangle paths paint in the same colour
	 * whichever one each uses.
	 */
	private void setLineColor(Renderer renderer, Color lineColor)
	{
		renderer.setForeground(lineColor);
		renderer.setBackground(lineColor);
	}
	
	private void drawHorizontalLine(Renderer renderer, int x1, int y, int x2)
	{
		if (fLineWidthY == 1)
		{
			renderer.drawLine(x1, y, x2, y);
		}
		else
		{
			// The width x2 - x1 + 1 counts both end points, matching the inclusive pixel span of
			// the drawLine path.
			renderer.fillRectangle(x1, y, x2 - x1 + 1, fLineWidthY);
		}
	}
	
	private void drawVerticalLine(Renderer renderer, int x, int y1, int y2)
	{
		if (fLineWidthX == 1)
		{
			renderer.drawLine(x, y1, x, y2);
		}
		else
		{
			// Height y2 - y1 + 1 covers both ends, so thick vertical strokes reach the same rows
			// as one-pixel lines.
			renderer.fillRectangle(x, y1, fLineWidthX, y2 - y1 + 1);
		}
	}
}
