/*
 * Injects down-and-up taps at x 10, starting at seven eighths of the display height and moving
 * upward, to find the soft keyboard's height; a SecurityException marks a point as covered. At the
 * first uncovered point above the start, it stores InputHelper.halfScreenHeight, records the root
 * scroll position and schedules a layout. The search stops early once showWatcherStopped is set.
 */
package com.evnenex.mtk.control.input;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalretra.android.GameActivity;

final class FetchHeightThread extends Thread {
	final InputHelper inputHelper;

	FetchHeightThread(final InputHelper helper) {
		this.inputHelper = helper;
	}

	@Override
	public final void run() {
		final int height = ((GameActivity) GameActivity.activityContext)
				.getWindowManager().getDefaultDisplay().getHeight();
		final int startY = height - (height >> 3);
		int n = startY;
		final Instrumentation instrumentation = new Instrumentation();
		this.inputHelper.lastDownTime = SystemClock.uptimeMillis();
		final MotionEvent obtain = MotionEvent.obtain(
				this.inputHelper.lastDownTime, this.inputHelper.lastDownTime,
				0, 10.0f, n, 0);
		final MotionEvent obtain2 = MotionEvent.obtain(
				this.inputHelper.lastDownTime, this.inputHelper.lastDownTime,
				1, 10.0f, n, 0);
		int n2 = height >> 3;
		int n3 = 0;
		while (!this.inputHelper.showWatcherStopped && n > 0) {
			InputHelper.logger.debug("FetchHeightThread -> test on y: " + n);
			obtain.setLocation(10.0f, (float) n);
			obtain2.setLocation(10.0f, (float) n);
			boolean b = false;
			try {
				instrumentation.sendPointerSync(obtain);
				instrumentation.sendPointerSync(obtain2);
			} catch (SecurityException ex) {
				b = true;
			}
			// After each covered point the step halves, truncated to int, with a floor of 8. For
			// height 800: start 700, step 100. A failure moves to 600 with step 50, and success at
			// 600 gives halfScreenHeight 600 - 25 = 575.
			if (b) {
				n -= n2;
				n2 *= 0.5f;
				if (n2 < 8) {
					n2 = 8;
				}
			} else {
				if (n != startY) {
					if (n > 0) {
						InputHelper.halfScreenHeight = n - (n2 >> 1);
						final InputHelper inputHelper = this.inputHelper;
						final int scrollY = InputHelper.getScrollY();
						inputHelper.lastScrollY = scrollY;
						InputHelper.logger.debug("root view current pos y: "
								+ this.inputHelper.lastScrollY);
						this.inputHelper.scheduleLayout();
						break;
					}
					break;
				}
				// Success at the start point means nothing covers it yet. The thread retries every
				// 30 ms and gives up on the 101st such success.
				if (n3++ >= 100) {
					break;
				}
				try {
					Thread.sleep(30L);
				} catch (InterruptedException ex2) {
					ex2.printStackTrace();
				}
			}
		}
		// When probing passes above the top, halfScreenHeight stays unchanged, but the scroll
		// position is still recorded and a layout scheduled.
		if (n < 0) {
			InputHelper.logger.debug("fetch soft keyboard height failed !");
			final InputHelper inputHelper2 = this.inputHelper;
			final int scrollY2 = InputHelper.getScrollY();
			inputHelper2.lastScrollY = scrollY2;
			InputHelper.logger.debug("root view current pos y: "
					+ this.inputHelper.lastScrollY);
			this.inputHelper.scheduleLayout();
		}
		InputHelper.logger.debug("FetchHeightThread teminated, layoutHeight :"
				+ InputHelper.halfScreenHeight);
	}
}
