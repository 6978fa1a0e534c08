/*
 * A single-method predicate that decides whether to accept a PropertyEvent.
 */
package com.obrivik.model.property;

public interface PropertyChangeFilter {
	/**
	 * Implementations return true to accept the given event.
	 */
	public boolean acceptPropertyChange(PropertyEvent propertyEvent);
}
