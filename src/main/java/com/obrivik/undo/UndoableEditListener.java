/*
 * Listener interface with a single callback that receives each UndoableEditEvent.
 */
package com.obrivik.undo;

import java.util.EventListener;

public interface UndoableEditListener extends EventListener
{
    public void undoableEditHappened(UndoableEditEvent e);
}
