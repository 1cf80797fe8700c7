/*
 * While the keyboard is visible, each global layout starts the hide watcher thread once and on
 * later layouts wakes it by notifying lock; with imeVisible false it does nothing.
 */
package com.evnenex.mtk.control.input;

import android.view.ViewTreeObserver.OnGlobalLayoutListener;

final class LayoutListener implements OnGlobalLayoutListener {

	final InputHelper inputHelper;

	LayoutListener(InputHelper inputHelper) {
		this.inputHelper = inputHelper;
	}

	@Override
	public final void onGlobalLayout() {
		if(InputHelper.imeVisible){
			if (inputHelper.hideWatcher == null) {
				inputHelper.hideWatcher = new CheckSoftKeyboardThread(inputHelper);
				inputHelper.hideWatcher.start();
			} else {
				synchronized (InputHelper.lock) {
					InputHelper.lock.notify();
				}
			}
		}
	}
}
