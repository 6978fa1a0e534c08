package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.Messages;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.dialogs.SetElementNumberDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * Action for opening a dialog with which the user can enter a new numbering
 * for a specific script element.
 */
public class SetNumberingAction extends Action
{
  
  final ScriptDocument fDocument;

  final ScriptElement  fElement;



  public SetNumberingAction(ScriptDocument document, ScriptElement element)
  {
    // The element must not be null: the label is read from it here. The label is fixed at
    // construction from the element's lock state.
    super(getActionText(element), AS_PUSH_BUTTON);

    fDocument = document;
    fElement = element;
  }



  @Override
  public void run()
  {
    // Does nothing for a missing element, or for one whose root is not this document.
    if (fElement == null || fElement.getRootElement() != fDocument)
      return;

    String initialValue = fElement.getEnumerationString();
    // The dialog always receives a string; no numbering becomes "".
    if (initialValue == null)
      initialValue = "";

    // Create the dialog and open it:
    SetElementNumberDialog dlg = new SetElementNumberDialog(Display.getCurrent()
        .getActiveShell(), initialValue, fElement, fDocument
        .createEnumerationUpdater());

    if (dlg.open() != Window.OK)
      return;

    // If the user pressed "ok", get the value from the dialog:
    
    String newEnumerationValue = dlg.getNumber();
    // An empty entry is stored as null, which getActionText treats as not locked.
    if (newEnumerationValue != null && newEnumerationValue.length() == 0)
      newEnumerationValue = null;

    // Lock the numbering with the new value:
    fElement.setLockedEnumeration(newEnumerationValue);

    // Schedules the update and then runs it at once, so the new lock shows immediately.
    fDocument.scheduleEnumerationUpdate();
    fDocument.updateEnumeration();
  }
  


  private static String getActionText(ScriptElement element)
  {
    I18n i18n = element.getI18n();
    
    if (element.getLockedEnumeration() != null)
      return i18n.format(Messages.ACTION_CHANGE_NUMBERING);
    
    return i18n.format(Messages.ACTION_SET_NUMBERING);
  }

}
