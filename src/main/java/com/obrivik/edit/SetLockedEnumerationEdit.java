/*
 * Records a change to an element's locked enumeration as an undoable edit. The constructor
 * captures the old value and applies the new one at once, and undo and redo swap between the two.
 * After each swap the element is reselected when a selection provider was given, and the enclosing
 * document's enumeration is refreshed.
 */
package com.obrivik.edit;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;

public class SetLockedEnumerationEdit extends ElementManagerEdit<ScriptElement>
{
	private final ScriptElementSelectionProvider fSelectionProvider;

	private String fOldEnumeration;
	private String fNewEnumeration;

	public SetLockedEnumerationEdit(ScriptElement element, ScriptElementSelectionProvider selectionProvider, String enumeration)
	{
		super(element.getI18n(), element, true);

		fSelectionProvider = selectionProvider;

		// Read before the set below, so that undo can restore the value that was in place.
		fOldEnumeration = element.getLockedEnumeration();
		fNewEnumeration = enumeration;
		fElement.setLockedEnumerationNoUndo(fNewEnumeration);
	}

	@Override
	public String getPresentationName()
	{
		// A null enumeration means the lock is removed, so the name reads as unlocking.
		if (fNewEnumeration != null)
		{
			return fI18n.format(Messages.ACTION_LOCK_NUMBERING);
		}
		return fI18n.format(Messages.ACTION_UNLOCK_NUMBERING);
	}

	@Override
	public void redo() throws CannotRedoException
	{
		super.redo();
		fElement.setLockedEnumerationNoUndo(fNewEnumeration);

		selectElement();
		scheduleEnumerationUpdate();
	}

	@Override
	public void undo() throws CannotUndoException
	{
		super.undo();
		fElement.setLockedEnumerationNoUndo(fOldEnumeration);

		selectElement();
		scheduleEnumerationUpdate();
	}

	private void selectElement()
	{
		if (fSelectionProvider != null)
		{
			fSelectionProvider.selectElement(fElement, 0);
		}
	}

	private void scheduleEnumerationUpdate()
	{
		final ScriptElement root = fElement.getRootElement();
		// Only a root that is a document is refreshed; an element not under one skips the update.
		if (root instanceof ScriptDocument)
		{
			final ScriptDocument document = (ScriptDocument)root;
			document.scheduleEnumerationUpdate();
			document.updateEnumeration();
		}
	}
}
