/*
 * Holds the single shared image for one pool key together with the requests that want it. A
 * request that is not yet listed is handed the current image at once. Every addRequest call
 * refreshes the access time that the pool uses to evict old entries. Removing a listed request, or
 * disposing the entry, hands that request null.
 */
package com.obrivik.ui.swt.references.image_pool;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;

final class ImagePoolEntry {
	private static final Logger sLogger = Logger.getLogger(ImagePoolEntry.class);

	private final List<ImageRequest> fRequests = new ArrayList<ImageRequest>();
	private final int fSize;

	private Image fImage;
	private long fLastAccessTime;

	ImagePoolEntry(int iSize) {
		fSize = iSize;
	}

	int getSize() {
		return fSize;
	}

	void addRequest(ImageRequest iRequest) {
		if (!fRequests.contains(iRequest)) {
			fRequests.add(iRequest);
			iRequest.setImage(fImage);
		}
		fLastAccessTime = System.currentTimeMillis();
	}

	void removeRequest(ImageRequest iRequest) {
		if (fRequests.remove(iRequest)) {
			sLogger.trace("Removed request '" + iRequest + "'");
			iRequest.setImage(null);
		}
	}

	long getLastAccessTime() {
		return fLastAccessTime;
	}

	void setImage(Image iImage) {
		if (fImage == iImage) {
			// keep the image, but no need to update requests
			return;
		}

		for (ImageRequest req : fRequests) {
			try {
				req.setImage(iImage);
			} catch (Exception e) {
				sLogger.warn("Failed to inform ImageRequest " + req + "", e);
			}
		}

		// The old image is disposed only after every request has been handed its replacement.
		if (fImage != null) {
			fImage.dispose();
		}
		fImage = iImage;
	}

	void dispose() {
		setImage(null);
		fRequests.clear();
	}

	Image getImage() {
		return fImage;
	}
}
