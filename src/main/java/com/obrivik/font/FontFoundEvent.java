package com.obrivik.font;

import com.obrivik.textengine.FontFamilyInfo;

import java.util.EventObject;

/** Is used to inform event listeners that a font family has been discovered. This may happen before the
 *  font discovery progress indicates completion.
 */

public class FontFoundEvent extends EventObject
{
	/** Creates a font found event.
	 *  @param source object where the event originated
	 *  @param fontFamilyInfo the font family info of the discovered font family
	 */
	public FontFoundEvent
	(
		FontFinder source,
		FontFamilyInfo fontFamilyInfo
	)
	{
		// The source is also kept with its own type, so that getFontFinder needs no cast.
		super (source);
		fFontFinder = source;
		fFontFamilyInfo = fontFamilyInfo;
	}

	/** Returns the font finder that reports this event.
	 *  @return a font finder
	 */
	public FontFinder getFontFinder
	()
	{
		return fFontFinder;
	}
	
	/** Returns the font family info of this font family.
	 *  @return a font family info object
	 */
	public FontFamilyInfo getFontFamilyInfo
	()
	{
		return fFontFamilyInfo;
	}
	
	
	// constants
	private static final long serialVersionUID = 1L;
	
	// instance variables
	/** The source of this event. */
	private FontFinder fFontFinder;
	
	/**
	 * Slots of the family info may be null for styles without a matching face.
	 */
	private FontFamilyInfo fFontFamilyInfo;
}
