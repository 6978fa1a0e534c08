/*
 * Represents a paragraph's formatting as a ParagraphStyleData object plus an optional parent
 * style, from which any property not in the override set is inherited. Each getter either
 * delegates up the parent chain or reads its own data, depending on the override set. Each setter
 * stores the data object returned by the data's own setter, marks the property overridden, and
 * notifies listeners when the override set or the data reference changed. The static
 * computeDifferences and merge overloads work as a pair: the first derives which properties differ
 * between two data objects, and the second rebuilds data by taking the parent's value for every
 * property that is not overridden. The six bullet properties are overridden together but can be
 * merged field by field.
 */
package com.obrivik.text.style;

import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class ParagraphStyle extends GenericStyle<ParagraphStyle, ParagraphStyleData, ParagraphStyle.Property> {
	/**
	 * One constant for each stored paragraph attribute; these are the keys of the override set.
	 * The six BULLET_ constants all describe fields of a single Bullet value, so they are
	 * compared, merged and overridden as sub-fields of that one object.
	 */
	public enum Property {
		
		ALIGNMENT,
		
		LEFT_INDENT,

		FIRST_LINE_INDENT,

		RIGHT_INDENT,

		LINE_SPACING,

		GLYPH_SPACING,

		PARAGRAPH_SPACING_TOP,
		
		PARAGRAPH_SPACING_BOTTOM,

		FLAGS,
		
		BULLET_STYLE,
		
		BULLET_TEXT_BEFORE,
		
		BULLET_TEXT_AFTER,

		BULLET_OBJECT,
		
		BULLET_RESET_NUMBERING,
		
		BULLET_GLOBAL_KEY,
		
		TAB_STOPS,

		FORCE_PAGE_BREAK_BEFORE,
		
		FORCE_PAGE_BREAK_AFTER,
		
		MIN_LINE_BEFORE_PAGE_BREAK,
		
		MIN_LINE_AFTER_PAGE_BREAK,
		
		NO_PAGE_BREAK_BEFORE_PARAGRAPH,
		
		NO_PAGE_BREAK_BEFORE_NEXT_PARAGRAPH,
		
	}
	
	/**
	 * Group of all bullet sub-properties. setBullet and clearBullet add or remove these together,
	 * and merge(Bullet, ...) tests against this group to choose between whole and partial
	 * inheritance.
	 */
	private static final EnumSet<Property> BULLET_PROPERTIES = EnumSet.of(
		Property.BULLET_STYLE, Property.BULLET_TEXT_BEFORE,Property.BULLET_TEXT_AFTER,Property.BULLET_OBJECT,Property.BULLET_RESET_NUMBERING,Property.BULLET_GLOBAL_KEY);



	public static final int ALL_CAPS = 1;
	
	/**
	 * Listeners of this style only. Whether the list is empty also decides which snapshot a setter
	 * takes and whether any event object is built.
	 */
	private List<ParagraphStyleListener> fListeners = new ArrayList<ParagraphStyleListener>();
	
	/**
	 * Root style with fresh data and no parent, so every getter reads its own data.
	 */
	public ParagraphStyle() {
		this(new ParagraphStyleData());
	}

	public ParagraphStyle(ParagraphStyleData styleData) {
		this(null,styleData);
	}
	
	public ParagraphStyle(ParagraphStyle parentStyle) {
		this(parentStyle,null);
	}

	/**
	 * All four constructors end here; the full property set is passed to the base class together
	 * with the parent and the data.
	 */
	public ParagraphStyle(ParagraphStyle parentStyle, ParagraphStyleData styleData) {
		super(parentStyle, styleData, EnumSet.allOf(Property.class));
	}
	/**
	 * Returns a copy so callers can modify the set without altering the shared constant.
	 */
	public static EnumSet<Property> bulletProperties() {
		return BULLET_PROPERTIES.clone();
	}

	/**
	 * Computes which bullet sub-properties differ. Two null bullets differ in nothing, and exactly
	 * one null counts as all six differing. Otherwise each field is compared, with null-safe
	 * checks for text before, text after, custom object and global key. Example: if a's text after
	 * is null and b's is a string, and all else is equal, the result is {BULLET_TEXT_AFTER}. The
	 * style is compared by calling equals on a's style, so that style must be non-null.
	 */
	public static EnumSet<Property> computeDifferences(Bullet a, Bullet b) {
		EnumSet<Property> overrides = EnumSet.noneOf(Property.class);
		if ((a == null) && (b == null))
			return overrides;
		if ((a == null) || (b == null))
			return BULLET_PROPERTIES;
		if (!a.getStyle().equals(b.getStyle()))
			overrides.add(Property.BULLET_STYLE);
		if (a.getTextBefore() != null ? !a.getTextBefore().equals(b.getTextBefore()) : b.getTextBefore() != null)
			overrides.add(Property.BULLET_TEXT_BEFORE);
		if (a.getTextAfter() != null ?  !a.getTextAfter().equals(b.getTextAfter()) : b.getTextAfter() != null)
			overrides.add(Property.BULLET_TEXT_AFTER);
		if (a.getCustomObject() != null ? !a.getCustomObject().equals(b.getCustomObject()) : b.getCustomObject() != null)
			overrides.add(Property.BULLET_OBJECT);
		if (a.doesResetNumbering() != b.doesResetNumbering())
			overrides.add(Property.BULLET_RESET_NUMBERING);
		if (a.getGlobalKey() != null ? ! a.getGlobalKey().equals(b.getGlobalKey()) : b.getGlobalKey() != null)
			overrides.add(Property.BULLET_GLOBAL_KEY);
		
		return overrides;
	}
	
	/**
	 * Computes the properties whose values differ between two data objects; setStyleDataNoNotify
	 * uses the result as the child's override set. Object-valued properties are compared by
	 * calling equals on a's value, so both arguments and those values must be non-null. Int and
	 * boolean properties are compared directly, and bullet differences come from the bullet
	 * overload.
	 */
	public static EnumSet<Property> computeDifferences(ParagraphStyleData a, ParagraphStyleData b) {
		EnumSet<Property> overrides = EnumSet.noneOf(Property.class);

		if (!a.getAlignment().equals(b.getAlignment()))
			overrides.add(Property.ALIGNMENT);
		if (!a.getLeftIndent().equals(b.getLeftIndent()))
			overrides.add(Property.LEFT_INDENT);
		if (!a.getFirstLineIndent().equals(b.getFirstLineIndent()))
			overrides.add(Property.FIRST_LINE_INDENT);
		if (!a.getRightIndent().equals(b.getRightIndent()))
			overrides.add(Property.RIGHT_INDENT);
		if (!a.getLineSpacing().equals(b.getLineSpacing()))
			overrides.add(Property.LINE_SPACING);
		if (!a.getGlyphSpacing().equals(b.getGlyphSpacing()))
			overrides.add(Property.GLYPH_SPACING);
		if (!a.getParagraphSpacingTop().equals(b.getParagraphSpacingTop()))
			overrides.add(Property.PARAGRAPH_SPACING_TOP);
		if (!a.getParagraphSpacingBottom().equals(b.getParagraphSpacingBottom()))
			overrides.add(Property.PARAGRAPH_SPACING_BOTTOM);
		if (a.getFlags() != b.getFlags())
			overrides.add(Property.FLAGS);
		
		overrides.addAll(computeDifferences(a.getBullet(), b.getBullet()));
		
		// Tab stops are compared element by element on the internal arrays, so the same stops in a
		// different order count as a difference.
		if (!Arrays.equals(a.getTabStopsInternal(), b.getTabStopsInternal()))
			overrides.add(Property.TAB_STOPS);
			
		if (!a.getForcePageBreakBefore().equals(b.getForcePageBreakBefore()))
			overrides.add(Property.FORCE_PAGE_BREAK_BEFORE);
		
		if (!a.getForcePageBreakAfter().equals(b.getForcePageBreakAfter()))
			overrides.add(Property.FORCE_PAGE_BREAK_AFTER);
		
		if (a.getMinLinesBeforePageBreak() != b.getMinLinesBeforePageBreak())
			overrides.add(Property.MIN_LINE_BEFORE_PAGE_BREAK);

		if (a.getMinLinesAfterPageBreak() != b.getMinLinesAfterPageBreak())
			overrides.add(Property.MIN_LINE_AFTER_PAGE_BREAK);

		if (a.getNoPageBreakBeforeParagraph() != b.getNoPageBreakBeforeParagraph())
			overrides.add(Property.NO_PAGE_BREAK_BEFORE_PARAGRAPH);
		
		if (a.getNoPageBreakBeforeNextParagraph() != b.getNoPageBreakBeforeNextParagraph())
			overrides.add(Property.NO_PAGE_BREAK_BEFORE_NEXT_PARAGRAPH);

		return overrides;
	}



	/**
	 * Builds the effective bullet from a child value and the parent's value. If no bullet property
	 * is overridden, the parent's bullet is used. If all six are overridden, the child's bullet is
	 * used as it is, even when null. For a partial override with both bullets present, the child's
	 * bullet is kept and every field that is not overridden is copied from the parent. If either
	 * bullet is null in that case, the parent's bullet wins. Example: overrides {BULLET_STYLE}
	 * keep the child's style and take the texts, object, numbering reset and key from the parent.
	 */
	public static Bullet merge(Bullet value, Bullet parentValue, EnumSet<Property> overrides) {
		if (intersect(overrides, BULLET_PROPERTIES)) {
			if (overrides.containsAll(BULLET_PROPERTIES)) {
				return value;
			} else if ((value != null) && (parentValue != null)) {
				Bullet result = value;
				if (!overrides.contains(Property.BULLET_STYLE)) {
					result = result.setStyle(parentValue.getStyle());
				}
				if (!overrides.contains(Property.BULLET_TEXT_BEFORE)) {
					result = result.setTextBefore(parentValue.getTextBefore());
				}
				if (!overrides.contains(Property.BULLET_TEXT_AFTER)) {
					result = result.setTextAfter(parentValue.getTextAfter());
				}
				if (!overrides.contains(Property.BULLET_OBJECT)) {
					result = result.setCustomObject(parentValue.getCustomObject());
				}
				if (!overrides.contains(Property.BULLET_RESET_NUMBERING)) {
					result = result.setResetNumbering(parentValue.doesResetNumbering());
				}
				if (!overrides.contains(Property.BULLET_GLOBAL_KEY)) {
					result = result.setGlobalKey(parentValue.getGlobalKey());
				}
				
				return result;
			}
		}
		return parentValue;
	}

	/**
	 * Builds data that keeps the child's value only for overridden properties and takes the
	 * parent's value for every other one. An empty override set returns the parent's data object
	 * itself, so the result can be identical to the parent's data. Each setter's returned object
	 * is reassigned to result, so every step builds on the previous step's output.
	 */
	public static ParagraphStyleData merge(ParagraphStyleData value, ParagraphStyleData parentValue, EnumSet<Property> overrides) {
		if (overrides.isEmpty()) {
			return parentValue;
		}
		ParagraphStyleData result = value;

		if (!overrides.contains(Property.ALIGNMENT))
			result = result.setAlignment(parentValue.getAlignment());
		if (!overrides.contains(Property.LEFT_INDENT))
			result = result.setLeftIndent(parentValue.getLeftIndent());
		if (!overrides.contains(Property.FIRST_LINE_INDENT))
			result = result.setFirstLineIndent(parentValue.getFirstLineIndent());
		if (!overrides.contains(Property.RIGHT_INDENT))
			result = result.setRightIndent(parentValue.getRightIndent());
		if (!overrides.contains(Property.GLYPH_SPACING))
			result = result.setGlyphSpacing(parentValue.getGlyphSpacing());
		if (!overrides.contains(Property.LINE_SPACING))
			result = result.setLineSpacing(parentValue.getLineSpacing());
		if (!overrides.contains(Property.PARAGRAPH_SPACING_TOP))
			result = result.setParagraphSpacingTop(parentValue.getParagraphSpacingTop());
		if (!overrides.contains(Property.PARAGRAPH_SPACING_BOTTOM))
			result = result.setParagraphSpacingBottom(parentValue.getParagraphSpacingBottom());
		if (!overrides.contains(Property.FLAGS))
			result = result.setFlags(parentValue.getFlags());
		// Bullet sub-properties are not tested one by one here; the bullet overload applies its
		// own whole-or-partial rule to the same override set.
		result = result.setBullet(merge(result.getBullet(), parentValue.getBullet(), overrides));
		if (!overrides.contains(Property.TAB_STOPS))
			result = result.setTabStops(parentValue.getTabStopsInternal());
		
		if (!overrides.contains(Property.FORCE_PAGE_BREAK_BEFORE))
			result = result.setForcePageBreakBefore(parentValue.getForcePageBreakBefore());

		if (!overrides.contains(Property.FORCE_PAGE_BREAK_AFTER))
			result = result.setForcePageBreakAfter(parentValue.getForcePageBreakAfter());

		if (!overrides.contains(Property.MIN_LINE_BEFORE_PAGE_BREAK))
			result = result.setMinLinesBeforePageBreak(parentValue.getMinLinesBeforePageBreak());

		if (!overrides.contains(Property.MIN_LINE_AFTER_PAGE_BREAK))
			result = result.setMinLinesAfterPageBreak(parentValue.getMinLinesAfterPageBreak());

		if (!overrides.contains(Property.NO_PAGE_BREAK_BEFORE_PARAGRAPH))
			result = result.setNoPageBreakBeforeParagraph(parentValue.getNoPageBreakBeforeParagraph());

		if (!overrides.contains(Property.NO_PAGE_BREAK_BEFORE_NEXT_PARAGRAPH))
			result = result.setNoPageBreakBeforeNextParagraph(parentValue.getNoPageBreakBeforeNextParagraph());

		return result;
	}

	/**
	 * Listeners are kept in a list, so adding the same listener twice notifies it twice, and
	 * removing it drops only one entry.
	 */
	public void addParagraphStyleListener(ParagraphStyleListener listener) {
		fListeners.add(listener);
	}
	
	public void removeParagraphStyleListener(ParagraphStyleListener listener) {
		fListeners.remove(listener);
	}

	/**
	 * Changes the name. An equal value, including null followed by null, is ignored and fires no
	 * event. The event carries the old and new names rather than data, and it is only built when
	 * listeners exist.
	 */
	public void setName(String name) {
		if ( name == null ? fName == null : name.equals(fName))
			return;
		String oldName = fName;
		fName = name;
		if (!fListeners.isEmpty())
			fireParagraphStyleChangeEvent(new ParagraphStyleEvent(this, oldName, fName));
	}

	/**
	 * Replaces the data without firing an event. When a parent exists, it then rederives the
	 * override set as the properties where the new data differs from the parent's data, and
	 * normalizes so that fields which are not overridden hold the parent's values. Without a
	 * parent, the override set is left unchanged.
	 */
	@Override
	protected void setStyleDataNoNotify(ParagraphStyleData styleData) {
		fStyleData = styleData;
		if (fParentStyle != null) {
			// This must run before normalizeStyleData, which reads this set to decide which fields
			// to keep.
			fOverriddenProperties = computeDifferences(fParentStyle.getStyleData(), fStyleData);
			normalizeStyleData();
		}
	}
	

	/**
	 * Every getter follows this rule: with a parent and no override for the property, the value
	 * comes from the parent, which applies the same rule in turn. Lookups therefore walk up the
	 * chain until they reach a style that overrides the property or a root style.
	 */
	public TextAlignment getAlignment() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.ALIGNMENT)))
			return fParentStyle.getAlignment();
		return fStyleData.getAlignment();
	}
	
	/**
	 * Every setter follows this pattern: snapshot the old data, store the new data object, mark
	 * the property overridden, and fire only if the override was newly added or the data reference
	 * changed. When nobody listens, the snapshot is the raw data, which avoids calling
	 * getStyleData. Otherwise the snapshot is the result of getStyleData, used as the event's old
	 * data.
	 */
	public void setAlignment(TextAlignment alignment) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());
		
		fStyleData = fStyleData.setAlignment(alignment);


		// addParentOverride sits on the left so it always runs; if the operands were swapped, a
		// changed data reference would short-circuit it and the property would stay inherited.
		if (addParentOverride(Property.ALIGNMENT) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	/**
	 * Drops the alignment override so the getter falls back to the parent again. The stored
	 * alignment is first reset to the snapshot's alignment. An event fires only if an override was
	 * actually removed or the data object changed.
	 */
	public void clearAlignment() {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());
		
		fStyleData = fStyleData.setAlignment(notificationOldData.getAlignment());

		if (clearParentOverride(Property.ALIGNMENT) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	public Length getLeftIndent() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.LEFT_INDENT)))
			return fParentStyle.getLeftIndent();
		return fStyleData.getLeftIndent();
	}

	public void setLeftIndent(Length val) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());
		
		fStyleData = fStyleData.setLeftIndent(val);

		if (addParentOverride(Property.LEFT_INDENT) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	public Length getFirstLineIndent() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.FIRST_LINE_INDENT)))
			return fParentStyle.getFirstLineIndent();
		return fStyleData.getFirstLineIndent();
	}

	public void setFirstLineIndent(Length val) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());
		
		fStyleData = fStyleData.setFirstLineIndent(val);

		if (addParentOverride(Property.FIRST_LINE_INDENT) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	public Length getLineSpacing() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.LINE_SPACING)))
			return fParentStyle.getLineSpacing();
		return fStyleData.getLineSpacing();
	}

	public void setLineSpacing(Length val) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());
		
		fStyleData = fStyleData.setLineSpacing(val);

		if (addParentOverride(Property.LINE_SPACING) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	public Length getGlyphSpacing() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.GLYPH_SPACING)))
			return fParentStyle.getGlyphSpacing();
		return fStyleData.getGlyphSpacing();
	}

	public void setGlyphSpacing(Length val) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());
		
		fStyleData = fStyleData.setGlyphSpacing(val);

		if (addParentOverride(Property.GLYPH_SPACING) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}





	public Length getRightIndent() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.RIGHT_INDENT)))
			return fParentStyle.getRightIndent();
		return fStyleData.getRightIndent();
	}

	public void setRightIndent(Length val) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());
		
		fStyleData = fStyleData.setRightIndent(val);

		if (addParentOverride(Property.RIGHT_INDENT) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	public Length getParagraphSpacingTop() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.PARAGRAPH_SPACING_TOP)))
			return fParentStyle.getParagraphSpacingTop();
		return fStyleData.getParagraphSpacingTop();
	}

	public void setParagraphSpacingTop(Length val) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());
		
		fStyleData = fStyleData.setParagraphSpacingTop(val);

		if (addParentOverride(Property.PARAGRAPH_SPACING_TOP) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	public Length getParagraphSpacingBottom() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.PARAGRAPH_SPACING_BOTTOM)))
			return fParentStyle.getParagraphSpacingBottom();
		return fStyleData.getParagraphSpacingBottom();
	}

	public void setParagraphSpacingBottom(Length val) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());

		fStyleData = fStyleData.setParagraphSpacingBottom(val);

		if (addParentOverride(Property.PARAGRAPH_SPACING_BOTTOM) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	public int getFlags() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.FLAGS)))
			return fParentStyle.getFlags();
		return fStyleData.getFlags();
	}

	public void setFlags(int val) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());

		fStyleData = fStyleData.setFlags(val);

		if (addParentOverride(Property.FLAGS) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	/**
	 * Unlike the other getters, the bullet is not simply delegated. The own bullet is merged with
	 * the parent's effective bullet under the override set, so a partial bullet override combines
	 * fields from both.
	 */
	public Bullet getBullet() {
		Bullet value = fStyleData.getBullet();
		if (fParentStyle == null)
			return value;
		return merge(value,fParentStyle.getBullet(), fOverriddenProperties);
	}
	
	/**
	 * Marks all six bullet sub-properties overridden at once, so a bullet set here replaces the
	 * inherited bullet as a whole, including when value is null.
	 */
	public void setBullet(Bullet value) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());

		fStyleData = fStyleData.setBullet(value);

		if (addParentOverrides(BULLET_PROPERTIES) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	/**
	 * Removes all bullet overrides so that getBullet returns the parent's bullet again; the stored
	 * bullet is reset to the snapshot's bullet.
	 */
	public void clearBullet() {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());

		fStyleData = fStyleData.setBullet(notificationOldData.getBullet());

		if (clearParentOverrides(BULLET_PROPERTIES) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	/**
	 * countTabStops and tabStopAt use the same inheritance check, so index lookups address the
	 * same list that getTabStops returns.
	 */
	public List<TabStop> getTabStops() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.TAB_STOPS)))
			return fParentStyle.getTabStops();
		return fStyleData.getTabStops();
	}

	public int countTabStops() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.TAB_STOPS)))
			return fParentStyle.countTabStops();
		return fStyleData.countTabStops();
	}

	public TabStop tabStopAt(int index) {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.TAB_STOPS)))
			return fParentStyle.tabStopAt(index);
		return fStyleData.tabStopAt(index);
	}

	/**
	 * Both tab stop setters override the whole list; individual stops are never inherited
	 * separately.
	 */
	public void setTabStops(TabStop[] value) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());

		fStyleData = fStyleData.setTabStops(value);

		if (addParentOverride(Property.TAB_STOPS) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	public void setTabStops(Collection<TabStop> value) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());

		fStyleData = fStyleData.setTabStops(value);

		if (addParentOverride(Property.TAB_STOPS) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}


	public PageType getForcePageBreakBefore() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.FORCE_PAGE_BREAK_BEFORE)))
			return fParentStyle.getForcePageBreakBefore();
		return fStyleData.getForcePageBreakBefore();
	}
	
	public void setForcePageBreakBefore(PageType value) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());

		fStyleData = fStyleData.setForcePageBreakBefore(value);

		if (addParentOverride(Property.FORCE_PAGE_BREAK_BEFORE) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	public PageType getForcePageBreakAfter() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.FORCE_PAGE_BREAK_AFTER)))
			return fParentStyle.getForcePageBreakAfter();
		return fStyleData.getForcePageBreakAfter();
	}
	public void setForcePageBreakAfter(PageType value) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());

		fStyleData = fStyleData.setForcePageBreakAfter(value);

		if (addParentOverride(Property.FORCE_PAGE_BREAK_AFTER) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	/**
	 * The int and boolean page-break properties follow the same getter and setter pattern. A
	 * setter marks the override even when the value is unchanged, which still fires an event the
	 * first time.
	 */
	public int getMinLinesBeforePageBreak() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.MIN_LINE_BEFORE_PAGE_BREAK)))
			return fParentStyle.getMinLinesBeforePageBreak();
		return fStyleData.getMinLinesBeforePageBreak();
	}
	public void setMinLinesBeforePageBreak(int value) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());

		fStyleData = fStyleData.setMinLinesBeforePageBreak(value);

		if (addParentOverride(Property.MIN_LINE_BEFORE_PAGE_BREAK) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}
	
	public int getMinLinesAfterPageBreak() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.MIN_LINE_AFTER_PAGE_BREAK)))
			return fParentStyle.getMinLinesAfterPageBreak();
		return fStyleData.getMinLinesAfterPageBreak();
	}
	public void setMinLinesAfterPageBreak(int value) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());

		fStyleData = fStyleData.setMinLinesAfterPageBreak(value);

		if (addParentOverride(Property.MIN_LINE_AFTER_PAGE_BREAK) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	public boolean getNoPageBreakBeforeParagraph() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.NO_PAGE_BREAK_BEFORE_PARAGRAPH)))
			return fParentStyle.getNoPageBreakBeforeParagraph();
		return fStyleData.getNoPageBreakBeforeParagraph();
	}
	public void setNoPageBreakBeforeParagraph(boolean value) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());

		fStyleData = fStyleData.setNoPageBreakBeforeParagraph(value);

		if (addParentOverride(Property.NO_PAGE_BREAK_BEFORE_PARAGRAPH) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	public boolean getNoPageBreakBeforeNextParagraph() {
		if ((fParentStyle != null) && (!fOverriddenProperties.contains(Property.NO_PAGE_BREAK_BEFORE_NEXT_PARAGRAPH)))
			return fParentStyle.getNoPageBreakBeforeNextParagraph();
		return fStyleData.getNoPageBreakBeforeNextParagraph();
	}
	public void setNoPageBreakBeforeNextParagraph(boolean value) {
		ParagraphStyleData notificationOldData = (fListeners.isEmpty() ? fStyleData : getStyleData());
	
		fStyleData = fStyleData.setNoPageBreakBeforeNextParagraph(value);
	
		if (addParentOverride(Property.NO_PAGE_BREAK_BEFORE_NEXT_PARAGRAPH) || fStyleData != notificationOldData)
			fireStyleChangeEvent(notificationOldData, fStyleData);
	}

	/**
	 * Styles are compared by identity, so two styles with equal data and equal names remain
	 * distinct; hashCode defers to the base class.
	 */
	@Override
	public boolean equals(Object o) {
		return o == this;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	/**
	 * Lists the name and the current values of the overridden properties, as the getters return
	 * them. Only BULLET_STYLE prints the bullet, so the other five bullet properties add nothing
	 * and the whole bullet appears once. Example: a child named Body that overrides only alignment
	 * prints as ParagraphStyle{name: "Body", overridden, alignment=...}.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("ParagraphStyle{");
		if (fName != null)
			result.append("name: \"").append(fName).append('\"');
		else
			result.append("unnamed");

		EnumSet<Property> overrides=  getOverriddenProperties();
		if ( getParentStyle() != null)
			result.append(", overridden");

		// EnumSet iterates in declaration order, so the output order follows the enum, not the
		// order of the cases in the switch.
		for (Property p: overrides) {
			switch (p) {
			case ALIGNMENT:
				result.append(", alignment=").append(getAlignment());
				break;
			case LEFT_INDENT:
				result.append(", left=").append(getLeftIndent());
				break;
			case RIGHT_INDENT:
				result.append(", right=").append(getRightIndent());
				break;
			case FIRST_LINE_INDENT:
				result.append(", first line=").append(getFirstLineIndent());
				break;
			case PARAGRAPH_SPACING_TOP:
				result.append(", top=").append(getParagraphSpacingTop());
				break;
			case PARAGRAPH_SPACING_BOTTOM:
				result.append(", bottop=").append(getParagraphSpacingBottom());
				break;
			case LINE_SPACING:
				result.append(", line spacing=").append(getLineSpacing());
				break;
			case GLYPH_SPACING:
				result.append(", glyph spacing=").append(getGlyphSpacing());
				break;
			case FLAGS:
				result.append(", flags=").append(getFlags());
				break;
			case FORCE_PAGE_BREAK_AFTER:
				result.append(", force page break after=").append(getForcePageBreakAfter());
				break;
			case FORCE_PAGE_BREAK_BEFORE:
				result.append(", force page break before=").append(getForcePageBreakBefore());
				break;
			case NO_PAGE_BREAK_BEFORE_NEXT_PARAGRAPH:
				result.append(", no page break after=").append(getNoPageBreakBeforeNextParagraph());
				break;
			case NO_PAGE_BREAK_BEFORE_PARAGRAPH:
				result.append(", no page break before=").append(getNoPageBreakBeforeParagraph());
				break;
			case MIN_LINE_AFTER_PAGE_BREAK:
				result.append(", min widows=").append(getMinLinesAfterPageBreak());
				break;
			case MIN_LINE_BEFORE_PAGE_BREAK:
				result.append(", min orphans=").append(getMinLinesBeforePageBreak());
				break;
			case TAB_STOPS:
				result.append(", tab stops=").append(getTabStops());
				break;
			case BULLET_STYLE:
				result.append(", bullet=").append(getBullet());
				break;
			}
		}
		
		result.append('}');
		
		return result.toString();
	}
	


 	/**
 	 * Requires a parent. It merges the parent's data into the own data under the current override
 	 * set, so fields that are not overridden end up equal to the parent's values.
 	 */
 	@Override
 	protected void normalizeStyleData() {
 		fStyleData = merge(fStyleData, fParentStyle.getStyleData(),fOverriddenProperties);
 	}
 	
 	/**
 	 * Returns true only when a parent exists and the property was not already overridden; setters
 	 * use this to fire an event even when the data object did not change.
 	 */
 	private boolean addParentOverride(Property prop) {
 		if (fParentStyle == null)
 			return false;
 		return fOverriddenProperties.add(prop);
 	}
 	private boolean addParentOverrides(EnumSet<Property> props) {
 		if (fParentStyle == null)
 			return false;
 		return fOverriddenProperties.addAll(props);
 	}
 	/**
 	 * Returns true only when a parent exists and the override was present, which lets the clear
 	 * methods report a change even when the stored value already matched.
 	 */
 	private boolean clearParentOverride(Property prop) {
 		if (fParentStyle == null)
 			return false;
 		return fOverriddenProperties.remove(prop);
 	}
 	private boolean clearParentOverrides(EnumSet<Property> props) {
 		if (fParentStyle == null)
 			return false;
 		return fOverriddenProperties.removeAll(props);
 	}
 	/**
 	 * Builds the event only when someone listens, so setters on an unobserved style do no
 	 * notification work.
 	 */
 	@Override
 	protected void fireStyleChangeEvent(ParagraphStyleData oldData, ParagraphStyleData newData) {
 		if (!fListeners.isEmpty())
 			fireParagraphStyleChangeEvent(new ParagraphStyleEvent(this, oldData, newData));
	}
	
	private void fireParagraphStyleChangeEvent(ParagraphStyleEvent event) {
		// iterate over a copy so listeners may unregister themselves while being notified
		List<ParagraphStyleListener> listeners = new ArrayList<ParagraphStyleListener>(fListeners);
		// Each listener receives the same event object, in registration order.
		for (ParagraphStyleListener l: listeners)
			l.paragraphStyleChanged(event);
	}

}
