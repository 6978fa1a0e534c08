/*
 * Draws a small special-offer image in a canvas while the feature set is in free mode and
 * CouponUtils allows the end-of-trial offer. It opens the offer dialog when a press on the control
 * is followed by a release inside it. A feature set listener toggles fShowCoupon, which marks the
 * control's size as stale and repaints. Painting and size computation load the image on first
 * need, with at most one attempt. Disposal removes the mouse and feature set listeners and
 * disposes the image.
 */
package com.obrivik.ui.swt;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.dialogs.CouponUtils;
import com.obrivik.ui.swt.dialogs.EndOfTrialSpecialOfferDialog;
import com.obrivik.validation.FeatureSet;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows a clickable end-of-trial special offer image while in free mode.
 */
public class CouponLinkView extends Canvas {
    private final I18n fI18n;
    /**
     * Set on press, then read and cleared on release, so a click counts only when the press
     * reached this control.
     */
    private boolean fMouseDown = false;
    private boolean fShowCoupon = false;
    /**
     * Set before the load attempt, so a failed load is not retried on every paint or size query;
     * fImage then stays null.
     */
    private boolean fImageLoaded = false;
    /**
     * Owned by this view and replaced only through setImage, which disposes the previous image.
     */
    private Image fImage;

    public CouponLinkView(Composite parent, int style, I18n i18n) {
        super(parent, style);
        
        fI18n = i18n;

        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                // Nothing is drawn while the coupon is hidden or when the image failed to load.
                if (fShowCoupon) {
                    loadImageIfNecessary();
                    if (fImage != null) {
                        e.gc.drawImage(fImage, 0, 0);
                    }
                }
            }
        });
        
        FeatureSet.ListenerAdapter listener = new FeatureSet.ListenerAdapter() {
            @Override
            public void modeChanged(FeatureSet featureSet, FeatureSet.Mode oldMode, FeatureSet.Mode mode) {
                setShowCoupon(mode == FeatureSet.Mode.FREE && CouponUtils.showEndOfTrialSpecialOffer(false));
            }
        };
        FeatureSet featureSet = ObriVik.getFeatureSet();
        featureSet.addListener(listener);
        // Called once by hand with a null old mode, so the initial visibility matches the current
        // mode.
        listener.modeChanged(featureSet, null, featureSet.getMode());

        MouseEventHandler mouseHandler = new MouseEventHandler();
        addMouseListener(mouseHandler);
        addMouseMoveListener(mouseHandler);
        addMouseTrackListener(mouseHandler);

        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                removeMouseListener(mouseHandler);
                removeMouseMoveListener(mouseHandler);
                removeMouseTrackListener(mouseHandler);
                featureSet.removeListener(listener);
                // Disposes the image; the isDisposed check in setImage keeps it from redrawing the
                // dying widget.
                setImage(null);
            }
        });
    }
    
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        int width = 0, height = 0;
        if (fShowCoupon) {
            loadImageIfNecessary();
            if (fImage != null) {
                Rectangle bounds = fImage.getBounds();
                width = bounds.width;
                height = bounds.height;
            }
        }
        if (wHint != SWT.DEFAULT) {
            width = wHint;
        }
        if (hHint != SWT.DEFAULT) {
            height = hHint;
        }
        return new Point(width, height);
    }
    
    final void setShowCoupon(boolean showCoupon) {
        // A repeated value is a no-op. Otherwise the shell is told this control's cached size is
        // stale, so the next layout asks computeSize again.
        if (showCoupon == fShowCoupon)
            return;
        fShowCoupon = showCoupon;
        getShell().changed(new Control[] { this });
        redraw();
    }
    
    private void loadImageIfNecessary() {
        if (fImageLoaded)
            return;

        fImageLoaded = true;
        try {
            // The image path is resolved relative to this class's package.
            setImage(ImageDescriptor.createFromFile(
                    CouponLinkView.class,
                    "images/end-of-trial-special-small.png").createImage());
        } catch (Exception e) {
            Logger.getLogger(CouponLinkView.class).error("Unable to load end-of-trial-special image.", e);
        }
    }

    private void mouseDown() {
        fMouseDown = true;
    }

    private void mouseUp(boolean onControl) {
        // Pending paints are flushed before any modal dialog opens.
        update();
        boolean wasMouseDown = fMouseDown;
        fMouseDown = false;
        
        // The dialog opens only when a press was seen, the release lies inside the control, and
        // the dialog reports itself valid.
        if (wasMouseDown && onControl) {
            EndOfTrialSpecialOfferDialog dialog = new EndOfTrialSpecialOfferDialog(getShell(), fI18n);
            if (dialog.isValid()) {
                dialog.open();
            }
        }
    }
    
    private void mouseEnter() {
    }

    private void mouseExit() {
    }
    
    private void setImage(Image image) {
        if (fImage != null)
            fImage.dispose();
        fImage = image;
        if (!isDisposed())
            redraw();
    }
    
    class MouseEventHandler implements MouseListener, MouseTrackListener, MouseMoveListener {
        public void mouseUp(MouseEvent e) {
            Rectangle bounds = getBounds();
            // getBounds is in parent coordinates while event positions are relative to the
            // control, so the rectangle is moved to the origin before the hit test.
            bounds.x = 0;
            bounds.y = 0;
            CouponLinkView.this.mouseUp(bounds.contains(e.x, e.y));
        }

        public void mouseDown(MouseEvent e) {
            CouponLinkView.this.mouseDown();
        }

        public void mouseDoubleClick(MouseEvent e) {
        }

        public void mouseMove(MouseEvent e) {
        }

        public void mouseHover(MouseEvent e) {
        }

        public void mouseEnter(MouseEvent e) {
            CouponLinkView.this.mouseEnter();
        }

        public void mouseExit(MouseEvent e) {
            CouponLinkView.this.mouseExit();
        }
    }
}
