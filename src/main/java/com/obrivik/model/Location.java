/*
 * Location nodes form a tree of places within places: each owns its children, clones copy them,
 * and child checks for other lists fall to the base class.
 */
package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

public class Location extends AbstractElementWithReferences
{
  Location(I18n i18n, UUID uid)
  {
    super(i18n, Messages.LOCATION_TYPE_LABEL, ChildrenMode.kOwnsChildren, uid);
  }

  public Location(I18n i18n, Location protoype, boolean copyChildren, CloneFactory cf)
  {
    super(i18n, Messages.LOCATION_TYPE_LABEL, protoype, copyChildren, cf);
  }
  
  @Override
  public Location clone(I18n i18n, CloneFactory cf)
  {
    return new Location(i18n, this, true, cf);
  }
  
  @Override
  public boolean acceptsChild(ScriptElement child, ScriptElementList parent)
  {
    // Only Location children go into the main children list; an owning list throws
    // IllegalArgumentException on rejection, and any other list is judged by the base class.
    if (parent == getChildren())
      return child instanceof Location;
    return super.acceptsChild(child, parent);
  }
}
