package com.obrivik.ui.swt.pagedtext;

import org.eclipse.swt.internal.SWTEventListener;

/**
 * Classes which implement this interface provide a method
 * that deals with changes of the caret offset
 * <p>
 * After creating an instance of a class that implements
 * this interface it can be added to a widget using the
 * <code>addCaretListener</code> method and removed using
 * the <code>removeCaretListener</code> method.
 * When the caret offset changes the widget sends a
 * caret event containing the new offset to the listener's
 * <code>caretMoved</code> method.
 * </p>
 *
 * @see CaretEvent
 */
public interface CaretListener extends SWTEventListener {

/**
 * Invoked once per caret offset change; the new position is read from event.caretOffset, which is
 * copied from the sending event's end field.
 */
public void caretMoved(CaretEvent event);
}
