/*
 * Shows a non-blocking JFace message dialog for a JobThread and turns the user's answer into the
 * thread's next job: closing with button 0 sets the proceed job, and any other return code sets
 * the cancel job. The message sits in an SWT Link, so http and https links open in the external
 * browser. Subclasses can adjust the shell through modifyShellStyle and configureShell.
 */
package com.obrivik.jobthread;

import com.obrivik.ui.swt.ObriVik;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class MessageUserPrompt extends UserPrompt
{
	private final Shell						fParentShell;
	private final boolean					fSearchBetterParentShell;
	private final String					fTitle;
	private final String					fMessage;
	private final int						fDialogImageType;
	private final String[]					fButtonLabels;
	private final Job						fProceedJob;
	private final Job						fCancelJob;


	public MessageUserPrompt(
				JobThread jobThread,
				Shell parentShell,
				boolean searchBetterParentShell,
				String title,
				String message,
				String[] buttonLabels,
				Job proceedJob,
				Job cancelJob)
	{
		// Public callers get the information icon; the package-level constructor lets JobThread
		// pass an error image type.
		this(jobThread, parentShell, searchBetterParentShell, title, message, MessageDialog.INFORMATION, buttonLabels, proceedJob, cancelJob);
	}
	
	MessageUserPrompt(
				JobThread jobThread,
				Shell parentShell,
				boolean searchBetterParentShell,
				String title,
				String message,
				int dialogImageType,
				String[] buttonLabels,
				Job proceedJob,
				Job cancelJob)
	{
		super(jobThread);
		fParentShell = parentShell;
		fSearchBetterParentShell = searchBetterParentShell;
		fTitle = title;
		fMessage = message;
		fDialogImageType = dialogImageType;
		fButtonLabels = buttonLabels;
		fProceedJob = proceedJob;
		fCancelJob = cancelJob;
	}

	public void open()
	{
		// A disposed parent shell drops the prompt without setting any next job; a null parent is
		// allowed.
		if (fParentShell != null && fParentShell.isDisposed())
			return;

		Shell betterParentShell = fParentShell;
		if (fSearchBetterParentShell)
			betterParentShell = bestParentShell(fParentShell);

		MessageDialog messageDialog = new MessageDialog(
												betterParentShell,
												fTitle,
												null,
												fMessage,
												fDialogImageType,
												fButtonLabels,
												0)
		{
			protected int getShellStyle()
			{
				return modifyShellStyle(super.getShellStyle());
			}

			protected void configureShell(Shell shell)
			{
				super.configureShell(shell);
				MessageUserPrompt.this.configureShell(shell);
			}
			
		    // Builds the image label as MessageDialog does but puts the message in a Link, whose
		    // width hint of 300 horizontal dialog units bounds the text. Clicks on link targets
		    // other than http or https are ignored.
		    protected Control createMessageArea(Composite composite)
		    {
				Image image= getImage();
				if (image != null)
				{
					imageLabel= new Label(composite, SWT.NULL);
					image.setBackground(imageLabel.getBackground());
					imageLabel.setImage(image);
					GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(imageLabel);
				}

				if (message != null)
				{
					Link link = new Link(composite, getMessageLabelStyle());
					link.setText(message);
					GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT).applyTo(link);

					link.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent event)
						{
							if (event.text != null && (event.text.startsWith("http://") || event.text.startsWith("https://")))
								ObriVik.openLinkInExternalBrowser(event.text);
						}});
				}
				return composite;
			}
			
			@Override
			public boolean close()
			{
				// Runs on every close path, so closing the window also picks a job; JFace reports
				// that as a nonzero code, which falls to the cancel job.
				if (getReturnCode() == 0)
					setNextJob(fProceedJob);
				else
					setNextJob(fCancelJob);
				return super.close();
			}
		};

		// Without blocking, open returns at once and the display thread keeps running; the answer
		// arrives only through close.
		messageDialog.setBlockOnOpen(false);
		messageDialog.open();
	}
	
	protected int modifyShellStyle(int defaultStyle)
	{
		return getShellStyle(defaultStyle);
	}
	
	protected void configureShell(Shell newShell)
	{
	}
	

	/**
	 * The result is always TITLE|BORDER, whatever defaultStyle holds, plus APPLICATION_MODAL while
	 * the start panel is open.
	 */
	public static int getShellStyle(int defaultStyle)
	{
		defaultStyle = SWT.TITLE | SWT.BORDER;
		if (ObriVik.isStartPanelOpen())
			defaultStyle |= SWT.APPLICATION_MODAL;
		return defaultStyle;
	}
}
