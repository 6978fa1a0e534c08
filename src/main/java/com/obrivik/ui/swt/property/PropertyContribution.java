package com.obrivik.ui.swt.property;

import java.util.List;

import org.eclipse.jface.action.ContributionManager;

/**
 * A group of menu or toolbar items that edit properties, filled into a menu or toolbar as a whole.
 */
public interface PropertyContribution
{
    /**
     * Adds the items of this contribution to the target menu or toolbar.
     */
    void fill(ContributionManager target);

    /**
     * @return true if the editor is one of the editors behind this contribution
     */
    boolean hasEditor(PropertyEditor editor);

    /**
     * Adds the editors behind this contribution to the list.
     */
    void addEditors(List<PropertyEditor> target);
}
