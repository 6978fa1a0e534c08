/*
 * Supplies a viewer with the elements of a List input. It returns null for any input element other
 * than the stored list.
 */
package com.obrivik.ui.swt.changes;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

class ListContentProvider<NamedType> implements IStructuredContentProvider
{	
	List<?> fInput;
	
	@SuppressWarnings( "unchecked" )
	public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
	{
		if( newInput instanceof List<?>)
		{
			fInput = (List<NamedType>) newInput;
		}
	}



	public void dispose()
	{
	}



	public Object[] getElements(Object inputElement)
	{
		if( inputElement != fInput )
		{
			return null;
		}
    	return fInput.toArray( new Object[fInput.size() ] );
	}
}
