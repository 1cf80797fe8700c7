/*
 * Turns the keyboard's show and hide results into the shared imeVisible flag: a shown result
 * counts only while showing is set and a hidden one only while hiding is set, and each clears its
 * flag, so later results change nothing. Built with no Handler, results are not posted to any
 * looper.
 */
package com.evnenex.mtk.control.input;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

class SelfResultReceiver extends ResultReceiver {
	final InputHelper inputHelper;

	public SelfResultReceiver(InputHelper inputHelper) {
		super(null);
		this.inputHelper = inputHelper;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		if (inputHelper.showing
				&& (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN || resultCode == InputMethodManager.RESULT_SHOWN)) {
			inputHelper.showing = false;
			InputHelper.imeVisible = true;
			InputHelper.logger.debug("Receiver : show IME success!");
		} else if (inputHelper.hiding
				&& (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN || resultCode == InputMethodManager.RESULT_HIDDEN)) {
			inputHelper.hiding = false;
			InputHelper.imeVisible = false;
			InputHelper.logger.debug("Receiver : hide IME success!");
		}
	}
}
