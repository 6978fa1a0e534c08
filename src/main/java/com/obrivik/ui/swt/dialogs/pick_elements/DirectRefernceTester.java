/*
 * Checks a single-reference property for an exact match with the given ID.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceProperty;

import java.util.UUID;

public class DirectRefernceTester implements ReferenceTester {

  @Override
  public boolean isReferenced(final UUID uuid, final Property property) {
    if (!(property instanceof ReferenceProperty))
      return false;
    // A null property value never equals the ID, so it yields false.
    return uuid.equals(((ReferenceProperty)property).getValue());
  }

}
