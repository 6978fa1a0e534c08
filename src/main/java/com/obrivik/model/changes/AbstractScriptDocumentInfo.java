/*
 * Base for info objects tied to one non-null script element, with a helper that marks the
 * element's owning document as unsaved.
 */
package com.obrivik.model.changes;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;

public abstract class AbstractScriptDocumentInfo {
  private final ScriptElement fElement;
  
  protected AbstractScriptDocumentInfo(ScriptElement scriptElement) {
    if (scriptElement == null) {
      throw new IllegalArgumentException();
    }
    fElement = scriptElement;
  }
  
  public final ScriptElement getElement() {
    return fElement;
  }
  
  protected final void markDocumentUnsaved() {
    // Only an element whose root is a ScriptDocument has an edit manager to flag. Elements in any
    // other tree are left alone.
    ScriptElement rootElement = getElement().getRootElement();
    if (!(rootElement instanceof ScriptDocument)) {
      return;
    }
    ScriptDocument scriptDocument = (ScriptDocument)rootElement;
    scriptDocument.getEditManager().setSaved(false);
  }
}
