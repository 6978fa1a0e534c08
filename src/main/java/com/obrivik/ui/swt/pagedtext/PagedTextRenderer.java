/*
 * Lays out and paints the paragraphs of paged content through a text engine. getTextLayout builds
 * a ParagraphTextLayout for each content line, using either the content's line style answer or the
 * renderer's own style table, and drawLine paints that layout with its selection, invisible marks,
 * list bullet and listener-drawn objects. Built layouts are kept in a window of CACHE_SIZE slots
 * anchored one line above the target's top index, and a width of -1 in lineWidth marks a line
 * whose cached layout must be rebuilt. textChanging and updateRanges keep the style table, the
 * widths and the cache in step with edits by shifting, splitting and trimming entries. setContent
 * must run before getTextLayout because it allocates lineWidth, and setFont supplies the regular
 * font and the default ascent and descent that layouts receive.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.Color;
import com.obrivik.textengine.CoordinateMapper;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.FontMetrics;
import com.obrivik.textengine.GlyphMetrics;
import com.obrivik.textengine.Renderer;
import com.obrivik.textengine.TextEngine;
import com.obrivik.textengine.TextLayout;
import com.obrivik.textengine.TextStyle;
import com.obrivik.textengine.TextStyleRange;
import com.obrivik.util.ListenerList;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.IME;

/**
 * PagedTextRenderer draws the visual lines of the paged text using TextLayouts.
 * A cache of TextLayouts is kept to speed up the drawing when the text has not changed.
 */
public class PagedTextRenderer {

    /**
     * Engine for every TextLayout created here, cached or temporary; dispose drops it.
     */
    TextEngine textEngine;
    /**
     * Surface for all drawing in drawLine and the bullet renderer, and passed on to paint
     * listeners inside their events.
     */
    Renderer renderer;

    /**
     * Converts content coordinates to image coordinates
     */
    private final CoordinateMapper fContentToImageMapper;

    /**
     * The target of the graphics renderer. Also acts as a source for many other
     * values.
     */
    private PagedTextRendererTarget fTarget;

    /**
     * Layouts the content on the page
     */
    PageContentLayouter pageContentLayouter;

    /**
     * Line text and offsets; it must be set through setContent before getTextLayout, textChanging
     * or the input method filter run, as all three read it directly.
     */
    PagedTextContent content;
    /**
     * Asked both to paint, and to report bounds for, embedded objects (styles carrying glyph
     * metrics) and custom bullets; with none registered, both paths do nothing.
     */
    ListenerList<PaintObjectListener> fPaintObjectListeners = new ListenerList<>();
    /**
     * Called by decorateParagraph during the foreground pass of a line that has a rendering index.
     */
    ListenerList<PaintParagraphListener> fPaintParagraphListeners = new ListenerList<>();
    ListenerList<TextStyleFilter> fTextStyleFilters = new ListenerList<>();

    /**
     * regularFont comes from setFont; the other three are derived from it on first use by getFont
     * and cleared whenever setFont installs a new font.
     */
    Font regularFont, boldFont, italicFont, boldItalicFont;
    /**
     * Default line metrics measured by setFont; getTextLayout hands them to each layout unless the
     * line has a font of its own.
     */
    double ascent, descent;
    /**
     * Set to -1 until a cache window exists; cache slot j then holds the layout of line topIndex +
     * j.
     */
    int topIndex = -1; // index of the first cached line

    /**
     * Window of CACHE_SIZE layouts for consecutive lines; reset disposes every entry and sets the
     * array to null.
     */
    ParagraphTextLayout[] layouts;
    int lineCount; // number of lines in the content
    /**
     * An entry of -1 marks a line whose cached layout must be rebuilt; after textChanging grows
     * the array, it may hold spare entries beyond lineCount.
     */
    double[] lineWidth; // cached widths of lines

    boolean idleRunning;

    /**
     * When non-null, the offset of style i is at ranges[2i] and its length at ranges[2i + 1], and
     * styles[i] only supplies the look; when null, each TextStyleRange carries its own start and
     * length. getRangeIndex binary-searches either form, so entries must stay sorted by offset.
     */
    int ranges[]; // 2 x number of style ranges - offset/length
    int styleCount; // number of styles
    TextStyleRange[] styles; // list of styles
    TextStyleRange stylesSet[];
    int stylesSetCount = 0;
    boolean hasLinks; // true=at least one style is a link

    /**
     * Gap, in content units before mapping, left between a standard bullet's label and the end of
     * the width the bullet reserves.
     */
    private static final double BULLET_MARGIN = 8;
    /**
     * Spare capacity added when lineWidth, ranges or styles must grow; ranges grows by twice this
     * amount since it holds two ints per style.
     */
    private static final int GROW = 32;
    /**
     * Number of consecutive lines whose layouts getTextLayout keeps.
     */
    private static final int CACHE_SIZE = 128;

    /**
     * Only stores its arguments. regularFont stays null until setFont, setContent must follow
     * before any layout is built, and until setPageContentLayouter is called getStyleRange skips
     * paragraph style filtering.
     */
    public PagedTextRenderer(TextEngine textEngine, Renderer renderer, CoordinateMapper contentToImageMapper,
            PagedTextRendererTarget target) {
        this.textEngine = textEngine;
        this.renderer = renderer;
        this.fContentToImageMapper = contentToImageMapper;
        this.fTarget = target;
    }

    public void setPageContentLayouter(PageContentLayouter pageContentLayouter) {
        this.pageContentLayouter = pageContentLayouter;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public PagedTextRendererTarget getTarget() {
        return fTarget;
    }

    public CoordinateMapper getContentToImageMapper() {
        return fContentToImageMapper;
    }

    public void addPaintObjectListener(PaintObjectListener listener) {
        fPaintObjectListeners.addListener(listener);
    }

    public void removePaintObjectListener(PaintObjectListener listener) {
        fPaintObjectListeners.removeListener(listener);
    }

    public void addPaintParagraphListener(PaintParagraphListener listener) {
        fPaintParagraphListeners.addListener(listener);
    }

    public void removePaintParagraphListener(PaintParagraphListener listener) {
        fPaintParagraphListeners.removeListener(listener);
    }

    /**
     * Adds a visual style filter to the text
     * 
     * @param filter
     *            Filter to add
     */
    public void addTextStyleFilter(TextStyleFilter filter) {
        fTextStyleFilters.addListener(filter);
    }

    /**
     * Removes a visual style filter from the text
     * 
     * @param filter
     *            Filter to remove
     */
    public void removeTextStyleFilter(TextStyleFilter filter) {
        fTextStyleFilters.removeListener(filter);
    }

    /**
     * Disposes this {@link PagedTextRenderer}
     */
    public void dispose() {
        boldItalicFont = null;
        italicFont = null;
        boldFont = null;
        // reset disposes every cached layout while textEngine is still set, then clears the style
        // table and the widths.
        reset();
        content = null;
        textEngine = null;
        fTarget = null;
        fPaintObjectListeners.clear();
        fPaintParagraphListeners.clear();
        fTextStyleFilters.clear();
    }

    /**
     * Disposes a layout obtained from getTextLayout only when it is not one of the cache slots, so
     * callers can release every layout they receive without destroying cached ones.
     */
    void disposeTextLayout(TextLayout layout) {
        boolean inCache = false;
        if (layouts != null) {
            for (int i = 0; i < layouts.length; i++) {
                if (layouts[i] == layout) {
                    inCache = true;
                    break;
                }
            }
        }
        if (!inCache) {
            layout.dispose();
        }
    }

    void filterTextStyles(TextStyleFilterEvent event) {
        // With no filters the event is left untouched; otherwise every filter receives the same
        // event object, so the changes made by one filter are seen by the next.
        if (fTextStyleFilters.isEmpty()) {
            return;
        }

        for (TextStyleFilter filter : fTextStyleFilters) {
            filter.filterStyles(event);
        }
    }

    /**
     * Paints one paragraph layout at (x, y) for the paint pass chosen by the PAINT_TYPE_MASK bits
     * of style: either plain text, or text with the part of the target's selection that falls in
     * the paragraph, then its list bullet and any embedded objects in [drawStart, drawEnd). A
     * negative drawEnd leaves that range open-ended, and a negative renderingIndex draws without
     * selection and without paragraph decoration.
     */
    void drawLine(int lineIndex, int renderingIndex, int drawStart, int drawEnd, double x, double y,
            Color background, Color foreground, ParagraphTextLayout layout, String line, int paragraphOffset,
            int style) {
        Bullet bullet;
        int bulletIndex;
        TextStyle[] styles;
        int lineLength = line.length();

        // The selection is made paragraph-relative: a selection of (105, 120) over a paragraph at
        // offset 100 gives selStart 5 and selEnd 20, and either value may be negative or exceed
        // the paragraph length.
        Point selection = fTarget.getSelection();
        int selStart = selection.x - paragraphOffset;
        int selEnd = selection.y - paragraphOffset;
        final int SELECTION_MASK = 0x130000;
        final int PAINT_TYPE_MASK = 0x700;
        // True only on a background pass whose style also has the 0x40000000 bit set; in that pass
        // the selection branch and standard bullets are drawn only where a background differs from
        // the line background.
        boolean hasSelectionBackground = (style & PAINT_TYPE_MASK) == Renderer.DRAW_BACKGROUND
                && (style & 0x40000000) != 0;

        // The caller's foreground is used for the plain and the selected drawing; the selection
        // branch replaces it before painting invisible marks.
        renderer.setForeground(foreground);

        /* Draw line background and text */
        if ((style & SELECTION_MASK) == 0 && (renderingIndex < 0 || selStart == selEnd
                || (selEnd <= 0 && selStart > lineLength - 1))) {

            /* Draw entire line */
            if (((style & PAINT_TYPE_MASK) == Renderer.DRAW_SELECTION)) {
                // This branch runs when style has no selection bits and either renderingIndex is
                // negative, the selection is empty, or both selEnd <= 0 and selStart > lineLength
                // - 1 hold. A selection pass then has nothing to paint and returns here, before
                // bullets and objects.
                return;
            }

            renderer.drawText(layout, x, y, 1.0, 1.0, drawStart, drawEnd, style);
            // Paragraph listeners run only for a line with a rendering index and only on the
            // foreground pass, so each decoration is painted once per line.
            if (renderingIndex >= 0 && (style & PAINT_TYPE_MASK) == Renderer.DRAW_FOREGROUND) {
                decorateParagraph(lineIndex, renderingIndex, x, y, layout, style);
            }
        } else if (!hasSelectionBackground || layout.hasNonDefaultBackground(background)) {
            /* Draw line with selection */
            int selectionStart, selectionEnd;
            // Reached when style already has selection bits or the selection touches the line,
            // except on a selection-background pass where hasNonDefaultBackground reports false.
            // Without incoming selection bits, the target's FULL_SELECTION style selects
            // full-width selection; otherwise DELIMITER_SELECTION is used.
            if ((style & SELECTION_MASK) == 0) {
                if ((fTarget.getStyle() & SWT.FULL_SELECTION) != 0) {
                    style &= ~SELECTION_MASK;
                    style |= SWT.FULL_SELECTION;
                } else {
                    style &= ~SELECTION_MASK;
                    style |= SWT.DELIMITER_SELECTION;
                }

                // Adds LAST_LINE_SELECTION when the selection starts at or before the paragraph end
                // and runs past it.
                if (selStart <= lineLength && lineLength < selEnd) {
                    style = style | SWT.LAST_LINE_SELECTION;
                }
                // The selection is clamped to the paragraph: selStart -3 and selEnd 50 on a
                // 20-character paragraph give 0 to 20, and LAST_LINE_SELECTION is added because
                // the selection runs past offset 20.
                selectionStart = Math.max(0, selStart);
                selectionEnd = Math.min(lineLength, selEnd);
            } else {
                // Incoming selection bits mean the whole paragraph is drawn as selected, whatever
                // the target's selection is.
                selectionStart = 0;
                selectionEnd = lineLength;
            }

            /* draw selected text and background */
            Color selectionForeground = fTarget.getTextSelectionForeground();
            Color selectionBackground = fTarget.getTextSelectionBackground();

            // The renderer takes an inclusive selection end, hence selectionEnd - 1; an empty
            // clamped range gives an end below the start.
            renderer.drawText(layout, x, y, 1.0, 1.0, drawStart, drawEnd, selectionStart,
                    selectionEnd - 1, selectionForeground, selectionBackground, style);

            /* draw invisible selected glyphs */
            renderer.setForeground(selectionBackground.getRed() * 4 / 5,
                    selectionBackground.getGreen() * 4 / 5, selectionBackground.getBlue() * 4 / 5, 0xff);
            // Marks use a fixed 10-point font scaled by the mapper's vertical scale and a colour
            // of four fifths of each selection background channel, so a channel of 200 becomes
            // 160.
            renderer.setFont(new Font("DejaVu Sans", 0, (float) (10 * fContentToImageMapper.getScaleY())));
            TextLayout.LocationInfo info = new TextLayout.LocationInfo();
            // line breaks inside the paragraph (U+2028)
            int endIndex = line.indexOf(0x2028);
            while (endIndex >= 0) {
                // A line-break mark is painted only for breaks whose offset lies inside the
                // clamped selection.
                if (endIndex >= selectionStart && endIndex < selectionEnd) {
                    paintInvisibleInSelection(layout, "\u21B5", endIndex, info, x, y);
                }
                endIndex = line.indexOf(0x2028, endIndex + 1);
            }
            // The paragraph mark sits at offset lineLength and is painted when the clamped
            // selection starts at or before it and selEnd runs past it; the unclamped selEnd is
            // tested because selectionEnd never exceeds lineLength.
            if (lineLength >= selectionStart && lineLength < selEnd) {
                paintInvisibleInSelection(layout, "\u00B6", lineLength, info, x, y);
            }
        }

        // Bullets and embedded objects are painted after the text in every pass that gets this
        // far, using ascent and descent from the layout's first line, where the bullet sits.
        bullet = layout.getBullet();
        bulletIndex = layout.getBulletIndex();
        if (bulletIndex != -1 && bullet != null) {
            FontMetrics metrics = layout.getLineMetrics(0);
            double ascent = metrics.getAscent() + metrics.getLeading();
            double descent = metrics.getDescent();
            if (bullet.type == ST.BULLET_CUSTOM) { // custom bullet
                // The bullet's own style gets the paragraph offset as its start before listeners
                // see it; the bullet object is changed in place, not copied.
                bullet.style.start = paragraphOffset;
                paintObject(lineIndex, x, y, ascent, descent, bullet.style, bullet, bulletIndex, 0);
            } else {
                // Standard bullets are drawn in every pass except a selection-background pass,
                // where they are drawn only when their background is set and differs from the line
                // background; each draw builds and disposes a temporary layout.
                if (!hasSelectionBackground || (bullet.style.background != null
                        && !bullet.style.background.equals(background))) {
                    StandardBulletRenderer bulletRenderer = new StandardBulletRenderer(bullet, x, y, bulletIndex,
                            ascent, descent);
                    bulletRenderer.paint(style);
                    bulletRenderer.dispose();
                }
            }
        }

        // Styles with glyph metrics mark embedded objects; getRanges is fetched lazily, only once
        // such a style is found.
        styles = layout.getStyles();
        int[] ranges = null;
        for (int i = 0; i < styles.length; i++) {
            if (styles[i].metrics == null) {
                continue;
            }
            if (ranges == null) {
                ranges = layout.getRanges();
            }
            // The layout's ranges hold an inclusive start and end for each style, so a pair [4, 6]
            // gives index 4 and length 3.
            int index = ranges[i << 1];
            int length = ranges[(i << 1) + 1] - index + 1;
            // Objects that end at or before drawStart, or that start at or after a non-negative
            // drawEnd, are skipped.
            if (index + length <= drawStart || (drawEnd >= 0 && index >= drawEnd)) {
                continue;
            }
            // Selection bits are kept only when style already carried them and the object starts
            // inside the paragraph-relative selection.
            int drawStyle = (style & SELECTION_MASK) != 0 && index >= selStart && index < selEnd ? style
                    : (style & ~SELECTION_MASK);
            Point2D.Double pt = layout.getLocation(index, false);
            FontMetrics lineMetric = layout.getLineMetrics(layout.getLineIndex(index));
            // A clone is passed so that rewriting start and length to document offsets leaves the
            // layout's own style unchanged; x and y are moved by the object's location in the
            // layout.
            TextStyleRange clonedStyle = (TextStyleRange) ((TextStyleRange) styles[i]).clone();
            clonedStyle.start = index + paragraphOffset;
            clonedStyle.length = length;
            double ascent = lineMetric.getAscent() + lineMetric.getLeading();
            double descent = lineMetric.getDescent();
            paintObject(lineIndex, x + pt.x, y + pt.y, ascent, descent, clonedStyle, null, 0, drawStyle);
        }
    }

    /**
     * Bounds of the paragraph's bullet, found the same way as in drawLine's bullet step: listener
     * bounds for a custom bullet, the temporary label layout's line bounds for a standard one, and
     * null when the layout has no bullet.
     */
    Rectangle getBulletRenderingBounds(int lineIndex, int renderingIndex, double x, double y,
            ParagraphTextLayout layout, int paragraphOffset) {
        Bullet bullet;
        int bulletIndex;
        bullet = layout.getBullet();
        bulletIndex = layout.getBulletIndex();
        if (bulletIndex != -1 && bullet != null) {
            FontMetrics metrics = layout.getLineMetrics(0);
            double ascent = metrics.getAscent() + metrics.getLeading();
            double descent = metrics.getDescent();
            if (bullet.type == ST.BULLET_CUSTOM) { // custom bullet
                bullet.style.start = paragraphOffset;
                return getObjectRenderingBounds(lineIndex, x, y, ascent, descent, bullet.style, bullet,
                        bulletIndex);
            } else {
                StandardBulletRenderer bulletRenderer = new StandardBulletRenderer(bullet, x, y, bulletIndex,
                        ascent, descent);
                Rectangle result = bulletRenderer.getRenderingBounds();
                bulletRenderer.dispose();
                return result;
            }
        }
        return null;
    }

    /**
     * Union of the listener bounds of embedded objects that overlap the half-open range
     * [rangeStart, rangeEnd) of the layout, or null when no listener gives any bounds.
     */
    Rectangle getObjectRenderingBounds(int lineIndex, double x, double y, TextLayout layout, int rangeStart,
            int rangeEnd, int paragraphOffset) {
        TextStyle[] styles;
        Rectangle result = null;
        styles = layout.getStyles();
        int[] ranges = null;
        for (int i = 0; i < styles.length; i++) {
            if (styles[i].metrics == null) {
                continue;
            }
            if (ranges == null) {
                ranges = layout.getRanges();
            }
            int index = ranges[i << 1]; // index - offset of the style in the line
            int length = ranges[(i << 1) + 1] - index + 1; // length of styled range
            // Styles are visited in order of offset, so the first object that starts at or after
            // rangeEnd ends the search.
            if (index >= rangeEnd) {
                return result;
            }
            if (index + length <= rangeStart) {
                continue;
            }
            Point2D.Double pt = layout.getLocation(index, false);
            FontMetrics lineMetric = layout.getLineMetrics(layout.getLineIndex(index));
            TextStyleRange clonedStyle = (TextStyleRange) ((TextStyleRange) styles[i]).clone();
            clonedStyle.start = index + paragraphOffset;
            clonedStyle.length = length;
            double ascent = lineMetric.getAscent() + lineMetric.getLeading();
            double descent = lineMetric.getDescent();
            Rectangle rect = getObjectRenderingBounds(lineIndex, x + pt.x, y + pt.y, ascent, descent, clonedStyle,
                    null, 0);
            if (rect != null) {
                if (result == null) {
                    result = rect;
                } else {
                    // Rectangle.add widens the first returned rectangle in place so that it covers
                    // each later one.
                    result.add(rect);
                }
            }
        }
        return result;
    }

    /**
     * Builds one event per object and hands it to each listener in turn; nothing is built when no
     * listener is registered.
     */
    private void paintObject(int lineIndex, double x, double y, double ascent, double descent,
            TextStyleRange style, Bullet bullet, int bulletIndex, int drawStyle) {
        if (fPaintObjectListeners.isEmpty()) {
            return;
        }

        PaintObjectEvent event = new PaintObjectEvent(fTarget, renderer, fContentToImageMapper, lineIndex, x, y,
                ascent, descent, style, bullet, bulletIndex, drawStyle);
        for (PaintObjectListener l : fPaintObjectListeners) {
            l.paintObject(event);
        }
    }

    /**
     * Same pattern as paintObject, for paragraph listeners, with the layout and the rendering
     * index carried in the event.
     */
    private void decorateParagraph(int lineIndex, int renderingIndex, double x, double y, TextLayout layout,
            int style) {
        if (fPaintParagraphListeners.isEmpty()) {
            return;
        }

        PaintParagraphEvent event = new PaintParagraphEvent(fTarget, renderer, fContentToImageMapper, lineIndex,
                renderingIndex, x, y, layout, style);
        for (PaintParagraphListener l : fPaintParagraphListeners) {
            l.paintParagraph(event);
        }
    }

    /**
     * Draws a single mark at the layout location of offset and reuses info across calls. The
     * 10-point mark is centred against the glyph there: for a fontSize of 24 at scale 1, the mark
     * is placed 7 units below info.y.
     */
    private void paintInvisibleInSelection(TextLayout layout, String character, int offset,
            TextLayout.LocationInfo info, double x, double y) {
        layout.getLocation(offset, info, false);
        double scaleY = fContentToImageMapper.getScaleY();
        renderer.drawString(character, x + info.x, y + (info.y + (info.fontSize - 10 * scaleY) / 2));
    }

    /**
     * Returns a Rectangle that is used to determine invalidated region when styled object is to be
     * redrawn. The Rectangle should be in the image coordinate system. The bounds of the first
     * listener that returns any are used.
     * 
     * @param lineIndex
     *            index of the line containing the styled object
     * @param x
     *            x position of the styled object
     * @param y
     *            y position of the styled object
     * @param ascent
     *            line ascent
     * @param descent
     *            line descent
     * @param style
     *            The style to be drawn
     * @param bullet
     *            Cached list bullet to be rendered
     * @param bulletIndex
     *            Index of the list bullet to be rendered
     */
    private Rectangle getObjectRenderingBounds(int lineIndex, double x, double y, double ascent, double descent,
            TextStyleRange style, Bullet bullet, int bulletIndex) {
        if (fPaintObjectListeners.isEmpty()) {
            return null;
        }

        // The event's draw style is 0 because only bounds are requested.
        PaintObjectEvent event = new PaintObjectEvent(fTarget, renderer, fContentToImageMapper, lineIndex, x, y,
                ascent, descent, style, bullet, bulletIndex, 0);
        for (PaintObjectListener l : fPaintObjectListeners) {
            Rectangle rect = l.getObjectRenderingBounds(event);
            if (rect != null) {
                return rect;
            }
        }

        return null;
    }

    /**
     * Derived fonts are created from regularFont on first request and kept until setFont clears
     * them. Style values follow SWT.BOLD and SWT.ITALIC; any other value, including 0, yields
     * regularFont.
     */
    private Font getFont(int style) {
        switch (style) {
        case SWT.BOLD:
            if (boldFont == null) {
                boldFont = regularFont.setBold(true);
            }
            return boldFont;
        case SWT.ITALIC:
            if (italicFont == null) {
                italicFont = regularFont.setItalic(true);
            }
            return italicFont;
        case SWT.BOLD | SWT.ITALIC:
            if (boldItalicFont == null) {
                boldItalicFont = regularFont.setBold(true).setItalic(true);
            }
            return boldItalicFont;
        }
        return regularFont;
    }

    /**
     * Returns align unchanged for any index.
     */
    int getLineAlignment(int index, int align) {
        return align;
    }

    /**
     * Returns background unchanged for any index.
     */
    Color getLineBackground(int index, Color background) {
        return background;
    }

    /**
     * Default line height from setFont's measured ascent and descent; it does not account for
     * lines with their own font.
     */
    double getLineHeight() {
        return ascent + descent;
    }

    /**
     * Binary search between the exclusive bound low and high for the first style whose end exceeds
     * offset. With ranges [0,5, 10,5, 20,5], offset 12, low -1 and high 6, the probes at 2 and
     * then 0 leave high at 2, the style that covers 10 to 15. With no styles it returns 0.
     */
    private int getRangeIndex(int offset, int low, int high) {
        if (styleCount == 0) {
            return 0;
        }
        if (ranges != null) {
            while (high - low > 2) {
                // The midpoint is rounded down to an even index, so each probe lands on an offset
                // entry and not on a length entry.
                int index = ((high + low) / 2) / 2 * 2;
                if (ranges[index] + ranges[index + 1] > offset) {
                    high = index;
                } else {
                    low = index;
                }
            }
        } else {
            while (high - low > 1) {
                int index = (high + low) / 2;
                if (styles[index].start + styles[index].length > offset) {
                    high = index;
                } else {
                    low = index;
                }
            }
        }
        // high is the first entry whose end passes offset, or the initial high when none does,
        // which callers treat as lying past all styles.
        return high;
    }

    private TextStyleRange getStyleRange(TextStyleRange textStyle, int index, int offset) {
        return getStyleRange(textStyle, index, offset, null);
    }

    /**
     * Turns a stored style into the look-only form a layout takes, optionally passing styles that
     * carry data through the page layouter's paragraph filter.
     */
    TextStyleRange getStyleRange(TextStyleRange textStyle, int index, int offset, PageContentLayouter.ParagraphContext context) {
        // A style whose start, length and fontStyle are all zero is already in that form and is
        // returned without a clone.
        if (textStyle.start == 0 && textStyle.length == 0 && textStyle.fontStyle == 0) {
            return textStyle;
        }
        // The clone loses its position, and fontStyle is folded into font unless the style already
        // names a font.
        TextStyleRange clonedStyle = (TextStyleRange) textStyle.clone();
        clonedStyle.length = 0;
        clonedStyle.start = 0;
        clonedStyle.fontStyle = 0; // Bold/Italic undefined
        if (clonedStyle.font == null) {
            clonedStyle.font = getFont(textStyle.fontStyle);
        }
        // Only styles carrying data are passed to the page layouter, using the paragraph context
        // when one is given and otherwise the line index and line-relative offset.
        if (clonedStyle.data != null && pageContentLayouter != null) {
            if (context != null) {
                pageContentLayouter.filterParagraphStyle(clonedStyle, context);
            } else {
                pageContentLayouter.filterParagraphStyle(clonedStyle, index, offset);
            }
        }
        return clonedStyle;
    }

    /**
     * Builds with the target's current orientation and wrap width.
     */
    ParagraphTextLayout getTextLayout(int lineIndex) {
        return getTextLayout(lineIndex, fTarget.getOrientation(),
                fTarget.getWrapWidth());
    }

    /*
     * Returns the TextLayout for the given line, from the cache if its width is still valid,
     * otherwise (re)initialized from the line text and styles.
     */
    ParagraphTextLayout getTextLayout(int lineIndex, int orientation, double wrapWidth) {
        ParagraphTextLayout layout = null;
        if (fTarget != null) {
            int index = 0;
            if (fTarget.getTopIndex() > 0) {
                index = fTarget.getTopIndex() - 1; // include the top partial line
            }
            // When the window moves, surviving layouts move to their new slots and the rest are
            // disposed.
            if (layouts == null || index != topIndex) {
                ParagraphTextLayout[] newLayouts = new ParagraphTextLayout[CACHE_SIZE];
                if (layouts != null) {
                    for (int i = 0; i < layouts.length; i++) {
                        if (layouts[i] != null) {
                            int j = i + topIndex - index;
                            if (0 <= j && j < newLayouts.length) {
                                newLayouts[j] = layouts[i];
                            } else {
                                layouts[i].dispose();
                            }
                        }
                    }
                }
                topIndex = index;
                layouts = newLayouts;
            }

            if (layouts != null) {
                // Lines inside the window reuse their slot; a layout whose width is still known is
                // returned without rebuilding, and otherwise the slot's layout is refilled below.
                int j = lineIndex - index;
                if (0 <= j && j < layouts.length) {
                    layout = layouts[j];
                    if (layout != null) {
                        // a reset width means the cached layout has to be reinitialized
                        if (lineWidth[lineIndex] != -1) {
                            return layout;
                        }
                    } else {
                        // An empty slot gets a new layout that is filled below and stays in the
                        // cache.
                        layout = layouts[j] = new ParagraphTextLayout(textEngine);
                    }
                }
            }
        }

        // Lines outside the window, and any line when there is no target, get an uncached layout,
        // which callers release through disposeTextLayout.
        if (layout == null) {
            layout = new ParagraphTextLayout(textEngine);
        }

        String line = content.getLine(lineIndex);
        int lineOffset = content.getOffsetAtLine(lineIndex);

        int[] segments = null; // no segments

        char[] segmentsChars = null; // no segmentsChars

        double indent = 0;
        double wrapIndent = 0;
        double rightIndent = 0;
        int alignment = SWT.LEFT;
        boolean justify = false;
        double[] tabs = new double[] { 0 };
        int[] tabAlignment = new int[] { 0 };
        Bullet bullet = null;
        int bulletIndex = 0;
        TextStyleRange[] styles = null;
        int[] ranges = null;
        int stylesLength = 0;
        double lineSpacing = 0;
        double glyphSpacing = 0;
        double paragraphSpacingTop = 0;
        double paragraphSpacingBottom = 0;
        int textLayoutFlags = 0;
        Font lineFont = null;

        // Paragraph settings start from the target's defaults, and a line style answer from the
        // content replaces all of them.
        PagedTextEvent event = null;
        if (fTarget != null) {
            event = null;
            indent = fTarget.getIndent();
            wrapIndent = fTarget.getWrapIndent();
            alignment = fTarget.getAlignment();
            justify = fTarget.getJustify();
            lineSpacing = fTarget.getLineSpacing();
        }

        {
            LineStyleEvent lineStyleEvent = new LineStyleEvent(this);
            lineStyleEvent.lineOffset = lineOffset;
            lineStyleEvent.lineText = line;
            // When the content answers the line style query, its values are copied into a
            // PagedTextEvent, which then overrides both the defaults and the renderer's own style
            // table for this line.
            if (content.lineGetStyle(lineStyleEvent)) {
                event = new PagedTextEvent(content);
                event.textEngine = this.textEngine;
                event.renderer = this.renderer;
                event.detail = lineOffset;
                event.text = line;
                event.alignment = lineStyleEvent.alignment;
                event.indent = lineStyleEvent.indent;
                event.wrapIndent = lineStyleEvent.wrapIndent;
                event.rightIndent = lineStyleEvent.rightIndent;
                event.justify = lineStyleEvent.justify;
                event.bullet = lineStyleEvent.bullet;
                event.bulletIndex = lineStyleEvent.bulletIndex;
                event.lineSpacing = lineStyleEvent.lineSpacing;
                event.glyphSpacing = lineStyleEvent.glyphSpacing;
                event.paragraphSpacingTop = lineStyleEvent.paragraphSpacingTop;
                event.paragraphSpacingBottom = lineStyleEvent.paragraphSpacingBottom;
                event.flags = lineStyleEvent.flags;
                event.lineFont = lineStyleEvent.lineFont;
                event.tabStops = lineStyleEvent.tabStops;
                event.tabAlignments = lineStyleEvent.tabAlignments;
                event.ranges = lineStyleEvent.ranges;
                event.styles = lineStyleEvent.styles;
            }
        }
        int rangeIndex = 0;
        if (event != null) {
            indent = event.indent;
            wrapIndent = event.wrapIndent;
            rightIndent = event.rightIndent;
            alignment = event.alignment;
            justify = event.justify;
            bullet = event.bullet;
            lineSpacing = event.lineSpacing;
            glyphSpacing = event.glyphSpacing;
            paragraphSpacingTop = event.paragraphSpacingTop;
            paragraphSpacingBottom = event.paragraphSpacingBottom;
            textLayoutFlags = event.flags;
            lineFont = event.lineFont;
            ranges = event.ranges;
            styles = event.styles;

            // Custom tabs are used only when stops and alignments are both given with the same
            // count; otherwise the single stop at 0 with alignment 0 remains.
            if (event.tabStops != null && event.tabAlignments != null
                    && event.tabStops.length == event.tabAlignments.length) {
                tabs = new double[event.tabStops.length];
                tabAlignment = new int[event.tabAlignments.length];
                for (int i = 0; i < tabs.length; i++) {
                    tabs[i] = event.tabStops[i];
                    tabAlignment[i] = event.tabAlignments[i];
                }
            }
            if (styles != null) {
                stylesLength = styles.length;
            }
            bulletIndex = event.bulletIndex;
            // The bullet is set on the layout only on this path; without an event no setBullet
            // call is made here.
            layout.setBullet(bullet, bulletIndex);
        } else {
            // Without an event, the renderer's own table supplies the styles, and a binary search
            // finds the first style that ends after the line's offset so that earlier styles are
            // skipped.
            ranges = this.ranges;
            styles = this.styles;
            stylesLength = styleCount;
            if (ranges != null) {
                rangeIndex = getRangeIndex(lineOffset, -1, stylesLength << 1);
            } else {
                rangeIndex = getRangeIndex(lineOffset, -1, stylesLength);
            }
        }
        // A bullet widens the first-line indent by its reserved glyph width, so its style must
        // carry metrics.
        if (bullet != null) {
            indent += bullet.style.metrics.width;
        }

        double lineAscent = ascent;
        double lineDescent = descent;
        // A line font other than the regular font replaces the default metrics: they are zeroed
        // for a line with text, and for an empty line they are measured from a single space in
        // that font so the empty line still takes the font's height.
        if (lineFont != null && lineFont != regularFont) {
            if (line.length() > 0) {
                lineAscent = lineDescent = 0;
            } else {
                TextLayout mainLayout = new TextLayout(textEngine);
                mainLayout.setFont(lineFont);
                mainLayout.setText(" "); //$NON-NLS-1$
                FontMetrics fontMetrics = mainLayout.getLineMetrics(0);
                lineAscent = fontMetrics.getAscent() + fontMetrics.getLeading();
                lineDescent = fontMetrics.getDescent();
                mainLayout.dispose();
            }
        } else {
            lineFont = regularFont;
        }
        layout.setFont(lineFont);
        layout.setAscent(lineAscent);
        layout.setDescent(lineDescent);
        layout.setText(line);
        layout.setOrientation(orientation);
        layout.setSegments(segments);
        layout.setSegmentsChars(segmentsChars);
        // The layout wraps at the wrap width less the right indent, with a floor of 1: a wrap
        // width of 300 and a right indent of 320 give 1.
        double width = wrapWidth - rightIndent;
        if (width <= 0) {
            width = 1;
        }
        layout.setWidth(width);
        layout.setSpacing(lineSpacing);
        layout.setGlyphSpacing(glyphSpacing);
        layout.setParagraphSpacingTop(paragraphSpacingTop);
        layout.setParagraphSpacingBottom(paragraphSpacingBottom);

        // Kerning is always requested, on top of any flags from the line style answer.
        layout.setFlags(textLayoutFlags | TextLayout.KERNING);

        layout.setTabs(tabs, tabAlignment);

        layout.setIndent(indent);
        layout.setWrapIndent(wrapIndent);

        layout.setAlignment(alignment);
        layout.setJustify(justify);

        int off = 0;
        int lineLength = line.length();
        if (styles != null) {
            if (ranges != null) {
                // Ranges are walked as offset/length pairs, and the extra i++ below gives a step
                // of 2. A style that began before the line is cut to its part inside the line:
                // offset 8 and length 10 on a line at offset 12 with 20 characters give start 0
                // and end 6.
                int actualRanges = stylesLength << 1;
                for (int i = rangeIndex; i < actualRanges; i++) {
                    int start, end;
                    if (lineOffset > ranges[i]) {
                        start = 0;
                        end = Math.min(lineLength, ranges[i + 1] - lineOffset + ranges[i]);
                    } else {
                        start = ranges[i] - lineOffset;
                        end = Math.min(lineLength, start + ranges[i + 1]);
                    }
                    // Styles are sorted, so the first style that starts at or past the line's end
                    // ends the walk.
                    if (start >= lineLength) {
                        break;
                    }
                    // Text between styles is set to no style.
                    if (off < start) {
                        layout.setStyle(null, off, start - 1);
                    }
                    TextStyleRange textStyle = styles[i >> 1];
                    layout.setStyle(getStyleRange(textStyle, lineIndex, start), start, end);
                    off = Math.max(off, end);
                    i++;
                }
            } else {
                // The same walk, with positions taken from each TextStyleRange.
                for (int i = rangeIndex; i < stylesLength; i++) {
                    int start, end;
                    if (lineOffset > styles[i].start) {
                        start = 0;
                        end = Math.min(lineLength, styles[i].length - lineOffset + styles[i].start);
                    } else {
                        start = styles[i].start - lineOffset;
                        end = Math.min(lineLength, start + styles[i].length);
                    }
                    if (start >= lineLength) {
                        break;
                    }
                    if (off < start) {
                        layout.setStyle(null, off, start - 1);
                    }
                    TextStyleRange textStyle = styles[i];
                    layout.setStyle(getStyleRange(textStyle, lineIndex, start), start, end);
                    off = Math.max(off, end);
                }
            }
        }
        // The tail after the last style is set to no style as well.
        if (off < lineLength) {
            layout.setStyle(null, off, lineLength);
        }

        // Input method composition styles are laid over the styles set above.
        if (fTarget != null) {
            filterStylesInputMethodEditorComposition(fTarget.getInputMethodEditor(), layout, lineIndex, lineOffset,
                    lineLength);
        }

        // The measured width is stored only when a cache exists and the width was unknown; this
        // lets later calls for this line return the cached layout.
        if (fTarget != null && layouts != null && lineWidth[lineIndex] == -1) {
            Rectangle2D.Double rect = layout.getBounds();
            lineWidth[lineIndex] = rect.width;
        }

        return layout;
    }

    /**
     * Restyles the uncommitted part of an input method composition on this line so that it keeps
     * the font and colours of the text around it.
     */
    private void filterStylesInputMethodEditorComposition(IME ime, TextLayout layout, int lineIndex, int lineOffset,
            int lineLength) {
        if (ime == null) {
            return;
        }

        int compositionOffset = ime.getCompositionOffset();
        if (compositionOffset == -1) {
            return;
        }
        int commitCount = ime.getCommitCount();
        int length = ime.getText().length();
        // Nothing is styled when all of the composition text is committed.
        if (length == commitCount) {
            return;
        }
        // Only the line that holds the composition offset is restyled.
        if (content.getLineAtOffset(compositionOffset) != lineIndex) {
            return;
        }
        int[] ranges = ime.getRanges();
        org.eclipse.swt.graphics.TextStyle[] styles = ime.getStyles();
        // With ranges, each character of each IME range gets its own style, and a missing font or
        // colour is taken from the character's current style, else from the previous or the
        // following character's style.
        if (ranges.length > 0) {
            for (int i = 0; i < styles.length; i++) {
                int start = ranges[i * 2] - lineOffset;
                int end = ranges[i * 2 + 1] - lineOffset;
                org.eclipse.swt.graphics.TextStyle style = styles[i];
                for (int offset = start; offset <= end && offset < lineLength; offset++) {
                    TextStyle newStyle = toTextStyle(style);
                    TextStyle lastStyle = layout.getStyle(offset);
                    if (lastStyle == null && offset > 0) {
                        lastStyle = layout.getStyle(offset - 1);
                    }
                    if (lastStyle == null && offset + 1 < lineLength) {
                        lastStyle = layout.getStyle(offset + 1);
                    }
                    if (lastStyle == null) {
                        layout.setStyle(newStyle, offset, offset);
                    } else {
                        if (newStyle.font == null) {
                            newStyle.font = lastStyle.font;
                        }
                        if (newStyle.foreground == null) {
                            newStyle.foreground = lastStyle.foreground;
                        }
                        if (newStyle.background == null) {
                            newStyle.background = lastStyle.background;
                        }
                        layout.setStyle(newStyle, offset, offset);
                    }
                }
            }
        } else {
            // Without ranges, an unstyled composition gets one plain style over offset to offset +
            // length - 1, copying font and colours from the character before it or the one after
            // it; a composition already styled at its first character is left alone.
            int offset = compositionOffset - lineOffset;
            int end = offset + length - 1;
            TextStyle lastStyle = layout.getStyle(offset);
            if (lastStyle == null) {
                if (offset > 0) {
                    lastStyle = layout.getStyle(offset - 1);
                }
                if (lastStyle == null && end + 1 < lineLength) {
                    lastStyle = layout.getStyle(end + 1);
                }
                if (lastStyle != null) {
                    TextStyle newStyle = new TextStyle();
                    newStyle.font = lastStyle.font;
                    newStyle.foreground = lastStyle.foreground;
                    newStyle.background = lastStyle.background;
                    layout.setStyle(newStyle, offset, end);
                }
            }
        }
    }

    /**
     * The text engine style of an SWT style from the input method: font, colours and rise.
     */
    private static TextStyle toTextStyle(org.eclipse.swt.graphics.TextStyle style) {
        TextStyle result = new TextStyle();
        if (style.font != null && !style.font.isDisposed()) {
            // Only the first FontData entry is used, and a disposed font is ignored.
            result.font = new Font(style.font.getFontData()[0]);
        }
        if (style.foreground != null) {
            result.foreground = new Color(style.foreground);
        }
        if (style.background != null) {
            result.background = new Color(style.background);
        }
        result.rise = style.rise;
        return result;
    }

    /**
     * Temporary layout for a standard bullet label, positioned once in the constructor; owners
     * call dispose after paint or getRenderingBounds.
     */
    private class StandardBulletRenderer {

        private TextLayout fLayout;

        private double fX;
        private double fY;

        public StandardBulletRenderer(Bullet bullet, double x, double y, int bulletIndex, double ascent,
                double descent) {
            TextStyleRange style = bullet.style;
            GlyphMetrics metrics = style.metrics;
            String text = ""; //$NON-NLS-1$
            // low four bits: dot, number, lower case letter, upper case letter
            switch (bullet.type & 0xf) {
            case ST.BULLET_DOT:
                text = "\u2022"; //$NON-NLS-1$
                break;
            case ST.BULLET_NUMBER:
                // Numbers count from 1: bulletIndex 0 gives 1.
                text = String.valueOf(bulletIndex + 1);
                break;
            case ST.BULLET_LETTER_LOWER:
                // Letters wrap every 26 entries: bulletIndex 27 gives b.
                text = String.valueOf((char) ((bulletIndex % ('z' - 'a' + 1)) + 'a'));
                break;
            case ST.BULLET_LETTER_UPPER:
                text = String.valueOf((char) ((bulletIndex % ('Z' - 'A' + 1)) + 'A'));
                break;
            }
            // bullet followed by its text
            if ((bullet.type & ST.BULLET_TEXT) != 0) {
                // With BULLET_TEXT set, the bullet's text follows the symbol, or stands alone for
                // a type outside the four above.
                if (bullet.text != null) {
                    text += bullet.text;
                }
            }

            fLayout = new TextLayout(textEngine);
            fLayout.setText(text);
            // The label's style drops the glyph metrics so that the label is laid out as ordinary
            // text, and it gets a font derived from fontStyle when it has none.
            TextStyleRange styleClone = (TextStyleRange) style.clone();
            styleClone.metrics = null;
            if (styleClone.font == null) {
                styleClone.font = getFont(styleClone.fontStyle);
            }
            fLayout.setStyle(styleClone, 0, text.length());

            // The label is right-aligned within the bullet's reserved width, leaving BULLET_MARGIN
            // before the paragraph: a width of 40 and a label 12 wide give 20 content units,
            // mapped to image units, and a label too wide for its width is pinned at x.
            fX = x + Math.max(0, fContentToImageMapper
                    .mapWidth(metrics.width - fLayout.getBounds().width - BULLET_MARGIN));
            fY = y;
        }

        public void dispose() {
            if (fLayout != null) {
                fLayout.dispose();
                fLayout = null;
            }
        }

        public void paint(int style) {
            // The label is scaled by the mapper's scale factors and drawn in full, with a drawEnd
            // of -1.
            renderer.drawText(fLayout, fX, fY, fContentToImageMapper.getScaleX(), fContentToImageMapper.getScaleY(), 0, -1, style);
        }

        public Rectangle getRenderingBounds() {
            return fLayout.getRenderingLineBounds(0, fX, fY);
        }

    };

    /**
     * Disposes every cached layout and clears the cache, the style table and the widths; lineWidth
     * becomes null, so setContent must run again before the next getTextLayout.
     */
    private void reset() {
        if (layouts != null) {
            for (int i = 0; i < layouts.length; i++) {
                TextLayout layout = layouts[i];
                if (layout != null) {
                    layout.dispose();
                }
            }
            layouts = null;
        }
        topIndex = -1;
        lineCount = 0;
        styleCount = 0;
        stylesSetCount = 0;
        ranges = null;
        styles = null;
        stylesSet = null;
        lineWidth = null;
        hasLinks = false;
    }

    /** Mark a range of lines for re-measuring. */
    void reset(int index, int count) {

        // Indices refer to lines; a range that starts below 0 or ends past the array is ignored
        // entirely, so index 5 with count 3 on a 6-entry array changes nothing.
        int end = index + count;
        if (!(index >= 0 && end <= lineWidth.length)) {
            return;
        }
        for (int i = index; i < end; i++) {
            lineWidth[i] = -1;
        }
    }

    public void setContent(PagedTextContent content) {
        reset();
        this.content = content;
        // Every line starts with a width of -1, so each line is built on its first request.
        lineCount = content.getLineCount();
        lineWidth = new double[lineCount];
        reset(0, lineCount);
    }

    /**
     * Installs font as the regular font and measures the default ascent and descent over one
     * character in each of the four bold and italic variants, so that the metrics cover a line
     * mixing all four; a null font leaves the fonts and metrics as they were.
     */
    void setFont(Font font) {
        /*
         * The line metrics are measured with all four combinations of bold/italic.
         */
        TextLayout layout = new TextLayout(textEngine);
        layout.setFont(regularFont);
        if (font != null) {
            // Derived fonts are cleared before measuring so that getFont builds them from the new
            // regular font.
            boldItalicFont = italicFont = boldFont = null;
            regularFont = font;
            layout.setText("    "); //$NON-NLS-1$
            layout.setFont(regularFont);
            // getFont(0) to getFont(3) give regular, bold, italic and bold italic, one per
            // character of the four-space text.
            layout.setStyle(new TextStyle(getFont(0), null, null), 0, 0);
            layout.setStyle(new TextStyle(getFont(1), null, null), 1, 1);
            layout.setStyle(new TextStyle(getFont(2), null, null), 2, 2);
            layout.setStyle(new TextStyle(getFont(3), null, null), 3, 3);
            FontMetrics metrics = layout.getLineMetrics(0);
            ascent = metrics.getAscent() + metrics.getLeading();
            descent = metrics.getDescent();
            // They are cleared again after measuring, so the variants built here are not kept.
            boldItalicFont = italicFont = boldFont = null;
        }
        layout.dispose();
        TextLayout defaultFontLayout = new TextLayout(textEngine);
        defaultFontLayout.setFont(regularFont);
        defaultFontLayout.dispose();
    }

    /**
     * Clears the renderer's own style table; the layout cache and line widths are left as they
     * are.
     */
    void resetStyleRanges() {
        styleCount = 0;
        stylesSetCount = 0;
        ranges = null;
        styles = null;
        stylesSet = null;
        hasLinks = false;
    }

    /**
     * Adjusts the style table, line widths and layout cache for a replacement of replaceLineCount
     * lines by newLineCount lines that starts at character offset start.
     */
    void textChanging(TextChangingEvent event) {

        /*
         * Adjust the style ranges and the cached line information to the text change.
         */
        int start = event.start;
        int newCharCount = event.newCharCount;
        int replaceCharCount = event.replaceCharCount;
        int newLineCount = event.newLineCount;
        int replaceLineCount = event.replaceLineCount;

        // Style positions are shifted first, from the character counts alone.
        updateRanges(start, replaceCharCount, newCharCount);

        // Cache slots and widths are indexed from the line holding the change start.
        int lineStartValue = content.getLineAtOffset(start);
        // Replacing every line reallocates all widths as -1, so each cached layout is rebuilt on
        // its next request.
        if (replaceLineCount == lineCount) { /* the entire document is changing */
            lineCount = newLineCount;
            lineWidth = new double[lineCount];
            reset(0, lineCount);
        } else { /* only a portion of the document is changing */
            int lineDelta = newLineCount - replaceLineCount;

            // The array grows to the new count plus GROW spare entries.
            if (lineCount + lineDelta > lineWidth.length) {
                double[] newWidth = new double[lineCount + lineDelta + GROW];
                System.arraycopy(lineWidth, 0, newWidth, 0, lineCount);
                lineWidth = newWidth;
            }
            System.arraycopy(lineWidth, lineStartValue + replaceLineCount + 1, lineWidth,
                    lineStartValue + newLineCount + 1, lineCount - (lineStartValue + replaceLineCount + 1));

            /*
             * Reset the widths of the changed lines.
             */
            for (int i = lineStartValue; i < lineStartValue + newLineCount + 1; i++) {
                lineWidth[i] = -1;
            }
            // When lines are removed, the entries past the new count are also marked -1; this loop
            // runs only for a negative lineDelta.
            for (int i = lineCount + lineDelta; i < lineCount; i++) {
                lineWidth[i] = -1;
            }

            /* Free the cache for the lines that are changing */
            if (layouts != null) {
                // Slots are relative to topIndex; the start line and the replaced lines after it,
                // replaceLineCount + 1 slots in all, are disposed, and the bounds checks skip any
                // slot outside the window.
                int index = lineStartValue - topIndex;
                int length = index + replaceLineCount + 1;
                for (int i = index; i < length; i++) {
                    if (0 <= i && i < layouts.length) {
                        if (layouts[i] != null) {
                            layouts[i].dispose();
                        }
                        layouts[i] = null;
                    }
                }

                if (lineDelta > 0) { /* lines added */
                    // Added lines shift later slots down by lineDelta, walking from the end so
                    // that no slot is overwritten before it moves; layouts pushed past the window
                    // are disposed.
                    for (int i = layouts.length - 1; i >= length; i--) {
                        if (0 <= i && i < layouts.length) {
                            int j = i + lineDelta;
                            if (0 <= j && j < layouts.length) {
                                layouts[j] = layouts[i];
                                layouts[i] = null;
                            } else {
                                if (layouts[i] != null) {
                                    layouts[i].dispose();
                                }
                                layouts[i] = null;
                            }
                        }
                    }
                } else if (lineDelta < 0) { /* lines removed, must free the disposed lines */
                    // Removed lines shift later slots up, walking forward for the same reason; a
                    // layout shifted below slot 0 is disposed.
                    for (int i = length; i < layouts.length; i++) {
                        if (0 <= i && i < layouts.length) {
                            int j = i + lineDelta;
                            if (0 <= j && j < layouts.length) {
                                layouts[j] = layouts[i];
                                layouts[i] = null;
                            } else {
                                if (layouts[i] != null) {
                                    layouts[i].dispose();
                                }
                                layouts[i] = null;
                            }
                        }
                    }
                }
            }

            lineCount += lineDelta;
        }
    }

    /**
     * Adjusts the renderer's own style table when replaceCharCount characters at start are
     * replaced by newCharCount new ones. Styles wholly inside the replaced text are removed,
     * styles cut by it are trimmed, a style around the whole change is shrunk or split, and later
     * styles move by the difference; inserted text gets no style.
     */
    void updateRanges(int start, int replaceCharCount, int newCharCount) {
        // Nothing changes when there are no styles or when the change neither removes nor adds
        // characters.
        if (styleCount == 0 || (replaceCharCount == 0 && newCharCount == 0)) {
            return;
        }

        /*
         * Find the first and last style that need to be deleted or adjusted.
         */
        if (ranges != null) {
            int lastStyle = styleCount << 1;
            // rangeStart is the first style ending after start; when none does, the change lies
            // after every style.
            int rangeStart = getRangeIndex(start, -1, lastStyle);
            if (rangeStart == lastStyle) {
                return;
            }
            int rangeEnd = start + replaceCharCount;
            // rangeEndIndex is the first style ending after the end of the replaced text, searched
            // from rangeStart onward.
            int rangeEndIndex = getRangeIndex(rangeEnd, rangeStart - 1, lastStyle);
            int delta = newCharCount - replaceCharCount;

            /*
             * The text change happens within one style.
             */
            if (rangeStart == rangeEndIndex && ranges[rangeStart] < start && rangeEnd < ranges[rangeEndIndex]
                    + ranges[rangeEndIndex + 1]) {
                // The change lies strictly inside one style.
                if (newCharCount == 0) {
                    /*
                     * Text is deleted in the middle of a style. Shrink the style by the number of deleted
                     * characters.
                     */
                    ranges[rangeStart + 1] -= replaceCharCount;
                    // A deletion shrinks that style, and later styles start shifting from the next
                    // pair.
                    rangeEndIndex += 2;
                } else {
                    /* Text is added in the middle of a style. Add a new style. */
                    if (lastStyle + 2 > ranges.length) {
                        // Inserting splits the style, so room for one more pair is made first.
                        int[] newRanges = new int[ranges.length + (GROW << 1)];
                        System.arraycopy(ranges, 0, newRanges, 0, lastStyle);
                        ranges = newRanges;
                        TextStyleRange[] newStyles = new TextStyleRange[styles.length + GROW];
                        System.arraycopy(styles, 0, newStyles, 0, styleCount);
                        styles = newStyles;
                    }
                    System.arraycopy(ranges, rangeStart + 2, ranges, rangeStart + 4,
                            lastStyle - (rangeStart + 2));
                    System.arraycopy(styles, (rangeStart + 2) >> 1, styles, (rangeStart + 4) >> 1,
                            styleCount - ((rangeStart + 2) >> 1));
                    // The second half's length is computed before the first half's length is
                    // overwritten two lines below. With a style at 10 of length 10 and 3
                    // characters inserted at 14, the halves cover 10 to 14 and 17 to 23.
                    ranges[rangeStart + 3] = ranges[rangeStart] + ranges[rangeStart + 1] - rangeEnd;
                    ranges[rangeStart + 2] = start + newCharCount;
                    ranges[rangeStart + 1] = start - ranges[rangeStart];
                    // Both halves share one style object, which suffices here because positions
                    // live in ranges.
                    styles[(rangeStart >> 1) + 1] = styles[rangeStart >> 1];
                    lastStyle += 2;
                    styleCount++;
                    // Shifting starts after the two halves.
                    rangeEndIndex += 4;
                }

                /* map the remaining styles */
                if (delta != 0) {
                    for (int i = rangeEndIndex; i < lastStyle; i += 2) {
                        ranges[i] += delta;
                    }
                }
                return;
            }

            /* clear the text that is being deleted out of the first affected style */
            if (ranges[rangeStart] < start && start < ranges[rangeStart] + ranges[rangeStart + 1]) {
                // A first style cut by start keeps only its part before start and is then kept out
                // of the removal.
                ranges[rangeStart + 1] = start - ranges[rangeStart];
                rangeStart += 2;
            }
            /*
             * clear the text that is being deleted out of the last affected style. If that style is
             * touched but not fully deleted, shrink the start position and length accordingly
             */
            if (rangeEndIndex < lastStyle && ranges[rangeEndIndex] < rangeEnd
                    && rangeEnd < ranges[rangeEndIndex] + ranges[rangeEndIndex + 1]) {
                // A last style cut by the end of the replaced text keeps its part after that end,
                // starting at rangeEnd before the shift.
                ranges[rangeEndIndex + 1] = ranges[rangeEndIndex] + ranges[rangeEndIndex + 1] - rangeEnd;
                ranges[rangeEndIndex] = rangeEnd;
            }

            /*
             * map the remaining styles
             */
            if (delta != 0) {
                for (int i = rangeEndIndex; i < lastStyle; i += 2) {
                    ranges[i] += delta;
                }
            }

            /*
             * delete all styles after the first affected style up to but not including the last affected
             * style.
             */
            System.arraycopy(ranges, rangeEndIndex, ranges, rangeStart, lastStyle - rangeEndIndex);
            System.arraycopy(styles, rangeEndIndex >> 1, styles, rangeStart >> 1,
                    styleCount - (rangeEndIndex >> 1));
            // Pairs from rangeStart up to rangeEndIndex were wholly replaced. Deleting 20
            // characters at 5 from styles 0 to 10, 12 to 17 and 20 to 30 trims the first to 0 to
            // 5, turns the last into 5 to 10 after the shift, and removes the middle pair, leaving
            // 2 styles.
            styleCount -= (rangeEndIndex - rangeStart) >> 1;
        } else {
            // The same steps on TextStyleRange positions when there is no ranges array.
            int rangeStart = getRangeIndex(start, -1, styleCount);
            if (rangeStart == styleCount) {
                return;
            }
            int rangeEnd = start + replaceCharCount;
            int rangeEndIndex = getRangeIndex(rangeEnd, rangeStart - 1, styleCount);
            int delta = newCharCount - replaceCharCount;

            if (rangeStart == rangeEndIndex && styles[rangeStart].start < start
                    && rangeEnd < styles[rangeEndIndex].start + styles[rangeEndIndex].length) {
                if (newCharCount == 0) {
                    styles[rangeStart].length -= replaceCharCount;
                    rangeEndIndex++;
                } else {
                    if (styleCount + 1 > styles.length) {
                        TextStyleRange[] newStyles = new TextStyleRange[styles.length + GROW];
                        System.arraycopy(styles, 0, newStyles, 0, styleCount);
                        styles = newStyles;
                    }
                    System.arraycopy(styles, rangeStart + 1, styles, rangeStart + 2,
                            styleCount - (rangeStart + 1));
                    // The second half is a clone, since the two entries need different start and
                    // length values.
                    styles[rangeStart + 1] = (TextStyleRange) styles[rangeStart].clone();
                    styles[rangeStart + 1].length = styles[rangeStart].start + styles[rangeStart].length
                            - rangeEnd;
                    styles[rangeStart + 1].start = start + newCharCount;
                    styles[rangeStart].length = start - styles[rangeStart].start;
                    styleCount++;
                    rangeEndIndex += 2;
                }

                if (delta != 0) {
                    for (int i = rangeEndIndex; i < styleCount; i++) {
                        styles[i].start += delta;
                    }
                }

                return;
            }

            if (styles[rangeStart].start < start
                    && start < styles[rangeStart].start + styles[rangeStart].length) {
                styles[rangeStart].length = start - styles[rangeStart].start;
                rangeStart++;
            }

            if (rangeEndIndex < styleCount && styles[rangeEndIndex].start < rangeEnd
                    && rangeEnd < styles[rangeEndIndex].start + styles[rangeEndIndex].length) {
                styles[rangeEndIndex].length = styles[rangeEndIndex].start
                        + styles[rangeEndIndex].length - rangeEnd;
                styles[rangeEndIndex].start = rangeEnd;
            }

            if (delta != 0) {
                for (int i = rangeEndIndex; i < styleCount; i++) {
                    styles[i].start += delta;
                }
            }

            // Styles from rangeStart up to rangeEndIndex lie wholly inside the replaced text and
            // are removed by this copy.
            System.arraycopy(styles, rangeEndIndex, styles, rangeStart, styleCount - rangeEndIndex);
            styleCount -= (rangeEndIndex - rangeStart);
        }
    }
}
