/*
 * Declares seven plain constants; their ordinals follow declaration order, starting at zero.
 */
package com.obrivik.ui.swt.startdialog;

public enum StartWith {
  IDEA,
  STEP_OUTLINES,
  SCENE_OUTLINES,
  EXPOSE,
  TREATMENT,
  SCRIPT,
  CHARACTERS
}
