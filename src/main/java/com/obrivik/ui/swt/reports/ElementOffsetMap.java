/*
 * Records the text range each script element occupies while a compound document is built.
 * beginElement starts an empty range at the given offset, and finishElement sets its end. A second
 * begin for the same element replaces its range, and a finish without a begin is ignored.
 */
package com.obrivik.ui.swt.reports;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.ElementOffsetListener;
import com.obrivik.text.document.TextRange;

import java.util.HashMap;

public class ElementOffsetMap implements ElementOffsetListener {
	
	private final HashMap<ScriptElement,TextRange> fMap =
			new HashMap<ScriptElement,TextRange>();
	
	@Override
	public void clear()
	{
		fMap.clear();
	}

	@Override
	public void beginElement( ScriptElement element, int atOffset )
	{
		TextRange textRange = new TextRange( atOffset, atOffset );
		fMap.put( element, textRange );
	}

	@Override
	public void finishElement( ScriptElement element, int atOffset )
	{
		TextRange textRange = fMap.get( element );
		if ( textRange != null )
			textRange.setEnd( atOffset );
	}
	
	public TextRange getRangeFor( ScriptElement element )
	{
		return fMap.get( element );
	}

}
