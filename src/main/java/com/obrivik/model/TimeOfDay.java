/*
 * A script element with no children, labelled with the time-of-day message key. It refuses every
 * child and is copied through its package-private copy constructor.
 */
package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

public class TimeOfDay extends ScriptElement {
  
  TimeOfDay(I18n i18n, UUID id) {
    super(i18n, Messages.TIME_OF_DAY_TYPE_NAME, ChildrenMode.kNoChildren, id);
  }
  
  TimeOfDay(I18n i18n, TimeOfDay other, boolean cloneChildren, CloneFactory cloneFactory) {
    super(i18n, Messages.TIME_OF_DAY_TYPE_NAME, other, cloneChildren, cloneFactory);
  }
  
  public TimeOfDay clone(I18n i18n, CloneFactory cloneFactory) {
    // cloneChildren is false here; since acceptsChild refuses everything, there are no children to
    // copy.
    return new TimeOfDay(i18n, this, false, cloneFactory);
  }
  
  public boolean acceptsChild(ScriptElement potentialChild, ScriptElementList fromListParam) {
    return false;
  }
  
}
