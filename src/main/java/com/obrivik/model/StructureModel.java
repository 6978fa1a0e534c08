/*
 * A script element with no children whose type label is looked up through i18n in both
 * constructors. acceptsChild always refuses, and clone copies the element through the copy
 * constructor with cloneChildren set.
 */
package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

public class StructureModel extends ScriptElement {
  
  public StructureModel(I18n i18n, UUID id) {
    // Unlike some sibling elements, the label is formatted here rather than passed as a raw
    // message key.
    super(i18n, getTypeLabel(i18n), ChildrenMode.kNoChildren, id);
  }
  
  public StructureModel(I18n i18n, StructureModel other, boolean cloneChildren, CloneFactory cloneFactory) {
    super(i18n, getTypeLabel(i18n), other, cloneChildren, cloneFactory);
  }
  
  public static String getTypeLabel(I18n i18n) {
    return i18n.format(Messages.STRUCTURE_MODEL_TYPE_NAME);
  }

  @Override
  public ScriptElement clone(I18n i18n, CloneFactory cloneFactory) {
    return new StructureModel(i18n, this, true, cloneFactory);
  }

  public boolean acceptsChild(ScriptElement potentialChild, ScriptElementList fromListParam) {
    return false;
  }
  
}
