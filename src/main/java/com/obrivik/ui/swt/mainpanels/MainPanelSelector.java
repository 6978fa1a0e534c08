package com.obrivik.ui.swt.mainpanels;

/**
 * Implemented by containers that decide which main panels they may host.
 */
public interface MainPanelSelector
{
    /**
     * Returns whether the specified main panel may be placed within the
     * owner composite/widget of this MainPanelSelector.
     * 
     * @param pPanel The main panel to check whether it can be added.
     */
    public boolean acceptsMainPanel(MainPanel pPanel);
}
