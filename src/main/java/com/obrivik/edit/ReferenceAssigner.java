package com.obrivik.edit;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceListProperty.Reference;

import java.util.List;
import java.util.UUID;

/**
 * Assigns {@link Reference}s to {@link ScriptElement}s.
 */
public class ReferenceAssigner
{
	/**
	 * Include a reference in an {@link ReferenceListProperty} and remove 'exclude'
	 * keys from the parents.
	 *
	 * @param editor : editor with which edits are supposed to be marked could be null for tests
	 * @param element target of edit
	 * @param propertyID current {@link ReferenceListProperty}'s ID
	 * @param id uuid of the reference
	 * @param modificationFlags change only reference, or also child elements
	 */
	public static final void includeReference(Object editor, ScriptElement element,
		int propertyID, UUID id, int modificationFlags)
	{
		// After including, manual exclusions are cleared on every ancestor up to, but not
		// including, the ScriptDocument root.
		includeReferenceRecursively(editor, element, propertyID, id, modificationFlags);

		ScriptElement parent = element.getParent();
		while(parent != null && !(parent instanceof ScriptDocument))
		{
			removeManualExclusion(editor, parent, propertyID, id);

			parent = parent.getParent();
		}
	}

	/**
	 * Remove a reference from child elements and this one.
	 * 
	 * @param editor : target of edit
	 * @param element : element whose reference list should lose the reference
	 * @param propertyID : ID of the ReferenceListProperty
	 * @param id uuid of the reference
	 */
	public static final void excludeReference(Object editor, ScriptElement element,
		int propertyID, UUID id)
	{
		excludeReferenceRecursively(editor, element, propertyID, id);
	}

	protected static final void includeReferenceRecursively(Object editor,
		ScriptElement element, int propertyID, UUID id, int modificationFlags)
	{
		// Flags 0 would change nothing anywhere, so they are rejected.
		if(modificationFlags == 0)
			throw new IllegalArgumentException("Pass at least one of " //$NON-NLS-1$
				+ "INCLUDE_IN_CHILDREN or INCLUDE_IN_ELEMENT as flags."); //$NON-NLS-1$

		// Children are handled first and get the same flags, so the recursion reaches every
		// descendant.
		if(((modificationFlags & INCLUDE_IN_CHILDREN) != 0) && element.hasChildren())
		{
			ScriptElementList frames = element.getChildren();
			for (ScriptElement frame : frames)
			{
				includeReferenceRecursively(editor, frame, propertyID, id, modificationFlags);
			}
		}

		if(element.hasChildren() && ((modificationFlags & INCLUDE_IN_ELEMENT) == 0))
		{
			//only clear a manual exclusion on the element itself
			removeManualExclusion(editor, element, propertyID, id);
			return;
		}

		Property includedReferencesProperty = element.findProperty(propertyID);
		if(!(includedReferencesProperty instanceof ReferenceListProperty))
		{
			//nothing we can do here
			return;
		}

		ReferenceListProperty prop = (ReferenceListProperty) includedReferencesProperty;

		// If dropping the manual exclusion already leaves the reference contained, no manual
		// inclusion is added.
		boolean toggle = true;
		if(prop.excludesReferenceManually(id))
		{
			prop.removeManuallyExcludedReference(editor, id);
			if(prop.containsReference(id))
				toggle = false;
		}

		if(toggle)
			prop.includeReferenceManually(editor, id);
	}

	/**
	 * @param editor : target of edit
	 * @param element : element whose reference list should lose the reference
	 * @param propertyID : ID of the ReferenceListProperty
	 * @param id uuid of the reference
	 */
	static final void excludeReferenceRecursively(Object editor, ScriptElement element,
		int propertyID, UUID id)
	{
		// Children are handled before the element itself.
		if(element.hasChildren())
		{
			for (ScriptElement child : element.getChildren())
			{
				excludeReferenceRecursively(editor, child, propertyID, id);
			}
		}

		removeReference(editor, element, propertyID, id);
	}

	/**
	 * Remove a reference from a {@link ScriptElement}'s {@link ReferenceListProperty}.
	 *
	 * @param editor : target of edit
	 * @param element following {@link ScriptElement}
	 * @param propertyID : ID of the ReferenceListProperty
	 * @param id uuid of the reference
	 */
	private static final void removeReference(Object editor, ScriptElement element,
		int propertyID, UUID id)
	{
		Property includedReferencesProperty = element.findProperty(propertyID);
		if(!(includedReferencesProperty instanceof ReferenceListProperty))
		{
			//nothing we can do here
			return;
		}

		ReferenceListProperty prop = (ReferenceListProperty) includedReferencesProperty;
		prop.setValue(editor, removeOrExcludeReference(prop, id));
	}

	/**
	 * Drops the inclusion of id, keeping the position of the reference in the list.
	 *
	 * @param property holding the references
	 * @param id of the reference to remove
	 * @return list without id or with excluded reference if other flags are present
	 */
	protected static final List<Reference> removeOrExcludeReference(
		ReferenceListProperty property, UUID id)
	{
		List<Reference> value = property.getValue();
		// Only the last matching entry is changed, because the loop breaks after it. Bit 1 is
		// dropped. Any remaining bits get 2 added. Example: 1 becomes removed, 3 becomes 2, 5
		// becomes 6, and 2 stays unchanged with no event.
		for (int i = value.size() - 1; i >= 0; i--)
		{
			Reference r = value.get(i);
			if(id.equals(r.getValue()))
			{
				int flags = r.getFlags();

				//drop the inclusion flag
				int inclusionRemoved = flags & ~ReferenceListProperty.MANUAL_INCLUSION;
				//if there still is anything, mark it as excluded
				if(inclusionRemoved != 0)
					inclusionRemoved |= ReferenceListProperty.MANUAL_EXCLUSION;

				//prevent change events being fired if nothing changes
				if(inclusionRemoved != flags)
				{
					// Remove and re-add at index i keeps the reference's position in the list.
					value.remove(i);
					if(inclusionRemoved != 0)
						value.add(i, new Reference(id, inclusionRemoved));
				}
				break;
			}
		}
		return value;
	}

	protected static final void removeManualExclusion(Object editor,
		ScriptElement element, int propertyID, UUID id)
	{
		Property includedReferencesProperty = element.findProperty(propertyID);
		if(!(includedReferencesProperty instanceof ReferenceListProperty))
		{
			//nothing we can do here
			return;
		}

		ReferenceListProperty prop = (ReferenceListProperty) includedReferencesProperty;
		prop.removeManuallyExcludedReference(editor, id);
	}

	/**
	 * Include, (and mark as explicit inclusion to a parent).
	 */
	public static final int INCLUDE_IN_CHILDREN = 1;
	/**
	 * Include in this element itself, not only in its children.
	 */
	public static final int INCLUDE_IN_ELEMENT = 1 << 1;
}
