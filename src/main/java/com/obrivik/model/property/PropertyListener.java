/*
 * Two callbacks, each taking a PropertyEvent, named for before and after a change.
 */
package com.obrivik.model.property;

public interface PropertyListener {
    public void propertyAboutToChange(PropertyEvent event);
    public void propertyChanged(PropertyEvent event);
}
