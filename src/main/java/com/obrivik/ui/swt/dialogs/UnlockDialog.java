/*
 * Lets the user enter a license code in a single-line field, below which come an info text and two
 * links that open localized addresses through the operating system's default program. Every edit
 * of the field is copied into fLicenseText. A caller can therefore preset the code with
 * setLicenseText before opening and read it with getLicenseText after the dialog has closed and
 * its widgets are disposed. OK and Cancel keep the default Dialog behaviour, so the return value
 * of open tells which one was pressed.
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UnlockDialog extends TitledDialog {

    /**
     * Holds a widget only while the dialog area exists; the caller reads the code from
     * fLicenseText instead.
     */
    private Text fLicenseInput;
    
    /**
     * Starts as an empty string, not null, so getLicenseText always returns a String.
     */
    private String fLicenseText = "";
    

    public UnlockDialog(Shell shell, I18n i18n) 
    {
        super(shell, i18n, Messages.UNLOCK_DIALOG_TITLE);
    }


    @Override
    protected Control createDialogArea(Composite parent) 
    {
        Composite composite = (Composite) super.createDialogArea(parent);
        // The default dialog area uses a one-column GridLayout. Two columns put the label and the
        // input side by side, and every later row spans both.
        GridLayout layout = (GridLayout) composite.getLayout();
        layout.numColumns = 2;
        layout.verticalSpacing = 15;
        
        // Label
        Label li = new Label(composite, SWT.NONE);
        li.setText(fI18n.format(Messages.UNLOCK_DIALOG_LICENSE_CODE));
        
        // Input
        fLicenseInput = new Text(composite, SWT.SINGLE | SWT.BORDER);

        GridData input_layout = new GridData(SWT.FILL, SWT.FILL, true, false);
        fLicenseInput.setLayoutData(input_layout);

        // Fills the field from any value set through setLicenseText before the area was built.
        fLicenseInput.setText(fLicenseText);

        fLicenseInput.addModifyListener(new ModifyListener() 
        {
            @Override
            public void modifyText(ModifyEvent arg0) 
            {
                // Aktuellen Inputwert speichern
                fLicenseText = UnlockDialog.this.fLicenseInput.getText();
            }
        });

        // Info
        Label lb = new Label(composite, SWT.WRAP);
        GridData layout2 = new GridData(GridData.CENTER, SWT.FILL, true, false);
        layout2.horizontalSpan = 2;
        // Limits the wrapping info label to 350 pixels, so it breaks into lines instead of
        // widening the dialog.
        layout2.widthHint = 350;
        lb.setLayoutData(layout2);
        lb.setFont(WidgetFactory.getSystemSmallFont());

        lb.setText(fI18n.format(Messages.UNLOCK_DIALOG_LICENSE_CODE_INFO));
        
        // Lost licence key link
        Link lostLicenseLink = 
               			new Link(composite, SWT.NONE);
        lostLicenseLink.setText(fI18n.format(Messages.UNLOCK_DIALOG_LOST_LICENSE));
        GridData layout3 = new GridData(GridData.BEGINNING, SWT.FILL, true, false);
        layout3.horizontalSpan = 2;
        lostLicenseLink.setLayoutData(layout3);

        lostLicenseLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
            	// Each link opens only the address from its own localized message.
            	openLostLicenseWebsite();
            }
        });

        
        // Product page link
        Link productLink = 
                                new Link(composite, SWT.NONE);
        productLink.setText(fI18n.format(Messages.UNLOCK_DIALOG_PRODUCT_PAGE_TEXT));
        GridData layout4 = new GridData(GridData.BEGINNING, SWT.FILL, true, false);
        layout4.horizontalSpan = 2;
        productLink.setLayoutData(layout4);

        productLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
                openProductWebsite();
            }
        });
        
        return composite;
    }


    @Override
    protected void createButtonsForButtonBar(Composite parent) 
    {
        createButton(parent, IDialogConstants.OK_ID, 
                fI18n.format(Messages.GENERAL_OK), true);
        createButton(parent, IDialogConstants.CANCEL_ID, 
                fI18n.format(Messages.GENERAL_CANCEL), false);
    }
    

    public void setLicenseText(String text) 
    {
        // Only the stored value changes; the field is filled from it when the dialog area is
        // created, so call this before open.
        fLicenseText = text;
    }
    
    
    public String getLicenseText() 
    {
        return fLicenseText;
    }
    
    
	private void openLostLicenseWebsite() {
		
		String url = fI18n.format(Messages.UNLOCK_DIALOG_LOST_LICENSE_LINK);
		// The target is read from the localized message, so each language can point to its own
		// page.
		Program.launch(url);
	}

	
	private void openProductWebsite() {
		
		String url = fI18n.format(Messages.UNLOCK_DIALOG_PRODUCT_PAGE_LINK);
		Program.launch(url);
	}
    

}
