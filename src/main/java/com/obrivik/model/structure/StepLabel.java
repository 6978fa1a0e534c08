/*
 * Enumerates step label kinds and turns each one into localized text through the model-level
 * message keys.
 */
package com.obrivik.model.structure;

import com.obrivik.i18n.I18n;

public enum StepLabel
{
    STEP,
    PART,
    SEQUENCE,
    BEAT,
    STATION;

    public static String getLocalizedName(I18n i18n, StepLabel label)
    {
        // Each listed constant selects its own key; STEP reaches the default branch, and a null
        // label makes the switch throw NullPointerException.
        switch (label)
        {
        case PART:
            return i18n.format(com.obrivik.model.Messages.STEP_LABEL_PART);
        case SEQUENCE:
            return i18n.format(com.obrivik.model.Messages.STEP_LABEL_SEQUENCE);
        case BEAT:
            return i18n.format(com.obrivik.model.Messages.STEP_LABEL_BEAT);
        case STATION:
            return i18n.format(com.obrivik.model.Messages.STEP_LABEL_STATION);
        default:
            return i18n.format(com.obrivik.model.Messages.STEP_LABEL_STEP);
        }
    }
}
