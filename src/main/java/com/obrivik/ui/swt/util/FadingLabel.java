package com.obrivik.ui.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A one-line label; text that does not fit fades out at the right edge instead of being cut off.
 */
public class FadingLabel extends Canvas {

	private String fText = ""; //$NON-NLS-1$

	public FadingLabel(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
	}

	public void setText(String text) {
		fText = text != null ? text : ""; //$NON-NLS-1$
		redraw();
	}

	public String getText() {
		return fText;
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		gc.setFont(getFont());
		Point size = gc.textExtent(fText);
		// An empty label keeps the height of one line.
		size.y = Math.max(size.y, gc.getFontMetrics().getHeight());
		gc.dispose();
		if (wHint != SWT.DEFAULT) {
			size.x = wHint;
		}
		if (hHint != SWT.DEFAULT) {
			size.y = hHint;
		}
		return size;
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		gc.setFont(getFont());
		gc.setForeground(getForeground());
		Point extent = gc.textExtent(fText);
		gc.drawString(fText, area.x, area.y + (area.height - extent.y) / 2, true);
		if (extent.x <= area.width) {
			return;
		}
		// A gradient from transparent to the background colour over the last characters.
		int fade = Math.min(area.width, Math.max(WidgetFactory.getScaledSize(24), extent.y * 2));
		int x = area.x + area.width - fade;
		Color background = getBackground();
		Pattern pattern = new Pattern(getDisplay(), x, 0, area.x + area.width, 0, background, 0, background, 255);
		gc.setBackgroundPattern(pattern);
		gc.fillRectangle(x, area.y, fade, area.height);
		gc.setBackgroundPattern(null);
		pattern.dispose();
	}
}
