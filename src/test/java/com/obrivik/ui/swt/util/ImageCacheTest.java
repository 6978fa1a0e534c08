package com.obrivik.ui.swt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The image cache of the paged text: images shared by ID stay while in use, and after an
 * OutOfMemoryError the renderer frees images until none is left.
 */
public class ImageCacheTest {

	private final List<String> fDisposed = new ArrayList<String>();

	private final ImageCache<Object> fCache = new ImageCache<Object>() {
		@Override
		protected void disposeImage(String id, Object image) {
			fDisposed.add(id);
		}
	};

	@Test
	public void unusedImagesAreFreedFirstAndTheLoopEnds() {
		Object a = new Object();
		fCache.putImage("a", a);
		fCache.putImage("b", new Object());
		fCache.putImage("c", new Object());
		// A second user of "a", then "c" and one user of "a" are done with their images.
		assertSame(a, fCache.getImage("a"));
		fCache.recycleImage("c");
		fCache.recycleImage("a");
		// Recycling what was never loaded, or more often than used, is harmless.
		fCache.recycleImage("c");
		fCache.recycleImage("unknown");

		assertTrue(fCache.disposeOldestImage());
		assertEquals("c", fDisposed.get(0));
		assertNull(fCache.getImage("c"));
		// No image is unused now; the least recently used goes next.
		assertTrue(fCache.disposeOldestImage());
		assertEquals("b", fDisposed.get(1));
		assertTrue(fCache.disposeOldestImage());
		assertFalse(fCache.disposeOldestImage());
		assertEquals(3, fDisposed.size());
	}
}
