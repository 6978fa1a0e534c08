package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

/**
 * A {@link CustomCombo} that uses a {@link MenuManager} to show its popup.
 */
public class MenuCombo extends CustomCombo {

	private final MenuManager fMenuManager;
	/**
	 * Target for actionAdded and itemAdded. It starts at the root manager and is moved by
	 * startSubMenu and endSubMenu.
	 */
	private IMenuManager fCurrentMenuManager;

	public MenuCombo(Composite parent, final I18n i18n) {
		this(parent, SWT.NONE,i18n);
	}

	public MenuCombo(Composite parent, int style, I18n i18n) {
		super(parent, style, i18n);
		fMenuManager = new MenuManager();
		fCurrentMenuManager = fMenuManager;
	}

	@Override
	protected void disposed() {
		fMenuManager.removeAll();
		fMenuManager.dispose();
	}

	@Override
	protected void actionAdded(IAction action) {
		// Goes to the open sub-menu, if any. Removal and isEmpty below look only at the root
		// manager.
		fCurrentMenuManager.add(action);
	}

	@Override
	protected void itemAdded(ContributionItem item) {
		fCurrentMenuManager.add(item);
	}

	@Override
	protected void itemRemoved(String id) {
		fMenuManager.remove(id);
	}

	@Override
	protected void allRemoved() {
		fMenuManager.removeAll();
	}

	@Override
	protected boolean isEmpty() {
		// A sub-menu added with startSubMenu counts as an entry of the root, so the combo is not
		// empty even if that sub-menu has no items.
		return fMenuManager.isEmpty();
	}

	@Override
	protected void hidePopup() {
		final Menu menu = fMenuManager.getMenu();
		// There is nothing to hide if the menu was never opened or is already disposed.
		if (menu == null || menu.isDisposed()) {
			return;
		}
		menu.setVisible(false);
	}

	@Override
	protected void openPopup(Rectangle trim) {
		// The menu opens just below the trim rectangle.
		final Menu menu = fMenuManager.createContextMenu(this);
		menu.setLocation(new Point(trim.x, trim.y + trim.height));
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent event) {
				popupShowing(true);
			}

			@Override
			public void menuHidden(MenuEvent event) {
				popupShowing(false);
				// The listener removes itself when the menu closes. A later openPopup may get the
				// same Menu back from the manager, and that call adds a new listener.
				menu.removeMenuListener(this);
			}
		});
		menu.setVisible(true);
	}

	@Override
	public String toString() {
		final String text = getText();
		return "MenuCombo {" //$NON-NLS-1$
				+ (text == null? getNoSelectionText() : text) + "}"; //$NON-NLS-1$
	}

	/**
	 * Returns the menu manager this combo is using.
	 * @return the menu manager this combo is using.
	 */
	public MenuManager getMenuManager() {
		return fMenuManager;
	}

	/**
	 * Start adding menu items to a sub-menu until the next
	 * call to {@link #endSubMenu()}.
	 * <p>
	 * The menu manager added as a sub-menu becomes the
	 * new current menu. As soon as {@link #endSubMenu()}
	 * is called, the parent of the current menu becomes
	 * the current menu again.
	 * </p>
	 * @param subMenu the sub-menu to be used as the current menu
	 */
	public void startSubMenu(IMenuManager subMenu) {
		// Add the sub-menu to the current menu before switching to it. This makes the old current
		// menu its parent, which endSubMenu relies on.
		fCurrentMenuManager.add(subMenu);
		fCurrentMenuManager = subMenu;
	}

	/**
	 * End the current menu and return to its parent.
	 * @throws RuntimeException if the current menu has no parent
	 * of type {@link IMenuManager}, e.g. if {@link #startSubMenu(IMenuManager)}
	 * was not called before
	 */
	public void endSubMenu() {
		IContributionManager parentMenu = null;

		// Only these two types expose getParent(). Any other IMenuManager leaves the parent null,
		// and endSubMenu then throws.
		if (fCurrentMenuManager instanceof MenuManager) {
			parentMenu = ((MenuManager) fCurrentMenuManager).getParent();
		} else if (fCurrentMenuManager instanceof BetterMenuManager) {
			parentMenu = ((BetterMenuManager) fCurrentMenuManager)
					.getParent();
		}
		// instanceof is also false for null, so the root menu, which has no parent, fails here.
		if (!(parentMenu instanceof IMenuManager)) {
			throw new RuntimeException("The parent of the current sub-menu must not be null and it must be of type IMenuManager");
		}
		fCurrentMenuManager = (IMenuManager) parentMenu;
	}

}
