/*
 * Binds a list of JFace actions to an SWT combo with one item per action in list order, so item i
 * always stands for action i. Choosing an item runs its action, and whenever any action's checked
 * state changes the combo selects the first checked action. One shared property listener is
 * registered on every action and removed from all of them when the combo is disposed.
 */
package com.obrivik.ui.swt.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ActionCombo {
    /**
     * The varargs array is wrapped as a fixed-size list view, while the collection form copies its
     * input into a new list.
     */
    public ActionCombo(Composite parent, int style, IAction... actions) {
        init(parent, style, Arrays.asList(actions));
    }

    public ActionCombo(Composite parent, int style, Collection<IAction> actions) {
        init(parent, style, new ArrayList<IAction>(actions));
    }

    public Combo getCombo() { return fCombo; }

    private void init(Composite parent, int style, List<IAction> actions) {
        fCombo = new Combo(parent, style);
        fActions = actions;
        fActionListener = new IPropertyChangeListener() {
            @Override 
            public void propertyChange(PropertyChangeEvent event) {
                if (IAction.CHECKED.equals(event.getProperty())) {
                    updateCombo();
                }
            }
        };
        
        // Item texts are read once here, so later text changes on the actions are not shown.
        String[] items = new String[fActions.size()];
        for (int i = 0; i < items.length; ++i) {
            IAction action = fActions.get(i);
            items[i] = action.getText();
            action.addPropertyChangeListener(fActionListener);
        }
        fCombo.setItems(items);
        fCombo.addSelectionListener(new SelectionAdapter() {
            @Override 
            public void widgetSelected(SelectionEvent event) {
                comboSelectionChanged();
            }
        });
        fCombo.addDisposeListener(new DisposeListener() {
            @Override 
            public void widgetDisposed(DisposeEvent event) {
                for (IAction action : fActions) {
                    action.removePropertyChangeListener(fActionListener);
                }
                fActionListener = null;
            }
        });
        updateCombo();
    }

    private void comboSelectionChanged() {
        int selection = fCombo.getSelectionIndex();
        // An index of -1 means no item is selected, so nothing runs.
        if (selection < 0) {
            return;
        }
        fActions.get(selection).run();
    }

    /**
     * Selects the first checked action. If none is checked the combo keeps its current selection,
     * and if several are checked the lowest index wins.
     */
    private void updateCombo() {
        int count = fActions.size();
        for (int i = 0; i < count; ++i) {
            if (fActions.get(i).isChecked()) {
                fCombo.select(i);
                break;
            }
        }
    }

    private Combo fCombo;
    private List<IAction> fActions;
    private IPropertyChangeListener fActionListener;
}
