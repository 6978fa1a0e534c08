/*
 * Wraps an action as a contribution item that shows the action's text alongside its icon,
 * including on toolbars.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;

public class TextAndIconActionContributionItem extends
		ActionContributionItem
{
	public TextAndIconActionContributionItem(IAction action)
	{
		super(action);
		setMode(MODE_FORCE_TEXT);
	}
}
