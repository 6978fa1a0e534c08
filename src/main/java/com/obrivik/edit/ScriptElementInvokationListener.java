package com.obrivik.edit;

import com.obrivik.model.ScriptElement;

/**
 * A listener to be registered at an {@link ScriptElementInvokationProvider}.
 */
public interface ScriptElementInvokationListener
{
    
    /**
     * External demand to invoke (i.e. inspect or modify) an element.
     * @param element The element to be invoked; must not be <code>null</code>.
     */
    void elementInvoked(ScriptElement element);


}
