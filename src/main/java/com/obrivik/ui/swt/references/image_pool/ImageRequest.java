package com.obrivik.ui.swt.references.image_pool;

import org.eclipse.swt.graphics.Image;

/**
 * Object that can be used to register for images that get provided by the
 * {@link AsyncImageProvider}.
 */
public abstract class ImageRequest {
	private final String fPath;
	private final int fSize;

	private Image fImage;

	/**
	 * The path must not be null; the size is part of the key as well.
	 */
	public ImageRequest(String iPath, int iSize) {
		if (iPath == null) {
			throw new IllegalArgumentException();
		}
		fPath = iPath;
		fSize = iSize;
	}

	final String getPath() {
		return fPath;
	}

	/**
	 * "a.png" at size 32 gives "a.png@32"; requests with equal keys share one image and one load.
	 */
	final String getKey() {
		return fPath + "@" + fSize;
	}

	public final int getSize() {
		return fSize;
	}

	/**
	 * Callbacks fire only on an actual change. The image is disposed by the pool entry, not by the
	 * request.
	 */
	final void setImage(Image iImage) {
		if (fImage == iImage) {
			return;
		}
		
		fImage = iImage;
		if (iImage != null) {
			imageLoaded();
		} else {
			imageUnloaded();
		}
	}

	public final Image getImage() {
		return fImage;
	}

	/**
	 * Called periodically by the {@link AsyncImageProvider} while the request
	 * is active. If this returns <code>false</code>, the request gets removed
	 * from the provider.
	 * @return boolean indicating whether this request is still 'valid'
	 */
	public abstract boolean update();

	protected abstract void imageLoaded();
	protected abstract void imageUnloaded();
}
