/*
 * Common contract for widgets that edit one property of a property container, identified by its
 * property ID.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.model.property.PropertyContainer;

public interface PropertyEditor
{
    void setPropertyContainer(PropertyContainer propertyContainer);
	
    int getPropertyID();
    
    boolean hasKeyboardFocus();
    
    boolean grabKeyboardFocus();
    
    void setEnabled(boolean enabled);
    
    void setUseUndo(boolean useUndo);
}
