/*
 * Removes the caret, cursor and tab stop from a StyledText and turns scroll keys into smooth
 * animated scrolling. Key presses become pixel offsets for animatedSetTopPixel, which either
 * starts a ScrollTimer or adds the offset to the one already running; the timer steps setTopPixel
 * toward the target. The outer class and the timer share fScrollingAnimator, which the timer
 * clears when it finishes. setLockBottomPixel opens a one-second window in which setSize shifts
 * the top pixel so content near the bottom stays in place.
 */
package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.ui.swt.util.AnimationTimer;

import org.eclipse.swt.SWT;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * StyledText without caret that scrolls animated on keyboard input and can
 * keep its bottom pixel in place while being resized.
 */
public class GuidanceStyledText extends StyledText {

	/**
	 * True only after setLockBottomPixel(true), and reset to false by a timer one second later.
	 */
	private boolean fLockBottomPixel = false;

	/**
	 * The running scroll animation, or null when idle; the timer sets it back to null at
	 * animationTime 100.
	 */
	private ScrollTimer fScrollingAnimator;

	public GuidanceStyledText(Composite parent, int style) {
		super(parent, style);
		// Clear input mode
		setCaret(null);
		setCursor(null);
		setTabList(new Control[0]);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.keyCode) {
				case SWT.SPACE:
				case SWT.PAGE_DOWN:
					// Scrolls by half the widget height, e.g. 200 px for a 400 px view; doit =
					// false stops the default key handling.
					animatedSetTopPixel(getBounds().height / 2);
					e.doit = false;
					break;
				case SWT.PAGE_UP:
					animatedSetTopPixel(-getBounds().height / 2);
					e.doit = false;
					break;
				case SWT.ARROW_DOWN:
					// Moves by two line heights, e.g. 36 px with 18 px lines.
					animatedSetTopPixel(getLineHeight() * 2);
					e.doit = false;
					break;
				case SWT.ARROW_UP:
					animatedSetTopPixel(-getLineHeight() * 2);
					e.doit = false;
					break;
				}
			}
		});
	}

	/**
	 * Clamps only at the top: topPixel 30 with offset -200 becomes -30, so the target is pixel 0.
	 */
	private void animatedSetTopPixel(int offset) {
		int topPixel = getTopPixel();
		if (topPixel + offset < 0)
			offset = -topPixel;
		if (offset == 0)
			return;
		// A key pressed mid-animation joins the running timer, so two timers never both call
		// setTopPixel.
		if (fScrollingAnimator != null) {
			fScrollingAnimator.addOffset(offset);
		} else {
			fScrollingAnimator = new ScrollTimer(topPixel, offset);
		}
	}

	void setLockBottomPixel(boolean lock) {
		fLockBottomPixel = lock;
		if (lock) {
			// Every call with true schedules its own reset, so the lock ends without a call to
			// setLockBottomPixel(false).
			getDisplay().timerExec(1000, new Runnable() {
				@Override
				public void run() {
					fLockBottomPixel = false;
				}
			});
		}
	}

	@Override
	public void setSize(int width, int height) {
		if (!fLockBottomPixel) {
			super.setSize(width, height);
			return;
		}

		// When the height grows by dh, the top pixel moves up by dh so the bottom stays put, e.g.
		// top 500 with height 300→350 gives 450; Math.max stops at 0.
		int dh = height - getBounds().height;
		if (dh == 0) {
			super.setSize(width, height);
			return;
		}

		int oldTopPixel = getTopPixel();
		// Redraw is off while scrolling and resizing so both show as one repaint; the finally
		// block turns redraw back on even if a call throws.
		setRedraw(false);
		try {
			setTopPixel(Math.max(0, oldTopPixel - dh));
			super.setSize(width, height);
		} finally {
			setRedraw(true);
		}
	}

	private class ScrollTimer extends AnimationTimer {
		private int fStartTopPixel;
		private int fOffset;
		private int fLastTopPixel;

		ScrollTimer(int startTopPixel, int offset) {
			super(GuidanceStyledText.this.getDisplay());
			fStartTopPixel = startTopPixel;
			fLastTopPixel = startTopPixel;
			fOffset = offset;
		}

		void addOffset(int offset) {
			// Rebases on the pixel reached so far. Example: start 0, offset 200, now at 80 gives
			// offset 120 from 80; adding 40 makes it 160.
			fOffset -= fLastTopPixel - fStartTopPixel;
			fStartTopPixel = fLastTopPixel;
			fOffset += offset;
			reset(-100);
		}

		@Override
		protected void doAnimation(int animationTime) {
			// Multiplies before dividing so small offsets still move, e.g. offset 200 at time 25
			// gives start + 50.
			fLastTopPixel = fStartTopPixel + fOffset * animationTime / 100;
			setTopPixel(fLastTopPixel);
			if (animationTime == 100)
				fScrollingAnimator = null;
		}
	}

}
