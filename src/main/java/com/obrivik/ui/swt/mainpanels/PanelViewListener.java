package com.obrivik.ui.swt.mainpanels;

/**
 * This listener interface can be implemented and added to a panel view by
 * instances around/in the panel views to get notified about user interaction.
 */
public interface PanelViewListener {

  /**
   * Called whenever the given main panel is activated in the given panel view.
   * 
   * @param panelView
   *          the panel view for which the main panel got activated
   * @param mainPanel
   *          the main panel which got activated
   */
  void mainPanelActivated(PanelView panelView, MainPanel mainPanel);

  /**
   * Called whenever a panel view fullscreen is requested.
   * 
   * @param panelView
   *          the panel view for which to request this operation
   */
  void panelViewFullscreenRequested(PanelView panelView);

  /**
   * Called whenever a panel view minimize is requested.
   * 
   * @param panelView
   *          the panel view for which to request this operation
   */
  void panelViewMinimizeRequested(PanelView panelView);

  /**
   * Called whenever a panel view maximize is requested.
   * 
   * @param panelView
   *          the panel view for which to request this operation
   */
  void panelViewMaximizeRequested(PanelView panelView);

  /**
   * Called whenever a panel view restore is requested.
   * 
   * @param panelView
   *          the panel view for which to request this operation
   */
  void panelViewRestoreRequested(PanelView panelView);

  /**
   * Called whenever a panel view duplication is requested.
   * 
   * @param panelView
   *          the panel view for which to request this operation
   */
  void panelViewDuplicateRequested(PanelView panelView);

  /**
   * Called whenever a panel view gets closed.
   * 
   * @param panelView
   *          the panel view for which the main panel gets closed
   */
  void panelViewClosed(PanelView panelView);
}
