/*
 * Lays its children side by side, each sized to the full composite, and slides them horizontally
 * so one visible child fills the view. showControl records the new index and starts an animation
 * timer from the old offset. Each animation tick repositions the children, and the timer clears
 * itself at 100 percent. While a timer exists, layout skips positioning so it does not fight the
 * animation. Hidden children take no slot and are parked off to the left.
 */
package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.ui.swt.util.AnimationTimer;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Splits the area among its children and moves around to flip between controls
 */
public class SlidingComposite extends Composite {
    /**
     * Index into getChildren(), counting hidden children too; offsets are worked out from the
     * visible ones before it.
     */
    private int  fCurrentControl;
    private SwitchControlScrollTimer fScrollTimer;

    /**
     * Set while positionChildren runs from layout, so that a nested layout call during the move is
     * ignored.
     */
    private boolean fInLayout = false;
    private SlidingCompositeListener fListener;

    public SlidingComposite(Composite parent, int flags) {
        super(parent, flags);
        fCurrentControl = 0;
        addControlListener(new ControlListener() {
            @Override
            public void controlMoved(ControlEvent controlEvent) {
            }

            @Override
            public void controlResized(ControlEvent controlEvent) {
                // Any resize recomputes positions so that each child keeps the full new width and
                // height.
                layout(true, true);
            }
        });
    }

    /**
     * Selecting the index that is already current returns early, so no animation starts and the
     * tab list stays as it is.
     */
    public final void showControl(int controlIndex, long animationTimeMs) {
        if (fCurrentControl == controlIndex) {
            return;
        }
        // The offset must be read before fCurrentControl changes, because the timer animates from
        // this old position toward the new one.
        int oldOffset = offsetForCurrentIndex(getBounds().width);

        fCurrentControl = controlIndex;

        // A running animation is cancelled, and the new timer starts from the offset the current
        // index gives. It does not start from wherever the cancelled slide had reached.
        if (fScrollTimer != null) {
            fScrollTimer.cancel();
        }

        fScrollTimer = new SwitchControlScrollTimer(this, oldOffset, animationTimeMs);

        Control[] children = getChildren();
        if (children.length > controlIndex) {
            // limit the tab focus handling to a single control
            setTabList(new Control[] {
                children[controlIndex]
            });
        }
    }

    public interface SlidingCompositeListener {
        void controlsAboutToMove(int offset, int totalWidth, int percentage);
    }

    public final void setListener(SlidingCompositeListener listener) {
        fListener = listener;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Control[] children = getChildren();
        if (children.length == 0) {
            return super.computeSize(wHint, hHint, changed);
        }
        return children[0].computeSize(wHint, hHint, changed);
    }

    @Override
    public void layout(boolean changed, boolean all) {
        // Positioning is skipped while a timer is active; the timer's own ticks place the
        // children.
        if (fScrollTimer == null && !fInLayout) {
            fInLayout = true;
            try {
                Rectangle clientArea = getBounds();
                positionChildren(offsetForCurrentIndex(clientArea.width), clientArea.width, clientArea.height);
            } finally {
                fInLayout = false;
            }
        }
    }


    /**
     * Counts the visible children before the current index. With width 400 and two visible
     * children before it, the result is -800, which shifts the third visible child to x = 0.
     */
    private int offsetForCurrentIndex(int width) {
        Control[] controls = getChildren();
        int acctVisible = 0;
        for (int i=0; i<fCurrentControl; ++i) {
            if (controls[i].getVisible()) {
                acctVisible++;
            }
        }
        return -width * acctVisible;
    }

    private void positionChildren(final int offset, int width, int height) {
        Control[] controls = getChildren();
        int visibleController = 0;
        for (int i=0; i<controls.length; ++i) {
            Control control = controls[i];
            Rectangle oldControlBounds = control.getBounds();
            if (!control.getVisible()) {
                // A hidden child is moved left by its own width so it lies outside the view and
                // uses no slot.
                control.setLocation(-control.getBounds().width, 0);
                continue;
            } else if (oldControlBounds.width == width && oldControlBounds.height == height) {
                control.setLocation(width * visibleController + offset, 0);
            } else {
                control.setBounds(width * visibleController + offset, 0, width, height);
            }
            // Repaints at once so each animation tick shows up without waiting for the event loop.
            control.update();

            visibleController++;
        }
    }
    
    /**
     * Being an inner class, it can reach the outer instance's fScrollTimer and
     * offsetForCurrentIndex directly.
     */
    class SwitchControlScrollTimer extends AnimationTimer {
        private final SlidingComposite fSlidingComposite;
        private final int fOldOffset;

        public SwitchControlScrollTimer(SlidingComposite slidingComposite, int oldOffset, long animationTimeMs) {
            super(slidingComposite.getDisplay(), animationTimeMs);
            this.fSlidingComposite = slidingComposite;
            this.fOldOffset = oldOffset;
        }

        @Override
        protected void doAnimation(int percentage) {
            if (fSlidingComposite.isDisposed()) {
                return;
            }

            Rectangle clientArea = fSlidingComposite.getBounds();
            // The target is recomputed on every tick from the current width, so a resize during
            // the slide still ends on the right position.
            int newOffset = offsetForCurrentIndex(clientArea.width) - fOldOffset;
            // Interpolates linearly with integer maths. With an old offset of 0, a target of -400
            // and 25 percent, the offset is -100.
            int offset = fOldOffset + (newOffset * percentage / 100);

            if (fSlidingComposite.fListener != null) {
                fSlidingComposite.fListener.controlsAboutToMove(offset, clientArea.width, percentage);
            }

            fSlidingComposite.positionChildren(offset, clientArea.width, clientArea.height);

            // Clearing the field on the last tick lets layout position the children again.
            if (percentage == 100) {
                fScrollTimer = null;
            }
        }
    }
}
