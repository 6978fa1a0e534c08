package com.obrivik.ui.swt.property;

import com.obrivik.edit.ReferenceAssigner;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;

import java.util.UUID;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Property editor for a character reference-list property value. This
 * editor is a styled variant of {@link ReferenceListPropertyEditor}
 * that assigns the "character" mode when assigning a reference.
 */
public class CharacterPropertyEditor extends ReferenceListPropertyEditor
{
	/** the containing document */
	private final ScriptDocument fDocument;

	/**
	 * Constructor for an editor based on a reference option property info and 
	 * a tool bar manager.
	 * 
	 * @param document the containing document providing a character comparator
	 * @param toolBarManager the tool bar manager
	 * @param addIcon icon for the add-action
	 * @param addIconHover hover icon for the add-action
	 * @param addIconDisabled disable-icon for the add-action
	 * @param separator indicated whether the separator is to be set in front of the actions
	 * @param propertyInfo describes the property this editor works on
	 */
	public CharacterPropertyEditor(ScriptDocument document, ToolBarManager toolBarManager,
		ImageDescriptor addIcon, ImageDescriptor addIconHover, ImageDescriptor addIconDisabled,
		boolean separator, ReferenceOptionPropertyInfo propertyInfo)
	{
		super(document.getI18n(), toolBarManager, addIcon, addIconHover, addIconDisabled, separator, propertyInfo);
		fDocument = document;
		// Sorting uses the document's character comparator; it is set only after fDocument is
		// assigned because it reads that field.
		initComparator();
	}
	
	/**
	 * Constructor for an editor based on a reference option property info and 
	 * a menu parent action.
	 * 
	 * @param document the containing document providing a character comparator
	 * @param menuManager the menu manager
	 * @param addIcon icon for the add-action
	 * @param addIconHover hover icon for the add-action
	 * @param addIconDisabled disable-icon for the add-action
	 * @param propertyInfo describes the property this editor works on
	 * @param menuParent the parent action for the menu
	 */
	public CharacterPropertyEditor(ScriptDocument document, MenuManager menuManager,
		ImageDescriptor addIcon, ImageDescriptor addIconHover, ImageDescriptor addIconDisabled,
		ReferenceOptionPropertyInfo propertyInfo, Action menuParent)
	{
		super(document.getI18n(), menuManager, addIcon, addIconHover, addIconDisabled, propertyInfo, menuParent);
		fDocument = document;
		// Same order as the tool bar constructor: fDocument first, then the comparator.
		initComparator();
	}

	/**
	 * Set up the character comparator of the document as comparator for sorting references.
	 */
	private void initComparator() {
		setComparator(fDocument.getCharacterComparator());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void includeReference(Object source, ReferenceListProperty property, UUID uuid)
	{
		try {
			// The assignment is grouped in one compound edit so undo reverts it in a single step;
			// the finally closes the edit even if the assignment throws.
			fDocument.startCompoundEdit();
			// The property's container must be a ScriptElement, or the cast throws
			// ClassCastException inside the compound edit.
			assignCharacter(source, (ScriptElement)property.getContainer(), property.getID(), uuid);
		} finally {
			fDocument.endCompoundEdit();
		}
	}
	
	/**
	 * Assign the referenced element as character to this element.
	 * 
	 * @param source the source of the reference assignment event
	 * @param element the element to assign to
	 * @param propertyID assign to reference-list property with this ID
	 * @param uuid identifier of the character to assign
	 */
	public static void assignCharacter(Object source, ScriptElement element, int propertyID, UUID uuid) {
		// Opens no compound edit itself; includeReference wraps it in one, and other callers must
		// group their edits themselves.
		ReferenceAssigner.includeReference(source, element, propertyID, uuid, ReferenceAssigner.INCLUDE_IN_CHILDREN | ReferenceAssigner.INCLUDE_IN_ELEMENT);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void excludeReference(Object source, ReferenceListProperty property, UUID uuid)
	{
		try {
			fDocument.startCompoundEdit();
			// Removal is grouped the same way as inclusion, one compound edit per call.
			ReferenceAssigner.excludeReference(source, (ScriptElement)property.getContainer(), property.getID(), uuid);
		} finally {
			fDocument.endCompoundEdit();
		}
	}
}
