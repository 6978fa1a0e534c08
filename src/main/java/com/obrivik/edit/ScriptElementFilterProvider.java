package com.obrivik.edit;

import com.obrivik.model.ScriptElement;

/**
 * Provider of ScriptElementFilter instances.
 *
 */
public interface ScriptElementFilterProvider
{
    
    /**
     * Obtains a ScriptElementFilter for the supplied reference element.
     * @param referenceElement The root element for which the filter must be created. Must not be <code>null</code>.
     * @return The filter described above. Must not be <code>null</code>.
     * @see ScriptElementFilter#acceptsElement(ScriptElement, ScriptElement)
     */
    ScriptElementFilter createFilterForElement(ScriptElement referenceElement);

    
    /**
     * Obtains the ScriptElement property ID that should be narrowed down by the filter.
     * @param elementType Class of the element for which the filter must be created. Must not be <code>null</code> and
     *  must not be an abstract class.
     * @return The property ID to be filtered.
     */
    int getFilteredPropertyID(Class<? extends ScriptElement> elementType);

}
