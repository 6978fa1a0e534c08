package com.obrivik.ui.swt.util;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * The timer behind the animated panels and view buttons: an animation cancelled and then reset
 * runs again to its end.
 */
public class AnimationTimerTest {

	@Test
	public void resetAfterCancelRunsTheAnimationAgain() {
		Display display = Display.getDefault();
		final int[] last = { -1 };
		AnimationTimer timer = new AnimationTimer(display, 50) {
			@Override
			protected void doAnimation(int percentComplete) {
				last[0] = percentComplete;
			}
		};
		timer.cancel();
		// the run queued at the start comes and goes
		spin(display, 100);
		assertEquals(-1, last[0]);

		timer.reset();
		spin(display, 1000);
		assertEquals(100, last[0]);
	}

	private static void spin(Display display, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(10, () -> { });
				display.sleep();
			}
		}
	}
}
