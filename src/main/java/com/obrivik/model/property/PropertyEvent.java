/*
 * Immutable record of one property notification: the object that triggered it, the owning
 * container, the property and a previous-value snapshot.
 */
package com.obrivik.model.property;

import com.obrivik.model.PropertyIDs;

public final class PropertyEvent {
	private final Object fSource;
	private final PropertyContainer fContainer;
	private final Property fOldValue,fProperty;
	// ------------------------------------------------------------------------
	public PropertyEvent(Object source, PropertyContainer container, Property p) {
		// With no separate old value, as for about-to-change notices, the property stands as its
		// own old value.
		this(source,container,p,p);
	}
	public PropertyEvent(Object source, PropertyContainer container, Property p, Property oldValue) {
		fSource = source;
		fContainer = container;
		fProperty = p;
		fOldValue = oldValue;
	}
	/**
	 * The object which triggered this event
	 */
	public Object getSource() {
		return fSource;
	}
	public PropertyContainer getPropertyContainer() {
		return fContainer;
	}
	public Property getOldValue() {
		return fOldValue;
	}
	public Property getProperty() {
		return fProperty;
	}
	public int getPropertyID() {
		return fProperty.getID();
	}
	// ------------------------------------------------------------------------
	/**
	 * 
	 * Debugging
	 */
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("PropertyEvent(");
		// Shows the ID's name from PropertyIDs, the source's simple class name or null, and the
		// old and new values.
		b.append(PropertyIDs.getName(getPropertyID()));
		b.append(" of ");
		final Object source = getSource();
		b.append(source!=null?source.getClass().getSimpleName():"null");
		b.append(" ");
		b.append(fOldValue.valueAsString());
		b.append(" -> ");
		b.append(fProperty.valueAsString());
		b.append(")");
		return b.toString();
	}

}// class PropertyEvent
