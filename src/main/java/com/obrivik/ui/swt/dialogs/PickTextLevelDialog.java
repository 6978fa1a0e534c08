package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.validation.FeatureSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog allows the user to click one of a set of radio buttons to pick one of a set of values presented by the dialog.
 *
 */
public class PickTextLevelDialog extends TitledDialog {

    /** The index of the currently picked option; -1 means none picked (yet). */
    private int fPickedOptionIndex = -1;

    /** The descriptive message shown as the leading message. */
    private final String fMainMessage;

    /** The informational message shown as the trailing message. */
    private final String fInfoMessage;

    /** The labels to be displayed next to the radio buttons. */
    private final String[] fAvailableLevels;

    /** A flag indicating whether the dialog can be cancelled. */
    private final boolean fAllowCancel;

    /**
     * A flag indicating whether a check box is presented that offers to
     * deactivate other levels.
     */
    private final boolean fOfferOtherLevelDeactivation;

    /**
     * A flag indicating whether other levels will be deactivated. Only
     * meaningful when {@link #fOfferOtherLevelDeactivation} equals {@code
     * true}.
     */
    private boolean fDeactivateOtherLevels = false;

    /**
     * Construct a pick text level dialog, with default options for step, scene,
     * and frame level.
     * @param parentShell
     *            the parent shell.
     * @param i18n
     *            internationalization support.
     * @param panelName
     *            the name of the panel.
     * @param allowCancel
     *            cancel allowed yes/no.
     */
    public PickTextLevelDialog(Shell parentShell, I18n i18n, String panelName, boolean allowCancel) {
        // Default labels in this order, so a picked index of 0, 1 or 2 means steps, scenes or
        // frames.
        this(
            parentShell,
            i18n,
            panelName,
            allowCancel,
            new String[] {
                i18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_STEPS),
                i18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_SCENES),
                i18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_FRAMES) });
    }

    /**
     * Constructs a main message for the dialog.
     * @param i18n
     *            internationalization support.
     * @param panelName
     *            the panel name to use in the message.
     * @return a main message for the dialog.
     */
    private static String constructMainMessage(I18n i18n, String panelName) {
        // Fills the %PanelName% placeholder of the localized message with the given panel name.
        return i18n.format(Messages.PICK_TEXT_LEVEL_DIALOG_MESSAGE).replaceAll("%PanelName%", panelName);
    }

    /**
     * Constructs an information message for the dialog.
     * @param i18n
     *            internationalization support.
     * @return an information message for the dialog.
     */
    private static String constructInfoMessage(I18n i18n) {
        FeatureSet.Version version = ObriVik.getFeatureSet().getVersion();

        // Only the PRO edition gets the concurrent-levels note. Every other edition gets the
        // single-level note, with the application name and the edition's enum name filled in.
        if (version.equals(FeatureSet.Version.PRO)) {
            return i18n.format(Messages.PICK_TEXT_LEVEL_DIALOG_INFO_CONCURRENT_LEVELS);
        } else {
            return i18n.format(Messages.PICK_TEXT_LEVEL_DIALOG_INFO_SINGLE_LEVEL).replaceAll("%AppName%", "ObriVik")
                .replaceAll("%Version%", version.name());
        }
    }

    /**
     * Construct a pick text level dialog.
     *
     * @param parentShell
     *            the parent shell.
     * @param i18n
     *            internationalization support.
     * @param panelName
     *            the name of the panel.
     * @param allowCancel
     *            cancel allowed yes/no.
     * @param availableLevels
     *            the labels to be displayed next to the radio buttons.
     */
    public PickTextLevelDialog(Shell parentShell, I18n i18n, String panelName, boolean allowCancel,
            String[] availableLevels) {
        // Uses the standard title and messages, and never offers the deactivate-other-levels check
        // box.
        this(parentShell, i18n, i18n.format(Messages.PICK_TEXT_LEVEL_DIALOG_TITLE), constructMainMessage(i18n, panelName),
            constructInfoMessage(i18n), allowCancel, availableLevels, false);
    }

    /**
     * Construct a pick text level dialog.
     *
     * @param parentShell
     *            the parent shell.
     * @param i18n
     *            internationalization support.
     * @param title
     *            the dialog title.
     * @param mainMessage
     *            the main message.
     * @param infoMessage
     *            the info message.
     * @param allowCancel
     *            cancel allowed yes/no.
     * @param availableLevels
     *            the labels to be displayed next to the radio buttons.
     * @param offerOtherLevelDeactivation
     *            a flag indicating whether a check box is presented that offers to
     *            deactivate other levels.
     */
    public PickTextLevelDialog(Shell parentShell, I18n i18n, String title, String mainMessage, String infoMessage,
            boolean allowCancel, String[] availableLevels, boolean offerOtherLevelDeactivation) {
        // availableLevels should not be empty. With no radio buttons the OK button is never
        // enabled, and without cancel the dialog cannot be left.
        super(parentShell, i18n, title);

        fMainMessage = mainMessage;
        fInfoMessage = infoMessage;
        fAvailableLevels = availableLevels;
        fAllowCancel = allowCancel;
        fOfferOtherLevelDeactivation = offerOtherLevelDeactivation;

        if (!fAllowCancel) {
            // Clearing SWT.CLOSE removes the window's close control. Together with
            // canHandleShellCloseEvent, this leaves OK as the only way out when cancel is not
            // allowed.
            setShellStyle(getShellStyle() & ~SWT.CLOSE);
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite outerContainer = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.marginHeight = 20;
        layout.verticalSpacing = 15;
        layout.marginWidth = 30;
        outerContainer.setLayout(layout);

        // Use a read-only StyledText as the message label.
        StyledText messageControl = new StyledText(outerContainer, SWT.WRAP);
        messageControl.setText(fMainMessage);
        // Read-only and disabled, so the text shows no caret and takes no focus. The background
        // below then makes it look like a label.
        messageControl.setEditable(false);
        messageControl.setEnabled(false);

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.widthHint = 300;
        messageControl.setLayoutData(data);

        // Remove control colors so that the control appears like a label.
        final Color background = outerContainer.getBackground();
        messageControl.setBackground(background);

        // Reset each time the area is built, so the index reflects only a pick made in this dialog
        // area and stays -1 until a radio is selected.
        fPickedOptionIndex = -1;
        for (int i = 0; i < fAvailableLevels.length; i++) {
            final Button radio = new Button(outerContainer, SWT.RADIO);
            radio.setText(fAvailableLevels[i]);

            // A copy of the loop index that the listener can capture, since i itself changes each
            // round.
            final int finalIndex = i;
            radio.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    fPickedOptionIndex = finalIndex;
                    // The first pick enables OK. Nothing disables it again, because a radio group
                    // cannot be left with no selection by the user.
                    getButton(IDialogConstants.OK_ID).setEnabled(true);
                }
            });
        }

        final Label label = new Label(outerContainer, SWT.WRAP);
        data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.widthHint = 300;
        label.setLayoutData(data);
        label.setBackground(background);
        label.setFont(WidgetFactory.getSystemSmallFont());
        label.setText(fInfoMessage);

        if (fOfferOtherLevelDeactivation) {
            final Button deactivateOtherLevels = new Button(outerContainer, SWT.CHECK);
            // Starts from the field's value, which is false unless it was changed before the area
            // was built.
            deactivateOtherLevels.setSelection(fDeactivateOtherLevels);
            deactivateOtherLevels.setText(fI18n.format(Messages.PICK_TEXT_LEVEL_DIALOG_DEACTIVATE_OTHER_LEVELS));
            deactivateOtherLevels.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The field is updated on every toggle, so its value can still be read after
                    // the widgets are disposed.
                    fDeactivateOtherLevels = deactivateOtherLevels.getSelection();
                }
            });
        }

        return outerContainer;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, fI18n.format(Messages.GENERAL_OK), true);

        // Without cancel the button bar holds only OK, which stays disabled until a level is
        // picked.
        if (fAllowCancel) {
            createButton(parent, IDialogConstants.CANCEL_ID, fI18n.format(Messages.GENERAL_CANCEL), false);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        // Override to adjust the OK button's initial enabled state.
        Button button = super.createButton(parent, id, label, defaultButton);

        // Disabled here rather than in createButtonsForButtonBar, so it covers any path that
        // creates the OK button.
        if (id == IDialogConstants.OK_ID) {
            // Initially disabled, wait for the user to select a level.
            button.setEnabled(false);
        }
        return button;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean canHandleShellCloseEvent() {
        // Closing the shell, for example with Escape or the window's close control, is handled
        // only when cancel is allowed.
        return fAllowCancel;
    }

    /**
     * Returns the index of the option that was picked by the user. It is only meaningful after this dialog is closed.
     * @return the index of the picked option.
     */
    public int getOptionIndex() {
        // Returns -1 if the dialog was closed before any radio was selected.
        return fPickedOptionIndex;
    }

    /**
     * Returns a flag indicating whether levels besides the level in which an
     * item was added should be deactivated. Only meaningful after this dialog
     * has been closed.
     *
     * @return a flag indicating whether other levels should be deactivated.
     */
    public boolean getDeactivateOtherLevels() {
        return fDeactivateOtherLevels;
    }
}
