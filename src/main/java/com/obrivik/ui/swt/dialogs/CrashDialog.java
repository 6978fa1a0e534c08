package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Special dialog used to display the crash dialog.
 */
public class CrashDialog extends MessageDialog {

	private final I18n fI18n;
	private boolean fAddBugRewardInfo;

	/**
	 * Creates a new crash dialog.
	 * @param parentShell the parent shell to use
	 * @param i18n the i18n instance to use
	 * @param title the dialog's title
	 * @param message the dialog's message
	 * @param addBugRewardInfo whether the bug reward info should be shown
	 * @param buttonLabels the labels of the buttons
	 * @param defaultIndex the index of the default button to use
	 */
	public CrashDialog(final Shell parentShell, final I18n i18n,
			final String title, final String message,
			final boolean addBugRewardInfo, 
			final String[] buttonLabels, final int defaultIndex) {
		// No image is passed; MessageDialog.ERROR supplies the error icon.
		super(parentShell, title, null, message, MessageDialog.ERROR, buttonLabels, defaultIndex);
		
		fI18n = i18n;
		fAddBugRewardInfo = addBugRewardInfo;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Gives the crash dialog the application's shell icons.
		ObriVik.addAppShellIcons(newShell);
	}
	
	@Override
	protected Control createMessageArea(final Composite composite) {
		super.createMessageArea(composite);
		
		// The reward info appears only when requested and when the application runs in German.
		if (fAddBugRewardInfo && ObriVik.runsInGerman()) {
			// Fills the icon column of the message area grid, so the info block lines up under the
			// message text.
			new Label(composite, SWT.NONE); // spacer
			
			Composite infoComposite = new Composite(composite, SWT.NONE);
			infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			Label infoLabel = new Label(infoComposite, SWT.WRAP);
			infoLabel.setFont(WidgetFactory.getSystemSmallBoldFont());
			infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			infoLabel.setText(fI18n.format(Messages.CRASH_DIALOG_CRASH_REPORT_REWARD_HEADING));
			setLayoutData(infoLabel);
			
			infoLabel = new Label(infoComposite, SWT.WRAP);
			infoLabel.setFont(WidgetFactory.getSystemSmallFont());
			infoLabel.setText(fI18n.format(Messages.CRASH_DIALOG_CRASH_REPORT_REWARD_BODY));
			setLayoutData(infoLabel);
			
			infoLabel = new Label(infoComposite, SWT.WRAP);
			infoLabel.setFont(WidgetFactory.getSystemSmallBoldFont());
			infoLabel.setText(fI18n.format(Messages.CRASH_DIALOG_CRASH_REPORT_REWARD_FOOTER));
			setLayoutData(infoLabel);
			
			// Zero margins align the labels with the message, and marginTop 10 sets them apart
			// from it.
			GridLayout compositeLayout = new GridLayout();
			compositeLayout.marginWidth = 0;
			compositeLayout.marginHeight = 0;
			compositeLayout.marginTop = 10;
			compositeLayout.verticalSpacing = 10;
			infoComposite.setLayout(compositeLayout);
		}
		
		return composite;
	}

	/**
	 * Each label fills the width with a width hint of 300 dialog units. Wrapping labels break
	 * there instead of widening the dialog.
	 */
	private void setLayoutData(final Label label) {
		GridDataFactory
			.fillDefaults()
			.align(SWT.FILL, SWT.BEGINNING)
			.grab(true, false)
			.hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT).applyTo(label);
	}
}
