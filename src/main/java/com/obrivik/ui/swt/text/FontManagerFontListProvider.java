package com.obrivik.ui.swt.text;

import com.obrivik.font.FontManager;
import com.obrivik.textengine.FontFamilyInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link FontListProvider} that uses {@link FontFamilyInfo} objects, as returned by the
 * {@linkplain FontManager Drama Queen font manager API}, to provide the list of available fonts.
 * <p>
 * As a {@link FontManager} instance is bound to a particular {@link FontManagerLanguage language}
 * for localizing the font names, the {@code FontManagerFontListProvider} hides language specific aspects from clients.
 * </p>
 */
public class FontManagerFontListProvider implements FontListProvider {

	private FontManager fFontManager;
	private List<Integer> fFontSizes = new ArrayList<Integer>();

	public FontManagerFontListProvider(FontManager fontManager) {
		fFontManager = fontManager;
		// Sizes must stay ascending, because FontNameSizeWidget inserts missing sizes before the
		// first larger item.
		Integer sizes[] = new Integer[] {6, 8, 9, 10, 11, 12, 14, 24, 36, 48};
		for (int i = 0; i < sizes.length; i++) {
			fFontSizes.add(sizes[i]);
		}
	}

	/**
	 * Returns the display names of the monospace {@link FontFamilyInfo font families}.
	 * <p>
	 * The font names are returned sorted by their locale sensitive name.
	 * </p>
	 */
	public List<String> getMonospaceFontLabels() {
		List<String> result = new ArrayList<String>();
		List<FontFamilyInfo> monospaceFontFamilies = fFontManager.getFixedWidthFontFamilies();
		for (FontFamilyInfo fontFamilyInfo : monospaceFontFamilies) {
			result.add(fontFamilyInfo.getFamilyDisplayName(fFontManager.getLanguage()));
		}
		return sortFontFamilyNames(result);
	}

	/**
	 * Returns the display names of the normal, that is, non-monospace {@link FontFamilyInfo font families}.
	 * <p>
	 * The font names are returned sorted by their locale sensitive name.
	 * </p>
	 */
	public List<String> getNormalFontLabels() {
		List<String> result = new ArrayList<String>();
		List<FontFamilyInfo> normalFontFamilies = fFontManager.getVariableWidthFontFamilies();
		for (FontFamilyInfo fontFamilyInfo : normalFontFamilies) {
			result.add(fontFamilyInfo.getFamilyDisplayName(fFontManager.getLanguage()));
		}
		return sortFontFamilyNames(result);
	}

	/**
	 * Returns a list of sorted Strings.
	 */
	private List<String> sortFontFamilyNames(List<String> fontList) {
		Collator col = Collator.getInstance();
		// IDENTICAL strength keeps names that differ only by case or accent distinct. The order
		// follows the default locale.
		col.setStrength(Collator.IDENTICAL);
		Collections.sort(fontList, col);
		// Sorts the given list in place and returns that same list.
		return fontList;
	}

	/**
	 * Returns the monospace font labels followed by the normal font labels.
	 */
	public List<String> getFontLabels() {
		List<String> monospaceFonts = getMonospaceFontLabels();
		// Each getter builds a new list, so appending here is fine. Monospace names come first and
		// normal names follow, each group sorted on its own.
		monospaceFonts.addAll(getNormalFontLabels());
		return monospaceFonts;
	}

	public List<Integer> getFontSizes() {
		// Returns the internal list itself, so changes made by callers alter later results.
		return fFontSizes;
	}

	public String mapLabelToFontName(String fontLabel) {
		FontFamilyInfo fontFamily = fFontManager.getFontFamilyByDisplayName(fontLabel);
		// Returns null when no family has this display name, for example for text typed into the
		// combo.
		return fontFamily == null ? null : fontFamily.getFamilyName();
	}

	/**
	 * Maps a font name to its display name in the according {@link FontManagerLanguage language}
	 * of the underlying {@link FontManager font manager}.
	 */
	public String mapFontNameToLabel(String fontName) {
		FontFamilyInfo fontFamily = fFontManager.getFontFamily(fontName);
		// Returns null for an unknown font name.
		return fontFamily == null ? null : fontFamily.getFamilyDisplayName(fFontManager.getLanguage());
	}

}
