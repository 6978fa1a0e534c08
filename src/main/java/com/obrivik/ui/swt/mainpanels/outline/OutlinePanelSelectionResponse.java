package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.edit.ScriptElementSelectionResponse;

/**
 * Selection response for the outline panel.
 */
public class OutlinePanelSelectionResponse extends ScriptElementSelectionResponse {

}
