package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.PropertyIDs;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.util.IconAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Decouples the order of the steps in the panel's storyline from the order in the story. Checked
 * means the storyline keeps its own order, i.e. property 130 (synchronize with story) is false.
 */
class TogglePlotSyncAction extends IconAction {

	private final OutlinePanel fOutlinePanel;

	public TogglePlotSyncAction(OutlinePanel panel) {
		super(panel.getI18n().format(Messages.OUTLINE_UNLOCK_ORDER), "order unlock", IAction.AS_CHECK_BOX); //$NON-NLS-1$
		fOutlinePanel = panel;
		setToolTipText(panel.getI18n().format(Messages.OUTLINE_UNLOCK_PLOT_ORDER_TOOL_TIP));
	}

	@Override
	public void run() {
		if (fOutlinePanel.fPlot == null) {
			return;
		}
		// The first unlocking explains what it does.
		if (isChecked() && !OneTimeInfos.getPlotInfoShown()) {
			MessageDialog.openInformation(fOutlinePanel.getShell(),
					fOutlinePanel.getI18n().format(Messages.OUTLINE_UNLOCK_PLOT_ORDER_INFO_TITLE),
					fOutlinePanel.getI18n().format(Messages.OUTLINE_UNLOCK_PLOT_ORDER_INFO_MESSAGE));
			OneTimeInfos.setPlotInfoShown(true);
		}
		fOutlinePanel.fPlot.setValue(this, PropertyIDs.SYNCHRONIZE_ELEMENT_ORDER, !isChecked());
	}
}
