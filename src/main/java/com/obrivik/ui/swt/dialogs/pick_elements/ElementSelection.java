/*
 * Turns a filter widget's selection index into its list of elements.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.model.ScriptElement;

import java.util.List;

public interface ElementSelection {

  public int getSelectionCount();
  public List<ScriptElement> getElements(final int selectionIndex);

}
