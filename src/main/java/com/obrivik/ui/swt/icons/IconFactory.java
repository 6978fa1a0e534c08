package com.obrivik.ui.swt.icons;

import com.obrivik.i18n.TranslationFileFamily;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.impl.AbstractImageObject;
import com.obrivik.text.style.Margins;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.util.PlotColorIconGenerator;
import com.obrivik.util.Length;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class IconFactory {
	/**
	 * Which set of icons to get.
	 */
	public static enum IconSizeMode {
		
		/**
		 * Use the large set only if the system default font
		 * is at least 18 pixels tall.
		 */
		AUTO,
		
		/**
		 * Use the small set, regardless of the font size.
		 */
		SMALL,
		
		/**
		 * Use the large set, regardless of the font size.
		 */
		LARGE;
		
	}
	
	private static String sSizeSubPath;
	
	private static int sIconSize;
	
	private static int sPadding;
	
	private static IconSizeMode sIconSizeMode;
	
	private static int sSystemFontHeight;
		
	/**
	 * icon is the muted version, hoverIcon the full-color one and disabledIcon the gray, faded
	 * one. All three carry the same padding.
	 */
	private static class IconSet {
		public ImageDescriptor icon;
		public ImageDescriptor hoverIcon;
		public ImageDescriptor disabledIcon;

		@Override
		public int hashCode() {
			// The hash uses only icon while equals compares all three, so equal sets still hash
			// alike.
			return icon.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj == null || obj.getClass() != getClass()) {
				return false;
			}
			
			IconSet set = (IconSet) obj;
			return icon.equals(set.icon) &&
				   hoverIcon.equals(set.hoverIcon) &&
				   disabledIcon.equals(set.disabledIcon);
		}
		
	}
	
	private static HashMap<String, IconSet> sIconMap;


	public static final RGB[] sPredefinedPlotColors = {
		new RGB(0x96, 0xff, 0x2c),
		new RGB(0xff, 0x80, 0xa4),
		new RGB(0xff, 0xda, 0x19),
		new RGB(0xb2, 0x78, 0xff),
		new RGB(0x2c, 0xff, 0xc3),
		new RGB(0xff, 0x89, 0x22),
		new RGB(0x3b, 0x9b, 0xff),
		new RGB(0xb9, 0x4f, 0x01),
		new RGB(0x00, 0xa7, 0x08),
		new RGB(0xff, 0x2c, 0xe0)
	};
	
	public static final RGB[] sPredefinedRevisionColors = {
		new RGB( 45, 105, 130 ),
		new RGB( 135, 59, 71 ),
		new RGB( 119, 122, 0 ),
		new RGB( 56, 126, 55 ),
		new RGB( 139, 70, 0 ),
		new RGB( 125, 101, 0 ),
		new RGB( 144, 30, 0 ),
		new RGB( 149, 15, 40 ),
		new RGB( 122, 104, 39 ),
	};
	
	public static final RGB[] sPredefinedRevisionPageColors = {
		new RGB( 198, 237, 254 ),
		new RGB( 253, 204, 212 ),
		new RGB( 253, 255, 171 ),
		new RGB( 209, 254, 208 ),
		new RGB( 250, 205, 57 ),
		new RGB( 252, 237, 157 ),
		new RGB( 248, 174, 142 ),
		new RGB( 251, 164, 180 ),
		new RGB( 253, 241, 199 )
	};
	
	public static final RGB[] sPredefinedAuthorColors = {
		new RGB( 190, 167, 46 ),
		new RGB( 79, 163, 4 ),
		new RGB( 38, 172, 196 ),
		new RGB( 204, 73, 187 ),
		new RGB( 41, 166, 123 ),
		new RGB( 182, 130, 30 ),
		new RGB( 204, 51, 51 ),
		new RGB( 68, 140, 206 ),
		new RGB( 155, 89, 214 ),
		new RGB( 133, 154, 77 )
	};

	public static void init(Display display) {
		init(display, IconSizeMode.AUTO);
	}

	/**
	 * Initialize the icon factory.
	 * @param display  Display.
	 * @param sizeMode Mode to use for deciding whether to use the large icon set.
	 * 				   Note that this is only applied if the host platform
	 * 				   is not Mac OS X.
	 */
	public static void init(Display display, IconSizeMode sizeMode) {
		// Every call resets the cache and falls back to the small set. Only the branches below
		// switch to 32.
		sIconMap        = new HashMap<String, IconSet>();
		sIconSize       = 16;
		sSizeSubPath    = "size16";
		
		// This starts from the font's point height. Outside Mac OS X in AUTO mode it is replaced
		// by the measured pixel height, ascent plus descent.
		sSystemFontHeight = display.getSystemFont().getFontData()[0].getHeight();
		
		// On Mac OS X the small set is always used and sizeMode is only recorded.
		if (!ObriVik.runsOnMacOSX()) {
			/* figure out by looking at font height */
			if (sizeMode == IconSizeMode.AUTO) {
				try {
					// This measures on the current thread's display, not the one passed in. If no
					// display is current, constructing the GC fails and the point height above is
					// kept.
					GC gc = new GC(Display.getCurrent());
					FontMetrics fm = gc.getFontMetrics();
					sSystemFontHeight = fm.getAscent() + fm.getDescent();
					gc.dispose();
				} catch (Exception exc) {
					Logger.getLogger(IconFactory.class).debug(
							"Failed to construct GC to measure font height");
				}
				
				/* decide icon size based on font size */
				if (sSystemFontHeight >= 18) {
					sizeMode = IconSizeMode.LARGE;
				}
			}
			
			/* apply icon size */
			if (sizeMode == IconSizeMode.LARGE) {
				sIconSize    = 32;
				sSizeSubPath = "size32";
			}
		}
		
		// In AUTO mode this records LARGE when the font triggered the large set; otherwise AUTO is
		// kept.
		sIconSizeMode = sizeMode;
		
		/* get padding from the font height, rounding the half up */
		if (ObriVik.runsOnWindows()) {
			// A 15 px font gives (15 - 8 + 1) / 2 = 4, so a 24 px icon. A 20 px font gives 6,
			// halved to 3 for the 32 px set, so 38 px. Fonts of 8 px or less give 0.
			sPadding = Math.max(0, (sSystemFontHeight - 8 + 1) / 2);
			
			/* large icons get half the padding */
			if (sIconSize == 32) {
				sPadding /= 2;
			}
		} else if (ObriVik.runsOnMacOSX()) {
			// A 13 px font gives 1 and 12 px gives 0. On other platforms sPadding is not assigned
			// here and keeps its earlier value.
			sPadding = Math.max(0, (sSystemFontHeight - 12 + 1) / 2);
		}
	}
	
	public static int getSystemFontHeight() {
		return sSystemFontHeight;
	}
	
	public static IconSizeMode getIconSizeMode() {
		return sIconSizeMode;
	}
	
	/**
	 * Get the base size of icons of this factory (without padding).
	 */
	public static int getBaseIconSize() {
		return sIconSize;
	}
	
	/**
	 * Get size of icons of this factory.
	 * 
	 * If you use the getters in this factory, icons will be returned in
	 * a size of (sIconSize + 2 * getIconPadding()).
	 * 
	 * If you use getColumnIcon(), however, you might get non-padded icons.
	 */
	public static int getIconSize() {
		// For example, the 16 px set with padding 4 gives 24.
		return sIconSize + 2 * sPadding;
	}
	
	/**
	 * Get scale factor of the icons in this factory, e.g. 1 for small icon set and 2 for large icon set.
	 */
	public static int getIconScale() {
		// This is 1 for the 16 px set and 2 for the 32 px set.
		return sIconSize / 16;
	}
	
	/**
	 * Get number of pixels that every icon in this factory contains as padding.
	 * You only need to pay attention to these, if you use getColumnIcon().
	 */
	public static int getIconPadding() {
		return sPadding;
	}
	
	public static ImageDescriptor getIcon(String name) {
		return getIcon(sSizeSubPath, name);
	}

	/**
	 * This chooses the folder directly, but caching and padding work as for the current set.
	 */
	public static ImageDescriptor getIcon(String name, boolean largeSet) {
		String setSubPath = largeSet ? "size32" : "size16";
		return getIcon(setSubPath, name);
	}
	
	public static ImageDescriptor getHoverIcon(String name) {
		return getHoverIcon(sSizeSubPath, name);
	}
	
	public static ImageDescriptor getDisabledIcon(String name) {
		return getDisabledIcon(sSizeSubPath, name);
	}
	
	private static ImageDescriptor getIcon(String subPath, String name) {
		IconSet set = getIconSet(subPath, name);
		return set.icon;
	}
	
	private static ImageDescriptor getHoverIcon(String subPath, String name) {
		IconSet set = getIconSet(subPath, name);
		return set.hoverIcon;
	}
	
	private static ImageDescriptor getDisabledIcon(String subPath, String name) {
		IconSet set = getIconSet(subPath, name);
		return set.disabledIcon;
	}
	
	public static ImageDescriptor getColumnIcon(String name) {
		String path = sSizeSubPath + "/" + name + ".png";
		// The icon is loaded on every call and is never padded or cached.
		ImageDescriptor desc = ImageDescriptor.createFromFile(IconFactory.class, path);
		return ImageDescriptor.createFromImageData(desc.getImageData());
	}
	
	public static String getColumnIconPath(String name) {
		return sSizeSubPath + "/columns/" + name + ".png";
	}
	
	/**
	 * Returns a list of sorted names of icon identifiers.
	 */
	public static List<String> getSortedIcons(String propertiesFileName) {
		List<String> result = new ArrayList<String>();
		
		String fileName = propertiesFileName + ".properties";
		// Keys come back in file order and are not sorted here; duplicates are kept.
		InputStream iStream = IconFactory.class.getResourceAsStream(fileName);
		if (iStream != null) {
			try {
				// No charset is given, so the platform default is used.
				BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
				String line;
				int lineNo = -1;
				while ((line = reader.readLine()) != null) {
					lineNo++;
					int idx = line.indexOf('=');
					// Lines with no '=' or an empty key, blank lines included, are skipped with a
					// warning. lineNo counts from 0.
					if (idx <= 0) {
						Logger.getLogger(IconFactory.class).warn("Invalid icon translation on line " + lineNo + " in file " + fileName);
						continue;
					}
					// Keys are not trimmed, so spaces before '=' stay part of the name.
					result.add(line.substring(0, idx));
				}
			} catch (IOException exc) {
				Logger.getLogger(IconFactory.class).warn("Failed to read " + propertiesFileName + " translated names", exc);
			} finally {
				try {
					iStream.close();
				} catch (IOException exc2) { } /* ok */
			}
		} else {
			Logger.getLogger(IconFactory.class).warn("Failed to scan " + propertiesFileName + " translated names, no such .properties file.");
		}
		
		return result;
	}
	
	/**
	 * Get a map of icon-names to translation-texts.
	 * @param propertiesFileName Name of a .properties file in the icon directory.
	 * @return HashMap.
	 */
	public static HashMap<String, String> getIconTranslations(String propertiesFileName) {
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			// Any failure yields whatever was collected, possibly an empty map. Non-string entries
			// are dropped.
			Properties properties = TranslationFileFamily.loadProperties(ObriVik.getSupportedLocale(), IconFactory.class, propertiesFileName);	
			for (Object key : properties.keySet()) {
				Object value = properties.get(key);
				if (key instanceof String && value instanceof String) {
					result.put((String) key, (String) value);
				}
			}
		} catch (Exception exc) {
			Logger.getLogger(IconFactory.class).warn("Failed to scan " + propertiesFileName + " translated names.", exc);
		}		
		return result;
	}
	
	/**
	 * Get silhouette of an icon. All colored pixels in the icon will appear in the given color.
	 * It is okay to call this on the same loaded icon multiple times!
	 * @param name Icon name.
	 * @param r Red component.
	 * @param g Green component.
	 * @param b Blue component.
	 */
	public static ImageDescriptor getSilhouetteIcon(String name, int r, int g, int b) {
		String path = sSizeSubPath + "/" + name + ".png";
		ImageDescriptor desc = ImageDescriptor.createFromFile(IconFactory.class, path);
		ImageData imgData = desc.getImageData();
		
		for (int y = 0; y < imgData.height; y++) {
			for (int x = 0; x < imgData.width; x++) {
				int alpha = imgData.getAlpha(x, y);
				if (alpha != 0) {
					// r, g and b are packed as 0xRRGGBB and should each lie in 0..255. Alpha is
					// left as is, so antialiased edges stay soft.
					int color = r << 16 | g << 8 | b;
					imgData.setPixel(x, y, color);
				}
			}
		}
		
		return ImageDescriptor.createFromImageData(imgData);
	}
	
	
	/**
	 * Get a composit icon from the "compose" directory.
	 * It is okay to call this on the same loaded icons multiple times!
	 * @param names Names of icon files in "compose". Later files are drawn over earlier ones.
	 */
	public static ImageDescriptor getCompositeIcon(String[] names) {
		
		ImageData result = null;
		for (String name : names) {
			
			try {
				String path = sSizeSubPath + "/compose/" + name + ".png";
				ImageDescriptor desc = ImageDescriptor.createFromFile(IconFactory.class, path);
				ImageData imgData = desc.getImageData();
				// The first icon that loads fixes the size, depth and palette of the result. Later
				// icons are read over that area.
				if (result == null) {
					/* first time */
					result = new ImageData(imgData.width, imgData.height, imgData.depth, imgData.palette);
				}
				
				for (int y = 0; y < result.height; y++) {
					for (int x = 0; x < result.width; x++) {
						/* overwrite color pixels for alphas != 0 */
						int alpha = imgData.getAlpha(x, y);
						if (alpha != 0) {
							result.setPixel(x, y, imgData.getPixel(x,  y));
							result.setAlpha(x, y, alpha);
						}
					}
				}
				
			} catch (Throwable exc) {
				// A name that fails to load is logged and skipped, and the others are still
				// composed.
				Logger.getLogger(IconFactory.class).warn("Unable to load icon '" + name + "'", exc);
			}
		}
		
		// The result is null only when no name loaded, including for an empty array.
		if (result == null) {
			return null;
		}
		
		return ImageDescriptor.createFromImageData(result);
	}
	
	/**
	 * Basic entity for TextEngine document.
	 */
	private static class IconImageObject extends AbstractImageObject {
		private final String fIconName;		
		private final ImageData fIconData;
		
		IconImageObject(String iconName, ImageData iconData, int width, int height) {
			this(iconName, iconData, new Length(width, Length.Unit.PIXEL), new Length(height, Length.Unit.PIXEL), new Margins());
		}

		protected IconImageObject(String iconName, ImageData iconData, Length width, Length height, Margins margins) {
			super(width, height, margins);
			
			fIconName 		  = iconName;			
			fIconData 		  = iconData;
		}

		@Override
		public ImageObject setSize(Length width, Length height) {
			// Image objects are immutable. Resizing or new margins return a copy sharing the same
			// image data and name.
			return new IconImageObject(fIconName, fIconData, width, height, getMargins());
		}
		
		@Override
		public ImageObject setMargins (Margins margins) {
			return new IconImageObject(fIconName, fIconData, getWidth(), getHeight(), margins);
		}		

		@Override
		public ImageData getImageData() {
			return fIconData;
		}

		@Override
		public String getImageID() {
			return fIconName;
		}
	}
	
	/**
	 * Create an iconic image object for embedding in text engine entities.
	 * @param iconFileName Filename of icon in a size dependent subfolder (e.g. size16) minus ".png" suffix.
	 */
	public static ImageObject createEmbeddedTextIcon(String iconFileName) {
		// This uses the cached, padded and muted icon. The base size is only a fallback when no
		// data is available.
		ImageDescriptor iconDesc = getIcon(iconFileName);
		ImageData iconData = iconDesc.getImageData();
		int width = IconFactory.sIconSize;
		int height = IconFactory.sIconSize;
		if (iconData != null) {
			width = iconData.width;
			height = iconData.height;
		}		
		return new IconImageObject(iconFileName, iconData, width, height);
	}
	
	/**
	 * This method takes a color icon and overlays it with a vertical color rect that indicates
	 * plot colors. Colors can be NULL which will be drawn as empty space.
	 * @param sourceIcon Source icon (the icon will be drawn over).
	 * @param colors     Colors to be drawn. Order is left to right. Colors can be NULL, in this case the area
	 * 					 occupied by the color will be a correctly sized, aligned but blank area (like a spacer).
	 * @param drawRect   Size and location of desired color rect.	
	 * @param drawShadow Whether to draw a shadow, too...
	 * @param disabled   Whether icon should be generated in disabled colors.
	 * @param transparent Whether icon should be transparent
	 * @param drawTopBottomBorder Whether to draw the top and bottom border rects or not.
	 */
	public static ImageDescriptor embedPlotColorRectIcon(Image sourceIcon, RGB[] colors, Rectangle drawRect,
														 boolean drawShadow, boolean disabled, boolean transparent, boolean drawTopBottomBorder) {
		
		return embedIcon(sourceIcon, drawRect,
				     new PlotColorRectAlphaPainter(colors, drawShadow, disabled),
				     new PlotColorRectColorPainter(colors, drawShadow, drawTopBottomBorder),
				     transparent);
	}

	/**
	 * Paints visual aspects of a color rect that have to
	 * do with color information.
	 */
	private static class PlotColorRectColorPainter implements ColorChannelPainter {
		private final RGB[] fColors;
		private final boolean fShadow;
		private final boolean fDrawTopBorromBorder;
		
		PlotColorRectColorPainter(RGB[] colors, boolean shadow, boolean drawTopBottomBorder) {
			fColors = colors;
			fShadow = shadow;
			fDrawTopBorromBorder = drawTopBottomBorder;
		}

		@Override
		public void paint(GC gc, Rectangle drawRect) {			
			if (fShadow) {
				// This shrinks the caller's Rectangle in place, after the alpha pass in embedIcon
				// has used it. The black copy one pixel down and right is the shadow, drawn before
				// the colors.
				drawRect.width--;
				drawRect.height--;
				
				Color black = new Color(gc.getDevice(), 0x00, 0x00, 0x00);
				gc.setBackground(black);
				gc.fillRectangle(drawRect.x + 1, drawRect.y + 1, drawRect.width, drawRect.height);				
				black.dispose();
			}
			
			if (fColors.length > 0) { 
				PlotColorIconGenerator.drawPlotIconRects(gc, drawRect, fColors, fDrawTopBorromBorder);
			}
			else {
				// With no colors, only a 1 px gray outline is drawn.
				Color gray = new Color(gc.getDevice(), 0x78, 0x78, 0x78);
				gc.setForeground(gray);
				gc.drawRectangle(drawRect.x, drawRect.y, drawRect.width - 1, drawRect.height - 1);				
				gray.dispose();
			}
		}
	}
	
	
	/**
	 * Paints alpha channels of a color rect.
	 */
	private static class PlotColorRectAlphaPainter implements AlphaChannelPainter {
		private final RGB[] fColors;
		private final boolean fShadow;
		private final boolean fDisabled;
		
		PlotColorRectAlphaPainter(RGB[] colors, boolean shadow, boolean disabled) {
			fColors = colors;
			fShadow = shadow;
			fDisabled = disabled;
		}

		@Override
		public void paint(GC gc, Rectangle drawRect) {
			// Brightness becomes alpha, so white is opaque. Disabled mode halves both values, e.g.
			// the rect goes from 0xff to 0x80.
			int shadowBrightness;
			int rectBrightness;
			if (!fDisabled) {
				shadowBrightness = 0x28;
				rectBrightness = 0xff;
			}
			else {
				shadowBrightness = 0x14;
				rectBrightness = 0x80;
			}
			
			int numColors = fColors.length;
			if (fShadow) {
				Color shadowColor = new Color(gc.getDevice(), shadowBrightness, shadowBrightness, shadowBrightness);
				if (numColors == 0) {					
					gc.setForeground(shadowColor);
					// For an empty color list the shadow is an outline offset by one pixel,
					// matching the shrunken rect of the color painter.
					gc.drawRectangle(drawRect.x + 1, drawRect.y + 1, drawRect.width - 2, drawRect.height - 2);					
				}
				else {
					gc.setBackground(shadowColor);
					gc.fillRectangle(drawRect.x + 1, drawRect.y + 1, drawRect.width - 1, drawRect.height - 1);
				}
				
				shadowColor.dispose();
			}
			
			Color gray = new Color(gc.getDevice(), rectBrightness, rectBrightness, rectBrightness);
			if (numColors == 0) {				
				gc.setForeground(gray);
				if (fShadow) {
					gc.drawRectangle(drawRect.x, drawRect.y, drawRect.width - 2, drawRect.height - 2);
				}
				else {
					gc.drawRectangle(drawRect.x, drawRect.y, drawRect.width - 1, drawRect.height - 1);
				}
			}
			else {				
				gc.setBackground(gray);				
				
				int lastX = drawRect.x;
				int thisX;				
				// With a shadow, one pixel is left free on the right and bottom for the offset
				// shadow.
				int width = fShadow ? drawRect.width - 2 : drawRect.width - 1;
				int height = fShadow ? drawRect.height - 1 : drawRect.height;
				
				for (int i = 0; i < numColors; i++) {					
					// Columns split the width by integer division. For width 15 and 3 colors the
					// edges fall at +5, +10 and +15, giving adjacent columns 6, 5 and 5 pixels
					// wide. A null color leaves its column transparent.
					thisX = drawRect.x + (i + 1) * width / numColors;					
					if (fColors[i] != null) {
						gc.fillRectangle(lastX, drawRect.y, thisX - lastX + 1, height);	
					}
					lastX = thisX + 1;
				}
			}
			
			gray.dispose();
		}
	}
	

	/**
	 * Paints a complete image (grayscale implies alpha).
	 */

	public interface AlphaChannelPainter {
		
		/**
		 * Paint the image, with black background.
		 * You must use white color for the desired alpha channel.
		 */
		void paint(GC gc, Rectangle drawRect);
		
	}
	

	public interface ColorChannelPainter {
		
		/**
		 * Paint the image in it's desired colors.
		 */
		void paint(GC gc, Rectangle drawRect);
		
	}

	
	/**
	 * Embed an icon to a source icon.
	 * @param sourceIcon       Source icon (the icon will be drawn over).
	 * @param drawRect 		   Size and location of desired icon.	
	 * @param alphaPainter     Painter for the alpha channel.
	 * @param colorPainter     Painter for the color.
	 * @param transparent 	   Whether the source icon's alpha channel is kept and combined with the painted one.
	 */
	public static ImageDescriptor embedIcon(Image sourceIcon, Rectangle drawRect,
			                                 AlphaChannelPainter alphaPainter,
			                                 ColorChannelPainter colorPainter,
			                                 boolean transparent)  {
		/* generate source icon's precise alpha channel */
		ImageData alphaMap = generateAlphaChannelImage(sourceIcon, drawRect, alphaPainter);
		
		/* construct new icon based on source icon (direct overwrites...) and transfer alpha to it */
		Image newIcon = processAlphaChannelImage(sourceIcon, alphaMap, drawRect, transparent);
		
		/* draw colors onto transfered alpha background */
		GC gc = createGC(newIcon, drawRect, false);
		// The alpha pass has already run on a copy. Colors are now painted onto the new image
		// without clearing it first.
		colorPainter.paint(gc, drawRect);
		gc.dispose();
		
		/* create descriptor from new icon data with alpha... */
		ImageData imgData = newIcon.getImageData();
		// Only the temporary image is released here. sourceIcon is never disposed and stays with
		// the caller.
		newIcon.dispose();
		
		return ImageDescriptor.createFromImageData(imgData);
	}
	

	/**
	 * Generate an alpha channel from a painter. Can be used in conjunction
	 * with setAlpha().
	 */
	private static ImageData generateAlphaChannelImage(final Image sourceIcon, Rectangle iconRect, AlphaChannelPainter alphaPainter) {
		/* Used temporarily, to draw the alpha map. */
		Image image = new Image(sourceIcon.getDevice(), sourceIcon.getImageData());
		
		// The painter draws on a copy, so the source keeps its pixels. With the black fill, rect
		// pixels the painter leaves alone end with alpha 0.
		GC gc = createGC(image, iconRect, true);
		
		/* paint alpha channel */		
		alphaPainter.paint(gc, iconRect);		
		gc.dispose();
		
		/* retrieve generated alpha channel...
		 * TODO it would be cool to have a getAlphaData method
		 */
		ImageData alphaMap = image.getImageData();
		image.dispose();
		
		return alphaMap;
	}
	
	
	private static GC createGC(Image sourceIcon, Rectangle iconRect, boolean transparent) {
		GC gc = new GC(sourceIcon);

		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);
		
		// The black fill makes the alpha pass start fully transparent. Antialiasing gives soft
		// alpha at shape edges.
		if (transparent) {
			/* fill the rect with black */
			Color black = new Color(gc.getDevice(), 0x00, 0x00, 0x00);
			gc.setBackground(black);
			gc.fillRectangle(iconRect.x, iconRect.y, iconRect.width, iconRect.height);			
			black.dispose();
		}

		return gc;
	}
	
	
	private static  Image processAlphaChannelImage(Image sourceIcon, ImageData alphaChannelData, Rectangle iconRect, boolean keepOldAlpha) {
		Image newIcon;
						
		// Alpha is taken from the red channel only, since the alpha painter draws in grays. A
		// negative shift means shift right, e.g. mask 0xFF0000 with shift -16 yields 0..255.
		int alphaChannelRGB = alphaChannelData.palette.redMask;
		int alphaChannelLeftShift = alphaChannelData.palette.redShift; 
		
		// Without keepOldAlpha, pixels inside the rect take the painted alpha and the image is
		// built from the alpha-pass copy. Pixels outside the rect keep the copy's alpha.
		if (!keepOldAlpha) {			
			/* get color channel from new icon image and write to alpha channel data */			
			if (alphaChannelLeftShift < 0) { 
				int valueRightShift = -alphaChannelLeftShift;
				for (int yPos = iconRect.y; yPos < iconRect.y + iconRect.height; yPos++) {
					for (int xPos = iconRect.x; xPos < iconRect.x + iconRect.width; xPos++) {
						alphaChannelData.setAlpha(xPos, yPos, (alphaChannelData.getPixel(xPos, yPos) & alphaChannelRGB) >> valueRightShift);
					}
				}		
			}
			else {
				/* faster version */
				for (int yPos = iconRect.y; yPos < iconRect.y + iconRect.height; yPos++) {
					for (int xPos = iconRect.x; xPos < iconRect.x + iconRect.width; xPos++) {
						alphaChannelData.setAlpha(xPos, yPos, (alphaChannelData.getPixel(xPos, yPos) & alphaChannelRGB) << alphaChannelLeftShift);
					}
				}		
			}				
			newIcon = new Image(sourceIcon.getDevice(), alphaChannelData);
		}
		else {			
			/* transfer new alpha channel back to original image, keeping old alpha channel */			
			ImageData oldImageData = sourceIcon.getImageData();
			if (alphaChannelLeftShift < 0) { 
				int valueRightShift = -alphaChannelLeftShift;
				for (int yPos = iconRect.y; yPos < iconRect.y + iconRect.height; yPos++) {
					for (int xPos = iconRect.x; xPos < iconRect.x + iconRect.width; xPos++) {
						// With keepOldAlpha the painted alpha is added to the source alpha and
						// capped, e.g. 200 + 100 gives 255. Pixel colors come from the source.
						oldImageData.setAlpha(xPos, yPos,
								Math.min(0xff, ((alphaChannelData.getPixel(xPos, yPos) & alphaChannelRGB) >> valueRightShift) + oldImageData.getAlpha(xPos, yPos)));
					}
				}		
			}
			else {
				/* faster version */
				for (int yPos = iconRect.y; yPos < iconRect.y + iconRect.height; yPos++) {
					for (int xPos = iconRect.x; xPos < iconRect.x + iconRect.width; xPos++) {
						oldImageData.setAlpha(xPos, yPos,
								Math.min(0xff, ((alphaChannelData.getPixel(xPos, yPos) & alphaChannelRGB) << alphaChannelLeftShift) + oldImageData.getAlpha(xPos, yPos)));
					}
				}		
			}				
			newIcon = new Image(sourceIcon.getDevice(), oldImageData);
		}
		return newIcon;
	}

	
	/**
	 * Gets a color from the set of predefined and defined (partly generated) colors
	 */
	public static com.obrivik.textengine.Color getColorFromSetOrRandom(RGB[] colorSet, int index) {
		int r;
		int g;
		int b;
		
		// Indexes inside the set always give the same color. Beyond it, each call returns a new
		// random color.
		if (index < colorSet.length) {
			r = colorSet[index].red;
			g = colorSet[index].green;
			b = colorSet[index].blue;
		} else {	  
			// Each channel lies in 155..254.
			r = (int) (155 + Math.random()*100);
			g = (int) (155 + Math.random()*100);
			b = (int) (155 + Math.random()*100);
			
			int min = Math.min(r, Math.min(g, b));
			int max = Math.max(r, Math.max(g, b));
			// In a near-gray result the largest channel is flipped to 255 minus itself, e.g. (200,
			// 210, 190) becomes (200, 45, 190). Ties pick red, then green.
			if (max - min < 30) {
				if (r == max) {
					r = 255 - r;
				}
				else if (g == max) {
					g = 255 - g;
				}
				else {
					b = 255 - b;
				}
			}		
			
		}
		return new com.obrivik.textengine.Color(r, g, b);
	}

	
	/**
	 * Create borders for an existing icon.
	 * @param imgData   Imagedata.
	 * @param leftZone  How many pixels in the left of the image are being added.
	 * @param topZone   How many pixels in the top of the image are being added.
	 * @param rightZone How many pixels in the right of the image are being added.
	 * @param bottomZone How many pixels in the bottom of the image are being added.
	 * @return New icon data with borders.
	 */
	public static ImageData addIconPadding(ImageData imgData, int leftZone, int topZone, int rightZone, int bottomZone) {

		// With no padding the same instance is returned, not a copy.
		if (leftZone == 0 && topZone == 0 && rightZone == 0 && bottomZone == 0) {
			return imgData;
		}
		
		// A 16x16 icon padded by 4 on each side becomes 24x24. Border pixels get color 0 with
		// alpha 0.
		ImageData result = new ImageData(imgData.width + leftZone + rightZone,
				                         imgData.height + topZone + bottomZone,
				                         32,
				                         imgData.palette);

		for (int y = 0; y < result.height; y++) {
			for (int x = 0; x < result.width; x++) {
				
				int color = 0;
				int alpha = 0;
				if (y >= topZone && y < result.height - bottomZone &&
					x >= leftZone && x < result.width - rightZone) {					
					/* apply interior */
					color = imgData.getPixel(x - leftZone, y - topZone);
					alpha = imgData.getAlpha(x - leftZone, y - topZone);					
				}
				
				result.setPixel(x, y, color);
				result.setAlpha(x, y, alpha);
							
			}
		}

		return result;
	}
	
	
	/**
	 * Returns an inputstream to an internal icon file.
	 */
	public static InputStream getIconResourceAsStream(String subPath) {
		// subPath gets ".png" appended and is resolved in the current size folder. The caller
		// closes the stream.
		return IconFactory.class.getResourceAsStream(getIconPath(sSizeSubPath, subPath));
	}
	
	private static String getIconPath(String setSubPath, String name) {
		return setSubPath + "/" + name + ".png";
	}

	/**
	 * Get a set of icons.
	 */
	private static IconSet getIconSet(String setSubPath, String name) {
		String iconPath = getIconPath(setSubPath, name);
		// Sets are cached by full path, which includes the size folder, so small and large
		// variants of one name are kept apart. init() replaces the map, dropping all cached sets.
		IconSet iconSet = sIconMap.get(iconPath);
		if (iconSet == null) {
			iconSet = new IconSet();
			sIconMap.put(iconPath, iconSet);
			
			// hoverIcon first holds the file descriptor only to read its data. It is replaced with
			// the padded copy below.
			iconSet.hoverIcon = ImageDescriptor.createFromFile(IconFactory.class, iconPath);
			ImageData nativeData = iconSet.hoverIcon.getImageData();
			
			if (nativeData == null) {
				throw new RuntimeException("Trouble loading icon with name '" + name + "'!");
			}
			
			// Padding comes from the current font, even when the set was requested through
			// getIcon(name, largeSet) for the other size.
			if (sPadding > 0) {
				nativeData = addIconPadding(nativeData, sPadding, sPadding, sPadding, sPadding);
			}
			// The hover icon is the untouched, padded file image. The plain icon is the muted copy
			// built below.
			iconSet.hoverIcon = ImageDescriptor.createFromImageData(nativeData);
			
			/*
			 * create alternative versions of this common icon to
			 * visualize normal and disabled state
			 */
			ImageData hoverData    = (ImageData) nativeData.clone();
			ImageData disabledData = (ImageData) nativeData.clone();
			
			PaletteData palette = nativeData.palette;
			// SWT stores a negative shift to mean shift right, so the absolute value is used both
			// to extract and to pack channels.
			int redScale        = Math.abs(palette.redShift);
			int greenScale      = Math.abs(palette.greenShift);
			int blueScale       = Math.abs(palette.blueShift);
			
			for (int y = 0; y < nativeData.height; y++) {
				for (int x = 0; x < nativeData.width; x++) {
					
					/* check pixel alpha */
					int alpha = nativeData.getAlpha(x, y);
					// Fully transparent pixels stay untouched in all three versions. Otherwise the
					// disabled copy gets alpha scaled by 100/255, e.g. 255 becomes 100 and 128
					// becomes 50.
					if (alpha == 0) {
						/* ignore empty pixels */
						continue;
					}
					
					/* create icon with less alpha for disabled state */
					disabledData.setAlpha(x, y, alpha * 100 / 255);
					
					/* read the color channels of the pixel */
					int data = nativeData.getPixel(x, y);
					int red, green, blue;
					
					if (palette.redShift < 0) {
						red = (data & palette.redMask) >> redScale;
					}
					else {
						red = (data & palette.redMask) << redScale;
					}
					
					if (palette.greenShift < 0) {					
						green = (data & palette.greenMask) >> greenScale;
					}
					else {
						green = (data & palette.greenMask) << greenScale;
					}
					
					if (palette.blueShift < 0) {						
						blue = (data & palette.blueMask) >> blueScale;
					}
					else {
						blue = (data & palette.blueMask) << blueScale;
					}
					
					/* disabled state is drawn in gray */
					int mix = (red + green + blue) / 3;
					// The disabled gray is the plain channel average, e.g. (200 + 100 + 50) / 3 =
					// 116, packed at fixed 16, 8 and 0 bit offsets.
					disabledData.setPixel(x, y, mix << 16 | mix << 8 | mix);				
					
					/* calculate gray value of the icon pixel */					
					int gray = (red * 3 + green * 6 + blue * 1) / 10;
					
					/* move each channel a fifth of the way towards the gray value */
					red   = gray + (red - gray)     * 4 / 5;
					green = gray + (green - gray)   * 4 / 5;
					blue  = gray + (blue - gray)    * 4 / 5;

					// Each channel keeps four fifths of its distance from a weighted gray (3:6:1).
					// For 200, 100, 50 the gray is (600 + 600 + 50) / 10 = 125, giving 185, 105,
					// 65. For a negative shift, shifting left by its absolute value inverts the
					// extraction above.
					hoverData.setPixel(x, y, red << redScale | green << greenScale | blue << blueScale);			
				}	
			}

			iconSet.disabledIcon = ImageDescriptor.createFromImageData(disabledData);
			iconSet.icon = ImageDescriptor.createFromImageData(hoverData);
		}
		return iconSet;
	}
	
}
