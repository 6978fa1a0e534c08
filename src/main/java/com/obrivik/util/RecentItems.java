package com.obrivik.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * Provides utility methods to store a list of String items in preferences, e.g. recently opened file paths. 
 *
 */
public class RecentItems implements Iterable<String> {

	private ListenerList<Listener> fListeners = new ListenerList<Listener>();
	/**
	 * One slot beyond kMaxItems, because an item is added before the list is trimmed.
	 */
	private final List<String> fItems = new ArrayList<String>(8);
	private static final int kMaxItems = 7;
	private final Preferences fPreferences;
	private final String fPreferencesKey;
	
	/**
	 * Creates the list and restores its items from the given preferences node.
	 * 
	 * @param preferences is the node in which the values are stored. Must be non-null.
	 * @param preferencesKey is the key prefix under which the values are stored. Must be non-null.
	 */
	public RecentItems(final Preferences preferences, final String preferencesKey) {
		fPreferences = preferences;
		fPreferencesKey = preferencesKey;
		// Restoring at construction neither stores nor notifies.
		restoreItems();
	}

	public final void addRecentItem(String item) {
		// Already the most recent item: nothing is stored and no listener is notified.
		if (fItems.indexOf(item) == 0) {
			return;
		}
		// Removing an existing copy first keeps items unique and moves a repeated item to the
		// front.
		fItems.remove(item);
		fItems.add(0, item);
		// The oldest items are dropped at the end.
		while (fItems.size() > kMaxItems) {
			fItems.remove(fItems.size() - 1);
		}
		itemsChanged();
	}

	public final void removeRecentItem(String item) {
		final boolean removed = fItems.remove(item);
		if (removed) {
			itemsChanged();
		}
	}

	public final void clear() {
		if (fItems.size() > 0) {
			fItems.clear();
			itemsChanged();
		}
	}

	public final Iterator<String> iterator() {
		return fItems.iterator();
	}

	public final String get(int index) {
		return fItems.get(index);
	}
	
	public final int size() {
		return fItems.size();
	}
	
	private void itemsChanged() {
		// Stored before notifying, so listeners see a state that is already written to the
		// preferences.
		storeItems();
		notifyListeners();
	}

	private void restoreItems() {
		fItems.clear();
		for (int i = 0; i < kMaxItems; i++) {
			String key = fPreferencesKey + "-" + i;
			// A missing key yields the default and is skipped; only indices below kMaxItems are
			// read.
			final String value = fPreferences.get(key, "");
			if (!value.equals("")) {
				fItems.add(value);
			}
		}
	}

	private void storeItems() {
		Set<String> previousKeys = new HashSet<String>();
		try {
			for (String key : fPreferences.keys()) {
				previousKeys.add(key);
			}
		} catch (BackingStoreException e) {
			// If listing fails, previousKeys may be incomplete, and fewer stale keys are removed
			// below.
			Logger.getLogger(RecentItems.class).warn("Failed to store recently used items", e);
		}
		// Writes current items, then removes leftover higher keys until an index is neither used
		// nor known, e.g. 5 stored and 3 left writes 0-2, removes 3 and 4 and stops at 5.
		for (int i = 0;; i++) {
			String key = fPreferencesKey + "-" + i;
			if (i < fItems.size()) {
				fPreferences.put(key, fItems.get(i));
			} else if (previousKeys.contains(key)) {
				fPreferences.remove(key);
			} else {
				break;
			}
		}
	}

	public final void addListener(Listener listener) {
		fListeners.addListener(listener);
	}

	public final void removeListener(Listener listener) {
		fListeners.removeListener(listener);
	}

	private void notifyListeners() {
		for (Listener listener : fListeners) {
			listener.recentItemsChanged(this);
		}
	}
	
	public interface Listener {
		void recentItemsChanged(RecentItems recentItems);
	}
	
}
