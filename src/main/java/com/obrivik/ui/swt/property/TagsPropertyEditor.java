/*
 * Groups several option editors into one menu, either a ToolBarMenuManager with icons and a
 * tooltip added to a tool bar, or a BetterMenuManager added to a plain menu. Each constructor
 * builds the menu, has init fill it from the editors, and attaches it to the given manager.
 * hasEditor tells callers whether a given editor belongs to this group.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.ToolBarMenuManager;

import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;

public class TagsPropertyEditor {
    /**
     * Holds the caller's array itself, not a copy; hasEditor searches it.
     */
    private final OptionPropertyActionEditor[] fEditors;
    private final BetterMenuManager fOptionMenu;

    //toolBarManager, label, name, iconfile, tooltip, showlabel, fEditors
    //added to the tool bar manager
    public TagsPropertyEditor(ToolBarManager contribution, String label, String name, String iconFile, String tooltip, boolean showLabel, OptionPropertyActionEditor[] editors) {
        fEditors = editors;

        // One icon file yields the normal, hover and disabled icons.
        ToolBarMenuManager menu = new ToolBarMenuManager(label, name, IconFactory.getIcon(iconFile), IconFactory.getHoverIcon(iconFile), IconFactory.getDisabledIcon(iconFile), showLabel);
        menu.setToolTipText(tooltip);

        fOptionMenu = menu;

        init(editors);

        contribution.add(fOptionMenu);
        // Forcing the update makes the tool bar rebuild, so the newly added menu shows at once.
        contribution.update(true);
    }

    //menuManager, label, name, iconFile, editors
    public TagsPropertyEditor(MenuManager contribution, String label, String name, String iconFile, OptionPropertyActionEditor[] editors) {
        fEditors = editors;

        BetterMenuManager menu = new BetterMenuManager(label, IconFactory.getIcon(iconFile), name);

        fOptionMenu = menu;

        // Unlike the tool bar constructor, the menu is attached before it is filled.
        contribution.add(fOptionMenu);

        init(editors);
    }

    //fills the menu with each editor's items, separated from one another
    private void init(OptionPropertyActionEditor[] editors) {
        for (int i = 0; i < editors.length; i++) {
            if (i > 0) {
                // A separator goes before every editor except the first, so three editors give two
                // separators; an empty array leaves the menu empty.
                fOptionMenu.add(new Separator());
            }

            editors[i].fill(fOptionMenu);
        }
    }

    public final void fill(ContributionManager manager) {
    }

    public final void setEnabled(boolean enabled) {
        // Enables or disables the whole menu at once, not each editor.
        fOptionMenu.setEnabled(enabled);
    }

    public boolean hasKeyboardFocus() {
        return false;
    }

    public boolean grabKeyboardFocus() {
        return false;
    }

    //checks if any of the editors of this class are the one passed in
    public final boolean hasEditor(PropertyEditor editor) {
        for (OptionPropertyActionEditor e : fEditors) {
            // Compares by identity, so a distinct but equal editor gives false.
            if (e == editor) {
                return true;
            }
        }
        return false;
    }
}
