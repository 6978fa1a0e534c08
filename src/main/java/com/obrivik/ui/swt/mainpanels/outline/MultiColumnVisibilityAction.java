/*
 * Check-box action that mirrors and drives a group of proxy actions. It stays checked while any
 * proxy is checked. Running it either re-checks a remembered subset of the proxies or unchecks the
 * checked ones and remembers them.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.ui.swt.util.IconAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

class MultiColumnVisibilityAction extends IconAction
{
		/**
		 * Proxies registered through addProxyAction, each carrying fPropertyChangeListener.
		 */
		private List<IAction> fActions;

		/**
		 * Proxies that were checked when last recorded; these are the ones restored when this
		 * action is next checked.
		 */
		private List<IAction> fToggledActions;

		/**
		 * Set during run so the proxies' own check changes do not recompute the toggle state
		 * mid-loop.
		 */
		private boolean fIgnorePropertyChanges;

		private IPropertyChangeListener fPropertyChangeListener = new IPropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent event)
			{
				if (fIgnorePropertyChanges)
					return;

				if (event.getProperty().equals(IAction.CHECKED))
					updateToggleActions();
			}
		};

		public MultiColumnVisibilityAction(String text, String tooltip, String iconPath)
		{
			super(text, tooltip, iconPath, AS_CHECK_BOX);
			fActions = new ArrayList<IAction>();
			fToggledActions = new ArrayList<IAction>();
		}

		public final void clearProxyActions()
		{
			for (IAction action : fActions)
			{
				action.removePropertyChangeListener(fPropertyChangeListener);
			}
			fActions.clear();
			setChecked(false);
		}

		public final void addProxyAction(IAction action)
		{
			action.addPropertyChangeListener(fPropertyChangeListener);
			fActions.add(action);

			// One checked proxy is enough to check this action.
			if (action.isChecked())
				setChecked(true);
		}

		private void updateToggleActions()
		{
			fToggledActions.clear();
			boolean isChecked = false;
			for (IAction action : fActions)
			{
				if (action.isChecked())
				{
					fToggledActions.add(action);
					isChecked = true;
				}
			}

			setChecked(isChecked);
		}

		@Override
		public void run()
		{
			fIgnorePropertyChanges = true;
			if (isChecked())
			{
				List<IAction> actions = fActions;
				// Drops remembered proxies that are no longer registered. For example, if {A} was
				// remembered and A was cleared, the set is empty and every proxy is checked
				// instead.
				fToggledActions.retainAll(fActions);
				if (fToggledActions.size() > 0)
					actions = fToggledActions;
				for (IAction action : actions)
				{
					if (fActions.contains(action))
					{
						action.setChecked(true);
						action.run();
					}
				}
			} else
			{
				// Records the currently checked proxies before unchecking them, so the next check
				// restores exactly those.
				fToggledActions.clear();
				for (IAction action : fActions)
				{
					if (action.isChecked())
					{
						action.setChecked(false);
						action.run();
						fToggledActions.add(action);
					}
				}
			}
			fIgnorePropertyChanges = false;
		}
}
