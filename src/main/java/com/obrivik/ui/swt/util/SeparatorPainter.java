/*
 * Paints a one-pixel line along one chosen edge of the control being painted (the bottom by
 * default), in a colour 20% darker than the graphics context's current background.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public class SeparatorPainter implements PaintListener
{
	public enum Side
	{
		LEFT,
		TOP,
		RIGHT,
		BOTTOM;
	};
	
	private final Side fSide;
	
	public SeparatorPainter()
	{
		this(Side.BOTTOM);
	}
	
	public SeparatorPainter(Side side)
	{
		fSide = side;
	}
	
	public void paintControl(PaintEvent e)
	{
		if (!(e.widget instanceof Control))
		{
			return;
		}

		Control control = (Control) e.widget;

		Color bgColor = e.gc.getBackground();
		RGB rgb = bgColor.getRGB();
		// Scales each channel to 80% with integer division, so 200 becomes 160 and 255 becomes
		// 204.
		rgb.red = rgb.red * 8 / 10;
		rgb.green = rgb.green * 8 / 10;
		rgb.blue = rgb.blue * 8 / 10;
		Color color = new Color(e.gc.getDevice(), rgb);
		e.gc.setBackground(color);
		
		Rectangle bounds = control.getBounds();
		
		switch(fSide)
		{
		case LEFT:
			e.gc.fillRectangle(0, 0, 1, bounds.height);
			break;
		case TOP:
			e.gc.fillRectangle(0, 0, bounds.width, 1);
			break;
		case RIGHT:
			e.gc.fillRectangle(bounds.width - 1, 0, 1, bounds.height);
			break;
		case BOTTOM:
			e.gc.fillRectangle(0, bounds.height - 1, bounds.width, 1);
			break;
		}
		
		e.gc.setBackground(bgColor);

		// The original background is restored before the temporary colour is disposed, so the GC
		// is not left holding a disposed Color.
		color.dispose();
	}

}
