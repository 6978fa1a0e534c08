/*
 * Draws a button on a Canvas and keeps hover and click bits in fState, repainting on every change.
 * It sends widgetSelected to its SelectionListeners on mouse down. Painting runs from the SWT
 * paint listener through paint(Event), then paint(gc, area, event, state), then the empty
 * paint(gc, area, state) that subclasses fill in. The colour helpers derive the background and
 * outline from the widget background, shifted by the state bits. getDragImage renders the button
 * offscreen and cuts it to a rounded shape through an alpha mask.
 */
package com.obrivik.ui.swt.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Special implementation of a buton which renders outlined buttons using the SWT GC
 */
public class CustomButton extends Canvas {

	/**
	 * These are bit flags that are combined with OR, so hovered plus clicked gives 3 and kNormal
	 * means no bits are set.
	 */
	protected static final int kNormal = 0;
	protected static final int kHovered = (1 << 0);
	protected static final int kClicked = (1 << 1);


	private int fState;
	/**
	 * The list stays null until the first listener is added, and it goes back to null when the
	 * last one is removed.
	 */
	private List<SelectionListener> fListeners;

	public CustomButton(Composite parent, int style) {
		super(parent, style);

		fState = kNormal;

		// hook needed listeners
		final MouseListener mouseListener = new MouseListener() {
			public void mouseUp(MouseEvent e) {
				CustomButton.this.mouseUp(e);
			}

			public void mouseDown(MouseEvent e) {
				CustomButton.this.mouseDown(e);
			}

			public void mouseDoubleClick(MouseEvent e) {
				CustomButton.this.mouseDoubleClick(e);
			}
		};
		addMouseListener(mouseListener);

		final MouseTrackListener mouseTrackListener = new MouseTrackListener() {

			public void mouseHover(MouseEvent e) {
			}

			public void mouseExit(MouseEvent e) {
				CustomButton.this.mouseExit(e);
			}

			public void mouseEnter(MouseEvent e) {
				CustomButton.this.mouseEnter(e);
			}
		};
		addMouseTrackListener(mouseTrackListener);

		final Listener paintListener = new Listener() {
			public void handleEvent(Event event) {
				CustomButton.this.paint(event);
			}
		};
		addListener(SWT.Paint, paintListener);

		// On dispose this removes the mouse, track and paint listeners, and then this dispose
		// listener itself.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				CustomButton.this.removeDisposeListener(this);
				CustomButton.this.removeMouseListener(mouseListener);
				CustomButton.this.removeMouseTrackListener(mouseTrackListener);
				CustomButton.this.removeListener(SWT.Paint, paintListener);
			}
		});

		setForeground(WidgetFactory.getDefaultLabelColor());
	}

	/**
	 * The early return skips a redraw when no bit actually changes.
	 */
	public final void setState(int state) {
		if (fState == state) {
			return;
		}
		fState = state;
		redraw();
	}

	protected final int getState() {
		return fState;
	}

	/**
	 * Hovered adds 10 to each channel and clicked subtracts 25, so both together give -15. For
	 * example, a 240,240,240 background comes out as 225,225,225. The caller must dispose the new
	 * Color.
	 */
	protected Color createBGForState(GC gc, int state) {
		int adjustBy = 0;
		if ((state & kHovered) != 0) {
			adjustBy = adjustBy + 10;
		}
		if ((state & kClicked) != 0) {
			adjustBy = adjustBy - 25;
		}
		Color baseColor = getBackground();
		return new Color(gc.getDevice(),
				clampColor(baseColor.getRed() + adjustBy),
				clampColor(baseColor.getGreen() + adjustBy),
				clampColor(baseColor.getBlue() + adjustBy));
	}

	/**
	 * The base offset depends on the theme and on enabled state. For example, on a non-MACOS theme
	 * with an enabled button and a grey background of 240, the outline is 130, or 140 when
	 * hovered.
	 */
	protected Color createOutlineForState(GC gc, int state) {
		final int baseOffset;
		switch (WidgetFactory.getWidgetTheme()) {
		case MACOS:
			if (getEnabled()) {
				baseOffset = -80;
			} else {
				baseOffset = -50;
			}
			break;
		default:
			if (getEnabled()) {
				baseOffset = -110;
			} else {
				baseOffset = -60;
			}
			break;

		}
		int adjustBy = baseOffset;

		if ((state & kHovered) != 0) {
			adjustBy = adjustBy + 10;
		}
		if ((state & kClicked) != 0) {
			adjustBy = adjustBy - 25;
		}
		Color baseColor = getBackground();
		int r = baseColor.getRed() + adjustBy;
		int g = baseColor.getGreen() + adjustBy;
		int b = baseColor.getBlue() + adjustBy;
		// With focus, each channel is averaged with the list-selection colour before clamping. For
		// example, r = 130 and a selection red of 50 give 90.
		if (isFocusControl()) {
			Color c2 = gc.getDevice().getSystemColor(SWT.COLOR_LIST_SELECTION);
			r = (r + c2.getRed()) / 2;
			g = (g + c2.getGreen()) / 2;
			b = (b + c2.getBlue()) / 2;
		}
		return new Color(gc.getDevice(),
				clampColor(r),
				clampColor(g),
				clampColor(b));
	}

	protected void paint(Event event) {
		Rectangle area = this.getClientArea();

		paint(event.gc, area, event, fState);
	}

	/**
	 * This overload drops the event. getDragImage calls it with a null event, so overrides must
	 * accept null.
	 */
	protected void paint(GC gc, Rectangle area, Event event, int state) {
		paint(gc, area, state);
	}

	/**
	 * Paints the button for the state; subclasses that need no event override this one.
	 */
	protected void paint(GC gc, Rectangle area, int state) {
	}

	/**
	 * Enter, exit and up update the bits even when the button is disabled. Only mouseDown checks
	 * isEnabled.
	 */
	protected void mouseEnter(MouseEvent e) {
		setState(fState | kHovered);
	}

	protected void mouseExit(MouseEvent e) {
		setState(fState & ~kHovered);
	}

	protected void mouseUp(MouseEvent e) {
		setState(fState & ~kClicked);
	}

	protected void mouseDown(MouseEvent e) {
		if (!isEnabled()) {
			return;
		}

		// The click bit is set before the listeners run. The dispatch then walks a copy of the
		// list, so a listener may remove itself during the call.
		setState(fState | kClicked);

		if (fListeners != null) {
			Event swtEvent = new Event();
			swtEvent.type = SWT.Selection;
			swtEvent.widget = this;
			SelectionEvent event = new SelectionEvent(swtEvent);
			Iterator<SelectionListener> it = new ArrayList<SelectionListener>(fListeners).iterator();
			while (it.hasNext()) {
				SelectionListener listener = it.next();
				listener.widgetSelected(event);
			}
		}
	}

	protected void mouseDoubleClick(MouseEvent e) {
		// A double click counts as a second press, so listeners get widgetSelected again.
		mouseDown(e);
	}

	/**
	 * Callback for disposed
	 */
	protected void disposed() {
	}

	/**
	 * Builds a 32-bit image with a direct palette (red 0xFF0000, green 0xFF00, blue 0xFF). Every
	 * pixel is set to fillValue and every alpha to alphaValue, one row at a time.
	 */
	private ImageData getImageData(int width, int height, int fillValue, byte alphaValue) {
		// Create the image data
		ImageData imageData = new ImageData(width, height, 32, new PaletteData(0xFF0000, 0xFF00, 0xFF));

		int[] fillRow = new int[imageData.width];
		byte[] alphaRow = new byte[imageData.width];
		for (int i = 0; i < imageData.width; i++) {
			fillRow[i] = fillValue;
			alphaRow[i] = alphaValue;
		}
		for (int i = 0; i < imageData.height; i++) {
			imageData.setPixels(0, i, imageData.width, fillRow, 0);
			imageData.setAlphas(0, i, imageData.width, alphaRow, 0);
		}
		return imageData;
	}

	/**
	 * The caller owns the returned Image and must dispose it. The temporary mask and backdrop
	 * images are disposed before it returns.
	 */
	public Image getDragImage() {
		Rectangle bounds = getClientArea();

		ImageData maskData = getImageData(bounds.width, bounds.height, 0, (byte) 255);
		Image mask = new Image(getDisplay(), maskData);

		// Create the mask data
		GC maskGC = new GC(mask);
		maskGC.setAdvanced(true);
		maskGC.setAntialias(SWT.ON);
		maskGC.setAlpha(255);
		maskGC.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// The fill uses a corner radius equal to the height, which gives a pill of white drawn
		// over the black mask.
		maskGC.fillRoundRectangle(bounds.x, bounds.y, bounds.width, bounds.height, bounds.height, bounds.height);

		int state = kNormal;
		Color bg = createBGForState(maskGC, state);
		// The normal-state background is darkened by 30 per channel and packed as 0xRRGGBB. For
		// example, 240,240,240 becomes 210,210,210, which is 0xD2D2D2.
		int bgFillValue = clampColor(bg.getRed() - 30) << 16 | clampColor(bg.getGreen() - 30) << 8 | clampColor(bg.getBlue() - 30);
		bg.dispose();

		maskGC.dispose();

		ImageData fill = mask.getImageData();
		ImageData maskForDraw = getImageData(bounds.width, bounds.height, bgFillValue, (byte) 255);
		Image backdrop = new Image(getDisplay(), maskForDraw);
		GC gcForDraw = new GC(backdrop);
		gcForDraw.setAdvanced(true);
		gcForDraw.setAntialias(SWT.ON);
		gcForDraw.setAlpha(255);

		// The button paints in normal state onto the darkened backdrop, with a null event.
		paint(gcForDraw, bounds, null, state);
		gcForDraw.dispose();

		ImageData maskedDrawData = backdrop.getImageData();
		ImageData imageData = (ImageData) maskedDrawData.clone();

		// This code scans through the image row by row, getting the pixels for both
		// images and combining the alpha values.
		int[] row = new int[imageData.width];
		byte[] alphaRow = new byte[imageData.width];
		for (int i = 0; i < imageData.height; i++) {
			maskedDrawData.getPixels(0, i, imageData.width, row, 0);
			imageData.setPixels(0, i, imageData.width, row, 0);
			fill.getPixels(0, i, imageData.width, row, 0);
			for (int j = 0; j < imageData.width; j++) {
				// The low byte of each mask pixel becomes the alpha of the same drawn pixel, so
				// the shape of the pill cuts out the button.
				alphaRow[j] = (byte) (row[j] & 0xFF);
			}
			imageData.setAlphas(0, i, imageData.width, alphaRow, 0);
		}

		mask.dispose();
		backdrop.dispose();

		return new Image(getDisplay(), imageData);
	}

	/**
	 * Adds the listener to the collection of listeners who will be notified when
	 * the control is selected by the user, by sending it one of the messages
	 * defined in the <code>SelectionListener</code> interface.
	 *
	 * @param listener the listener which should be notified
	 * @exception RuntimeException if the listener was already added
	 * @see SelectionListener
	 * @see #removeSelectionListener
	 * @see SelectionEvent
	 */
	public final void addSelectionListener(SelectionListener listener) {
		// The first add creates the list. Adding a listener that is already present throws.
		if (fListeners == null) {
			fListeners = new ArrayList<SelectionListener>();
		} else if (fListeners.contains(listener)) {
			throw new RuntimeException("SelectionListener " + listener + " tried to add itself again to " + this + ".");
		}
		fListeners.add(listener);
	}

	public final void removeSelectionListener(SelectionListener listener) {
		// Removing a listener that was never added throws.
		if (fListeners == null || !fListeners.contains(listener)) {
			throw new RuntimeException("Listener " + listener + " tried to remove itself from " + this + ", but was not attached.");
		}
		fListeners.remove(listener);
		if (fListeners.size() == 0) {
			fListeners = null;
		}
	}

	public void setVisible(boolean visible) {
		// This writes the field directly, without setState and without a redraw, so a hover or
		// click bit from before the change does not carry over.
		fState = kNormal;
		super.setVisible(visible);
	}

	/**
	 * Clamps a value into 0..255, so for example -20 becomes 0 and 270 becomes 255.
	 */
	protected int clampColor(int c) {
		c = Math.min(255, c);
		c = Math.max(0, c);
		return c;
	}

}
