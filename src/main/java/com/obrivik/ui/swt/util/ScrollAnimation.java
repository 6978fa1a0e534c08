/*
 * Drives a smooth vertical scroll toward a target offset by precomputing a velocity and an offset
 * for each frame, then replaying them on a UI timer. setTargetOffset builds the frame table and
 * schedules run. Each run applies the frame that matches the elapsed time, lets the subclass
 * confirm or move the target, and reschedules until the target is reached. Subclasses supply the
 * widget state, and all calls belong on the UI thread.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.swt.widgets.Display;

/**
 * A class for smooth scrolling.
 */
public abstract class ScrollAnimation implements Runnable {

    private static class VelocityAndOffset {
        double velocity;
        double offset;
    }

    /**
     * Duration in milliseconds; with FPS it gives a table of 250 * 60 / 1000 = 15 frames.
     */
    private static final int SCROLL_TIME = 250;

    /**
     * Fractions of the duration for accelerating, cruising and braking; they sum to 1, and the 1.3
     * in calculateMaxVelocity follows from these values.
     */
    private static final double START_PHASE = 0.2;
    private static final double CONSTANT_PHASE = 0.3;
    private static final double BRAKE_PHASE = 0.5;

    private static final int FPS = 60;

    private long fStartTime;

    private int fTargetOffset;

    private boolean fIsScheduled = false;

    private double fCurrentVelocity;

    private final VelocityAndOffset[] fFrameInfo;

    public ScrollAnimation() {
        fFrameInfo = new VelocityAndOffset[SCROLL_TIME * FPS / 1000];
        for (int i = 0; i < fFrameInfo.length; i++)
            fFrameInfo[i] = new VelocityAndOffset();
    }

    protected abstract boolean isDisposed();

    protected abstract int getCurrentOffset();

    protected abstract void setOffset(int offset);

    protected abstract void confirmTargetOffset(final int targetOffset);

    @Override
	public void run() {
        // Cleared first so the check below sees this tick as used up; if confirmTargetOffset
        // retargets, schedule sets the flag again and no second timer is added.
        fIsScheduled = false;

        if (isDisposed())
            return;

        final int nextOffset = calculateNextOffset();
        setOffset(nextOffset);

        // The subclass may call setTargetOffset here, which rebuilds the frames and schedules the
        // next tick.
        confirmTargetOffset(fTargetOffset);

        if (nextOffset != fTargetOffset) {
            if (!isScheduled())
                schedule();
        }
    }

    public final boolean isScheduled() {
        return fIsScheduled;
    }

    public final void schedule() {
        // Fires once after 1000 / 60 = 16 ms; Display.getCurrent() only yields a display on the UI
        // thread.
        Display.getCurrent().timerExec(1000 / FPS, this);
        fIsScheduled = true;
    }

    public final void setToCurrentOffset() {
        fTargetOffset = getCurrentOffset();
    }

    public final void setTargetOffset(final int offset) {
        if (offset == fTargetOffset)
            return;

        double currentOffset = getCurrentOffset();

        fTargetOffset = offset;
        int delta = (int) (fTargetOffset - currentOffset);
        if (delta == 0)
            return;

        // Moves of 3 pixels or less keep the old start time, so if that animation has passed its
        // duration the next tick jumps straight to the target.
        if (Math.abs(delta) > 3)
            fStartTime = System.currentTimeMillis();

        // Starting from the velocity of the frame last shown keeps a retarget in mid-scroll
        // continuous.
        double startVelocity = fCurrentVelocity;

        double maxVelocity = calculateMaxVelocity(startVelocity, delta,
                SCROLL_TIME);
        for (int i = 0; i < fFrameInfo.length; i++) {
            double position = (double) (i + 1) / fFrameInfo.length;

            double velocity;

            if (position <= START_PHASE)
                velocity = calculateSmoothTransition(startVelocity,
                        maxVelocity, position / START_PHASE);
            else if (position <= START_PHASE + CONSTANT_PHASE)
                velocity = maxVelocity;
            else
                velocity = calculateSmoothTransition(maxVelocity, 0.0,
                        (position - START_PHASE - CONSTANT_PHASE)
                                / BRAKE_PHASE);

            // Velocity is in pixels per millisecond and each frame advances 16 ms, so 15 frames
            // cover 240 ms rather than 250, and the sum drifts from the target.
            currentOffset += velocity * (1000 / FPS);

            fFrameInfo[i].velocity = velocity;
            fFrameInfo[i].offset = currentOffset;
        }

        // The drift is spread evenly over every frame, and the last frame is pinned so the
        // animation ends exactly on the target.
        double delta2 = fTargetOffset - currentOffset;

        for (int i = 0; i < fFrameInfo.length; i++)
            fFrameInfo[i].offset += delta2 / fFrameInfo.length;

        fFrameInfo[fFrameInfo.length - 1].offset = fTargetOffset;

        schedule();
    }

    private int calculateNextOffset() {
        // Maps elapsed time onto frames 0 to 14, e.g. 125 ms gives round(0.5 * 14) = 7; before the
        // start or after 250 ms the index is out of range and the target is returned with zero
        // velocity.
        final int index = (int) Math.round(((System.currentTimeMillis() - fStartTime)
                / (double) SCROLL_TIME)
                * (fFrameInfo.length - 1));
        if (index >= 0 && index <= fFrameInfo.length - 1) {
            fCurrentVelocity = fFrameInfo[index].velocity;
            return (int) Math.round(fFrameInfo[index].offset);
        }

        fCurrentVelocity = 0;
        return fTargetOffset;
    }

    private double calculateSmoothTransition(final double begin,
            final double end, final double position) {
        return begin + (end - begin) * position;
    }

    private double calculateMaxVelocity(double startVelocity, int delta,
            double scrollTime) {
        // The area under the velocity curve is (0.1 * start + 0.65 * max) * duration; setting it
        // equal to delta gives this, e.g. delta 130 and start 0 give 2 * 130 / 250 / 1.3 = 0.8
        // px/ms.
        return (2 * delta / scrollTime - START_PHASE * startVelocity)
                / 1.3;
    }

}
