/*
 * Asks the user to choose one of two ways to keep plot and story order in step, and reports the
 * choice as an index. OK starts disabled and is enabled by the first radio selection, which also
 * records the index.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PlotSyncDialog extends Dialog {

	private final I18n fI18n;
	/**
	 * Holds -1 until a radio button is selected, then 0 for the story-order option or 1 for the
	 * plot-order option.
	 */
	private int fPickedOptionIndex;
	
	public PlotSyncDialog(Shell parentShell, I18n i18n) {
		super(parentShell);
		fI18n = i18n;
		fPickedOptionIndex = -1;
	}
    
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(fI18n.format(Messages.PLOT_SYNC_DIALOG_TITLE));
    }

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialog = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 20; 
		layout.verticalSpacing = 15;
		layout.marginWidth = 30;
		dialog.setLayout(layout);
		
		StyledText infoText = new StyledText(dialog, SWT.WRAP);
		infoText.setText(fI18n.format(Messages.PLOT_SYNC_DIALOG_MESSAGE));
		infoText.setEditable(false);
		// Disabled and given the parent's background so it reads as plain message text and takes
		// no input.
		infoText.setEnabled(false);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.widthHint = 300;
		infoText.setLayoutData(data);
		infoText.setBackground(dialog.getBackground());
		
		String[] optionKeys = {Messages.PLOT_SYNC_DIALOG_KEEP_STORY_ODER, Messages.PLOT_SYNC_DIALOG_KEEP_PLOT_ORDER};
		for (int i = 0; i < optionKeys.length; i++) {
			Button option = new Button(dialog, SWT.RADIO);
			option.setText(fI18n.format(optionKeys[i]));
			final int optionIndex = i;
			option.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					fPickedOptionIndex = optionIndex; 
					// getButton(0) is the OK button, since IDialogConstants.OK_ID is 0.
					getButton(0).setEnabled(true);
				}
			});
		}
		
		return dialog;
	}
	
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID)
			button.setEnabled(false);
		return button;
	}
	
	/**
	 * Not reset on Cancel, so it can hold a choice from a cancelled dialog; callers should check
	 * the return code of open first.
	 */
	public int getOptionIndex() {
		return fPickedOptionIndex;
	}
}
