package com.obrivik.model.property;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 *  For the reference property it is necessary to have some option object to which a 
 *  UUID can be associated. 
 */
public abstract class ReferenceOptionPropertyInfo extends ReferencePropertyInfo
{
	/**
	 * Kept in registration order. Adding a listener twice registers it twice, and remove drops
	 * only the first occurrence.
	 */
	private final List<ReferenceListListener> fListeners;
	
	public ReferenceOptionPropertyInfo(final int id, final String name, final String description)
	{
		super(id, name, description);
		fListeners = new ArrayList<ReferenceListListener>();
	}
	
	/** Count the possible options for this reference. */
	public abstract int countOptions();
	
	/** Gets the name of the option for an given index. */
	public abstract String getOptionNameForIndex(int index);
	
	/** Gets the name of the option for the given valueObject (not the index of the option as value). */
	public abstract String getOptionNameForValue(UUID valueObject);
	
	/** Gets the option value object for an given option index. */
	public abstract UUID getOptionValue(int index);
	
	/** Gets the option index for an given option value object. */
	public abstract int getOptionIndex(UUID value);
	
	/** Finds the corresponding options object for a given name. */
	public UUID getOptionValueForName(final String name)
	{
		// The first option whose name matches exactly wins. Option names must not be null.
		for(int i = 0; i < countOptions(); ++i)
		{
			if(getOptionNameForIndex(i).equals(name))
			{
				return getOptionValue(i);
			}
		}
		// The not-found result is whatever the subclass returns for index -1. A null name also
		// ends here.
		return getOptionValue(-1);
	}
	
	/** Finds the corresponding options object for a given name ignoring case. */
	public UUID getOptionValueForNameIgnoreCase(final String name)
	{
		if(name == null)
		{
			return getOptionValue(-1);
		}
		// Both sides are upper-cased with the default locale.
		final String upperCaseName = name.toUpperCase();
		
		for(int i = 0; i < countOptions(); ++i)
		{
			if(getOptionNameForIndex(i).toUpperCase().equals(upperCaseName))
			{
				return getOptionValue(i);
			}
		}
		return getOptionValue(-1);
	}
	
	/**
	 *  Add listener for modifications to the reference options.
	 */
	public void addListener(ReferenceListListener listener)
	{
		fListeners.add(listener);
	}
	
	public void removeListener(ReferenceListListener listener)
	{
		fListeners.remove(listener);
	}
	
	public void notifyListeners()
	{
		// The list is iterated directly, so a listener must not add or remove listeners during
		// this call.
		for(final ReferenceListListener listener : fListeners)
		{
			listener.updateReferenceList();
		}
	}
	
	/**
	 *  Check if a new option can be created with this information.
	 */
	public abstract boolean canCreateOrModifyOption(final UUID id, final String name);
	
	/**
	 *  Creates a new option with the given information.
	 *  If the id corresponds to an already existing one, it will
	 *  be modified only!
	 */
	public abstract void createOrModifyOption(Object source, final UUID id, final String proposedName);
}
