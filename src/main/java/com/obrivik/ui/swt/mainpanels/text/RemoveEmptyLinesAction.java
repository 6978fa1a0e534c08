/*
 * Adds a menu or toolbar action that deletes empty lines from the text panel's editor. The base
 * class settles the range: the selection, or the whole document once the user confirms. perform
 * then hands that range to the generator with an empty-line removal handler.
 */
package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.operations.OperationHandlerRemoveEmptyLines;
import com.obrivik.ui.swt.text.TextSelection;

public class RemoveEmptyLinesAction extends SelectionOrAllTextAction {
    public RemoveEmptyLinesAction(TextPanel textPanel) {
        this(textPanel, textPanel.getI18n());
    }

    /**
     * The public constructor fetches the I18n first and passes it in here, so every localized
     * super argument can use it; a constructor must call super before any other statement.
     */
    private RemoveEmptyLinesAction(TextPanel textPanel, I18n i18n) {
        super(i18n.format(Messages.TEXTS_REMOVE_EMPTY_LINES), "reset formatting", null, textPanel,
              i18n.format(Messages.TEXTS_REMOVE_EMPTY_LINES_ALL_TITLE), i18n.format(Messages.TEXTS_REMOVE_EMPTY_LINES_ALL_MESSAGE),
              i18n.format(Messages.TEXTS_REMOVE_EMPTY_LINES_ALL_BUTTON));
    }

    @Override
    protected void perform(TextGenerator textGenerator, String text, TextSelection selection) {
        // The handler is created fresh for each run, and the action's own label is passed on as
        // the text argument.
        textGenerator
            .performTextRangeOperation(text, selection.getStart(), selection.getEnd(),
                                       new OperationHandlerRemoveEmptyLines());
    }
}
