package com.obrivik.edit;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptElement;

/**
 * An object of this class represents an edit to a script element manager.
 * 
 */
public abstract class ElementManagerEdit<ElementType extends ScriptElement> extends
        AbstractUndoableEdit {

    protected final ElementType fElement;
    
    protected ElementManagerEdit(I18n i18n, ElementType element) {
        // Starts as done: the element change is already applied when the edit is created, so the
        // first step is undo.
        this(i18n, element, true);
    }
    
    
    
    /**
     * Passes <code>done</code> on to
     * {@link AbstractUndoableEdit#AbstractUndoableEdit(I18n, boolean) super(I18n, boolean)}.
     */
	protected ElementManagerEdit(
			final I18n i18n, final ElementType element, final boolean done) {
		// With done false the edit starts unapplied and can only be redone first.
		super(i18n, done);
		fElement = element;
	}

}
