/*
 * Indexed access to an element's properties: a count, then lookup by position.
 */
package com.obrivik.model.compound_text;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;

public interface PropertyProvider
{
    int countProperties( ScriptElement element );
    Property getProperty( ScriptElement element, int propertyIndex );
}
