package com.obrivik.ui.swt.mainpanels.annotations;

import com.obrivik.edit.ScriptElementSelectionResponse;

/**
 * Selection response for the annotations panel.
 */
public class AnnotationPanelSelectionResponse extends ScriptElementSelectionResponse {

}
