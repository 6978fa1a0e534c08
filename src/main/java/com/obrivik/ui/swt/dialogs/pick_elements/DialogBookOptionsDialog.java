/*
 * Option dialog for a dialog book report: checkboxes for prepending a title page, keeping
 * parentheticals and keeping all scenes, plus a dialog-numbering combo. Each checkbox is
 * initialized from its field and writes back through its setter whenever it is toggled. Values set
 * before addOptions runs therefore appear in the widgets, and the getters return the field state.
 * Numbering is delegated to a DialogNumberingUI, which starts at NONE.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.dialogs.OptionsDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class DialogBookOptionsDialog extends OptionsDialog {

  private DialogNumberingUI fDialogNumberingUI;
  private boolean fKeepParentheticals;
  private boolean fKeepAllScenes;
  private boolean fPrependTitlePage;


  public DialogBookOptionsDialog(final Shell shell, final I18n i18n, final String description, final String title, final String message) {
    super(shell, i18n, description, title, message);
    // All three checkbox options default to true here, unlike the character report options.
    fKeepParentheticals = true;
    fKeepAllScenes = true;
    fPrependTitlePage = true;

    fDialogNumberingUI = new DialogNumberingUI();
  }


  @Override
  protected void addOptions(final Composite composite) {
    // add title page
    final Button prependTitlePage = new Button(composite, SWT.CHECK);
    prependTitlePage.setText(fI18n.format(Messages.MAIN_WINDOW_REPORT_PREPEND_TITLEPAGE));
    // Setting the selection from the field lets a caller's earlier setPrependTitlePage show up in
    // the checkbox.
    prependTitlePage.setSelection(fPrependTitlePage);
    prependTitlePage.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        // Toggling updates the field at once, so the getter matches the checkbox without reading
        // the widget.
        setPrependTitlePage(prependTitlePage.getSelection());
      }
    });
    // keep parentheticals
    final Button keepParentheticals = new Button(composite, SWT.CHECK);
    keepParentheticals.setText(fI18n.format(Messages.MAIN_WINDOW_REPORT_KEEP_PARENTHETICALS));
    keepParentheticals.setSelection(fKeepParentheticals);
    keepParentheticals.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        setKeepParentheticals(keepParentheticals.getSelection());
      }
    });
    // keep all scenes
    final Button keepAllScenes = new Button(composite, SWT.CHECK);
    keepAllScenes.setText(fI18n.format(Messages.MAIN_WINDOW_REPORT_KEEP_ALL_SCENES));
    keepAllScenes.setSelection(fKeepAllScenes);
    keepAllScenes.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        setKeepAllScenes(keepAllScenes.getSelection());
      }
    });
    // add dialog number option
    fDialogNumberingUI.addInterface(composite, fI18n);
  }


  /**
   * Returns true unconditionally, so the options never keep OK from being enabled.
   */
  @Override
  protected boolean getOkEnabled() {
    return true;
  }


  /**
   * Stores the value in the helper only; call it before addOptions for the combo to show it.
   */
  public void setAddDialogNumbers(final DialogNumbering periodCharacter) {
    fDialogNumberingUI.setAddDialogNumbers(periodCharacter);
  }


  public DialogNumbering getAddDialogNumbers() {
    return fDialogNumberingUI.getAddDialogNumbers();
  }


  public void setKeepParentheticals(final boolean keep) {
    fKeepParentheticals = keep;
  }


  public boolean getKeepParentheticals() {
    return fKeepParentheticals;
  }


  public void setKeepAllScenes(final boolean keep) {
    fKeepAllScenes = keep;
  }


  public boolean getKeepAllScenes() {
    return fKeepAllScenes;
  }


  public void setPrependTitlePage(final boolean prepend) {
    fPrependTitlePage = prepend;
  }


  public boolean getPrependTitlePage() {
    return fPrependTitlePage;
  }

}
