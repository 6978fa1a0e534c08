/*
 * Feeds each action or separator added to the combo into a KeyboardChoicePopup and into fActions,
 * both in the same order, so index i refers to the same entry in each. Removal by id finds that
 * index and removes it from both. Opening registers a listener that reports visibility through
 * popupShowing and removes itself on close.
 */
package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class DrawablePopupCombo extends CustomCombo {

	/**
	 * This placeholder keeps fActions aligned with the separator rows in the popup.
	 */
	private static class SeparatorAction extends Action {};

	private final KeyboardChoicePopup fPopup;
	private final List<IAction> fActions;

	public DrawablePopupCombo(Composite parent, I18n i18n) {
		this(parent, SWT.NONE, i18n);
	}

	public DrawablePopupCombo(Composite parent, int style, I18n i18n) {
		super(parent, style, i18n);
		fPopup = new KeyboardChoicePopup(i18n);
		fActions = new ArrayList<IAction>();
	}

	@Override
	protected void actionAdded(IAction action) {
		fPopup.addItem(action);
		fActions.add(action);
	}

	@Override
	protected void itemAdded(ContributionItem item) {
		if (item instanceof Separator) {
			fPopup.addSeparatorItem();
			fActions.add(new SeparatorAction());
		} else {
			// Only Separator items are accepted, and any other ContributionItem throws.
			throw new RuntimeException("itemAdded(ContributionItem) unknown ContributionItem type");
		}
	}

	@Override
	protected void itemRemoved(String id) {
		for (int i = 0; i < fActions.size(); i++) {
			// id must not be null. Only the first entry with a matching id is removed, at the same
			// index in both lists.
			if (id.equals(fActions.get(i).getId())) {
				fPopup.removeItem(i);
				fActions.remove(i);
				break;
			}
		}
	}

	@Override
	protected void allRemoved() {
		fPopup.removeAll();
		fActions.clear();
	}

	@Override
	protected boolean isEmpty() {
		return fActions.isEmpty();
	}

	@Override
	protected void hidePopup() {
		fPopup.cancel();
	}

	@Override
	protected void openPopup(Rectangle rect) {
		// The listener is added on each open and removes itself when the popup closes, so
		// listeners do not build up over repeated opens.
		fPopup.addPopupListener(new KeyboardChoicePopup.PopupListener() {

			public void popupOpened(KeyboardChoicePopup popup) {
				popupShowing(true);
			}

			public void popupClosed(KeyboardChoicePopup popup) {
				popupShowing(false);
				fPopup.removePopupListener(this);
			}
		});

		fPopup.open(getShell(), rect, KeyboardChoicePopup.CLOSE_ON_DEACTIVATE | KeyboardChoicePopup.CLOSE_ON_MOUSE_DOWN);
	}

	@Override
	protected boolean handleKeyPressed(Event event) {
		// Keys go to the popup only while it is open. Returning false leaves the key to the
		// caller.
		if (fPopup.isOpen()) {
			return fPopup.handleKeyPressed(event);
		}
		return false;
	}

	@Override
	public String toString() {
		String text = getText();
		// With nothing selected, the no-selection text is shown instead of null.
		if (text == null) {
			text = getNoSelectionText();
		}
		return "DrawblePopupCombo {" + text + "}";
	}

	public final void setItemPainter(KeyboardChoiceView.ItemPainter paint) {
		fPopup.setItemPainter(paint);
	}

	public final KeyboardChoicePopup getPopup() {
		return fPopup;
	}
}
