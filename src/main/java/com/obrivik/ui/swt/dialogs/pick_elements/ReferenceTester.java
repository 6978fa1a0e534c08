package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.model.property.Property;

import java.util.UUID;

/*
 * Checks if a script element is refered by another script element.
 */
public interface ReferenceTester {
	/**
	 * Tests if the element with the id uuid is referenced by another
	 * script element within the dependencies collected by the ReferenceTester.
	 * 
	 * @param uuid
	 *            the id of the element potentially referenced
	 *            by another element.
	 * @param property
	 *            the Property of the element potentially referenced by another
	 *            element.
	 * @return true if the element is referenced by another element in the
	 *         current context of the ReferenceTester or false otherwise.
	 */
	public boolean isReferenced(UUID uuid, Property property);
}
