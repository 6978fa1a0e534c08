/*
 * Holds an image as a row-major RGB byte array with three bytes per pixel, plus an optional alpha
 * array with one byte per pixel. The ImageData constructor first calls the sizing constructor to
 * allocate both arrays. It then copies each pixel, decoding either the direct palette's masks and
 * shifts or entries of an indexed palette. getHalfSize builds a new, smaller buffer by averaging
 * 2x2 blocks and marks it as scaled down, so it can be called again on its result. The getters
 * return the internal arrays themselves, so a caller that writes to them changes this buffer.
 */
package com.obrivik.textengine;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * The internal image buffer for an image.
 */
public class ImageBuffer {

	private final int fWidth, fHeight;
	
	/**
	 * Pixel (x, y) starts at index (y * fWidth + x) * 3 and holds red, green and blue in that
	 * order.
	 */
	private final byte[] fColorData;
	/**
	 * One byte per pixel at y * fWidth + x, or null when there is no alpha; getHalfSize and
	 * getBufferSize both test for null.
	 */
	private final byte[] fAlphaData;
	
	/**
	 * The ImageData constructor passes false and getHalfSize passes true.
	 */
	private final boolean fWasScaledDown;
	
	public ImageBuffer(final ImageData data) {
		// Alpha storage is allocated only when the source has alphaData, and the sizing
		// constructor throws on a zero or negative width or height.
		this(data.width, data.height, data.alphaData != null, false);
		// Fill the colors and alpha
		final PaletteData palette = data.palette;
		if (palette.isDirect) {
			for (int y = 0; y < fHeight; ++y) {
				for (int x = 0; x < fWidth; ++x) {
					final int pixel = data.getPixel(x, y);
					int red = pixel & palette.redMask;
					int green = pixel & palette.greenMask;
					int blue = pixel & palette.blueMask;
			
					// A negative shift means the masked channel sits above its target bits, so it
					// is shifted right, otherwise left; the byte casts below keep only the low
					// eight bits.
					red = (palette.redShift < 0) ? red >>> -palette.redShift : red << palette.redShift;
					green = (palette.greenShift < 0) ? green >>> -palette.greenShift : green << palette.greenShift;
					blue = (palette.blueShift < 0) ? blue >>> -palette.blueShift : blue << palette.blueShift;
					
					fColorData[y * fWidth * 3 + x * 3 + 0] = (byte) red;
					fColorData[y * fWidth * 3 + x * 3 + 1] = (byte) green;
					fColorData[y * fWidth * 3 + x * 3 + 2] = (byte) blue;
				}
			}
		} else {
			for (int y = 0; y < fHeight; ++y) {
				for (int x = 0; x < fWidth; ++x) {
					final int pixel = data.getPixel(x, y);
					// In an indexed palette the pixel value is an index into the colors array.
					final RGB color = palette.colors[pixel];
					fColorData[y * data.width * 3 + x * 3 + 0] = (byte) color.red;
					fColorData[y * data.width * 3 + x * 3 + 1] = (byte) color.green;
					fColorData[y * data.width * 3 + x * 3 + 2] = (byte) color.blue;
				}
			}
		}
		if (data.alphaData != null) {
			for (int y = 0; y < fHeight; ++y) {
				for (int x = 0; x < fWidth; ++x) {
					final int alpha = data.getAlpha(x, y);
					fAlphaData[y * fWidth + x] = (byte)alpha;
				}
			}
		}
	}
	
	public ImageBuffer(final int width, final int height, final boolean hasAlpha, final boolean wasScaledDown) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException();
		fWidth = width;
		fHeight = height;
		fColorData = new byte[3 * width * height];
		if (hasAlpha)
			fAlphaData = new byte[width * height];
		else
			fAlphaData = null;
		fWasScaledDown = wasScaledDown;
	}
	
	public int getWidth() {
		return fWidth;
	}

	public int getHeight() {
		return fHeight;
	}

	public byte[] getColorData() {
		return fColorData;
	}
	
	public byte[] getAlphaData() {
		return fAlphaData;
	}
	
	public boolean wasScaledDown() {
		return fWasScaledDown;
	}
	
	public ImageBuffer getHalfSize() {
		// Returns this same instance rather than a copy, so its wasScaledDown flag is left
		// unchanged.
		if (fWidth == 1 || fHeight == 1)
			// We cannot half both width and height, bail out
			return this;
		
		// Integer division drops an odd last row or column: a 5x3 source gives 2x1, and source
		// column 4 and row 2 are never read.
		final int destWidth = fWidth / 2;
		final int destHeight = fHeight / 2;
		final ImageBuffer destBuffer = new ImageBuffer(destWidth, destHeight, fAlphaData != null, true);
		if (fColorData != null) {
			final byte[] srcData = fColorData;
			final byte[] destData = destBuffer.fColorData;
			for (int y = 0; y < destHeight; ++y) {
				final int avgY1 = y * 2;
				final int avgY2 = y * 2 + 1;
				for (int x = 0; x < destWidth; ++x) {
					final int avgX1 =  x * 2;
					final int avgX2 =  x * 2 + 1;
					final int red = 
						(srcData[avgY1 * fWidth * 3 + avgX1 * 3 + 0] & 0xff)
						+ (srcData[avgY1 * fWidth * 3 + avgX2 * 3 + 0] & 0xff)
						+ (srcData[avgY2 * fWidth * 3 + avgX1 * 3 + 0] & 0xff)
						+ (srcData[avgY2 * fWidth * 3 + avgX2 * 3 + 0] & 0xff);
					final int green =
						(srcData[avgY1 * fWidth * 3 + avgX1 * 3 + 1] & 0xff)
						+ (srcData[avgY1 * fWidth * 3 + avgX2 * 3 + 1] & 0xff)
						+ (srcData[avgY2 * fWidth * 3 + avgX1 * 3 + 1] & 0xff)
						+ (srcData[avgY2 * fWidth * 3 + avgX2 * 3 + 1] & 0xff);
					final int blue = 
						(srcData[avgY1 * fWidth * 3 + avgX1 * 3 + 2] & 0xff)
						+ (srcData[avgY1 * fWidth * 3 + avgX2 * 3 + 2] & 0xff)
						+ (srcData[avgY2 * fWidth * 3 + avgX1 * 3 + 2] & 0xff)
						+ (srcData[avgY2 * fWidth * 3 + avgX2 * 3 + 2] & 0xff);
					// Adding 2 before dividing rounds to the nearest value: channel values 1, 2,
					// 2, 2 sum to 7, and 9 / 4 gives 2.
					destData[y * destWidth * 3 + x * 3 + 0] = (byte)((red + 2) / 4);
					destData[y * destWidth * 3 + x * 3 + 1] = (byte)((green + 2) / 4);
					destData[y * destWidth * 3 + x * 3 + 2] = (byte)((blue + 2) / 4);
				}
			}
		}
		if (fAlphaData != null) {
			final byte[] srcData = fAlphaData;
			final byte[] destData = destBuffer.fAlphaData;
			for (int y = 0; y < destHeight; ++y) {
				final int avgY1 = y * 2;
				final int avgY2 = y * 2 + 1;
				for (int x = 0; x < destWidth; ++x) {
					final int avgX1 = x * 2;
					final int avgX2 = x * 2 + 1;
					final int intAlpha = 
						(srcData[avgY1 * fWidth + avgX1] & 0xff)
						+ (srcData[avgY1 * fWidth + avgX2] & 0xff)
						+ (srcData[avgY2 * fWidth + avgX1] & 0xff)
						+ (srcData[avgY2 * fWidth + avgX2] & 0xff);
					// Alpha truncates instead of rounding, so the same sum of 7 gives 1.
					final byte alpha = (byte)(intAlpha / 4); 
					destData[y * destWidth + x] = alpha;
				}
			}
		}
		return destBuffer;
	}

	/**
	 * The long cast keeps the product from overflowing int for large images.
	 */
	public long getBufferSize() {
		// 3 bytes per pixel for color, one more if there is alpha
		return (long) fWidth * fHeight * (fAlphaData != null ? 4 : 3);
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("ImageBuffer(");
		buffer.append(fWidth);
		buffer.append('x');
		buffer.append(fHeight);
		buffer.append(", bytes: ");
		buffer.append(getBufferSize());
		buffer.append(')');
		return buffer.toString();
	}

}
