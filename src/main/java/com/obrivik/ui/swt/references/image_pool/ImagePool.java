package com.obrivik.ui.swt.references.image_pool;

import com.obrivik.ui.swt.util.ImageUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Collection of images that were loaded over time via {@link #imageLoaded}.
 * If the maximum amount of allowed images gets violated, the oldest access
 * images are removed. If an image or request gets removed from this pool,
 * references that might exist are also removed via {@link ImageRequest#setImage}
 * which causes that the request gets informed about the removal. The request
 * can afterwards restart his request.
 */
final class ImagePool {
	private static final Logger sLogger = Logger.getLogger(ImagePool.class);

	private final HashMap<String, ImagePoolEntry> fEntries;
	private int fLoadedImages;
	private final int fMaxSize;
	private boolean fIsDisposed;

	ImagePool(final int iMaxSize) {
		fMaxSize = iMaxSize;
		// The initial capacity is capped at 32, so a large maximum does not preallocate.
		fEntries = new HashMap<String, ImagePoolEntry>(Math.min(32, iMaxSize));
		fLoadedImages = 0;
		fIsDisposed = false;
	}

	void dispose() {
		if (fIsDisposed) return;

		// dispose all images
		for (Map.Entry<String, ImagePoolEntry> entry : fEntries.entrySet()) {
			entry.getValue().dispose();
		}
		fEntries.clear();

		fIsDisposed = true;
	}

	/**
	 * There is one entry per key. Entries stay after their last request is removed, until evicted
	 * or disposed.
	 */
	ImagePoolEntry addRequest(ImageRequest iRequest) {
		checkDisposed();

		final String key = iRequest.getKey();
		ImagePoolEntry entry = get(key);
		if (entry == null) {
			sLogger.trace("Adding new entry for '" + key + "'");
			entry = new ImagePoolEntry(iRequest.getSize());
			fEntries.put(key, entry);
		}
		
		entry.addRequest(iRequest);
		return entry;
	}

	void removeRequest(ImageRequest iRequest) {
		checkDisposed();

		final ImagePoolEntry entry = get(iRequest.getKey());
		if (entry != null) {
			entry.removeRequest(iRequest);
		}
	}

	void imageLoaded(String iKey, Device iDevice, ImageData iImageData) {
		final ImagePoolEntry entry = get(iKey);
		// For example, the entry was evicted by validateCapacity while its load was pending.
		if (entry == null) {
			// ImagePoolEntry might have been removed in the meantime
			sLogger.error("ImagePoolEntry should exist for '" + iKey + "'");
			return;
		}

		try {
			if (iImageData == null) {
				// image could not be loaded, ignore and inform
				sLogger.trace("No image could be loaded for '" + iKey + "'");
				entry.setImage(null);
				return;
			}

			final ImageData scaledImageData;
			// An image is kept only if it fits in both dimensions: with size 32, a 64x20 image is
			// scaled down.
			if (iImageData.width <= entry.getSize() && iImageData.height <= entry.getSize()) {
				// no need to scale the image, it is sufficiently small
				scaledImageData = iImageData;
			} else {
				// scale the image down, it is too large
				scaledImageData = ImageUtils.scaleImage(iImageData, ImageUtils.kScaleSmooth, iDevice, entry.getSize());
			}
			
			sLogger.trace("Setting image for '" + iKey + "'");
			entry.setImage(new Image(iDevice, scaledImageData));
			fLoadedImages++;
	
			// unload the oldest images if the pool exceeds its capacity
			validateCapacity();
		} catch (Exception e) {
			sLogger.error("Failed to create SWT Image for '" + iKey + "'", e);
		}
	}

	private ImagePoolEntry get(String iKey) {
		checkDisposed();
		return fEntries.get(iKey);
	}

	private void checkDisposed() {
		if (fIsDisposed) {
			throw new RuntimeException("Already disposed");
		}		
	}

	/**
	 * This evicts the least recently accessed entries that hold an image until the count is within
	 * fMaxSize: 129 loaded with a maximum of 128 evicts one. Disposing an evicted entry tells its
	 * requests the image is gone, and a later addRequest creates a new entry that loads again.
	 */
	private void validateCapacity() {
		while (fLoadedImages > fMaxSize) {
			// remove old entries until capacity is within range
			long oldest = System.currentTimeMillis();
			String oldestKey = null;
			for (Map.Entry<String, ImagePoolEntry> entry : fEntries.entrySet()) {
				final long time = entry.getValue().getLastAccessTime();
				if (time < oldest && entry.getValue().getImage() != null) {
					oldest = time;
					oldestKey = entry.getKey();
				}
			}

			if (oldestKey == null) {
				sLogger.trace("Could not find image to unload");
				break;
			}

			sLogger.trace("Removing oldest entry '" + oldestKey + "'");
			ImagePoolEntry entry = fEntries.remove(oldestKey);
			if (entry == null) {
				break; // this should never happen
			}

			entry.dispose();
			fLoadedImages--;
		}
	}
}
