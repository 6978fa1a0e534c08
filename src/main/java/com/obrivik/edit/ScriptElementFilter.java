package com.obrivik.edit;

import com.obrivik.model.ScriptElement;

/**
 * Allows to filter elements for various purposes, e.g. to build a swt tree that has selectable and
 * non selectable entries. A selectable entry could be coloured differently than a non-selectable
 * one.
 * 
 */
public interface ScriptElementFilter
{

    /**
     * Determines whether the supplied filtered element is acceptable for the user. The user could
     * possibly select an entry that is acceptable, otherwise a selection of the filtered element
     * would be illegal within the given context.
     * 
     * @param filteredElement
     *            ScriptElement to be checked.
     * @param referenceElement 
     *            ScriptElement to be used as a reference for the filter validation. Can be <code>null</code>.
     *            This parameter allows to transport the outer world context into the filter to apply
     *            additional logic.
     * @return <code>true</code> if selection is allowed for the element.
     */
    boolean acceptsElement(ScriptElement filteredElement, ScriptElement referenceElement);
    
    
    /**
     * Retrieves a short user understandable label to be shown to the
     * user when this filter is active.
     * @param referenceElement Can be <code>null</code>.
     * @return A short text describing the filter.
     */
    String getLabel(ScriptElement referenceElement);

}
