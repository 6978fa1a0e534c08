package com.obrivik.ui.swt.mainpanels.outline;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Switches one element level (steps 1, scenes 2, frames 4) of the outline on or off. Switching off
 * clears the bits of the clear mask, which defaults to the level itself.
 */
class ToggleLevelAction extends Action {

	private final OutlinePanel fOutlinePanel;
	private final int fLevel;
	private final int fClearMask;

	public ToggleLevelAction(OutlinePanel panel, String text, String id, int level) {
		this(panel, text, id, level, level);
	}

	public ToggleLevelAction(OutlinePanel panel, String text, String id, int level, int clearMask) {
		super(text, IAction.AS_CHECK_BOX);
		setId(id);
		fOutlinePanel = panel;
		fLevel = level;
		fClearMask = clearMask;
		setChecked((panel.fConfiguredVisibleLevels & level) != 0);
	}

	@Override
	public void run() {
		int levels = fOutlinePanel.fConfiguredVisibleLevels;
		fOutlinePanel.setConfiguredVisibleLevels(isChecked() ? levels | fLevel : levels & ~fClearMask);
	}
}
