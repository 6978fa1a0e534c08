/*
 * An undoable edit that moves a script element into a container at an index, or takes it out when
 * the container is null. The constructor chooses a delete, move or create label and performs the
 * move right away through redo. Each redo or undo swaps the stored container and index with the
 * element's current position, so the same toggle works in both directions. The element is selected
 * again after every move.
 */
package com.obrivik.edit;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;

public class MoveElementEdit extends ElementManagerEdit<ScriptElement> {
	
	
	private final ScriptElementSelectionProvider fSelectionProvider;
	
	private ScriptElementList fContainer;
	private int fIndex;
	
	private final String fVerb;
	
	
	
	public MoveElementEdit(ScriptElement element, ScriptElementList container, int index, ScriptElementSelectionProvider selectionProvider) {
		
		super(element.getI18n(), element, false);
		
		this.fContainer = container;
		this.fIndex = index;
		this.fSelectionProvider = selectionProvider;
		
		if (this.fContainer == null) {
			
			this.fVerb = this.fI18n.format(Messages.MOVE_ELEMENT_DELETE);
		} else if (element.getContainer() != null) {
			
			this.fVerb = this.fI18n.format(Messages.MOVE_ELEMENT_MOVE);
		} else {
			
			this.fVerb = this.fI18n.format(Messages.CREATE_ELEMENT);
		}
		
		this.redo();
	}
	
	
	@Override
	public String getPresentationName() {
		
		String verb = this.fVerb;
		
		// The %ElementName% placeholder in the label is replaced with the element's type label.
		verb = verb.replaceAll("%ElementName%", this.fElement.getTypeLabel()); //$NON-NLS-1$
		
		return verb;
	}
	
	
	@Override
	public void redo() throws CannotRedoException {
		
		super.redo();
		this.toggleContainer();
	}
	
	
	@Override
	public void undo() throws CannotUndoException {
		
		super.undo();
		this.toggleContainer();
	}
	
	
	private void toggleContainer() {

		ScriptElementList container = this.fElement.getContainer();
		// Index 0 is used when the element has no container yet, as when it is first created.
		int index = 0;
		
		if (container != null) {
			
			index = container.indexOf(this.fElement);
		}
		
		this.fElement.moveIntoContainerNoUndo(this.fContainer, this.fIndex);
		
		this.selectElement();
		
		// Within the same container, a target position before the old one raises the stored index
		// by one: moving from index 2 to index 0 stores 3 for the way back.
		if (this.fContainer == container) { // entweder redo, oder undo im gleichen Container
			
			if (this.fIndex < index) {
				
				++index;
			}
		}
		
		this.fIndex = index;
		this.fContainer = container;
	}
	
	
	private void selectElement() {

		if (this.fSelectionProvider != null) {
			
			this.fSelectionProvider.selectElement(this.fElement, 0);
		}
	}


}
