package com.obrivik.edit;

import com.obrivik.model.ScriptElement;

/**
 * Allows clients to add/remove invokation listeners, as well as invoking
 * elements depending on implementation.
 */
public interface ScriptElementInvokationProvider
{
    
    /**
     * Registers additional listeners for invokation tasks.
     * @param listener The listener; must not be <code>null</code>.
     */
    void addInvokationListener(ScriptElementInvokationListener listener);


    /**
     * Removes (a formerly added) listener for invokation tasks.
     * @param listener The listener; no-op if it does not correspond to any listener.
     */
    void removeInvokationListener(ScriptElementInvokationListener listener);
    
    
    /**
     * Invokes (e.g. inspect or modify) a specific element.
     * @param element The element to be invoked; must not be <code>null</code>.
     */
    void invokeElement(ScriptElement element);

}
