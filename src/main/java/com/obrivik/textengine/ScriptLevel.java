package com.obrivik.textengine;

/**
 * Defines the positioning of script-style text (per character).
 * 
 * @see TextStyle
 */
public enum ScriptLevel {

    /**
     * Normal positioning (no subscript or superscript).
     */
    NORMAL,

    /**
     * Subscript positioning (traditional vertical alignment baseline).
     */
    SUBSCRIPT,

    /**
     * Superscript positioning (traditional vertical alignment baseline).
     */
    SUPERSCRIPT,

    /**
     * Superscript positioning (may be lower as the defalt superscript positioning).
     */
    LOW_SUPERSCRIPT,

    /**
     * Subscript positioning (may be higher as the default subscript positioning).
     */
    HIGH_SUBSCRIPT;
   
}
