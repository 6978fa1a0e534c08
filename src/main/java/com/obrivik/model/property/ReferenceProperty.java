package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

import java.util.UUID;

/** Generic property class for handling references to other
 *  objects using listing all possible options. */
public class ReferenceProperty extends Property
{
	/**
	 * null means no reference, which is also the default value.
	 */
	private UUID fValue;
	
	public ReferenceProperty(final ReferencePropertyInfo info)
	{
		super(info);
		
		fValue = null;
	}
	
	private ReferenceProperty(final ReferenceProperty orig)
	{
		super(orig.getInfo());
		fValue = orig.fValue;
	}
	
	@Override
	public boolean isEqual(Property p)
	{
		if(!(p instanceof ReferenceProperty))
			return false;
		// Info objects are compared by identity before the values are compared.
		final ReferenceProperty p2 = (ReferenceProperty) p;
		// Check info equality
		if(fInfo != p.fInfo)
			return false;
		
		// Two null values count as equal.
		if(fValue == null)
		{
			return (p2.fValue == null);
		}
		else
		{
			return fValue.equals(p2.fValue);
		}
	}
	
	@Override
	public boolean assign(Object source, Property property)
	{
		if(!(property instanceof ReferenceProperty))
			return false;
		final ReferenceProperty p2 = (ReferenceProperty) property;
		
		return setValue(source, p2.fValue);
	}
	
	@Override
	public boolean assignNoUndo(Object source, Property property)
	{
		if(!(property instanceof ReferenceProperty))
			return false;
		final ReferenceProperty p2 = (ReferenceProperty) property;
		
		return (setValueNoUndo(source, p2.fValue) != null);
	}
	
	@Override
	public String valueAsLocalizedString(I18n localization)
	{
		return valueAsString();
	}
	
	@Override
	public String valueAsString()
	{
		// Option infos show the option name. A null name is shown as "" rather than "null".
		if(fInfo instanceof ReferenceOptionPropertyInfo)
		{
			final ReferenceOptionPropertyInfo option = (ReferenceOptionPropertyInfo) fInfo;
			
			String result = option.getOptionNameForValue(fValue);
			return result != null ? result : "";
		}
		else
		{
			return fValue != null ? fValue.toString() : "";
		}
	}
	
	@Override
	public boolean isDefaultValue()
	{
		return (fValue == null);
	}
	
	@Override
	public boolean clear(Object source)
	{
		return setValue(source, null);
	}
	
	public final boolean setValue(Object source, UUID value)
	{
		return setValue(source, value, true);
	}
	
	public final boolean setValue(Object source, UUID value, boolean generateUndoEdit)
	{
		if(!notifyValueAboutToChange(source))
		{
			return false;
		}
		
		Property undo = setValueNoUndo(source, value);
		if(undo != null)
		{
			generateUndoableEdit(undo, generateUndoEdit);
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
	public final Property setValueNoUndo(final Object source, final UUID value)
	{
		// A null-aware comparison, so setting null on an empty property is no change.
		if((fValue == null && value == null) || (fValue != null && fValue.equals(value)))
		{
			return null;
		}
		
		// The clone keeps the old UUID before it is overwritten, and is returned as the undo
		// state.
		final ReferenceProperty oldValue = clone();
		this.fValue = value;
		notifyValueChanged(source, oldValue);
		return oldValue;
	}
	public final UUID getValue()
	{
		return fValue;
	}

	@Override
	public ReferenceProperty clone()
	{
		return new ReferenceProperty(this);
	}

}
