package com.obrivik.text.style;

import com.obrivik.text.document.TextObject;

/**
 * Immutable value describing how a list item is marked. The set methods never modify this
 * instance: they return this when the value is unchanged, otherwise a new Bullet, so callers must
 * keep the returned object.
 */
public class Bullet 
{

    public enum Style 
    {
        /**
         * No bullet
         */
        NONE,
        
        /**
         * Simple bullet, probably a 'dot'
         */
        DOT,
        
        /**
         * Use a string before and/or after the bullet
         */
        TEXT,
        
        /**
         * Numbered
         */
        NUMBER,
        
        /**
         * Lower case alphabetic enumeration
         */
        LOWER_CASE_LETTER,
        
        /**
         * Upper case alphabetic enumeration
         */
        UPPER_CASE_LETTER,
        
        /**
         * Custom text object for the bullet
         */
        CUSTOM
    }

    private Style fStyle;
    private String fTextBefore;
    private String fTextAfter;
    private TextObject fCustomObject;
    
    /**
     * Whether to reset numbering by this bullet
     */
    private boolean fResetNumbering;
    
    /**
     * Key used to separate the numbering from other numberings, or <code>null</code>
     */
    private String fGlobalKey;
    
    /**
     * Creates a simple bullet with the given style
     * @param style The bullet style
     */
    public Bullet(Style style) 
    {
        // Every optional part is null, numbering is not reset and no global key is set.
        this(style, null, null, null, false, null);
    }
    
    /**
     * Creates a bullet with the given style, and strings before and/or after the bullet,
     * and a custom object
     * 
     * @param style The bullet style
     * @param textBefore The text before the bullet, or <code>null</code>
     * @param textAfter The text after the bullet, or <code>null</code>
     * @param customObject The custom object to use as the bullet 
     * @param resetNumbering <code>true</code> if the numbering has to be reset
     * @param globalKey The key used for separating numbering between adjacent lists, or <code>null</code>
     */
    public Bullet(
            Style style, 
            String textBefore, 
            String textAfter, 
            TextObject customObject,
            boolean resetNumbering,
            String globalKey)
    {
        fStyle = style;
        fTextBefore = textBefore;
        fTextAfter = textAfter;
        fCustomObject = customObject;
        fResetNumbering = resetNumbering;
        fGlobalKey = globalKey;
    }
    
    public Style getStyle()
    {
        return fStyle;
    }

    public String getTextBefore()
    {
        return fTextBefore;
    }

    public String getTextAfter()
    {
        return fTextAfter;
    }

    public TextObject getCustomObject()
    {
        return fCustomObject;
    }
    
    public boolean doesResetNumbering()
    {
        return fResetNumbering;
    }
    
    public String getGlobalKey()
    {
        return fGlobalKey;
    }
    
    public Bullet setStyle(Style style)
    {
        return (style == fStyle) 
            ? this
            : new Bullet(style, fTextBefore, fTextAfter, fCustomObject, fResetNumbering, fGlobalKey);
    }

    public Bullet setTextBefore(String textBefore)
    {
        // Null-safe comparison, since null matches only null. Passing null to a bullet that
        // already has no text returns the same instance.
        return ((textBefore == null) 
                    ? (fTextBefore == null) 
                    : textBefore.equals(fTextBefore))
            ? this
            : new Bullet(fStyle, textBefore, fTextAfter, fCustomObject, fResetNumbering, fGlobalKey);
    }

    public Bullet setTextAfter(String textAfter)
    {
        return ((textAfter == null) 
                    ? (fTextAfter == null) 
                    : textAfter.equals(fTextAfter))
            ? this
            : new Bullet(fStyle, fTextBefore, textAfter, fCustomObject, fResetNumbering, fGlobalKey);
    }

    public Bullet setCustomObject(TextObject customObject)
    {
        // The custom object is compared by identity, here and in equals. An equal but distinct
        // object therefore still yields a new Bullet.
        return (customObject == fCustomObject)
            ? this
            : new Bullet(fStyle, fTextBefore, fTextAfter, customObject, fResetNumbering, fGlobalKey);
    }
    
    public Bullet setResetNumbering(boolean resetNumbering)
    {
        return (resetNumbering == fResetNumbering)
            ? this
            : new Bullet(fStyle, fTextBefore, fTextAfter, fCustomObject, resetNumbering, fGlobalKey);
    }
    
    public Bullet setGlobalKey(String globalKey)
    {
        return ((globalKey == null)
                    ? (fGlobalKey == null)
                    : globalKey.equals(fGlobalKey))
            ? this
            : new Bullet(fStyle, fTextBefore, fTextAfter, fCustomObject, fResetNumbering, globalKey);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        // Comparing exact classes means a subclass instance is never equal to a plain Bullet.
        if (obj == null || obj.getClass() != this.getClass()) return false;
        Bullet other = (Bullet) obj;
        // The properties may be null, so call equals carefully.
        return (fStyle == other.fStyle)
                    && ((fTextBefore == null)
                        ? (other.fTextBefore == null)
                        : fTextBefore.equals(other.fTextBefore))
                    && ((fTextAfter == null)
                        ? (other.fTextAfter == null)
                        : fTextAfter.equals(other.fTextAfter))
                    && (fCustomObject == other.fCustomObject)
                    && (fResetNumbering == other.fResetNumbering)
                    && ((fGlobalKey == null)
                        ? (other.fGlobalKey == null)
                        : fGlobalKey.equals(other.fGlobalKey));
    }
    
    @Override
    public int hashCode()
    {
        // The style is dereferenced here, so a Bullet built with a null style cannot be hashed.
        // With every optional field null and no reset, the result is styleHash * 13^5, which is
        // styleHash * 371293. Setting resetNumbering adds 13 * 13 = 169 to that.
        int result = fStyle.hashCode();
        result = result * 13 + ((fTextBefore != null) ? fTextBefore.hashCode() : 0);
        result = result * 13 + ((fTextAfter != null) ? fTextAfter.hashCode() : 0);
        // Identical objects share a hash code, so this stays consistent with the identity check in
        // equals.
        result = result * 13 + ((fCustomObject != null) ? fCustomObject.hashCode() : 0);
        result = result * 13 + (fResetNumbering ? 13 : 0);
        result = result * 13 + ((fGlobalKey != null) ? fGlobalKey.hashCode() : 0);
        return result;
    }
    
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        // Null fields and a false reset flag are left out of the text.
        result.append("Bullet(").append(fStyle);
        
        if (fTextBefore != null) 
        {
            result.append(", text before: \"").append(fTextBefore).append('"');
        }
        
        if (fTextAfter != null) 
        {
            result.append(", text after: \"").append(fTextAfter).append('"');
        }
        
        if (fCustomObject != null) 
        {
            result.append(", object: ").append(fCustomObject);
        }
        
        if (fResetNumbering) 
        {
            result.append(", reset number ");
        }
        
        if (fGlobalKey != null) 
        {
            result.append(", global key: ").append(fGlobalKey);
        }
        
        result.append(')');
        return result.toString();
    }
}
