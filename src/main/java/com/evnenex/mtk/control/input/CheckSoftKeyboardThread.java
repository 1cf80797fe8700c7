/*
 * A background thread that waits one second, then repeatedly injects a touch-down near the
 * bottom-left of the game area. When the injection goes through, it logs and asks InputHelper to
 * hide the soft keyboard. After each attempt it blocks on InputHelper.lock, so each later round
 * starts only when other code calls notify on that lock.
 */
package com.evnenex.mtk.control.input;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evnenex.core.GameConfig;

final class CheckSoftKeyboardThread extends Thread {
	final InputHelper inputHelper;
	/**
	 * Reset at the start of every round and set only when that round's injection throws.
	 */
	public boolean imeFailed = false;
	private boolean running;

	CheckSoftKeyboardThread(final InputHelper helper) {
		this.inputHelper = helper;
		this.running = true;
	}

	public final void stopRunning() {
		this.running = false;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(1000L);
			while (this.running) {
				this.imeFailed = false;
				final Instrumentation instrumentation = new Instrumentation();
				final InputHelper inputHelper = this.inputHelper;
				inputHelper.lastDownTime = SystemClock.uptimeMillis();
				final InputHelper inputHelper3 = this.inputHelper;
				final long lastDownTime = inputHelper3.lastDownTime;
				final InputHelper inputHelper4 = this.inputHelper;
				// Injects a touch-down at x 10 and y gameHeight minus 2. Injecting into a window
				// owned by another app, such as a shown IME, throws SecurityException.
				final MotionEvent obtain = MotionEvent.obtain(lastDownTime,
						inputHelper4.lastDownTime, 0, 10.0f,
						GameConfig.gameHeight - 2, 0);
				try {
					instrumentation.sendPointerSync(obtain);
				} catch (SecurityException ex) {
					this.imeFailed = true;
				}
				if (!this.imeFailed) {
					InputHelper.logger
							.debug("CheckSoftKeyboardThread hide IME message");
					InputHelper.requestHide();
				}
				// running is checked only after wait returns, so stopRunning takes effect only
				// once the lock is notified.
				synchronized (InputHelper.lock) {
					InputHelper.lock.wait();
				}
			}
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
	}
}
