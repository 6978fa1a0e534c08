/*
 * Fixes GenericStyleRunList's type parameters so sublists return ParagraphStyleRunList, adding no
 * members.
 */
package com.obrivik.text.document;

import com.obrivik.text.style.ParagraphStyle;

public interface ParagraphStyleRunList
				extends GenericStyleRunList<ParagraphStyle, ParagraphStyleRun, ParagraphStyleRunList>
{
}
