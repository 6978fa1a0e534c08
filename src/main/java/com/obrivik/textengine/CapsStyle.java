package com.obrivik.textengine;

/**
 * Capitalisation of a run of text. The constant names are written to and read from
 * document files, so they must not be renamed.
 *
 * @see TextStyle
 */
public enum CapsStyle {

    /**
     * The text is shown as it is.
     */
    REGULAR,

    /**
     * The text is shown in capitals.
     */
    ALL_CAPS,

    /**
     * Lower-case letters are shown as smaller capitals.
     */
    SMALL_CAPS
}
