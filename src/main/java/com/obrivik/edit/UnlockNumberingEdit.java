/*
 * Removes locked enumeration numbers from script elements as an undoable edit and applies the
 * change as soon as it is constructed. Each constructor first records the affected elements with
 * their current locked numbers, then unlockNumbering clears them. Undo writes the recorded values
 * back and redo clears them again. Every change schedules an enumeration update on the document.
 */
package com.obrivik.edit;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Replaces locked numbering and reserved numbers with automatic enumeration.</p>
 */
public class UnlockNumberingEdit extends com.obrivik.undo.AbstractUndoableEdit {
	private static final long serialVersionUID = 1L;

	private static class LockedNumber {
		final ScriptElement element;
		final String number;

		LockedNumber(ScriptElement element) {
			this.element = element;
			// Captured at construction, before unlockNumbering clears it, so that undo can restore
			// it.
			this.number = element.getLockedEnumeration();
		}

	}

	private final ScriptDocument	fDocument;
	private final String			fName;
	private final List<LockedNumber>	fLockedNumbers;
	private boolean					fClearReservedNumbers;
	private String					fReservedNumbersSteps;
	private String					fReservedNumbersScenes;

	public UnlockNumberingEdit(ScriptDocument document, String presentationName) {
		super(document.getI18n());
		fDocument = document;
		fName = presentationName;
		fLockedNumbers = new ArrayList<>();
		for (ScriptElement step : fDocument.getSteps())
			addLockedNumber(step, true);
		// Read before unlockNumbering runs below, since that call empties these values.
		fReservedNumbersSteps = fDocument.getValue(PropertyIDs.LOCKED_NUMBERS_STEPS, "");
		fReservedNumbersScenes = fDocument.getValue(PropertyIDs.LOCKED_NUMBERS_SCENES, "");
		fClearReservedNumbers = true;
		unlockNumbering();
	}

	/**
	 * Records only the given element, not its children, and leaves the document's reserved numbers
	 * untouched because fClearReservedNumbers stays false.
	 */
	public UnlockNumberingEdit(ScriptDocument document, ScriptElement subtree, String presentationName) {
		super(document.getI18n());
		fDocument = document;
		fName = presentationName;
		fLockedNumbers = new ArrayList<>();
		addLockedNumber(subtree, false);
		unlockNumbering();
	}

	private void addLockedNumber(ScriptElement element, boolean recursive) {
		fLockedNumbers.add(new LockedNumber(element));
		// Walks depth first, so the whole-document constructor records every step and each of its
		// descendants.
		if (recursive && element.hasChildren()) {
			for (ScriptElement child : element.getChildren())
				addLockedNumber(child, recursive);
		}
	}

	private void unlockNumbering() {
		for (LockedNumber number : fLockedNumbers)
			number.element.setLockedEnumerationNoUndo(null);
		if (fClearReservedNumbers) {
			fDocument.setValueNoUndo(this, PropertyIDs.LOCKED_NUMBERS_STEPS, "");
			fDocument.setValueNoUndo(this, PropertyIDs.LOCKED_NUMBERS_SCENES, "");
		}
		fDocument.scheduleEnumerationUpdate();
	}



	@Override
	public void die() {
		super.die();
	}

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		for (LockedNumber number : fLockedNumbers)
			number.element.setLockedEnumerationNoUndo(number.number);
		// Only an edit made by the whole-document constructor restores reserved numbers.
		if (fClearReservedNumbers) {
			fDocument.setValueNoUndo(this, PropertyIDs.LOCKED_NUMBERS_STEPS, fReservedNumbersSteps);
			fDocument.setValueNoUndo(this, PropertyIDs.LOCKED_NUMBERS_SCENES, fReservedNumbersScenes);
		}
		fDocument.scheduleEnumerationUpdate();
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		unlockNumbering();
	}

	@Override
	public boolean isSignificant() {
		return true;
	}

	@Override
	public String getPresentationName() {
		return fName;
	}

}
