/*
 * Holds the reset actions for one kind of property and adds them to a context menu on each fill
 * call. When the levels mask qualifies, the steps, scenes and any actions go into a submenu with
 * the caller's title; otherwise only the single action is added. The extra actions follow in both
 * cases, and callers rebuild their list with clearExtraActions and addExtraAction before filling.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.ui.swt.util.BetterMenuManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;

/**
 * Groups the reset actions of one kind of property. With steps and scenes both visible, the menu
 * gets a submenu with the steps, scenes and any actions; otherwise only the single action.
 */
class ResetPropertiesActionSet {

	private final Action fStepsAction;
	private final Action fScenesAction;
	private final Action fAnyAction;
	private final Action fSingleAction;
	private final List<Action> fExtraActions = new ArrayList<Action>();

	public ResetPropertiesActionSet(Action stepsAction, Action scenesAction, Action anyAction, Action singleAction) {
		fStepsAction = stepsAction;
		fScenesAction = scenesAction;
		fAnyAction = anyAction;
		fSingleAction = singleAction;
	}

	public void clearExtraActions() {
		fExtraActions.clear();
	}

	public void addExtraAction(Action action) {
		fExtraActions.add(action);
	}

	public void fill(IMenuManager menu, String title, int visibleLevels, boolean enabled) {
		// Bit 1 plus at least one of bits 2 and 4 is needed: a mask of 3 or 5 builds the submenu,
		// while 1 or 2 adds only the single action.
		if ((visibleLevels & 1) != 0 && (visibleLevels & 6) != 0) {
			BetterMenuManager subMenu = new BetterMenuManager(title);
			addAction(subMenu, fStepsAction, enabled);
			addAction(subMenu, fScenesAction, enabled);
			addAction(subMenu, fAnyAction, enabled);
			for (Action action : fExtraActions) {
				addAction(subMenu, action, enabled);
			}
			subMenu.setEnabled(enabled);
			menu.add(subMenu);
		} else {
			addAction(menu, fSingleAction, enabled);
			for (Action action : fExtraActions) {
				addAction(menu, action, enabled);
			}
		}
	}

	private static void addAction(IMenuManager menu, Action action, boolean enabled) {
		action.setEnabled(enabled);
		menu.add(action);
	}
}
