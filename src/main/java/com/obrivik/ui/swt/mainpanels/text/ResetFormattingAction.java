/*
 * Adds a menu or toolbar action that strips formatting from the text in the panel's editor. The
 * inherited run picks the selection, or the whole document after a confirmation dialog. perform
 * then applies a style cleanup handler to that range through the generator.
 */
package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.operations.OperationHandlerStyleCleanup;
import com.obrivik.ui.swt.text.TextSelection;

public class ResetFormattingAction extends SelectionOrAllTextAction {
    public ResetFormattingAction(TextPanel textPanel) {
        this(textPanel, textPanel.getI18n());
    }

    /**
     * The I18n is taken as a parameter so every localized super argument can use it; no local
     * variable can be declared before the super call.
     */
    private ResetFormattingAction(TextPanel textPanel, I18n i18n) {
        super(i18n.format(Messages.TEXTS_RESET_FORMATTING), "reset formatting", null, textPanel,
              i18n.format(Messages.TEXTS_RESET_FORMATTING_RESET_ALL_TITLE), i18n
                  .format(Messages.TEXTS_RESET_FORMATTING_RESET_ALL_MESSAGE),
              i18n.format(Messages.TEXTS_RESET_FORMATTING_RESET_ALL_BUTTON));
    }

    @Override
    protected void perform(TextGenerator textGenerator, String text, TextSelection selection) {
        // For the whole-document case, start is 0 and end is the document's text length, as built
        // by the base class.
        textGenerator
            .performTextRangeOperation(text, selection.getStart(), selection.getEnd(),
                                       new OperationHandlerStyleCleanup());
    }
}
