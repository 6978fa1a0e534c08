/*
 * Fixes the generic run-list type arguments for character styles, with this interface itself as
 * the third argument.
 */
package com.obrivik.text.document;

import com.obrivik.text.style.CharacterStyle;

public interface CharacterStyleRunList
	extends GenericStyleRunList<CharacterStyle, CharacterStyleRun, CharacterStyleRunList>
{

}
