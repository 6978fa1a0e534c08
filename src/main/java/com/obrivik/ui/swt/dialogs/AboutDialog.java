/*
 * Shows the application icon beside a wrapping link text that gives the application name, version
 * and license references, with a single OK button. The dialog area has two columns, icon and text.
 * Clicking a link in the text opens the matching license file from the platform's licenses
 * directory with the system's default program.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows information about the application.
 */
public class AboutDialog extends TitledDialog {

	private final String fAppName;
	private final String fVersionString;
	private final String fLicenseFileName;
	private final String f3rdPartyLicenseFileName;
	
	public AboutDialog(final Shell parentShell, final I18n i18n, final String appName, final String versionString, final String licenseFileName, final String thirdPartyLicenseFileName) {
		super(parentShell, i18n, Messages.ABOUT_TITLE);
		
		fAppName = appName;
		fVersionString = versionString;
		fLicenseFileName = licenseFileName;
		f3rdPartyLicenseFileName = thirdPartyLicenseFileName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		((GridLayout)composite.getLayout()).numColumns = 2;
		((GridLayout)composite.getLayout()).verticalSpacing = 15;
		((GridLayout)composite.getLayout()).horizontalSpacing = 25;
		
		// The image is created from a resource beside the ObriVik class and is drawn at the canvas
		// origin. The canvas is sized to the image's own bounds, so nothing is scaled.
		final Image icon = ImageDescriptor.createFromFile(ObriVik.class, "images/dq-icon-64.png").createImage();
		if (icon != null) {
			Canvas iconCanvas = new Canvas(composite, SWT.NONE);
			iconCanvas.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					e.gc.drawImage(icon, 0, 0);
				}
			});
			// The image belongs to this dialog, so it is freed when the canvas goes away.
			iconCanvas.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					icon.dispose();
				}
			});
			GridData data = new GridData(GridData.CENTER, GridData.BEGINNING, false, false);
			data.verticalIndent = 15;
			data.widthHint = icon.getBounds().width;
			data.heightHint = icon.getBounds().height;
			iconCanvas.setLayoutData(data);
		}
		
		Link link = new Link(composite, SWT.WRAP);
		// Placeholders in the localized message are filled in by replaceAll, which treats them as
		// regular expressions. The license placeholder receives the third-party license file name,
		// not the main license file name.
		link.setText(
				fI18n.format(Messages.ABOUT_MESSAGE)
					.replaceAll("%AppName%", fAppName)
					.replaceAll("%VersionString%", fVersionString)
					.replaceAll("%LicenceFileName%", f3rdPartyLicenseFileName));
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The link's event text is compared with the localized license label: an exact
				// match opens the main license, and any other link opens the third-party license
				// text.
				if (fI18n.format(Messages.ABOUT_LICENSE).equals(e.text)) {
					openLicenseText();
				} else {
					openLicense3rdPartyText();
				}
			}
		});
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 340;
		link.setLayoutData(data);
		
		return composite;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, fI18n.format(Messages.GENERAL_OK), true);
	}
	
	private void openLicenseText() {
		// The path is the licenses directory joined to the file name with the platform separator,
		// and it is handed to the system's default program for that file.
		Program.launch((ObriVik.getPlatform().getLicensesDirectory() + File.separator + fLicenseFileName));
	}
	
	private void openLicense3rdPartyText() {
		Program.launch((ObriVik.getPlatform().getLicensesDirectory() + File.separator + f3rdPartyLicenseFileName));
	}
}
