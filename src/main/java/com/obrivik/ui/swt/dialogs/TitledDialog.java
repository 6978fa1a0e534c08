/*
 * Base dialog that formats its title key through I18n once, when it is constructed, and sets that
 * title and the application icons on every new shell. The I18n instance is kept in fI18n so
 * subclasses can format their own texts.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public abstract class TitledDialog extends Dialog {

	private final String fTitle;
	
	protected final I18n fI18n;

	
	protected TitledDialog(Shell parentShell, I18n i18n, String title) {
		super(parentShell);
		fI18n = i18n;
		fTitle = i18n.format(title);
	}
	
	
	@Override
	public int open() {
		Shell shell = getShell();
		
		// A minimized shell is restored before opening.
		if (shell != null && !shell.isDisposed()) 
		{
			if (shell.getMinimized())
				shell.setMinimized(false);
		}
		
		return super.open();
	}
	

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(fTitle);
		ObriVik.addAppShellIcons(newShell);
	}

}
