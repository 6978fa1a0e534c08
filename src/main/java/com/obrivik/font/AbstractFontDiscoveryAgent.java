package com.obrivik.font;

import com.obrivik.textengine.FontFamilyInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for font discovery: scans for fonts in a background thread and
 * dispatches results in the main thread.
 */
public abstract class AbstractFontDiscoveryAgent {
	private FontManager fFontManager;
	private List<FontDiscoveryListener> fListeners;
	private FinderContext fFinderContext;
	private Thread fMainThread;
	private FontDiscoveryProgressEvent fLastProgressEvent;

	/**
	 * Creates a new instance.
	 * 
	 * @param fontManager
	 *            a font manager
	 */
	public AbstractFontDiscoveryAgent(FontManager fontManager) {
		fListeners = new ArrayList<FontDiscoveryListener>();
		fFontManager = fontManager;
		// The constructing thread becomes the main thread. discoverFonts must later be called from
		// it, and events are dispatched to it.
		fMainThread = Thread.currentThread();
	}

	/**
	 * Returns the main thread, where method
	 * {@link #discoverFonts(String, List)} must be called and event
	 * notifications are dispatched.
	 * 
	 * @return The main thread
	 */
	public Thread getMainThread() {
		return fMainThread;
	}

	/** Starts font discovery in a separate thread. */
	public void discoverFonts(String initDir, List<String> lookupDirs) {
		// fFinderContext is only read and written in the main thread: it is set here and cleared
		// by a runnable posted through executeInMainThread. That is why calls from other threads
		// are rejected.
		if (Thread.currentThread() != fMainThread) {
			throw new RuntimeException("must be invoked in creating thread");
		}
		// Only one scan runs at a time. The context stays non-null until the finished event has
		// been run in the main thread.
		if (fFinderContext != null) {
			throw new RuntimeException("font discovery already in progress");
		}
		fFinderContext = new FinderContext(initDir, lookupDirs);
		Thread t = new Thread(fFinderContext);
		t.setName("fonts scanner");
		t.start();
	}

	public FontDiscoveryProgressEvent getLastProgressEvent() {
		return fLastProgressEvent;
	}

	public boolean isFontDiscoveryFinished() {
		return fFinderContext == null;
	}

	public abstract void ensureFontDiscoveryFinished();

	public void addListener(FontDiscoveryListener listener) {
		if (listener != null) {
			synchronized (fListeners) {
				if (!fListeners.contains(listener)) {
					fListeners.add(listener);
				}
			}
		}
	}

	public void removeListener(FontDiscoveryListener listener) {
		if (listener != null) {
			synchronized (fListeners) {
				fListeners.remove(listener);
			}
		}
	}

	private Collection<FontDiscoveryListener> getListeners() {
		synchronized (fListeners) {
			// A snapshot is returned so the lock is not held while listeners run, and listeners
			// may add or remove listeners during dispatch.
			return new ArrayList<FontDiscoveryListener>(fListeners);
		}
	}

	/** A default implementation: all families are accepted. */
	protected FontFamilyInfo filterFontFamily(FontFamilyInfo fontFamily) {
		return fontFamily;
	}

	/** Executes the given runnable in the main (creating) thread. */
	protected abstract void executeInMainThread(Runnable runnable);

	// ------------------------------------------------------------------------
	// Implementation
	// ------------------------------------------------------------------------

	/** Keeps info about a font discovery activity. */
	private class FinderContext implements Runnable, FontDiscoveryListener {
		private FontFinder fFontFinder;

		private FinderContext(String initDir, List<String> lookupDirs) {
			fFontFinder = new FontFinder(initDir, lookupDirs, this);
		}

		/** Post event to main thread. */
		public void fontFound(final FontFoundEvent event) {
			executeInMainThread(new Runnable() {
				public void run() {
					FontFamilyInfo fontFamily = filterFontFamily(event
							.getFontFamilyInfo());
					// A null from filterFontFamily drops the family. Listeners are told only when
					// registerFontFamily returns true.
					if (fontFamily != null) {
						if (fFontManager.registerFontFamily(fontFamily)) {
							for (Iterator<FontDiscoveryListener> iter = getListeners()
									.iterator(); iter.hasNext();) {
								FontDiscoveryListener listener = iter.next();
								listener.fontFound(event);
							}
						}
					}
				}
			});
		}

		/** Post event to main thread. */
		public void fontDiscoveryProgress(
				final FontDiscoveryProgressEvent event) {
			executeInMainThread(new Runnable() {
				public void run() {
					// The event is stored before listeners are called, so getLastProgressEvent
					// already returns it during dispatch.
					fLastProgressEvent = event;
					for (Iterator<FontDiscoveryListener> iter = getListeners()
							.iterator(); iter.hasNext();) {
						FontDiscoveryListener listener = iter.next();
						listener.fontDiscoveryProgress(event);
					}
				}
			});
		}

		/** Post event to main thread. */
		public void fontDiscoveryFinished(final FontDiscoveryFinishedEvent event) {
			executeInMainThread(new Runnable() {
				public void run() {
					// The context is cleared before notifying, so listeners see
					// isFontDiscoveryFinished() as true and may start a new discovery.
					fFinderContext = null;
					for (Iterator<FontDiscoveryListener> iter = getListeners()
							.iterator(); iter.hasNext();) {
						FontDiscoveryListener listener = iter.next();
						listener.fontDiscoveryFinished(event);
					}
				}
			});
		}

		/** Method run in own thread. */
		public void run() {
			// This runs in the scanner thread. The FontFinder reports back through this object's
			// listener methods, which repost each event to the main thread.
			fFontFinder.findFonts();
		}
	}
}
