package com.obrivik.text.style;

import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.StrikeThroughStyle;
import com.obrivik.textengine.UnderlineStyle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Styles that apply to text elements must use this class in order to support inheritance.
 * 
 */
public class CharacterStyle extends GenericStyle<CharacterStyle, CharacterStyleData, CharacterStyle.Property> 
{
    public enum Property 
    { 
        BOLD, 
        ITALIC, 
        FONT_NAME, 
        FONT_SIZE, 
        FONT_SCRIPT_LEVEL, 
        UNDERLINE_STYLE, 
        UNDERLINE_COLOR,
        STRIKE_THROUGH_COLOR,
        FOREGROUND_COLOR,
        BACKGROUND_COLOR, 
        CAPS_STYLE, 
        LANGUAGE,
        ERROR_UNDERLINE_SUPPRESSION
    };

    
    /**
     * The property groups mirror the parts of CharacterStyleData. For each group, merge and
     * computeDifferences decide whether to take a whole value or go property by property.
     */
    private static final EnumSet<Property> FONT_PROPERTIES = EnumSet.of(
        Property.BOLD, 
        Property.ITALIC, 
        Property.FONT_NAME, 
        Property.FONT_SIZE, 
        Property.FONT_SCRIPT_LEVEL);
    
    private static final EnumSet<Property> UNDERLINE_PROPERTIES = EnumSet.of(
        Property.UNDERLINE_STYLE, 
        Property.UNDERLINE_COLOR);
    
    
    private static final EnumSet<Property> STRIKE_THROUGH_PROPERTIES = EnumSet.of(
            Property.STRIKE_THROUGH_COLOR);
    
    
    private static final EnumSet<Property> LANGUAGE_PROPERTIES = EnumSet.of(
    		Property.LANGUAGE);
    
    /**
     * Construct a new empty character style.
     * 
     * @param parentStyle
     *            the parent style to use, or <code>null</code> for no parent.
     * @param styleData
     *            the styleData for this text value
     */
    public CharacterStyle(CharacterStyle parentStyle, CharacterStyleData styleData) 
    {
        super(parentStyle, styleData, EnumSet.allOf(Property.class));
    }
    
    /**
     * Construct a new empty character style, with no parent.
     */
    public CharacterStyle()
    {
    	// Root style with no parent, starting from the font built here.
    	this(new CharacterStyleData(new Font("", Font.PLAIN, 8))); // default
    }

    /**
     * Construct a new empty character style, with no parent.
     * 
     * @param styleData
     *            the styleData for this text value
     */
    public CharacterStyle(CharacterStyleData styleData) 
    {
        this(null, styleData);
    }
   
    /**
     * Construct a new, empty character style as a child of the given style.
     * 
     * @param parentStyle
     *            the parent style, may be <code>null</code>.
     */
    public CharacterStyle(CharacterStyle parentStyle)
    {
        this(parentStyle, null);
    }

    /**
     * Returns a copy, so callers can modify the set without changing the shared constant.
     */
    public static EnumSet<Property> fontProperties() 
    {
        return FONT_PROPERTIES.clone();
    }
    
    public static EnumSet<Property> underlineProperties() 
    {
        return UNDERLINE_PROPERTIES.clone();
    }

    public static EnumSet<Property> strikeThroughProperties() 
    {
        return STRIKE_THROUGH_PROPERTIES.clone();
    }

    public static EnumSet<Property> languageProperties() 
    {
        return LANGUAGE_PROPERTIES.clone();
    }

    /**
     * Compute the difference in font between parent and child
     * @param parentFont the parent font
     * @param childFont the child font
     * @return the differing properties
     */
    public static EnumSet<Property> computeDifferences(Font parentFont, Font childFont)
    {
    	// Each font attribute is compared on its own, so a child that only turns on bold yields
    	// {BOLD}. Both fonts and the parent's font name must be non-null.
    	EnumSet<Property> result = EnumSet.noneOf(Property.class);
    	
        if (parentFont.isBold() != childFont.isBold())
        {
            result.add(Property.BOLD);
        }
        if (parentFont.isItalic() != childFont.isItalic())
        {
            result.add(Property.ITALIC);
        }
        if (!parentFont.getName().equals(childFont.getName()))
        {
            result.add(Property.FONT_NAME);
        }
        if (parentFont.getSize() != childFont.getSize())
        {
            result.add(Property.FONT_SIZE);
        }
        if (parentFont.getScriptLevel() != childFont.getScriptLevel())
        {
            result.add(Property.FONT_SCRIPT_LEVEL);
        }
        return result;
    }

    public static EnumSet<Property> computeDifferences(UnderlineStyle parentValue, UnderlineStyle childValue)
    {
    	EnumSet<Property> result = EnumSet.noneOf(Property.class);
    	
        // Both null means neither side underlines, so there is no difference. Exactly one null
        // counts as a difference in every underline property. When both are present they are
        // compared field by field, and the parent's color must be non-null.
        if (parentValue == null && childValue == null)
        {
        	return result;
        }
    	
        if (parentValue != null && childValue != null)
        {
	        if (parentValue.getStyle() != childValue.getStyle())
	        {
	            result.add(Property.UNDERLINE_STYLE);
	        }
            if (!parentValue.getColor().equals(childValue.getColor()))
            {
                result.add(Property.UNDERLINE_COLOR);
            }
        }
        else
        {
        	result.addAll(UNDERLINE_PROPERTIES);
        }
        return result;
    }

    
    public static EnumSet<Property> computeDifferences(StrikeThroughStyle parentValue, StrikeThroughStyle childValue)
    {
    	// Same null rules as the underline comparison.
    	EnumSet<Property> result = EnumSet.noneOf(Property.class);
    	
        if (parentValue == null && childValue == null)
        {
        	return result;
        }
    	
        if (parentValue != null && childValue != null)
        {
            if (!parentValue.getColor().equals(childValue.getColor()))
            {
                result.add(Property.STRIKE_THROUGH_COLOR);
            }
        }
        else
        {
        	result.addAll(STRIKE_THROUGH_PROPERTIES);
        }
        return result;
    }
    
    public static EnumSet<Property> computeLanguageDifferences(String parentLanguage, String childLanguage)
    {
    	// Same null rules as the underline comparison. When both languages are present they are
    	// compared by equals.
    	EnumSet<Property> result = EnumSet.noneOf(Property.class);
    	
    	if (parentLanguage == null && childLanguage == null)
    	{
    		return result;
    	}
    	
        if (parentLanguage != null && childLanguage != null)
        {
            if (!parentLanguage.equals(childLanguage))
            {
                result.add(Property.LANGUAGE);
            }
        }
        else
        {
        	result.addAll(LANGUAGE_PROPERTIES);
        }
        return result;
    }
    
    /**
     * Compute the differences between style data
     * 
     * @param parentValue the parent value
     * @param childValue the child value
     * @return the difference
     */
    public static EnumSet<Property> computeDifferences(CharacterStyleData parentValue, CharacterStyleData childValue)
    {
    	// Combines the per-group comparisons. The parent's colors, caps style and suppression must
    	// be non-null, because equals is called on them.
    	EnumSet<Property> result = EnumSet.noneOf(Property.class);
    	
    	result.addAll(computeDifferences(parentValue.getFont(), childValue.getFont()));
        result.addAll(computeDifferences(parentValue.getUnderlined(), childValue.getUnderlined()));
        result.addAll(computeDifferences(parentValue.getStrikeThrough(), childValue.getStrikeThrough()));
        result.addAll(computeLanguageDifferences(parentValue.getLanguage(), childValue.getLanguage()));

        if (!parentValue.getForegroundColor().equals(childValue.getForegroundColor()))
        {
            result.add(Property.FOREGROUND_COLOR);
        }
        if (!parentValue.getBackgroundColor().equals(childValue.getBackgroundColor()))
        {
            result.add(Property.BACKGROUND_COLOR);
        }
        if (!parentValue.getCapsStyle().equals(childValue.getCapsStyle()))
        {
            result.add(Property.CAPS_STYLE);
        }
        if (!parentValue.getErrorUnderlineSuppression().equals(childValue.getErrorUnderlineSuppression()))
        {
            result.add(Property.ERROR_UNDERLINE_SUPPRESSION);
        }
        return result;    	
    }
    
    /**
     * Properties in ignore are kept from dest and all others come from source. For example, with
     * ignore = {BOLD}, bold comes from dest while name, size, italic and script level come from
     * source.
     */
    public static Font merge(Font dest, Font source, EnumSet<Property> ignore)
    {
        // No font property is ignored, so source is taken whole without building a copy.
        if (!intersect(ignore, FONT_PROPERTIES))
        {
            return source;
        }
        
        // Every font property is ignored, so dest is kept whole.
        if (ignore.containsAll(FONT_PROPERTIES))
        {
        	return dest;
        }
        
        Font result = dest;
        
        if (!ignore.contains(Property.BOLD))
        {
            result = result.setBold(source.isBold());
        }
        if (!ignore.contains(Property.ITALIC))
        {
            result = result.setItalic(source.isItalic());
        }
        if (!ignore.contains(Property.FONT_NAME))
        {
            result = result.setName(source.getName());
        }
        if (!ignore.contains(Property.FONT_SIZE))
        {
            result = result.setSize(source.getSize());
        }
        if (!ignore.contains(Property.FONT_SCRIPT_LEVEL))
        {
            result = result.setScriptLevel(source.getScriptLevel());
        }
        return result;
    }
    
    public static UnderlineStyle merge(UnderlineStyle dest, UnderlineStyle source, EnumSet<Property> ignore)
    {
        if (!intersect(ignore, UNDERLINE_PROPERTIES))
        {
            return source;
        }
        
        if (ignore.containsAll(UNDERLINE_PROPERTIES))
        {
        	return dest;
        }
        
	    UnderlineStyle result = dest;
	
        // A partial merge needs both values. When either is missing, the source value (possibly
        // null) wins outright.
        if ((dest == null) || (source == null)) {
            result = source;
        }
        else
        {
	        if (!ignore.contains(Property.UNDERLINE_STYLE))
	        {
	            result = result.setStyle(source.getStyle());
	        }
	        if (!ignore.contains(Property.UNDERLINE_COLOR))
	        {
	            result = result.setColor(source.getColor());
	        }
        }
        return result;
    }
    
    public static StrikeThroughStyle merge(StrikeThroughStyle dest, StrikeThroughStyle source, EnumSet<Property> ignore)
    {
        if (!intersect(ignore, STRIKE_THROUGH_PROPERTIES))
        {
            return source;
        }
        
        if (ignore.containsAll(STRIKE_THROUGH_PROPERTIES))
        {
        	return dest;
        }
        
	    StrikeThroughStyle result = dest;
	
        if ((dest == null) || (source == null)) 
        {
            result = source;
        }
        else
        {
	        if (!ignore.contains(Property.UNDERLINE_COLOR))
	        {
	            result = result.setColor(source.getColor());
	        }
        }
        return result;
    }
    
    
    /**
     * Merge style data: properties not in <code>ignore</code> are taken from <code>source</code>.
     * 
     * @param dest the value to merge into
     * @param source the value to take properties from
     * @param ignore the properties kept from <code>dest</code>
     * @return the merged data
     */
    public static CharacterStyleData merge(CharacterStyleData dest, CharacterStyleData source, EnumSet<Property> ignore)
    {
        // Nothing is kept from dest, so source is returned as the same instance.
        if (ignore.isEmpty())
        {
        	return source;
        }
        
        CharacterStyleData result = dest.setFont(merge(dest.getFont(), source.getFont(), ignore));
        
        // Later steps read from result, so they build on the font already merged in.
        result = result.setUnderlined(merge(result.getUnderlined(), source.getUnderlined(), ignore));
        result = result.setStrikeThrough(merge(result.getStrikeThrough(), source.getStrikeThrough(), ignore));
        
        if (!ignore.contains(Property.FOREGROUND_COLOR))
        {
            result = result.setForegroundColor(source.getForegroundColor());
        }
        if (!ignore.contains(Property.BACKGROUND_COLOR))
        {
            result = result.setBackgroundColor(source.getBackgroundColor());
        }
        if (!ignore.contains(Property.CAPS_STYLE))
        {
            result = result.setCapsStyle(source.getCapsStyle());
        }

        if (!ignore.contains(Property.LANGUAGE))
        {
            result = result.setLanguage(source.getLanguage());
        }
        if (!ignore.contains(Property.ERROR_UNDERLINE_SUPPRESSION))
        {
            result = result.setErrorUnderlineSuppression(source.getErrorUnderlineSuppression());
        }
        
        return result;    	
    }
    
    
    /**
     * Listeners are called in registration order. A listener added twice is called twice, and each
     * remove drops one registration.
     */
    private List<CharacterStyleListener> fListeners = new ArrayList<CharacterStyleListener>();

    public void addCharacterStyleListener(CharacterStyleListener listener)
    {
        fListeners.add(listener);
    }

    public void removeCharacterStyleListener(CharacterStyleListener listener)
    {
        fListeners.remove(listener);
    }

    /**
     * Setter for the name of this character style.
     * 
     * @param name
     *            the new name for this character style.
     */
    public void setName(String name)
    {
        // Null-safe comparison, so setting the same name fires nothing.
        if(name != null ? name.equals(fName) : fName == null){
            return; // no change
        }
        
        String oldName = fName;
        fName = name;
        
        if(!fListeners.isEmpty()){
            fireCharacterStyleChangeEvent(new CharacterStyleEvent(this, oldName, fName));
        }
    }
    
    @Override
    protected void setStyleDataNoNotify(CharacterStyleData styleData){
        
        fStyleData = styleData;
        
        // With a parent, the overrides are recomputed from scratch. Every property that differs
        // from the parent's data becomes overridden, and the rest is then reset to the parent's
        // values. Without a parent, the override set is left as it was.
        if(fParentStyle != null){
            fOverriddenProperties =  computeDifferences(fParentStyle.getStyleData(), fStyleData);
            normalizeStyleData();
        }
        
    }

    /**
     * Get the font of this character style. This will computed from the parent
     * style, if any. If any parent values exist that have not been overridden,
     * the properties of the returned font will cascade from the first parent
     * style that is not null.
     * 
     * @return the font for this character style.
     */
    public Font getFont()
    {
        // Overridden font properties come from this style's data and the rest from the parent's
        // effective font. Each ancestor applies the same rule in turn.
        Font result = fStyleData.getFont();
        if (fParentStyle != null){
            result = merge(result, fParentStyle.getFont(), fOverriddenProperties);
        }
        return result;
    }

    /**
     * Set the font for this character style. Any properties in the font
     * supplied to this method explicitly overrides parent style properties for
     * this character style.
     * 
     * @param font
     *            the new font
     */
    public void setFont(Font font)
    {
        EnumSet<Property> difference;
        if (fParentStyle != null)
        {
            // Only properties where the new font differs from the parent's effective font become
            // overrides. Without a parent, addParentOverrides records nothing anyway.
            difference = computeDifferences(font, fParentStyle.getFont());
        }
        else
        {
            difference = FONT_PROPERTIES;
        }
        setFont(font, difference);
    }
    
    public void setFont(Font font, EnumSet<Property> ignore)
    {
        // With no listeners, no event is delivered, so the stored data is enough as the comparison
        // base.
        CharacterStyleData oldStyleData = (fListeners.isEmpty()) ? fStyleData : getStyleData();
        
        fStyleData = fStyleData.setFont(font);

        // Overrides are only added here, never removed. The event fires if the override set grew
        // or the data object changed. The data check is by identity, so an equal but distinct
        // object also counts as a change.
        if(addParentOverrides(ignore) || fStyleData != oldStyleData)
        {
        	fireStyleChangeEvent(oldStyleData, fStyleData);
        }
    }
    

    public void setBold(boolean bold)
    {
        // Only BOLD becomes an override, so the other font properties keep inheriting from the
        // parent.
        setFont(getFont().setBold(bold), EnumSet.of(Property.BOLD));
    }
    
    public void setItalic(boolean italic)
    {
        setFont(getFont().setItalic(italic), EnumSet.of(Property.ITALIC));
    }
    
    public void setFontName(String fontName)
    {
        setFont(getFont().setName(fontName), EnumSet.of(Property.FONT_NAME));
    }
    
    public void setFontSize(float size)
    {
        setFont(getFont().setSize(size), EnumSet.of(Property.FONT_SIZE));
    }

    /**
     * Explicitly clear the font for this character style. Any properties that
     * can override parent style properties will be turned off.
     */
    public void clearFont()
    {
        // Dropping every font override makes getFont fall back entirely to the parent. Without a
        // parent nothing is cleared.
        CharacterStyleData oldStyleData = (fListeners.isEmpty()) ? fStyleData : getStyleData();
        fStyleData = fStyleData.setFont(oldStyleData.getFont());
        if (clearParentOverrides(FONT_PROPERTIES) || fStyleData != oldStyleData)
        {
           	fireStyleChangeEvent(oldStyleData, fStyleData);
        }
    }

    /**
     * Getter for underline style. Retrieves the underline style from the parent
     * style hierarchy, as appropriate.
     * 
     * @return the kind of underline that is applied to text ranges with this
     *         style. May be <code>null</code> to turn off currently inherited
     *         underline properties.
     */
    public UnderlineStyle getUnderlined()
    {
        UnderlineStyle result = fStyleData.getUnderlined();
        if (fParentStyle != null)
        {
            result = merge(result, fParentStyle.getUnderlined(), fOverriddenProperties);
        }
        return result;
    }

    /**
     * Set the underline style for this character style.
     * 
     * @param underlined
     *            the type of underline that text characters should use.
     */
    public void setUnderlined(UnderlineStyle underlined)
    {
    	CharacterStyleData oldStyleData = (fListeners.isEmpty()) ? fStyleData : getStyleData();

    	fStyleData = fStyleData.setUnderlined(underlined);

    	// Both underline style and color become overrides, even when null is passed. A null value
    	// therefore turns off the inherited underline.
    	if (addParentOverrides(UNDERLINE_PROPERTIES) || fStyleData != oldStyleData)
		{
	    	fireStyleChangeEvent(oldStyleData, fStyleData);
		}
    }

    /**
     * Getter for strike-through style. Retrieves the strike-through style from the parent
     * style hierarchy, as appropriate.
     * 
     * @return the kind of strike-through that is applied to text ranges with this
     *         style. May be <code>null</code> to turn off currently inherited
     *         strike-through properties.
     */
    public StrikeThroughStyle getStrikeThrough()
    {
        StrikeThroughStyle result = fStyleData.getStrikeThrough();
        if (fParentStyle != null)
        {
            result = merge(result, fParentStyle.getStrikeThrough(), fOverriddenProperties);
        }
        return result;
    }

    /**
     * Set the strike-through style for this character style.
     * 
     * @param strikeThrough
     *            the type of strike-through that text characters should use, 
     * or <code>null</code> to remove it entirely from this character style.
     */
    public void setStrikeThrough(StrikeThroughStyle strikeThrough)
    {
    	CharacterStyleData oldStyleData = (fListeners.isEmpty()) ? fStyleData : getStyleData();

    	fStyleData = fStyleData.setStrikeThrough(strikeThrough);

    	if (addParentOverrides(STRIKE_THROUGH_PROPERTIES) || fStyleData != oldStyleData)
		{
	    	fireStyleChangeEvent(oldStyleData, fStyleData);
		}
    }

    /**
     * Getter for Foreground color. Retrieves the foreground color from the
     * parent style hierarchy, as appropriate.
     * 
     * @return the foreground color applied to text characters using this style.
     */
    public Color getForegroundColor()
    {
        // Own value when there is no parent or the property is overridden; otherwise the parent is
        // asked, which may in turn ask its own parent.
        if (fParentStyle == null || fOverriddenProperties.contains(Property.FOREGROUND_COLOR))
        {
       		return fStyleData.getForegroundColor();
        }
        return fParentStyle.getForegroundColor();
    }

    /**
     * Set the foreground color for this text style.
     * 
     * @param foregroundColor
     *            the color applied to text characters formatted with this
     *            style.
     */
    public void setForegroundColor(Color foregroundColor)
    {
    	CharacterStyleData oldStyleData = (fListeners.isEmpty()) ? fStyleData : getStyleData();

    	fStyleData = fStyleData.setForegroundColor(foregroundColor);

    	if (addParentOverride(Property.FOREGROUND_COLOR) || fStyleData != oldStyleData)
		{
	    	fireStyleChangeEvent(oldStyleData, fStyleData);
		}
    }

    public void clearForegroundColor()
    {
    	CharacterStyleData oldStyleData = (fListeners.isEmpty()) ? fStyleData : getStyleData();

    	fStyleData = fStyleData.setForegroundColor(oldStyleData.getForegroundColor());

    	// Only the override is dropped, so the getter reads the parent again. Without a parent an
    	// event fires only if the data instance changed.
    	if (clearParentOverride(Property.FOREGROUND_COLOR) || fStyleData != oldStyleData)
		{
	    	fireStyleChangeEvent(oldStyleData, fStyleData);
		}
    }

    /**
     * Getter for background color. Retrieves the background color from the
     * parent style hierarchy, as appropriate.
     * 
     * @return Returns the background color.
     */
    public Color getBackgroundColor()
    {
        if (fParentStyle == null || fOverriddenProperties.contains(Property.BACKGROUND_COLOR))
        {
       		return fStyleData.getBackgroundColor();
        }
        return fParentStyle.getBackgroundColor();
    }

    /**
     * Sets the background color. Applies to text characters.
     * 
     * @param backgroundColor
     *            the background color to apply to text characters using this
     *            text style.
     */
    public void setBackgroundColor(Color backgroundColor)
    {
        CharacterStyleData oldStyleData = (fListeners.isEmpty()) ? fStyleData : getStyleData();
        fStyleData = fStyleData.setBackgroundColor(backgroundColor);
        if (addParentOverride(Property.BACKGROUND_COLOR) || fStyleData != oldStyleData)
        {
        	fireStyleChangeEvent(oldStyleData, fStyleData);
        }
    }

    public String getLanguage()
    {
        if (fParentStyle == null || fOverriddenProperties.contains(Property.LANGUAGE))
        {
       		return fStyleData.getLanguage();
        }
        return fParentStyle.getLanguage();
    }

    public void setLanguage(String language)
    {
        CharacterStyleData oldStyleData = (fListeners.isEmpty()) ? fStyleData : getStyleData();
        fStyleData = fStyleData.setLanguage(language);
        if (addParentOverride(Property.LANGUAGE) || fStyleData != oldStyleData)
        {
        	fireStyleChangeEvent(oldStyleData, fStyleData);
        }
    }

    /**
     * Getter for capitalization style. Retrieves the capitalization style from the
     * parent style hierarchy, as appropriate.
     * 
     * @return the capitalization style for text characters in this style.
     */
    public CapsStyle getCapsStyle()
    {
        if (fParentStyle == null || fOverriddenProperties.contains(Property.CAPS_STYLE))
        {
       		return fStyleData.getCapsStyle();
        }
        return fParentStyle.getCapsStyle();
    }

    /**
     * Sets the capitalization style. Applies to text characters.
     * 
     * @param capsStyle
     *            the caps style to set.
     */
    public void setCapsStyle(CapsStyle capsStyle)
    {
        CharacterStyleData oldStyleData = (fListeners.isEmpty()) ? fStyleData : getStyleData();
        fStyleData = fStyleData.setCapsStyle(capsStyle);
        if (addParentOverride(Property.CAPS_STYLE) || fStyleData != oldStyleData)
        {
        	fireStyleChangeEvent(oldStyleData, fStyleData);
        }
    }

    public ErrorUnderlineSuppression getErrorUnderlineSuppression()
    {
        if (fParentStyle == null || fOverriddenProperties.contains(Property.ERROR_UNDERLINE_SUPPRESSION))
        {
       		return fStyleData.getErrorUnderlineSuppression();
        }
        return fParentStyle.getErrorUnderlineSuppression();
    }

    public void setErrorUnderlineSuppression(ErrorUnderlineSuppression errorUnderlineSuppression)
    {
        CharacterStyleData oldStyleData = (fListeners.isEmpty()) ? fStyleData : getStyleData();
        fStyleData = fStyleData.setErrorUnderlineSuppression(errorUnderlineSuppression);
        if (addParentOverride(Property.ERROR_UNDERLINE_SUPPRESSION) || fStyleData != oldStyleData)
        {
        	fireStyleChangeEvent(oldStyleData, fStyleData);
        }
    }

    /**
     * Styles are mutable, so two styles holding the same data are still distinct.
     */
    @Override
    public boolean equals(Object obj)
    {
    	// Only a strict same instance check
    	return obj == this;
    }

    @Override
    public int hashCode()
    {
    	return super.hashCode();
    }
    
    /**
     * Resets the properties that do not override the parent style to the values of the parent style.
     */
	@Override
	protected void normalizeStyleData() 
	{
		// Only called while a parent is set. Overridden properties keep their stored values and
		// all others are copied from the parent's data.
		fStyleData = merge(fStyleData, fParentStyle.getStyleData(), fOverriddenProperties);
	}
	
	private boolean addParentOverride(Property property)
	{
		// Without a parent nothing is recorded and false is returned. Otherwise this is true only
		// when the set actually changed, so callers fire an event even if the data itself did not
		// change.
		return (fParentStyle == null)
			? false
			: fOverriddenProperties.add(property);
	}
	
	private boolean addParentOverrides(EnumSet<Property> overridenProperties)
	{
		return (fParentStyle == null)
			? false
			: fOverriddenProperties.addAll(overridenProperties);
	}

	private boolean clearParentOverride(Property property)
	{
		return (fParentStyle == null)
			? false
			: fOverriddenProperties.remove(property);
	}

	private boolean clearParentOverrides(EnumSet<Property> overridenProperties)
	{
		return (fParentStyle == null)
			? false
			: fOverriddenProperties.removeAll(overridenProperties);
	}
	
	@Override
	protected void fireStyleChangeEvent(CharacterStyleData oldData, CharacterStyleData newData)
	{
		// Skips building the event when nobody listens.
		if(!fListeners.isEmpty()){
			fireCharacterStyleChangeEvent(new CharacterStyleEvent(this, oldData, newData));
		}
	}
	
	private void fireCharacterStyleChangeEvent(CharacterStyleEvent event)
	{
	    // Iterates over a copy, so a listener may add or remove listeners during notification
	    // without a ConcurrentModificationException.
	    for (CharacterStyleListener listener : new ArrayList<CharacterStyleListener>(fListeners)) 
	    {
	        listener.characterStyleChanged(event);
	    }
	}
}
