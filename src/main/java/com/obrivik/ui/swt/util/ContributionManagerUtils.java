/*
 * Copies the items of a JFace contribution manager into a BetterMenuManager by building new
 * contribution items for actions, separators and submenus. cloneContributions empties the
 * destination and hands each source item to addClonedContribution, which recurses into submenus so
 * nested menus are rebuilt level by level.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class ContributionManagerUtils {
	
	public static void cloneContributions(ContributionManager source, BetterMenuManager dest) {
		// Clearing first means that cloning into the same destination again replaces its contents
		// rather than appending to them.
		dest.removeAll();
		IContributionItem[] menuItems = source.getItems();
		for (IContributionItem item : menuItems) {
			addClonedContribution(item, dest);
		}
	}
	
	/**
	 * The branches are tested in order, so an item that passes several instanceof tests takes the
	 * first one. An item that passes none is not added.
	 */
	public static void addClonedContribution(Object ci, BetterMenuManager dest) {
		if (ci instanceof ActionContributionItem) {
			ActionContributionItem aci = (ActionContributionItem)ci;
			// The new item wraps the same IAction instance, so the clone and the source share the
			// action's state. Only visibility is copied onto the item.
			ActionContributionItem clone = new ActionContributionItem(aci.getAction());
			clone.setVisible(aci.isVisible());
			dest.add(clone);
		} else if (ci instanceof Separator) {
			Separator aci = (Separator)ci;
			String group = aci.getGroupName();
			if (group != null) {
				dest.add(new Separator(group));
			} else {
				dest.add(new Separator());
			}
		} else if (ci instanceof ToolBarMenuManager) {
			ToolBarMenuManager mm = (ToolBarMenuManager)ci;
			// The toolbar manager's own action, if it has one, goes into the destination as a
			// separate entry ahead of its rebuilt submenu.
			if (mm.getAction() != null) {
				dest.add(mm.getAction());
			}
			IContributionItem[] menuItems = mm.getItems();
			BetterMenuManager clone = new BetterMenuManager(mm.getMenuText(), mm.getImageDescriptor(), mm.getId());
			for (IContributionItem item : menuItems) {
				ContributionManagerUtils.addClonedContribution(item, clone);
			}
			clone.setEnabled(mm.isEnabled());
			dest.add(clone);
		} else if (ci instanceof BetterMenuManager) {
			BetterMenuManager mm = (BetterMenuManager)ci;
			IContributionItem[] menuItems = mm.getItems();
			BetterMenuManager clone = new BetterMenuManager(mm.getMenuText(), mm.getImageDescriptor(), mm.getId());
			for (IContributionItem item : menuItems) {
				ContributionManagerUtils.addClonedContribution(item, clone);
			}
			clone.setEnabled(mm.isEnabled());
			dest.add(clone);
		} else if (ci instanceof MenuManager) {
			MenuManager mm = (MenuManager)ci;
			IContributionItem[] menuItems = mm.getItems();
			// Only the menu text is passed on here, and enabled state is not copied.
			BetterMenuManager clone = new BetterMenuManager(mm.getMenuText());
			for (IContributionItem item : menuItems) {
				ContributionManagerUtils.addClonedContribution(item, clone);
			}
			dest.add(clone);
		}
	}
	
}
