/*
 * Keeps one selected script element and its flags, and tells the registered listeners about each
 * selection change. selectElement stores the new element and flags, copies the listener list and
 * sends one shared event to each listener in turn. If a listener selects something else during
 * delivery, the remaining listeners are not notified. A listener can ask to be told about the
 * current selection as soon as it is added, and deselectSilently clears the element without
 * sending any event.
 */
package com.obrivik.edit;

import com.obrivik.model.ScriptElement;

import java.util.ArrayList;
import java.util.List;

public class GlobalSelectionProvider implements ScriptElementSelectionProvider {
	
	
	private final List<ScriptElementSelectionListener> fListeners = new ArrayList<ScriptElementSelectionListener>();
	
	private ScriptElement fSelectedElement;
	private int fSelectionFlags;
	
	
	
	public void addSelectionListener(ScriptElementSelectionListener listener) {
		
		this.addSelectionListener(listener, false);
	}
	
	
	
	public void addSelectionListener(ScriptElementSelectionListener listener, boolean notify) {
		
		this.fListeners.add(listener);
		
		// The current selection is replayed only when one exists; a null selection is never sent
		// on registration.
		if (notify && this.fSelectedElement != null) {
			
			listener.elementSelected(new ScriptElementSelectionEvent(this.fSelectedElement, this.fSelectionFlags));
		}
	}
	
	
	
	public void removeSelectionListener(ScriptElementSelectionListener listener) {
		
		this.fListeners.remove(listener);
	}
	
	
	
	public void selectElement(ScriptElement element, int flags) {
		
		this.selectElement(element, flags, null);
	}
	
	
	public void selectElement(ScriptElement element, int flags, ScriptElementSelectionResponse response) {
		
		// Selecting the same non-null element again with zero flags sends nothing. Non-zero flags
		// always notify again, and selecting null always notifies.
		if (this.fSelectedElement == element && element != null && flags == 0) {
			
			return;
		}
		
		this.fSelectedElement = element;
		this.fSelectionFlags = flags;
		
		// Iterating a copy lets listeners add or remove listeners while they are being notified
		// without disturbing this loop.
		ScriptElementSelectionListener[] listeners = this.fListeners.toArray(new ScriptElementSelectionListener[this.fListeners.size()]);
		ScriptElementSelectionEvent event = new ScriptElementSelectionEvent(this.fSelectedElement, this.fSelectionFlags);
		
		if (response != null) {
			
			event.addResponse(response);
		}
		
		for (ScriptElementSelectionListener listener : listeners) {
			
			listener.elementSelected(event);
			
			// A nested selectElement call from a listener changes fSelectedElement, so this
			// now-stale event is not passed to the remaining listeners.
			if (this.fSelectedElement != event.element) {
				
				break;
			}
		}
	}
	
	
	
	public ScriptElement getSelectedElement() {
		
		return this.fSelectedElement;
	}



	public int getSelectionFlags() {
		
		return this.fSelectionFlags;
	}



	public void deselectSilently(ScriptElement element) {
		
		// Only a matching element is cleared, and the flags stay as they are.
		if (element == this.fSelectedElement) {
			
			this.fSelectedElement = null;
		}
	}


}
