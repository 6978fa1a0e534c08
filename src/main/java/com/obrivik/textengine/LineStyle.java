package com.obrivik.textengine;

/**
 * Enum describing line styles for underline and strike through
 * styles. Different line styles can be used when drawing the lines.
 *
 * @see TextStyle
 * 
 */
public enum LineStyle {

    /**
     * Single line.
     */
    SINGLE,

    /**
     * Double line.
     */
    DOUBLE,

    /**
     * Error-style (squiggly).
     */
    ERROR,

    /**
     * Squiggle line.
     */
    SQUIGGLE
}
