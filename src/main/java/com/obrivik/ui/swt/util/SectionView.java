/*
 * Paints a bold section heading at a left inset, followed by a shaded horizontal rule that runs to
 * the right edge, centered vertically. The constructor routes painting to paint, setText repaints
 * only when the text changes, and computeSize measures only the label and inset, so the rule fills
 * whatever width the layout gives.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Displays regions of the interface with a label followed by a separator line to inform the user
 * the region has a certain theme.
 */
public class SectionView extends Canvas {

    /**
     * Default label inset, 16 pixels scaled by WidgetFactory.
     */
    public static final int kLabelInset = WidgetFactory.getScaledSize(16);

    private String fLabel;
    private int fLabelInset;

    public SectionView(Composite parent, String label) {
        this(parent, label, kLabelInset);
    }

    public SectionView(Composite parent, String label, int labelInset) {
        // NO_FOCUS keeps this decorative heading out of keyboard focus.
        super(parent, SWT.NO_FOCUS);
        fLabel = label;
        fLabelInset = labelInset;
        setFont(WidgetFactory.getSystemBoldFont());
        setForeground(WidgetFactory.getDefaultLabelColor());
        addPaintListener(new PaintListener() {
            @Override
			public void paintControl(PaintEvent e) {
                paint(e);
            }
        });
    }

    protected void paint(PaintEvent e) {
        Rectangle r = getBounds();
        int x = fLabelInset;
        Point sz = e.gc.textExtent(fLabel);
        e.gc.setForeground(getForeground());
        // Vertically centered; true draws the text without filling its background.
        e.gc.drawString(fLabel, x, (r.height - sz.y) / 2, true);
        // The rule starts 4 pixels after the label, e.g. inset 16 and label width 60 give x = 80
        // and a width reduced by 80.
        x += sz.x + 4;
        r.x = x;
        r.width -= x;
        drawSeparatorLine(e, r);
    }

    protected void drawSeparatorLine(PaintEvent e, Rectangle r) {
        // A dark line above and a light line below at alpha 10 etch the grey center line; alpha
        // goes back to 255 so later drawing with this GC is opaque.
        e.gc.setAlpha(10);
        e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
        e.gc.drawLine(r.x, r.height / 2 - 1, r.x + r.width, r.height / 2 - 1);
        e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_WHITE));
        e.gc.drawLine(r.x, r.height / 2 + 1, r.x + r.width, r.height / 2 + 1);
        e.gc.setAlpha(180);
        e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
        e.gc.drawLine(r.x, r.height / 2, r.x + r.width, r.height / 2);
        e.gc.setAlpha(255);
    }

    public void setText(String label) {
        if (fLabel.equals(label))
            return;
        fLabel = label;
        redraw();
    }

    public String getText() {
        return fLabel;
    }

    @Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
        GC gc = new GC(this);
        Point sz = gc.textExtent(fLabel);
        sz.x += fLabelInset;
        // Hints are ignored; the height is 1.5 times the text height, e.g. 14 gives 21, leaving
        // padding around the centered label.
        sz.y = sz.y * 3 / 2;
        gc.dispose();
        return sz;
    }

    @Override
	public String toString() {
        String name = getClass().getSimpleName();
        // An anonymous subclass has an empty simple name, so fall back to this class's name.
        if (name == null || name.length() == 0)
            name = "SectionView"; //$NON-NLS-1$
        return name + " {" + fLabel + "}"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
