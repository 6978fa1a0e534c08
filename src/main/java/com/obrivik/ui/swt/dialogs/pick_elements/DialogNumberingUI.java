/*
 * Holds the dialog-numbering choice and can build a label and combo to edit it. The combo's
 * entries follow the DialogNumbering declaration order. The choice goes into the combo by ordinal
 * and comes back from the selected index through values().
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.MenuCombo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DialogNumberingUI {

  private DialogNumbering fAddDialogNumbers;


  public DialogNumberingUI() {
    fAddDialogNumbers = DialogNumbering.NONE;
  }


  public void addInterface(final Composite composite, final I18n i18n) {
    // A nested two-column grid with zero margins keeps the label and combo on one row.
    final Composite composite2 = new Composite(composite, SWT.NONE);
    composite2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    final GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    composite2.setLayout(layout);
    new Label(composite2, SWT.NONE).setText(i18n.format(Messages.MAIN_WINDOW_REPORT_DIALOG_NUMBERS_LABEL));
    final MenuCombo addDialogNumbers = new MenuCombo(composite2, i18n);
    // These three entries must stay in enum order, because selection uses ordinal() and
    // values()[index].
    addDialogNumbers.add(i18n.format(Messages.MAIN_WINDOW_REPORT_DIALOG_NUMBERS_NONE));
    addDialogNumbers.add(i18n.format(Messages.MAIN_WINDOW_REPORT_DIALOG_NUMBERS_GLOBAL));
    addDialogNumbers.add(i18n.format(Messages.MAIN_WINDOW_REPORT_DIALOG_NUMBERS_PER_CHARACTER));
    // The combo only picks up a value set before this call.
    addDialogNumbers.select(fAddDialogNumbers.ordinal());
    addDialogNumbers.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        // Index to value: picking the third entry, index 2, stores PER_CHARACTER.
        setAddDialogNumbers(addDialogNumbers.getSelectionIndex());
      }
    });
  }


  private void setAddDialogNumbers(final int index) {
    setAddDialogNumbers(DialogNumbering.values()[index]);
  }


  /**
   * Only the field changes; an existing combo keeps showing its old selection.
   */
  public void setAddDialogNumbers(final DialogNumbering periodCharacter) {
    fAddDialogNumbers = periodCharacter;
  }


  public DialogNumbering getAddDialogNumbers() {
    return fAddDialogNumbers;
  }

}
