package com.obrivik.text.style;

import java.util.EventObject;

/**
 * This class describes an event that occurs whenever a {@link CharacterStyle CharacterStyle}
 * changes its name or style data.
 */
public class CharacterStyleEvent extends EventObject
{
    /**
     * EventObject is Serializable, so a version id is declared.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This field stores a reference to the style for which this event has been fired.
     */
    private CharacterStyle fStyle;

    /**
     * The old name of the style this event refers to.
     */
    private String fOldName;

    /**
     * The style's new name.
     */
    private String fNewName;

    /**
     * The old style data for the style this event refers to.
     */
    private CharacterStyleData fOldStyleData;

    /**
     * The new style data for the style this event refers to.
     */
    private CharacterStyleData fNewStyleData;

    /**
     * Creates a new <code>CharacterStyleEvent</code> instance. This constructor sets up an instance
     * representing a name change.
     *
     * @param style The character style this event refers to.
     * @param oldName The character style's old name.
     * @param newName The character style's new name.
     */
    public CharacterStyleEvent(CharacterStyle style, String oldName, String newName)
    {
        // A name event leaves both style data fields null, which is what isNameChange() tests.
        // Calling the constructor with (style, null, null) does not compile, because both
        // overloads match.
        super(style);
        fStyle = style;
        fOldName = oldName;
        fNewName = newName;
    }

    /**
     * Creates a new <code>CharacterStyleEvent</code> instance. This constructor sets up an instance
     * representing a style change.
     *
     * @param style The character style this event refers to.
     * @param oldStyleData The character style's old style data.
     * @param newStyleData The character style's new style data.
     */
    public CharacterStyleEvent(CharacterStyle style, CharacterStyleData oldStyleData,
        CharacterStyleData newStyleData)
    {
        // If null is passed as newStyleData, the event reports itself as a name change.
        super(style);
        fStyle = style;
        fOldStyleData = oldStyleData;
        fNewStyleData = newStyleData;
    }

    /**
     * Returns the character style this event refers to.
     *
     * @return The character style.
     */
    public CharacterStyle getStyle()
    {
        return fStyle;
    }

    /**
     * Returns whether this event represents a name change.
     */
    public boolean isNameChange()
    {
        // The kind of event depends only on the new style data, not on the name fields.
        return fNewStyleData == null;
    }

    /**
     * Returns whether this event represents a style data change.
     */
    public boolean isStyleChange()
    {
        return fNewStyleData != null;
    }

    /**
     * Returns the character style's old name.
     *
     * @return The character style's old name.
     */
    public String getOldName()
    {
        return fOldName;
    }

    /**
     * Returns the character style's new name.
     *
     * @return The character style's new name.
     */
    public String getNewName()
    {
        return fNewName;
    }

    /**
     * Returns the character style's old style data.
     *
     * @return The character style's old style data.
     */
    public CharacterStyleData getOldStyleData()
    {
        return fOldStyleData;
    }

    /**
     * Returns the character style's new style data.
     *
     * @return The character style's new style data.
     */
    public CharacterStyleData getNewStyleData()
    {
        return fNewStyleData;
    }
}
