/*
 * Draws a frame and a soft shadow around a page rectangle, with colours blended from the
 * background toward the foreground. The border getters give 2 pixels on the left, top and right
 * and 4 below. renderFrameDecoration draws lines up to three rows under the frame rectangle.
 */
package org.eclipse.swt.custom;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Default implementation of StyledTextPageFrameDecorator. 用来显示页面阴影
 */
public class DefaultStyledTextPageFrameDecorator implements
		StyledTextPageFrameDecorator 
{

	public int getLeftBorder() 
	{
		return 2;
	}

	public int getTopBorder() 
	{
		return 2;
	}

	public int getRightBorder() 
	{
		return 2;
	}

	public int getBottomBorder() 
	{
		return 4;
	}

	public void renderFrameDecoration(GC gc, Rectangle clientRect,
			Color background, Color foreground) 
	{
		// cIntermediate0 is 40% background and 60% foreground per channel. With background 255 and
		// foreground 0, a channel gives (4*255 + 6*0)/10 = 102. Each following colour halves the
		// remaining distance to the foreground, giving 51, 25 and 12.
		final int topDelta = 4;
		final int bottomDelta = 10;

		//根据背景 和 前景颜色 模拟阴影
		Color cIntermediate0 = new Color(gc.getDevice(), (topDelta
				* background.getRed() + (bottomDelta - topDelta)
				* foreground.getRed())
				/ bottomDelta, (topDelta * background.getGreen()
				+ (bottomDelta - topDelta) * foreground.getGreen())
				/ bottomDelta,
				(topDelta * background.getBlue() + (bottomDelta - topDelta)
						* foreground.getBlue())
						/ bottomDelta);
		Color cIntermediate1 = new Color(gc.getDevice(), (cIntermediate0
				.getRed() + foreground.getRed()) / 2,
				(cIntermediate0.getGreen() + foreground.getGreen()) / 2,
				(cIntermediate0.getBlue() + foreground.getBlue()) / 2);
		Color cIntermediate2 = new Color(gc.getDevice(), (cIntermediate1
				.getRed() + foreground.getRed()) / 2,
				(cIntermediate1.getGreen() + foreground.getGreen()) / 2,
				(cIntermediate1.getBlue() + foreground.getBlue()) / 2);
		Color cIntermediate3 = new Color(gc.getDevice(), (cIntermediate2
				.getRed() + foreground.getRed()) / 2,
				(cIntermediate2.getGreen() + foreground.getGreen()) / 2,
				(cIntermediate2.getBlue() + foreground.getBlue()) / 2);
		// x2 and y2 are one past the client area's right and bottom edges.
		int x1 = clientRect.x;
		int y1 = clientRect.y;
		int x2 = clientRect.x + clientRect.width;
		int y2 = clientRect.y + clientRect.height;
		gc.setForeground(foreground);

		// A foreground line two pixels above the client area runs from two pixels left of it to x2
		// + 2.
		gc.drawLine(x1 - 2, y1 - 2, x2 + 2, y1 - 2);

		// frameRect sits one pixel outside the client area, and drawRectangle covers x through x +
		// width, so the outline spans x1 - 1 to x2 and y1 - 1 to y2.
		Rectangle frameRect = new Rectangle(x1 - 1, y1 - 1, x2 - x1 + 1, y2
				- y1 + 1);
		gc.setForeground(cIntermediate0);
		gc.drawRectangle(frameRect);

		// Each shadow row beneath the frame uses the next colour toward the foreground:
		// cIntermediate1 one row below, cIntermediate2 two rows below and cIntermediate3 three
		// rows below.
		gc.setForeground(cIntermediate1);
		gc.drawLine(frameRect.x + 1, frameRect.y + frameRect.height + 1,
				frameRect.x + frameRect.width - 1, frameRect.y
						+ frameRect.height + 1);

		gc.setForeground(cIntermediate2);
		gc.drawLine(frameRect.x, frameRect.y + frameRect.height + 1,
				frameRect.x, frameRect.y + frameRect.height + 1);
		gc.drawLine(frameRect.x + frameRect.width, frameRect.y
				+ frameRect.height + 1, frameRect.x + frameRect.width,
				frameRect.y + frameRect.height + 1);
		gc.drawLine(frameRect.x + 1, frameRect.y + frameRect.height + 2,
				frameRect.x + frameRect.width - 1, frameRect.y
						+ frameRect.height + 2);

		// cIntermediate3 also draws side shadow columns one pixel outside the frame, shifted down
		// one row from its top and bottom.
		gc.setForeground(cIntermediate3);
		gc.drawLine(frameRect.x - 1, frameRect.y + 1, frameRect.x - 1,
				frameRect.y + 1 + frameRect.height);
		gc.drawLine(frameRect.x + 1 + frameRect.width, frameRect.y + 1,
				frameRect.x + 1 + frameRect.width, frameRect.y + 1
						+ frameRect.height);
		gc.drawLine(frameRect.x, frameRect.y + frameRect.height + 2,
				frameRect.x + 1, frameRect.y + frameRect.height + 2);
		gc.drawLine(frameRect.x + frameRect.width - 2, frameRect.y
				+ frameRect.height + 2, frameRect.x + frameRect.width,
				frameRect.y + frameRect.height + 2);
		gc.drawLine(frameRect.x + 2, frameRect.y + frameRect.height + 3,
				frameRect.x + frameRect.width - 1, frameRect.y
						+ frameRect.height + 3);

		// These lines are mostly single dots, where start and end coincide, plus two short
		// segments at the bottom corners; they finish the shadow's outer corners.
		gc.setForeground(cIntermediate3);
		gc.drawLine(frameRect.x - 1, frameRect.y, frameRect.x - 1,
				frameRect.y);
		gc.drawLine(frameRect.x + 1 + frameRect.width, frameRect.y,
				frameRect.x + 1 + frameRect.width, frameRect.y);
		gc.drawLine(frameRect.x - 1, frameRect.y + 2 + frameRect.height,
				frameRect.x - 1, frameRect.y + 2 + frameRect.height);
		gc.drawLine(frameRect.x + 1 + frameRect.width, frameRect.y + 2
				+ frameRect.height, frameRect.x + 1 + frameRect.width,
				frameRect.y + 2 + frameRect.height);
		gc.drawLine(frameRect.x - 1, frameRect.y + 3 + frameRect.height,
				frameRect.x + 1, frameRect.y + 3 + frameRect.height);
		gc.drawLine(frameRect.x + frameRect.width - 1,
				frameRect.y + 3 + frameRect.height, frameRect.x + 1
						+ frameRect.width,
				frameRect.y + 3 + frameRect.height);

		// The four blended colours are created on each call and disposed here; the caller's
		// foreground and background colours are left untouched.
		cIntermediate0.dispose();
		cIntermediate1.dispose();
		cIntermediate2.dispose();
		cIntermediate3.dispose();
	}

}
