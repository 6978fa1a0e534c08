package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.edit.ScriptElementSelectionResponse;

/**
 * Response to selection of elements of the script structure in the text view.
 * 
 */
public class TextPanelSelectionResponse extends ScriptElementSelectionResponse {
}
