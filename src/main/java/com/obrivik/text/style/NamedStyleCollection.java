package com.obrivik.text.style;

import java.util.Collection;

/**
 * A collection of styles addressable by name.
 */
public interface NamedStyleCollection<Style> {

    /**
     * Get the style that matches the given name.
     */
    public Style getStyle(String name);
    
    /**
     * Get all styles associated with this collection.
     */
    public Collection<Style> getStyles();
}
