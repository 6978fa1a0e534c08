/*
 * Callback through which a registered object registers its own children.
 */
package com.obrivik.debug;

public interface DebugObject {
    public void registerChildren(DebugContext parent);
}
