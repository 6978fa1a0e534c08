/*
 * Declares a tree of ScriptElement values that is walked from its root, by iteration, or step by
 * step in tree order, with queries for each element's parent, children, siblings and positions; it
 * declares no methods that change the tree.
 */
package com.obrivik.model.tree;

import com.obrivik.model.ScriptElement;

public interface ElementTree extends Iterable<ScriptElement> {
	
	public ScriptElement getRootElement();
	
	public boolean hasElement(ScriptElement element);
	
	public boolean hasChildren(ScriptElement element);
	
	public ScriptElement[] getChildren(ScriptElement element);
	
	public ScriptElement getParent(ScriptElement element);
	
	public ScriptElement getNextTreeElement(ScriptElement element);
	
	public ScriptElement getPreviousTreeElement(ScriptElement element);
	
	/**
	 * The in-container sibling lookups are declared apart from getPreviousSibling and
	 * getNextSibling, so the two pairs may answer differently; check the implementation before
	 * substituting one for the other.
	 */
	public ScriptElement getPreviousSiblingInContainer(ScriptElement element);
	
	public ScriptElement getNextSiblingInContainer(ScriptElement element);
	
	public ScriptElement getPreviousSibling(ScriptElement element);
	
	public ScriptElement getNextSibling(ScriptElement element);
	
	/**
	 * Kept apart from getContainerIndex, so the two indexes need not match for the same element.
	 */
	public int getSiblingIndex(ScriptElement element);
	
	/**
	 * Returns the index of the given element in its container.
	 */
	public int getContainerIndex(ScriptElement element);
}
