/*
 * Shows the newsletter subscription form in a modeless dialog created without a parent shell,
 * leaving the form logic to a NewsletterSubscriptionUI built from the global settings. The dialog
 * hands the Subscribe button to that UI and forwards OK to its submit method. The UI closes the
 * dialog through its closeInterface hook, so pressing OK alone never closes it.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.startdialog.NewsletterSubscriptionInfo;
import com.obrivik.ui.swt.startdialog.NewsletterSubscriptionUI;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class NewsletterSubscriptionDialog extends TitledDialog
{
  private final NewsletterSubscriptionUI fSubscriptionUI;
  
  public NewsletterSubscriptionDialog(Shell shell, I18n i18n)
  {
    super((Shell)null, i18n, Messages.NEWSLETTER_SUBSCRIPTION_DIALOG_TITLE);
    
    setShellStyle(SWT.TITLE | SWT.MIN);
    // open() returns at once instead of running a modal event loop.
    this.setBlockOnOpen(false);

    fSubscriptionUI = new NewsletterSubscriptionUI(fI18n, new NewsletterSubscriptionInfo(ObriVik.getGlobalSettings()))
    {
      @Override
      protected void closeInterface()
      {
        // The only path that closes the dialog after a submit, since okPressed does not call
        // close.
        NewsletterSubscriptionDialog.this.close();
      }
    };
  }
  
  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite composite = (Composite)super.createDialogArea(parent);
    
    GridLayout layout = new GridLayout(1, false);
    layout.horizontalSpacing = 25;
    layout.verticalSpacing = 15;
    layout.marginWidth = 15;
    layout.marginHeight = 15;
    composite.setLayout(layout);

    int controlWidth = WidgetFactory.getScaledSize(350);
    fSubscriptionUI.createInterface(composite, controlWidth, false);
    
    return composite;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent)
  {
    Button subscribeButton = createButton(parent, IDialogConstants.OK_ID, fI18n.format(Messages.START_DIALOG_NEWSLETTER_SUBSCRIBE), true); 
    // Starts disabled; the dialog keeps no reference to it after handing it to the subscription
    // UI.
    subscribeButton.setEnabled(false);
    fSubscriptionUI.setSubmitButton(subscribeButton);
    
    createButton(parent, IDialogConstants.CANCEL_ID, fI18n.format(Messages.GENERAL_CANCEL), false);
  }

  @Override
  protected void okPressed()
  {
    // Replaces the inherited close-on-OK behaviour with a submit.
    fSubscriptionUI.submit();
  }  
}
