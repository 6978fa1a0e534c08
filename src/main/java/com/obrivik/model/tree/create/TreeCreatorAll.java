/*
 * Supplies the children for a tree with every level: a plot's children become a flat list of each
 * station proxy followed by the elements its children proxy, while steps and scenes keep their own
 * children.
 */
package com.obrivik.model.tree.create;

import com.obrivik.model.Plot;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;

/**
 * Creates a tree that reflects all levels of the plot, including hidden steps.
 * 
 */
public class TreeCreatorAll extends TreeCreatorBase {

	@Override
	protected ScriptElementList getChildren(Plot plot, ScriptElement element) {
		ScriptElementList list = null;
		if (element instanceof Plot) {
			list = new ScriptElementList();
			for (ScriptElement stationProxy : element.getChildren()) {
				list.add(stationProxy);
				// Each station child is cast to Proxy, so station children must be proxies.
				for (ScriptElement stepProxy : stationProxy.getChildren())
					list.add(((Proxy)stepProxy).getProxiedElement());
			}
		} else if (element instanceof Step || element instanceof Scene) {
			list = new ScriptElementList(element.getChildren());
		}
		// Null for any element that is not a Plot, Step or Scene.
		return list;
	}
	
}
