package com.obrivik.ui.swt.text;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A simple implementation of the {@link ParagraphStyleFilter} interface providing change listener management.
 */
public abstract class AbstractParagraphStyleFilter implements ParagraphStyleFilter {

	/**
	 * Duplicates are allowed. A listener added twice is notified twice, and each remove call drops
	 * one occurrence.
	 */
	protected List<ChangeListener> fChangeListeners = new ArrayList<ChangeListener>();

	public void addParagraphStyleFilterChangeListener(ChangeListener listener) {
		fChangeListeners.add(listener);
	}

	public void removeParagraphStyleFilterChangeListener(ChangeListener listener) {
		fChangeListeners.remove(listener);
	}

	/**
	 * Fires a change event to all registered {@link ChangeListener}.
	 * @param startChar the start character index of the paragraph range that changed
	 * @param endChar the end character index of the paragraph range that changed
	 */
	public void fireParagraphStyleFilterChangeEvent(int startChar, int endChar) {
		// Skips building an event when nobody is listening.
		if (fChangeListeners.isEmpty()) {
			return;
		}
		ChangeEvent e = new ChangeEvent(this, startChar, endChar);
		// Iterates over a copy, so a listener may add or remove listeners during notification
		// without a ConcurrentModificationException. Such changes only apply from the next fire.
		for (Iterator<ChangeListener> iterator = new ArrayList<ChangeListener>(fChangeListeners).iterator(); iterator.hasNext();) {
			ChangeListener listener = iterator.next();
			listener.paragraphStyleFilterChanged(e);
		}
	}

}
