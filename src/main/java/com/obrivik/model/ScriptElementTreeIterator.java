/*
 * Walks a subtree in depth-first pre-order. next returns the current element and computes the
 * following one: its first child, otherwise the next sibling of the nearest element on the way up
 * that has one, stopping once the climb reaches the root.
 */
package com.obrivik.model;

import java.util.Iterator;

/**
 * An iterator over the complete tree structure of a ScriptElement (and its children, children's children, and so on).
 */
public final class ScriptElementTreeIterator implements Iterator<ScriptElement> {
	
	public ScriptElementTreeIterator(ScriptElement element) {
		this(element, element);
	}
	
	/**
	 * Starting at element, iteration ends on leaving rootElement's subtree, so the root's own
	 * siblings are never returned.
	 */
	public ScriptElementTreeIterator(ScriptElement element, ScriptElement rootElement) {
		fNextElement = element;
		fRootElement = rootElement;
	}

	@Override
	public boolean hasNext() {
		return fNextElement != null;
	}

	@Override
	public ScriptElement next() {
		final ScriptElement currentElement = fNextElement;
		if (currentElement == null) {
			throw new IndexOutOfBoundsException("No more elements");
		} else if (currentElement.hasChildren()) {
			fNextElement = currentElement.getChildren().get(0);
			return currentElement;
		} else {
			final ScriptElement returnElement = fNextElement;
			fNextElement = null;
			ScriptElement ce = currentElement;
			// A detached element, or reaching the root, ends the iteration with fNextElement left
			// null.
			while (ce != null && ce != fRootElement) {
				ScriptElementList container = ce.getContainer();
				if (container == null) {
					break;
				}
				int index = container.indexOf(ce);
				if (index >= 0 && index + 1 < container.size()) {
					fNextElement = container.get(index + 1);
					break;
				} else if ((ce = ce.getParent()) == fRootElement) {
					break;
				}
			}
			return returnElement;
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove");
	}
		
	private ScriptElement fNextElement;
	private final ScriptElement fRootElement;
}
