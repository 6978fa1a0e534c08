/*
 * Notes nest into a tree of notes: each owns its children, clones copy them, and child checks for
 * other lists fall to the base class.
 */
package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

public class Note extends AbstractElementWithReferences
{
  Note(I18n i18n, UUID uid)
  {
    super(i18n, Messages.NOTE_TYPE_LABEL, ChildrenMode.kOwnsChildren, uid);
  }
  
  Note(I18n i18n, Note prototype, boolean copyChildren, CloneFactory cf)
  {
    super(i18n, Messages.NOTE_TYPE_LABEL, prototype, copyChildren, cf);
  }
  
  @Override
  public Note clone(I18n i18n, CloneFactory cf)
  {
    return new Note(i18n, this, true, cf);
  }

  @Override
  public boolean acceptsChild(ScriptElement child, ScriptElementList parent)
  {
    // Only Note children go into the main children list; an owning list throws
    // IllegalArgumentException on rejection, and any other list is judged by the base class.
    if (parent == getChildren())
      return child instanceof Note;
    return super.acceptsChild(child, parent);
  }
}
