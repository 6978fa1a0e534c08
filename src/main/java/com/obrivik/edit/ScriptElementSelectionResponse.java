package com.obrivik.edit;

/**
 * Marks that a panel has already answered a selection event (see
 * {@link ScriptElementSelectionEvent#addResponse}). Panels compare a fresh instance with the one
 * they sent, so responses are equal when they are of the same class.
 */
public class ScriptElementSelectionResponse {

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
