package com.obrivik.text.document;

public interface MutableTextObjectList extends TextObjectList
{
	//	================================================================================
	/**	
	 * Inserts <code>object</code> at offset <code>offset</code>
	 */
	public void insert(int offset, TextObject object);

	/**	
	 * Inserts <code>objects</code> at offset <code>offset</code>
	 */
	public void insert(int offset, TextObjectList objects);

	/**
	 * Unlike the insert overloads, insertRange and removeRange take only a range and no objects.
	 */
	public void insertRange(int offset, int length);

	public void removeRange(int offset, int length);
}
