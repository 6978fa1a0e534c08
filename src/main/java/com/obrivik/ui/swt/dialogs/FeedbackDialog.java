/*
 * Collects a feedback or support message with a subject, an optional log attachment and an
 * optional reply address, and exposes the results through getters after the dialog closes. Widget
 * listeners copy each edit into plain fields, so the getters keep working once the widgets are
 * disposed. Constructor flags set the initial states: a crash forces the log on, and a support
 * request forces a reply address and locks the reply checkbox. buttonPressed keeps the dialog open
 * on Send while a reply is wanted but no address is entered. setReplyAddress must be called before
 * the dialog area is built to prefill the address field.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FeedbackDialog extends TitledDialog
{
  private String fSubject;

  /**
   * Kept across toggles of the reply checkbox: unchecking clears only the text field, and checking
   * it again restores this value into the field.
   */
  private String fReplyAddress = "";
  private String fFeedback = "";
  
  private boolean fRequireReplyAddress;
  private boolean fIsSupportRequest;
  private boolean fReplyWanted = false;
  private boolean fSendLog;
  private boolean fWasCrash;
  private boolean fMentionVoucher;
  
  /**
   * Set while code writes into the address field, so the modify listener does not overwrite
   * fReplyAddress with that text.
   */
  private boolean fIgnoreReplyAddressModification = false;
  
  private Text fSubjectText;
  private Text fFeedbackText;
  
  private Button fSendLogButton;
  
  private Button fReplyWantedButton;
  private Text fReplyAddressText;
  
  public FeedbackDialog(
      Shell parentShell, I18n i18n, String dialogTitle, String subject, 
      boolean wasCrash, boolean isSupportRequest, boolean requireReplyAddress, boolean mentionVoucher)
  {
    super(parentShell, i18n, dialogTitle);
    
    fSubject = subject;
    fWasCrash = wasCrash;
    
    // A support request always needs a reply address, whatever requireReplyAddress says.
    fRequireReplyAddress = requireReplyAddress || isSupportRequest;
    
    fIsSupportRequest = isSupportRequest;
    fMentionVoucher = mentionVoucher;
  }
  /* *****************************************************************************
   * 
   * 
   * UI
   * 
   *
   */
  protected boolean isResizable()
  {
    return true;
  }
  
  @Override
  protected void initializeBounds()
  {
    super.initializeBounds();
    
    // The minimum is the shell's preferred size, so the user can enlarge the resizable dialog but
    // not shrink it below its contents.
    getShell().setMinimumSize(getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT));
  }
  
  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite composite = (Composite)super.createDialogArea(parent);
    
    // The cast requires the superclass composite to use a GridLayout; it is widened to two columns
    // so each row below can span both.
    GridLayout gridLayout = (GridLayout)composite.getLayout();
    gridLayout.verticalSpacing = 10;
    gridLayout.horizontalSpacing = 25;
    gridLayout.numColumns = 2;
    gridLayout.makeColumnsEqualWidth = false;

    // Subject Row
    Composite subjectRow = new Composite(composite, SWT.NONE);
    subjectRow.setLayout(new GridLayout(2, false));
    GridData subjectRowData = new GridData(SWT.FILL, SWT.FILL, true, false);
    subjectRowData.horizontalSpan = 2;
    subjectRow.setLayoutData(subjectRowData);

    Label subjectLabel = new Label(subjectRow, SWT.NONE);
    subjectLabel.setText(fI18n.format(Messages.FEEDBACK_DIALOG_SUBJECT));

    fSubjectText = new Text(subjectRow, SWT.BORDER | SWT.SINGLE);
    // Prefills the caller's subject; later edits flow back into fSubject for getSubject.
    fSubjectText.setText(fSubject);
    fSubjectText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    fSubjectText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        fSubject = fSubjectText.getText();
      }
    });
    
    // Feedback row
    fFeedback = "";
    
    fFeedbackText = new Text(composite, SWT.V_SCROLL | SWT.BORDER | SWT.MULTI | SWT.WRAP);
    GridData feedbackCommentsData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL 
        | GridData.FILL_BOTH);
    feedbackCommentsData.horizontalSpan = 2;
    feedbackCommentsData.widthHint = 300;
    feedbackCommentsData.heightHint = 200;
    fFeedbackText.setLayoutData(feedbackCommentsData);
    fFeedbackText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        fFeedback = fFeedbackText.getText();
      }
    });
    
    // Crash log row
    fSendLog = fWasCrash;
    
    fSendLogButton = new Button(composite, SWT.CHECK);
    if(fWasCrash)
      fSendLogButton.setText(fI18n.format(Messages.FEEDBACK_DIALOG_INCLUDE_CRASHLOG));
    else
      fSendLogButton.setText(fI18n.format(Messages.FEEDBACK_DIALOG_INCLUDE_LOG));

    fSendLogButton.setSelection(fSendLog);
    // After a crash the log is always sent: the box starts checked and cannot be unchecked.
    if(fSendLog) fSendLogButton.setEnabled(false);
    fSendLogButton.addSelectionListener(new SelectionAdapter()
    {
      @Override public void widgetSelected(SelectionEvent e)
      {
        fSendLog = fSendLogButton.getSelection();
      }
    });
    GridData sendLogData = new GridData(SWT.FILL, SWT.FILL, true, false);
    sendLogData.horizontalSpan = 2;
    fSendLogButton.setLayoutData(sendLogData);

    // Reply row
    fReplyWanted = fRequireReplyAddress;
    
    fReplyWantedButton = new Button(composite, SWT.CHECK);
    if(fMentionVoucher)
      fReplyWantedButton.setText(fI18n.format(Messages.FEEDBACK_DIALOG_REWARD_OR_REPLY_WANTED));
    else
      fReplyWantedButton.setText(fI18n.format(Messages.FEEDBACK_DIALOG_REPLY_WANTED));
    fReplyWantedButton.setSelection(fReplyWanted);
    // Support requests lock the box checked; requireReplyAddress alone only starts it checked and
    // still lets the user clear it.
    fReplyWantedButton.setEnabled(!fIsSupportRequest);
    
    fReplyAddressText = new Text(composite, SWT.BORDER | SWT.SINGLE);
    fReplyAddressText.setMessage(fI18n.format(Messages.FEEDBACK_DIALOG_EMAIL_ADDRESS));
    fReplyAddressText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    fReplyAddressText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        if(fIgnoreReplyAddressModification) return;
        fReplyAddress = fReplyAddressText.getText();
      }
    });
    fReplyAddressText.setEnabled(fReplyWanted);
    // Shows the stored address only while a reply is wanted; with fReplyWanted false the field is
    // empty but fReplyAddress keeps its value.
    setReplyAddressIgnoreModification(fReplyWanted ? fReplyAddress : "");
    
    fReplyWantedButton.addSelectionListener(new SelectionAdapter()
    {
      @Override public void widgetSelected(SelectionEvent e)
      {
        fReplyWanted = fReplyWantedButton.getSelection();
        fReplyAddressText.setEnabled(fReplyWanted);
        setReplyAddressIgnoreModification(fReplyWanted ? fReplyAddress : "");
      }
    });
    
    // Info text

    Link link = new Link(composite, SWT.WRAP);
    link.setFont(WidgetFactory.getSystemSmallFont());
    link.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
    
    if(fIsSupportRequest)
      link.setText(fI18n.format(Messages.FEEDBACK_DIALOG_PRIVACY_STATEMENT_SUPPORT));
    else
      link.setText(fI18n.format(Messages.FEEDBACK_DIALOG_PRIVACY_STATEMENT_FEEDBACK));
    
    link.addSelectionListener(new SelectionAdapter()
    {
      @Override public void widgetSelected(SelectionEvent e)
      {
        // Clicking any link in the text opens the localized privacy target through the operating
        // system's default handler.
        Program.launch(fI18n.format(Messages.FEEDBACK_DIALOG_PRIVACY_LINK));
      }
    });

    GridData linkData = new GridData(SWT.FILL, SWT.FILL, true, false);
    linkData.widthHint = 300;
    linkData.horizontalSpan = 2;
    link.setLayoutData(linkData);
    
    return composite;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent)
  {
    // create OK and Cancel buttons by default
    createButton(parent, IDialogConstants.OK_ID, fI18n.format(Messages.FEEDBACK_DIALOG_SEND), true);
    createButton(parent, IDialogConstants.CANCEL_ID, fI18n.format(Messages.GENERAL_CANCEL), false);
  }

  @Override
  protected void buttonPressed(int buttonId)
  {
    if(buttonId == IDialogConstants.OK_ID)
    {
      // Blocks Send while a reply is wanted and the address is empty; the dialog stays open and
      // focus moves to the address field.
      if(fReplyWanted && ((fReplyAddress == null) || (fReplyAddress.length() == 0)))
      {
        MessageBox box = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
        box.setText(fI18n.format(Messages.FEEDBACK_DIALOG_REPLY_REQUIRED_TITLE));
        box.setMessage(fI18n.format(Messages.FEEDBACK_DIALOG_REPLY_REQUIRED_MESSAGE));
        box.open();
        
        if((fReplyAddressText != null) && !fReplyAddressText.isDisposed())
           fReplyAddressText.forceFocus();
      }
      else
      {
        // Only a Send that passes the check reaches the superclass, which closes the dialog with
        // the OK return code.
        super.buttonPressed(buttonId);
      }
    }
    else
      super.buttonPressed(buttonId);
  }
  
  public String getSubject()
  {
    return fSubject;
  }

  public void setReplyAddress(String replyAddress)
  {
    // Null is stored as an empty string because the value is later passed to Text.setText, which
    // rejects null.
    if(replyAddress != null)
      fReplyAddress = replyAddress;
    else
      fReplyAddress = "";
  }
  
  public String getReplyAddress()
  {
    // An address typed and then unchecked is not reported; callers get an empty string whenever no
    // reply is wanted.
    if(!fReplyWanted) return "";
    
    return fReplyAddress;
  }
  
  public boolean getSendLog()
  {
    return fSendLog;
  }
  
  public String getFeedback()
  {
    // Reset to empty each time the dialog area is built, so only text typed in this dialog
    // instance is returned.
    return fFeedback;
  }
  
  private void setReplyAddressIgnoreModification(String address)
  {
    try
    {
      fIgnoreReplyAddressModification = true;
      fReplyAddressText.setText(address);
    }
    finally
    {
      // Cleared in finally so later user edits are recorded even if setText throws.
      fIgnoreReplyAddressModification = false;
    }
  }
}
