package com.obrivik.ui.swt.util;

import com.obrivik.text.document.ImageDataPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * Loading, scaling and encoding of images, and the embedded-image format of the document XML
 * (attributes, then the Base64 encoded image file as element text).
 */
public class ImageUtils {

	/**
	 * Flag of {@link #scaleImage(ImageData, int, Device, int)}: scale smoothly (average the source
	 * pixels that fall on a target pixel).
	 */
	public static final int kScaleSmooth = 1;
	/**
	 * Flag of {@link #scaleImage(ImageData, int, Device, int)}: also enlarge images that are
	 * smaller than the maximum size.
	 */
	public static final int kScaleEnlarge = 2;

	private static final int kConnectTimeout = 10000;
	private static final int kReadTimeout = 20000;

	private static final Logger sLogger = Logger.getLogger(ImageUtils.class);

	/**
	 * @return the image in the file, or null if it cannot be read
	 */
	public static ImageData loadImageData(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		return loadImageData(new File(path));
	}

	/**
	 * @return the image in the file, or null if it cannot be read
	 */
	public static ImageData loadImageData(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			ImageData[] data = new ImageLoader().load(file.getAbsolutePath());
			return data.length > 0 ? data[0] : null;
		} catch (Throwable t) {
			sLogger.debug("Failed to load image from " + file, t);
			return null;
		}
	}

	/**
	 * @return the image at the URL, or null if it cannot be read
	 */
	public static ImageData loadImageData(URL url) {
		if (url == null) {
			return null;
		}
		try {
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(kConnectTimeout);
			connection.setReadTimeout(kReadTimeout);
			try (InputStream in = connection.getInputStream()) {
				ImageData[] data = new ImageLoader().load(in);
				return data.length > 0 ? data[0] : null;
			}
		} catch (Throwable t) {
			sLogger.debug("Failed to load image from " + url, t);
			return null;
		}
	}

	/**
	 * @return the icon of the web site of the URL (its /favicon.ico), or null
	 */
	public static ImageData loadFavIcon(URL url) {
		if (url == null || url.getHost() == null || url.getHost().length() == 0) {
			return null;
		}
		try {
			URL favIcon = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/favicon.ico");
			return loadImageData(favIcon);
		} catch (Exception e) {
			sLogger.debug("Failed to load favicon for " + url, e);
			return null;
		}
	}

	/**
	 * @return the size of a small or large file icon
	 */
	public static int getIconSize(boolean large) {
		return large ? 32 : 16;
	}

	/**
	 * @return the system icon of the type of the file, or null if there is none
	 */
	public static ImageData loadIconData(File file, boolean large) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		Program program = Program.findProgram(name.substring(dot));
		if (program == null) {
			return null;
		}
		ImageData data = program.getImageData();
		if (data == null || !large) {
			return data;
		}
		return scaleImage(data, kScaleSmooth | kScaleEnlarge, null, getIconSize(large));
	}

	/**
	 * Scales the image so that it fits into maxSize x maxSize, keeping its aspect ratio. Images that
	 * fit already are only enlarged with {@link #kScaleEnlarge}.
	 *
	 * @param flags {@link #kScaleSmooth} and/or {@link #kScaleEnlarge}
	 */
	public static ImageData scaleImage(ImageData imageData, int flags, Device device, int maxSize) {
		int w = imageData.width;
		int h = imageData.height;
		if (w <= maxSize && h <= maxSize && (flags & kScaleEnlarge) == 0) {
			return imageData;
		}
		int width;
		int height;
		if (w >= h) {
			width = maxSize;
			height = Math.max(1, Math.round((float) h * maxSize / w));
		} else {
			height = maxSize;
			width = Math.max(1, Math.round((float) w * maxSize / h));
		}
		if (width == w && height == h) {
			return imageData;
		}
		if ((flags & kScaleSmooth) != 0 && width < w && height < h) {
			return resample(imageData, width, height);
		}
		return imageData.scaledTo(width, height);
	}

	/**
	 * Scales the image to exactly the given size, smoothly.
	 */
	public static ImageData scaleImage(ImageData imageData, Display display, int width, int height) {
		if (width <= 0 || height <= 0 || (width == imageData.width && height == imageData.height)) {
			return imageData;
		}
		if (width < imageData.width && height < imageData.height) {
			return resample(imageData, width, height);
		}
		return imageData.scaledTo(width, height);
	}

	/**
	 * @return the image encoded as a PNG file
	 */
	public static byte[] convertToPng(ImageData imageData) {
		// SWT's PNG encoder ignores the padding at the end of the rows of 24-bit images and shifts
		// the rows of images whose width is no multiple of 4; 32-bit rows have no padding.
		if (imageData.depth == 24 && imageData.bytesPerLine != imageData.width * 3) {
			imageData = to32Bit(imageData);
		}
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { imageData };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		loader.save(out, SWT.IMAGE_PNG);
		return out.toByteArray();
	}

	/**
	 * Writes an embedded image into the current element: the compressed file data as it came (no
	 * type attribute) or, when there is none, the image as PNG with type "image/png". The data
	 * follows as Base64 text, so any attributes of the element must be written before.
	 */
	public static void writeImageDataToXml(XMLStreamWriter writer, ImageDataPool.ImageDataRef ref) throws XMLStreamException {
		byte[] data = ref.getCompressedData();
		if (data == null) {
			ImageData imageData = ref.getImageData();
			if (imageData == null) {
				throw new XMLStreamException("No image data for '" + ref.getID() + "'");
			}
			data = convertToPng(imageData);
			writer.writeAttribute("type", "image/png");
		}
		writer.writeCharacters(Base64.encodeBase64String(data));
	}

	private static ImageData to32Bit(ImageData src) {
		ImageData dst = new ImageData(src.width, src.height, 32, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		int[] pixels = new int[src.width];
		if (src.transparentPixel != -1) {
			dst.alphaData = new byte[src.width * src.height];
		} else {
			dst.alphaData = src.alphaData;
			dst.alpha = src.alpha;
		}
		for (int y = 0; y < src.height; y++) {
			src.getPixels(0, y, src.width, pixels, 0);
			for (int x = 0; x < src.width; x++) {
				RGB rgb = src.palette.getRGB(pixels[x]);
				if (src.transparentPixel != -1) {
					dst.alphaData[y * src.width + x] = (byte) (pixels[x] == src.transparentPixel ? 0 : 255);
				}
				pixels[x] = rgb.red << 16 | rgb.green << 8 | rgb.blue;
			}
			dst.setPixels(0, y, src.width, pixels, 0);
		}
		return dst;
	}

	/**
	 * Downscales by averaging the source pixels (with their alpha) that fall on each target pixel.
	 */
	private static ImageData resample(ImageData src, int width, int height) {
		int sw = src.width;
		int sh = src.height;
		PaletteData palette = src.palette;
		boolean hasAlpha = src.alphaData != null || src.alpha != -1 || src.transparentPixel != -1;

		long[] sumR = new long[width];
		long[] sumG = new long[width];
		long[] sumB = new long[width];
		long[] sumA = new long[width];
		long[] count = new long[width];
		int[] pixels = new int[sw];
		byte[] alphas = new byte[sw];

		ImageData dst = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		if (hasAlpha) {
			dst.alphaData = new byte[width * height];
		}
		int[] dstPixels = new int[width];

		int sy = 0;
		for (int y = 0; y < height; y++) {
			int syEnd = Math.max(sy + 1, (int) ((long) (y + 1) * sh / height));
			java.util.Arrays.fill(sumR, 0);
			java.util.Arrays.fill(sumG, 0);
			java.util.Arrays.fill(sumB, 0);
			java.util.Arrays.fill(sumA, 0);
			java.util.Arrays.fill(count, 0);
			for (; sy < syEnd && sy < sh; sy++) {
				src.getPixels(0, sy, sw, pixels, 0);
				if (src.alphaData != null) {
					src.getAlphas(0, sy, sw, alphas, 0);
				}
				for (int sx = 0; sx < sw; sx++) {
					int x = (int) ((long) sx * width / sw);
					int a;
					if (src.alphaData != null) {
						a = alphas[sx] & 0xFF;
					} else if (src.transparentPixel != -1 && pixels[sx] == src.transparentPixel) {
						a = 0;
					} else if (src.alpha != -1) {
						a = src.alpha;
					} else {
						a = 255;
					}
					RGB rgb = palette.getRGB(pixels[sx]);
					// Colours are weighted by alpha, so transparent pixels do not darken the edges.
					sumR[x] += (long) rgb.red * a;
					sumG[x] += (long) rgb.green * a;
					sumB[x] += (long) rgb.blue * a;
					sumA[x] += a;
					count[x]++;
				}
			}
			for (int x = 0; x < width; x++) {
				int r = 0;
				int g = 0;
				int b = 0;
				if (sumA[x] > 0) {
					r = (int) (sumR[x] / sumA[x]);
					g = (int) (sumG[x] / sumA[x]);
					b = (int) (sumB[x] / sumA[x]);
				}
				dstPixels[x] = (r << 16) | (g << 8) | b;
				if (hasAlpha) {
					dst.alphaData[y * width + x] = (byte) (count[x] == 0 ? 0 : sumA[x] / count[x]);
				}
			}
			dst.setPixels(0, y, width, dstPixels, 0);
		}
		return dst;
	}
}
