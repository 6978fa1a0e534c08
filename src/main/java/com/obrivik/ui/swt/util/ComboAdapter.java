/*
 * Lets code written against ICombo drive a native SWT Combo. Each method passes its call straight
 * to the wrapped combo, which the constructor sets and which never changes. getCombo and
 * getControl both return that same widget. No state is kept apart from the combo itself, so any
 * item, text, selection or listener set through this adapter lives only in the widget.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

/**
 * Makes a native SWT {@link Combo} usable where an {@link ICombo} is expected.
 */
public class ComboAdapter implements ICombo {

    private final Combo fCombo;

    /**
     * The combo is not checked for null, so a null combo fails only when a method is first called.
     */
    public ComboAdapter(Combo combo) {
        fCombo = combo;
    }

    public Combo getCombo() {
        return fCombo;
    }

    @Override
    public int getStyle() {
        return fCombo.getStyle();
    }

    @Override
    public void add(String text) {
        fCombo.add(text);
    }

    @Override
    public void remove(int itemIndex) {
        fCombo.remove(itemIndex);
    }

    @Override
    public void removeAll() {
        fCombo.removeAll();
    }

    @Override
    public int getItemCount() {
        return fCombo.getItemCount();
    }

    @Override
    public String getItem(int itemIndex) {
        return fCombo.getItem(itemIndex);
    }

    /**
     * In SWT, Combo.select ignores an index out of range and sends no selection event to
     * listeners.
     */
    @Override
    public void select(int itemIndex) {
        fCombo.select(itemIndex);
    }

    @Override
    public int getSelectionIndex() {
        return fCombo.getSelectionIndex();
    }

    @Override
    public void setText(String text) {
        fCombo.setText(text);
    }

    @Override
    public String getText() {
        return fCombo.getText();
    }

    @Override
    public void setEnabled(boolean enabled) {
        fCombo.setEnabled(enabled);
    }

    @Override
    public boolean isFocusControl() {
        return fCombo.isFocusControl();
    }

    @Override
    public boolean setFocus() {
        return fCombo.setFocus();
    }

    @Override
    public void addListener(int event, Listener listener) {
        fCombo.addListener(event, listener);
    }

    @Override
    public void addSelectionListener(SelectionListener listener) {
        fCombo.addSelectionListener(listener);
    }

    @Override
    public void removeSelectionListener(SelectionListener listener) {
        fCombo.removeSelectionListener(listener);
    }

    /**
     * The start and end offsets of the text selection travel as the x and y of a Point, the form
     * Combo.setSelection takes.
     */
    @Override
    public void setSelection(int start, int end) {
        fCombo.setSelection(new Point(start, end));
    }

    /**
     * Once the combo is disposed, SWT throws its widget-disposed error from every other call, so
     * callers check this first.
     */
    @Override
    public boolean isDisposed() {
        return fCombo.isDisposed();
    }

    @Override
    public Control getControl() {
        return fCombo;
    }
}
