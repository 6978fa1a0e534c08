/*
 * Accepts a reference only if the list contains the ID and includes it automatically or manually.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;

import java.util.UUID;

public class ContainsNonInheritedReferenceTester implements ReferenceTester {

  @Override
  public boolean isReferenced(final UUID uuid, final Property property) {
    if (!(property instanceof ReferenceListProperty))
      return false;

    final ReferenceListProperty listProperty = (ReferenceListProperty)property;
    if (!listProperty.containsReference(uuid))
      return false;

    // Both conditions must follow the containment check; either kind of inclusion is enough.
    return listProperty.includesReferenceAutomatically(uuid) || listProperty.includesReferenceManually(uuid);
  }

}
