/*
 * Shows a non-blocking, parentless survey invitation dialog. createDialogArea lays out a grid with
 * an optional clickable voucher image on the left and, beside it, an info panel holding a bold
 * heading, a Link text whose anchors open in the external browser, and a small gray footnote. The
 * button bar offers OK and a survey button. buttonPressed intercepts the survey button's id to
 * open the questionnaire site through TestModeDialog and close the dialog, and passes every other
 * id to the superclass.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class SurveyNotificationDialog extends TitledDialog {
	public  SurveyNotificationDialog(Shell parentShell, I18n i18n) {
		super((Shell)null, i18n, Messages.SURVEY_NOTIFICATION_DIALOG_TITLE);
		// The style omits SWT.CLOSE, so the title bar has no close box. With blocking off, open()
		// returns at once and the caller keeps running while the dialog is shown.
		setShellStyle(SWT.MIN | SWT.TITLE);
		setBlockOnOpen(false);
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

		// The cast relies on the superclass dialog area using a GridLayout. The column count
		// starts at 1 so the info panel fills the width when no image is shown.
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 15;

		// The image file name comes from the localized messages, so each language can ship its own
		// voucher picture, resolved relative to the ObriVik class.
		String imageFilename = fI18n.format(Messages.TEST_MODE_DIALOG_SURVEY_VOUCHER_IMG);
		ImageDescriptor descriptor = ImageDescriptor.createFromFile(ObriVik.class, imageFilename);
		Image image = descriptor.createImage();

		// Only with an image does the grid switch to two columns, putting the image left of the
		// info panel. Clicking the image opens the same questionnaire page as the survey button.
		if (image != null) {
			layout.numColumns = 2;
			layout.horizontalSpacing = 25;
			// - 25 is the gap between the image and the message panel
			Label imageLabel = WidgetFactory.createImageLabel(composite, image);
			imageLabel.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent event) {
					TestModeDialog.openQuestionnaireWebsite(fI18n);
				}
			});
			imageLabel.setCursor(imageLabel.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		}

		Composite infoPanel = new Composite(composite, SWT.NONE);
		GridLayout messagePanelLayout = new GridLayout();
		messagePanelLayout.verticalSpacing = 15;
		infoPanel.setLayout(messagePanelLayout);

		Label headingLabel = new Label(infoPanel, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The width hint of 350 fixes the wrapping width. Without it a wrapping label asks for its
		// full single-line width.
		data.widthHint = 350;
		headingLabel.setLayoutData(data);
		headingLabel.setFont(WidgetFactory.getSystemBoldFont());
		headingLabel.setText(fI18n.format(Messages.TEST_MODE_DIALOG_SURVEY_HEADING));

		Link infoText = new Link(infoPanel, SWT.WRAP);
		infoText.setText(fI18n.format(Messages.SURVEY_NOTIFICATION_DIALOG_TEXT));
		data = new GridData(SWT.BEGINNING, SWT.FILL, true, false);
		data.widthHint = 350;
		infoText.setLayoutData(data);
		infoText.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// For an SWT Link, event.text carries the href of the clicked anchor, so each
				// anchor in the message opens its own target.
				ObriVik.openLinkInExternalBrowser(event.text);
			}
		});

		Composite footnotePanel = new Composite(infoPanel, SWT.NONE);
		setLayoutData(footnotePanel, 350);

		GridLayout footnotePanelLayout = new GridLayout(2, false);
		footnotePanelLayout.marginWidth = 0;
		footnotePanelLayout.marginHeight = 0;

		footnotePanel.setLayout(footnotePanelLayout);
		// Builds a 9-point font from the face of the footnote panel's inherited font, used for
		// both the asterisk and the footnote text.
		FontData fontData = new FontData(footnotePanel.getFont().getFontData()[0].getName(), 9, SWT.NORMAL);
		final Font smallFont = new Font(infoPanel.getDisplay(), fontData);
		final Color gray = infoPanel.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);

		Label asteriskLabel = new Label(footnotePanel, SWT.WRAP);
		asteriskLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		asteriskLabel.setFont(smallFont);
		asteriskLabel.setForeground(gray);
		asteriskLabel.setText("*"); //$NON-NLS-1$

		Label footnoteText = new Label(footnotePanel, SWT.WRAP);
		footnoteText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		footnoteText.setFont(smallFont);
		footnoteText.setForeground(gray);
		footnoteText.setText(fI18n.format(Messages.TEST_MODE_DIALOG_SURVEY_PRICING_FOOTNOTE));

		// The font created here is owned by this dialog and freed when the info panel is disposed.
		// The gray system color belongs to the display and is not disposed.
		infoPanel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				smallFont.dispose();
			}
		});

		return composite;
	}

	private void setLayoutData(Control control, int width) {
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.widthHint = width;
		control.setLayoutData(data);
	}

	/**
	 * Create contents of the button bar.
	 *
	 * @param parent
	 *            the parent composite
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, fI18n.format(Messages.GENERAL_OK), true);
		createButton(parent, kQuestionnaireID, fI18n.format(Messages.SURVEY_NOTIFICATION_DIALOG_TO_SURVEY), true);
	}

	protected void buttonPressed(int buttonId) {
		// Only the custom survey id is handled here; OK falls through to the default handling.
		if (buttonId == kQuestionnaireID) {
			TestModeDialog.openQuestionnaireWebsite(fI18n);
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * The custom button id is CLIENT_ID (1024) + 1 from IDialogConstants, so it stays clear of the
	 * standard JFace button ids.
	 */
	private static final int	kQuestionnaireID	= 1025;
}
