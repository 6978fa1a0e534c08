/*
 * A named author that also exposes the string ID the author manager looks it up by.
 */
package com.obrivik.model.changes;

import com.obrivik.ui.swt.changes.NamedElement;

public interface AuthorInfo extends NamedElement {
  public String getID();
}
