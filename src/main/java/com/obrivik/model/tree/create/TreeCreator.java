package com.obrivik.model.tree.create;

import com.obrivik.model.Plot;
import com.obrivik.model.tree.NodeElementTree;

/**
 * Creates tree representations of plots.
 * 
 */
public interface TreeCreator {

	/**
	 * Creates a tree for the given plot.
	 * 
	 * @param plot The plot.
	 * @return The tree.
	 */
	public NodeElementTree createTree(Plot plot);
	
	/**
	 * Detaches this creator from the model.
	 */
	public void detach();
}
