/*
 * Predicate over script elements; accept returns true for matching elements.
 */
package com.obrivik.model;

public interface ScriptElementFilter {
	public boolean accept(ScriptElement element);
}
