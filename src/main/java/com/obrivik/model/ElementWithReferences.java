package com.obrivik.model;

import com.obrivik.undo.UndoableEditEvent;

/**
 * <p>This interface is implemented for all elements which can reference other file attachments (or even external files) or which want to use different sort options.</p>
 * 
 */
public interface ElementWithReferences {
	/**
	 * <p>Returns the list of references this element has.</p>
	 * 
	 * @return			0..n					All the references of this element - which aren't the same than the file references in the source documents, as for drawings this returns the top-level element only.
	 */
	public ScriptElementList getFileReferences();
	
	/**
	 * <p>Sets whether this element uses the global sort mode for its references or not. By default, any new element created uses the global sort mode.</p>
	 * 
	 * @param editor	1						the editor with this new sort mode.
	 * @param isGlobal	1						<CODE>true</CODE> if this element uses the global sort mode for its references, <CODE>false</CODE> if it has its own sort mode.
	 */
	public void setUseGlobalSortMode(Object editor, boolean isGlobal);
	
	/**
	 * <p>Returns whether this element uses the global sort mode for its references or not.</p>
	 * 
	 * @return			1						<CODE>true</CODE> if this element uses the global sort mode for its references, <CODE>false</CODE> if it has its own sort mode.
	 */
	public boolean useGlobalSortMode();
	
	/**
	 * <p>This callback indicates an undoable edit happened on this element.</p>
	 * 
	 * @param e			1						The edit event.
	 */
	public void undoableEditHappened(UndoableEditEvent e);	
}
