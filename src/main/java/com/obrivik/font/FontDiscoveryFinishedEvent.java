/*
 * Event handed to listeners when discovery ends, carrying the FontFinder as its source and through
 * getFontFinder.
 */
package com.obrivik.font;

import java.util.EventObject;

public class FontDiscoveryFinishedEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private FontFinder fFontFinder;

	public FontDiscoveryFinishedEvent(FontFinder source)
	{
		super(source);
		fFontFinder = source;
	}

	public FontFinder getFontFinder()
	{
		return fFontFinder;
	}
}
