/*
 * Removes each Station that is a direct child of the tree's root; non-Station children and
 * elements deeper in the tree stay in place.
 */
package com.obrivik.model.tree.filter;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.Station;
import com.obrivik.model.tree.NodeElementTree;

public class TreeFilterOpen extends TreeFilter {

	@Override
	public void filterTree(NodeElementTree tree) {
		// Stationen entfernen:
		final ScriptElement[] children = tree.getChildren(tree.getRootElement());
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Station) {
				tree.removeElement(children[i]);
			}
		}
	}
}
