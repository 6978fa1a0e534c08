/*
 * Interface for contributing actions to a menu under a given label.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.ui.swt.util.BetterMenuManager;

public interface MenuContributor {

	public void addActions(BetterMenuManager menuManager, String actionsMenuLabel) ;
	
}
