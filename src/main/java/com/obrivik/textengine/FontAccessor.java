package com.obrivik.textengine;

import java.util.List;

/**
 * Class for accessing properties of fonts.
 */
public class FontAccessor {
	
	/**
	 * A zero handle from native code means the accessor could not be allocated, reported as
	 * OutOfMemoryError.
	 */
	FontAccessor() {
		// Instances of this class can only be created within textengine package.
		fHandle = createFontAccessorHandle();
		if (fHandle == 0)
			throw new OutOfMemoryError();
	}

	/**
	 * Repeated calls do nothing; after dispose, getFontInfos passes handle 0 to native code.
	 */
	public void dispose() {
		if (fHandle != 0) {
			deleteFontAccessorHandle(fHandle);
			fHandle = 0;
		}
	}
	
	public final List<FontInfo> getFontInfos(String fontname) {
		return getFontInfos(fHandle, fontname);
	}
	
	long getHandle() {
		return fHandle;
	}

	private static native long createFontAccessorHandle();
	private static native void deleteFontAccessorHandle(long handle);
	private static native List<FontInfo> getFontInfos(long handle, String fontname);

	// Handle that holds the native reference to the FontAccessor instance.
	private long fHandle;
}
