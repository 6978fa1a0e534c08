/*
 * A single callback with no arguments, so implementers receive no data about what changed.
 */
package com.obrivik.model.property;

public interface ReferenceListListener {
	void updateReferenceList();
}
