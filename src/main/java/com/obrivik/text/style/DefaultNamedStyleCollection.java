package com.obrivik.text.style;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of named style collection.
 *
 */
public class DefaultNamedStyleCollection<Style> implements NamedStyleCollection<Style> {

    /**
     * Style name-object map.
     */
    private Map<String, Style> fStyles;

    /**
     * Constructor.
     *
     * @param styles initialised style map
     */
    public DefaultNamedStyleCollection(Map<String, Style> styles) {
        // The map is kept, not copied, so later changes to it show through getStyle and getStyles.
        fStyles = styles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Style getStyle(String styleName) {
        return fStyles.get(styleName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Style> getStyles() {
        // This is the map's values view, not a snapshot.
        return fStyles.values();
    }

    /**
     * Creates a new DefaultNamedStyleCollection.
     *
     * @param styles style collection
     * @return new DefaultNamedStyleCollection for specified styles
     */
    public static <Style extends GenericStyle<Style, StyleData, Property>,
            StyleData,
            Property extends Enum<Property>> DefaultNamedStyleCollection<Style> create(Collection<Style> styles) {
        // Keyed by style name, so a later style with the same name replaces an earlier one, and
        // unnamed styles share the null key.
        Map<String, Style> map = new HashMap<String, Style>();

        for (Style style : styles) {
            map.put(style.getName(), style);
        }

        return new DefaultNamedStyleCollection<Style>(map);
    }

}
