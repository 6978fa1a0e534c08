/*
 * Icon column for a Frame option property. Steps get no icon, a Scene shows the icon of its first
 * child, and only Frames reach the inherited lookup. When this property changes, both the element
 * and its parent are returned for refresh, because a Scene's icon depends on its first child.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.Frame;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.model.property.OptionPropertyInfo;

class FetchFromFrameIconColumnInfo extends OptionIconColumnInfo {

    public FetchFromFrameIconColumnInfo(int alignment,
            OptionPropertyInfo propertyInfo,
            ElementTypeColumnInfo elementTypeColumnInfo) {

        super(alignment, propertyInfo, elementTypeColumnInfo);
    }

    @Override
    protected String getIconNameForPropertyValue(ScriptElement element) {

        if (element instanceof Step) {
            
            /* This info isn't set on Steps. */
            return null;
        
        } else if (element instanceof Scene) {

            /*
             * A Scene uses the information from its first child only.
             */
            if (!element.hasChildren()) return null;

            element = element.getChildren().get(0);

        }

        // A Scene whose first child is not a Frame, and any other element type, gets no icon.
        if (!(element instanceof Frame)) return null;

        return super.getIconNameForPropertyValue(element);
    }

    @Override
    public ScriptElement[] 
        affectedElementsForChangedProperty (
            LabelProvider labelProvider,
            ScriptElement changedElement,
            int propertyId ) {

        if (propertyId == fPropertyInfo.getID())
            return new ScriptElement[] { changedElement, changedElement.getParent() };

        return null;
    }

}
