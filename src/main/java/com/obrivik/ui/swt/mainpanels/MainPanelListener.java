package com.obrivik.ui.swt.mainpanels;

/**
 * Listener that informs when a main panel changed visual/logical state.
 */
public interface MainPanelListener
{
    /**
     * Called when the dynamic name of the main panel has changed.
     * 
     * @param pSender The main panel for which the dynamic name changed.
     */
    public void mainPanelDynamicNameChanged(MainPanel pSender);
    

    /**
     * Called when the color of the panel has changed.
     */
    public void mainPanelColorChanged(MainPanel pSender);
    

    /**
     * Called when the actions available for this panel have changed.
     */
    public void mainPanelActionsChanged(MainPanel pSender);

    
    /**
     * Called when the required element levels of the panel change, which may
     * change the visible element levels.
     */
    public void requiredElementLevelsChanged(MainPanel pSender);
}
