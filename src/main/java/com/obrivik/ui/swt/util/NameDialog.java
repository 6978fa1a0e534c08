package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NameDialog extends Dialog {
    private final I18n fI18n;
    
    private Text fNameControl; //for input
    /**
     * Holds the initial name until close(), and the text in the field afterwards.
     */
    private String fName; //initial name, then the entered name
    private String fMessage;
    private String fShellTitle;

    /**
     * Creates a name entry dialog with the given shell as
     * parent and the specified message, title and initial name.
     * 
     * @param parentShell the parent shell
     * @param i18n Internationalization resource
     * @param shellTitle title of dialog
     * @param message the hint message shown in the empty input field
     * @param initialName the initial name, may be empty
     */
    public NameDialog(Shell parentShell, I18n i18n, String shellTitle, String message,
            String initialName) {
        super(parentShell);
        fI18n = i18n;
        fName = initialName;
        fMessage = message;
        fShellTitle = shellTitle;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(fShellTitle);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite contents = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        // No margin at the bottom. Only the top gets the standard vertical margin.
        layout.marginHeight = 0;
        layout.marginTop = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        contents.setLayout(layout);
        contents.setLayoutData(new GridData(GridData.FILL_BOTH));
        applyDialogFont(contents); //General dialog font
        
        Label label = new Label(contents, SWT.NONE);
        label.setText(fI18n.format(Messages.NAME_DIALOG_LABEL));
        
        fNameControl = new Text(contents, SWT.SINGLE | SWT.BORDER);
        GridData fileNameData = new GridData(SWT.FILL, GridData.CENTER, true, false);
        // Measured before any text is set. The field is therefore at least 100 pixels wide, or as
        // wide as an empty field prefers if that is more.
        fileNameData.widthHint = Math.max(100, fNameControl.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        fNameControl.setLayoutData(fileNameData);
        // The hint is only visible while the field is empty.
        fNameControl.setMessage(fMessage);
        // SWT rejects null text, so initialName must not be null. An empty string is allowed.
        fNameControl.setText(fName);
        // Everything is preselected, so typing replaces the initial name.
        fNameControl.selectAll();
        fNameControl.setFocus();
        
        return contents;
    }
    
    /**
     * Returns the name input by the user.
     * 
     * @return the name
     */
    public String getName() {
        return fName;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#close()
     */
    @Override
    public boolean close() {
        // Reads the field before super.close() disposes the widgets. This runs on both OK and
        // cancel, so getName() returns the edited text either way. It assumes createDialogArea()
        // has already run.
        fName = fNameControl.getText();
        return super.close();
    }
    
}
