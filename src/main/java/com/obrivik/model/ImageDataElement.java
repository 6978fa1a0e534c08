/*
 * A leaf element that holds no children: it is built without child storage, its clone never copies
 * children, and it refuses every child offered.
 */
package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

public class ImageDataElement extends ScriptElement
{
  /*package*/ ImageDataElement(I18n i18n, UUID uid)
  {
    super(i18n, Messages.IMAGE_DATA_ELEMENT_TYPE_LABEL, ChildrenMode.kNoChildren, uid);
  }
  
  ImageDataElement(I18n i18n, ImageDataElement prototype, boolean copyChildren, CloneFactory cf)
  {
    super(i18n, Messages.IMAGE_DATA_ELEMENT_TYPE_LABEL, prototype, copyChildren, cf);
  }
  
  @Override
  public ImageDataElement clone(I18n i18n, CloneFactory cf)
  {
    // Passes false for copyChildren, so a clone carries no children even if the prototype had any.
    return new ImageDataElement(i18n, this, false, cf);
  }
  
  @Override
  public boolean acceptsChild(ScriptElement child, ScriptElementList parent)
  {
    // An owning list asking this element to accept a child throws IllegalArgumentException, so
    // nothing can be added under it.
    return false;
  }
}
