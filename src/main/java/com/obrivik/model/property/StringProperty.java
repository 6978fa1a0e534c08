/*
 * Holds a string value that starts as the info's default; since StringPropertyInfo rejects a null
 * default and setValueNoUndo rejects null, the value is never null. setValue first asks
 * notifyValueAboutToChange for permission, then lets setValueNoUndo swap the value and return a
 * clone holding the old one, which it hands to generateUndoableEdit. Assign and clear both funnel
 * through setValue, while assignNoUndo goes straight to setValueNoUndo.
 */
package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

/** An arbitrary string property. */
public class StringProperty extends Property
{
	private String fValue;
	
	public StringProperty(final StringPropertyInfo info)
	{
		super(info);
		fValue = info.getDefaultValue();
	}

	private StringProperty(final StringProperty orig)
	{
		super(orig.getInfo());
		fValue = orig.fValue;
	}

	@Override
	public boolean isEqual(final Property p)
	{
		if(!(p instanceof StringProperty))
			return false;

		final StringProperty p2 = (StringProperty) p;

		// Only the values are compared, not the infos, so two properties with different infos but
		// equal text count as equal.
		return fValue.equals(p2.getValue());
	}

	@Override
	public boolean assign(final Object source, final Property property)
	{
		if(!(property instanceof StringProperty))
			return false;

		final StringProperty p2 = (StringProperty) property;
		
		return setValue(source, p2.getValue(), true);
	}

	@Override
	public boolean assignNoUndo(final Object source, final Property property)
	{
		if(!(property instanceof StringProperty))
			return false;

		final StringProperty p2 = (StringProperty) property;

		return (setValueNoUndo(source, p2.getValue()) != null);
	}

	@Override
	public String valueAsLocalizedString(final I18n localization)
	{
		return getValue();
	}

	@Override
	public String valueAsString()
	{
		return getValue();
	}

	@Override
	public boolean isDefaultValue()
	{
		// A property is default when its value equals the info's default, so a value set by hand
		// to the same text also counts as default.
		return ((StringPropertyInfo)fInfo).getDefaultValue().equals(fValue);
	}

	@Override
	public boolean clear(Object source)
	{
		return setValue(source, ((StringPropertyInfo)fInfo).getDefaultValue(), true);
	}

	public final boolean setValue(Object source, String value, boolean generateUndoEdit)
	{
		// A vetoed change returns false before anything is modified or snapshotted.
		if(!notifyValueAboutToChange(source))
		{
			return false;
		}
		
		Property undo = setValueNoUndo(source, value);
		if (undo != null)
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
	public Property setValueNoUndo(final Object source, final String value)
	{
		if (value == null)
		{
			throw new IllegalArgumentException("Value must not be null");
		}
		
		// An equal value yields null, which setValue reads as "no change" and so records no undo
		// edit.
		if (fValue.equals(value))
		{
			return null;
		}
		
		// The clone must be taken before the assignment so that it keeps the old value for undo
		// and for notifyValueChanged.
		Property oldValue = clone();
		fValue = value;
		notifyValueChanged(source, oldValue);
		return oldValue;
	}
	
	public String getValue()
	{
		return fValue;
	}

	@Override
	public Property clone()
	{
		return new StringProperty(this);
	}
	
	public boolean supportsLineBreaks()
	{
		return ((StringPropertyInfo)fInfo).supportsLineBreaks();
	}

}
