/*
 * A text object standing for a field of a given Type. Two fields have equal contents when both are
 * exactly TextField and share the same Type.
 */
package com.obrivik.text.document;

public class TextField implements TextObject
{
	public enum Type
	{
		PAGE_NUMBER, DATE, FILE_NAME, SCENE_NUMBER, LABEL, LAST_REVISED, ACTIVE_REVISION, CHAPTER, TOTAL_PAGES;
	}

	private Type fType;

	public TextField(Type type)
	{
		fType = type;
	}

	public Type getType()
	{
		return fType;
	}

	@Override
	public boolean contentsEqual(TextObject textObject)
	{
		if (textObject == this)
			return true;
		else if (textObject == null || textObject.getClass() != getClass())
			return false;
		else {
			TextField o = (TextField) textObject;
			return (fType == o.fType);
		}
	}
}
