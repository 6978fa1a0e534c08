package com.obrivik.ui.swt;

/**
 * Callback for document windows being opened or closed.
 */
public interface ObriVikListener {
    public void documentWindowOpened(DocumentWindow window);
    public void documentWindowClosed(DocumentWindow window);
}
