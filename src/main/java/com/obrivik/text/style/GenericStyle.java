package com.obrivik.text.style;

import java.util.EnumSet;

/**
 * Generic base class for styles.
 *
 */
public abstract class GenericStyle<Style extends GenericStyle<Style, StyleData, Property>,
        StyleData,
        Property extends Enum<Property>> {

    /**
     * Null for unnamed styles; getNamedAncestor and toString branch on it.
     */
    protected String fName;

    /**
     * Parent style.
     */
    protected Style fParentStyle;

    /**
     * Own style data.
     */
    protected StyleData fStyleData;

    /**
     * Set of properties that have been overwritten.
     */
    protected EnumSet<Property> fOverriddenProperties;

    /**
     * Constructor.
     *
     * @param parentStyle          parent style; may be <code>null</code>
     * @param styleData            style data; may be <code>null</code> if a parent style is given
     * @param overriddenProperties set of overridden properties
     * @throws IllegalArgumentException if <code>parentStyle</code> is <code>null</code> and
     *                                  <code>styleData</code> is <code>null</code>
     */
    protected GenericStyle(Style parentStyle, StyleData styleData, EnumSet<Property> overriddenProperties) {
        // The overridden set passed in is kept, not copied, and it is emptied when a parent is
        // given.
        fParentStyle = parentStyle;
        fOverriddenProperties = overriddenProperties;
        if (parentStyle != null) {
            // A child starts from its parent's normalized data, and any given data is then applied
            // on top without firing events.
            fStyleData = parentStyle.getStyleData();
            fOverriddenProperties.clear();
            if (styleData != null) {
                setStyleDataNoNotify(styleData);
            }
        } else if (styleData != null) {
            fStyleData = styleData;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the name of a style that has a name.
     *
     * @return name of a style that has a name; may return <code>null</code>
     */
    public String getName() {
        return fName;
    }

    /**
     * Returns the parent style.
     *
     * @return parent style; may return <code>null</code>
     */
    public Style getParentStyle() {
        return fParentStyle;
    }

    /**
     * Returns the first ancestor that has a name.
     *
     * @return first ancestor that has a name; may return <code>null</code>
     */
    @SuppressWarnings("unchecked")
    public Style getNamedAncestor() {
        // The search starts at this style, so a named style returns itself.
        Style style = (Style) this;
        while (style != null) {
            if (style.getName() != null) {
                return style;
            }
            style = style.getParentStyle();
        }
        return null;
    }

    /**
     * Returns the style data.
     *
     * @return style data; never returns <code>null</code>
     */
    public StyleData getStyleData() {
        // Only child styles normalize, so a root style's data is returned exactly as stored.
        if (fParentStyle != null) {
            normalizeStyleData();
        }
        return fStyleData;
    }

    /**
     * Sets the style data.
     *
     * @param styleData new style data
     */
    public void setStyleData(StyleData styleData) {
        // Comparing with the normalized data means an unchanged value fires no event. A null
        // styleData throws NullPointerException here.
        StyleData oldStyleData = getStyleData();
        if (styleData.equals(oldStyleData)) {
            return;
        }
        setStyleDataNoNotify(styleData);
        // The event carries the data as stored after setting, which need not be the argument
        // itself.
        fireStyleChangeEvent(oldStyleData, fStyleData);
    }

    /**
     * Returns overridden properties of this style.
     *
     * @return the set of properties that have non-default values
     */
    public EnumSet<Property> getOverriddenProperties() {
        // Returns a copy so callers cannot alter this style's set.
        return fOverriddenProperties.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb;
        if (fName != null) {
            sb = new StringBuilder(getClass().getSimpleName());
            sb.append("(name: \"").append(fName).append("\")");
        } else {
            sb = new StringBuilder(fStyleData.toString());
            int pos = sb.length();
            sb.delete(pos - 1, pos);
            sb.append(")");
        }
        return sb.toString();
    }

    // ---- Abstract interface

    /**
     * Sets the style property values without any event notification.
     *
     * @param styleData new style data
     */
    protected abstract void setStyleDataNoNotify(StyleData styleData);

    /**
     * Normalises the style data.
     */
    protected abstract void normalizeStyleData();

    /**
     * Fires the style change event.
     */
    protected abstract void fireStyleChangeEvent(StyleData oldStyleData, StyleData styleData);

    // ---- Helper methods

    /**
     * Returns <code>true</code> if <code>set1</code> and <code>set2</code>
     * share at least one element.
     *
     * @param set1 first set
     * @param set2 second set
     * @return <code>true</code> if <code>set1</code> and <code>set2</code>
     * contain at least one identical element
     */
    public static <Type extends Enum<Type>> boolean intersect(EnumSet<Type> set1, EnumSet<Type> set2) {
        // Works on a copy so neither argument is modified.
        EnumSet<Type> tmp = EnumSet.copyOf(set1);
        tmp.retainAll(set2);
        return !tmp.isEmpty();
    }

}
