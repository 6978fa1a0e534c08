/*
 * Groups an array of property contributions under one drop-down option menu, placed either on a
 * tool bar or inside a menu. Each constructor builds the menu, asks every contribution to fill it,
 * and attaches it to the host manager. Later calls only switch the menu's enabled and visible
 * state, or ask the contributions whether they own a given editor.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.ToolBarMenuManager;

import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;

public class PropertyContributionsEditor
{
    private final BetterMenuManager             fOptionMenu;
    private final PropertyContribution[]        fContributions;
    
    /**
     * Tool bar form: the contributions fill the menu before it is added, and the forced update
     * afterwards makes the tool bar show the new item.
     */
    public PropertyContributionsEditor(ToolBarManager toolBarManager, String name, String optionMenuID, String menuImageHandle, String tooltip,
            boolean newString, PropertyContribution[] contributions)
    {
        fContributions = contributions;
        ToolBarMenuManager optionMenu = new ToolBarMenuManager(name, optionMenuID, menuImageHandle, newString);
        optionMenu.setToolTipText(tooltip);
        fOptionMenu = optionMenu;
        init(contributions);
        toolBarManager.add(fOptionMenu);
        toolBarManager.update(true);
    }
    
    /**
     * Menu form: no tooltip is set, and the menu is added to its parent before the contributions
     * fill it.
     */
    public PropertyContributionsEditor(MenuManager menuManager, String name, String optionMenuID, String menuImageHandle, PropertyContribution[] contributions)
    {
        fContributions = contributions;
        fOptionMenu = new BetterMenuManager(name, IconFactory.getIcon(menuImageHandle), optionMenuID);
        menuManager.add(fOptionMenu);
        init(contributions);
    }
    
    private void init(PropertyContribution[] contributions)
    {
        for (PropertyContribution contribution : contributions)
        {
            contribution.fill(fOptionMenu);
        }
    }
    
    /**
     * Does nothing, because each constructor has already placed the menu.
     */
    public final void fill(ContributionManager contributionManager)
    {
    }
    
    public final void setEnabled(boolean enabled)
    {
        fOptionMenu.setEnabled(enabled);
    }
    
    public final void setVisible(boolean visible)
    {
        fOptionMenu.setVisible(visible);
    }
    
    /**
     * This editor never reports or takes keyboard focus, so both focus methods always return
     * false.
     */
    public boolean hasKeyboardFocus()
    {
        return false;
    }
    
    public boolean grabKeyboardFocus()
    {
        return false;
    }
    
    /**
     * Returns true as soon as any contribution claims the editor; an empty contributions array
     * gives false.
     */
    public final boolean hasEditor(PropertyEditor editor)
    {
        for (PropertyContribution contribution : fContributions)
        {
            if (contribution.hasEditor(editor))
            {
                return true;
            }
        }
        return false;
    }
}
