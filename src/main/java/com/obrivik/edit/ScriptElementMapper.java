package com.obrivik.edit;

import com.obrivik.model.ScriptElement;

/**
 * A mapper allows to change script elements to be used in a specific
 * user interface without affecting the underlying data model.
 */
public interface ScriptElementMapper
{

    /**
     * Maps an element to another one to be used as a reference to any other element.
     * @param element The element to be converted.
     * @return A different element or the original <code>element</code> if the given <code>element</code>
     *  shall not be changed.
     */
    public abstract ScriptElement mapElementForReference(ScriptElement element);


    /**
     * Maps an element to another one to be changed.
     * @param element The element to be converted.
     * @return A different element or the original <code>element</code> if the given <code>element</code>
     *  shall not be changed.
     */
    public abstract ScriptElement mapElementForAction(ScriptElement element);

}
