package com.obrivik.text.document;

import com.obrivik.text.changes.TextChange;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

/**
 * Text objects are found by the offset of their 0xFFFC placeholder in the text. Lists from the
 * NoCopy getters are this part's own state. Reading them saves a copy, but any change would
 * corrupt the part, so callers that store or edit a list must use the copying variant.
 * countParagraphs never returns 0, so paragraphAt(countParagraphs() - 1) is always a valid last
 * paragraph. DocumentStyleTracker relies on that for inserted and replaced text. That class also
 * calls getParagraphStylesForTextRange with length 0 and reads runAt(0), so a zero-length range
 * must still yield the run of the paragraph at that offset. Empty paragraphs may all be one shared
 * instance, so identity does not tell which part or position an empty paragraph came from. While
 * isMutable returns true, equals and hashCode may change, so such parts should not be used as keys
 * in hash-based collections.
 */
public interface DocumentPart {
   
   
   
   /**
    * 
    * Returns true if this DocumentPart contains no text.
    * 
    * @return
    */
	boolean isEmpty();
	
   /**
    * 
    * Returns the length of the text contained in this DocumentPart.
    * 
    * @return
    */
	int getTextLength();
	
   /**
    * 
    * Returns the String contained in this DocumentPart.
    * 
    * @return
    */
	String getText();
	
   /**
    * 
    * Returns the string-representation of text at the specified offset.
    * 
    * @param offset
    * @param length
    */
	String getText(int offset, int length);
	
   /**
    * 
    * Returns the character at the specified index.
    * 
    * @param index
    * @return
    */
	char charAt(int index);
	
   /**
    * 
    * Returns the style run list containing all CharacterStyles and the corresponding offsets from this DocumentPart. Note that this will create a deep copy of the list.
    * 
    * @return
    */
	CharacterStyleRunList getCharacterStyles();
	
   /**
    * 
    * <p>Returns the style run list for the specified range. Will yield the same result as follows: <code>return getCharacterStyles().subList(start, length);</code>.</p>
    * <p>Please note that this is more efficient than that as it creates neither a copy of the whole list nor a second intermediary list.</p>
    * 
    * @param start
    * @param length
    * @return
    */
	CharacterStyleRunList getCharacterStyles(int start, int length);
	
   /**
    * 
    * <p>Returns a reference to the internal style run list containing all CharacterStyles and the corresponding offsets from this DocumentPart.</p>
    * <p>Changes to this list must <b>NEVER</b> be made!</p>
    * 
    * @return
    */
	CharacterStyleRunList getCharacterStylesNoCopy();
	
   /**
    * 
    * <p>Returns a list of all CharacterStyle instances used for the specified part of the document. The returned object is equivalent with
    * the following line, only more efficient:</p>
    * <code>return getCharacterStylesNoCopy().subList(start, length);</code>
    * <p>Changes to this list must <b>NEVER</b> be made!</p>
    * 
    * @param start
    * @param length
    * @return
    */
	CharacterStyleRunList getCharacterStylesNoCopy(int start, int length);
	
   /**
    * 
    * Returns the CharacterStyle instance used at the specified offset.
    * 
    * @param index
    * @return
    */
	CharacterStyle getCharacterStyle(int index);
	
   /**
    * 
    * Returns the style run list containing all ParagraphStyles and their corresponding lengths from this DocumentPart. Note that this will create a deep copy of the list.
    * 
    * @return
    */
	ParagraphStyleRunList getParagraphStyles();
	
   /**
    * 
    * Returns the ParagraphStyle used at the specified offset.
    * 
    * @param index
    * @return
    */
	ParagraphStyle getParagraphStyleAtOffset(int index);
	
   /**
    * 
    * <p>Returns the style run list for the specified length modeling the ParagraphStyles beginning at the specified text offset. Will yield the same result as follows: <code>return getParagraphStyles().getRunListForTextRange(offset, length);</code>.</p>
    * <p>Please note that this is more efficient than that as it creates neither a copy of the whole list nor a second intermediary list.</p>
    * 
    * 
    * @param start
    * @param length
    * @return
    */
	ParagraphStyleRunList getParagraphStylesForTextRange(int start, int length);
	
   /**
    * 
    * <p>Returns the style run list for the specified length modeling the ParagraphStyles beginning at the specified paragraph index. Will yield the same result as follows: <code>return getParagraphStyles().getRunListForParagraphRange(index, length);</code>.</p>
    * <p>Please note that this is more efficient than that as it creates neither a copy of the whole list nor a second intermediary list.</p>
    * 
    * 
    * @param index
    * @param length
    * @return
    */
	ParagraphStyleRunList getParagraphStylesForParagraphRange(int index, int length);
	
   /**
    * 
    * Returns the number of paragraphs in this document. Note that it will always be at least 1!
    * 
    * @return
    */
	int countParagraphs();
	
   /**
    * 
    * Returns the paragraph at the specified index. Note that for empty paragraphs, the returned paragraph instance is a shared, sentinel object that must <b>NEVER</b> be modified!
    * 
    * @param index
    * @return
    */
	Paragraph paragraphAt(int index);
	
   /**
    * 
    * Returns whether the specified paragraph is contained in this DocumentPart.
    * 
    * @param para
    * @return
    */
	boolean containsParagraph(Paragraph para);
	
   /**
    * 
    * Returns the paragraph index for the specified text offset.
    * 
    * @param index
    * @return
    */
	int paragraphIndexForOffset(int index);
	
   /**
    * 
    * Returns the paragraph belonging to the specified offset. Note that for empty paragraphs, the returned paragraph instance is a shared, sentinel object that must <b>NEVER</b> be modified!
    * 
    * @param index
    * @return
    */
	Paragraph getParagraphAtOffset(int index);
	
   /**
    * 
    * Returns a list containing all TextObject instances and the corresponding offsets from this DocumentPart.
    * 
    * @return
    */
	TextObjectList getTextObjects();
	
   /**
    * 
    * Returns a list containing all TextObject instances and their corresponding offsets for the specified range of text. If includePlaceholder is set to false, will NOT contain the objects' "0xFFFC" object placeholder.
    * 
    * @return
    */
	TextObjectList getTextObjects(int start, int length, boolean includePlaceholder);
	
   /**
    * 
    * <p>Returns a reference to the internal list of all TextObject instances and the corresponding offsets from this DocumentPart.</p>
    * <p>Changes to this list must <b>NEVER</b> be made!</p>
    * 
    * @return
    */
	TextObjectList getTextObjectsNoCopy();
	
   /**
    * 
    * Returns a reference to the internal list of all TextObject instances and their corresponding offsets for the specified range of text. If includePlaceholder is set to false, will NOT contain the objects' "0xFFFC" object placeholder.
    * <p>Changes to this list must <b>NEVER</b> be made!</p>
    * 
    * @param start
    * @param length
    * @param includePlaceholder
    * @return
    */
	TextObjectList getTextObjectsNoCopy(int start, int length, boolean includePlaceholder);
	
   /**
    * 
    * Returns the object at the specified text offset.
    * 
    * @param index
    * @return
    */
	TextObject textObjectAt(int index);
	
   /**
    * 
    * Returns a list containing all TextChangeInfo with their corresponding objects and offsets in this DocumentPart.
    * 
    * @return
    */
	TextChangeList getTextChanges();
	
   /**
    * 
    * Returns a reference to the internal list of all TextChangeInfo with their corresponding objects and offsets in this DocumentPart.
    * <p>Changes to this list must <b>NEVER</b> be made!</p>
    * 
    * 
    * @return
    */
	TextChangeList getTextChangesNoCopy();
	
   /**
    * 
    * Returns a list containing all TextChangeInfo with their corresponding objects and offsets for the specified range of text. If includeObjectPlaceholder is set to false, will only contain text change entries for "0xFFFC" object placeholders.
    * 
    * @param start
    * @param length
    * @param includeObjectPlaceholder
    * @return
    */
	TextChangeList getTextChanges(int start, int length, boolean includeObjectPlaceholder);
	
   /**
    * 
    * Returns a reference to the internal list of all TextChangeInfo and their corresponding objects and offsets for the specified range of text. If includePlaceholder is set to false, will NOT contain the objects' "0xFFFC" object placeholder.
    * <p>Changes to this list must <b>NEVER</b> be made!</p>
    * 
    * @return
    */
	TextChangeList getTextChangesNoCopy(int start, int length, boolean includeObjectPlaceholder);
	
   /**
    * 
    * Returns the text change information valid for the specified text offset.
    * 
    * @param index
    * @return
    */
	TextChangeInfo textChangeInfoAt(int index);
	
   /**
    * 
    * Returns the text change record.
    * 
    * @param index
    * @return
    */
	TextChange textChangeAt(int index);
	
   /**
    * 
    * Returns a new DocumentPart instance for the specified range of text. Note that calling this on a Document will return a Document instance.
    * 
    * @param start
    * @param length
    * @return
    */
	DocumentPart getPart(int start, int length);
	
   /**
    * 
    * Returns false if equals and hashCode are stable.
    * 
    * @return
    */
	boolean isMutable();
	
   /**
    * 
    * Returns false if the document does not start exactly with given string.
    * 
    * @return
    */
	boolean startsWith(String s);
	
   /**
    * 
    * Returns false if the document does not end exactly with given string.
    * 
    * @return
    */
	boolean endsWith(String s);

}
