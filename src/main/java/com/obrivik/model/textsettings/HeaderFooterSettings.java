/*
 * Header or footer settings stored as a childless ScriptElement under the type label
 * "HeaderFooterSettings". Both clone methods go through the copy constructor, using either the
 * current or the given I18n and an optional CloneFactory.
 */
package com.obrivik.model.textsettings;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

public class HeaderFooterSettings extends ScriptElement {

  public static final String sTypeLabel = "HeaderFooterSettings";

  public HeaderFooterSettings(I18n i18n, UUID uuid) {
    super(i18n, sTypeLabel, ChildrenMode.kNoChildren, uuid);
  }

  public HeaderFooterSettings(I18n i18n, HeaderFooterSettings original,
      CloneFactory cloneFactory) {
    super(i18n, sTypeLabel, original, false, cloneFactory);
  }

  @Override
  public ScriptElement clone() {
    return new HeaderFooterSettings(fI18n, this, null);
  }

  @Override
  public ScriptElement clone(I18n i18n, CloneFactory cloneFactory) {
    return new HeaderFooterSettings(i18n, this, cloneFactory);
  }

  /**
   * Always false, so these settings never take child elements.
   */
  @Override
  public boolean acceptsChild(ScriptElement element, ScriptElementList list) {
    return false;
  }
}
