package com.obrivik.model.changes;

import com.obrivik.ui.swt.changes.NamedElement;

/**
 * Interface for all information about a revision.
 * This interface helps to avoid direct references between {@link com.obrivik.model.Revision}s and method parameters.
 */
public interface RevisionInfo extends NamedElement
{
	/**
	 * Returns this revision's ID.
	 *
	 * @return the ID
	 */
	public String getID();

	/**
	 * Sets the margin character for this revision.
	 *
	 * @param marginCharacter the new margin character
	 * @param undoable {@code true} to make this an undoable operation, {@code false} otherwise
	 */
	public void setMarginCharacter(String marginCharacter, boolean undoable);

	/**
	 * Returns the margin character for this revision.
	 *
	 * @return the character
	 */
	public String getMarginCharacter();
}
