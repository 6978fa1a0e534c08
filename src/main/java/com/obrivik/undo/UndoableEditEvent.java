/*
 * Event that pairs a source object with one UndoableEdit, which listeners read back through
 * getEdit; there is no setter, so the edit stays fixed.
 */
package com.obrivik.undo;

import java.util.EventObject;

public class UndoableEditEvent extends EventObject
{
    private UndoableEdit myEdit;
    
    public UndoableEditEvent(Object src, UndoableEdit edit) {
        super(src);
        myEdit = edit;
    }
    
    public UndoableEdit getEdit() {
        return myEdit;
    }
}
