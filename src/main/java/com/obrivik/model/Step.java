/*
 * A scene-grouping element that accepts only Scene children. It is built either new from an id or
 * as a copy of another step, and clone always copies the children as well.
 */
package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

public class Step extends StepAndSceneBase {
  
  Step(I18n i18n, UUID id) {
    super(i18n, Messages.STEP_TYPE_NAME, id);
  }
  
  public Step(I18n i18n, Step other, boolean cloneChildren, CloneFactory cloneFactory) {
    super(i18n, Messages.STEP_TYPE_NAME, other, cloneChildren, cloneFactory);
  }
  
  public Step clone(I18n i18n, CloneFactory cloneFactory) {
    return new Step(i18n, this, true, cloneFactory);
  }
  
  /**
   * The list argument is ignored, so a Scene is accepted whichever list it is offered from.
   */
  public boolean acceptsChild(ScriptElement potentialChild, ScriptElementList fromListParam) {
    return potentialChild instanceof Scene; 
  }

  public static String getTypeLabel(I18n i18n) {
    return i18n.format(Messages.STEP_TYPE_NAME);
  }

}
