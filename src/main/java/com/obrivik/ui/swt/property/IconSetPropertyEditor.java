package com.obrivik.ui.swt.property;

import com.obrivik.model.property.Property;
import com.obrivik.model.property.StringProperty;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.IconAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IAction;

/**
 * Provides a sub-menu of {@link IconAction}s that let the user pick an icon
 * from a defined icon set. Any time an action is checked, it adjusts the bound
 * {@link StringProperty}.
 */
public class IconSetPropertyEditor extends
        SinglePropertyEditor<StringProperty> implements PropertyContribution {
    private StringProperty fProperty;
    private final String fPropertyName;
    private final List<IconAction> fIconActions;

    /**
     * Constructor.
     * 
     * @param propertyID
     *            the ID of the edited property
     * @param propertyName
     *            the name of the property
     * @param iconSetName
     *            the name of the icon set
     */
    public IconSetPropertyEditor(int propertyID, String propertyName,
            String iconSetName) {
        super(propertyID);
        this.fPropertyName = propertyName;

        fIconActions = new ArrayList<IconAction>();

        addIconActions(iconSetName);
    }

    @Override
    public boolean hasKeyboardFocus() {
        // Menu actions have no keyboard focus to report or take.
        return false;
    }

    @Override
    public boolean grabKeyboardFocus() {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Applies to every action, whether or not a property is bound.
        for (IconAction action : fIconActions) {
            action.setEnabled(enabled);
        }
    }

    @Override
    public StringProperty getProperty() {
        return fProperty;
    }

    @Override
    protected boolean setProperty(Property property) {
        if (property == fProperty) {
            return true;
        }

        fProperty = null;

        if (property == null) {
            return true;
        } else if (!(property instanceof StringProperty)) {
            return false;
        }

        fProperty = (StringProperty) property;
        return true;
    }

    @Override
    protected void adoptPropertyValue() {
        // Without a property the empty string is compared. A null property value unchecks every
        // action, because equals(null) is false.
        String uid = "";

        if (fProperty != null) {
            uid = fProperty.getValue();
        }

        // Check/uncheck the actions
        for (IconAction action : fIconActions) {
            // Only actions whose id equals the value end up checked. run does not uncheck the
            // others, so this is what keeps a single check mark.
            action.setChecked(action.getId().equals(uid));
        }
    }

    @Override
    public void fill(ContributionManager manager) {
        // An empty icon set contributes no submenu at all.
        if (fIconActions.isEmpty()) {
            return;
        }

        // Create a menu manager
        BetterMenuManager menu = new BetterMenuManager(fPropertyName);

        // Add the various icon actions
        for (IconAction action : fIconActions) {
            menu.add(action);
        }

        // Add this to the contribution manager
        manager.add(menu);
    }

    @Override
    public boolean hasEditor(PropertyEditor editor) {
        return editor == this;
    }

    /**
     * Add the icon actions to the list of actions this editor controls.
     * 
     * @param iconSetName
     *            the name of the icon set to use
     */
    private void addIconActions(String iconSetName) {
        List sortedIconNames = IconFactory.getSortedIcons(iconSetName);
        HashMap iconTranslations = IconFactory.getIconTranslations(iconSetName);

        // Add each icon action
        String resourceNamePrefix = iconSetName + "/";
        // The raw list is assumed to hold strings; any other element type fails here with
        // ClassCastException.
        for (String iconName : (List<String>) sortedIconNames) {
            // Falls back to the raw icon name when the set has no translation for it.
            String translatedName = iconName;
            if (iconTranslations.containsKey(iconName)) {
                translatedName = (String) iconTranslations.get(iconName);
            }

            // The untranslated icon name is the action id and therefore the stored value. The
            // image path is iconSetName/iconName: set "a" and icon "b" give "a/b".
            final IconAction iconAction = new IconAction(translatedName,
                    iconName, resourceNamePrefix + iconName, IAction.AS_CHECK_BOX) {
                @Override
                public void run() {
                    // Clicks while no property is bound change nothing.
                    if (fProperty == null) {
                        return;
                    }

                    if (isChecked()) {
                        // Set this icon
                        fProperty.setValue(this, getId(), true);
                    } else {
                        // We are being unchecked, thus we also un-set the
                        // property
                        fProperty.setValue(this, "", true);
                    }
                }
            };

            // Add the action in the list of actions this control manages
            fIconActions.add(iconAction);
        }
    }

    @Override
    public void addEditors(List<PropertyEditor> editors) {
        // This editor's only editor is itself.
        editors.add(this);
    }
}
