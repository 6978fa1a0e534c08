package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Generic property class for handling references to other
 *  objects using listing all possible options and specifying which subset of them
 *  shall be included or excluded. */
public class ReferenceListProperty extends Property
{
	/** The flags specifying inclusion or exclusion of the reference. */
	public static final int MANUAL_INCLUSION	= 1<<0;
	/**
	 * Each flag is its own bit, so one reference can carry several at once, e.g.
	 * AUTOMATIC_INCLUSION | MANUAL_INCLUSION = 5.
	 */
	public static final int MANUAL_EXCLUSION 	= 1<<1;
	public static final int AUTOMATIC_INCLUSION	= 1<<2;
	public static final int INHERITED_INCLUSION	= 1<<3;
	public static final int ONLY_IN_PLOT		= 1<<4;
	/** Stores one reference */
	public static class Reference
	{
		/**
		 * Both fields are final, so a Reference never changes; changing its flags means replacing
		 * the list entry.
		 */
		private final UUID	fValue;
		private final int	fFlags;
		public Reference(UUID value, int flags)
		{
			fValue = value;
			fFlags = flags;
		}
		public Reference(Reference orig)
		{
			this(orig.fValue, orig.fFlags);
		}
		
		/** Tells which has been referenced. */
		public final UUID getValue()
		{
			return fValue;
		}
		/** Tells if this is a manual inclusion of the id in the list. */
		public final boolean isManualInclusion()
		{
			return (fFlags & MANUAL_INCLUSION) != 0;
		}
		/** Tells if this is a manual exclusion of the id. */
		public final boolean isManualExclusion()
		{
			return (fFlags & MANUAL_EXCLUSION) != 0;
		}
		/** Tells if this is a automatic inclusion of the id in the list. */
		public final boolean isAutomaticInclusion()
		{
			return (fFlags & AUTOMATIC_INCLUSION) != 0;
		}
		/** Tells if this is an inclusion inherited by the parent object. */
		public final boolean isInheritedInclusion()
		{
			return (fFlags & INHERITED_INCLUSION) != 0;
		}
		/** Gets whether this reference is counted on inclusion.
		 *  This is the case if the reference is inherited
		 *  or is not manually excluded. */
		public boolean isInclusion()
		{
			// An inherited inclusion counts even when manually excluded, and any entry without
			// manual exclusion counts, e.g. flags = AUTOMATIC_INCLUSION alone gives true.
			return isInheritedInclusion() || !isManualExclusion();
		}
		/** Gets the flags for this reference. */
		public final int getFlags()
		{
			return fFlags;
		}
		
		@Override
		public int hashCode()
		{
			// Built from the same value and flags that equals compares, so equal references hash
			// alike.
			return (fValue.hashCode() << 4) | fFlags;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if(o == this)
				return true;
			else if(o == null || o.getClass() != getClass())
				return false;
			else
			{
				Reference r = (Reference) o;
				// The same UUID with different flags is a different reference.
				return (r.fValue.equals(fValue) && r.fFlags == fFlags);
			}
		}
	}
	
	/**
	 * This class only ever replaces this list with a fresh one and never changes it in place,
	 * which lets clones share it.
	 */
	private List<Reference>	fValue;
	
	public ReferenceListProperty(final ReferenceOptionPropertyInfo info)
	{
		super(info);
		fValue = new ArrayList<Reference>();
	}
	
	private ReferenceListProperty(final ReferenceListProperty orig)
	{
		super(orig.getInfo());
		// Shares the list rather than copying it; this works only because fValue is always
		// reassigned, never modified.
		fValue = orig.fValue;
	}
	
	@Override
	public boolean isEqual(Property p)
	{
		if(!(p instanceof ReferenceListProperty))
			return false;
		final ReferenceListProperty p2 = (ReferenceListProperty) p;
		// Check info equality
		if(fInfo != p.fInfo)
			return false;
		
		// List equality depends on order and on the flags of each entry.
		return this.fValue.equals(p2.fValue);
	}
	
	@Override
	public boolean assign(Object source, Property property)
	{
		if(!(property instanceof ReferenceListProperty))
			return false;
		final ReferenceListProperty p2 = (ReferenceListProperty) property;
		
		// getValue hands over a copy, so the source keeps its own list.
		return setValue(source, p2.getValue());
	}
	
	@Override
	public boolean assignNoUndo(Object source, Property property)
	{
		if(!(property instanceof ReferenceListProperty))
			return false;
		final ReferenceListProperty p2 = (ReferenceListProperty) property;
		
		return (setValueNoUndo(source, p2.getValue()) != null);
	}
	
	@Override
	public String valueAsLocalizedString(I18n localization)
	{
		return valueAsString();
	}
	
	@Override
	public String valueAsString()
	{
		final StringBuilder sb = new StringBuilder(256);
		
		for(Reference reference : fValue)
		{
			if(sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(reference.getValue().toString());
		}
		
		return sb.toString();
	}
	
	@Override
	public boolean isDefaultValue()
	{
		return fValue.isEmpty();
	}
	
	@Override
	public boolean clear(Object source)
	{
		return setValue(source, Collections.<Reference>emptyList());
	}
	
	/** Changes the value of the property and generates an undoable edit. */
	public final boolean setValue(Object source, List<Reference> value)
	{
		if(!notifyValueAboutToChange(source))
		{
			return false;
		}
		
		Property undo = setValueNoUndo(source, value);
		if(undo != null)
		{
			generateUndoableEdit(undo);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** Changes the value of the property without generating an undoable edit.
	 * 
	 * @param source			The source object for the change.
	 * @param value 			The new value of the property.
	 * @return The property holding the old value. <code>null</code> if no change has resulted.
	 */
	public final Property setValueNoUndo(final Object source, final List<Reference> value)
	{
		// A null value counts as no change only while the list is empty. The comparison depends on
		// order.
		if((fValue.isEmpty() && value == null) || (fValue.equals(value)))
		{
			return null;
		}
		
		// Snapshot first: the clone keeps the old list because the next line assigns a new list
		// instead of editing the shared one.
		final ReferenceListProperty oldValue = clone();
		// Copies the list so later changes by the caller do not reach this property.
		fValue = new ArrayList<Reference>(value);
		notifyValueChanged(source, oldValue);
		return oldValue;
	}
	public final List<Reference> getValue()
	{
		// A copy, so callers can edit it, e.g. through changeReferenceInList, without touching the
		// stored value.
		return new ArrayList<Reference>(fValue);
	}

	@Override
	public ReferenceListProperty clone()
	{
		return new ReferenceListProperty(this);
	}
	
	/** Interface for mapping IDs to strings. Used for printing. */
	public interface IDMapper
	{
		public String getNameForID(UUID id);
	}
	
	/** Gets whether a given reference is already contained in the list and may give some more information about that fact. 
	 *  Will return TRUE if the reference is there and can be counted as inclusion and FALSE otherwise. */
	public final boolean containsReference(UUID reference)
	{
		for(Reference refItem : fValue)
		{
			if(refItem.fValue.equals(reference))
			{
				// Only the first entry with this UUID is looked at.
				return refItem.isInclusion();
			}
		}
		return false;
	}
	/** Finds a reference. Returns NULL if it is not there at all. */
	public final Reference findReference(UUID reference)
	{
		for(Reference refItem : fValue)
		{
			if(refItem.fValue.equals(reference))
			{
				return refItem;
			}
		}
		return null;
	}
	public final boolean includesReferenceManually(UUID reference)
	{
		Reference item = findReference(reference);
		return (item != null && item.isManualInclusion());
	}
	public final boolean excludesReferenceManually(UUID reference)
	{
		Reference item = findReference(reference);
		return (item != null && item.isManualExclusion());
	}
	public final boolean includesReferenceAutomatically(UUID reference)
	{
		Reference item = findReference(reference);
		return (item != null && item.isAutomaticInclusion());
	}
	public final boolean includesReferenceInherited(UUID reference)
	{
		Reference item = findReference(reference);
		return (item != null && item.isInheritedInclusion());
	}
	
	/** Adds a reference with the desired flagSettings (but keeps present
	 *  flags within the mask unchanged.)
	 *  Tells whether the list has changed. */
	public static final boolean changeReferenceInList(List<Reference> refList, UUID reference, int flagSettings, int flagMask)
	{
		// flagSettings must be a subset of flagMask. For example, settings 1 with mask ~2 passes,
		// but settings 2 with mask ~2 throws.
		if((flagSettings & flagMask) != flagSettings)
		{
			throw new IllegalArgumentException("Flags are masked out by mask!");
		}
		
		// Replace the reference at its position, or append it if it does not exist yet.
		int insertIndex = refList.size();
		boolean listHasChanged = false;
		int flagsToStore = flagSettings;
		int index = refList.size() - 1;
		while(index >= 0)
		{
			Reference refItem = refList.get(index);
			if(refItem.getValue().equals(reference))
			{
				// Update flags
				int oldFlags = refItem.getFlags();
				// Requested flags plus the old flags kept by the mask. Example: old 6
				// (exclusion|automatic), settings 1, mask ~2 gives 1 | (6 & ~2) = 5.
				flagsToStore = flagSettings | (oldFlags & flagMask);
				// Anything to do?
				if(flagsToStore == oldFlags)
				{
					// Returns before the list is touched, so an unchanged list is never rewritten.
					return false;
				}
				insertIndex = index;
				// The entry is removed and later reinserted at the same index, so the order of the
				// list stays the same.
				refList.remove(insertIndex);
				listHasChanged = true;
				break;
			}
			--index;
		}
		// Reinsert reference unless no flags remain
		if(flagsToStore != 0)
		{
			// When flagsToStore is 0 the entry is dropped. Nothing is added for an unknown UUID
			// with settings 0, and the method returns false.
			refList.add(insertIndex, new Reference(reference, flagsToStore));
			listHasChanged = true;
		}
		return listHasChanged;
	}
	/** Marks a reference as included and observes possible changes. */
	public static final boolean includeReferenceInList(List<Reference> refList, UUID reference, int flags)
	{
		// A mask of -1 keeps all present flags and only adds new ones.
		return changeReferenceInList(refList, reference, flags, -1);
	}
	/** Removes the flags (specified as 1-bits in removeFlags)
	 *  from the reference. */
	public static final boolean removeReferenceFromList(List<Reference> refList, UUID reference, int removeFlags)
	{
		// Clears just the given bits. Example: old 5, removeFlags 1 gives 0 | (5 & ~1) = 4. The
		// entry disappears once no bits remain.
		return changeReferenceInList(refList, reference, 0, ~removeFlags);
	}
	
	/** Changes the flags of a reference. Present flags in the
	 *  mask are kept, flags outside the mask are removed, flagSettings are added. */
	public final void changeReference(Object source, UUID reference, int flagSettings, int flagMask)
	{
		// Works on a copy, so fValue stays untouched when nothing changes. setValue may still
		// refuse the change, and its result is ignored here.
		final List<Reference> newList = getValue();
		if(changeReferenceInList(newList, reference, flagSettings, flagMask))
		{
			// List has really changed
			setValue(source, newList);
		}
	}
	/** Like changeReference, but without generating an undoable edit. */
	public final void changeReferenceNoUndo(Object source, UUID reference, int flagSettings, int flagMask)
	{
		final List<Reference> newList = getValue();
		if(changeReferenceInList(newList, reference, flagSettings, flagMask))
		{
			// List has really changed
			setValueNoUndo(source, newList);
		}
	}
	
	/** Include the given reference as manual inclusion. */
	public final void includeReferenceManually(final Object source, final UUID reference)
	{
		// Setting a manual inclusion clears any manual exclusion; the other flags stay.
		changeReference(source, reference, MANUAL_INCLUSION, ~MANUAL_EXCLUSION);
	}
	/** Include the given reference as manual inclusion.
	 *  Does not support undo. */
	public final void includeReferenceManuallyNoUndo(final Object source, final UUID reference)
	{
		changeReferenceNoUndo(source, reference, MANUAL_INCLUSION, ~MANUAL_EXCLUSION);
	}
	/** Exclude the given reference as manual exclusion. */
	public final void excludeReferenceManually(final Object source, final UUID reference)
	{
		changeReference(source, reference, MANUAL_EXCLUSION, ~MANUAL_INCLUSION);
	}
	
	/** Exclude the given reference as manual exclusion.
	 *  Does not support undo. */
	public final void excludeReferenceManuallyNoUndo(final Object source, final UUID reference)
	{
		changeReferenceNoUndo(source, reference, MANUAL_EXCLUSION, ~MANUAL_INCLUSION);
	}
	
	public final void includeReferenceAutomatically(final Object source, final UUID reference)
	{
		// Automatic inclusions never create an undoable edit. A mask of ~0 keeps all present
		// flags.
		changeReferenceNoUndo(source, reference, AUTOMATIC_INCLUSION, ~0);	// Support no undo
	}
	/** Removes a reference from the list if it is manually included. */
	public final void removeManuallyIncludedReference(final Object source, final UUID reference)
	{
		// The entry stays in the list as long as other flags remain on it.
		changeReference(source, reference, 0, ~MANUAL_INCLUSION);
	}
	/** Removes a reference from the list if it is manually excluded. */
	public final void removeManuallyExcludedReference(final Object source, final UUID reference)
	{
		changeReference(source, reference, 0, ~MANUAL_EXCLUSION);
	}
	/** Removes a reference from the list if it is automatically included. */
	public final void removeAutomaticallyIncludedReference(final Object source, final UUID reference)
	{
		changeReferenceNoUndo(source, reference, 0, ~AUTOMATIC_INCLUSION);	// Support no undo
	}
	
	/** Gets whether it is not including any references. */
	public final boolean isEmpty()
	{
		// An entry that is only manually excluded still makes the list non-empty.
		return fValue.isEmpty();
	}
	
	/** Adds all included reference IDs to the collection. Returns whether the passed collection has changed. */
	public final boolean addIncludedIDs(Collection<UUID> into)
	{
		// A null collection yields false and nothing is added.
		if(into == null)
		{
			return false;
		}
		boolean listHasChanged = false;
		for(Reference refItem : fValue)
		{
			// Same rule as containsReference: inherited entries count even when manually excluded.
			if(refItem.isInclusion())
			{
				if(into.add(refItem.getValue()))
				{
					listHasChanged = true;
				}
			}
		}
		return listHasChanged;
	}
	
	/** Debug function for printing all contained references to standard output. */
	public void printToStream(IDMapper mapper)
	{
		System.out.println("Included references:");
		
		for(Reference refItem : fValue)
		{
			String flags = "?";
			
			// Checked in this order, so A+M wins over X. Entries with none of these flags, e.g.
			// inherited only, print "?".
			if(refItem.isAutomaticInclusion() && refItem.isManualInclusion())
			{
				flags = "A+M";
			}
			else if(refItem.isManualExclusion())
			{
				flags = "X";
			}
			else if(refItem.isAutomaticInclusion())
			{
				flags = "A";
			}
			else if(refItem.isManualInclusion())
			{
				flags = "M";
			}
			
			// mapper must not be null.
			System.out.println("  " + mapper.getNameForID(refItem.fValue) + " " + flags);
		}
	}
}
