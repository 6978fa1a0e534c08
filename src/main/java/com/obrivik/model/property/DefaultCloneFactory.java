/*
 * Clones properties and property containers by calling their own clone methods. It hands itself
 * and the I18n to PropertyContainer.clone.
 */
package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

public class DefaultCloneFactory implements CloneFactory {
  
  public DefaultCloneFactory() {
  }

  
  public Property clone(Property property) {
    return property.clone();
  }
  
  public PropertyContainer clone(I18n i18n, PropertyContainer propertyContainer) {
    return propertyContainer.clone(i18n, this);
  }
}
