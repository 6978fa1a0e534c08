/*
 * Specializes GenericStyleRun for CharacterStyle; the constructor passes its style and length
 * straight to the superclass.
 */
package com.obrivik.text.document;

import com.obrivik.text.style.CharacterStyle;

public class CharacterStyleRun extends GenericStyleRun<CharacterStyle>
{

	public CharacterStyleRun(CharacterStyle style, int length)
	{
		super(style, length);
	}

}
