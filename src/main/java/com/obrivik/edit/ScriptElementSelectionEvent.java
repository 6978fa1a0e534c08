/*
 * Carries a selected element and its flag bits to listeners, plus a set of responses that handlers
 * can add and later test for.
 */
package com.obrivik.edit;

import com.obrivik.model.ScriptElement;

import java.util.HashSet;

public class ScriptElementSelectionEvent {

	public final ScriptElement element;

	public final int flags;

	/**
	 * Created on the first addResponse, so hasResponse returns false until then; addResponse
	 * returns false for a duplicate.
	 */
	private HashSet<ScriptElementSelectionResponse> fResponses;

	public ScriptElementSelectionEvent(ScriptElement element, int flags) {
		this.element = element;
		this.flags = flags;
	}

	public final boolean addResponse(ScriptElementSelectionResponse response) {
		if (fResponses == null)
			fResponses = new HashSet<>();
		return fResponses.add(response);
	}

	public final boolean hasResponse(ScriptElementSelectionResponse response) {
		if (fResponses == null)
			return false;
		return fResponses.contains(response);
	}

}
