/*
 * Wraps a Station in a Proxy with a display label and priority, and rejects any element that is
 * not a Station.
 */
package com.obrivik.model;

import java.util.UUID;

public class StationProxy extends Proxy {
	StationProxy(UUID newID, ScriptDocument document, ScriptElement proxiedElement,
		String displayLabel, int displayPriority) {
		
		super(newID, document, proxiedElement, displayLabel, displayPriority);
		
		// The check runs after super, so the base Proxy constructor has already run by the time a
		// null or non-Station element throws.
		if (!(proxiedElement instanceof Station)) {
			throw new IllegalArgumentException("StationProxy created with wrong type of element to be proxied: " + proxiedElement);
		}
	}
}
