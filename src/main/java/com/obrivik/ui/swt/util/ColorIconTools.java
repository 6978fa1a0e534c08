package com.obrivik.ui.swt.util;

import com.obrivik.ui.swt.icons.IconFactory;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * Makes the icons that show a colour: a plain colour swatch, or an icon with a bar of the colour
 * along its bottom (for example the text colour button).
 */
public class ColorIconTools {

	/**
	 * @param iconName the icon to put a colour bar on, or null for a plain swatch
	 * @return the icon; never null (a plain swatch if the icon cannot be loaded)
	 */
	public static ImageDescriptor generateIcon(String iconName, int r, int g, int b) {
		if (iconName != null) {
			try {
				ImageDescriptor icon = IconFactory.getIcon(iconName);
				ImageData data = icon != null ? icon.getImageData() : null;
				if (data != null) {
					return ImageDescriptor.createFromImageData(addColorBar(data, r, g, b));
				}
			} catch (RuntimeException e) {
				Logger.getLogger(ColorIconTools.class).warn("No icon '" + iconName + "' for a colour icon", e);
			}
		}
		return ImageDescriptor.createFromImageData(createSwatch(r, g, b));
	}

	/**
	 * A square of the colour with a darker border, the size of the icons without their padding.
	 */
	private static ImageData createSwatch(int r, int g, int b) {
		int size = IconFactory.getIconSize() - 2 * IconFactory.getIconPadding();
		if (size <= 0) {
			size = 16;
		}
		ImageData image = newImage(size, size);
		int color = r << 16 | g << 8 | b;
		int border = (r * 3 / 5) << 16 | (g * 3 / 5) << 8 | (b * 3 / 5);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				boolean edge = x == 0 || y == 0 || x == size - 1 || y == size - 1;
				image.setPixel(x, y, edge ? border : color);
				image.setAlpha(x, y, 255);
			}
		}
		return image;
	}

	/**
	 * A copy of the icon with an opaque bar of the colour over its bottom quarter, inside its
	 * padding.
	 */
	private static ImageData addColorBar(ImageData icon, int r, int g, int b) {
		int w = icon.width;
		int h = icon.height;
		ImageData image = newImage(w, h);
		PaletteData palette = icon.palette;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int pixel = icon.getPixel(x, y);
				RGB rgb = palette.getRGB(pixel);
				image.setPixel(x, y, rgb.red << 16 | rgb.green << 8 | rgb.blue);
				int alpha = icon.getAlpha(x, y);
				if (icon.transparentPixel != -1 && pixel == icon.transparentPixel) {
					alpha = 0;
				}
				image.setAlpha(x, y, alpha);
			}
		}
		int padding = Math.max(0, Math.min(IconFactory.getIconPadding(), (Math.min(w, h) - 4) / 2));
		int barHeight = Math.max(2, (h - 2 * padding) / 4);
		int color = r << 16 | g << 8 | b;
		for (int y = h - padding - barHeight; y < h - padding; y++) {
			for (int x = padding; x < w - padding; x++) {
				image.setPixel(x, y, color);
				image.setAlpha(x, y, 255);
			}
		}
		return image;
	}

	private static ImageData newImage(int width, int height) {
		ImageData image = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		image.alphaData = new byte[width * height];
		return image;
	}
}
