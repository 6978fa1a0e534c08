package com.obrivik.textengine;

/**
 * Wraps a native font cache. Call {@link #dispose()} when it is no longer needed.
 */
public class FontCache {
	/**
	 * The native library is loaded before the first native call.
	 */
	public FontCache() {
		TextEngine.loadLibrary();
		fFontCache = createFontCache();
	}
	
	public final boolean isDisposed() {
		return fFontCache == 0;
	}
	
	/**
	 * Zero marks the cache as disposed; repeated calls do nothing.
	 */
	public final void dispose() {
		if (fFontCache != 0) {
			disposeFontCache(fFontCache);
			fFontCache = 0;
		}
	}
	
	native long createFontCache();
	native void disposeFontCache(long handle);
	
	// handle to the native font cache
	long fFontCache = 0;
}
