/*
 * Checks how ResetPropertiesActionSet fills a menu from the four actions it is built with. Each
 * test fills a new MenuManager with a title, a flag value and a boolean, then checks whether the
 * result is one submenu with the set's own actions followed by any extra actions, or the single
 * action alone. Extra actions take part in a fill only while they are added: clearExtraActions
 * before the fill leaves none.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.junit.Test;

/**
 * The reset menus of the outline: a submenu per element kind while steps and scenes are both
 * shown, otherwise the single action.
 */
public class ResetPropertiesActionSetTest {

	private final Action fSteps = new Action("steps") {};
	private final Action fScenes = new Action("scenes") {};
	private final Action fAny = new Action("any") {};
	private final Action fSingle = new Action("single") {};
	private final Action fStations = new Action("stations") {};
	/**
	 * JUnit 4 makes a new instance for each test method, so every test gets its own set and
	 * actions, and an extra action added in one test never reaches another.
	 */
	private final ResetPropertiesActionSet fSet = new ResetPropertiesActionSet(fSteps, fScenes, fAny, fSingle);

	/**
	 * Fails with ClassCastException if fill put something other than an action item, such as a
	 * separator or submenu, at that position.
	 */
	private static Object action(IContributionItem item) {
		return ((ActionContributionItem) item).getAction();
	}

	@Test
	public void stepsAndScenesGetSubmenuWithExtras() {
		fSet.addExtraAction(fStations);
		MenuManager menu = new MenuManager();

		// Flags 1 | 2, which is 3, with false: the test expects one submenu titled with the given
		// text instead of separate items.
		fSet.fill(menu, "Reset colours", 1 | 2, false);

		assertEquals(1, menu.getItems().length);
		MenuManager subMenu = (MenuManager) menu.getItems()[0];
		assertEquals("Reset colours", subMenu.getMenuText());
		IContributionItem[] items = subMenu.getItems();
		assertEquals(4, items.length);
		assertSame(fSteps, action(items[0]));
		// The extra action comes last, after the three items the set puts in itself.
		assertSame(fStations, action(items[3]));
		assertFalse(fAny.isEnabled());
	}

	@Test
	public void oneLevelGetsSingleAction() {
		fSet.addExtraAction(fStations);
		// Cleared before the fill, so the single item below also shows that removed extras leave
		// no trace.
		fSet.clearExtraActions();
		MenuManager menu = new MenuManager();

		// Flags 2 | 4, which is 6, with true: the test expects the single action as the only item,
		// not a submenu.
		fSet.fill(menu, "Reset colours", 2 | 4, true);

		assertEquals(1, menu.getItems().length);
		assertSame(fSingle, action(menu.getItems()[0]));
		assertTrue(fSingle.isEnabled());
	}
}
