/*
 * Wraps a JFace Action in an SWT button and keeps the two in step. The button type follows the
 * action style. A change to the action's checked state updates the button's selection, and a click
 * writes the button's selection back to the action before running it. The property listener is
 * removed when the button is disposed, so the action stops calling into the disposed widget.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ActionButton {
    public ActionButton(Composite parent, final Action action) {
        fAction = action;
        switch (fAction.getStyle()) {
        case IAction.AS_RADIO_BUTTON:
            fButton = new Button(parent, SWT.RADIO);
            break;
        case IAction.AS_CHECK_BOX:
            fButton = new Button(parent, SWT.CHECK);
            break;
        case IAction.AS_PUSH_BUTTON:
        // Any other action style becomes a plain push button.
        default:
            fButton = new Button(parent, SWT.PUSH);
            break;
        }
        // The text is copied once here; afterwards only the CHECKED property is followed, so later
        // text changes do not reach the button.
        fButton.setText(fAction.getText());
        fActionListener = new IPropertyChangeListener() {
            @Override 
            public void propertyChange(PropertyChangeEvent event) {
                if (IAction.CHECKED.equals(event.getProperty())) {
                    updateButton();
                }
            }
        };
        fAction.addPropertyChangeListener(fActionListener);
        fButton.addSelectionListener(new SelectionAdapter() {
            @Override 
            public void widgetSelected(SelectionEvent event) {
                buttonSelectionChanged();
            }
        });
        fButton.addDisposeListener(new DisposeListener() {
            @Override 
            public void widgetDisposed(DisposeEvent event) {
                fAction.removePropertyChangeListener(fActionListener);
                fActionListener = null;
            }
        });
        updateButton();
    }

    public Button getButton() { return fButton; }

    private void buttonSelectionChanged() {
        // The checked state is set before run so the action sees the new state. For a push button
        // SWT reports no selection, so the action is set unchecked.
        fAction.setChecked(fButton.getSelection());
        fAction.run();
    }

    private void updateButton() {
        fButton.setSelection(fAction.isChecked());
    }

    private final Action fAction;
    private final Button fButton;
    private IPropertyChangeListener fActionListener;
}
