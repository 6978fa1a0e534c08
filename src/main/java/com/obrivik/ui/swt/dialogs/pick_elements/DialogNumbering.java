/*
 * Dialog numbering modes, in the order the numbering combo lists them.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

public enum DialogNumbering {
  
  NONE,
  GLOBAL,
  PER_CHARACTER;
  
}
