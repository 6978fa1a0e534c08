/*
 * Draws a small round menu button and connects a drop-down menu to it. The paint listener centers
 * a square in the control and fills three layers: a dark-gray ring, a background-colored disc,
 * then a darker gradient or flat disc. It then draws three horizontal lines in the foreground
 * color. Each layer shrinks one rectangle in place, and paintArrow trims it further before
 * drawing. computeSize keeps the widget square, at 21 pixels unless hints say otherwise.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.jface.action.MenuManager;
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

public class PanelMenuButton extends Canvas {
	/**
	 * Created and attached in the constructor; getMenuManager hands it out so callers can fill the
	 * menu.
	 */
	private DropDownMenuManager fMenuManager;
	
	public PanelMenuButton(Composite parent) {
		this(parent, SWT.NONE);
	}
	
	public PanelMenuButton(Composite parent, int style) {
		super(parent, style);
		addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
				final GC gc = e.gc;
				gc.setAdvanced(true);
				gc.setAntialias(SWT.ON);
				// getBounds is in parent coordinates, so x and y are reset to draw from the
				// control's own origin.
				final Rectangle bounds = getBounds();
				bounds.x = 0;
				bounds.y = 0;
				// Centers the largest square, e.g. 30x20 bounds give x=(30-20)/2=5 and width 20.
				if (bounds.width < bounds.height) {
					bounds.y = (bounds.height - bounds.width) / 2;
					bounds.height = bounds.width;
				}
				else if (bounds.height < bounds.width) {
					bounds.x = (bounds.width - bounds.height) / 2;
					bounds.width = bounds.height;
				}
				
				// These are the control's colors at paint start, saved because the ring step
				// overwrites the GC background.
				final Color bkColor = gc.getBackground();
				final Color fgColor = gc.getForeground();
				final int ringWidth = 1;
				
				//RING
				gc.setBackground(e.display.getSystemColor(SWT.COLOR_DARK_GRAY));
				gc.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);
				// Too small for another one-pixel inset, so the arrow is drawn on what is left and
				// the remaining layers are skipped.
				if (bounds.width < ringWidth * 2 || bounds.height < ringWidth * 2) {
					paintArrow(gc, bounds, fgColor);
					return;
				}
				bounds.x += ringWidth;
				bounds.y += ringWidth;
				bounds.width -= ringWidth * 2;
				bounds.height -= ringWidth * 2;
				
				//ANNULUS
				//draws to exterior border of annulus stroke
				gc.setBackground(bkColor);
				// A background disc one pixel inside the ring leaves a one-pixel dark outline
				// around the edge.
				gc.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);
				if (bounds.width < ringWidth * 2 || bounds.height < ringWidth * 2) {
					paintArrow(gc, bounds, fgColor);
					return;
				}
				bounds.x += ringWidth;
				bounds.y += ringWidth;
				bounds.width -= ringWidth * 2;
				bounds.height -= ringWidth * 2;
				
				//FILL
				//dark gradient fill, lighter at the top
				final Color shadowColor = new Color(e.display, 
						Math.max(0, bkColor.getRed() - 40),
						Math.max(0, bkColor.getGreen() - 40),
						Math.max(0, bkColor.getBlue() - 40)
				);
				
				// The shadow is the background darkened by 40 per component, clamped at 0. With
				// advanced graphics, a vertical pattern blends from 15 lighter at the top (clamped
				// at 255) down to the shadow.
				if (gc.getAdvanced() == true) {
					Color topColor = new Color(e.display,
							Math.min(255, bkColor.getRed() + 15),
							Math.min(255, bkColor.getGreen() + 15),
							Math.min(255, bkColor.getBlue() + 15)
					);
					
					final Pattern pattern = new Pattern(gc.getDevice(), bounds.x, bounds.y,
							bounds.x, bounds.y + bounds.height, topColor, shadowColor);
					gc.setBackgroundPattern(pattern);
					gc.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);
					// The pattern is cleared from the GC before it is disposed, so the GC holds no
					// disposed resource.
					gc.setBackgroundPattern(null);
					pattern.dispose();
					topColor.dispose();
				}
				else {
					//flat color fill
					gc.setBackground(shadowColor);
					gc.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);
				}
				
				// shadowColor is allocated on every paint and is freed here for both branches.
				shadowColor.dispose();
				
				paintArrow(gc, bounds, fgColor);
			}
			
			private void paintArrow(GC gc, org.eclipse.swt.graphics.Rectangle bounds, Color fgColor) {
				//ARROW
				gc.setForeground(fgColor);
				final int steps = 4;
				// Insets by a quarter of the smaller side. At the default 21x21 the rings leave
				// 2,2,17,17, so cellSize is 4, x becomes 6 and width 17-9=8. The lines land at
				// y=6, 10 and 14.
				int cellSize = Math.min(bounds.width / steps, bounds.height / steps);
				bounds.x += cellSize;
				bounds.width -= cellSize * 2 + 1;
				bounds.y += cellSize;
				bounds.height -= cellSize * 2 + 1;
				bounds.height = (bounds.height * 2 + 1) / 2;
				
				//top line
				gc.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
				//middle line
				gc.drawLine(bounds.x, bounds.y + (bounds.height + 1) / 2,
						bounds.x + bounds.width, bounds.y + (bounds.height + 1) / 2);
				//bottom line
				gc.drawLine(bounds.x, bounds.y + bounds.height, bounds.x + bounds.width,
						bounds.y + bounds.height);
				
			}
		});
		
		fMenuManager = new DropDownMenuManager();
		fMenuManager.attachTo(this);
	}
	
	public final MenuManager getMenuManager() {
		return fMenuManager;
	}
	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Each given hint overrides its axis, then the smaller axis wins, e.g. wHint 40 with
		// default height gives 21x21.
		Point prefSize = new Point(21, 21);
		if (wHint != SWT.DEFAULT) prefSize.x = wHint;
		if (hHint != SWT.DEFAULT) prefSize.y = hHint;
		int size = Math.min(prefSize.x, prefSize.y);
		prefSize.x = size;
		prefSize.y = size;
		return prefSize;
	}
}
