/*
 * Asks the user for a URL in an options dialog. addOptions builds a single-line text field seeded
 * with the current value. Each edit copies the text into fUrl and asks the base dialog to refresh
 * its OK button. getOkEnabled reports true only while that text has at least one character. getUrl
 * returns the last typed text, or an empty string if nothing was typed.
 */
package com.obrivik.ui.swt.references;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.dialogs.OptionsDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that asks the user to enter a URL address.
 */
public class RequestUrlDialog extends OptionsDialog {

	private Text fUrlInput;
	private String fUrl = "";

	public RequestUrlDialog(final Shell iParentShell, final I18n iI18n) {
		super(iParentShell, iI18n, Messages.REFERENCES_ENTER_URL_TITLE, Messages.REFERENCES_ENTER_URL_LEADING_INFO, null);
	}

	public String getUrl() {
		return fUrl;
	}

	protected void addOptions(final Composite iComposite) {
		// create text field
		fUrlInput = new Text(iComposite, SWT.BORDER | SWT.SINGLE);
		fUrlInput.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		fUrlInput.setText(fUrl);

		// add action listener
		fUrlInput.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent event) {
				// Kept in a field so getUrl still has the value after the dialog's widgets are
				// gone.
				fUrl = fUrlInput.getText();
				updateOkButtonEnabled();
			}
		});
	}

	protected boolean getOkEnabled() {
		return fUrl.length()>0;
	}

}
