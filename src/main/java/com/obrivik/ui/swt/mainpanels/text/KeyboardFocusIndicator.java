/*
 * Paints a translucent focus frame around one or more composites while focus indication is
 * switched on. The constructor picks a platform-dependent system color and registers the first
 * composite. addToComposite registers further composites and removes the paint listener from each
 * one when it is disposed. setFocusIndication toggles the shared fHasFocus flag and redraws each
 * live registered composite. paintControl draws the frame shifted by fDrawingOffset, and
 * setDrawingOffset invalidates only the primary composite.
 */
package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.ui.swt.ObriVik;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Keyboard focus indicator to be attached to a Composite.
 */
public class KeyboardFocusIndicator implements PaintListener {

	// Parameters
	public static final int FOCUS_FRAME_WIDTH = 3;

	// References
	private final Composite fComposite;

	// State
	protected final Color fFocusColor;
	/**
	 * Applied to every composite this listener paints, not only the one passed to the constructor.
	 */
	private final Point fDrawingOffset;
	protected boolean fHasFocus;
	private final List<Composite> fComposites;

	public KeyboardFocusIndicator(Composite composite) {
		fComposite = composite;
		if (ObriVik.runsOnMacOSX()) {
			fFocusColor = composite.getDisplay().getSystemColor(SWT.COLOR_TITLE_BACKGROUND);
		} else {
			fFocusColor = composite.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION);
		}
		fDrawingOffset = new Point(0, 0);
		fComposites = new ArrayList<Composite>();
		addToComposite(composite);
	}

	protected void disposed(final Composite composite) {
		composite.removePaintListener(this);
	}

	public void addToComposite(final Composite composite) {
		fComposites.add(composite);
		composite.addPaintListener(this);
		composite.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				disposed(composite);
				// The dispose listener also unregisters itself, so nothing stays attached to the
				// disposed composite.
				composite.removeDisposeListener(this);
			}
		});
	}

	/*
	 * The offset is the drawing offset, e.g. the outline
	 * might have a left border.
	 *
	 * While the vertical offset stays zero, only narrow strips
	 * at the left and right are redrawn.
	 */
	public void setDrawingOffset(int x, int y) {
		// Redraw the left and right columns of the left and right border lines.
		if (y != 0 || fDrawingOffset.y != 0) {
			// A vertical shift moves the top and bottom frame lines, so the whole composite has to
			// be repainted.
			fComposite.redraw();
		} else {
			// With both the old and new vertical offsets at zero, only the vertical strips change.
			// For example, with a client area at x 0 and width 100, moving from x 0 to x 5
			// repaints 3-pixel strips at 0, 97, 5 and 102.
			Rectangle clientArea = fComposite.getClientArea();
			fComposite.redraw(fDrawingOffset.x + clientArea.x, clientArea.y, FOCUS_FRAME_WIDTH, clientArea.height, false);
			fComposite.redraw(fDrawingOffset.x + clientArea.x + clientArea.width - FOCUS_FRAME_WIDTH, clientArea.y, FOCUS_FRAME_WIDTH, clientArea.height, false);
			fComposite.redraw(x + clientArea.x, clientArea.y, FOCUS_FRAME_WIDTH, clientArea.height, false);
			fComposite.redraw(x + clientArea.x + clientArea.width - FOCUS_FRAME_WIDTH, clientArea.y, FOCUS_FRAME_WIDTH, clientArea.height, false);
		}
		// The offset is stored only after the old strips are invalidated, because the first two
		// redraw calls need the previous value.
		fDrawingOffset.x = x;
		fDrawingOffset.y = y;
	}

	public void setFocusIndication(boolean showFocus) {
		// Skips the repaint when the state does not change.
		if (fHasFocus == showFocus) {
			return;
		}
		fHasFocus = showFocus;

		for (Composite composite : fComposites) {
			// Disposed composites are never removed from fComposites, so they must be skipped
			// here.
			if (!composite.isDisposed()) {
				composite.redraw();
			}
		}
	}

	@Override
	public void paintControl(PaintEvent event) {
		if (!fHasFocus || !(event.widget instanceof Composite)) {
			return;
		}

		Composite composite = (Composite) event.widget;
		// Alpha blending needs advanced graphics, so the caller's mode is saved and then restored
		// at the end.
		boolean advanced = event.gc.getAdvanced();
		event.gc.setAdvanced(true);

		Rectangle bounds = getBoundsForComposite(composite);
		event.gc.setForeground(fFocusColor);
		// Each inner ring is inset by one pixel on every side and uses half the alpha of the ring
		// outside it, giving 128, 64 and 32 for a width of 3.
		int alpha = 128;
		for (int i = 0; i < FOCUS_FRAME_WIDTH; i++) {
			event.gc.setAlpha(alpha);
			event.gc.drawRectangle(fDrawingOffset.x + bounds.x + i, fDrawingOffset.y + bounds.y + i, bounds.width - 1 - i * 2, bounds.height - 1 - i * 2);
			alpha = alpha / 2;
		}

		event.gc.setAdvanced(advanced);
	}

	/**
	 * Subclasses can override this to frame a region other than the client area.
	 */
	protected Rectangle getBoundsForComposite(Composite composite) {
		return composite.getClientArea();
	}

}
