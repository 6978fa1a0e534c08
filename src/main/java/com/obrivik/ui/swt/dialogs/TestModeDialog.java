package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.validation.FeatureSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog shows information about the trial mode. To be opened when the trial starts and ends.
 *
 */
public class TestModeDialog extends TitledDialog {
	public TestModeDialog(Shell parentShell, I18n i18n, boolean start, String heading, String description, boolean offerSpecialPrice) {
		super(parentShell, i18n, start ? Messages.TEST_MODE_DIALOG_TITLE_STARTED : Messages.TEST_MODE_DIALOG_TITLE_EXPIRED);
		// Clears only the close box from the inherited style, so the title bar offers no way to
		// close the dialog.
		setShellStyle(getShellStyle() & ~SWT.CLOSE);

		// The start dialog closes itself once the mode leaves TEST, and the expired dialog closes
		// itself once the mode is TEST again. fStarted is read when the event arrives, and the
		// listener is only registered in open(), so assigning it below is in time.
		fFeatureSetListener = new FeatureSet.ListenerAdapter() {
			@Override
			public void modeChanged(FeatureSet featureSet, FeatureSet.Mode oldMode, FeatureSet.Mode newMode) {
				if (fStarted && !newMode.equals(FeatureSet.Mode.TEST)) {
					TestModeDialog.this.close();
				} else if (!fStarted && newMode.equals(FeatureSet.Mode.TEST)) {
					TestModeDialog.this.close();
				}
			}
		};
		
		fStarted = start;
		fOfferSpecialPrice = offerSpecialPrice;
		fHeading = heading;
		fDescription = description;
	}

	/**
	 * Creates and returns the SWT control for the customized dialog area under the message area.
	 * <p>
	 * This framework method must be implemented by concrete subclasses. The area returned by this method is considered to contain this particular dialog's unique
	 * widgets.
	 * </p>
	 *
	 * @param parent
	 *            The parent composite to contain the dialog area.
	 *
	 * @return The dialog area control.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 15;

		String imageFilename = fStarted ? kStartImageFilename : kEndImageFilename;
		ImageDescriptor descriptor = ImageDescriptor.createFromFile(ObriVik.class, imageFilename);
		Image image = descriptor.createImage();

		if (image != null) {
			layout.numColumns = 2;
			layout.horizontalSpacing = 25;
			// - 25 is the gap between the image and the message panel
			WidgetFactory.createImageLabel(composite, image);
		}

		Composite infoPanel = new Composite(composite, SWT.NONE);
		GridLayout messagePanelLayout = new GridLayout();
		messagePanelLayout.verticalSpacing = 15;
		messagePanelLayout.marginWidth = 0;
		infoPanel.setLayout(messagePanelLayout);

		Link headingLabel = new Link(infoPanel, SWT.WRAP);
		setLayoutData(headingLabel, 350);
		headingLabel.setFont(WidgetFactory.getSystemBoldFont());
		String headingText = fHeading;
		// A null or empty heading falls back to the default for the start or expiry case. The
		// description below follows the same rule.
		if (headingText == null || headingText.length() == 0) {
			if (fStarted) {
				headingText = fI18n.format(Messages.TEST_MODE_DIALOG_TEXT_STARTED_HEADING);
			} else {
				headingText = fI18n.format(Messages.TEST_MODE_DIALOG_TEXT_EXPIRED_HEADING);
			}
		}
		headingLabel.setText(headingText);

		Link infoText = new Link(infoPanel, SWT.WRAP);
		setLayoutData(infoText, 350);

		String descriptionText = fDescription;
		if (descriptionText == null || descriptionText.length() == 0) {
			if (fStarted) {
				descriptionText = fI18n.format(Messages.TEST_MODE_DIALOG_TEXT_STARTED);
			} else {
				descriptionText = fI18n.format(Messages.TEST_MODE_DIALOG_TEXT_EXPIRED);
			}
		}
		
		// The common text is appended to every description, including one passed in by the caller.
		if (fStarted) {
			descriptionText += fI18n.format(Messages.TEST_MODE_DIALOG_TEXT_STARTED_COMMON);
		} else {
			descriptionText += fI18n.format(Messages.TEST_MODE_DIALOG_TEXT_EXPIRED_COMMON);
		}
		
		infoText.setText(descriptionText);
		
		infoText.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				String url = event.text;
				
				if (!url.startsWith("http://") && !url.startsWith("https://")) { //$NON-NLS-1$ //$NON-NLS-2$
					// Links that are not web addresses open the trial end support page
					url = kSupportLink;
				}

				ObriVik.openLinkInExternalBrowser(url);
			}
		});
		
		if (!fStarted) {
			if (fOfferSpecialPrice) {
				EndOfTrialSpecialOfferDialog.createSpecialOfferInfo(composite, fI18n, 350);
			}
			
			// An empty link takes up one grid cell. In two columns with no special offer, this
			// puts the product link in the second column below the info panel. In one column it
			// leaves a blank row.
			new Link(composite, SWT.WRAP);

			Link link = new Link(composite, SWT.WRAP);
			link.setText(fI18n.format(Messages.UNLOCK_DIALOG_PRODUCT_PAGE_TEXT));
			link.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));
			link.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					openProductWebsite(fI18n);
				}
			});
		}
		
		return composite;
	}

	private void setLayoutData(Control control, int width) {
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.widthHint = width;
		control.setLayoutData(data);
	}

	/**
	 * Opens the modal dialog and does not return until dialog is closed by the user.
	 *
	 * @return The return code.
	 */
	public int open() {
		// The feature set may be null. The listener is only added when it exists, and close()
		// removes it again.
		if (ObriVik.getFeatureSet() != null) {
			ObriVik.getFeatureSet().addListener(fFeatureSetListener);
		}

		return super.open();
	}

	/**
	 * Closes the dialog. Disposes the dialog shell.
	 *
	 * @return Flag which indicates whether the dialog was closed.
	 */
	public boolean close() {
		if (ObriVik.getFeatureSet() != null) {
			ObriVik.getFeatureSet().removeListener(fFeatureSetListener);
		}

		return super.close();
	}

	protected void buttonPressed(int buttonId) {
		// The Cancel ID is reused for the Unlock button. Pressing it shows the unlock dialog and
		// leaves this one open.
		if (buttonId == IDialogConstants.CANCEL_ID) {
			ObriVik.showUnlockDialog(getShell());
		} else if (buttonId == kQuestionnaireID) {
			openQuestionnaireWebsite(fI18n);
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Create contents of the button bar.
	 *
	 * @param parent
	 *            the parent composite
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, fStarted ? Messages.GENERAL_OK : Messages.GENERAL_CLOSE, true);

		// Unlock is offered only once the trial has expired.
		if (!fStarted) {
			createButton(parent, IDialogConstants.CANCEL_ID, fI18n.format(Messages.START_DIALOG_UNLOCK), false);
		}
	}

	public static void openProductWebsite(I18n i18n) {
		ObriVik.openLinkInExternalBrowser(i18n.format(Messages.UNLOCK_DIALOG_PRODUCT_PAGE_LINK));
	}

	/**
	 * Static, so SurveyNotificationDialog opens the same questionnaire page.
	 */
	public static void openQuestionnaireWebsite(I18n i18n) {
		ObriVik.openLinkInExternalBrowser(i18n.format(Messages.TEST_MODE_DIALOG_SURVEY_LINK));
	}

	private final FeatureSet.Listener	fFeatureSetListener;
	private final boolean				fStarted;
	private final boolean				fOfferSpecialPrice;
	private final String				fHeading;
	private final String				fDescription;
	private static final int			kQuestionnaireID	= 1025;
	private final static String			kStartImageFilename = "images/hour_glass_full.png"; //$NON-NLS-1$
	private final static String			kEndImageFilename = "images/hour_glass_empty.png"; //$NON-NLS-1$
	private final static String			kSupportLink = "http://vendor.example/support/#ende_der_testphase"; //$NON-NLS-1$
}
