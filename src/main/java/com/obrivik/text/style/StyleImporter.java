/*
 * Rebinds the styles used by a document's paragraph and character runs to styles from a global
 * collection. Each style is resolved in order: a global style with the same name, then one already
 * resolved in the same pass, then the style itself. An unnamed style with a named ancestor is
 * instead rebased onto that ancestor's resolved form. A StyleSet lookup lets equal rebased styles
 * share one object. replaceGlobalStyles passes one name cache through every run of a kind, so each
 * name is resolved once per call.
 */
package com.obrivik.text.style;

import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.ParagraphStyleRun;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.document.impl.MutableParagraphStyleRunList;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class StyleImporter {

	/**
	 * Resolves one paragraph style. A named style found globally or in the cache returns at once.
	 * A named style not found anywhere is returned unchanged and cached. An unnamed style with no
	 * named ancestor is returned unchanged. Otherwise a rebased style is built.
	 */
	public static ParagraphStyle importStyle(
		final Map<String, ParagraphStyle> importedStyles,
		final ParagraphStyle inStyle, NamedStyleCollection<ParagraphStyle> globalStyles,
		StyleSet<ParagraphStyle, ParagraphStyleData, ParagraphStyle.Property> styleSet) {

		String styleName = inStyle.getName();
		if (styleName != null) {
			ParagraphStyle style = globalStyles.getStyle(styleName);
			if (style != null) {
				return style;
			}
			
			// The cache is checked only after the global lookup, so a global style always wins
			// over an earlier import of the same name.
			style = importedStyles.get(styleName);
			if (style != null) {
				return style;
			}
		}

		// Finds the nearest named style, starting at inStyle itself, so a named inStyle stops
		// immediately. A chain with no named style ends at null.
		ParagraphStyle ancestor = inStyle;
		while (ancestor != null && ancestor.getName() == null) {
			ancestor = ancestor.getParentStyle();
		}
		
		ParagraphStyle outStyle;
		// Only an unnamed style with a named ancestor gets here. A named inStyle has ancestor ==
		// inStyle, and an unnamed one with no named ancestor has null, and both keep inStyle.
		if (ancestor != null && ancestor != inStyle) {
			EnumSet<ParagraphStyle.Property> diff = ParagraphStyle
					.computeDifferences(inStyle.getStyleData(), ancestor.getStyleData());
			
			// Since the ancestor is named, this recursion returns at once from the global lookup,
			// the cache, or the else branch, and never goes deeper than one level.
			ParagraphStyle importedAncestor = importStyle(importedStyles, ancestor, globalStyles, styleSet);
			ParagraphStyleData styleData = ParagraphStyle.merge(inStyle.getStyleData(), importedAncestor.getStyleData(), diff);
			// Reuses an existing style with the same imported ancestor, data and name. The name is
			// always null here, so repeated runs sharing one unnamed style resolve to a single
			// object.
			outStyle = styleSet.get(importedAncestor, styleData, styleName);
			if (outStyle == null) {
				outStyle = new ParagraphStyle(importedAncestor, styleData);
				outStyle.setName(styleName);
			}
		} else {
			outStyle = inStyle;
		}
		
		// Only named results are cached. Unnamed ones are deduplicated through the style set
		// instead.
		if (styleName != null) {
			importedStyles.put(styleName, outStyle);
		}
		return outStyle;
	}

	/**
	 * Character-style counterpart of the paragraph overload, following the same resolution steps.
	 */
	public static CharacterStyle importStyle(
		final Map<String, CharacterStyle> importedStyles,
		final CharacterStyle inStyle, NamedStyleCollection<CharacterStyle> globalStyles,
		StyleSet<CharacterStyle, CharacterStyleData, CharacterStyle.Property> styleSet) {

		String styleName = inStyle.getName();
		if (styleName != null) {
			CharacterStyle style = globalStyles.getStyle(styleName);
			if (style != null) {
				return style;
			}
			
			style = importedStyles.get(styleName);
			if (style != null) {
				return style;
			}
		}

		CharacterStyle ancestor = inStyle;
		while (ancestor != null && ancestor.getName() == null) {
			ancestor = ancestor.getParentStyle();
		}
		
		CharacterStyle outStyle;
		if (ancestor != null && ancestor != inStyle) {
			EnumSet<CharacterStyle.Property> diff = CharacterStyle
					.computeDifferences(inStyle.getStyleData(), ancestor.getStyleData());
			
			CharacterStyle importedAncestor = importStyle(importedStyles, ancestor, globalStyles, styleSet);
			CharacterStyleData styleData = CharacterStyle.merge(inStyle.getStyleData(), importedAncestor.getStyleData(), diff);
			outStyle = styleSet.get(importedAncestor, styleData, styleName);
			if (outStyle == null) {
				outStyle = new CharacterStyle(importedAncestor, styleData);
				outStyle.setName(styleName);
			}
		} else {
			outStyle = inStyle;
		}
		
		if (styleName != null) {
			importedStyles.put(styleName, outStyle);
		}
		return outStyle;
	}
	
	/**
	 * Either kind is skipped when its global collection is null, leaving those runs untouched.
	 */
	public static void replaceGlobalStyles(
		Document document, NamedStyleCollection<ParagraphStyle> globalParaStyles,
		StyleSet<ParagraphStyle, ParagraphStyleData, ParagraphStyle.Property> globalParaStyleSet,
		NamedStyleCollection<CharacterStyle> globalCharStyles,
		StyleSet<CharacterStyle, CharacterStyleData, CharacterStyle.Property> globalCharStyleSet
	) {
		if (globalParaStyles != null) {
			// Fresh cache per call, shared by every run of this kind.
			HashMap<String, ParagraphStyle> paraStyleMap = new HashMap<String, ParagraphStyle>();
			MutableParagraphStyleRunList paraStyles = new MutableParagraphStyleRunList();
			for (ParagraphStyleRun run : document.getParagraphStyles()) {
				ParagraphStyle style = run.getStyle();
				style = importStyle(paraStyleMap, style, globalParaStyles, globalParaStyleSet);
				// Run lengths are copied unchanged, so the rebuilt list covers exactly the same
				// text with only the style references swapped.
				paraStyles.append(style, run.getLength());
			}
			// Installs the rebuilt list starting at offset 0, replacing the document's paragraph
			// runs.
			document.setParagraphStyles(0, paraStyles);
		}
		
		if (globalCharStyles != null) {
			HashMap<String, CharacterStyle> charStyleMap = new HashMap<String, CharacterStyle>();
			MutableCharacterStyleRunList charStyles = new MutableCharacterStyleRunList();
			for (CharacterStyleRun run : document.getCharacterStyles()) {
				CharacterStyle style = run.getStyle();
				style = importStyle(charStyleMap, style, globalCharStyles, globalCharStyleSet);
				charStyles.append(style, run.getLength());
			}
			document.setCharacterStyles(0, charStyles);
		}
	}
}
