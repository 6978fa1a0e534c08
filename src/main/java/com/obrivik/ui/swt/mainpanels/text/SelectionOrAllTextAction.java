/*
 * Provides the base for text actions that work on the editor selection, or on the whole document
 * when nothing is selected. run checks that the panel has a generator, reads the selection, and
 * asks for confirmation only when the selection is empty. It then calls the subclass's perform
 * with the action label and the range.
 */
package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.util.IconAction;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public abstract class SelectionOrAllTextAction extends IconAction {
    private final TextPanel fTextPanel;
    private final String    fDialogTitle;
    private final String    fDialogBody;

    /**
     * Label of the confirming button; it sits at index 1 in the dialog, after Cancel.
     */
    private final String fDialogAction;

    public SelectionOrAllTextAction(String text, String tooltip, String icon, TextPanel textPanel,
                                    String dialogTitle, String dialogBody, String dialogAction) {
        super(text, tooltip, icon, AS_PUSH_BUTTON);
        this.fTextPanel = textPanel;
        this.fDialogTitle = dialogTitle;
        this.fDialogBody = dialogBody;
        this.fDialogAction = dialogAction;
    }

    @Override
    public final void run() {
        // The panel may have no generator yet; in that case the click does nothing, with no
        // dialog.
        TextGenerator textGenerator = fTextPanel.getGenerator();
        if (textGenerator == null) {
            return;
        }
        TextSelection selection = textGenerator.getEditor().getSelection();
        if (selection == null || selection.getLength() == 0) {
            // Buttons are Cancel at index 0 and the action at index 1; the default index 0 makes
            // Cancel the preselected choice.
            MessageDialog dialog = new MessageDialog(Display.getCurrent().getActiveShell(), fDialogTitle, null,
                                                     fDialogBody, MessageDialog.CONFIRM, new String[] {
                fTextPanel.getI18n().format(Messages.GENERAL_CANCEL), fDialogAction
            }, 0);
            // Only pressing the action button returns 1; Cancel and any other way of closing the
            // dialog abort.
            if (dialog.open() != 1) {
                return;
            }
            //No selection and the user confirmed: apply to the whole document
            selection = new TextSelection(0, textGenerator.getDocument().getTextLength());
        }
        // getText() is the action's label, which is passed as the actionName parameter.
        perform(textGenerator, getText(), selection);
    }

    /**
     * Triggered when user clicks on button/menu
     * @param textGenerator text generator
     * @param actionName name of the action (button/menu text)
     * @param selection selection to apply to
     */
    protected abstract void perform(TextGenerator textGenerator, String actionName, TextSelection selection);
}
