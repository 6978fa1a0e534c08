package com.obrivik.ui.swt.platform;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Wires the macOS application menu items About and Preferences to the program's actions. Other
 * platforms have no system menu, so nothing is done there.
 */
public class CocoaUIEnhancer {

	/**
	 * The application menu takes its title from Display.setAppName, so appName is not needed here.
	 */
	public CocoaUIEnhancer(String appName) {
	}

	public void hookApplicationMenu(Display display, final IAction aboutAction, final IAction preferencesAction) {
		Menu systemMenu = display.getSystemMenu();
		if (systemMenu == null) {
			return;
		}
		for (MenuItem item : systemMenu.getItems()) {
			final IAction action;
			switch (item.getID()) {
				case SWT.ID_ABOUT:
					action = aboutAction;
					break;
				case SWT.ID_PREFERENCES:
					action = preferencesAction;
					break;
				default:
					action = null;
			}
			if (action == null) {
				continue;
			}
			item.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					action.run();
				}
			});
		}
	}
}
