package com.obrivik.font;

import com.obrivik.textengine.AbstractFontResolver;
import com.obrivik.textengine.FontFamilyInfo;

/**
 * Resolves font families by means of a font manager.
 */

public class FontManagerFontResolver extends AbstractFontResolver
{
	/** Creates a font manager font resolver.
	 *  @param fontManager a font manager
	 */
	public FontManagerFontResolver
	(
		FontManager fontManager
	)
	{
		fFontManager = fontManager;
	}

	/** Returns the font family info of a font family, as determined by the font manager.
	 *  @param familyName a font family name
	 *  @return a font family info or null
	 */
	@Override
	protected FontFamilyInfo resolveFamily
	(
		String familyName
	)
	{
		// Unknown names yield the fallback family, or null when that is missing too, and they
		// trigger the manager's not-found notifications.
		return fFontManager.getFontFamily (familyName);
	}
	
	
	// instance variables
	private FontManager fFontManager;
}
