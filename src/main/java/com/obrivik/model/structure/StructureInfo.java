/*
 * Read-only view of a document's structure settings, with model names and element labels localized
 * through I18n.
 */
package com.obrivik.model.structure;

import com.obrivik.i18n.I18n;

public interface StructureInfo
{
    StepLabel getStepLabel();

    StructureModelType getStructureModelType();
    String getStructureModelName(I18n i18n);
    String getStructureElementLabel(I18n i18n);

}
