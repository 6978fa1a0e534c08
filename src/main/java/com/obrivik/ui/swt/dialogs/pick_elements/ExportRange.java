/*
 * Three export ranges: everything, the active element, or a range.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

public enum ExportRange {

  ALL,
  ACTIVE_ELEMENT,
  RANGE;

}
