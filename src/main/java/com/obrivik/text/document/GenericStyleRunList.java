/*
 * Contract for an iterable sequence of style runs with a total length, run count and indexed
 * access; the third type parameter lets subList and subListNoCopy return the implementing list
 * type.
 */
package com.obrivik.text.document;

public interface GenericStyleRunList<Style, StyleRun, StyleRunList>	extends Iterable<StyleRun>
{
	//	================================================================================
	public int getLength();

	//	================================================================================
	public int countRuns();
	public StyleRun runAt(int index);

	//	================================================================================
	public StyleRunList subList(int index, int length);

	public StyleRunList subListNoCopy(int index, int length);

	//	================================================================================
	public Style styleAtOffset(int offset);
}
