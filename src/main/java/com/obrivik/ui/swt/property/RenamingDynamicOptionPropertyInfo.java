/*
 * Presents a wrapped ReferenceOptionPropertyInfo under the same ID, forwarding option lookups,
 * counts and listener registration to it, while turning a create-or-modify request into a rename
 * of the element that subclasses supply. The rename writes the new name into that element's NAME
 * property.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.ReferenceListListener;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.model.property.StringProperty;

import java.util.UUID;

import org.eclipse.swt.widgets.Shell;

public abstract class RenamingDynamicOptionPropertyInfo extends ReferenceOptionPropertyInfo
{
	protected final ReferenceOptionPropertyInfo	fWrappedInfo;

	protected abstract ScriptElement getElement();

	protected abstract String getNameInUseMessage();

	protected abstract Shell getShell();

	public RenamingDynamicOptionPropertyInfo( ReferenceOptionPropertyInfo wrappedInfo )
	{
		// Taking the name and description from the wrapped info makes this wrapper show the same
		// labels as the object it wraps.
		this( wrappedInfo, wrappedInfo.getName(), wrappedInfo.getDescription() );
	}

	public RenamingDynamicOptionPropertyInfo(
			ReferenceOptionPropertyInfo wrappedInfo, String name, String description )
	{
		// The ID always comes from the wrapped info, so only the displayed name and description
		// can differ.
		super( wrappedInfo.getID(), name, description );

		fWrappedInfo = wrappedInfo;
	}

	@Override
	public UUID getOptionValue(int index)
	{
		return fWrappedInfo.getOptionValue( index );
	}

	@Override
	public String getOptionNameForValue(UUID value)
	{
		return fWrappedInfo.getOptionNameForValue( value );
	}

	@Override
	public String getOptionNameForIndex(int index)
	{
		return fWrappedInfo.getOptionNameForIndex( index );
	}

	@Override
	public int getOptionIndex(UUID option)
	{
		return fWrappedInfo.getOptionIndex( option );
	}

	@Override
	public int countOptions()
	{
		return fWrappedInfo.countOptions();
	}

	@Override
	public boolean canCreateOrModifyOption(UUID newValue, String newName)
	{
		// Only a missing element refuses the change; the proposed name and value are not checked
		// here.
		ScriptElement	element = getElement();

		if (element == null)
		{
			return false;
		}

		return true;
	}

	@Override
	public void createOrModifyOption(Object changer, UUID newValue, String newName)
	{
		ScriptElement	element = getElement();

		if (element == null)
		{
			return;
		}

		// The cast assumes the NAME property is a StringProperty; a missing property makes the
		// call a silent no-op.
		StringProperty	stringProperty = (StringProperty)element.findProperty( PropertyIDs.NAME );

		if (stringProperty == null)
		{
			 return;
		}

		stringProperty.setValue( changer, newName, true );
	}

	public void addListener(ReferenceListListener listener)
	{
		fWrappedInfo.addListener( listener );
	}


	public void removeListener(ReferenceListListener listener)
	{
		fWrappedInfo.removeListener( listener );
	}
}
