/*
 * Builds the newsletter sign-up form (an e-mail field, an already-subscribed checkbox and a
 * feature-wish field), checks it as the user types and sends what was entered. The modify and
 * selection listeners all lead to updateSubmitButton. It enables the submit button only for a
 * well-formed address or, for users who are already subscribed, a non-blank wish. submit() sends
 * the wish first, then either subscribes the address or records the existing subscription. Both
 * success paths end in closeInterface(). createInterface must run before submit() or
 * subscribeAddress(), because they read the widgets it creates.
 */
package com.obrivik.ui.swt.startdialog;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.CleverReachSubmit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewsletterSubscriptionUI {	
	private final I18n fI18n;
	private final NewsletterSubscriptionInfo fNewsletterSubscriptionInfo;
	
	private Label fAddressLabel;
	private Text fAddressText;
	private Button fAlreadySubscribedButton;
	private Text fFeatureText;
	/**
	 * Either created by createInterface or handed in through setSubmitButton, and it may stay
	 * null, so every use checks for null first.
	 */
	private Button fSubmitButton;
	
	/**
	 * Set after a wish has gone out, so later calls to submitFeatureWish (from submit() and again
	 * when the page is left) do not send it twice.
	 */
	private boolean fFeedbackSent = false;

	public NewsletterSubscriptionUI(I18n i18n, NewsletterSubscriptionInfo newsletterSubscriptionInfo)
	{
		fI18n = i18n;
		fNewsletterSubscriptionInfo = newsletterSubscriptionInfo;
	}
	
	/**
	 * Runs after a successful subscription or after an existing one is recorded; this base version
	 * leaves the form open.
	 */
	protected void closeInterface()
	{
		// to be implemented by child classes
	}
	
	public void createInterface(Composite parent0, int contentWidth, boolean showSubmitButton)
	{
		// create text
		WidgetFactory.createText(parent0, contentWidth, fI18n.format(Messages.START_DIALOG_NEWSLETTER_FIRST_OFFER));
		
		// create composite for text fields
		Composite parent = WidgetFactory.createGridComposite(parent0, 3, false);
		parent.setBackgroundMode(SWT.INHERIT_DEFAULT);
		((GridData) parent.getLayoutData()).widthHint = WidgetFactory.getScaledSize(200);
		
		// create UI for e-mail address
		fAddressLabel = new Label(parent, SWT.NONE);
		fAddressLabel.setText(fI18n.format(Messages.START_DIALOG_NEWSLETTER_MAIL));
		fAddressText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		fAddressText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		// create checkbox for those who are already subscribed
		fAlreadySubscribedButton = new Button(parent, SWT.CHECK);
		fAlreadySubscribedButton.setText(fI18n.format(Messages.START_DIALOG_NEWSLETTER_ALREADY_SUBSCRIBED));
		
		// create text field for feature wishes
		Label featureWishLabel = new Label(parent, SWT.NONE);
		featureWishLabel.setText(fI18n.format(Messages.START_DIALOG_NEWSLETTER_FEATURE_WISH));
		
		fFeatureText = new Text(parent, SWT.SINGLE | SWT.BORDER);		
		GridData featureTextGridData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		// Together with its label, the field fills the three-column row.
		featureTextGridData.horizontalSpan = 2;
		fFeatureText.setLayoutData(featureTextGridData);
		fFeatureText.setMessage(fI18n.format(Messages.START_DIALOG_NEWSLETTER_FEATURE_WISH_MESSAGE));
		
		// interrelate everything
		if (showSubmitButton)
		{
			fSubmitButton = new Button(parent, SWT.PUSH);
			fSubmitButton.setText(fI18n.format(Messages.START_DIALOG_NEWSLETTER_SUBSCRIBE));
			GridData gd = new GridData(GridData.END, GridData.CENTER, true, false);
			gd.horizontalSpan = 3;
			fSubmitButton.setLayoutData(gd);
			// Stays disabled until updateSubmitButton finds valid input.
			fSubmitButton.setEnabled(false);
			fSubmitButton.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					submit();
				}
			});
		}
		
		ModifyListener modifyListener = new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				updateSubmitButton();
			}
		};
		// Both fields feed the same check, because the checkbox decides which of them matters.
		fAddressText.addModifyListener(modifyListener);
		fFeatureText.addModifyListener(modifyListener);

		fAlreadySubscribedButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				boolean alreadySubscribed = fAlreadySubscribedButton.getSelection();
				
				// Already subscribed users need no address, so the field is disabled; its text is
				// kept and submitFeatureWish still reads it.
				fAddressLabel.setEnabled(!alreadySubscribed);
				fAddressText.setEnabled(!alreadySubscribed);
				if (fSubmitButton != null)
				{
					if (alreadySubscribed)
					{
						fSubmitButton.setText(fI18n.format(Messages.START_DIALOG_NEWSLETTER_SUBMIT));
					}
					else
					{
						fSubmitButton.setText(fI18n.format(Messages.START_DIALOG_NEWSLETTER_SUBSCRIBE));
					}
					// Re-check, because the rule has switched between the address and the wish.
					updateSubmitButton();
				}
			}
		});
	}
	
	/**
	 * Lets a caller that builds its own button have it enabled by this form; no listener is
	 * attached, so that caller must call submit() itself.
	 */
	public void setSubmitButton(Button submitButton)
	{
		fSubmitButton = submitButton;
	}

	private void displayMessage(String messageTitle, String messageText, int messageType)
	{
		// Display.getCurrent() is null off the UI thread, so this must run there; open() blocks
		// until the modal box is closed.
		Shell currentShell = Display.getCurrent().getActiveShell();
		MessageBox messageBox = new MessageBox(currentShell, messageType | SWT.OK);
		messageBox.setText(messageTitle);
		messageBox.setMessage(messageText);
		messageBox.open();
	}
	
	private void updateSubmitButton()
	{
		if (fAddressText == null || fAddressText.isDisposed()
				|| fSubmitButton == null || fSubmitButton.isDisposed())
		{
			return;
		}
		
		boolean allInputValid = false;
		// already subscribed users only need a feature wish
		if (!fAlreadySubscribedButton.getSelection())
		{
			allInputValid = isValidMailAddress(fAddressText.getText());
		}
		else
		{
			allInputValid = (fFeatureText.getText().trim().length() > 0);
		}
		
		fSubmitButton.setEnabled(allInputValid);
		if (allInputValid)
		{
			// Makes Enter in the shell trigger the button.
			fSubmitButton.getShell().setDefaultButton(fSubmitButton);
		}
	}

	private boolean isValidMailAddress(String input)
	{
        if (input == null || input.trim().length() == 0)
        {
            return false;
        }
        
        try
        {
	        Pattern p = Pattern.compile("^.+@.+\\..+$");
	        Matcher m = p.matcher(input);
	        return m.matches();
        }
        catch (Exception ex)
        {
        	Logger.getLogger(getClass()).info("Invalid e-mail provided: '" + input + "'", ex);
        }
        
        return false;
	}
	
	public void submit()
	{
		submitFeatureWish();
		// The wish is sent first, so it goes out on both paths.
		if (!fAlreadySubscribedButton.getSelection())
		{
			subscribeAddress();
		}
		else
		{
			fNewsletterSubscriptionInfo.recordAlreadySubscribed();
			closeInterface();
		}
	}
	
	public void subscribeAddress()
	{
		if (fAddressText == null || fAddressText.isDisposed())
		{
			return;
		}
		
		String emailAddress = fAddressText.getText();
		// Checked again because this public method can run without the button's rule; an empty
		// field shows an error and stops here.
		if (!isValidMailAddress(emailAddress))
		{
			displayMessage(
					fI18n.format(Messages.START_DIALOG_NEWSLETTER_NO_ADDRESS_TITLE),
					fI18n.format(Messages.START_DIALOG_NEWSLETTER_NO_ADDRESS_MESSAGE),
					SWT.ICON_ERROR);
			return;
		}
		
		String listID;
		String groupID;
		if (ObriVik.runsInGerman())
		{
			listID = "YOUR_LIST_ID";
			groupID = "YOUR_GROUP_ID_DE";
		}
		else
		{
			listID = "YOUR_LIST_ID";
			groupID = "YOUR_GROUP_ID_EN";
		}
		
		try
		{
			// If this throws, nothing is recorded and the form stays open behind the error
			// message.
			CleverReachSubmit.submitAddress(emailAddress, listID, groupID);
			fNewsletterSubscriptionInfo.recordNewsletterSubscribed(emailAddress);
			
			displayMessage(
					fI18n.format(Messages.START_DIALOG_NEWSLETTER_SUCCESS_TITLE),
					fI18n.format(Messages.START_DIALOG_NEWSLETTER_SUCCESS_MESSAGE),
					SWT.ICON_INFORMATION);
			
			closeInterface();
		}
		catch (Exception e)
		{
			Logger.getLogger(OfferNewsletterPage.class).error("Failed to subscribe '" + emailAddress + "' to the ObriVik newsletter.", e);
			displayMessage(
					fI18n.format(Messages.START_DIALOG_NEWSLETTER_ERROR_TITLE),
					fI18n.format(Messages.START_DIALOG_NEWSLETTER_ERROR_MESSAGE),
					SWT.ICON_ERROR);
		}
	}
	
	public void submitFeatureWish()
	{
		// prevent multiple sending
		if (fFeedbackSent)
		{
			return;
		}
		
		if (fFeatureText == null || fFeatureText.isDisposed())
		{
			return;
		}
		// A blank wish sends nothing and leaves fFeedbackSent false, so a later call with text
		// still sends.
		if (fFeatureText.getText().trim().length() == 0)
		{
			return;
		}
		
		String text = fFeatureText.getText();
		// append valid e-mail address
		if (fAddressText != null && !fAddressText.isDisposed())
		{
			String eMail = fAddressText.getText();
			if (isValidMailAddress(eMail))
			{
				text += " (by " + eMail + ")";
			}
		}
		
		ObriVik.sendFeedback("ObriVik feature wish", "", text, false, false, false);
		// Set only after sendFeedback has returned.
		fFeedbackSent = true;
	}
}
