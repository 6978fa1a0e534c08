/*
 * Indexes styles by their StyleKey so an equivalent existing style can be looked up instead of
 * creating another. Two maps are kept in step: style to key, and key to the non-empty set of
 * styles sharing it. The add method rejects a style already present and remove rejects an unknown
 * one.
 */
package com.obrivik.text.style;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StyleSet<
	Style extends GenericStyle<Style, StyleData, Property>,
	StyleData,
	Property extends Enum<Property>
> {

	private final Map<Style, StyleKey<Style, StyleData>> fStyleToKey =
		new HashMap<Style, StyleKey<Style, StyleData>>();

	private final Map<StyleKey<Style, StyleData>, Set<Style>> fKeyToStyles =
		new HashMap<StyleKey<Style, StyleData>, Set<Style>>();

	public void clear() {
		fStyleToKey.clear();
		fKeyToStyles.clear();
	}
	
	public void addAll(Collection<Style> styles) {
		for (Style style : styles) {
			add(style);
		}
	}

	public void add(Style style) {
		if (fStyleToKey.containsKey(style)) {
			throw new IllegalArgumentException();
		}

		// Same nearest-named-ancestor walk as the importer. For example, an unnamed style whose
		// parent is named gets that parent as its key's ancestor.
		Style ancestor = style;
		while (ancestor != null && ancestor.getName() == null) {
			ancestor = ancestor.getParentStyle();
		}
		StyleKey<Style, StyleData> key = new StyleKey<Style, StyleData>(
			ancestor, style.getStyleData());
		
		Set<Style> styleSet = fKeyToStyles.get(key);
		if (styleSet == null) {
			styleSet = new HashSet<Style>();
			fKeyToStyles.put(key, styleSet);
		} else {
			assert !styleSet.isEmpty();
			// Reuses the key object already stored for this group, so every style in one set maps
			// to the same key instance.
			key = fStyleToKey.get(styleSet.iterator().next());
		}
		styleSet.add(style);
		fStyleToKey.put(style, key);
	}

	public void remove(Style style) {
		// Removal uses the key stored at add time, not a recomputed one, so it still works after
		// the style's data or parent has changed.
		StyleKey<Style, StyleData> key = fStyleToKey.remove(style);
		if (key != null) {
			Set<Style> styleSet = fKeyToStyles.get(key);
			styleSet.remove(style);
			if (styleSet.isEmpty()) {
				fKeyToStyles.remove(key);
			}
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Call this after changing a style's data or ancestry so it is filed under its current key.
	 */
	public void update(Style style) {
		remove(style);
		add(style);
	}

	public Style get(Style ancestor, StyleData styleData, String name) {
		Set<Style> styles = fKeyToStyles.get(
			new StyleKey<Style, StyleData>(ancestor, styleData));
		if (styles != null) {
			for (Style style : styles) {
				String styleName = style.getName();
				// The name must match exactly, and a null name matches only unnamed styles.
				if (name == null ? styleName == null : name.equals(styleName)) {
					return style;
				}
			}
		}
		return null;
	}
}
