package com.obrivik.ui.swt.util;

import org.eclipse.jface.action.Action;

/**
 * We use this action as an expand item to increase the toolbar height on
 * windows systems.
 */
public class FixToolBarHeightOnWindowsAction extends Action 
{
    /**
     * Creates a disabled action with an id and a blank label.
     * 
     * @param aActionId
     * The identifier of this action.
     */
    public FixToolBarHeightOnWindowsAction(String aActionId)
    {
        // The label is a single space rather than empty. The action is disabled, so it cannot be
        // triggered.
        super(" ");
        setId(aActionId);
        setEnabled(false);
    }
}
