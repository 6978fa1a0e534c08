package com.obrivik.textengine;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A record class which holds information about a font.
 */
public class FontInfo implements Serializable {

    /**
     * Part of the serialized form. Instances written with one field layout may not read back after
     * the fields change unless this value is kept in step.
     */
    private static final long serialVersionUID = 1;

    /**
     * Has no display-name map, so the map stays null and getFamilyDisplayName always falls back to
     * the family name.
     */
    public FontInfo(String familyName, int familyAndStyleNibble,
             String styleName, boolean fixedWidth)
    {
        this(new FontFamilyAndStyle(familyName, familyAndStyleNibble),
             styleName,
             fixedWidth,
             null);
    }

    public FontInfo(String familyName, int familyAndStyleNibble,
             String styleName, boolean fixedWidth,
             Map<String, String> familyDisplayNames)
    {
        this(new FontFamilyAndStyle(familyName, familyAndStyleNibble),
             styleName,
             fixedWidth,
             familyDisplayNames);
    }

    public FontInfo(FontFamilyAndStyle familyAndStyle,
             String inStyleName,
             boolean inFixedWidth)
    {
        this(familyAndStyle, inStyleName, inFixedWidth, null);
    }

    public FontInfo(FontFamilyAndStyle familyAndStyle,
             String inStyleName,
             boolean inFixedWidth,
             Map<String, String> familyDisplayNames)
    {
        // The given map is copied, so later changes by the caller do not reach this object. A null
        // map stays null, which equals and hashCode treat differently from an empty map.
        fFamilyAndStyle = familyAndStyle;
        fStyleName = inStyleName;
        fFixedWidth = inFixedWidth;
        fFamilyDisplayNames = null;
        if (familyDisplayNames != null) {
            fFamilyDisplayNames = new HashMap<String, String>(familyDisplayNames);
            // Fallbacks run after the copy and only add keys. Example: a map holding only "en_GB"
            // -> "Arial" gains "en" -> "Arial". With both "en_US" and "en_GB" present, "en_US"
            // wins because it is listed first.
            addFamilyDisplayNameFallback("en", "en_US", "en_GB");
            addFamilyDisplayNameFallback("de", "de_DE", "de_AT");
        }
    }

    /**
     * Convenience method to add family name fallbacks for different languages variants.
     * If an entry for <code>language</code> exists this method is a no op. If not, then
     * there is a lookup for any key (language variant) in the order as given by
     * <code>otherLanguages</code>. If a matching key exists, the corresponding family name
     * is also added for language <code>language</code>.
     *
     * @param language
     * @param otherLanguages
     */
    private void addFamilyDisplayNameFallback(String language, String... otherLanguages) {
        // An existing entry for the language is never overwritten.
        if (fFamilyDisplayNames.containsKey(language)) {
            return;
        }
        for (String l : otherLanguages) {
            String name = fFamilyDisplayNames.get(l);
            if (name != null) {
                fFamilyDisplayNames.put(language, name);
                return;
            }
        }
    }

    /**
     * The font's family and style
     */
    private FontFamilyAndStyle fFamilyAndStyle;

    public FontFamilyAndStyle getFamilyAndStyle() {
        return fFamilyAndStyle;
    }

    /**
     * The font's style name, like "Light", "Heavy Oblique", etc.
     */
    private String fStyleName;

    public String getStyleName() {
        return fStyleName;
    }

    /**
     * Is this a fixed-pitch font?
     */
    private boolean fFixedWidth;

    public boolean isFixedWidth() {
        return fFixedWidth;
    }

    /**
     * A map of localized versions of the family name, with
     * locale as the key, and family name as the value. May
     * be <code>null</code>.
     */
    private Map<String, String> fFamilyDisplayNames;

    public Map<String, String> getFamilyDisplayNames() {
        if (fFamilyDisplayNames == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(fFamilyDisplayNames);
    }

    /**
     * Get the (localized) family name for a given locale. This
     * method will trigger a lookup using the following mechanism:
     * <ul>
     * <li>if <code>fFamilyDisplayNames</code> is not <code>null</code></li>
     * <ol>
     * <li>try to retrieve a value (String) from <code>fFamilyDisplayNames</code></li>
     * <li>if the previous lookup fails and the key has the form "xx_...", try
     *  the language only (i.e. the two leftmost characters)</li>
     * </ol>
     * <li>if the lookup fails, fall back to <code>FontFamilyAndStyle</code></li>
     * </ul>
     * @param language the language key for the desired locale
     * @return (localized) family name for the given locale
     */
    public String getFamilyDisplayName(String language) {
        String displayName = null;
        if (fFamilyDisplayNames != null) {
            displayName = fFamilyDisplayNames.get(language);
            // Only keys of the form "xx_" plus at least one more character fall back to their
            // two-letter prefix. For example, "de_CH" tries "de", while "de_" or "deu" do not.
            if (displayName == null && language.length() > 3 && language.charAt(2) == '_') {
                displayName = fFamilyDisplayNames.get(language.substring(0, 2));
            }
        }

        if (displayName != null) {
            return displayName;
        } else {
            // Reached when no map exists or neither lookup found a name.
            return fFamilyAndStyle.getName();
        }
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj == null || (obj.getClass() != this.getClass()))
            return false;

        FontInfo other = (FontInfo) obj;

        // Style name and family-and-style are dereferenced directly, so both are expected to be
        // non-null. A null map and an empty map compare unequal, even though getFamilyDisplayNames
        // returns an empty map for both.
        return fFamilyAndStyle.equals(other.fFamilyAndStyle)
            && fStyleName.equals(other.fStyleName)
            && fFixedWidth == other.fFixedWidth
            && (fFamilyDisplayNames != null ? // make sure to use 'null safe' comparison here !
                    fFamilyDisplayNames.equals(other.fFamilyDisplayNames) :
                    other.fFamilyDisplayNames == null);
    }

    @Override
    public int hashCode() {
        // Mirrors equals: the map enters the hash only when present, so equal objects always hash
        // equal.
        int h = this.fFamilyAndStyle.hashCode() * 19
            + fStyleName.hashCode()
            + (fFixedWidth ? 1 : 0);
        if (fFamilyDisplayNames != null) {
            h = 17 * h + fFamilyDisplayNames.hashCode();
        }

        return h;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("FontInfo(");
        fFamilyAndStyle.appendNameAndStyleToStringBuilder(builder);
        builder.append(" (\"").append(fStyleName).append("\")");
        builder.append(fFixedWidth ? " fixed" : " not fixed");

        // Entry order follows HashMap iteration and is not fixed.
        if (fFamilyDisplayNames != null && !fFamilyDisplayNames.isEmpty()) {
            builder.append(",");
            for (Map.Entry<String, String> entry : fFamilyDisplayNames.entrySet()) {
                builder.append(" \"")
                       .append(entry.getKey())
                       .append(':')
                       .append(entry.getValue())
                       .append('"');
            }
        }

        builder.append(')');

        return builder.toString();
    }
}
