/*
 * Push-button action tied to a PanelView whose tooltip is a template. getToolTipText replaces
 * %PanelName% with the panel's current name and appends the shortcut text when an accelerator is
 * set.
 */
package com.obrivik.ui.swt.mainpanels;

import com.obrivik.ui.swt.util.ToolTipUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class PanelSizeAction extends Action
{
	protected final PanelView fPanel;

	public PanelSizeAction(PanelView panel) {
		super("", IAction.AS_PUSH_BUTTON);
		fPanel = panel;
	}

	public PanelSizeAction(PanelView panel, String toolTipText) {
		this(panel);
		setToolTipText(toolTipText);
	}

	public String getPanelTitle() {
		return fPanel.getMainPanel().getPanelName();
	}

	@Override public String getToolTipText() {
		// The name is looked up on each call, so the tooltip follows the panel's current name.
		String s = super.getToolTipText().replace("%PanelName%", getPanelTitle());
		int accelerator = getAccelerator();
		if (accelerator != 0)
			s += ToolTipUtils.getStringForShortcutToolTip(accelerator);
		return s;
	}
}
