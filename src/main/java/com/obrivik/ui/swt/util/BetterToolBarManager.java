package com.obrivik.ui.swt.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Tool bar manager whose items that do not fit into the width of the tool bar are offered in an
 * overflow menu (copies that share the actions). Separators get a fixed width.
 */
public class BetterToolBarManager extends ToolBarManager {

	private final BetterMenuManager fOverflowMenu;
	private int fSeparatorWidth = -1;
	private List<IContributionItem> fOverflowItems = new ArrayList<IContributionItem>();

	public BetterToolBarManager(ToolBar toolBar, BetterMenuManager overflowMenu) {
		super(toolBar);
		fOverflowMenu = overflowMenu;
		toolBar.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				updateOverflow();
			}
		});
	}

	/**
	 * Sets the width of the separators between the items.
	 */
	public void setSeparatorWidth(int width) {
		fSeparatorWidth = width;
		applySeparatorWidth();
	}

	@Override
	protected void relayout(ToolBar layoutBar, int oldCount, int newCount) {
		// The separators get their width before the tool bar is sized for its items.
		applySeparatorWidth();
		super.relayout(layoutBar, oldCount, newCount);
	}

	@Override
	public void update(boolean force) {
		super.update(force);
		applySeparatorWidth();
		updateOverflow();
	}

	private void applySeparatorWidth() {
		ToolBar toolBar = getControl();
		if (fSeparatorWidth < 0 || toolBar == null || toolBar.isDisposed()) {
			return;
		}
		for (ToolItem item : toolBar.getItems()) {
			if ((item.getStyle() & SWT.SEPARATOR) != 0 && item.getControl() == null && item.getWidth() != fSeparatorWidth) {
				item.setWidth(fSeparatorWidth);
			}
		}
	}

	/**
	 * Puts copies of the items that reach beyond the right edge of the tool bar into the overflow
	 * menu. The menu is rebuilt only when that set of items changed.
	 */
	private void updateOverflow() {
		ToolBar toolBar = getControl();
		if (toolBar == null || toolBar.isDisposed()) {
			return;
		}
		// The client area of a GTK tool bar does not shrink below its items; its size does.
		int width = toolBar.getSize().x;
		List<IContributionItem> overflow = new ArrayList<IContributionItem>();
		for (ToolItem item : toolBar.getItems()) {
			Rectangle bounds = item.getBounds();
			if (bounds.x + bounds.width <= width) {
				continue;
			}
			Object data = item.getData();
			if (!(data instanceof IContributionItem) || overflow.contains(data)) {
				continue;
			}
			// No separator at the top of the menu.
			if (data instanceof Separator && overflow.isEmpty()) {
				continue;
			}
			overflow.add((IContributionItem) data);
		}
		// Nor at its end.
		while (!overflow.isEmpty() && overflow.get(overflow.size() - 1) instanceof Separator) {
			overflow.remove(overflow.size() - 1);
		}
		if (overflow.equals(fOverflowItems)) {
			return;
		}
		fOverflowItems = overflow;
		fOverflowMenu.removeAll();
		for (IContributionItem item : overflow) {
			ContributionManagerUtils.addClonedContribution(item, fOverflowMenu);
		}
		fOverflowMenu.update(true);
	}
}
