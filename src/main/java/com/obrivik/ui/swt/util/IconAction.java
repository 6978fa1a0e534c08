/*
 * Defines a JFace action whose normal, hover and disabled images are looked up in IconFactory by
 * an icon name. If no icon name is given, the action id is used instead.
 */
package com.obrivik.ui.swt.util;

import com.obrivik.ui.swt.icons.IconFactory;

import org.eclipse.jface.action.Action;

/**
 * Action whose images are taken from the IconFactory by icon name.
 */
public class IconAction extends Action {
    private String fIconName;
    
    /**
     * Uses the id as the icon name, so the id must also name an existing icon.
     */
    public IconAction(String text, String id) {
        this(text, id, id);
    }
    
    public IconAction(String text, String id, String icon) {
        super(text);
        setId(id);
        setIcon(icon);
    }

    public IconAction(String text, String id, int style) {
        this(text, id, id, style);
    }
    
    public IconAction(String text, String id, String icon, int style) {
        super(text, style);
        setId(id);
        setIcon(icon);
    }

    /**
     * Sets all three image descriptors together, and a null name clears all of them so no image
     * from an earlier icon stays behind.
     */
    public void setIcon(String icon) {
        if (icon != null) {
            setImageDescriptor(IconFactory.getIcon(icon));
            setHoverImageDescriptor(IconFactory.getHoverIcon(icon));
            setDisabledImageDescriptor(IconFactory.getDisabledIcon(icon));
        } else {
            setImageDescriptor(null);
            setHoverImageDescriptor(null);
            setDisabledImageDescriptor(null);
        }
        // Saved after the descriptors are updated, so getIconName returns the last name given, or
        // null once the icon has been cleared.
        fIconName = icon;
    }
    
    public String getIconName() {
        return fIconName;
    }
}
