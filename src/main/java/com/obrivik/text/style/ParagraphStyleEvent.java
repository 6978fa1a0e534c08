/*
 * Describes one change to a paragraph style: either a rename with old and new names, or a data
 * change with old and new style data, depending on which constructor built it; the style is also
 * the event source.
 */
package com.obrivik.text.style;

import java.util.EventObject;

/**
 * An event signalling a style change.
 */
public class ParagraphStyleEvent extends EventObject {
    
    private static final long serialVersionUID = 1;
    
    //--- properties --------------------------------------------------------

    private ParagraphStyle fStyle;
    /**
     * Names are set only by the rename constructor and stay null in data-change events.
     */
    private String fOldName;
    private String fNewName;
    /**
     * Style data is set only by the data constructor and stays null in rename events.
     */
    private ParagraphStyleData fOldStyleData;
    private ParagraphStyleData fNewStyleData;








    //--- operations --------------------------------------------------------

    public ParagraphStyleEvent(ParagraphStyle style, String oldName, String newName) {
        super(style);
        this.fStyle = style;
        this.fOldName = oldName;
        this.fNewName = newName;
    }

    public ParagraphStyleEvent(ParagraphStyle style, ParagraphStyleData oldStyleData, ParagraphStyleData newStyleData) {
        super(style);
        this.fStyle = style;
        this.fOldStyleData = oldStyleData;
        this.fNewStyleData = newStyleData;
    }








    //--- accessors ------------------------------------------------------

    public ParagraphStyle getStyle() {
        return fStyle;
    }

    /**
     * Decided only by whether new style data is null, so isStyleChange always returns the
     * opposite.
     */
    public boolean isNameChange() {
        return fNewStyleData == null;
    }

    public boolean isStyleChange() {
        return fNewStyleData != null;
    }

    public String getOldName() {
        return fOldName;
    }

    public String getNewName() {
        return fNewName;
    }

    public ParagraphStyleData getOldStyleData() {
        return fOldStyleData;
    }

    public ParagraphStyleData getNewStyleData() {
        return fNewStyleData;
    } 
}
