package com.obrivik.text.document.impl;

import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Mutable implementation of {@link CharacterStyleRunList}.
 */
public class MutableCharacterStyleRunList extends
		MutableGenericStyleRunList<CharacterStyle, CharacterStyleRun, CharacterStyleRunList>
		implements CharacterStyleRunList, Cloneable {
	/**
	 * Shared by every empty paragraph. The class is mutable, so any change to this instance is
	 * seen by all of them.
	 */
	public static final CharacterStyleRunList EMPTY_LIST = new MutableCharacterStyleRunList();

	public MutableCharacterStyleRunList() {
	}
	
	public MutableCharacterStyleRunList(CharacterStyle style, int length) {
		super(style, length);
	}
	
	public MutableCharacterStyleRunList(CharacterStyleRunList other, int offset, int length) {
		super(other, offset, length);
	}
	
	public MutableCharacterStyleRunList(Iterable<CharacterStyleRun> other) {
		super(other);
	}

	/**
	 * subList always builds a new list. subListNoCopy returns this when the whole range is
	 * requested.
	 */
	public MutableCharacterStyleRunList subList(int offset, int length) {
		return new MutableCharacterStyleRunList(this, offset, length);
	}
	
	public MutableCharacterStyleRunList subListNoCopy(int offset, int length) {
		if(offset == 0 && length == getLength())
			return this;
		else
			return new MutableCharacterStyleRunList(this, offset, length);
	}
	
	public String toString() {
		StringBuilder b = new StringBuilder("MutableCharacterStyleRunList(");
		boolean first = true;
		for(CharacterStyleRun r : this) {
			if(!first)
				b.append(", ");
			b.append(r);
			first = false;
		}
		b.append(')');
		return b.toString();
	}

	/**
	 * Modifies styles of the character based on the style data passed as an argument.
	 * @param offset    - start offset within the text 
	 * @param length    - length of the text portion to modify
	 * @param data      - style data
	 * @param mask      - a set of properties which should be changed
	 * @param styleTable - table of {@link CharacterStyle}s created for this text.
	 */
	public void modifyStyles(int offset, int length, CharacterStyleData data, EnumSet<CharacterStyle.Property> mask,
			HashMap<CharacterStyleData, CharacterStyle> styleTable)
	{
		// New runs are collected first and swapped in with one replace call. The loop walks a copy
		// made by subList, so the replace does not disturb the iteration.
		MutableCharacterStyleRunList newStyles = new MutableCharacterStyleRunList();

		for (CharacterStyleRun run : subList(offset, length)) {
			CharacterStyleData oldData = run.getStyle().getStyleData();
			CharacterStyleData styleData = CharacterStyle.merge(data, oldData, mask);
			// Runs whose merged data is unchanged keep their existing style object.
			if (oldData.equals(styleData) == false)
			{
				// styleTable may be null, in which case each changed run gets a fresh
				// CharacterStyle. With a table, equal data reuses one instance and new styles are
				// recorded in it.
				CharacterStyle style = styleTable != null ? styleTable.get(styleData) : null;
				if (style == null) {
					style = new CharacterStyle(styleData);
					if(styleTable != null)
						styleTable.put(styleData, style);					
				}
				newStyles.append(style, run.getLength());
			}
			else
				newStyles.append(run.getStyle(), run.getLength());
		}

		replace(offset, length, newStyles);
	}
	
	@Override
	public MutableCharacterStyleRunList clone() {
		return new MutableCharacterStyleRunList(fRuns);
	}

	protected CharacterStyleRun createRun(CharacterStyle style, int length) {
		return new CharacterStyleRun(style, length);
	}
}
