package com.obrivik.ui.swt.text;

import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.ParagraphStyleRunList;

/**
 * Something which can provide lists of character and paragraph style runs for a 2-Pos selection in a document.
 */
public interface SelectionStyleRangeProvider {

	/**
	 * startOffs and afterOffs are the two positions of the selection.
	 */
	public CharacterStyleRunList getCharacterStyles(int startOffs, int afterOffs);
	
	public ParagraphStyleRunList getParagraphStylesForTextRange(int startOffs, int afterOffs);

}
