/*
 * Asks, through an OptionsDialog with leading and trailing message text, what to do with tracked
 * changes when tracking stops: keep them, accept them all or reject them all. addOptions builds
 * one radio button per QuitOption, and selecting a button stores its option in fQuitOption.
 * Callers read the choice with getQuitOption once the dialog has closed.
 */
package com.obrivik.ui.swt.changes;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.dialogs.OptionsDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class QuitTrackingDialog extends OptionsDialog {

    public static enum QuitOption {
        DO_NOTHING,
        ACCEPT_ALL_CHANGES,
        REJECT_ALL_CHANGES,
    }

    /**
     * Preselected choice, and also the result if the user confirms without touching the buttons.
     */
    private QuitOption fQuitOption = QuitOption.DO_NOTHING;

    public QuitTrackingDialog(I18n i18n, Shell parentShell) {
        super(parentShell,
                i18n,
                i18n.format(Messages.CHANGES_QUIT_TRACKING),
                i18n.format(Messages.CHANGES_QUIT_MESSAGE_LEADING),
                i18n.format(Messages.CHANGES_QUIT_MESSAGE_TRAILING));
    }

    @Override
    protected void addOptions(Composite optionsParent) {
        // One radio button per constant, in declaration order; only the one equal to fQuitOption
        // starts selected.
        for (QuitOption quitOption : QuitOption.values()) {
            Button optionButton = addRadioButtonOption(optionsParent, quitOption);
            if (optionButton!=null && quitOption==fQuitOption) {
                optionButton.setSelection(true);
            }
        }
    }

    private Button addRadioButtonOption(Composite optionsParent,
        final QuitOption option) {
        String text;
        switch (option) {
            case DO_NOTHING:
                text = fI18n.format(Messages.CHANGES_QUIT_DO_NOTHING);
                break;
            case ACCEPT_ALL_CHANGES:
                text = fI18n.format(Messages.CHANGES_QUIT_ACCEPT_ALL);
                break;
            case REJECT_ALL_CHANGES:
                text = fI18n.format(Messages.CHANGES_QUIT_REJECT_ALL);
                break;
            default:
                // A constant without a label gets no button, and addOptions skips the null.
                return null;
        }

        Button button = new Button(optionsParent, SWT.RADIO);
        button.setText(text);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Records the option as soon as its button is selected.
                setQuitOption(option);
            }
        });
        return button;
    }

    private void setQuitOption(QuitOption quitOption) {
        fQuitOption = quitOption;
    }

    public final QuitOption getQuitOption() {
        return fQuitOption;
    }

    @Override
    protected boolean getOkEnabled() {
        // OK stays enabled because fQuitOption always holds a value, DO_NOTHING by default.
        return true;
    }

}
