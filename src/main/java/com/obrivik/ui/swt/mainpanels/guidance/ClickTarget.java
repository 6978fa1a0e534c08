package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * Callback for a clickable guidance element. mouseUp tells whether the release counts as a click.
 */
public interface ClickTarget {
    /**
     * Signalizes that the element has been clicked.
     */
    void mouseDown();


    /**
     * Signalizes that the mouse button was released.
     *
     * @param inside <code>true</code> if the click has been done inside of the widget and not canceled.
     */
    void mouseUp(boolean inside);

}
