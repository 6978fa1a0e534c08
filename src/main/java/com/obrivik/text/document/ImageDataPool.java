/*
 * Keeps one shared ImageDataRef per distinct image, keyed by an ID string derived from the image
 * content, so equal images share one entry. The pool is reached through getInstance().
 * get(ImageData, byte[]) creates a ref from pixels, and get(String) creates a ref holding only an
 * ID, whose data can be supplied later through setImageData as long as it produces the same ID.
 * Callers count uses with addReference and removeReference, and when the count falls back to zero
 * the ref removes itself from the shared pool. Neither get method changes the count.
 */
package com.obrivik.text.document;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public final class ImageDataPool
{
	/**
	 * One pooled image entry: a fixed ID, the decoded ImageData and/or its compressed bytes (each
	 * assignable only once), and a use count.
	 */
	public static final class ImageDataRef
	{
		private final String fID;
		private ImageData fImageData;
		private byte[] fCompressedData;
		/**
		 * Starts at zero and get() does not raise it, so a ref only leaves the pool after at least
		 * one addReference and a matching removeReference.
		 */
		private int fReferenceCount;

		/**
		 * Placeholder form used by get(String): it holds only the ID, so getImageData returns null
		 * until setImageData supplies data.
		 */
		ImageDataRef(String id)
		{
			if (id == null)
				throw new IllegalArgumentException();

			fID = id;
		}

		ImageDataRef(ImageData imageData)
		{
			this(imageData, null);
		}

		ImageDataRef(ImageData imageData, byte[] compressedData)
		{
			if (imageData == null)
				throw new IllegalArgumentException();

			fID = computeImageID(imageData);
			fImageData = imageData;
			fCompressedData = compressedData;
		}

		public void setImageData(ImageData imageData)
		{
			setImageData(imageData, null);
		}

		/**
		 * Either argument may be null, which leaves that part unchanged, but not both. Repeating
		 * the current pair does nothing, while assigning a different ImageData or a second
		 * compressed array throws.
		 */
		public void setImageData(ImageData imageData, byte[] compressedData)
		{
			if (imageData == null && compressedData == null)
				throw new IllegalArgumentException();

			// Exit early if no change
			if (fImageData == imageData && fCompressedData == compressedData)
				return;

			// Once ImageData is set it cannot be changed
			if (fImageData != null && imageData != null && fImageData != imageData)
				throw new IllegalStateException("ImageData can only be assigned once");

			// Compressed ImageData is also set only once
			if (fCompressedData != null && compressedData != null)
				throw new IllegalStateException("Compressed image data can only be assigned once");

			// Check whether the ImageData has the expected ID
			if (imageData != null)
			{
				// The ID is recomputed from the pixels so that a placeholder created from an ID
				// cannot be filled with a different image.
				String imageDataID = computeImageID(imageData);
				if (!fID.equals(imageDataID))
					throw new IllegalArgumentException("ImageData produces different ID");
			}

			if (imageData != null)
				fImageData = imageData;

			if (compressedData != null)
				fCompressedData = compressedData;
		}

		public void addReference()
		{
			fReferenceCount++;
		}

		public void removeReference()
		{
			// Stops more removals than additions from driving the count negative.
			if (fReferenceCount == 0)
				throw new RuntimeException("Imballanced removeReference()");

			fReferenceCount--;
			// At zero the ref removes itself from the singleton pool, whichever pool instance
			// created it.
			if (fReferenceCount == 0) {
				// Remove from cache
				getInstance().removeImageData(this);
			}
		}

		public ImageData getImageData()
		{
			// Construct the ImageData from compressed data if only that is set
			if (fImageData == null && fCompressedData != null) {
				// The decoded image is returned but not stored, so each call decodes the bytes
				// again. Only the first image the loader yields is used. On any failure a warning
				// is logged and the still-null fImageData is returned.
				try {
					ImageLoader loader = new ImageLoader();
					return loader.load(new ByteArrayInputStream(fCompressedData))[0];
				} catch (Throwable ex) {
					Logger.getLogger(getClass()).warn("Failed to load ImageData from compressed data", ex); //$NON-NLS-1$
				}
			}

			return fImageData;
		}

		public byte[] getCompressedData()
		{
			return fCompressedData;
		}

		public String getID()
		{
			return fID;
		}
	}

	private static final ImageDataPool sInstance = new ImageDataPool();

	/**
	 * Maps the Key wrapping an image ID to its ref. Both get methods insert here and
	 * removeImageData deletes.
	 */
	private final HashMap<Key, ImageDataRef> fImageDataRefs = new HashMap<Key, ImageDataRef>();

	public static ImageDataPool getInstance()
	{
		return sInstance;
	}

	ImageDataPool()
	{
	}

	/**
	 * Returns null for null pixels. When an entry with the same ID already exists it is returned
	 * unchanged and compressedData is ignored, even if that entry has no compressed data.
	 */
	public ImageDataRef get(ImageData imageData, byte[] compressedData)
	{
		if (imageData == null)
			return null;

		Key key = new Key(imageData);
		ImageDataRef imageDataRef = fImageDataRefs.get(key);
		if (imageDataRef == null) {
			imageDataRef = new ImageDataRef(imageData, compressedData);
			fImageDataRefs.put(key, imageDataRef);
		}

		return imageDataRef;
	}

	/**
	 * Returns the stored ref for this ID, or creates and stores an empty placeholder for it.
	 */
	public ImageDataRef get(String imageDataID)
	{
		if (imageDataID == null)
			return null;

		Key key = new Key(imageDataID);
		ImageDataRef imageDataRef = fImageDataRefs.get(key);
		if (imageDataRef == null) {
			imageDataRef = new ImageDataRef(imageDataID);
			fImageDataRefs.put(key, imageDataRef);
		}

		return imageDataRef;
	}

	public int size()
	{
		return fImageDataRefs.size();
	}

	final void removeImageData(ImageDataRef imageDataRef)
	{
		if (imageDataRef == null)
			return;

		Key key = new Key(imageDataRef.getID());
		// Removes the entry only if it is this very object, so a different ref with an equal ID
		// stays in place; otherwise an error is logged.
		if (fImageDataRefs.get(key) == imageDataRef) {
			fImageDataRefs.remove(key);
		} else {
			Logger.getLogger(getClass()).error("ImageDataRef not found for '" + imageDataRef.getID());
		}
	}

	/**
	 * Compute a uniquely identifying string for the specified ImageData.
	 *
	 * @param imageData
	 *            the ImageData.
	 * @return the unique string.
	 */
	static final String computeImageID(ImageData imageData)
	{
		// Compute SHA-256 sums for data and alphaData

		StringBuilder sb = new StringBuilder();

		// The ID starts with the size; a 2x3 indexed image with alpha gives
		// "2x3;color=<hex>;alpha=<hex>;lut". Images of different sizes therefore never share an
		// ID.
		sb.append(imageData.width);
		sb.append('x');
		sb.append(imageData.height);

		if (imageData.data != null) {
			sb.append(";color=");

			// Convert color data
			byte[] bytes = new byte[imageData.width * imageData.height * 3];
			// Colours are turned into three bytes per pixel in row order, so the colour hash
			// depends on the visible colours rather than on palette indices. The bytes for pixel
			// (x, y) start at (y * width + x) * 3; for example, pixel (1, 2) in a 4-wide image
			// starts at 27.
			PaletteData palette = imageData.palette;
			if (!palette.isDirect) {
				RGB[] rgbs = palette.colors;
				for (int y = 0; y < imageData.height; ++y) {
					for (int x = 0; x < imageData.width; ++x) {
						// For an indexed palette the pixel value is an index into the colour
						// table.
						int pixel = imageData.getPixel(x, y);
						RGB rgb = rgbs[pixel];
						bytes[y * imageData.width * 3 + x * 3 + 0] = (byte) rgb.red;
						bytes[y * imageData.width * 3 + x * 3 + 1] = (byte) rgb.green;
						bytes[y * imageData.width * 3 + x * 3 + 2] = (byte) rgb.blue;
					}
				}
			} else {
				for (int y = 0; y < imageData.height; ++y) {
					for (int x = 0; x < imageData.width; ++x) {
						int pixel = imageData.getPixel(x, y);

						// For a direct palette each channel is isolated by its mask and moved by
						// its shift, where a negative shift means a right shift. With redMask
						// 0xFF0000 and redShift -16, pixel 0x123456 gives 0x12. The byte cast
						// keeps only the low eight bits.
						int red = pixel & palette.redMask;
						int green = pixel & palette.greenMask;
						int blue = pixel & palette.blueMask;
						if (palette.redShift < 0)
							red = red >>> -palette.redShift;
						else
							red = red << palette.redShift;
						if (palette.greenShift < 0)
							green = green >>> -palette.greenShift;
						else
							green = green << palette.greenShift;
						if (palette.blueShift < 0)
							blue = blue >>> -palette.blueShift;
						else
							blue = blue << palette.blueShift;

						bytes[y * imageData.width * 3 + x * 3 + 0] = (byte) red;
						bytes[y * imageData.width * 3 + x * 3 + 1] = (byte) green;
						bytes[y * imageData.width * 3 + x * 3 + 2] = (byte) blue;
					}
				}
			}

			// Hex SHA-256 of the converted colour bytes; an image with no pixel data gets no color
			// part.
			sb.append(DigestUtils.sha256Hex(bytes));
		}

		// Alpha bytes are hashed as stored, so the same colours with different transparency give
		// different IDs.
		if (imageData.alphaData != null) {
			sb.append(";alpha=");
			sb.append(DigestUtils.sha256Hex(imageData.alphaData));
		}

		// The palette kind comes last, so indexed and direct images with identical colours still
		// get different IDs.
		if (imageData.palette.isDirect)
			sb.append(";direct");
		else
			sb.append(";lut");

		return sb.toString();
	}

	/**
	 * Map key wrapping an ID string. Equality and hash follow the string, so Key(ImageData) and
	 * Key(String) built for the same image match.
	 */
	private static final class Key
	{
		private final String fID;

		public Key(String id)
		{
			if (id == null)
				throw new IllegalArgumentException();

			fID = id;
		}

		public Key(ImageData imageData)
		{
			if (imageData == null)
				throw new IllegalArgumentException();

			fID = computeImageID(imageData);
		}

		@Override
		public int hashCode()
		{
			return fID.hashCode();
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			else if (obj == null || obj.getClass() != getClass())
				return false;
			else {
				Key o = (Key) obj;
				return fID.equals(o.fID);
			}
		}
	}
}
