/*
 * Script element for a character: its children list takes only other Character elements, and file
 * references come from the base class. Cloning is deep. When the element's own gender option
 * changes, the dramaturgic-function text is swapped between the male and female wording of a
 * matching suggestion pair.
 */
package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.StringPropertyInfo;

import java.util.UUID;

public class Character extends AbstractElementWithReferences
{
	Character(I18n i18n, UUID uuid)
	{
		super(i18n, Messages.CHARACTER_TYPE_LABEL, ChildrenMode.kOwnsChildren, uuid);
	}
	
	Character(
				I18n i18n,
				Character source,
				boolean deepCopy,
				CloneFactory cloneFactory)
	{
		super(i18n, Messages.CHARACTER_TYPE_LABEL, source, deepCopy, cloneFactory);
	}

	@Override
	public Character clone(I18n i18n, CloneFactory cloneFactory)
	{
		return new Character(i18n, this, true, cloneFactory);
	}
	
	@Override
	public boolean acceptsChild(ScriptElement child, ScriptElementList list)
	{
		if (list == getChildren())
			return child instanceof Character;
		return super.acceptsChild(child, list);
	}

	public static String getTypeLabel(I18n i18n)
	{
		return i18n.format(Messages.CHARACTER_TYPE_LABEL);
	}
	
	@Override
	protected void notifyPropertyChanged(
				ScriptElement caller,
				PropertyEvent propertyEvent)
	{
		super.notifyPropertyChanged(caller, propertyEvent);
		
		Property property = propertyEvent.getProperty();
		// Only changes to this element's own gender property matter; calls where caller is another
		// element, and changes to other properties, are ignored.
		if (caller == this && property.getID() == PropertyIDs.CHARACTER_GENDER)
		{
			// Without a dramaturgic-function property there is nothing to swap.
			StringProperty nameProperty = (StringProperty)findProperty(PropertyIDs.CHARACTER_DRAMATURGIC_FUNCTION);
			if (nameProperty == null)
				return;
			
			StringPropertyInfo nameMaleFemalePair = (StringPropertyInfo)nameProperty.getInfo();
			String name = nameProperty.getValue();
			
			// Only exact matches against an i18n-formatted suggestion are replaced, scanning from
			// the last pair and stopping at the first hit. Free text stays as typed, and gender
			// values other than 0 and 1 change nothing. Example: when gender becomes 1, a name
			// equal to pair i's formatted male string becomes that pair's formatted female string.
			if (((OptionProperty)property).getValue() == 1)
			{
				// female: replace a male suggestion by its female counterpart
				for (int i = nameMaleFemalePair.getSuggestionsCount()-1; i >= 0; --i)
				{
					StringPropertyInfo.SuggestionPair pair = nameMaleFemalePair.getSuggestion(i);
					if (name.equals(fI18n.format(pair.maleString)))
					{
						nameProperty.setValueNoUndo(propertyEvent.getSource(), fI18n.format(pair.femaleString));
						break;
					}
				}
			}
			else if (((OptionProperty)property).getValue() == 0)
			{
				// male: replace a female suggestion by its male counterpart
				for (int i = nameMaleFemalePair.getSuggestionsCount()-1; i >= 0; --i)
				{
					StringPropertyInfo.SuggestionPair pair = nameMaleFemalePair.getSuggestion(i);
					if (name.equals(fI18n.format(pair.femaleString)))
					{
						nameProperty.setValueNoUndo(propertyEvent.getSource(), fI18n.format(pair.maleString));
						break;
					}
				}
			}
		}
	}
}
