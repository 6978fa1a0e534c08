/*
 * Shows the options of a reference option property as a menu of check-box actions, one per option,
 * in either a tool bar drop-down or a submenu. Setting a property registers the editor as a
 * listener on the option info and rebuilds the menu. adoptPropertyValue then checks each action
 * whose option UUID the property contains. Toggling an action calls includeReference or
 * excludeReference on the property, with fChangingProperty set around the call.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListListener;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.ToolBarMenuManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;

public class ReferenceListPropertyEditor extends SinglePropertyEditor<ReferenceListProperty> implements ReferenceListListener
{
    private ReferenceOptionPropertyInfo         fPropertyInfo;
    
    private List<UUIDAction>                    fActions;
    
    private ReferenceListProperty               fProperty;
    
    private ToolBarManager                      fToolBarManager;
    
    private BetterMenuManager                   fOptionMenu;
    
    private Action                              fCreateOptionAction;
    
    private Comparator<String>                  fComparator;
    
    
    /**
     * Check-box action that carries the UUID of one option; it stays in use only until the next
     * rebuild of the menu.
     */
    class UUIDAction extends Action
    {
        private final UUID      fOption;
        
        
        public UUIDAction(String optionName, UUID option)
        {
            super(optionName, Action.AS_CHECK_BOX);
            fOption = option;
        }
        
        @Override
        public void run()
        {
            // Actions dropped by an earlier updateReferenceList are no longer in fActions, so
            // running them does nothing.
            if (fActions.contains(this) == false)
                return;
            
            // Nothing is written while no property is set or while the menu is being synced to the
            // property's value.
            if ((fProperty != null) && (fAdoptingProperty == false))
            {
                fChangingProperty = true;
                if (isChecked())
                    includeReference(this, fProperty, fOption);
                else
                    excludeReference(this, fProperty, fOption);
                fChangingProperty = false;
            }
        }
    }
    
    
    /**
     * Shared setup: the action list must exist before either public constructor calls
     * updateReferenceList.
     */
    private ReferenceListPropertyEditor(ReferenceOptionPropertyInfo propertyInfo)
    {
        super(propertyInfo.getID());
        fPropertyInfo = propertyInfo;
        fActions = new ArrayList<UUIDAction>();
    }
    
    public ReferenceListPropertyEditor(I18n i18n, ToolBarManager toolBarManager, ImageDescriptor menuImage, ImageDescriptor menuImageHover,
            ImageDescriptor menuImageDisabled, boolean fixedImage, ReferenceOptionPropertyInfo propertyInfo)
    {
        this(propertyInfo);
        
        fToolBarManager = toolBarManager;
        // The tool bar form has no create-option action; the menu ID is "options" followed by the
        // property ID.
        fOptionMenu = new ToolBarMenuManager(propertyInfo.getLocalizedName(i18n), "options" + propertyInfo.getID(), menuImage, menuImageHover,
                menuImageDisabled, fixedImage);
        fToolBarManager.add(fOptionMenu);
        
        updateReferenceList();
    }
    
    public ReferenceListPropertyEditor(I18n i18n, MenuManager menuManager, ImageDescriptor menuImage, ImageDescriptor menuImageHover,
            ImageDescriptor menuImageDisabled, ReferenceOptionPropertyInfo propertyInfo, Action createOptionAction)
    {
        this(propertyInfo);
        // The submenu form leaves fToolBarManager null, so both focus methods return false and
        // adoptPropertyValue skips the tool bar update.
        fOptionMenu = new BetterMenuManager(propertyInfo.getLocalizedName(i18n), menuImage, "options" + propertyInfo.getID());
        menuManager.add(fOptionMenu);
        fCreateOptionAction = createOptionAction;
        
        updateReferenceList();
    }
    
    public void setComparator(Comparator<String> comparator)
    {
        // Rebuilds only when a different comparator instance is given; passing null returns the
        // menu to case-insensitive name order.
        if (fComparator != comparator)
        {
            fComparator = comparator;
            updateReferenceList();
        }
    }
    
    @Override
    public void updateReferenceList()
    {
        fAdoptingProperty = true;
        fOptionMenu.removeAll();
        fActions.clear();
        
        /* options are sorted by name, with the comparator if one is set */
        class Option implements Comparable<Option>
        {
            public String   name;
            /**
             * Each entry keeps its original index so the option UUID can still be looked up after
             * sorting. For example, with names beta at 0 and Alpha at 1, the sorted order is Alpha
             * then beta, and the Alpha action gets getOptionValue(1).
             */
            public int      index;
            
            
            public Option(String name, int index)
            {
                this.name = name;
                this.index = index;
            }
            
            @Override
            public int compareTo(Option another)
            {
                if (fComparator != null)
                    return fComparator.compare(name, another.name);
                
                return name.compareToIgnoreCase(another.name);
            }
        }
        
        List<Option> options = new ArrayList<Option>();
        int count = fPropertyInfo.countOptions();
        for (int index = 0; index < count; ++index)
        {
            options.add(new Option(fPropertyInfo.getOptionNameForIndex(index), index));
        }
        Collections.sort(options);
        
        // When a create-option action is given, it sits at the top of the menu, above a separator
        // and then the options.
        if (fCreateOptionAction != null)
        {
            fOptionMenu.add(fCreateOptionAction);
            fOptionMenu.add(new Separator());
        }
        
        for (int index = 0; index < count; ++index)
        {
            Option option = options.get(index);
            UUIDAction action = new UUIDAction(option.name, fPropertyInfo.getOptionValue(option.index));
            fOptionMenu.add(action);
            fActions.add(action);
        }
        
        adoptPropertyValue();
        fAdoptingProperty = false;
        fOptionMenu.update(true);
    }
    
    @Override
    protected void adoptPropertyValue()
    {
        if (fProperty != null)
        {
            setEnabled(true);
            
            for (UUIDAction action : fActions)
            {
                boolean actionChecked = false;
                boolean actionEnabled = true;
                UUID actionValue = action.fOption;
                
                if (fProperty.containsReference(actionValue))
                {
                    actionChecked = true;
                }
                
                action.setChecked(actionChecked);
                action.setEnabled(actionEnabled);
            }
        }
        else
        {
            setEnabled(false);
            
            for (UUIDAction action : fActions)
            {
                action.setChecked(false);
            }
        }
        if (fToolBarManager != null)
            fToolBarManager.update(true);
    }
    
    @Override
    public ReferenceListProperty getProperty()
    {
        return fProperty;
    }
    
    @Override
    protected boolean setProperty(Property property)
    {
        if (property == fProperty)
        {
            return true;
        }
        
        if (fProperty != null)
        {
            fPropertyInfo.removeListener(this);
            fProperty = null;
        }
        
        if (property == null)
        {
            return true;
        }
        
        if ((property instanceof ReferenceListProperty) == false)
        {
            return false;
        }
        
        fProperty = (ReferenceListProperty) property;
        // Registering on the option info lets later option changes call updateReferenceList.
        fPropertyInfo.addListener(this);
        
        updateReferenceList();
        
        return true;
    }
    
    protected void includeReference(Object action, ReferenceListProperty property, UUID reference)
    {
        property.includeReferenceManually(action, reference);
    }
    
    protected void excludeReference(Object action, ReferenceListProperty property, UUID reference)
    {
        property.excludeReferenceManually(action, reference);
    }
    
    @Override
    public boolean hasKeyboardFocus()
    {
        return (fToolBarManager != null) && fToolBarManager.getControl().isFocusControl();
    }
    
    @Override
    public boolean grabKeyboardFocus()
    {
        return (fToolBarManager != null) && fToolBarManager.getControl().setFocus();
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        for (Action action : fActions)
        {
            action.setEnabled(enabled);
        }
        fOptionMenu.setEnabled(enabled);
        if (fCreateOptionAction != null)
            fCreateOptionAction.setEnabled(enabled);
    }
    
    public void setVisible(boolean visible)
    {
        fOptionMenu.setVisible(visible);
    }
}
