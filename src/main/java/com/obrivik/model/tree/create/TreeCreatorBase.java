package com.obrivik.model.tree.create;

import com.obrivik.model.Plot;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.tree.NodeElementTree;

/**
 * Builds a NodeElementTree rooted at the Plot by adding each element and then, recursively,
 * whatever getChildren returns for it; subclasses shape the tree by overriding getChildren.
 */
public class TreeCreatorBase implements TreeCreator {
	
	@Override
	public void detach() {
		// do nothing
	}
	
	@Override
	public NodeElementTree createTree(Plot plot) {
		NodeElementTree result = new NodeElementTree();
		
		// index has Plot as root
		addElement(result, plot, null, plot);
		
		return result;
	}
	
	/**
	 * Gets the children of the specified element.
	 * 
	 * @param plot the plot object
	 * @param element the element
	 * @return <code>null</code> if the element is to be treated as a leaf
	 */
	protected ScriptElementList getChildren(Plot plot, ScriptElement element) {
    	ScriptElementList result;
    	if (element instanceof Plot) {
    		result = new ScriptElementList();
    		// Each direct plot child is followed by the proxied elements of its visible children,
    		// all as flat siblings under the plot; every visible child there must be a Proxy or
    		// the cast fails.
    		for(ScriptElement childElement : element.getChildren()) {
				ScriptElement elemToAdd = childElement;
    			result.add(elemToAdd);
    			for (ScriptElement kidKid : elemToAdd.getVisibleChildren()) {
    				result.add(((Proxy)kidKid).getProxiedElement());
    			}
    		}
    	}
        else if ((element instanceof Step) || (element instanceof Scene)) {
            result = new ScriptElementList();
            ScriptElementList children = element.getChildren();
            for (ScriptElement child : children) {
                if (plot.isVisible(child)) {
                    result.add(child);
                }
            }
        }
        else {
    		result = null; // leaf
    	}
    	return result;

	}
	
	// Add the element plus all of its children
	private void addElement(NodeElementTree tree, Plot plot, ScriptElement parent, ScriptElement child) {
		
		// Add the element itself
		tree.addChildElement(parent, child);
		addChildren(tree, plot, child);
	}
    
    private void addChildren(NodeElementTree tree, Plot plot, ScriptElement element) {
    	
		ScriptElementList children = getChildren(plot, element);
		
		// null marks a leaf; an empty list would end the recursion the same way.
		if (children == null) {
			return; // nothing to do
		}
		
		
	    for (ScriptElement childElement : children) {
	        addElement(tree, plot, element, childElement);
	    }
    }

}
