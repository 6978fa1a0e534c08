/*
 * An undoable edit that freezes the current numbers by saving them as locked enumerations, either
 * for every step and all its descendants or for one element. Each constructor recalculates the
 * numbering, records a LockedNumber for each affected element and applies the locks at once. undo
 * restores each element's earlier lock, and redo applies the recorded numbers again; both then
 * schedule a numbering update. The numbers are recorded only in the constructor, so a redo locks
 * the same values even if the numbering has changed in between.
 */
package com.obrivik.edit;

import com.obrivik.model.Frame;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.undo.AbstractUndoableEdit;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Undoable edit that locks the numbering of one, or of all steps and scenes.
 */
public class LockNumberingEdit extends AbstractUndoableEdit {
	
	private static final long serialVersionUID = 1L;
	
	private final ScriptDocument fDocument;
	private final String fName;
	private final List<LockedNumber> fLockedNumbers;
	
	/**
	 * A record for one element: lockedNumber is the lock it had before this edit, and number is
	 * the value to lock. An existing lock is kept as it is. A frame that is alone in its
	 * container, or any element without an enumeration, gets null; every other element gets its
	 * current enumeration string.
	 */
	private static class LockedNumber {
		
		final ScriptElement element;
		final String number;
		final String lockedNumber;
		
		LockedNumber(ScriptElement element) {
			
			this.element = element;
			
			this.lockedNumber = element.getLockedEnumeration();
			
			if (this.lockedNumber != null) {
				
				this.number = this.lockedNumber;
			} else if (element.hasEnumeration()) {
				
				if (element instanceof Frame && element.isAloneInContainer(null)) {
					
					this.number = null;
				} else {
				
					this.number = element.getEnumerationString();
				}
			} else {
				
				this.number = null;
			}
		}
	}
	
	
	/**
	 * Create an undoable edit that locks the numbering of all steps and scenes of a document.
	 */
	public LockNumberingEdit(ScriptDocument document, String name) {
		
		super(document.getI18n());
		
		this.fDocument = document;
		this.fName = name;
		this.fLockedNumbers = new ArrayList<LockedNumber>();
		
		// (Re)calculate the numbering
		this.fDocument.updateEnumeration();
		
		for (ScriptElement step : this.fDocument.getSteps()) {
			
			this.addLockedNumber(step, true);
		}
		
		this.lockNumbering();
	}
	
	
	/**
	 * Create an undoable edit that locks the number of a single step or scene.
	 */
	public LockNumberingEdit(ScriptDocument document, ScriptElement step, String name) {
		
		super(document.getI18n());
		
		this.fDocument = document;
		this.fName = name;
		this.fLockedNumbers = new ArrayList<LockedNumber>();
		
		// (Re)calculate the numbering
		this.fDocument.updateEnumeration();
		
		// Only this element is recorded; unlike the constructor for the whole document, its
		// children are not locked.
		this.addLockedNumber(step, false);
		
		this.lockNumbering();
	}
	
	
	private void addLockedNumber(ScriptElement element, boolean recurseChildren) {
		
		this.fLockedNumbers.add(new LockedNumber(element));
		
		if (recurseChildren && element.hasChildren()) {
			
			for (ScriptElement child : element.getChildren()) {
				
				this.addLockedNumber(child, recurseChildren);
			}
		}
	}
	
	
	private void lockNumbering() {
		
		for (LockedNumber lockedNumber : this.fLockedNumbers) {
			
			String number = lockedNumber.number;
			// Each element gets the number recorded in the constructor, so repeated redo calls
			// give the same result.
			lockedNumber.element.setLockedEnumerationNoUndo(number);
		}
		
		this.fDocument.scheduleEnumerationUpdate();
	}
	
	
	@Override
	public void die() {
		
		super.die();
	}
	
	
	@Override
	public void undo() throws CannotUndoException {
		
		super.undo();
		
		for (LockedNumber lockedNumber : this.fLockedNumbers) {
			
			// Restores each element's earlier lock, which is null for elements that were not
			// locked.
			lockedNumber.element.setLockedEnumerationNoUndo(lockedNumber.lockedNumber);
		}
		
		this.fDocument.scheduleEnumerationUpdate();
	}
	
	
	@Override
	public void redo() throws CannotRedoException {
		
		super.redo();
		
		this.lockNumbering();
	}
	
	
	@Override
	public boolean isSignificant() {
		
		return true;
	}
	
	
	@Override
	public String getPresentationName() {
		
		return this.fName;
	}
	
	
}
