/*
 * Supplies the full list of elements that filters select from.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.model.ScriptElementList;

public interface ElementSource {

  public ScriptElementList getAllElements();

}
