package com.obrivik.ui.swt.references.image_pool;

import com.obrivik.ui.swt.util.ImageUtils;
import com.obrivik.ui.swt.util.SwtUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Loads images asynchronously and offers registration of images that were loaded
 * synchronously.
 * <p>
 * This provider functionality is implemented as singleton so that the images
 * that were loaded only once can be cached and re-used.
 * <p>
 * The API works with {@link ImageRequest} instances which are the main part
 * to control what image gets loaded and who is interested in it.
 * <p>
 * <strong>Do not forget to dispose this class!</strong> This releases the
 * resources created by this singleton.
 */
public class AsyncImageProvider {
	private static final Logger sLogger = Logger.getLogger(AsyncImageProvider.class);

	private static final int MAX_THREAD_POOL_SIZE = 2;
	private static final int MAX_IMAGES = 128;

	private final Display fDisplay;
	private final int fUpdateTimeInterval;
	private final int fImageScale;

	private final List<ImageRequest> fActiveRequests;
	private final HashSet<String> fPendingRequests;

	private Runnable fTimer;
	private final ThreadPoolExecutor fThreadPoolExecutor;
	private final ImagePool fImagePool;
	private volatile boolean fDisposed;

	private static AsyncImageProvider sInstance;

	AsyncImageProvider(final Display iDisplay, final int iUpdateTimeInterval) {
		fDisplay = iDisplay;
		fUpdateTimeInterval = iUpdateTimeInterval;

		// The backing scale is rounded to a whole factor: 1.5 becomes 2.
		fImageScale = (int) Math.round(SwtUtils.getBackingScale(fDisplay));

		fActiveRequests = new ArrayList<ImageRequest>();
		fPendingRequests = new HashSet<String>();
		// With a core size of 0, idle threads end after 60 seconds. The queue is unbounded, so
		// jobs are never rejected.
		fThreadPoolExecutor = new ThreadPoolExecutor(0, MAX_THREAD_POOL_SIZE, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		fImagePool = new ImagePool(MAX_IMAGES);
	}

	/**
	 * Returns the shared AsyncImageProvider instance.
	 */
	public static AsyncImageProvider getInstance(final Display iDisplay) {
		// Creation is lazy and not synchronized; the display is used only on the first call.
		if (sInstance == null) {
			sInstance = new AsyncImageProvider(iDisplay, 1000);
		}
		return sInstance;
	}

	/**
	 * Adds the request to the image pool. If no image is available yet, it gets
	 * loaded asynchronously and the request is updated periodically.
	 *
	 * @param iRequest request describing the image and receiving the result
	 */
	public void addRequest(ImageRequest iRequest) {
		// An entry that already holds an image hands it to the request here, so nothing is left to
		// load.
		final ImagePoolEntry entry = fImagePool.addRequest(iRequest);

		final Image image = entry.getImage();
		if (image != null) {
			// image is already available, skip further handling/asynchronous loading
			return;
		}

		// make sure the most recent request gets processed sooner
		fActiveRequests.remove(iRequest);
		fActiveRequests.add(iRequest);

		// A null fTimer means no timer is scheduled. The first run happens at once on this thread,
		// then it reschedules every fUpdateTimeInterval ms until no active requests remain.
		if (fTimer == null) {
			fTimer = new Runnable() {
				public void run() {
					if (updateRequests()) {
						fDisplay.timerExec(fUpdateTimeInterval, this);
					} else {
						sLogger.trace("stopping timer");
						fTimer = null;
					}
				}
			};

			sLogger.trace("starting timer");
			fTimer.run();
		}

		final String key = iRequest.getKey();
		// Keys are path@size, so requests sharing a key start only one job. The key is marked
		// pending before execute so that the job's own isPending check passes.
		if (!isPending(key)) {
			final LoadImageJob job = new LoadImageJob(iRequest.getPath(), key, iRequest.getSize());
			addPending(key);
			fThreadPoolExecutor.execute(job);
		}
	}	

	public void removeRequest(ImageRequest iRequest) {
		fActiveRequests.remove(iRequest);

		fImagePool.removeRequest(iRequest);
	}

	/**
	 * Registers/adds the given {@link ImageRequest} to the internal image pool.
	 * Use this function to register images that were loaded synchronously by the
	 * calling/user instance.
	 * 
	 * @param iRequest
	 * @param iImageData
	 */
	public void registerImage(ImageRequest iRequest, ImageData iImageData) {
		// The image is set at once when called on the provider's display thread, otherwise it is
		// posted there.
		if (iRequest == null) {
			throw new IllegalArgumentException();
		}
		if (iImageData == null) {
			throw new IllegalArgumentException();
		}
		fImagePool.addRequest(iRequest);
		imageLoaded(iRequest.getKey(), iRequest.getPath(), iRequest.getSize(), iImageData);
	}

	public double getImageScale() {
		return fImageScale;
	}

	/**
	 * With a scale of 2, a size of 16 becomes 32.
	 */
	public int getScaledSize(final int iSize) {
		return iSize * fImageScale;
	}

	/**
	 * Sizes above 16 logical pixels use the large system icon.
	 */
	private boolean useLargeIcon(int size) {
		return size > getScaledSize(16);
	}

	public void dispose() {
		fDisposed = true;
		if (fTimer != null) {
			if (!fDisplay.isDisposed()) {
				fDisplay.timerExec(-1, fTimer);
			}
			fTimer = null;
		}
		fActiveRequests.clear();
		fThreadPoolExecutor.shutdownNow();
		fImagePool.dispose();

		// Clearing the singleton lets getInstance create a fresh provider.
		if (this == sInstance) {
			sInstance = null;
		}
	}
	
	/**
	 * This returns whether the timer should keep running. It walks backwards so that remove(i)
	 * never shifts entries not yet visited.
	 */
	private boolean updateRequests() {
		// cycle through each active request
		// cycle backwards, since requests may be removed from the list while iterating
		for (int i = fActiveRequests.size() - 1; i >= 0; i--) {
			final ImageRequest req = fActiveRequests.get(i);

			// call update, which will also initiate callbacks to listeners etc.
			final boolean remove = !req.update();
			if (remove) {
				fActiveRequests.remove(i);
				fImagePool.removeRequest(req);
			}
		}

		return !fActiveRequests.isEmpty();
	}

	/**
	 * The pending set is used from loader threads and the display thread, hence the
	 * synchronization.
	 */
	private synchronized void addPending(final String iPath) {
		fPendingRequests.add(iPath);
	}

	private synchronized void removePending(final String iPath) {
		fPendingRequests.remove(iPath);
	}

	private synchronized boolean isPending(final String iPath) {
		return fPendingRequests.contains(iPath);
	}

	/**
	 * The pool is only touched on the display thread. Null data with a path falls back to the
	 * file's system icon. The key stays pending until the pool has the result, so no second job
	 * starts meanwhile.
	 */
	private synchronized void imageLoaded(final String iKey, final String iPath, final int iSize, final ImageData iImageData) {
		Runnable r = new Runnable() {
			public void run() {
				if (fDisposed) {
					return;
				}
				ImageData data = iImageData;
				if (data == null && iPath != null) {
					// fall back to the icon of the file
					try {
						final File image = new File(iPath);
						if (image.exists()) {
							boolean largeIcon = useLargeIcon(iSize);
							int iconSize = ImageUtils.getIconSize(largeIcon);
							data = ImageUtils.loadIconData(image, largeIcon);
							if (data != null) {
								data = ImageUtils.scaleImage(data, ImageUtils.kScaleSmooth | ImageUtils.kScaleEnlarge, fDisplay, iconSize);
							}
						}
					} catch (Exception e) {
						sLogger.debug("Failed to load icon for file", e);
					}
				}

				fImagePool.imageLoaded(iKey, fDisplay, data);
				removePending(iKey);
			}
		};

		final Thread currentThread = Thread.currentThread();
		final Display currentThreadDisplay = Display.findDisplay(currentThread);
		if (currentThreadDisplay == fDisplay) {
			r.run();
		} else {
			fDisplay.asyncExec(r);
		}
	}

	private class LoadImageJob implements Runnable {
		private final String fPath;
		private final String fKey;
		private final int fSize;

		public LoadImageJob(String iPath, String iKey, int iSize) {
			fPath = iPath;
			fKey = iKey;
			fSize = iSize;
		}

		public void run() {
			// skip loading if the key is no longer pending
			if (!isPending(fKey)) {
				return;
			}

			ImageData data = loadImage();
			imageLoaded(fKey, fPath, fSize, data);
		}

		/**
		 * This tries a local file, then the path as a URL, then the URL's favicon. Null from here
		 * makes imageLoaded fall back to the file icon.
		 */
		private ImageData loadImage() {
			if (fPath == null || fPath.length() == 0) {
				return null;
			}

			try {
				// try to load file
				final File file = new File(fPath);
				if (file.exists()) {
					final ImageData data = ImageUtils.loadImageData(file);
					if (data != null) return data;
				}
			} catch (Throwable t) {
				sLogger.debug("Failed to load image for file", t);
			}

			try {
				// try to load url
				final URL url = new URL(fPath);
				ImageData data = ImageUtils.loadImageData(url);
				if (data == null) {
					// try to load favicon
					data = ImageUtils.loadFavIcon(url);
				}
				return data == null ? null : data;
			} catch (MalformedURLException e) {
				// path was probably not an URL
				return null;
			} catch (Exception e) {
				sLogger.debug("Failed to load image for URL", e);
				return null;
			}
		}
	}	
}
