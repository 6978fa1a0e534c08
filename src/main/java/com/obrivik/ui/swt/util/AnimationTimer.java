/*
 * Drives a timed animation on the SWT display thread by calling doAnimation with a percent
 * complete that follows an eased curve. Construction and reset set a start time and queue the
 * timer through Display.timerExec. Each run computes the percentage from the elapsed time and
 * queues itself again about every 16 ms until it reaches 100. Only one run is queued at a time,
 * and cancel stops further work without removing a queued run.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.swt.widgets.Display;

public abstract class AnimationTimer implements Runnable {
    public AnimationTimer(Display display) {
        this(display, 200 /* msec */);
    }

    public AnimationTimer(Display display, long animationDuration) {
        this(display, animationDuration, 0);
    }

    public AnimationTimer(Display display, long animationDuration, long startDelay) {
        fDisplay = display;
        fScheduled = false;
        fDuration = animationDuration * sSpeed;
        
        reset(startDelay);
    }

    private void schedule(int delay) {
        if (!fScheduled) {
            fDisplay.timerExec(delay, this);
            fScheduled = true;
        }
    }

    @Override
    public final void run() {
        // Cancel does not unschedule anything. A run that is already queued simply returns, but
        // first clears fScheduled, so a later reset schedules again.
        fScheduled = false;
        if (fCanceled) {
            return;
        }
        animate();
    }

    public void cancel() {
        fCanceled = true;
    }

    /**
     * Jumps straight to the final frame, then keeps any queued run from animating.
     */
    public void finish() {
        doAnimation(100);
        cancel();
    }

    public void reset() {
        reset(0);
    }

    public void reset(long delay) {
        fCanceled = false;
        
        fStartTime = System.currentTimeMillis() + delay;
        schedule((int)delay);
    }

    protected abstract void doAnimation(int percentComplete);

    protected void animate() {
        long curTime = System.currentTimeMillis();

        // Maps elapsed time onto the ten intervals of the curve. With a 200 ms duration, 50 ms in
        // gives 2.5, which blends steps 20 and 40 halfway and reports 30.
        float elapsed = (float)(sCurveSteps.length - 1)*(curTime - fStartTime)/fDuration;
        // Before the start time, as during a start delay, the first curve value of 4 is shown.
        if (elapsed <= 0f) {
            doAnimation(sCurveSteps[0]);
        } else if (elapsed >= sCurveSteps.length - 1) {
            doAnimation(100);
            return;
        } else {
            int t1 = (int)elapsed;
            int t2 = t1 + 1;
            float tween = elapsed - t1;
            float score = (sCurveSteps[t1])*(1 - tween) + sCurveSteps[t2]*tween;
            doAnimation((int)(score + 0.5f));
            if ((int)(score + 0.5f) == 100) {
                return;
            }
        }
        // Subtracts the time doAnimation took from a 16 ms frame interval and never schedules with
        // a negative delay.
        long nextCheckTime = 16 - (System.currentTimeMillis() - curTime);
        if (nextCheckTime < 0) {
            nextCheckTime = 0;
        }
        schedule((int)nextCheckTime);
    }

    private final Display fDisplay;
    private boolean fCanceled;
    private boolean fScheduled;
    private long fStartTime;
    private final long fDuration;

    // Scores where the curve should pass by -- scale is 0->100.
    private static final int[] sCurveSteps = new int[] {
        4, 10, 20, 40,
        60, 80, 88, 94, 97,
        99, 100,
    };

    // This is a multiplier applied to all the animation times -- must be an integer >= 1
    private static final int sSpeed = 1;
}
