package com.obrivik.font;

import com.obrivik.textengine.FontFamilyInfo;
import com.obrivik.util.ListenerList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Manages font families.
 */
public class FontManager
{
	// constants
	private static final Logger sLogger = Logger.getLogger (FontManager.class);
	
	/**
	 * Listens to fontManager events.
	 */
	public interface Listener
	{
		/**
		 * Reports that a font family is not found.
		 *
		 * @param familyName a font family name
		 */
		public void fontFamilyNotFound (String familyName);
	}

	/** Creates a font manager.
	 *
	 * @param language a language identifier
	 */
	public FontManager
	(
		String language
	)
	{
		// Unless a family is registered under this name, unknown names resolve to null.
		this (language, "dummy");
	}
	
	/** Creates a font manager.
	 *
	 * @param language a language identifier
	 * @param fallbackFontFamily a font family that is used in case a font family is not found
	 */
	public FontManager
	(
		String language,
		String fallbackFontFamily
	)
	{
		fLanguage = language;
		fFallbackFontFamily = fallbackFontFamily;
		fListeners = new ListenerList<> ();
	}

	/**
	 * Return the language identifier.
	 *
	 * @return a language identifier
	 */
	public String getLanguage
	()
	{
		return fLanguage;
	}

	/**
	 * Registers a font family.
	 *
	 * @param fontFamily a font family
	 *
	 * @return true, if the font family could be successfully registered, otherwise not
	 */
	public synchronized boolean registerFontFamily
	(
		FontFamilyInfo fontFamily
	)
	{
		String familyName = fontFamily.getFamilyName ();
		// The first registration of a family name wins, and later ones are rejected.
		if (fFontFamilies.containsKey (familyName))
		{
			sLogger.debug ("ignoring duplicate font family \"" + familyName + '"');
			return false;
		}
		
		// The display name depends on the language given at construction. A family whose display
		// name is already taken is rejected even if its family name is new.
		String familyDisplayName = fontFamily.getFamilyDisplayName (fLanguage);
		if (fFontFamiliesByDisplayName.containsKey (familyDisplayName))
		{
			sLogger.debug ("ignoring font family with duplicate display name \"" + familyDisplayName + '"');
			return false;
		}
		
		// Both maps always receive the same families, so either lookup finds every registered
		// family.
		fFontFamilies.put (familyName, fontFamily);
		fFontFamiliesByDisplayName.put (familyDisplayName, fontFamily);
		
		// Each registered family is in exactly one of the two width lists.
		if (fontFamily.isFixedWidth ())
			fFixedWidthFontFamilies.add (fontFamily);
		else
			fVariableWidthFontFamilies.add (fontFamily);
		
		return true;
	}

	/**
	 * Returns a font family with a given name. In case a font family is not known, the
	 * font manager returns the fallback font family.
	 *
	 * @param familyName a font family name
	 * @return a font family or null, if no font family could be determined
	 */
	public synchronized FontFamilyInfo getFontFamily
	(
		String familyName
	)
	{
		// Null or empty names return null without notifying the listeners.
		if (familyName == null || familyName.length () == 0) return null;
		
		FontFamilyInfo fontFamily = fFontFamilies.get (familyName);
		if (fontFamily == null)
		{
			// return the fallback font family
			fontFamily = fFontFamilies.get (fFallbackFontFamily);
			// Listeners hear about every unknown name, even when the fallback is found.
			notifyFontFamilyNotFound (familyName);
			// A missing fallback is reported as well, but not a second time when it was the name
			// requested.
			if (fontFamily == null && ! fFallbackFontFamily.equals (familyName)) notifyFontFamilyNotFound (fFallbackFontFamily);
		}
		
		return fontFamily;
	}

	/**
	 * Returns a font family info object for a given display name identifying a font
	 * family. A display name is more user-friendly than a family name, and it is not necessarily
	 * identical to a font family.
	 * 
	 * <p>The {@link #getFontFamily(String)
	 * getFontFamily} method is used to lookup a font by its family name, but for user
	 * interface presentations of font families one might prefer a more user-friendly name.</p>
	 *
	 * @param familyDisplayName a font family display name
	 *
	 * @return a font family or null, if no font family with the given display name could
	 *         be determined
	 */
	public synchronized FontFamilyInfo getFontFamilyByDisplayName
	(
		String familyDisplayName
	)
	{
		return fFontFamiliesByDisplayName.get (familyDisplayName);
	}
	
	/** Returns a list of all font families. */
	public synchronized List<FontFamilyInfo> getFontFamilies
	()
	{
		// Returns a copy, so callers cannot change the manager's collections.
		return new ArrayList<> (fFontFamilies.values ());
	}
	
	/** Returns a list of fixed-width font families. */
	public synchronized List<FontFamilyInfo> getFixedWidthFontFamilies
	()
	{
		return new ArrayList<> (fFixedWidthFontFamilies);
	}
	
	/** Returns a list of variable-width font families. */
	public synchronized List<FontFamilyInfo> getVariableWidthFontFamilies
	()
	{
		return new ArrayList<> (fVariableWidthFontFamilies);
	}

	/**
	 * Registers a listener that is told about family names that could not be found.
	 */
	public void addListener
	(
		Listener listener
	)
	{
		fListeners.addListener (listener);
	}
	
	/**
	 * Notifies the listeners that a font family is not found.
	 *
	 * @param familyName family name
	 */
	private void notifyFontFamilyNotFound
	(
		String familyName
	)
	{
		// Called while getFontFamily holds this manager's lock.
		for (Listener listener : fListeners)
		{
			listener.fontFamilyNotFound (familyName);
		}
	}

	// instance variables
	private final String fLanguage;
	private Map<String, FontFamilyInfo> fFontFamilies = new HashMap<> ();
	private Map<String, FontFamilyInfo> fFontFamiliesByDisplayName = new HashMap<> ();
	private List<FontFamilyInfo> fFixedWidthFontFamilies = new ArrayList<> ();
	private List<FontFamilyInfo> fVariableWidthFontFamilies = new ArrayList<> ();
	private final String fFallbackFontFamily;

	private final ListenerList<Listener> fListeners;
}
