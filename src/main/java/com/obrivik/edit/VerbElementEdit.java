/*
 * Wraps a change to one element as an undoable edit named by a caller-supplied verb. The
 * constructor runs redo at once, so the element is selected with the given flags as soon as the
 * edit is built. Undo moves the selection back to the element selected before, with no flags. Both
 * selection steps are skipped when no selection provider is given.
 */
package com.obrivik.edit;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptElement;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;

/**
 * Edit of a single {@link ScriptElement}, named by a verb, that restores the
 * selection on undo and redo.
 */
public class VerbElementEdit extends ElementManagerEdit<ScriptElement>
{
	private final ScriptElement fPreviousSelection;
	private final ScriptElementSelectionProvider fSelectionProvider;
	private final int fSelectionFlags;
	private final String fVerb;

	/**
	 * Constructs a new {@link VerbElementEdit} for the specified element
	 * without selection flags.
	 */
	public VerbElementEdit(I18n i18n, ScriptElement element, ScriptElementSelectionProvider selectionProvider, ScriptElement previousSelection, String verb)
	{
		this(i18n, element, selectionProvider, previousSelection, 0, verb);
	}

	public VerbElementEdit(I18n i18n, ScriptElement element, ScriptElementSelectionProvider selectionProvider, ScriptElement previousSelection, int selectionFlags, String verb)
	{
		super(i18n, element, false);

		fSelectionProvider = selectionProvider;
		fPreviousSelection = previousSelection;
		fSelectionFlags = selectionFlags;
		fVerb = verb;

		// Called last, after every field is assigned, because redo reads the provider and the
		// flags.
		redo();
	}

	@Override
	public String getPresentationName()
	{
		return fVerb;
	}

	@Override
	public void redo() throws CannotRedoException
	{
		super.redo();

		if (fSelectionProvider != null)
		{
			fSelectionProvider.selectElement(fElement, fSelectionFlags);
		}
	}

	@Override
	public void undo() throws CannotUndoException
	{
		super.undo();

		if (fSelectionProvider != null)
		{
			fSelectionProvider.selectElement(fPreviousSelection, 0);
		}
	}
}
