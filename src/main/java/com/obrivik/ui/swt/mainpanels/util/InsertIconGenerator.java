/*
 * Builds the "insert" toolbar icon: a stock "list add" image with a small square badge in the
 * plot's color drawn over its lower-right corner. The public getInsertIcon overloads build a cache
 * key from size, badge area, disabled state and plot color, and reuse a cached image when one
 * exists. On a miss, embedInsertIcon hands IconFactory two painters. PlusAlphaPainter draws the
 * badge's opacity and PlusColorPainter draws its pixels, and both place the same square from
 * getOverlayShape.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.ColorUtils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class InsertIconGenerator {

	/**
	 * Returns a twelve-vertex plus outline as x,y pairs, with every coordinate taken from r.x; for
	 * example r.x=0, scaleFactor=2, offset=0 gives p1=4, p2=12, p3=18, p4=26, so each arm is 6
	 * units wide and the plus spans 4..26.
	 */
	static int[] getPlusShape(Rectangle r, int scaleFactor, int offset)
	{
		int p1 = r.x + scaleFactor*(2 + offset);
		int p2 = r.x + scaleFactor*(6 + offset);
		int p3 = r.x + scaleFactor*(9 + offset);
		int p4 = r.x + scaleFactor*(13 + offset);
		
		int[] shape = {
					  p2,p1,
					  p3,p1,
					  p3,p2,
					  p4,p2,
					  p4,p3,
					  p3,p3,
					  p3,p4,
					  p2,p4,
					  p2,p3,
					  p1,p3,
					  p1,p2,
					  p2,p2
					};
		
		return shape;
	}

	
	/**
	 * Returns the badge square as four corners from 8 to 14 units, shifted by offset; with scale 1
	 * and r.x=0, offset 0 gives 8..14 and offset 1 gives 9..15.
	 */
	static int[] getOverlayShape(Rectangle r, int scaleFactor, int offset)
	{
		int p5 = r.x + scaleFactor*(8 + offset);
		int p6 = r.x + scaleFactor*(14 + offset);
		
		int[] shape = {
					  p5,p5,
					  p6,p5,
					  p6,p6,
					  p5,p6
			  		  };
		return shape;
	}
	
	
	/**
	 * Both painters call this so the outline stroke scales with the icon (2 px at scale 1) and has
	 * rounded corners.
	 */
	private static void configureOutline (GC gc, int iconScaleFactor)
	{
		gc.setLineWidth(2 * iconScaleFactor);
		gc.setLineJoin(SWT.JOIN_ROUND);
	}
	
	
	/**
	 * Writes opacity values as grey levels: a faint outline offset one unit down-right acts as a
	 * shadow, and the interior is opaque, or half opaque when disabled.
	 */
	private static class PlusAlphaPainter implements IconFactory.AlphaChannelPainter
	{
		private final boolean fDisabled;
		
		PlusAlphaPainter(boolean disabled)
		{
			fDisabled = disabled;
		}
	
		@Override
		public void paint(GC gc, Rectangle surface) 
		{
			int fillAlpha;
			// Outline opacity is 40 of 255, or 20 when disabled; the fill is 255, or 128 when
			// disabled.
			int outlineAlpha = 40;
			if (fDisabled)
			{
				outlineAlpha /= 2;
				fillAlpha = 128;
			}
			else {
				fillAlpha = 255;
			}	
			int scaleFactor = IconFactory.getIconScale();

			// Paint outline in alpha channel:
			//
			configureOutline(gc, scaleFactor);
			Color outline = new Color (gc.getDevice(), outlineAlpha, outlineAlpha, outlineAlpha);
			gc.setForeground(outline);
			int[] shape1 = getOverlayShape(surface, scaleFactor, 1);
			gc.drawPolygon(shape1);
			// Each Color is disposed right after use because SWT colors hold native resources.
			outline.dispose();
			
			// Fill interior rect in alpha channel.
			//
			int[] shape2 = getOverlayShape(surface, scaleFactor, 0);
			Color interior = new Color (gc.getDevice(), fillAlpha, fillAlpha, fillAlpha);
			gc.setForeground(interior);
			gc.drawPolygon(shape2);
			gc.setBackground(interior);
			gc.fillPolygon(shape2);
			interior.dispose();
		}
	}
	
	/**
	 * Paints the visible badge from the plot color: a dark outline at 39% luminance and a vertical
	 * gradient from 110% to 90% luminance.
	 */
	private static class PlusColorPainter implements IconFactory.ColorChannelPainter
	{
		private final RGB fColor;
		
		PlusColorPainter(RGB color)
		{
			fColor = color;
		}
		
		@Override
		public void paint(GC gc, Rectangle surface)
		{			
			int scaleFactor = IconFactory.getIconScale();
			
			// Paint outline:
			//
			configureOutline(gc, scaleFactor);
			RGB rgb = ColorUtils.scaleLuminance(fColor, 0.39f);
			Color outline = new Color (gc.getDevice(), rgb);
			gc.setForeground(outline);
			int[] shape = getOverlayShape(surface, scaleFactor, 0);
			gc.drawPolygon(shape);
			outline.dispose();
			
			// Fill overlay interior with a vertical gradient:
			//
			Color topFill = new Color (gc.getDevice(), ColorUtils.scaleLuminance(fColor, 1.1f));
			Color bottomFill = new Color (gc.getDevice(), ColorUtils.scaleLuminance(fColor, 0.9f));
			// Scans the odd (y) entries of the polygon so the gradient runs exactly from the
			// square's top edge to its bottom edge.
			int top = Integer.MAX_VALUE;
			int bottom = -1;
			for (int j=0; j < shape.length; j+=2)
			{
				int y = shape[j+1];
				if (y < top)
					top = y;
				if (y > bottom)
					bottom = y;
			}
			Pattern pattern = new Pattern(gc.getDevice(), 0, top, 0, bottom, topFill, bottomFill);
			gc.setBackgroundPattern(pattern);
			gc.fillPolygon(shape);
			// The pattern is cleared from the GC before it is disposed so the GC does not keep a
			// disposed pattern.
			gc.setBackgroundPattern(null);
			pattern.dispose();
			topFill.dispose();
			bottomFill.dispose();
		}
	}
	
	
	/**
	 * Insets the badge area by the icon padding on each side, e.g. size 16 and padding 1 give
	 * (1,1,14,14), then returns a descriptor built from a copy of the image data.
	 */
	public static ImageDescriptor getInsertIcon(ScriptElement element, boolean disabled)
	{
		int iconSide = IconFactory.getIconSize();
		int iconPadding = IconFactory.getIconPadding();
		Rectangle blockRect = new Rectangle(iconPadding, iconPadding, iconSide - (2*iconPadding), iconSide - (2*iconPadding));
		Image image = getInsertIcon(element, Display.getCurrent(), iconSide, blockRect, disabled);
		return ImageDescriptor.createFromImageData(image.getImageData());
	}
	
	
	public final static Image getInsertIcon(
			ScriptElement element, 
			Display display, 
			int iconSide, 
			Rectangle blockRect,
			boolean disabled
			)
	{
		Image result = null;
		
		// The key includes every input that changes the pixels; an archived or colorless plot
		// gives a null RGB, which appears as "null" in the key.
		String key = "insert;" + Integer.toString(iconSide) + ";" + blockRect + (disabled ? ";disabled" : "");
		RGB plotRGB = PlotColorIconGenerator.getPlotColor(element);
		key += ";" + plotRGB;
		result = WidgetFactory.getImage(key, null);
		if (result == null)
		{
			Image baseImage = IconFactory.getIcon("list add").createImage(display);
			Image newImage = WidgetFactory.getImage(key, embedInsertIcon(baseImage, blockRect, true, plotRGB, disabled));
			// If the cache handed back a different image than the freshly created base, the base
			// is no longer needed and is disposed.
			if (newImage != baseImage)
			{
				baseImage.dispose();
				baseImage = newImage;
			}
			result = baseImage;
		}
		return result;
	}
	
	/**
	 * addPixels is passed through unchanged to IconFactory.embedIcon.
	 */
	public static ImageDescriptor embedInsertIcon(Image base, Rectangle blockRect, boolean addPixels, RGB plotRGB, boolean disabled)
	{
		return IconFactory.embedIcon(base, blockRect, new PlusAlphaPainter(disabled), 
										new PlusColorPainter(plotRGB),
										addPixels);
	}
	
}
