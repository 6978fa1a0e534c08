/*
 * Where heading numbers go: none, left margin, both margins, or inline.
 */
package com.obrivik.model.compound_text;

public enum NumberingMode
{
    NONE,
    LEFT_IN_MARGIN,
    LEFT_AND_RIGHT_IN_MARGIN,
    LEFT_IN_TEXT
}
