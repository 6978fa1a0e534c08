package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;
import com.obrivik.textengine.Color;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.Separator;

/**
 * The items of a colour drop-down for a {@link ColorSelectionModel}: one item per default colour,
 * one that picks a custom colour with a dialog, and one for "no colour". Each item is a
 * {@link ProxyAction}; subclasses set the actions that do the work as proxied actions. The item of
 * the selected colour is checked.
 */
public abstract class ColorSelectionModelMenu {

	protected final I18n fI18n;
	protected final ColorSelectionModel fColorModel;
	protected final ProxyAction[] fDefaultColorActions;
	protected final ProxyAction fCustomColorAction;
	protected final ProxyAction fNoColorAction;
	/**
	 * The colour the "no colour" item applies (for example black text or a white background);
	 * null removes the colour.
	 */
	protected final Color fNoColor;

	private boolean fEnabled = true;

	protected ColorSelectionModelMenu(I18n i18n, ColorSelectionModel colorModel, Color initialColor) {
		fI18n = i18n;
		fColorModel = colorModel;
		fNoColor = initialColor;

		String id = colorModel.getId();
		int count = colorModel.getDefaultColorCount();
		fDefaultColorActions = new ProxyAction[count];
		for (int i = 0; i < count; i++) {
			final int index = i;
			fDefaultColorActions[i] = new ColorItemAction(colorModel.getDefaultColorName(i), id + " " + i, IAction.AS_CHECK_BOX) {
				@Override
				public void run() {
					if (getProxiedAction() == null) {
						return;
					}
					select(index);
					super.run();
					colorChanged();
				}
			};
		}
		fCustomColorAction = new ColorItemAction(i18n.format(Messages.TEXT_COLOR_ACTION_MANAGER_SELECT_COLOR), id + " custom", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				IAction action = getProxiedAction();
				if (action == null) {
					return;
				}
				Color color = runColorDialog(action);
				if (color != null) {
					fColorModel.setCustomColor(color);
					setCustomColor(action, color);
					select(fColorModel.getDefaultColorCount());
				} else {
					// Keeps the check mark where it was; checking the item toggled it.
					updateCheckedState();
				}
				colorChanged();
			}
		};
		fNoColorAction = new ColorItemAction(i18n.format(Messages.TEXT_COLOR_ACTION_MANAGER_NONE), id + " none", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				if (getProxiedAction() == null) {
					return;
				}
				select(-1);
				super.run();
				colorChanged();
			}
		};
	}

	/**
	 * Adds the items to a menu or to the drop-down of a toolbar item.
	 */
	public void fill(IContributionManager manager) {
		for (ProxyAction action : fDefaultColorActions) {
			manager.add(action);
		}
		manager.add(new Separator());
		manager.add(fCustomColorAction);
		manager.add(fNoColorAction);
	}

	/**
	 * Enables or disables all items.
	 */
	public void setEnabled(boolean enabled) {
		fEnabled = enabled;
		for (ProxyAction action : fDefaultColorActions) {
			applyEnabled(action);
		}
		applyEnabled(fCustomColorAction);
		applyEnabled(fNoColorAction);
	}

	/**
	 * Shows the colour as the current one: the item of an equal default colour is checked, any
	 * other colour becomes the custom colour, and no item is checked for null or the "no colour"
	 * colour.
	 */
	public void setColor(Color color) {
		int index = fColorModel.indexOfDefaultColor(color);
		if (index < 0 && color != null && !color.equals(fNoColor)) {
			fColorModel.setCustomColor(color);
			IAction action = fCustomColorAction.getProxiedAction();
			if (action != null) {
				setCustomColor(action, color);
			}
			index = fColorModel.getDefaultColorCount();
		}
		select(index);
		colorChanged();
	}

	public void dispose() {
		for (ProxyAction action : fDefaultColorActions) {
			action.setProxiedAction(null);
		}
		fCustomColorAction.setProxiedAction(null);
		fNoColorAction.setProxiedAction(null);
	}

	/**
	 * Called after the selected colour changed.
	 */
	public void colorChanged() {
	}

	/**
	 * @return the colour of the checked item, or the "no colour" colour if none is checked
	 */
	protected Color getActionColor() {
		for (int i = 0; i < fDefaultColorActions.length; i++) {
			if (fDefaultColorActions[i].isChecked()) {
				return getItemColor(fDefaultColorActions[i], fColorModel.getColor(i));
			}
		}
		if (fCustomColorAction.isChecked()) {
			return getItemColor(fCustomColorAction, fColorModel.getCustomColor());
		}
		return fNoColor;
	}

	/**
	 * Asks the user for a colour and applies it with the action.
	 *
	 * @return the chosen colour, or null if none was chosen
	 */
	protected abstract Color runColorDialog(IAction action);

	/**
	 * Makes the action apply the colour.
	 */
	protected abstract void setCustomColor(IAction action, Color color);

	/**
	 * @return the colour the action applies, or null
	 */
	protected abstract Color getColorForAction(IAction action);

	private Color getItemColor(ProxyAction item, Color modelColor) {
		IAction action = item.getProxiedAction();
		Color color = action != null ? getColorForAction(action) : null;
		return color != null ? color : modelColor;
	}

	private void select(int index) {
		fColorModel.setSelectionIndex(index);
		updateCheckedState();
	}

	private void updateCheckedState() {
		int index = fColorModel.getSelectionIndex();
		for (int i = 0; i < fDefaultColorActions.length; i++) {
			fDefaultColorActions[i].setChecked(i == index);
		}
		fCustomColorAction.setChecked(index == fColorModel.getDefaultColorCount());
	}

	private void applyEnabled(ProxyAction item) {
		IAction action = item.getProxiedAction();
		if (action != null) {
			action.setEnabled(fEnabled);
		} else {
			item.setEnabled(fEnabled);
		}
	}

	/**
	 * An item that shows the colour swatch of its proxied action.
	 */
	private static class ColorItemAction extends ProxyAction {
		ColorItemAction(String text, String id, int style) {
			super(text, id, (String) null, style);
			setUseImageDescriptorFromAction(true);
		}
	}
}
