package com.obrivik.model.tree.filter;

import com.obrivik.model.tree.NodeElementTree;

/**
 * Base filter. Both methods are no-ops, so subclasses may call super without side effects.
 */
public class TreeFilter {
	/**
	 * Detaches this TreeFilter from its ScriptDocument. Remove all Listeners
	 * and similar.
	 * 
	 * Default implementation does nothing.
	 */
	public void detach() {
		// do nothing
	}

	/**
	 * Filters the Elements in the NodeElementTree.
	 * 
	 * Default implementation does nothing.
	 * 
	 * @param tree
	 */
	public void filterTree(NodeElementTree tree) {
		// do nothing
	}
}
