package com.obrivik.ui.swt.references;

import com.obrivik.ui.swt.util.ImageUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the image of the selected reference, scaled to fit and centred. A file that is no image
 * shows nothing, and hasImage() then returns false.
 */
class ReferencePreview extends Canvas {

	private String fPath;
	private Image fImage;

	ReferencePreview(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				paint(e);
			}
		});
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				disposeImage();
			}
		});
	}

	/**
	 * Loads the image of the file; null clears the preview.
	 */
	void setFile(String path) {
		if (path == null ? fPath == null : path.equals(fPath)) {
			return;
		}
		fPath = path;
		disposeImage();
		if (path != null) {
			ImageData data = ImageUtils.loadImageData(path);
			if (data != null) {
				fImage = new Image(getDisplay(), data);
			}
		}
		redraw();
	}

	boolean hasImage() {
		return fImage != null;
	}

	private void paint(PaintEvent e) {
		if (fImage == null) {
			return;
		}
		Rectangle area = getClientArea();
		Rectangle bounds = fImage.getBounds();
		if (area.width <= 0 || area.height <= 0 || bounds.width <= 0 || bounds.height <= 0) {
			return;
		}
		// Fits the image into the area; small images are not enlarged.
		double zoom = Math.min(1.0, Math.min((double) area.width / bounds.width, (double) area.height / bounds.height));
		int w = Math.max(1, (int) Math.round(bounds.width * zoom));
		int h = Math.max(1, (int) Math.round(bounds.height * zoom));
		int x = area.x + (area.width - w) / 2;
		int y = area.y + (area.height - h) / 2;
		e.gc.setInterpolation(SWT.HIGH);
		e.gc.drawImage(fImage, 0, 0, bounds.width, bounds.height, x, y, w, h);
	}

	private void disposeImage() {
		if (fImage != null) {
			fImage.dispose();
			fImage = null;
		}
	}
}
