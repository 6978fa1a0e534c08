/*
 * Paints a button as three nested rounded rectangles: a full-size outline fill, a background fill
 * inset by one pixel, and an inner area inset by one more pixel. The inner area gets a vertical
 * gradient, or a flat fill when the GC cannot use advanced graphics. Pressed buttons get the
 * reverse gradient and text nudged down and right. The text is truncated to fit and centred.
 * computeSize sizes the button from the text extent plus padding derived from the font height. One
 * corner radius is shared by every instance.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class TextButton extends CustomButton {
    private String fText;
    /**
     * Shared by all buttons; 0 gives square corners. The inner rings use this value minus 2 and
     * minus 4, each clamped at 0.
     */
    private static int sRoundCornerRadius = 0;

    /**
     * constructor
     *
     * @param parent
     * @param style
     */
    public TextButton(final Composite parent, final int style) {
        super(parent, style);
    }

    /**
     * Set the text of the button
     *
     * @param text
     */
    public final void setText(final String text) {
        fText = text;
    }

    @Override
    protected void paint(final GC gc,
            final Rectangle bounds,
            final Event event,
            final int state) {

        gc.setAdvanced(true);
        gc.setAntialias(SWT.ON);

        // paint disposes both of these colors before it returns, so each call needs its own
        // instances.
        final Color bgColor = createBGForState(gc, state);
        final Color outlineColor = createOutlineForState(gc, state);

        gc.setBackground(outlineColor);
        gc.fillRoundRectangle(bounds.x, bounds.y,
                bounds.width, bounds.height, sRoundCornerRadius,
                sRoundCornerRadius);
        outlineColor.dispose();

        gc.setBackground(bgColor);
        // The caller's Rectangle is changed in place. Example: (0,0,100,30) becomes (1,1,98,28),
        // which leaves a one-pixel outline ring, and then (2,2,96,26) for the inner area.
        bounds.x += 1;
        bounds.y += 1;
        bounds.width -= 2;
        bounds.height -= 2;
        gc.fillRoundRectangle(bounds.x, bounds.y,
                bounds.width, bounds.height,
                Math.max(0, sRoundCornerRadius - 2),
                Math.max(0, sRoundCornerRadius - 2));

        bounds.x += 1;
        bounds.y += 1;
        bounds.width -= 2;
        bounds.height -= 2;

        // c1 is 5 darker and c2 is 30 darker on each channel. Example: a background of
        // (200,200,200) gives c1 (195,195,195) and c2 (170,170,170).
        final Color c1 = new Color(gc.getDevice(),
                clampColor(bgColor.getRed() - 5),
                clampColor(bgColor.getGreen() - 5),
                clampColor(bgColor.getBlue() - 5));
        final Color c2 = new Color(gc.getDevice(),
                clampColor(bgColor.getRed() - 30),
                clampColor(bgColor.getGreen() - 30),
                clampColor(bgColor.getBlue() - 30));
        if (gc.getAdvanced()) {
            final Pattern p;
            // When selected, the gradient runs from darker at the top to lighter at the bottom,
            // giving a pressed look.
            if ((state & SWT.SELECTED) != 0) {
                p = new Pattern(gc.getDevice(),
                        bounds.x, bounds.y,
                        bounds.x, bounds.y + bounds.height,
                        c2, c1);

            } else {
                p = new Pattern(gc.getDevice(),
                        bounds.x, bounds.y,
                        bounds.x, bounds.y + bounds.height,
                        c1, c2);
            }
            gc.setBackgroundPattern(p);
            gc.fillRoundRectangle(bounds.x, bounds.y,
                    bounds.width, bounds.height,
                    Math.max(0, sRoundCornerRadius - 4),
                    Math.max(0, sRoundCornerRadius - 4));
            // The pattern is cleared from the GC before it is disposed.
            gc.setBackgroundPattern(null);
            p.dispose();

        } else {
            if ((state & SWT.SELECTED) != 0) {
                gc.setBackground(c2);
            } else {
                gc.setBackground(c1);
            }
            gc.fillRoundRectangle(bounds.x, bounds.y,
                    bounds.width, bounds.height,
                    Math.max(0, sRoundCornerRadius - 4),
                    Math.max(0, sRoundCornerRadius - 4));
        }

        c1.dispose();
        c2.dispose();
        bgColor.dispose();

        // draw text if any
        if (fText != null) {
            // A pressed button shifts its text one pixel right and down.
            final int offset = ((state & SWT.SELECTED) != 0) ? 1 : 0;
            gc.setForeground(WidgetFactory.getDefaultLabelColor());
            // Leaves 4 pixels of margin, plus the press offset. Example: an inner width of 96 when
            // selected leaves 91.
            final String truncated = WidgetFactory.truncateString(
                    gc, fText, bounds.width - 4 - offset,
                    false);
            final Point p = gc.stringExtent(truncated);
            final int h = p.y;
            // Example: bounds.x 2, width 96 and text 40 wide give x = 2 + 28 + 0 = 30.
            gc.drawString(truncated, bounds.x 
                    + (bounds.width - p.x) / 2 + offset,
                    bounds.y + (bounds.height - h) / 2 + offset, true);
        }
    }

    @Override
    public Point computeSize(final int wHint,
            final int hHint,
            final boolean changed) {
        final GC gc = new GC(this);
        final FontMetrics fm = gc.getFontMetrics();
        // With no text, an empty extent is used, so the height still follows the font.
        final Point p = gc.stringExtent(fText != null ? fText : "");
        // Example: font height 16 gives pad 8, so the size is text width + 16 by 32.
        final int pad = fm.getHeight() / 2;

        p.x += 2 * pad;
        p.y = fm.getHeight() + 2 * pad;
        gc.dispose();
        // A given hint replaces the computed value unchanged.
        if (wHint != SWT.DEFAULT) {
            p.x = wHint;
        }
        if (hHint != SWT.DEFAULT) {
            p.y = hHint;
        }
        return p;
    }

    /**
     * Changes the radius for every button, including existing ones at their next paint.
     */
    public static void setRoundCornerRadius(int sRoundCornerRadius) {
        TextButton.sRoundCornerRadius = sRoundCornerRadius;
    }
}
