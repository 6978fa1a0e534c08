/*
 * Declares four plain constants with no fields, constructors or methods attached.
 */
package com.obrivik.ui.swt.startdialog;

public enum StartMode {
  NEW_DOCUMENT,
  OPEN_DOCUMENT,
  IMPORT_DOCUMENT,
  OPEN_SAMPLE_DOCUMENT
}
