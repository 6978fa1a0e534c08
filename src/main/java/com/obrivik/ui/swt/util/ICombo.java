/*
 * Lists the combo operations callers rely on whatever widget implements them: editing the item
 * list, choosing an item by index, reading and setting the text, focus and enabled state,
 * registering listeners and checking disposal; getControl returns the SWT control behind the
 * combo.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

/**
 * Interface for various Combobox implementations.
 */
public interface ICombo {
    int getStyle();
    void add(String text);
    void remove(int itemIndex);
    void removeAll();
    int getItemCount();
    String getItem(int itemIndex);
    void select(int itemIndex);
    int getSelectionIndex();
    void setText(String text);
    String getText();
    void setEnabled(boolean enabled);
    boolean isFocusControl();
    boolean setFocus();
    void addListener(int event, Listener listener);
    void addSelectionListener(SelectionListener listener);
    void removeSelectionListener(SelectionListener listener);
    /**
     * Sets a character range within the text field, unlike select, which chooses a list item.
     */
    void setSelection(int start, int end);
    boolean isDisposed();
    Control getControl();
}
