/*
 * Reports whether a reference-list property contains the given ID. Any other property type yields
 * false.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;

import java.util.UUID;

public class ContainsReferenceTester implements ReferenceTester {

  @Override
  public boolean isReferenced(final UUID uuid, final Property property) {
    if (!(property instanceof ReferenceListProperty))
      return false;
    return ((ReferenceListProperty)property).containsReference(uuid);
  }

}
