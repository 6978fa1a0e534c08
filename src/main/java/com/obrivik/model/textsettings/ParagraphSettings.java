/*
 * One named set of paragraph settings, stored as a childless ScriptElement under the type label
 * "ParagraphSettings". Clones go through the package-private prototype constructor, using either
 * the current or the given I18n and an optional CloneFactory.
 */
package com.obrivik.model.textsettings;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

/**
 * A paragraph settings set.
 */
public class ParagraphSettings extends ScriptElement {

  public final static String sTypeLabel = "ParagraphSettings";

  public ParagraphSettings(I18n i18n, UUID uuid) {
    super(i18n, sTypeLabel, ChildrenMode.kNoChildren, uuid);
  }

  ParagraphSettings(I18n i18n, ParagraphSettings prototype,
      CloneFactory cloneFactory) {
    super(i18n, sTypeLabel, prototype, false, cloneFactory);
  }

  @Override
  public ScriptElement clone() {
    return new ParagraphSettings(fI18n, this, null);
  }

  @Override
  public ScriptElement clone(I18n i18n, CloneFactory cloneFactory) {
    return new ParagraphSettings(i18n, this, cloneFactory);
  }

  @Override
  public boolean acceptsChild(ScriptElement child, ScriptElementList parent) {
    // Never accepts children, matching the kNoChildren mode set in the constructor.
    return false;
  }
}
