/*
 * Asks whether an inactive text level should be activated, showing a TextLevelInactiveView above
 * an OK and a Cancel button. The title and the OK label both have their %TextLevel% placeholder
 * replaced by the level name. The caller's action does the activation: OK runs it before the
 * dialog closes, and Cancel closes without touching it.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class TextLevelInactiveDialog extends Dialog {

	private final I18n fI18n;
	/**
	 * Action that OK runs; the dialog never runs it on Cancel.
	 */
	private final Action fActivateLevelAction;
	private final String fTextLevelName;

	
	
	public TextLevelInactiveDialog(Shell shell, I18n i18n,
			Action activateLevelAction, String textLevelName) 
	{
		super(shell);
		fI18n = i18n;
		fActivateLevelAction = activateLevelAction;
		fTextLevelName = textLevelName;
	}
	

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(fI18n.format(Messages.TEXT_LEVEL_INACTIVE_DIALOG_TITLE)
							  .replaceAll("%TextLevel%", fTextLevelName) );
		ObriVik.addAppShellIcons(newShell);
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		
		Composite contents = 
					new TextLevelInactiveView(dialogArea, fI18n, fTextLevelName);
		
		GridData contentsLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// Gives the view a preferred width of 300 pixels, so its content is measured against that
		// width.
		contentsLayoutData.widthHint = 300;
		contents.setLayoutData(contentsLayoutData);

		return dialogArea;
	}

	
	
	@Override
	protected void okPressed() {
		
		// Was mit dem Buttons passieren sollte, hängt von der Art des Buttons ab
		
		if (fActivateLevelAction.getStyle() == IAction.AS_CHECK_BOX)
			fActivateLevelAction.setChecked(true);
		// Any check-box style action has already been set to checked above, so it runs in its
		// activated state; other styles are run unchanged.
		fActivateLevelAction.run();
		
		// Called last, so the dialog closes with the OK return code only after the action has run.
		super.okPressed();
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, 
			fI18n.format(Messages.TEXT_LEVEL_INACTIVE_DIALOG_BUTTON)
				 .replaceAll("%TextLevel%", fTextLevelName), true);
		createButton(parent, IDialogConstants.CANCEL_ID, 
				fI18n.format(Messages.GENERAL_CANCEL), false);		
	}
	
}
