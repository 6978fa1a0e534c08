package com.obrivik.textengine;

import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Drawing surface of the text engine. Colors, patterns, font and clipping are state that is set
 * first and then used by later draw and fill calls. The DRAW_ constants are distinct single bits
 * (256, 512, 1024), so they can be OR'ed into a flags argument; e.g. DRAW_FOREGROUND |
 * DRAW_SELECTION is 1280. fillPolygon takes coordinates interleaved as x0, y0, x1, y1, ..., so n
 * points need 2n values.
 */
public interface Renderer
{
    /**
     * The value which can be passed to the <code>draw</code> methods
     * to indicate that the foreground color should be used.
     */
    public static final int DRAW_FOREGROUND = 1 << 8;

    /**
     * The value which can be passed to the <code>draw</code> methods
     * to indicate that the background color should be used.
     */
    public static final int DRAW_BACKGROUND = 1 << 9;

    /**
     * The value which can be passed to the <code>draw</code> methods
     * to indicate that the selection colors should be used.
     */
    public static final int DRAW_SELECTION = 1 << 10;

    /**
     * drawArc and fillArc rely on advanced mode and ask callers to check getAdvanced before using
     * them.
     */
    void setAdvanced(boolean advanced);

    /**
     * Reports the current advanced mode that drawArc and fillArc depend on.
     */
    boolean getAdvanced();

    void setAntialias(int antialias);

    void setForeground(int red, int green, int blue, int alpha);

    /**
     * Per their contracts, fillRectangle and fillArc use the background color, while line,
     * rectangle and polygon drawing use the foreground.
     */
    void setBackground(int red, int green, int blue, int alpha);

    void setForeground(Color color);

    void setBackground(Color color);

    /**
     * Takes an SWT Pattern rather than a plain color.
     */
    void setForegroundPattern(Pattern pattern);

    void setBackgroundPattern(Pattern pattern);

    void setFont(Font font);

    /**
     * Call with rectangle that will subsequently restrict drawing operations
     * to an area, very much the same way as in GC. Subsequent calls will
     * overwrite each other.
     */
    void setClipping(Rectangle rect);

    /**
     * Call with rectangle that will subsequently restrict drawing operations
     * to an area, very much the same way as in GC. Subsequent calls will
     * overwrite each other.
     */
    void setClipping(int x, int y, int width, int height);

    /**
     * Returns the current clipping rectangle used by the renderer.
     * @return the rectangle currently used as clip or <code>null</code>
     */
    Rectangle getClipping();

    /**
     * Returns if clipping is in place or not.
     * @return if clipping is in place or not.
     */
    boolean isClipped();

    /**
     * Call to revert to no clipping at all.
     */
    void unsetClipping();

    /**
     * Draw a polygon using the color set with setForegroundColor
     * @param points An array of doubles representing the x and y coordinates of
     * the points of the polygon
     */
    void fillPolygon(double[] points);

    /**
     * Draw a line using the color set with setForeground
     */
    void drawLine(double x1, double y1, double x2, double y2);

    /**
     * Draw a rectangle using the color set with setForeground
     */
    void drawRectangle(double x, double y, double width, double height);

    /**
     * Fill, using setBackground color, a specified rectangle.
     */
    void fillRectangle(double x, double y, double width, double height);

    /**
     * Fill, using background color, a specified rectangle.
     */
    void fillRectangle(Rectangle rect);

    /**
     * Draw an ellipse using the color set with setForegroundColor.
     * <br/>
     * Consider using {@link #drawArc(double, double, double, double, double, double)},
     * which produces an ellipse if <code>startingAngle</code> is <code>0.0f</code>
     * and <code>sweepAngle</code> is <code>360.0f</code>.
     *
     * @see #drawArc(double, double, double, double, double, double)
     */
    void drawOval(double x, double y, double width, double height);

    /**
     * Fill an ellipse using the color set with setBackgroundColor.
     * <br/>
     * Consider using {@link #fillArc(double, double, double, double, double, double)},
     * which produces an ellipse if <code>startingAngle</code> is <code>0.0f</code>
     * and <code>sweepAngle</code> is <code>360.0f</code>.
     *
     * @see #fillArc(double, double, double, double, double, double)
     */
    void fillOval(double x, double y, double width, double height);

    /**
     * Draw an arc using the color set with setBackgroundColor with the given x
     * and y offsets, width, height, and start and end angles. Direction or arc
     * drawing (i.e., clock wise or counter clock wise) is indicated by the sign
     * of the arcAngle: positive direction is counter clock wise (i.e.,
     * arcAngle 1 and 5 are in the 45 degree and 225 degree octants respectively)
     * <br/>
     * <code>startAngle</code> and <code>arcAngle</code> are interpreted in
     * degrees measured with the <code>0</code> degree angle lying at the 
     * 3 o'clock position. A positive angle indicates counter-clockwise rotation
     * while a negative angle indicates a clockwise rotation.
     * <br/>
     * Note: This is an advanced feature and and always available (but may produce
     * unusual output) - call {@link #getAdvanced()} to make sure that it is
     * supported.
     * 
     * @param startAngle the starting angle (in degrees)
     * @param arcAngle the angular extent of the arc in degrees
     */
    void drawArc(double x, double y, double width, double height, double startAngle, double arcAngle);

    /**
     * Fill an arc using the color set with setBackgroundColor and using the
     * given x and y offsets, width, height, and start and end angles. Direction
     * or arc drawing (i.e., clock wise or counter clock wise) is indicated by
     * the sign of the arcAngle: positive direction is counter clock wise (i.e.,
     * arcAngle 1 and 5 are in the 45 degree and 225 degree octants
     * respectively)
     * <br/>
     * <code>startAngle</code> and <code>arcAngle</code> are interpreted in
     * degrees measured with the <code>0</code> degree angle lying at the 
     * 3 o'clock position. A positive angle indicates counter-clockwise rotation
     * while a negative angle indicates a clockwise rotation.
     * <br/>
     * Note: This is an advanced feature and and always available (but may produce
     * unusual output) - call {@link #getAdvanced()} to make sure that it is
     * supported.
     * 
     * @param startAngle the starting angle (in degrees)
     * @param arcAngle the angular extent of the arc in degrees
     */
    void fillArc(double x, double y, double width, double height, double startAngle, double arcAngle);

    /**
     * Takes no layout, caret or selection arguments. drawText covers those.
     */
    void drawString(String string, double x, double y);

    /**
     * Render a range of text, as well as selection and conent hit-test
     *         areas using a given text layout object. Clipping or wrapping is not 
     *       applied.
     * 
     *         @param text_layout the text_layout dictating shaping
     *         @param x the x position at which to (left) start painting the text
     *         @param y the y position at which to (top) start painting the text
     *         @param caret the index into the text of the caret location (-1 for no caret)
     *         @param flags indicates if the selection and/or content test should take place
     *         @param is_mirrored indicates if rendering should occur in mirrored
     *                           mode (flipped left-to-right, i.e. appears as if in Hebrew mode)
     */
    void drawText(TextLayout text_layout, double x, double y,
            double selection_start_x, double selection_start_y,
            int caret,  int flags, int is_mirrored);

    /**
     * Render a range of text, as well as selection using a given text layout object.
     * Clipping is not applied.
     * 
     * @param text_layout the text layout dictating shaping
     * @param x the x position at which to (left) start painting the text
     * @param y the y position at which to (top) start painting the text
     * @param selection_start_x draw selection x start position
     * @param selection_start_y draw selection y start position
     * @param caret the index into the text of the caret location (-1 for no caret)
     * @param selection_offset offset from the caret index to the start of the selection
                            (-1 for no selection anchor)
     * @param selection_length the length of the selection
     * @param flags indicates if the selection and/or content test should take place
     * @param selection_background_color the background color of the highlighted selection
     * @param selection_foreground_color the foreground color of the highlighted selection
     * @param is_mirrored indicates if rendering should occur in mirrored
     *                           mode (flipped left-to-right, i.e. appears as if in Hebrew mode)
     */
    void drawText(TextLayout text_layout, double x, double y,
            double selection_start_x, double selection_start_y,
            int caret, int selection_offset, int selection_length, int flags,
            Color selection_background_color, Color selection_foreground_color,
            int is_mirrored);

    /**
     * Draws the image data of the source scaled into the given rectangle.
     */
    void drawImage(ImageSource image, double x, double y, double width, double height);

    /**
     * Draws the placeholder of an image that could not be loaded.
     */
    void drawNoImageRect(double x, double y, double width, double height);

    /**
     * Draws a polygon given as x, y pairs, filled with the background or outlined with the
     * foreground colour.
     */
    void drawPolygon(double[] points, boolean fill);
}
