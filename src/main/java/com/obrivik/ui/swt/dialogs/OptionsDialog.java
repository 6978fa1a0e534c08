package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Superclass for dialogs that offer some options to the user.
 *
 */
public abstract class OptionsDialog extends TitledDialog {

    /** Leading message line to show, may be {@code null}. */
    private final String fLeadingMessage;

    /** Trailing message line to show, may be {@code null}. */
    private final String fTrailingMessage;

    /**
     * Create the dialog.
     * @param parentShell
     *            the parent shell, or <code>null</code> to create a top-level
     *            shell.
     * @param i18n
     *            internationalization support.
     * @param title
     *            the dialog title.
     * @param leadingMessage
     *            a leading message line to show, may be <code>null</code>.
     * @param trailingMessage
     *            a trailing message line to show, may be <code>null</code>.
     */
    protected OptionsDialog(Shell parentShell, I18n i18n, String title, String leadingMessage, String trailingMessage) {
        super(parentShell, i18n, title);

        fLeadingMessage = leadingMessage;
        fTrailingMessage = trailingMessage;
    }

    /** {@inheritDoc} */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite outerContainer = new Composite(parent, SWT.NONE);

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        outerContainer.setLayoutData(data);

        // The default GridLayout has one column, so each child gets its own row, top to bottom in
        // creation order.
        GridLayout layout = new GridLayout();
        // Margins and spacing come from overridable hooks, so subclasses can tune them without
        // replacing this method.
        layout.marginHeight = getMarginHeight();
        layout.verticalSpacing = getVerticalSpacing();
        layout.marginWidth = getMarginWidth();
        outerContainer.setLayout(layout);

        // A null or empty leading message creates no label at all, not an empty row.
        if ((fLeadingMessage != null) && (fLeadingMessage.length() > 0)) {
            Label label = new Label(outerContainer, SWT.WRAP);
            label.setText(fLeadingMessage);
            data = new GridData(SWT.FILL, SWT.FILL, true, false);
            // A wrapping label needs a width hint. Without one it asks for the width of its whole
            // text on a single line.
            data.widthHint = 300;
            label.setLayoutData(data);
        }

        // Called between the two optional messages, so subclass options always sit between leading
        // and trailing text.
        addOptions(outerContainer);

        if ((fTrailingMessage != null) && (fTrailingMessage.length() > 0)) {
            Label label = new Label(outerContainer, SWT.WRAP);
            label.setFont(WidgetFactory.getSystemSmallFont());
            label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
            label.setText(fTrailingMessage);
            data = new GridData(SWT.FILL, SWT.FILL, true, false);
            // Scaled, so that on a display with a scale factor of 2 the hint becomes about 600
            // pixels.
            data.widthHint = WidgetFactory.getScaledSize(300);
            label.setLayoutData(data);
        }

        return outerContainer;
    }

    /**
     * Return the width of the container's margin, in pixels.
     * @return the width of the container's margin.
     */
    protected int getMarginWidth() {
        // Sizes go through getScaledSize so margins follow the display scaling; 30 is the unscaled
        // value.
        return WidgetFactory.getScaledSize(30);
    }

    /**
     * Return the height of the container's margin, in pixels.
     * @return the height of the container's margin.
     */
    protected int getMarginHeight() {
        return WidgetFactory.getScaledSize(20);
    }

    /**
     * Return the height of the vertical spacing between the widgets
     * in the container, in pixels.
     * @return the height of the vertical spacing.
     */
    protected int getVerticalSpacing() {
        return WidgetFactory.getScaledSize(15);
    }

    /**
     * Allows subclasses to add their own options to the given parent.
     * @param parent
     *            the parent composite to add the new controls to.
     */
    protected abstract void addOptions(Composite parent);

    /**
     * Hook for providing default OK button enabled state.
     *
     * @return <code>true</code> if the OK button should be enabled, or
     *         <code>false</code> otherwise.
     */
    protected abstract boolean getOkEnabled();

    /**
     * Update the OK button enabled state to match the current state.
     */
    protected void updateOkButtonEnabled() {
        // getButton returns null before the button bar exists, and the button may already be
        // disposed. Both cases are skipped.
        Button ok = getButton(IDialogConstants.OK_ID);
        if ((ok != null) && !ok.isDisposed()) {
            ok.setEnabled(getOkEnabled());
        }
    }

    /**
     * Create buttons that will appear in the button bar of the
     * dialog.
     * @param parent
     *            the parent composite
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, fI18n.format(Messages.GENERAL_OK), true);
        createButton(parent, IDialogConstants.CANCEL_ID, fI18n.format(Messages.GENERAL_CANCEL), false);
    }

    /** {@inheritDoc} */
    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        // Override to adjust the OK button's initial enabled state.
        Button button = super.createButton(parent, id, label, defaultButton);
        // Applies getOkEnabled at creation time; later changes must go through
        // updateOkButtonEnabled.
        if (id == IDialogConstants.OK_ID) {
            button.setEnabled(getOkEnabled());
        }

        return button;
    }
}
