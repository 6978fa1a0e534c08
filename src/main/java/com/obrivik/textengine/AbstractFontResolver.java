/*
 * Maps a typeface name and style flags to a font file reference. Subclasses find the family
 * through resolveFamily, and resolveFont picks the closest face that exists in it. The reference
 * records which style bits must be synthesized because no matching face exists.
 */
package com.obrivik.textengine;

public abstract class AbstractFontResolver implements FontResolver {
	@Override
	public FontReference resolveFont(String typeface, int style) {
		FontFamilyInfo fontFamilyInfo = this.resolveFamily(typeface);
		// An unknown typeface yields null rather than falling back to another family.
		if (fontFamilyInfo == null) {
			return null;
		}
		
		FontFileInfo fontFileInfo;
		int synthesizeStyle = 0;
		switch (style & Font.STYLE_MASK) {
		case Font.PLAIN:
			fontFileInfo = fontFamilyInfo.getPlainFont();
			break;
		case Font.BOLD:
			fontFileInfo = fontFamilyInfo.getBoldFont();
			if (fontFileInfo == null) {
				fontFileInfo = fontFamilyInfo.getPlainFont();
				synthesizeStyle = Font.BOLD;
			}
			break;
		case Font.ITALIC:
			fontFileInfo = fontFamilyInfo.getItalicFont();
			if (fontFileInfo == null) {
				fontFileInfo = fontFamilyInfo.getPlainFont();
				synthesizeStyle = Font.ITALIC;
			}
			break;
		case Font.BOLD_ITALIC:
			// Fallback order is: italic face with synthesized bold, then bold face with
			// synthesized italic, then plain with both synthesized. For example, a family with
			// only plain and bold faces returns the bold file with synthesizeStyle ITALIC.
			fontFileInfo = fontFamilyInfo.getBoldItalicFont();
			if (fontFileInfo == null) {
				fontFileInfo = fontFamilyInfo.getItalicFont();
				if (fontFileInfo != null) {
					synthesizeStyle = Font.BOLD;
				} else {
					fontFileInfo = fontFamilyInfo.getBoldFont();
					if (fontFileInfo != null) {
						synthesizeStyle = Font.ITALIC;
					} else {
						fontFileInfo = fontFamilyInfo.getPlainFont();
						synthesizeStyle = Font.BOLD_ITALIC;
					}
				}
			}
			break;
			
		default:
			return null;
		}
		
		// fontFileInfo is never null here, because FontFamilyInfo rejects a null plain font and
		// every branch ends at the plain face at worst.
		return new FontReference(fontFileInfo.getFilePath(), fontFileInfo.getFaceIndex(), synthesizeStyle);
	}
	
	protected abstract FontFamilyInfo resolveFamily(String typeface);
}
