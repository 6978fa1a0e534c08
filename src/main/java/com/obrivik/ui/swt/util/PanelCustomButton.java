package com.obrivik.ui.swt.util;

import com.obrivik.ui.swt.mainpanels.PanelButton;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Standard implementation of a custom button using the {@link PanelButton}
 * implementation.
 */
public class PanelCustomButton extends CustomButton implements CompositePartContainer {

	private PanelButton fPanelButton;
	private Color fSymbolColor;

	/**
	 * Creates a new PanelButton with the given style and the given type of icon.
	 * @param parent parent {@link Composite}
	 * @param style SWT style
	 * @param iconType the type of icon to use for this button
	 */
	public PanelCustomButton(Composite parent, int style, PanelButton.IconType iconType) {
		super(parent, style);
		fPanelButton = new PanelButton(this, null, iconType, PanelButton.Direction.LABEL_RIGHT_OF_ICON);
		fSymbolColor = getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent event) {
				// Keeps the panel button filling the whole client area after every resize.
				fPanelButton.setBounds(getClientArea());
			}
		});
	}

	@Override
	protected void disposed() {
		fPanelButton.dispose();
	}

	@Override
	protected void paint(GC paintGC, Rectangle trim, Event event, int state) {
		// Uses advanced graphics with antialiasing so the icon edges are drawn smooth. The GC's
		// current background is handed on as the panel's background.
		paintGC.setAdvanced(true);
		paintGC.setAntialias(SWT.ON);
		fPanelButton.paint(paintGC, paintGC.getBackground(), fSymbolColor, trim, event, state);
	}

	/**
 	 * Computes the size of the PanelCustomButton
	 */
	@Override
	public Point computeSize(int width, int height, boolean changed) {
		Point size;
		// If measuring fails for any reason, including Errors, the size falls back to 16x16.
		try {
			GC gc = new GC(this);
			try {
				size = fPanelButton.getMinimumSize(gc);
			} finally {
				gc.dispose();
			}
		} catch (Throwable e) {
			size = new Point(16,16);
		}
		// An explicit width or height hint replaces the measured value. SWT.DEFAULT keeps the
		// measured one.
		if (width != SWT.DEFAULT) {
			size.x = width;
		}
		if (height != SWT.DEFAULT) {
			size.y = height;
		}

		return size;
	}

	/**
	 * Sets the type of icon this {@link PanelCustomButton} will be showing
	 * @param iconType the type of icon this {@link PanelCustomButton} will be showing
	 */
	public void setIconType(PanelButton.IconType iconType) {
		fPanelButton.setIconType(iconType);
	}

	/**
	 * Sets a specific {@link Color} to use for drawing the icon
	 * @param color a specific {@link Color} to use for drawing the icon
	 */
	public void setSymbolColor(Color color) {
		fSymbolColor = color;
	}

	/**
	 * Sets a specific inset of the icon
	 * @param inset a specific inset of the icon
	 */
	public void setSymbolInset(int inset) {
		fPanelButton.setIconInset(inset);
	}


	@Override
	public void redraw(int x, int y, int width, int height) {
		// Passing true also redraws the children in that area.
		redraw(x, y, width, height, true);
	}

	@Override
	public void scheduleItemLayout() {
		// The layout runs later on the display thread, not inside the caller's stack.
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				layout();
			}
		});
	}

	@Override
	public void toolTipTextChanged(CompositePart part) {
		ToolTipUtils.setOptionalToolTip(part.getToolTipText(),this);
	}

	@Override
	public Device getDevice() {
		return getDisplay();
	}

	@Override
	public final Composite getComposite() {
		return this;
	}
}
