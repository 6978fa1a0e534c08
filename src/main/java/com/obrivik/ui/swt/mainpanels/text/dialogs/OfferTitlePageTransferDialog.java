/*
 * Asks the user to pick one title page from the given names, showing one radio button per array
 * entry under an explanatory label. Selecting a radio stores its array index, and
 * updateButtonAvailability enables the transfer button only while an index is stored. The index
 * starts at -1, so the button is created disabled. After the dialog closes, getSelectedTitlePage
 * reports the chosen index, or -1 if none was picked.
 */
package com.obrivik.ui.swt.mainpanels.text.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class OfferTitlePageTransferDialog extends MessageDialog {

    private final I18n fI18n;
    private final String[] fAvailableTitlePages;
    private Button fTransferButton;
    /**
     * Index into fAvailableTitlePages of the chosen radio button; -1 means none.
     */
    private int fSelectedTitlePage;

    public OfferTitlePageTransferDialog(Shell shell, I18n i18n, String[] availableTitlePages) {
        // Title, image and message are null here because the title is set in configureShell and
        // the body in createDialogArea. The transfer button comes first and is the default (index
        // 0).
        super(shell, null, null, null, MessageDialog.NONE, new String[] {
            i18n.format(Messages.OFFER_TITLE_PAGE_TRANSFER_DIALOG_BUTTON_TRANSFER),
            i18n.format(Messages.OFFER_TITLE_PAGE_TRANSFER_DIALOG_BUTTON_SHOW)
        }, 0);
        fSelectedTitlePage = -1;
        fI18n = i18n;
        fAvailableTitlePages = availableTitlePages;
        setShellStyle(SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(fI18n.format(Messages.OFFER_TITLE_PAGE_TRANSFER_DIALOG_TITLE));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = new Composite(parent, SWT.NONE);
        dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        dialogArea.setLayout(new GridLayout());

        Label tempLabel = new Label(dialogArea, SWT.WRAP);
        tempLabel.setText(fI18n.format(Messages.OFFER_TITLE_PAGE_TRANSFER_DIALOG_TEXT));

        for (int i = 0; i < fAvailableTitlePages.length; i++) {
            Button tempButton = new Button(dialogArea, SWT.RADIO);
            // Each entry's name is put in place of the %TextLevel% placeholder of the localized
            // label.
            tempButton.setText(fI18n.format(Messages.OFFER_TITLE_PAGE_TRANSFER_DIALOG_EDIT_LABEL).replaceAll("%TextLevel%", fAvailableTitlePages[i]));

            final int tempIndex = i;

            tempButton.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent event) {
                    // SWT radio buttons also fire a selection event when they lose the selection,
                    // so only the newly selected button records its index.
                    if (((Button) event.widget).getSelection()) {
                        fSelectedTitlePage = tempIndex;
                        updateButtonAvailability();
                    }
                }
            });
        }

        return dialogArea;
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button button = super.createButton(parent, id, label, defaultButton);

        // MessageDialog uses each button's array index as its id, so the first (transfer) button
        // has id 0, which equals IDialogConstants.OK_ID.
        if (id == IDialogConstants.OK_ID) {
            fTransferButton = button;
            updateButtonAvailability();
        }

        return button;
    }

    /**
     * Enables the transfer button once a title page is selected.
     */
    private void updateButtonAvailability() {
        // The guard covers calls made before the button exists or after it is disposed. The dialog
        // area is built before the buttons, so the call from createButton disables the button
        // while nothing is selected.
        if ((fTransferButton != null) && !fTransferButton.isDisposed()) {
            fTransferButton.setEnabled(fSelectedTitlePage >= 0);
        }
    }

    /**
     * Returns the index into the array passed to the constructor; it stays -1 if no radio was
     * chosen and keeps its value after the dialog closes.
     */
    public int getSelectedTitlePage() {
        return fSelectedTitlePage;
    }
}
