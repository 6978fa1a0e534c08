/*
 * Provides an off-screen pixel surface that a native text renderer can draw into and that can then
 * be painted onto an SWT GC. The constructor picks one PlatformImage implementation from
 * SWT.getPlatform(). On cocoa it is a natively allocated buffer drawn by native code; on gtk and
 * win32 it is an SWT Image whose internal Cairo surface or bitmap handle is read by reflection.
 * TextEngineRenderer passes its native handle to attachRenderer so that its later drawing lands in
 * this image's pixels. Both draw methods call checkDisposed first, while getBounds and
 * attachRenderer fall back to an empty rectangle and false once disposed.
 */
package com.obrivik.textengine;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;

public class TextEngineImage {
	/**
	 * Null once disposed; isDisposed, getBounds and attachRenderer all test this field rather than
	 * a separate flag.
	 */
	private PlatformImage fPlatformImage;
	
	/**
	 * Per-platform backing store: init runs once from the outer constructor before any other call,
	 * and dispose releases the native or SWT resource.
	 */
	private interface PlatformImage {
		void init(Device device, int width, int height);
		void dispose();
		Rectangle getBounds();
		void draw(GC gc, int x, int y);
		void draw(GC gc, int srcx, int srcy, int srcWidth, int srcHeight, int dstx, int dsty, int dstWidth, int dstHeight);
		/**
		 * Points the native rendering context given by handle at this image's pixels, returning
		 * false when no native surface could be found.
		 */
		boolean attachRenderer(long handle);
	}
	
	/**
	 * Keeps pixels in a buffer from allocateImageBuffer and paints them through drawImageBuffer
	 * against the GC's native context, which is read reflectively.
	 */
	private static class CocoaImage implements PlatformImage {
		private long fBuffer;
		private int fWidth;
		private int fHeight;
		private int fBpr;
		
		public void init(Device device, int width, int height) {
			// Bytes per row: the width is rounded up to an even pixel count at four bytes each, so
			// width 5 gives ((5 + 1) / 2) * 8 = 24 bytes, the size of six 4-byte pixels.
			int bpr = ((width + 1) / 2) * 8;
			fBuffer = TextEngineImage.allocateImageBuffer(width, height, bpr);
			// A zero address means the native allocation failed; it is reported as
			// OutOfMemoryError before any size field is set.
			if (fBuffer == 0) {
				throw new OutOfMemoryError();
			}
			fWidth = width;
			fHeight = height;
			fBpr = bpr;
		}
		
		public void dispose() {
			// Clearing fBuffer makes a second dispose a no-op instead of freeing the same address
			// twice.
			if (fBuffer != 0) {
				TextEngineImage.freeImageBuffer(fBuffer);
				fBuffer = 0;
			}
		}
		
		public Rectangle getBounds() {
			return new Rectangle(0, 0, fWidth, fHeight);
		}
		
		public void draw(GC gc, int dstX, int dstY) {
			// Draws the whole buffer unscaled: source and destination both use the full width and
			// height.
			draw(gc, 0, 0, fWidth, fHeight, dstX, dstY, fWidth, fHeight);
		}
		
		public void draw(GC gc, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int dstWidth, int dstHeight) {
			// Only the source rectangle is checked against the buffer; destination values pass to
			// native code as given. Example on a 100x50 buffer: srcX 90 with srcWidth 20 ends at
			// 110 and throws.
			if (srcX < 0 || srcWidth < 0 || srcX + srcWidth > fWidth || srcY < 0 || srcHeight < 0 || srcY + srcHeight > fHeight) {
				throw new IllegalArgumentException("Source rect " + new Rectangle(srcX, srcY, srcWidth, srcHeight) + " out of bounds (" + fWidth + ", " + fHeight + ")");
			}
			// Zero means the reflective lookup failed, and the draw is then skipped without error.
			long graphicsContextHandle = getGraphicsContextHandle(gc);
			if (graphicsContextHandle == 0) {
				return;
			}
			TextEngineImage.drawImageBuffer(graphicsContextHandle, fBuffer, fBpr, srcX, srcY, srcWidth, srcHeight, dstX, dstY, dstWidth, dstHeight);
		}
		
		public boolean attachRenderer(long handle) {
			// The native call receives the buffer address, its size and the row stride from init;
			// this variant reports success unconditionally.
			TextEngineImage.attachToMemory(handle, fBuffer, fWidth, fHeight, fBpr);
			return true;
		}
		
		/**
		 * Reads the GC's handle field, then the id field of SWT's Cocoa id class on that object;
		 * any reflection failure prints its stack trace and yields 0.
		 */
		private static long getGraphicsContextHandle(GC gc) {
			try {
				return getId(getHandle(gc));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return 0;
		}
		
		private static Object getHandle(Object gc) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException {
			return gc.getClass().getDeclaredField("handle").get(gc);
		}
		
		private static long getId(Object handle) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException, ClassNotFoundException {
			Object id = Class.forName("org.eclipse.swt.internal.cocoa.id").getDeclaredField("id").get(handle);
			// The id field is read boxed, so both Long and Integer are widened to long; any other
			// type yields 0.
			if (id instanceof Long) {
				return (Long) id;
			} else if (id instanceof Integer) {
				return (Integer) id;
			}
			return 0;
		}
	}

	/**
	 * Shared by GTK and Windows: pixels live in an SWT Image and drawing goes through
	 * GC.drawImage, so only attachRenderer differs by platform.
	 */
	private static abstract class AbstractSwtImage implements PlatformImage {
		protected Image fSwtImage;
		
		public void init(Device device, int width, int height) {
			// The masks put red, green and blue in the top three bytes of each 32-bit pixel; no
			// alpha mask is given.
			PaletteData opaquePaletteData = new PaletteData(0xFF000000, 0x00FF0000, 0x0000FF00);
			ImageData imageData = new ImageData(width, height, 32, opaquePaletteData);
			fSwtImage = new Image(device, imageData);
		}
		
		public void dispose() {
			// Has no null guard, so it depends on the outer dispose clearing fPlatformImage and
			// thereby calling it at most once.
			fSwtImage.dispose();
			fSwtImage = null;
		}

		public Rectangle getBounds() {
			return fSwtImage.getBounds();
		}

		public void draw(GC gc, int x, int y) {
			gc.drawImage(fSwtImage, x, y);
		}

		public void draw(GC gc, int srcx, int srcy, int srcWidth, int srcHeight, int dstx, int dsty, int dstWidth, int dstHeight) {
			gc.drawImage(fSwtImage, srcx, srcy, srcWidth, srcHeight, dstx, dsty, dstWidth, dstHeight);
		}
	}
	
	private static class GtkImage extends AbstractSwtImage {
		private GtkImage() {
			super();
		}

		/**
		 * Reads the Image's surface field reflectively and hands it to attachToCairoSurface; a
		 * zero surface returns false without attaching.
		 */
		@SuppressWarnings("deprecation")
		public boolean attachRenderer(long handle) {
			Class<?> imageClass = fSwtImage.getClass();
			try {
				// the surface field is an int on 32-bit SWT builds; fall back to long below
				int surface = imageClass.getDeclaredField("surface").getInt(fSwtImage);
				if (surface == 0) {
					return false;
				}
				TextEngineImage.attachToCairoSurface(handle, surface);
			} catch (Exception e) {
				// Reached when the int read fails, such as when the field holds a long; if this
				// second read also fails, surface stays 0 and the method returns false.
				long surface = 0;
				try {
					surface = imageClass.getDeclaredField("surface").getLong(fSwtImage);
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				} catch (NoSuchFieldException e1) {
					e1.printStackTrace();
				} catch (SecurityException e1) {
					e1.printStackTrace();
				}
				if (surface == 0) {
					return false;
				}
				TextEngineImage.attachToCairoSurface(handle, surface);
			}
			return true;
		}
	}
	
	private static class WindowsImage extends AbstractSwtImage {
		private WindowsImage() {
			super();
		}
		
		/**
		 * Same two-step int-then-long read as the GTK variant, using the Image's handle field and
		 * attachToBitmapHandle.
		 */
		public boolean attachRenderer(long handle) {
			Class<?> imageClass = fSwtImage.getClass();
			try {
				// the handle field is an int on 32-bit SWT builds; fall back to long below
				int bitmapHandle = imageClass.getDeclaredField("handle").getInt(fSwtImage);
				if (bitmapHandle == 0) {
					return false;
				}
				TextEngineImage.attachToBitmapHandle(handle, bitmapHandle);
			} catch (Exception e) {
				long bitmapHandle = 0;
				try {
					bitmapHandle = imageClass.getDeclaredField("handle").getLong(fSwtImage);
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				} catch (NoSuchFieldException e1) {
					e1.printStackTrace();
				} catch (SecurityException e1) {
					e1.printStackTrace();
				}
				if (bitmapHandle == 0) {
					return false;
				}
				TextEngineImage.attachToBitmapHandle(handle, bitmapHandle);
			}
			return true;
		}
	}
	
	/**
	 * Only the platform strings cocoa, gtk and win32 are accepted; any other throws before
	 * anything is allocated.
	 */
	TextEngineImage(Device device, int width, int height) {
		PlatformImage platformImage;
		String platform = SWT.getPlatform();
		if (platform.equals("cocoa")) {
			platformImage = new CocoaImage();
		} else if (platform.equals("gtk")) {
			platformImage = new GtkImage();
		} else if (platform.equals("win32")) {
			platformImage = new WindowsImage();
		} else {
			throw new UnsupportedOperationException("unsupported platform type: " + platform);
		}
		platformImage.init(device, width, height);
		// Assigned only after init returns, so the image never counts as live unless its backing
		// store was created.
		fPlatformImage = platformImage;
	}

	public void dispose() {
		// Guarded so repeated dispose calls reach the platform dispose only once.
		if (fPlatformImage != null) {
			fPlatformImage.dispose();
			fPlatformImage = null;
		}
	}

	public final boolean isDisposed() {
		return fPlatformImage == null;
	}

	public final void checkDisposed() {
		if (isDisposed()) {
			SWT.error(SWT.ERROR_GRAPHIC_DISPOSED);
		}
	}

	public Rectangle getBounds() {
		// A disposed image reports an empty rectangle rather than throwing.
		return fPlatformImage != null ? fPlatformImage.getBounds() : new Rectangle(0, 0, 0, 0);
	}
	
	public void draw(GC gc, int x, int y) {
		checkDisposed();
		fPlatformImage.draw(gc, x, y);
	}

    public void draw(GC gc, int srcx, int srcy, int srcWidth, int srcHeight, int dstx, int dsty, int dstWidth, int dstHeight) {
		checkDisposed();
		fPlatformImage.draw(gc, srcx, srcy, srcWidth, srcHeight, dstx, dsty, dstWidth, dstHeight);
    }
	
	boolean attachRenderer(long handle) {
		// Short-circuits to false once disposed, so platform code never sees a released buffer.
		return (fPlatformImage != null && fPlatformImage.attachRenderer(handle));
	}

	//
	// Native
	//

	private static native void attachToCairoSurface(long handle, long targetSurface);
	
	/**
	 * bytesPerRow receives the stride computed in CocoaImage.init.
	 */
	private static native void attachToMemory(long handle, long imageBuffer, int width, int height, long bytesPerRow);

	private static native void attachToBitmapHandle(long handle, long hbm);
	
	//
	// Alpha buffer operations
	//
	
	private static native long allocateImageBuffer(int width, int height, int bpr);

	/**
	 * Called only from CocoaImage.dispose, and only with a nonzero address.
	 */
	private static native void freeImageBuffer(long lb);
	
	/**
	 * lb and bpr come from the Cocoa buffer; the source rectangle has already been bounds-checked
	 * by the caller.
	 */
	private static native void drawImageBuffer(long graphicsContext, long lb, int bpr, int srcx, int srcy, int srcWidth, int srcHeight, int dstx, int dsty, int dstWidth, int dstHeight);

}
