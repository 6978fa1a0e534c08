package com.obrivik.ui.swt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The panel part of the main tool bar: items that do not fit into its width are offered in the
 * "missing items" menu, and come back when the tool bar is wide again.
 */
public class BetterToolBarManagerTest {

	private Shell fShell;

	@Before
	public void setUp() {
		fShell = new Shell(Display.getDefault());
	}

	@After
	public void tearDown() {
		fShell.dispose();
	}

	@Test
	public void itemsThatDoNotFitGoToTheOverflowMenu() {
		ToolBar toolBar = new ToolBar(fShell, SWT.FLAT | SWT.RIGHT);
		BetterMenuManager overflow = new BetterMenuManager();
		BetterToolBarManager manager = new BetterToolBarManager(toolBar, overflow);
		manager.setSeparatorWidth(24);
		IAction[] actions = new IAction[4];
		for (int i = 0; i < actions.length; i++) {
			actions[i] = new Action("Panel " + i) {
			};
			manager.add(actions[i]);
			if (i == 1) {
				manager.add(new Separator());
			}
		}
		manager.update(true);
		toolBar.setSize(5000, 40);
		assertEquals(0, overflow.getItems().length);
		assertEquals(24, toolBar.getItem(2).getWidth());

		// Only the first item fits; the separator after the second one is not copied first.
		int firstEnd = toolBar.getItem(0).getBounds().x + toolBar.getItem(0).getBounds().width;
		toolBar.setSize(firstEnd + 1, 40);
		IContributionItem[] items = overflow.getItems();
		assertEquals(4, items.length);
		assertSame(actions[1], ((ActionContributionItem) items[0]).getAction());
		assertEquals(Separator.class, items[1].getClass());
		assertSame(actions[3], ((ActionContributionItem) items[3]).getAction());

		toolBar.setSize(5000, 40);
		assertEquals(0, overflow.getItems().length);
	}
}
