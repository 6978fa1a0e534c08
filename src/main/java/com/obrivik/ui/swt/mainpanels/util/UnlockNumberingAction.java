/*
 * Builds a push-button action that removes locked numbering, either from one element or
 * document-wide when no element is given. Its label is picked from the element and the document's
 * active levels, and updateText re-derives it when those flags change. run wraps an
 * UnlockNumberingEdit in an UndoableEditEvent and passes it to the document.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.Messages;
import com.obrivik.edit.UnlockNumberingEdit;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.undo.UndoableEditEvent;

import org.eclipse.jface.action.Action;

/**
 * Action that unlocks the numbering for the whole document if this
 * action was registered for the document itself, or for a single element
 * if this action was registered for a script element.
 */
public class UnlockNumberingAction extends Action
{

  final ScriptDocument fDocument;
  /**
   * Null means the action covers the whole document.
   */
  final ScriptElement  fElement;



  public UnlockNumberingAction(ScriptDocument document)
  {
    this(document, null);
  }



  public UnlockNumberingAction(ScriptDocument document, ScriptElement element)
  {
    super(getLockAllElementsString(document, element), AS_PUSH_BUTTON);

    fDocument = document;
    fElement = element;
  }



  @Override
  public void run()
  {
    // The edit gets the ACTION_ form of the text, not the menu text shown on the action.
    String actionLabel = getLockAllElementsStringAction(fDocument, fElement);
    UnlockNumberingEdit edit;
    
    if (fElement != null)
      edit = new UnlockNumberingEdit(fDocument, fElement, actionLabel);
    else
      edit = new UnlockNumberingEdit(fDocument, actionLabel);
    
    // The edit reaches the document as an event with this action as its source.
    fDocument.undoableEditHappened(new UndoableEditEvent(this, edit));
  }
  
  
  public void updateText()
  {
    setText(getLockAllElementsString(fDocument, fElement));
  }
  
  
  static private String getLockAllElementsString(ScriptDocument document,
      ScriptElement element)
  {
    I18n i18n = document.getI18n();
    
    if (element != null)
      return i18n.format(Messages.ACTION_UNLOCK_NUMBERING);
    
    // Steps plus scenes or frames selects the general text, steps alone the steps text. Any other
    // case, such as steps off and frames on, or no level active, falls through to the scenes text.
    if (document.isLevelStepsActivated() &&
       (document.isLevelScenesActivated() || document.isLevelFramesActivated()))
      return i18n.format(Messages.MENU_UNLOCK_NUMBERING_ALL);

    if (document.isLevelStepsActivated())
      return i18n.format(Messages.MENU_UNLOCK_NUMBERING_ALL_STEPS);

    return i18n.format(Messages.MENU_UNLOCK_NUMBERING_ALL_SCENES);
  }
  
  
  /**
   * Uses the same selection as getLockAllElementsString, but with the ACTION_ message keys.
   */
  static public String getLockAllElementsStringAction(ScriptDocument document,
      ScriptElement element)
  {
    I18n i18n = document.getI18n();
    
    if (element != null)
      return i18n.format(Messages.ACTION_UNLOCK_NUMBERING);

    if (document.isLevelStepsActivated() &&
       (document.isLevelScenesActivated() || document.isLevelFramesActivated()))
      return i18n.format(Messages.ACTION_UNLOCK_NUMBERING_ALL);

    if (document.isLevelStepsActivated())
      return i18n.format(Messages.ACTION_UNLOCK_NUMBERING_ALL_STEPS);

    return i18n.format(Messages.ACTION_UNLOCK_NUMBERING_ALL_SCENES);
  }
  
  
}
