/*
 * Adds report options to the character-picking dialog: checkboxes for parentheticals, all scenes
 * and script layout, plus a dialog-numbering combo. Each checkbox starts from its field and writes
 * back through its setter on every toggle. Callers can therefore preset the values before the
 * controls are created and read them through the getters at any time. Dialog numbering is held by
 * a DialogNumberingUI, whose default is NONE.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.ui.swt.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class CharactersReportOptionsDialog extends PickCharactersDialog {

  private DialogNumberingUI fDialogNumberingUI;
  private boolean fKeepParentheticals;
  private boolean fKeepScriptLayout;
  private boolean fKeepAllScenes;


  public CharactersReportOptionsDialog(final Shell shell, final I18n i18n, final String description, final String title, final String message, final ScriptDocument document) {
    super(shell, i18n, description, title, message, document);
    // Defaults: parentheticals kept, script layout and all scenes not kept.
    fKeepParentheticals = true;
    fKeepScriptLayout = false;
    fKeepAllScenes = false;

    fDialogNumberingUI = new DialogNumberingUI();
  }


  @Override
  protected void createExtraControls(final Composite composite) {
    // keep parentheticals
    final Button keepParentheticals = new Button(composite, SWT.CHECK);
    keepParentheticals.setText(fI18n.format(Messages.MAIN_WINDOW_REPORT_KEEP_PARENTHETICALS));
    // The initial state comes from the field, so a value set before createExtraControls runs shows
    // in the checkbox.
    keepParentheticals.setSelection(fKeepParentheticals);
    keepParentheticals.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        // The setter keeps the field in step with the checkbox, and the getters read only the
        // field, never the widget.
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
    // keep script layout
    final Button keepScriptLayout = new Button(composite, SWT.CHECK);
    keepScriptLayout.setText(fI18n.format(Messages.MAIN_WINDOW_REPORT_KEEP_SCRIPT_LAYOUT));
    keepScriptLayout.setSelection(fKeepScriptLayout);
    keepScriptLayout.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        setKeepScriptLayout(keepScriptLayout.getSelection());
      }
    });
    // add dialog number option
    fDialogNumberingUI.addInterface(composite, fI18n);
  }


  /**
   * Only stores the value in the helper; it shows in the combo only if called before
   * createExtraControls builds it.
   */
  public void setAddDialogNumbers(final DialogNumbering periodCharacter) {
    fDialogNumberingUI.setAddDialogNumbers(periodCharacter);
  }


  public DialogNumbering getAddDialogNumbers() {
    return fDialogNumberingUI.getAddDialogNumbers();
  }


  /**
   * A setter call after the controls exist changes the field but not the checkbox.
   */
  public void setKeepParentheticals(final boolean keep) {
    fKeepParentheticals = keep;
  }


  public boolean getKeepParentheticals() {
    return fKeepParentheticals;
  }


  public void setKeepScriptLayout(final boolean keep) {
    fKeepScriptLayout = keep;
  }


  public boolean getKeepScriptLayout() {
    return fKeepScriptLayout;
  }


  public void setKeepAllScenes(final boolean keep) {
    fKeepAllScenes = keep;
  }


  public boolean getKeepAllScenes() {
    return fKeepAllScenes;
  }

}
