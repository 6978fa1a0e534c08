/*
 * Builds FontFamilyInfo descriptors for a fixed set of font families whose files sit under a
 * "fonts" subpath, each with four style variants. Every public factory passes its file paths,
 * style names, monospace flag and localized name pairs to createFontFileFamilyInfo. That method
 * builds one FontFileInfo per variant through createFontFileInfo and combines them in regular,
 * bold, italic, bold-italic order. createAllFontFamilies calls all eleven factories with the same
 * base directory.
 */
package com.obrivik.font;

import com.obrivik.textengine.Font;
import com.obrivik.textengine.FontFamilyInfo;
import com.obrivik.textengine.FontFileInfo;
import com.obrivik.textengine.FontInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BundledFonts
{
	public static FontFamilyInfo createCharter(String baseDir)
	{
		return createFontFileFamilyInfo(baseDir, "Charter",
				"fonts/Charter.ttf", "Regular",
				"fonts/Charter-Bold.ttf", "Bold",
				"fonts/Charter-Italic.ttf", "Italic",
				"fonts/Charter-Bold-Italic.ttf", "Bold Italic",
				false,
				"en_US", "Charter");
	}

	/**
	 * Passes two localized name pairs, so each variant's map gets two entries, keyed "en_US" and
	 * "de", both with the same name.
	 */
	public static FontFamilyInfo createCourier10Bt(String baseDir)
	{
		return createFontFileFamilyInfo(baseDir, "Courier10 BT",
				"fonts/Courier_10_Pitch_BT.ttf", "Roman",
				"fonts/Courier_10_Pitch_Bold_BT.ttf", "Bold",
				"fonts/Courier_10_Pitch_Italic_BT.ttf", "Italic",
				"fonts/Courier_10_Pitch_Bold_Italic_BT.ttf", "Bold Italic",
				true,
				"en_US", "Courier 10 Pitch",
				"de", "Courier 10 Pitch");
	}

	public static FontFamilyInfo createCourierPrime(String baseDir)
	{
		return createFontFileFamilyInfo(baseDir, "Courier Prime",
				"fonts/CourierPrime.ttf", "Regular",
				"fonts/CourierPrime-Bold.ttf", "Bold",
				"fonts/CourierPrime-Italic.ttf", "Italic",
				"fonts/CourierPrime-BoldItalic.ttf", "Bold Italic",
				true,
				"en_US", "Courier Prime");
	}

	public static FontFamilyInfo createCousine(String baseDir)
	{
		return createFontFileFamilyInfo(baseDir, "Cousine",
				"fonts/Cousine-Regular.ttf", "Roman",
				"fonts/Cousine-Bold.ttf", "Bold",
				"fonts/Cousine-Italic.ttf", "Italic",
				"fonts/Cousine-BoldItalic.ttf", "Bold Italic",
				true,
				"en_US", "Cousine");
	}

	public static FontFamilyInfo createDejaVuSans(String baseDir)
	{
		return createFontFileFamilyInfo(baseDir, "DejaVu Sans",
				"fonts/DejaVuSans.ttf", "Book",
				"fonts/DejaVuSans-Bold.ttf", "Bold",
				"fonts/DejaVuSans-Oblique.ttf", "Oblique",
				"fonts/DejaVuSans-BoldOblique.ttf", "Bold Oblique",
				false,
				"en_US", "DejaVu Sans");
	}

	public static FontFamilyInfo createDejaVuSansMono(String baseDir)
	{
		return createFontFileFamilyInfo(baseDir, "DejaVu Sans Mono",
				"fonts/DejaVuSansMono.ttf", "Book",
				"fonts/DejaVuSansMono-Bold.ttf", "Bold",
				"fonts/DejaVuSansMono-Oblique.ttf", "Oblique",
				"fonts/DejaVuSansMono-BoldOblique.ttf", "Bold Oblique",
				true,
				"en_US", "DejaVu Sans Mono");
	}

	public static FontFamilyInfo createDejaVuSerif(String baseDir)
	{
		return createFontFileFamilyInfo(baseDir, "DejaVu Serif",
				"fonts/DejaVuSerif.ttf", "Book",
				"fonts/DejaVuSerif-Bold.ttf", "Bold",
				"fonts/DejaVuSerif-Italic.ttf", "Italic",
				"fonts/DejaVuSerif-BoldItalic.ttf", "Bold Italic",
				false,
				"en_US", "DejaVu Serif");
	}

	public static FontFamilyInfo createFiraSans(String baseDir)
	{
		return createFontFileFamilyInfo(baseDir, "Fira Sans OT",
				"fonts/FiraSansOT-Regular.otf", "Regular",
				"fonts/FiraSansOT-Bold.otf", "Bold",
				"fonts/FiraSansOT-Italic.otf", "Italic",
				"fonts/FiraSansOT-BoldItalic.otf", "Bold Italic",
				false,
				"en_US", "Fira Sans",
				"de", "Fira Sans");
	}

	/**
	 * The italic and bold-italic variants are labelled "Oblique" and "Bold Oblique" because the
	 * style string comes from the argument, not from the file name.
	 */
	public static FontFamilyInfo createLuxiMono(String baseDir)
	{
		return createFontFileFamilyInfo(baseDir, "Luxi Mono",
				"fonts/LuxiMono-Regular.ttf", "Regular",
				"fonts/LuxiMono-Bold.ttf", "Bold",
				"fonts/LuxiMono-Italic.ttf", "Oblique",
				"fonts/LuxiMono-BoldItalic.ttf", "Bold Oblique",
				true,
				"en_US", "Luxi Mono");
	}

	public static FontFamilyInfo createSourceSansPro(String baseDir)
	{
		return createFontFileFamilyInfo(baseDir, "Source Sans Pro",
				"fonts/SourceSansPro-Regular.otf", "Regular",
				"fonts/SourceSansPro-Bold.otf", "Bold",
				"fonts/SourceSansPro-It.otf", "Italic",
				"fonts/SourceSansPro-BoldIt.otf", "Bold Italic",
				false,
				"en_US", "Source Sans Pro");
	}

	public static FontFamilyInfo createTexGyreCursor(String baseDir)
	{
		return createFontFileFamilyInfo(baseDir, "TeX Gyre Cursor",
				"fonts/TeXGyreCursor-Regular.otf", "Regular",
				"fonts/TeXGyreCursor-Bold.otf", "Bold",
				"fonts/TeXGyreCursor-Italic.otf", "Italic",
				"fonts/TeXGyreCursor-BoldItalic.otf", "Bold Italic",
				true,
				"en_US", "TeXGyreCursor");
	}

	/**
	 * Each call builds new descriptors; the array order follows the order of the calls listed
	 * here, not any sort.
	 */
	public static FontFamilyInfo[] createAllFontFamilies(String baseDir)
	{
		return new FontFamilyInfo[]
				{
					createCharter(baseDir),
					createCourier10Bt(baseDir),
					createCourierPrime(baseDir),
					createCousine(baseDir),
					createDejaVuSans(baseDir),
					createDejaVuSansMono(baseDir),
					createDejaVuSerif(baseDir),
					createFiraSans(baseDir),
					createLuxiMono(baseDir),
					createSourceSansPro(baseDir),
					createTexGyreCursor(baseDir)
				};
	}

	/**
	 * The same varargs array of name pairs goes to all four variants, but each createFontFileInfo
	 * call builds its own map from it, so the variants share no map.
	 */
	private static FontFamilyInfo createFontFileFamilyInfo(String baseDir, String familyName,
			String regularName, String regularStyle,
			String boldName, String boldStyle,
			String italicName, String italicStyle,
			String boldItalicName, String boldItalicStyle,
			boolean isMonospaced,
			String... localizedNamePairs)
	{
		// style flags: 0 = plain, 1 = bold, 2 = italic, 3 = bold italic
		FontFileInfo regular = createFontFileInfo(baseDir, regularName, familyName, Font.PLAIN, regularStyle, isMonospaced, localizedNamePairs);
		FontFileInfo bold = createFontFileInfo(baseDir, boldName, familyName, Font.BOLD, boldStyle, isMonospaced, localizedNamePairs);
		FontFileInfo italic = createFontFileInfo(baseDir, italicName, familyName, Font.ITALIC, italicStyle, isMonospaced, localizedNamePairs);
		FontFileInfo boldItalic = createFontFileInfo(baseDir, boldItalicName, familyName, Font.BOLD_ITALIC, boldItalicStyle, isMonospaced, localizedNamePairs);
		// The argument order regular, bold, italic, bold-italic must match the FontFamilyInfo
		// constructor.
		return new FontFamilyInfo(regular, bold, italic, boldItalic);
	}

	/**
	 * With no pairs the localized-name map is null, not empty. An odd number of pairs throws
	 * ArrayIndexOutOfBoundsException when the last key has no value.
	 */
	private static FontFileInfo createFontFileInfo(String baseDir, String filename, String familyName, int styleFlags, String fontStyle, boolean isMonospaced, String... localizedNamePairs)
	{
		Map<String, String> localizedNames = null;
		if (localizedNamePairs.length > 0)
		{
			localizedNames = new HashMap<String, String>();
			// Even indexes are locale keys and odd indexes their names; a repeated key keeps the
			// value read last.
			for (int i = 0; i < localizedNamePairs.length; i += 2)
			{
				localizedNames.put(localizedNamePairs[i], localizedNamePairs[i + 1]);
			}
		}
		// Only relative paths get the prefix, for example base "/opt/app" and "fonts/Charter.ttf"
		// give "/opt/app/fonts/Charter.ttf" with a "/" separator; absolute paths, or any path when
		// baseDir is null, stay unchanged.
		if (baseDir != null && !new File(filename).isAbsolute())
		{
			filename = baseDir + File.separator + filename;
		}
		return new FontFileInfo(filename, 0, new FontInfo(familyName, styleFlags, fontStyle, isMonospaced, localizedNames));
	}
}
