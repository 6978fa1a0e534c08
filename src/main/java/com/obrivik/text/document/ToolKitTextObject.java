package com.obrivik.text.document;

/**
 * A text object laid out by the platform toolkit. Its width is fixed, but its ascent and descent
 * depend on the font size of the surrounding text.
 */
public interface ToolKitTextObject extends TextObject {
    /**
     * Returns the width, in pixels in the x direction, of this object.
     */
    int getWidth();

    /**
     * Returns the length of the descent, in pixels in the y direction,
     * describing this object.
     * 
     * @param fontSize
     *            size of the font, in points, used to draw related text runs
     */
    int getDescent(int fontSize);

    /**
     * Returns the length of the ascent, in pixels in the y direction,
     * describing this object.
     * 
     * @param fontSize
     *            size of the font, in points, used to draw related text runs
     */
    int getAscent(int fontSize);

    /**
     * Returns a platform specific object.
     * 
     * @return the platform specific object
     */
    Object getToolKitObject();
}
