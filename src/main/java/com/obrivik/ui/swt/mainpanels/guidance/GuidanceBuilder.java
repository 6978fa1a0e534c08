package com.obrivik.ui.swt.mainpanels.guidance;

//=====================================================================================
/**
 * GuidanceBuilder provides the first/main part of the guidance given for a particular plot.
 */
public interface GuidanceBuilder {
    /**
     * Returns the <code>GuidancePart</code> containing the introduction for the navigation information.
     *
     * @return the introduction.
     */
    GuidancePart getFirstPart();
}
