/*
 * Wraps a native rendering context, created from the TextEngine's fAggContext, that draws shapes,
 * strings and laid-out text into the TextEngineImage selected by attachToImage. Nearly every
 * public method forwards its arguments, together with fHandle, to a matching native method.
 * Polygon outlines and images are the exceptions: they are built in Java from line calls and
 * one-pixel-high rectangle fills. A zero fHandle marks the renderer as disposed. The font resolver
 * is static and shared by all renderers, and fBackground mirrors the last background colour set
 * through the public setters so that drawImage can restore it after using the background for pixel
 * runs.
 */
package com.obrivik.textengine;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class TextEngineRenderer implements Renderer {
	/**
	 * Cleared on dispose; isDisposed also reports true once this engine itself is disposed.
	 */
	private TextEngine fTextEngine;

	// handle of the native rendering context
	private long fHandle;
	
	/**
	 * The current drawing target, or null; getClipping falls back to its bounds when no clip is
	 * set.
	 */
	private TextEngineImage fImage;

	// the last background colour set (red, green, blue, alpha); image drawing restores it
	private int[] fBackground = { 255, 255, 255, 255 };

	/**
	 * Static, so one resolver serves every renderer; until it is set, setFont uses the fallback
	 * font reference.
	 */
	private static FontResolver sFontResolver;

	TextEngineRenderer(TextEngine textEngine) {
		fHandle = 0;
		fTextEngine = textEngine;
		// The native context is derived from the engine's context, so the engine must be live when
		// the renderer is built.
		fHandle = createHandle(fTextEngine.fAggContext);
	}
	
	/**
	 * Idempotent through the zero-handle check; the attached image is only forgotten, not
	 * disposed, since the renderer does not own it.
	 */
	public final void dispose() {
		if (fHandle == 0) {
			return;
		}
		deleteHandle(fHandle);
		fTextEngine = null;
		fImage = null;
		fHandle = 0;
	}

	public final boolean isDisposed() {
		// True once any link in the chain is gone: the native handle, the engine, or an attached
		// image that was disposed separately.
		return fHandle == 0 || fTextEngine == null || fTextEngine.isDisposed() || (fImage != null && fImage.isDisposed());
	}

	public final void checkDisposed() {
		if (isDisposed()) {
			SWT.error(SWT.ERROR_GRAPHIC_DISPOSED);
		}
	}

	//
	// Attachment
	//

	public final void attachToImage(TextEngineImage image) {
		checkDisposed();
		// Null detaches the native context from any buffer; otherwise the image decides how to
		// bind its pixels, and a false result from it is ignored.
		fImage = image;
		if (fImage == null) {
			detachFromBuffer(fHandle);
		} else {
			fImage.attachRenderer(fHandle);
		}
	}

	public final void clearImage() {
		clearImage(fHandle);
	}

	//
	// Bitmap transfer
	//

    public final void copyBits(int srcx, int srcy, int srcWidth, int srcHeight, int dstx, int dsty) {
		copyBits(fHandle, srcx, srcy, srcWidth, srcHeight, dstx, dsty);
    }
	
	//
	// Font
	//
	
	public static void setFontResolver(FontResolver fontResolver) {
		// Replaces the resolver for all renderers; passing null brings back the fallback font in
		// setFont.
		sFontResolver = fontResolver;
	}
	
	//
	// Rendering hints
	//

	public final void setAdvanced(boolean advanced) {
		// not implemented
	}

	/**
	 * Reports true regardless of setAdvanced, which has no effect.
	 */
	public final boolean getAdvanced() {
		return true;
	}
	
	public final void setAntialias(int value) {
		// not implemented
	}

	public final void setHinting(boolean hinting) {
		setHinting(fHandle, hinting);
	}
	
	public final void setKerning(boolean kerning) {
		setKerning(fHandle, kerning);
	}
	
	public final void setForeground(int red, int green, int blue, int alpha) {
		setForeground(fHandle, red, green, blue, alpha);
	}

	public final void setBackground(int red, int green, int blue, int alpha) {
		// Stored before the native call so drawImage can restore exactly this colour after it
		// borrows the background for pixel runs.
		fBackground = new int[] { red, green, blue, alpha };
		setBackground(fHandle, red, green, blue, alpha);
	}

	public final void setForeground(Color color) {
		// Colour objects are always sent fully opaque, with alpha 255.
		setForeground(fHandle, color.getRed(), color.getGreen(), color.getBlue(), 255);
	}

	public final void setBackground(Color color) {
		// Routed through the public overload, unlike setForeground(Color), so fBackground stays in
		// sync.
		setBackground(color.getRed(), color.getGreen(), color.getBlue(), 255);
	}

	public final void setForegroundPattern(Pattern pattern) {
		// not implemented
	}

	public final void setBackgroundPattern(Pattern pattern) {
		// not implemented
	}
	
	public final void setFont(Font font) {
		String familyName = font.getName();
		int style = font.getStyle();
		float size = font.getSize();
		FontReference fontRef = null;
		if (sFontResolver != null) {
			fontRef = sFontResolver.resolveFont(familyName, style);
		}
		// Covers both an unset resolver and a resolver that cannot match the family and style; the
		// native side then receives the placeholder path with face index 0 and faux style 0.
		if (fontRef == null) {
			fontRef = new FontReference("dummy", 0, 0);
		}
		setFont(fHandle, fontRef.getFilePath(), fontRef.getFaceIndex(), fontRef.getFauxStyle(), size, style);
	}

	//
	// Clipping
	//
	
	public final void setClipping(Rectangle clip) {
		// A null rectangle removes the clip instead of failing.
		if (clip != null) {
			setClipping(fHandle, clip.x, clip.y, clip.width, clip.height);
		} else {
			unsetClipping(fHandle);
		}
	}

	public final void setClipping(int x, int y, int width, int height) {
		setClipping(fHandle, x, y, width, height);
	}

	public final Rectangle getClipping() {
		int[] x1y1x2y2 = new int[4];
		if (getClipping(fHandle, x1y1x2y2)) {
			// The native call reports corners rather than a size, so width and height are
			// differences: corners {10, 20, 110, 70} become Rectangle(10, 20, 100, 50).
			return new Rectangle(x1y1x2y2[0], x1y1x2y2[1], x1y1x2y2[2] - x1y1x2y2[0], x1y1x2y2[3] - x1y1x2y2[1]);
		}
		// With no clip active the whole image counts as visible, so this path needs an attached
		// image.
		return fImage.getBounds();
	}

	public final boolean isClipped() {
		return isClipped(fHandle);
	}

	public final void unsetClipping() {
		unsetClipping(fHandle);
	}

	//
	// Drawing
	//
	
	public final void fillPolygon(double[] pointArray) {
		fillPolygon(fHandle, pointArray);
	}
	
	public final void drawLine(double fromX, double fromY, double toX, double toY) {
		drawLine(fHandle, fromX, fromY, toX, toY);
	}

	public final void drawRectangle(double x, double y, double width, double height) {
		drawRect(fHandle, x, y, width, height);
	}

	public final void fillRectangle(double x, double y, double width, double height) {
		fillRect(fHandle, x, y, width, height);
	}

	public final void fillRectangle(Rectangle rect) {
		fillRect(fHandle, rect.x, rect.y, rect.width, rect.height);
	}

	public final void drawOval(double x, double y, double width, double height) {
		drawOval(fHandle, x, y, width, height);
	}

	public final void fillOval(double x, double y, double width, double height) {
		fillOval(fHandle, x, y, width, height);
	}

	public final void drawArc(double x, double y, double width, double height, double startAngle, double arcAngle) {
		drawArc(fHandle, x, y, width, height, startAngle, arcAngle);
	}

	public final void fillArc(double x, double y, double width, double height, double startAngle, double arcAngle) {
		fillArc(fHandle, x, y, width, height, startAngle, arcAngle);
	}

	public final void drawPolygon(double[] pointArray, boolean fill) {
		if (fill) {
			fillPolygon(fHandle, pointArray);
			return;
		}
		// Outlines the closed polygon with the foreground colour.
		int count = pointArray.length / 2;
		for (int i = 0; i < count; i++) {
			// Wraps to 0 on the last point so the outline closes: three points give edges 0-1, 1-2
			// and 2-0.
			int j = (i + 1) % count;
			drawLine(fHandle, pointArray[2 * i], pointArray[2 * i + 1], pointArray[2 * j], pointArray[2 * j + 1]);
		}
	}

	/**
	 * Placeholder that drawImage uses when the source has no usable pixels.
	 */
	public final void drawNoImageRect(double x, double y, double width, double height) {
		// A frame with a cross, in the foreground colour.
		drawRect(fHandle, x, y, width, height);
		drawLine(fHandle, x, y, x + width, y + height);
		drawLine(fHandle, x + width, y, x, y + height);
	}

	/**
	 * Draws the image data (an ImageBuffer or SWT ImageData) of the source scaled into the
	 * rectangle, row by row as runs of equal pixels. Without image data the placeholder is drawn.
	 */
	public final void drawImage(ImageSource source, double x, double y, double width, double height) {
		Object data = source.getImageData();
		ImageBuffer buffer = null;
		if (data instanceof ImageBuffer) {
			buffer = (ImageBuffer) data;
		} else if (data instanceof ImageData) {
			buffer = new ImageBuffer((ImageData) data);
		}
		// Target size in whole device pixels; 0.4 rounds to 0 and suppresses drawing below.
		int targetWidth = (int) Math.round(width);
		int targetHeight = (int) Math.round(height);
		// Checked before the target size, so an empty source still draws the placeholder, using
		// the unrounded width and height.
		if (buffer == null || buffer.getWidth() <= 0 || buffer.getHeight() <= 0) {
			drawNoImageRect(x, y, width, height);
			return;
		}
		if (targetWidth <= 0 || targetHeight <= 0) {
			return;
		}
		// Snapshot of the caller's background colour, restored after the loop has overwritten it
		// run by run.
		int[] background = fBackground;
		byte[] colors = buffer.getColorData();
		byte[] alphas = buffer.getAlphaData();
		int sourceWidth = buffer.getWidth();
		int sourceHeight = buffer.getHeight();
		for (int ty = 0; ty < targetHeight; ty++) {
			// Nearest-neighbour row pick, computed in long to avoid overflow: a 4-row source drawn
			// 10 rows high maps target row 5 to source row 5 * 4 / 10 = 2.
			int sy = (int) ((long) ty * sourceHeight / targetHeight);
			int runStart = 0;
			int runPixel = -1;
			// Runs one step past the last column so that the final run is flushed when tx equals
			// targetWidth.
			for (int tx = 0; tx <= targetWidth; tx++) {
				int pixel = -2;
				if (tx < targetWidth) {
					int sx = (int) ((long) tx * sourceWidth / targetWidth);
					int index = sy * sourceWidth + sx;
					// Without alpha data every pixel is treated as opaque.
					int alpha = alphas != null ? alphas[index] & 0xff : 255;
					// Packs the pixel as alpha, red, green and blue in one int; colour data holds
					// three bytes per pixel in row-major order.
					pixel = (alpha << 24) | ((colors[index * 3] & 0xff) << 16) | ((colors[index * 3 + 1] & 0xff) << 8)
							| (colors[index * 3 + 2] & 0xff);
				}
				// A run ends when the colour changes or the row ends; the initial -1 only marks
				// the row start, and a run of opaque white that happens to match it still fills
				// correctly.
				if (pixel != runPixel || tx == targetWidth) {
					// Empty runs and fully transparent runs are skipped, while partial alpha is
					// passed through. Example: pixels A A B fill width 2 at column 0, then width 1
					// at column 2.
					if (tx > runStart && (runPixel >>> 24) != 0) {
						// fillRect paints with the background colour, so each run sets it first,
						// going past fBackground.
						setBackground(fHandle, (runPixel >> 16) & 0xff, (runPixel >> 8) & 0xff, runPixel & 0xff, runPixel >>> 24);
						fillRect(fHandle, x + runStart, y + ty, tx - runStart, 1);
					}
					runStart = tx;
					runPixel = pixel;
				}
			}
		}
		// Restores the caller's background, which the runs above replaced.
		setBackground(fHandle, background[0], background[1], background[2], background[3]);
	}

	//
	// Text drawing
	//
	
	public final void drawString(String str, double x, double y) {
		drawString(fHandle, str, x, y);
	}
	
	public final void drawText(TextLayout layout, double x, double y, double wrapWidth, double ellipsisWidth, int selectionStart, int selectionEnd, int flags) {
		// The layout must be valid before its native handle is passed on.
		layout.validateLayout();
		drawText(fHandle, layout.fTextLayout, x, y, wrapWidth, ellipsisWidth, selectionStart, selectionEnd, flags);
	}

	public final void drawText(TextLayout layout, double x, double y, double wrapWidth, double ellipsisWidth, int selectionStart, int selectionEnd, int flags, int alignment, Color defaultForeground, Color defaultBackground, int selectionTransparency) {
		// Missing defaults take the selection colours of the current Display, so a call with null
		// colours must come from the UI thread.
		if (defaultForeground == null) {
			org.eclipse.swt.graphics.Color systemColor = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
			defaultForeground = new Color(systemColor.getRed(), systemColor.getGreen(), systemColor.getBlue());
		}
		if (defaultBackground == null) {
			org.eclipse.swt.graphics.Color systemColor = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION);
			defaultBackground = new Color(systemColor.getRed(), systemColor.getGreen(), systemColor.getBlue());
		}
		layout.validateLayout();
		// Only the red, green and blue channels of the default colours reach native code.
		drawText(fHandle, layout.fTextLayout, x, y, wrapWidth, ellipsisWidth, selectionStart, selectionEnd, flags, alignment, defaultForeground.getRed(), defaultForeground.getGreen(), defaultForeground.getBlue(), defaultBackground.getRed(), defaultBackground.getGreen(), defaultBackground.getBlue(), selectionTransparency);
	}
	
	//
	// Native
	//
	
	private native long createHandle(long aggContext);
	
	private native void deleteHandle(long aggContext);
	
	private native void detachFromBuffer(long handle);
	
	private native void clearImage(long handle);
	
	private native void copyBits(long handle, int srcx, int srcy, int srcWidth, int srcHeight, int dstx, int dsty);
	
	private native void setHinting(long handle, boolean value);
	
	private native void setKerning(long handle, boolean value);

	private native void setForeground(long handle, int red, int green, int blue, int alpha);
	
	private native void setBackground(long handle, int red, int green, int blue, int alpha);

	private native void setFont(long handle, String faceFilePath, int faceIndex, int fauxStyle, double size, int style);

	private native void setClipping(long handle, int x, int y, int width, int height);
	
	/**
	 * Fills the array with the corners x1, y1, x2, y2 and returns whether a clip is active.
	 */
	private native boolean getClipping(long handle, int[] x1y1x2y2);

	private native boolean isClipped(long handle);

	private native void unsetClipping(long handle);

	private native void fillPolygon(long handle, double[] pointArray);
	
	private native void drawLine(long handle, double fromX, double fromY, double toX, double toY);
	
	private native void drawRect(long handle, double x, double y, double width, double height);

	private native void fillRect(long handle, double x, double y, double width, double height);

	private native void drawOval(long handle, double x, double y, double width, double height);

	private native void fillOval(long handle, double x, double y, double width, double height);
	
	private native void drawArc(long handle, double x, double y, double width, double height, double startAngle, double arcAngle);
	
	private native void fillArc(long handle, double x, double y, double width, double height, double startAngle, double arcAngle);

	private native void drawString(long handle, String str, double x, double y);

	private native void drawText(long handle, long layout, double x, double y, double wrapWidth, double ellipsisWidth, int selection_left, int selection_right, int flags);

	private native void drawText(long handle, long layout, double x, double y, double wrapWidth, double ellipsisWidth, int selection_left, int selection_right, int flags, int alignment, int default_foreground_r, int default_foreground_g, int default_foreground_b, int default_background_r, int default_background_g, int default_background_b, int selection_transparency);
	
}
