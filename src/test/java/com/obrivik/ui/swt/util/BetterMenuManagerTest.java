package com.obrivik.ui.swt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Submenus of the panel gear and context menus: a BetterMenuManager set disabled shows a disabled
 * entry in the SWT menu, and cloning a menu for the main window keeps the parts of a tool bar
 * drop-down.
 */
public class BetterMenuManagerTest {

	private Display fDisplay;
	private Shell fShell;

	@Before
	public void setUp() {
		fDisplay = Display.getDefault();
		fShell = new Shell(fDisplay);
	}

	@After
	public void tearDown() {
		fShell.dispose();
	}

	@Test
	public void disabledSubmenuIsDisabledInTheSwtMenu() {
		MenuManager contextMenu = new MenuManager();
		BetterMenuManager submenu = new BetterMenuManager("Columns", "columns");
		submenu.add(new Action("Show numbers") {
		});
		contextMenu.add(submenu);
		// Disabled before the menu exists, as OutlinePanel does while building its menus.
		submenu.setEnabled(false);

		Menu menu = contextMenu.createContextMenu(fShell);
		contextMenu.update(true);
		MenuItem entry = menu.getItem(0);
		assertSame(submenu.getMenu(), entry.getMenu());
		assertFalse(entry.getEnabled());
		assertFalse(submenu.isEnabled());

		// Enabling later applies to the existing entry, and an update of the menu keeps the state.
		submenu.setEnabled(true);
		assertTrue(entry.getEnabled());
		submenu.setEnabled(false);
		contextMenu.update(true);
		submenu.update(true);
		assertFalse(entry.getEnabled());
	}

	@Test
	public void clonedToolBarDropDownKeepsItsActionAndState() {
		Action bold = new Action("Bold") {
		};
		ToolBarMenuManager dropDown = new ToolBarMenuManager(bold);
		dropDown.add(new Action("Red") {
		});
		dropDown.setEnabled(false);

		BetterMenuManager gear = new BetterMenuManager();
		ContributionManagerUtils.cloneContributions(containing(dropDown), gear);

		IContributionItem[] items = gear.getItems();
		assertEquals(2, items.length);
		assertSame(bold, ((ActionContributionItem) items[0]).getAction());
		assertTrue(items[1] instanceof BetterMenuManager);
		assertEquals(1, ((BetterMenuManager) items[1]).getItems().length);
		assertFalse(((BetterMenuManager) items[1]).isEnabled());
	}

	private static MenuManager containing(IContributionItem item) {
		MenuManager manager = new MenuManager();
		manager.add(item);
		return manager;
	}
}
