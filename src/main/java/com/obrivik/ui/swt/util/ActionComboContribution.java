/*
 * Toolbar contribution that builds a read-only drop-down ActionCombo for a fixed list of actions
 * each time its control is requested.
 */
package com.obrivik.ui.swt.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ActionComboContribution extends ControlContribution {
    public ActionComboContribution(String id, IAction... actions) {
        super(id);
        fActions = Arrays.asList(actions);
    }

    public ActionComboContribution(String id, Collection<IAction> actions) {
        super(id);
        fActions = new ArrayList<IAction>(actions);
    }

    @Override protected Control createControl(Composite parent) {
        // The stored list goes to ActionCombo's Collection constructor, which copies it, so each
        // combo gets its own list.
        ActionCombo combo = new ActionCombo(parent, SWT.READ_ONLY | SWT.DROP_DOWN, fActions);

        return combo.getCombo();
    }

    private List<IAction> fActions;
}
