package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A canvas which paints the plot curve of a script element together with a
 * label. The element and the label are set through setElement().
 */
public class CurveView extends Canvas implements PropertyListener {
	
	private ScriptElement fElement;
	private String fCurveLabel;
	
	private Font fSmallFont;
	private int fTextMargin;
	private Color fBackground;
	
	public CurveView(Composite parent, int textMargin) {
		super(parent, SWT.NONE);
		
		fTextMargin = textMargin;
		
		// set our own background colour that's a little lighter than default.
		Color bg = getBackground();
		// Blends each channel halfway toward white, e.g. 128 becomes (128 + 255) / 2 = 191. The
		// colour is created here, so it is disposed in the dispose listener.
		fBackground = new Color(getDisplay(), (bg.getRed() + 255) / 2, (bg.getGreen() + 255) / 2, (bg.getBlue() + 255) / 2);
		setBackground(fBackground);
				
		// set a small font to be used for drawing labels.
		FontData[] fontData = getFont().getFontData();
		// Uses 70% of the default font height, but never less than 7 points. For example, 12 gives
		// 84 / 10 = 8, and 9 gives 6, which is raised to 7.
		fSmallFont = new Font(getDisplay(), fontData[0].getName(), Math.max(7, (fontData[0].getHeight() * 7 / 10)), SWT.NONE);
		setFont(fSmallFont);
		
		// create the curve painter.
		final PlotCurvePainter curvePainter = new PlotCurvePainter(getDisplay(), fBackground.getRGB());
				
		// add the paint listener (always!)
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				// Nothing is painted until setElement() has supplied an element.
				if (fElement == null) return;
				
				try {
					GC gc = e.gc;
					
					// compute size of drawing area.
					Rectangle r = getBounds();
					// The horizontal margin is at least fTextMargin and grows to a tenth of the
					// width. For example, a width of 300 with fTextMargin 20 gives 30.
					int hm = Math.max(fTextMargin, r.width / 10);
					// The vertical margin is at least 15 and grows to a fifteenth of the height.
					// For example, a height of 300 gives 20.
					int vm = Math.max(15, r.height / 15);
					
					// getBounds() is relative to the parent, so x and y are replaced by the
					// margins to place the area inside this canvas.
					r.x = hm;
					r.y = vm;
					r.width -= 2 * hm;
					r.height -= 2 * vm;
					
					// paint the curve using the painter object.
					ScriptElement el = getEnabled() ? fElement : null;
					float markerPos = curvePainter.paintPlotCurve(fElement.getI18n(), CurveView.this, el, gc, r, hm, vm,
							0, 2, true, true, null);
					
					// create some space and paint a label over the curve.
					Point size = gc.stringExtent(fCurveLabel);
					
					gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
					gc.setBackground(getBackground());
					
					int x = fTextMargin - 5;
					int width = size.x + 10;
					int height = size.y + 10;
					int y;
					// The label goes near the top when the painter's returned position lies more
					// than three text heights down, and near the bottom otherwise. The drawString
					// branches below must use the same test.
					if (markerPos > 3 * size.y) {
						y = size.y - 5;
					} else {
						y = r.height + 2 * vm - 2 * size.y - 5;
					}
					
					// Draws five rectangles, each inset one pixel per side. Corner radius drops
					// from 4 to 0 and alpha rises 26, 52, 77, 103, 128, which softens the label
					// box's edge.
					for (int i = 4; i >= 0; i--) {
						gc.setAlpha(128 -i * 128 / 5);
						gc.fillRoundRectangle(x, y, width, height, i, i);
						x++;
						y++;
						width -= 2;
						height -= 2;
					}
					
					// Restores full opacity so the text is not drawn translucent.
					gc.setAlpha(255);
					if (markerPos > 3 * size.y) {
						gc.drawString(fCurveLabel, fTextMargin, size.y);
					} else {
						gc.drawString(fCurveLabel, fTextMargin, r.height + 2 * vm - 2* size.y);
					}
				} catch (Throwable th) {
					Logger.getLogger(CurveView.class).warn("Error while painting curve", th);
				}
			}
		});
		
		// add a dispose listener to get rid of the model if the view is destroyed.
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				// Detaches the property listener from the element before the owned font, colour
				// and painter are released.
				setElement(null, null);
				fSmallFont.dispose();
				fBackground.dispose();
				curvePainter.dispose();
			}
		});
	}

	/**
	 * Prefers a scaled 100 x 80, and each explicit hint overrides its own dimension independently.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point scaled = WidgetFactory.getScaledSize(100, 80);
		if (wHint != SWT.DEFAULT) scaled.x = wHint;
		if (hHint != SWT.DEFAULT) scaled.y = hHint;
		return scaled;
	}
	
	/**
	 * The listener moves only when the element actually changes, and null just detaches. The label
	 * is always replaced and the canvas always redrawn.
	 */
	public void setElement(ScriptElement element, String curveLabel) {
		if (fElement != element) {
			if (fElement != null) {
				fElement.removePropertyListener(this);
			}
			
			fElement = element;
			
			if (fElement != null) {
				fElement.addPropertyListener(this);
			}
		}
		
		fCurveLabel = curveLabel;
		
		redraw();
	}
	
	public void propertyAboutToChange(PropertyEvent event) {
		// nothing to do.
	}

	public void propertyChanged(PropertyEvent event) {
		switch (event.getPropertyID()) {
		// Property 11 triggers a redraw only when the event comes from the document. The IDs
		// listed below always redraw, and all others are ignored.
		case PropertyIDs.PLOT:
			// only relevant if the change happened on the document itself.
			if (event.getPropertyContainer() instanceof ScriptDocument) {
				redraw();
			}
			break;
		case PropertyIDs.IMPULSE_DIRECTION:
		case PropertyIDs.PLOT_POINT_ONE_DIRECTION:
		case PropertyIDs.MID_POINT_DIRECTION:
		case PropertyIDs.KLIMAX_DIRECTION:
		case PropertyIDs.PLOT_POINT_TWO_DIRECTION:
		case PropertyIDs.PLOT_COLOR:
		case PropertyIDs.OLD_LIVE_QUALITY:
		case PropertyIDs.LAST_TWIST_DIRECTION:
		case PropertyIDs.PINCH_POINT_ONE_DIRECTION:
		case PropertyIDs.PINCH_POINT_TWO_DIRECTION:
			redraw();
			break;
		default:
			break;
		}
		
	}
	
}
