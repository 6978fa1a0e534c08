/*
 * Turns plot (storyline) colors into SWT images and stripes. getPlotColor reads one plot's color,
 * and getColorsForAssignedPlots collects colors for the plots an element references. The
 * getIconFor* methods size the icon, build a cache key from all inputs and ask IconFactory to
 * render and cache it. drawPlotIconRects paints the colors as adjacent vertical stripes with
 * outlines onto a GC.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.ColorProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class PlotColorIconGenerator 
{
	public final static int kStripeWidth = 6;
	
	
	/**
	 * Returns null for archived plots and for any failure, such as a null element, a missing
	 * property or a property that is not a ColorProperty, because every Throwable is swallowed.
	 */
	public final static RGB getPlotColor(ScriptElement element)
	{
		RGB result = null;
		try
		{
			// Archived plots have no color.
			if (!element.getValue(PropertyIDs.ARCHIVE, false))
			{
				Color color = ((ColorProperty)element.findProperty(PropertyIDs.PLOT_COLOR)).getValue();
				result = new RGB(color.getRed(), color.getGreen(), color.getBlue());
			}
		}
		catch (Throwable e)
		{
		}
		return result;
	}
	
	
	/**
	 * Walks every storyline in sorted order. Each visible, non-archived one yields its color if
	 * referenced, or a null placeholder when doFullPlotColors is set, so stripe positions stay
	 * fixed. Archived plots referenced manually set containsManualAssignment[0], a one-slot out
	 * parameter. It returns null when the property is not a reference list.
	 */
	public final static RGB[] getColorsForAssignedPlots(ScriptDocument document, Property plotListProp, boolean doFullPlotColors, boolean[] containsManualAssignment)
	{
		if (!(plotListProp instanceof ReferenceListProperty))
			return null;
		
		ReferenceListProperty plotList = (ReferenceListProperty)plotListProp;
		List<RGB> colors = new ArrayList<RGB>(2);
		if (containsManualAssignment != null)
			containsManualAssignment[0] = false;
		for (ScriptElement plot : document.getSortedStorylines())
		{
			UUID plotID = plot.getID();
			if (!plot.getValue(PropertyIDs.ARCHIVE, false))
			{
				if (plot.getValue(ScriptElementFactory.kShowStorylineStripePropertyInfo))
				{
					if (plotList.containsReference(plotID))
					{
						colors.add(getPlotColor(plot));
					}
					else if (doFullPlotColors)
					{
						colors.add(null);
					}
				}
			}
			else if (containsManualAssignment != null && plotList.includesReferenceManually(plotID))
			{
				containsManualAssignment[0] = true;
			}
		}
		return colors.toArray(new RGB[colors.size()]);
	}
	
	
	public final static Image getIconForAssignedPlots(ScriptDocument document, Property plotListProp, boolean insertIcon, boolean tightPadding, Display display)
	{
		return getIconForAssignedPlots(document, plotListProp, insertIcon, tightPadding, display, false);
	}
	
	
	/**
	 * With border set, unassigned plots are left out rather than shown as gaps. The
	 * manual-assignment flag is passed on as the disabled argument. Without insertIcon, an empty
	 * color list yields no image.
	 */
	public final static Image getIconForAssignedPlots(ScriptDocument document, Property plotListProp, boolean insertIcon, boolean tightPadding, Display display, boolean border)
	{
		Image image = null;
		
		boolean[] containsManualAssignment = new boolean[1];		
		RGB[] colors = getColorsForAssignedPlots(document, plotListProp, !border, containsManualAssignment);
		if (colors != null)
		{
			if (insertIcon || colors.length != 0)
			{
				image = getIconForPlotColor(colors, display, tightPadding, insertIcon, containsManualAssignment[0], border);
			}
		}
	
		return image;
	}
	
	
	public final static Image getIconForPlot(ScriptElement element, Display display)
	{
		return getIconForPlot(element, display, true);
	}
	
	public final static Image getIconForPlot(ScriptElement element, Display display, boolean insertIcon)
	{
		// Archived elements get the shared "archive" icon, which is loaded into the cache on first
		// use.
		if (element != null && element.getValue(PropertyIDs.ARCHIVE, false))
		{
			String archiveIcon = "archive";
			Image archiveImg = WidgetFactory.getImage(archiveIcon, null);
			if (archiveImg == null)
				archiveImg = WidgetFactory.getImage(archiveIcon, IconFactory.getIcon(archiveIcon));
			return archiveImg;
		}		
		
		RGB[] colors;
		if (element instanceof ScriptDocument)
		{
			ScriptDocument document = (ScriptDocument)element;
			List<RGB> colorList = new ArrayList<RGB>(4);
			for (ScriptElement stl : document.getPlots())
			{
				RGB colorRGB = getPlotColor(stl);
				if (colorRGB != null)
					colorList.add(colorRGB);
			}
			// A document with no colored plots still gets a single white stripe, so it always has
			// an icon.
			if (colorList.size() == 0)
				colorList.add(new RGB(255,255,255));
			colors = colorList.toArray(new RGB[colorList.size()]);
		}
		else
		{
			RGB colorRGB = getPlotColor(element);
			if (colorRGB != null)
				colors = new RGB[]{colorRGB};
			else
				return null;
		}
		return getIconForPlotColor(colors, display, true, insertIcon, false, true);
	}
	
	
	public final static Image getIconForPlotColor(RGB[] baseColors, Display display, boolean tightPadding, boolean insertIcon, boolean disabled, boolean border)
	{
		int iconSize;
		int padding;
		
		if (insertIcon)
		{
			iconSize = IconFactory.getIconSize();
			padding = IconFactory.getIconPadding();
		}
		else if (border)
		{
			// In border mode the icon grows by one sixteenth of the base size, e.g. base 16 gives
			// border 1, icon 17 and padding 2 (tight) or 4.
			int baseSize = IconFactory.getBaseIconSize();
			int borderSize = baseSize / 16;
			iconSize = baseSize + borderSize;
			padding = tightPadding ? borderSize * 2 : 3 + borderSize;
		}
		else
		{
			iconSize = IconFactory.getIconSize();
			padding = 0;
		}
		Rectangle blockRect = new Rectangle(padding, padding, iconSize - (2*padding), iconSize - (2*padding));
		return getIconForPlotColor(baseColors, display, iconSize, blockRect, insertIcon, disabled, border);
	}

	
	public final static Image getIconForPlotColor(
			RGB[] baseColors, 
			Display display, 
			int iconSide, 
			Rectangle blockRect, 
			boolean insertIcon,
			boolean disabled,
			boolean forceFrame)
	{
		Image result = null;	
		if (baseColors != null)
		{
			// Every input that changes the pixels is part of the key, including each color in
			// order, so a different color list maps to a separate cached image.
			String key = "plots;" + Integer.toString(iconSide) + ";" + blockRect + (insertIcon ? ";shadow" : "") + (disabled ? ";disabled" : "") + (forceFrame ? ";border" : "");
			for (RGB rgbRect : baseColors)
			{
				key += ";" + rgbRect;
			}
			result = WidgetFactory.getImage(key, null);
			if (result == null)
			{
				Image baseImage = new Image(display, iconSide, iconSide);
				Image newImage = WidgetFactory.getImage(
						key, 
						IconFactory.embedPlotColorRectIcon(
								baseImage, 
								baseColors, 
								blockRect, 
								insertIcon, 
								disabled,
								false,
								forceFrame));
				// The same cache rule as in the insert icon applies: if the cache returned another
				// image, the new base is disposed.
				if (newImage != baseImage)
				{
					baseImage.dispose();
					baseImage = newImage;
				}
				result = baseImage;
			}
		}
		return result;
	}

	/**
	 * Changes the caller's bounds in place. When not framed and there is more than 4 px to spare,
	 * it centres a strip of 6 scaled px per color, e.g. width 30 with two colors at scale 1 gives
	 * x+=9 and width 12.
	 */
	public static void drawPlotIconRects(GC gc, Rectangle bounds, RGB[] baseColors, boolean forceFrame) {
		if (gc == null || gc.isDisposed())
			return;
		if (bounds == null || baseColors == null || baseColors.length == 0)
			return;
		
		gc.setAntialias(SWT.OFF);
		int plotStripeCount = baseColors.length;
		int baseStripeWidth = WidgetFactory.getScaledSize(plotStripeCount * kStripeWidth);
		if (forceFrame)
		{}
		else if (bounds.width - baseStripeWidth <= 4)
		{}
		else
		{
			bounds.x += (bounds.width - baseStripeWidth) / 2;
			bounds.width = baseStripeWidth;
		}
		
		RGB prevColor = null;
		int x = bounds.x;
		if (!forceFrame)
			bounds.width = (bounds.width / plotStripeCount) * plotStripeCount; 
		gc.setAlpha(255);

		float shade = forceFrame ? -35f : -15f;
		float sat = forceFrame ? 0.7f : 1f;
		
		for (int i=0; i< plotStripeCount; ++i) 
		{
			// For width 12 and two stripes, nextX is x+5 and then x+11, so each filled stripe
			// covers 6 px and the next one starts at nextX+1.
			int nextX = bounds.x + ((i + 1) * (bounds.width - 1) / plotStripeCount);
			
			RGB color = baseColors[i];
			if (color != null) 
			{
				org.eclipse.swt.graphics.Color fillColor = new org.eclipse.swt.graphics.Color(gc.getDevice(), color);
				
				RGB rgbLine = ColorUtils.addLuminance(color, shade);
				rgbLine = ColorUtils.scaleSaturation(rgbLine, sat);
				org.eclipse.swt.graphics.Color lineColor = new org.eclipse.swt.graphics.Color(gc.getDevice(), rgbLine);
				
				gc.setBackground (fillColor);
				gc.setForeground (lineColor);

				gc.fillRectangle(x, bounds.y, nextX - x + 1, bounds.height);

				// Framed stripes draw only the outer left and right edges plus top and bottom
				// lines. Unframed stripes at least 3 px wide draw a right edge, and a left edge
				// only after a null stripe, so neighbors share one line. A null color leaves a
				// gap.
				boolean drawLeft = (i == 0);
				boolean drawRight = (i == plotStripeCount-1);
				if (!forceFrame && nextX - x >= 3) {
					drawLeft = (prevColor == null);
					drawRight = true;
				}

				if (drawLeft)
					gc.drawLine(x, bounds.y, x, bounds.y + bounds.height - 1);
				if (drawRight)
					gc.drawLine(nextX, bounds.y, nextX, bounds.y + bounds.height - 1);

				if (forceFrame)
				{
					gc.drawLine(x, bounds.y, nextX, bounds.y);
					gc.drawLine(x, bounds.y + bounds.height - 1, nextX, bounds.y + bounds.height - 1);
				}
				
				fillColor.dispose();
				lineColor.dispose();
			}
			
			x = nextX + 1;
			prevColor = color;
		}
	}
}
