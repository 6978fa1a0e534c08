package com.obrivik.ui.swt.util;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Menu manager that can be disabled as a whole. JFace's MenuManager is always enabled and never
 * disables the menu item that opens its submenu; this one keeps an enabled flag and applies it to
 * that item whenever the menu is filled or updated.
 */
public class BetterMenuManager extends MenuManager {

	private boolean fEnabled = true;

	public BetterMenuManager() {
		super();
	}

	public BetterMenuManager(String text) {
		super(text);
	}

	public BetterMenuManager(String text, String id) {
		super(text, id);
	}

	public BetterMenuManager(String text, ImageDescriptor image, String id) {
		super(text, image, id);
	}

	/**
	 * Enables or disables the submenu entry of this menu.
	 */
	public void setEnabled(boolean enabled) {
		fEnabled = enabled;
		applyEnabledState();
	}

	@Override
	public boolean isEnabled() {
		return fEnabled;
	}

	@Override
	public void fill(Menu parent, int index) {
		super.fill(parent, index);
		applyEnabledState();
	}

	@Override
	protected void update(boolean force, boolean recursive) {
		super.update(force, recursive);
		applyEnabledState();
	}

	@Override
	public void update(String property) {
		super.update(property);
		applyEnabledState();
	}

	private void applyEnabledState() {
		Menu menu = getMenu();
		if (menu == null || menu.isDisposed()) {
			return;
		}
		MenuItem item = menu.getParentItem();
		if (item != null && !item.isDisposed() && item.getEnabled() != fEnabled) {
			item.setEnabled(fEnabled);
		}
	}
}
