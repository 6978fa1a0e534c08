package com.obrivik.model.tree;

import com.obrivik.model.ScriptElement;

/**
 * Walks elements in pre-order document order, built only on getChildren, getParent and the sibling
 * lookups.
 */
public abstract class AbstractElementTree implements ElementTree {

	@Override
	public ScriptElement getPreviousTreeElement(ScriptElement element) {
		ScriptElement sibling = getPreviousSiblingInContainer(element);
		
		// If there is a sibling, descend to the last element in its branch
		if (sibling != null) {
			// A leaf must report null children, not an empty array, or indexing length - 1 fails.
			ScriptElement[] children = getChildren(sibling);
			while (children != null) {
				sibling = children[children.length - 1];
				children = getChildren(sibling);
			}
			return sibling;
		
		// If there's no sibling, ascend to the parent container.
		} else {
			return getParent(element);
		}
	}
	
	@Override
	public ScriptElement getNextTreeElement(ScriptElement element) {
		
		// If there is a child, descend to it
		ScriptElement[] children = getChildren(element);
		if (children != null) {
			return children[0];
		}
		
		// Walk up the ancestors until one has a next sibling
		ScriptElement workingElement = element;
		while (workingElement != null) {
			ScriptElement sibling = getNextSiblingInContainer(workingElement);
			if (sibling != null) {
				return sibling;
			} else {
				workingElement = getParent(workingElement);
			}
		}
		
		// Otherwise, there is no next element
		return null;
	}
	
	/**
	 * The result includes the element itself; a root has no parent, so it yields null.
	 */
	public ScriptElement[] getSiblings(ScriptElement element) {
		ScriptElement parent = getParent(element);
		if (parent == null) {
			return null;
		}
		ScriptElement[] children = getChildren(parent);
		if (children == null) {
			return null;
		}
		return children;
	}

	@Override
	public ScriptElement getNextSiblingInContainer(ScriptElement element) {
		ScriptElement[] siblings = getSiblings(element);
		if (siblings == null) {
			return null;
		}
		// Matching is by identity; stopping before the last index leaves the last child with no
		// next sibling.
		for (int i = 0; i < siblings.length - 1; i++) {
			if (siblings[i] == element) {
				return siblings[i+1];
			}
		}
		return null;
	}

	@Override
	public ScriptElement getPreviousSiblingInContainer(ScriptElement element) {
		ScriptElement[] siblings = getSiblings(element);
		if (siblings == null) {
			return null;
		}
		// Stopping at index 1 leaves the first child with no previous sibling.
		for (int i = siblings.length - 1; i > 0; i--) {
			if (siblings[i] == element) {
				return siblings[i-1];
			}
		}
		return null;
	}

}
