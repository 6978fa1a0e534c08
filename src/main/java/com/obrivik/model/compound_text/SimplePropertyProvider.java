/*
 * Exposes a given array of property IDs as indexed properties read straight from the element; the
 * count is the array length, whatever the element.
 */
package com.obrivik.model.compound_text;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;

public class SimplePropertyProvider implements PropertyProvider
{
    private final int[] fPropertyIDs;

    public SimplePropertyProvider( final int[] propertyIDs )
    {
        fPropertyIDs = propertyIDs;
    }

    @Override
    public int countProperties( final ScriptElement element )
    {
        return fPropertyIDs.length;
    }

    @Override
    public Property getProperty( final ScriptElement element, final int propertyIndex )
    {
        // Out-of-range indices throw ArrayIndexOutOfBoundsException.
        return element.findProperty( fPropertyIDs[propertyIndex] );
    }
}
