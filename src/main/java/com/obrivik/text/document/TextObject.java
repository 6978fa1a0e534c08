package com.obrivik.text.document;

/**
 * Object embedded in document text. Its place in the text holds the object replacement character.
 */
public interface TextObject
{
	/** Unicode character 'Object replacement character' U+FFFC */
	public static final char OBJECT_CHARACTER = '\uFFFC';

	/** Unicode string 'Object replacement character' U+FFFC */
	public static final String OBJECT_STRING = "" + OBJECT_CHARACTER; //$NON-NLS-1$

	/**
	 * Compares content, not identity.
	 */
	boolean contentsEqual(TextObject object);
}
