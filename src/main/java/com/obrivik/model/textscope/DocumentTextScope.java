package com.obrivik.model.textscope;

import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.util.ListenerList;

/**
 * Holds one document's text scope and notifies listeners when it changes. It starts as ALL.
 */
public class DocumentTextScope {

	/**
	 * Listener interface for observing changes of the text scope
	 */
	public interface Listener {
		
		void textScopeChanged(TextScope newTextScope);
	}
	
	
	private TextScope		fTextScope;
	private final ListenerList<Listener> fListeners;  	

	
	public DocumentTextScope() {
		fListeners = new ListenerList<>();
        fTextScope = TextScope.ALL;
	}
	
	
	/**
	 * Sets the text scope for the text display
	 * @param textScope Must not be null
	 */
	public final void setTextScope(TextScope textScope) {
		if(textScope == null) {
			throw new IllegalArgumentException("TextScope may not be null");
		}
		// Listeners fire only on an actual change, so setting the same scope again notifies no
		// one.
		if(fTextScope != textScope) {
			fTextScope = textScope;
			notifyTextScopeChanged();
		}
	}


	/**
	 * @return The current text scope. Never null.
	 */
	public final TextScope getTextScope() {
		return fTextScope;
	}


    /* Settings */

	public final void storeSettings(Settings settings) {
		// The scope is stored by enum name and read back with valueOf, so renaming a constant
		// loses saved values.
		settings.put("text scope", fTextScope.name());
	}
	
	public final void restoreSettings(Settings settings) {
		try {
			// With no stored value the current scope is the default, so nothing changes. An
			// unknown name also leaves the scope as it is.
			TextScope textScope = TextScope.valueOf(settings.get("text scope", fTextScope.name()));
			if(textScope != null) {
				setTextScope(textScope);
			}
		} catch (Exception ex) {
		}
	}
	
	
	/* Listener handling */
	
	/**
	 * Add a listener for text scope changes.
	 */
	public final void addListener(Listener listener) {
		fListeners.addListener(listener);
	}

	/**
	 * Removes listener from the list of text scope observers
	 */
	public final void removeListener(Listener listener) {
		fListeners.removeListener(listener);
	}

	private void notifyTextScopeChanged() {
		for(Listener listener : fListeners) {
			listener.textScopeChanged(fTextScope);
		}
	}
}
