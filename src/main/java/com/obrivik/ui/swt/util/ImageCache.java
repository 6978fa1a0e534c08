package com.obrivik.ui.swt.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Shares images by their ID. Each successful getImage and each putImage counts as one use, and
 * recycleImage ends one use. An image without uses stays cached until it is used again or freed;
 * disposeOldestImage frees the unused image that was released first, and the least recently used
 * image when none is unused (callers free memory with it after an OutOfMemoryError).
 *
 * @param <T> the image type
 */
public abstract class ImageCache<T> {

	private static final class Entry<T> {
		T fImage;
		int fUses;

		Entry(T image) {
			fImage = image;
		}
	}

	/** All entries, least recently used first. */
	private final LinkedHashMap<String, Entry<T>> fEntries = new LinkedHashMap<String, Entry<T>>(16, 0.75f, true);
	/** The entries without uses, in the order they were released. */
	private final LinkedHashMap<String, Entry<T>> fUnused = new LinkedHashMap<String, Entry<T>>();

	/**
	 * @return the cached image, or null if there is none; a found image counts as one use
	 */
	public synchronized T getImage(String id) {
		Entry<T> entry = fEntries.get(id);
		if (entry == null) {
			return null;
		}
		entry.fUses++;
		fUnused.remove(id);
		return entry.fImage;
	}

	/**
	 * Caches the image under the ID, as one use. An other image cached under the ID before is
	 * disposed.
	 */
	public synchronized void putImage(String id, T image) {
		Entry<T> entry = fEntries.get(id);
		if (entry == null) {
			entry = new Entry<T>(image);
			fEntries.put(id, entry);
		} else if (entry.fImage != image) {
			T old = entry.fImage;
			entry.fImage = image;
			if (old != null) {
				disposeImage(id, old);
			}
		}
		entry.fUses++;
		fUnused.remove(id);
	}

	/**
	 * Ends one use of the image. An image without uses stays cached. Does nothing for an unknown
	 * ID or an image without uses.
	 */
	public synchronized void recycleImage(String id) {
		Entry<T> entry = fEntries.get(id);
		if (entry == null || entry.fUses == 0) {
			return;
		}
		entry.fUses--;
		if (entry.fUses == 0) {
			fUnused.put(id, entry);
		}
	}

	/**
	 * Frees the unused image released first or, if none is unused, the least recently used one.
	 *
	 * @return false if the cache is empty
	 */
	public synchronized boolean disposeOldestImage() {
		Iterator<String> it = fUnused.isEmpty() ? fEntries.keySet().iterator() : fUnused.keySet().iterator();
		if (!it.hasNext()) {
			return false;
		}
		disposeImage(it.next());
		return true;
	}

	/**
	 * Drops the image from the cache now and disposes it.
	 */
	public synchronized void disposeImage(String id) {
		fUnused.remove(id);
		Entry<T> entry = fEntries.remove(id);
		if (entry != null && entry.fImage != null) {
			disposeImage(id, entry.fImage);
		}
	}

	/**
	 * Releases an image that leaves the cache.
	 */
	protected abstract void disposeImage(String id, T image);

	protected synchronized void logCacheSize() {
		Logger.getLogger(getClass()).info("Image cache: " + fEntries.size() + " images, " + fUnused.size() + " unused");
	}
}
